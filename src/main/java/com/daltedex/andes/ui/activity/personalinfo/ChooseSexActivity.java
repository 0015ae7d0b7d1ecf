/*
 * Lets the user set male or female by tapping either option; the tap saves at once, with no
 * confirm button. On open, the check marks reflect the stored sex: "male" shows the male check,
 * any other non-empty value shows the female check, and an empty value shows neither. Saving
 * checks the network first. If the sex is unchanged, the screen closes. Otherwise the value goes
 * into PersonalInfo, the check mark moves, PushPersonalInfoAsyncTask gets nickname, new sex and
 * avatar path, and a usage event is recorded.
 */
package com.daltedex.andes.ui.activity.personalinfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.PushPersonalInfoAsyncTask;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.walkietalkie.R;

public class ChooseSexActivity extends TPBaseActivity {
    private TextView mMaleCheckTextView;
    private TextView mFemaleCheckTextView;
    private ImageView mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_personal_info_choose_sex);
        initContentView();
    }

    private void initContentView() {
        mMaleCheckTextView =  (TextView)findViewById(R.id.sex_man_check_text);
        mFemaleCheckTextView = (TextView) findViewById(R.id.sex_woman_check_text);
        // Both marks use the icon typeface, so their text draws as icons rather than letters.
        mMaleCheckTextView.setTypeface(TouchPalTypeface.ICON1);
        mFemaleCheckTextView.setTypeface(TouchPalTypeface.ICON1);

        View maleChooseView =  findViewById(R.id.sex_male);
        View femaleChooseView = findViewById(R.id.sex_female);
        mLoadingView = (ImageView) findViewById(R.id.loading_view);

        maleChooseView.setOnClickListener(onChooseClickListener);
        femaleChooseView.setOnClickListener(onChooseClickListener);

        String gender = PersonalInfo.getInst().getSex();
        // Both marks keep their layout visibility when no sex is stored yet.
        if (!TextUtils.isEmpty(gender)) {
            if (gender.equals("male")) {
                mMaleCheckTextView.setVisibility(View.VISIBLE);
            } else {
                mFemaleCheckTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    View.OnClickListener onChooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String selectedGender = null;
            // Tapping the male option yields "male" and the female option "female"; these are the
            // exact strings compared against the stored sex.
            if (v.getId() == R.id.sex_male) {
                selectedGender = "male";
            } else if (v.getId() == R.id.sex_female) {
                selectedGender = "female";
            }
            save(selectedGender);
        }
    };

    private void save(String selectedGender) {
        Boolean isPoorNetWork = DialogUtils.ShowDialogAndCheckIfBadNetwork(mMaleCheckTextView.getContext());

        // When the network check fails, nothing changes and the screen stays open.
        if (!isPoorNetWork){
            if (!selectedGender.equals(PersonalInfo.getInst().getSex())) {
                PersonalInfo.getInst().setSex(selectedGender);

                final boolean male = selectedGender.equals("male");
                // Exactly one mark is visible after a change; INVISIBLE keeps the hidden mark's
                // space so the rows do not shift.
                mMaleCheckTextView.setVisibility(male ? View.VISIBLE : View.INVISIBLE);
                mFemaleCheckTextView.setVisibility(!male ? View.VISIBLE : View.INVISIBLE);

                // Arguments go in the order nickname, sex, avatar path, with the avatar taken
                // unchanged from PersonalInfo.
                new PushPersonalInfoAsyncTask(mLoadingView, this).execute(
                        PersonalInfo.getInst().getNickname(),
                        selectedGender,
                        PersonalInfo.getInst().getAvatarPath());

                UsageUtils.record("/UI/PAGE_ME/", "CHOOSE_GENDER", selectedGender);

            } else {
                finish();
            }
        }
    }
}

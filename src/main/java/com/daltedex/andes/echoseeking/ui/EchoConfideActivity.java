/*
 * Lets the user pick one topic tag from a randomly fetched set and then search for a matching peer
 * on that tag. BackgroundTask loads the tags, and addTagsView lays them out in at most four
 * wrapped rows. Tapping a tag toggles a single selection, which enables the microphone button.
 * Pressing that button needs a nickname stored in preferences; if none is stored, a dialog
 * collects one, uploads it, and then starts the seek. doEchoSeek creates an EchoSeeker, registers
 * it with StateEngine and shows a waiting overlay; the IEchoSeekResultListener callbacks hide the
 * overlay again. mIsMatching and mEchoSeeker track the running seek, and both back paths use them
 * to cancel it.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.echoseeking.EchoSeeker;
import com.daltedex.andes.echoseeking.IEchoSeekResultListener;
import com.daltedex.andes.model.basic.EchoRandomTagData;
import com.daltedex.andes.model.basic.EchoTagData;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TAsyncTask;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EchoConfideActivity extends TPBaseActivity implements IEchoSeekResultListener {

    /**
     * Timeout handed to EchoSeeker for every seek this screen starts; nothing here checks it
     * directly.
     */
    private static final int MATCH_TIMEOUT = 20000;

    /**
     * Tag view the user has selected, or null when none is selected. Its view tag carries the tag
     * id, so the microphone button and doEchoSeek both depend on it.
     */
    private View mSelectTextView;

    MicroButton mMicroButton;

    /**
     * True from startMatchingAnimation until stopMatchingAnimation. It blocks a second seek on
     * repeated microphone clicks and tells both back paths whether a seek must be cancelled.
     */
    private boolean mIsMatching;

    /**
     * Non-null only while a seek is in flight. cancelMatch and both result callbacks clear it, so
     * a finished seeker is never cancelled again.
     */
    private EchoSeeker mEchoSeeker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SkinManager.getInst().inflate(this, R.layout.echo_confide_layout));
        ScreenSizeUtil.initStatusBarBackground(this);
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The running seek is cancelled before the screen closes; finish alone would leave
                // it running.
                if (mIsMatching)
                    cancelMatch();
                finish();
            }
        });
        headBar.setTitle(getString(R.string.echo_begin_confide));
        initView();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the head bar: the default handling finishes the activity, then any running seek
        // is cancelled.
        super.onBackPressed();
        if (mIsMatching)
            cancelMatch();
    }

    private void initView() {
        ImageView background = (ImageView) findViewById(R.id.background);
        background.setImageBitmap(BitmapUtil.getBitmapFromDrawable(SkinManager.getInst().getDrawable(R.drawable.echo_confide_bg)));
        background.setAlpha(0.2f);
        mMicroButton = (MicroButton) findViewById(R.id.micro_button);
        mMicroButton.setType(MicroButton.TYPE_CONFIDE);
        mMicroButton.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order. With no tag selected, a hint is shown; an active match
                // swallows the click; a missing nickname routes through the nickname dialog, whose
                // save task starts the seek on success.
                if (mSelectTextView == null) {
                    ToastUtil.forceToShowToast(getString(R.string.echo_confide_no_tag_hint),
                            DimentionUtil.getDimen(R.dimen.echo_toast_padding));
                } else {
                    if (mIsMatching)
                        return;
                    if (TextUtils.isEmpty(PrefUtil.getKeyString("personal_nickname", null)))
                        showSetNickNameDialog();
                    else
                        doEchoSeek();
                }
            }
        });
        View changeButton = findViewById(R.id.change);
        // Stays disabled until the first tag load ends in BackgroundTask.onPostExecute, which
        // re-enables it whatever the result.
        changeButton.setEnabled(false);
        // The waiting overlay covers this button while matching, and stopMatchingAnimation raises
        // it again.
        changeButton.bringToFront();
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling on click prevents overlapping fetches; the task re-enables the button
                // when it is done.
                view.setEnabled(false);
                new BackgroundTask().execute();
            }
        });
        // No tag is selected yet, so this disables the microphone button until the user picks one.
        checkMicroButtonState();
        new BackgroundTask().execute();
    }

    /**
     * The microphone button is enabled exactly when a tag is selected.
     */
    private void checkMicroButtonState() {
        if (mSelectTextView == null)
            mMicroButton.setButtonState(false);
        else
            mMicroButton.setButtonState(true);
    }

    /**
     * Fetches a random set of sub-tags off the main thread and replaces the displayed tags.
     */
    private class BackgroundTask extends TAsyncTask<Void, Void, EchoTagData[]> {

        @Override
        protected EchoTagData[] doInBackground(Void... params) {
            EchoRandomTagData randomTags = NetEngine.getInst().pushTalkGetRandomSubTags();
            // A null response becomes null here, and onPostExecute then keeps the current tags and
            // selection.
            return randomTags == null ? null : randomTags.echoTagDatas;
        }

        @Override
        protected void onPostExecute(EchoTagData[] echoTags) {
            super.onPostExecute(echoTags);
            // Re-enabled on success and failure alike, so the user can always retry.
            findViewById(R.id.change).setEnabled(true);
            if (echoTags != null){
                // addTagsView discards the old tag views, so the selection pointing at one of them
                // is dropped first.
                mSelectTextView = null;
                addTagsView(echoTags);
            }
        }
    }

    /**
     * Rebuilds tags_layout as horizontal rows, wrapping when the next tag would not fit the screen
     * width. It stops after at most four rows, so any later tags are not shown.
     */
    private void addTagsView(EchoTagData[] echoTags) {
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.tags_layout);
        rootLayout.removeAllViews();
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.gravity = Gravity.CENTER;

        List<TextView> tagTextView = new ArrayList<>();

        int lineCount = 0;

        for (int i=0;i<echoTags.length;i++){
            EchoTagData tagData = echoTags[i];
            TextView tv = new TextView(this);
            tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.echo_item_tag_drawable));
            tv.setTextColor(getResources().getColorStateList(R.color.echo_tag_item_text_color));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_5));
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine();
            tv.setText(tagData.tagName);
            tv.setTag(tagData.tagId);
            tv.setOnClickListener(mClickListener);
            tv.setPadding(DimentionUtil.getDimen(R.dimen.echo_sub_tag_padding), 0, DimentionUtil.getDimen(R.dimen.echo_sub_tag_padding), 0);
            // Measured unconstrained so the tag's natural width is known before choosing its row.
            tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            tagTextView.add(tv);

            // Measures the row with only the tags already in it, excluding tv, to get the current
            // row width for the fit test.
            ll.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // ratio falls in [0, 2), so the left margin ranges from 0.1 to just under 2.1 times
            // echo_tag_padding. For example, with 10 px padding and a ratio of 0.5, the margin is
            // (int)(10*0.6) = 6, which scatters the tags irregularly.
            float ratio = new Random().nextFloat()*2;
            LinearLayout.LayoutParams taglp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            taglp.topMargin = DimentionUtil.getDimen(R.dimen.echo_tag_padding);
            taglp.leftMargin = (int) (DimentionUtil.getDimen(R.dimen.echo_tag_padding)*(0.1f+ratio));
            // Wraps when row width plus tag width plus its left margin exceeds the screen width;
            // the full row is added and the tag starts a fresh row. The first three wraps
            // continue. The fourth returns after adding its full row, so the row holding that tag
            // is never added and at most four rows appear.
            if(ll.getMeasuredWidth()+tv.getMeasuredWidth() + taglp.leftMargin > ScreenSizeUtil.getScreenSize().widthPixels){
                rootLayout.addView(ll, lp);
                ll = new LinearLayout(this);
                ll.addView(tv, taglp);
                lineCount ++;
                if (lineCount<4)
                    continue;
                else
                    return;
            }
            ll.addView(tv, taglp);
        }
        // Reached only when fewer than four wraps happened.
        rootLayout.addView(ll, lp); // the last row
    }

    /**
     * Tapping the selected tag deselects it, and tapping another moves the selection; the
     * microphone button state follows. Views are compared by tag id with equals, so two views with
     * the same id act as one.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View addTextView = v;
            if (mSelectTextView != null){
                //取消选择
                if (mSelectTextView.getTag().equals(addTextView.getTag())) {
                    addTextView.setSelected(false);
                    mSelectTextView = null;
                }
                //选择其他的
                else {
                    mSelectTextView.setSelected(false);
                    addTextView.setSelected(true);
                    mSelectTextView = addTextView;
                }
            }else {
                addTextView.setSelected(true);
                mSelectTextView = addTextView;
            }
            checkMicroButtonState();
        }
    };

    /**
     * Shows the waiting overlay, whose text fades in from 0.3 alpha while sliding down from a
     * fifth of its own height above, over one second. It then starts the microphone wave and sets
     * mIsMatching last.
     */
    private void startMatchingAnimation(){
        View waitingView = findViewById(R.id.waiting);
        waitingView.setVisibility(View.VISIBLE);
        View waitingTextView = waitingView.findViewById(R.id.waiting_text);
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -0.2f,
                Animation.RELATIVE_TO_SELF, 0);
        set.addAnimation(alphaAnimation);
        set.addAnimation(translateAnimation);
        set.setDuration(1000);
        waitingTextView.startAnimation(set);
        // The click listener makes the overlay consume taps, so the tags and the change button
        // beneath it cannot be used while matching; the handler only logs.
        waitingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TLog.d(EchoConfideActivity.class, "waiting view on click");
            }
        });
        // The overlay goes above the content, then the microphone button goes above the overlay so
        // it stays visible.
        waitingView.bringToFront();
        mMicroButton.bringToFront();
        mMicroButton.startWave();
        mIsMatching = true;
    }

    private void stopMatchingAnimation(){
        findViewById(R.id.waiting).setVisibility(View.GONE);
        mMicroButton.stopWave();
        // Puts the change button back over the tag area once the overlay is gone.
        findViewById(R.id.change).bringToFront();
        mIsMatching = false;
    }

    private void cancelMatch(){
        // Works whether or not a seeker exists; the animation is always stopped, which resets
        // mIsMatching.
        if (mEchoSeeker != null){
            mEchoSeeker.cancelSeekTask();
            mEchoSeeker = null;
        }
        stopMatchingAnimation();
    }

    //<-------------------------------------Seeker Callback------------------------------------->

    @Override
    public void onEchoSeekSuccess(String candidateID) {
        // Success only ends the waiting state; the candidate id is logged and not used further
        // here.
        TLog.d(EchoConfideActivity.class, "on Echo Seek Success:"+candidateID);
        stopMatchingAnimation();
        mEchoSeeker = null;
    }

    @Override
    public void onEchoSeekFailed(EchoSeekFailedReason reason) {
        TLog.d(EchoConfideActivity.class, "on Echo Seek failed");
        stopMatchingAnimation();
        mEchoSeeker = null;
        // Only a timeout offers the continue dialog and only NO_MEMBER shows a toast; any other
        // reason just ends the waiting state.
        if (reason == EchoSeekFailedReason.TIME_OUT)
            showGoonDialog();
        else if (reason == EchoSeekFailedReason.NO_MEMBER){
            ToastUtil.forceToShowToast(getString(R.string.echo_no_match_person),
                    DimentionUtil.getDimen(R.dimen.echo_toast_padding));
        }
    }

    private void showGoonDialog() {
        final TDialog dialog = TDialog.getDefaultDialog(this, 1, getString(R.string.bibi_hint), getString(R.string.echo_goon_matching_title));
        dialog.setPositiveBtnText(getString(R.string.echo_goon_btn_title));
        // The positive button only dismisses the dialog; no new seek starts from here.
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void doEchoSeek(){
        // Needs mSelectTextView to be non-null and its tag to be a String, because of the casts.
        // The seeker is registered with StateEngine before startSeekTask, and mIsMatching becomes
        // true only afterward, in startMatchingAnimation.
        TLog.d(EchoConfideActivity.class, "start matching for id:"+mSelectTextView.getTag()+ " name : "+((TextView)mSelectTextView).getText());
        mEchoSeeker = new EchoSeeker(((String)mSelectTextView.getTag()), MATCH_TIMEOUT, this);
        StateEngine.getInst().setEchoSeeker(mEchoSeeker);
        mEchoSeeker.startSeekTask();
        startMatchingAnimation();
        UsageUtils.record("/UI/ECHO_SEEKING/", "MATCH_TAG", (String)mSelectTextView.getTag());
    }

    //设置昵称对话框
    private void showSetNickNameDialog() {
        final TDialog dialog = new TDialog(this, 2);
        View root = SkinManager.getInst().inflate(this, R.layout.dlg_add_nick_name);
        dialog.setContentView(root);
        dialog.setTitle(R.string.user_info_default_nickname_string);
        final EditText editText = (EditText) root.findViewById(R.id.edit);

        dialog.setPositiveBtnText(R.string.dlg_save);
        // Save stays disabled while the field is empty; afterTextChanged toggles it on every edit.
        dialog.setPositiveBtnEnable(false);

        dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes at once; the seek starts only if the upload in AddNickNameTask
                // succeeds.
                new AddNickNameTask().execute(editText.getText().toString());
                dialog.dismiss();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                if (TextUtils.isEmpty(content)) {
                    dialog.setPositiveBtnEnable(false);
                } else {
                    dialog.setPositiveBtnEnable(true);
                }
            }
        });
        dialog.show();
        // The keyboard request is deferred by 998 ms through postDelayed, so it runs after
        // dialog.show and the field can take input.
        ModelManager.getInst().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 998);
    }

    /**
     * Uploads the nickname together with the stored sex and avatar path. The nickname is saved
     * locally only when the upload returns true, so after a failure the dialog appears again on
     * the next microphone press.
     */
    private class AddNickNameTask extends TAsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String nickName = params[0];
            boolean ret = NetEngine.getInst().pushTalkUserInfo(nickName, PrefUtil.getKeyString("personal_sex", null), PrefUtil.getKeyString("personal_avatar_path", null));
            if (ret) {
                PrefUtil.setKey("personal_nickname", nickName);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On success the seek starts for whichever tag is selected at that moment; on failure
            // a network toast is shown and no seek starts.
            if (success)
                doEchoSeek();
            else
                ToastUtil.forceToShowToast(getString(R.string.network_not_reachable_message),
                        DimentionUtil.getDimen(R.dimen.echo_toast_padding));
        }
    }
}

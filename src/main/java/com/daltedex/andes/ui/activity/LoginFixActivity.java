/*
 * Displays a static screen built from the fix-validate-code layout, with a head bar titled from
 * login_fix_title whose back control only finishes the activity.
 */
package com.daltedex.andes.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

public class LoginFixActivity extends TPBaseActivity {
    /**
     * Found in onCreate; its title text view is set directly by id, and its back listener closes
     * the screen.
     */
    AndesNormalHeadBar mBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = SkinManager.getInst().inflate(this, R.layout.activity_fix_validatecode);
        setContentView(content);
        ScreenSizeUtil.initStatusBarBackground(this);

        mBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        ((TextView)mBar.findViewById(R.id.title)).setText(R.string.login_fix_title);
        ScreenSizeUtil.initStatusBarBackground(this);

        mBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

/*
 * Base for settings screens: inflates a shared layout through the skin manager, sets the status
 * bar background, and makes the head bar's back button finish the activity. Subclasses get
 * mHeadbar and mRootLayout to build on.
 */
package com.daltedex.andes.tools;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class TPBaseSettingActivity extends TPBaseActivity {

    protected AndesNormalHeadBar mHeadbar;
    protected LinearLayout mRootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inflated root must be a LinearLayout, or the cast throws.
        mRootLayout = (LinearLayout) SkinManager.getInst().inflate(this,R.layout.base_activity_layout);
        setContentView(mRootLayout);

        ScreenSizeUtil.initStatusBarBackground(this);

        // The layout must contain head_bar, since the listener is set on it at once.
        mHeadbar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        mHeadbar.setBackClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                // The click is passed to VdsAgent before the activity finishes.
                VdsAgent.onClick(this, view);
                TPBaseSettingActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

/*
 * Settings page for the "paopao_enable" preference, which counts as true when unset. initView
 * shows the stored value on the switch image. Each tap on the switch flips the preference, updates
 * the image, records a usage event and shows or dismisses the flow window at once through
 * FlowWindowModelManager. The head bar back and the switch share one click listener that acts on
 * the view id.
 */
package com.daltedex.andes.ui.activity.setting;

import android.os.Bundle;
import android.view.View;

import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class FloatGuideActivity extends TPBaseActivity {

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.switch_button:
                    // Reads the same key and default as initView, so on a fresh install the first
                    // tap turns the option off.
                    boolean isFloat = PrefUtil.getKeyBoolean("paopao_enable", true);
                    isFloat = !isFloat;
                    PrefUtil.setKey("paopao_enable", isFloat);
                    findViewById(R.id.switch_image).setSelected(isFloat);
                    UsageUtils.record("/UI/PAGE_ME/", "CHECKBOX_FLOATING_WINDOW", isFloat ? "ENABLE" : "CANCEL");
                    // The window change happens at once instead of waiting for another screen to
                    // read the preference.
                    if (isFloat) {
                        FlowWindowModelManager.getInst().showFlowWindow();
                    } else {
                        FlowWindowModelManager.getInst().dismissFlowWindow();
                    }
                    break;

                case R.id.back:
                    finish();
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SkinManager.getInst().inflate(this, R.layout.activity_float_guide));
        ScreenSizeUtil.initStatusBarBackground(this);
        initView();
    }

    private void initView() {
        AndesNormalHeadBar headbar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        // This is the same listener as the switch's, so finishing depends on the clicked view
        // having id R.id.back.
        headbar.setBackClickListener(mClickListener);

        headbar.setTitle(getString(R.string.paopao_enable));


        findViewById(R.id.switch_button).setOnClickListener(mClickListener);
        boolean isFloat = PrefUtil.getKeyBoolean("paopao_enable", true);
        findViewById(R.id.switch_image).setSelected(isFloat);
    }

}

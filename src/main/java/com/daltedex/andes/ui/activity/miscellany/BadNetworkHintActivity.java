/*
 * Shows a static help page about poor network conditions. onCreate inflates the layout and tints
 * the status bar, then wires the head bar so its back button closes the activity.
 */
package com.daltedex.andes.ui.activity.miscellany;

import android.os.Bundle;
import android.view.View;

import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class BadNetworkHintActivity extends TPBaseActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bad_network_help);
        ScreenSizeUtil.initStatusBarBackground(this);
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        // The head bar is looked up defensively; if the layout has no R.id.head_bar, the page
        // still shows, only without a title or back action.
        if(headBar != null) {
            headBar.setTitle(getString(R.string.bad_network_page_title));
            headBar.setBackClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    // VdsAgent.onClick records the tap for analytics before finish() runs.
                    VdsAgent.onClick(this, v);
                    finish();
                }
            });
        }
    }
}

/*
 * Shows a fixed guide screen for Samsung's smart manager. Its button launches that package's
 * launcher activity when one exists, then records the guide as shown and finishes.
 */
package com.daltedex.andes.permission;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.walkietalkie.R;

/** Guide for the Galaxy S6 smart manager, which stops apps in the background; the button opens it. */
public class SamSungS6PermissionGuide extends TPBaseActivity {
    private static final String SMART_MANAGER = "com.samsung.android.sm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View guide = getLayoutInflater().inflate(R.layout.samsung_s6_permission_guide, null);
        setContentView(guide);
        guide.findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLaunchIntentForPackage gives null when the package is absent or has no
                // launcher entry; then nothing is started but the guide still closes.
                Intent intent = getPackageManager().getLaunchIntentForPackage(SMART_MANAGER);
                try {
                    if (intent != null) {
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    TLog.printStackTrace(e);
                }
                // Written whether or not the launch succeeded;
                // PermissionGuideGenerator.setOnNeedUpgradte resets this same key to false.
                PrefUtil.setKey("permission_shown", true);
                finish();
            }
        });
    }
}

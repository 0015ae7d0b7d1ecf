/*
 * Hosts the same 3D emoticon layout as a full activity. It reads the emoticon URL from the
 * launching intent, plays it once in dialog style, and finishes when the animation completes. Back
 * presses are swallowed, so playback cannot be cut short.
 */
package com.daltedex.andes.emoticon;

import android.os.Bundle;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseUnlockActivity;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.walkietalkie.R;

public class EmoticonDialogActivity extends TPBaseUnlockActivity {

    public static final String EXTRA_EMOTICON_URL = "extra_emoticon_url";

    private EmoticonView mEmoticonView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String emoticonUrl = getIntent().getStringExtra(EXTRA_EMOTICON_URL);
        // The layout is inflated through the skin manager before findViewById, because the lookup
        // needs the content view in place.
        setContentView(SkinManager.getInst().inflate(this, R.layout.dlg_3d_emoticon));

        mEmoticonView = (EmoticonView) findViewById(R.id.view_emoticon);

        mEmoticonView.setType(EmoticonView.EMOTICON_TYPE_DIALOG);
        mEmoticonView.play3DEmoticon(null, emoticonUrl, new EmoticonView.EmoticonPlayListener() {
            @Override
            public void onEmoticonAnimCompleted() {
                finish();
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        // disable back press
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set on every resume and cleared on every pause, so it is true only while
        // this activity is in the foreground.
        ScreenStateUtil.setsChatMessageActivity(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScreenStateUtil.setsChatMessageActivity(false);
    }
}

package com.daltedex.andes.tools;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base activity for the screens that open over the lock screen (chat panel, chat history,
 * emoticon dialog, stranger profile): the window is shown when locked and dismisses the keyguard.
 */
public class TPBaseUnlockActivity extends TPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
}

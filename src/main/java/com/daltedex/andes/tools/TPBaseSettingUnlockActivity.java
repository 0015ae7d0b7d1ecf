package com.daltedex.andes.tools;

/**
 * Base of the settings-style screens (voice emoticon management) that open over the lock screen.
 * They set their own content with a head_bar, so this adds nothing to TPBaseUnlockActivity.
 */
public class TPBaseSettingUnlockActivity extends TPBaseUnlockActivity {
}

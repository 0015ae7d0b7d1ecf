package com.daltedex.andes.ui.widgets.emojiboard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.model.message.BaseMessage;
import com.daltedex.andes.model.message.CustomEmojiMessage;
import com.daltedex.andes.tools.TPBaseSettingUnlockActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.uitools.QuadricLayout;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.web.AndesWebView;
import com.daltedex.andes.web.jshandlers.MagicVoiceJSHandler;
import com.daltedex.andes.web.nativeproxy.IMagicVoiceNativeProxy;
import com.daltedex.walkietalkie.R;

import java.util.Observable;
import java.util.Observer;

/** Records a custom voice emoticon through the voip kernel, lets it be replayed or changed on the magic-voice page, and saves it under a name. */
public class CustomEmojiActivty extends TPBaseSettingUnlockActivity implements
        CustomEmojiContentManager.ContentButtonInterface, IMagicVoiceNativeProxy, Observer {
    private static final String TAG = "CustomEmojiActivty";

    private CustomEmojiContentManager mContentManager;
    private QuadricLayout mQuadricLayout;
    private EditText mNameView;
    private FrameLayout mRootView;
    private AndesWebView mMagicView;
    private byte[] mEmotionData;
    private int mDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_emoji);
        ScreenSizeUtil.initStatusBarBackground(this);

        AndesNormalHeadBar headBar = findViewById(R.id.head_bar);
        headBar.setTitle(getString(R.string.custom_emoji_title));
        headBar.setBackIcon("1");
        headBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headBar.setActionText(getString(R.string.custom_emoji_save));
        headBar.setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(mEmotionData);
            }
        });

        mRootView = findViewById(R.id.root_view);
        mNameView = findViewById(R.id.emoji_name);
        mQuadricLayout = findViewById(R.id.quadric_layout);
        mContentManager = new CustomEmojiContentManager(this, this);
        ((FrameLayout) findViewById(R.id.record_container)).addView(mContentManager.getRootView());
        ModelManager.getInst().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mQuadricLayout.startPlayAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mQuadricLayout.stopPlayAnimation();
        stopPlay();
    }

    @Override
    protected void onDestroy() {
        ModelManager.getInst().deleteObserver(this);
        closeMagic();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mMagicView != null) {
            closeMagic();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (((BaseMessage) arg).mType == ModelManager.CUSTOM_EMTION_RECORD_FINISH) {
            CustomEmojiMessage message = (CustomEmojiMessage) arg;
            TLog.d(TAG, "custom emotion recorded: duration = %d", message.mDuration);
            mEmotionData = message.mData;
            mDuration = message.mDuration * 1000; // the kernel gives whole seconds, the player counts milliseconds
        }
    }

    @Override
    public void startRecord() {
        mEmotionData = null;
        MicroCallService.startVoipService(this, MicroCallService.VOIP_ACTION_CUSTOM_EMOTION_RECORD_START, null);
    }

    @Override
    public void stopRecord() {
        MicroCallService.startVoipService(this, MicroCallService.VOIP_ACTION_CUSTOM_EMOTION_RECORD_STOP, null);
    }

    @Override
    public void reset() {
        stopPlay();
        mEmotionData = null;
    }

    @Override
    public void magic() {
        if (mEmotionData == null || mMagicView != null) {
            return;
        }
        stopPlay();
        mMagicView = new AndesWebView(this);
        mMagicView.setJSHandler(new MagicVoiceJSHandler(mMagicView, this));
        mRootView.addView(mMagicView);
        mMagicView.loadUrl(AndesWebView.MAGIC_VOICE_URL);
    }

    private void closeMagic() {
        mRootView.removeView(mMagicView);
        if (mMagicView != null) {
            mMagicView.destroy();
        }
        mMagicView = null;
    }

    @Override
    public void startPlay() {
        StateEngine.getInst().getLocalAudioPlayer().startPlayAudioBytes(LocalAudioType.VOICE_EMOTION, "custom", mEmotionData);
    }

    @Override
    public void stopPlay() {
        StateEngine.getInst().getLocalAudioPlayer().stopPlayLocalAudio();
    }

    @Override
    public int getCustomEmojiDuration() {
        return mDuration;
    }

    @Override
    public byte[] getCurrentFileBuffer() {
        return mEmotionData;
    }

    @Override
    public void resetCurrentState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeMagic();
                mContentManager.changeState(CustomEmojiContentManager.RECORD_STATUS_NORMAL);
                reset();
            }
        });
    }

    @Override
    public void save(final byte[] fileBuffer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveEmotion(fileBuffer);
            }
        });
    }

    private void saveEmotion(byte[] fileBuffer) {
        String name = mNameView.getText().toString().trim();
        EmojiCustomManager manager = EmojiModelManager.getInst().getCustomEmojiManager();
        if (fileBuffer == null) {
            ToastUtil.forceToShowToast(getString(R.string.custom_emoji_record_first));
        } else if (TextUtils.isEmpty(name)) {
            ToastUtil.forceToShowToast(getString(R.string.custom_emoji_name_empty));
        } else if (manager.hasSameName(name)) {
            ToastUtil.forceToShowToast(getString(R.string.custom_emoji_name_used));
        } else {
            manager.saveEmotionByte(fileBuffer, name);
            ToastUtil.forceToShowToast(getString(R.string.custom_emoji_saved));
            finish();
        }
    }
}

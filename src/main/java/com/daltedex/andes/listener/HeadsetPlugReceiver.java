package com.daltedex.andes.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.model.message.BaseMessage;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.util.AudioUtils;

/**
 * Receiver that get headset plug information to decide by phone audio mode.
 *
 * When plug and unplug the headset from phone audio manager need change to corresponding
 * mode by android native API, and our preference need restore.
 *
 */
public class HeadsetPlugReceiver extends BroadcastReceiver{

    // If our APP is running in background and speak mode was changed when plug and
    // unplug the headset, use this flag to judge if speak mode needs restore.
    public static boolean sNeedChangeSpeakMode = false;

    public HeadsetPlugReceiver()
    {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothHeadset.STATE_DISCONNECTED) {
                handleHeadsetDisconnected();
            } else if (BluetoothHeadset.STATE_CONNECTED == mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                handleHeadsetConnected();
            }
        } else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    handleHeadsetDisconnected();
                } else if (intent.getIntExtra("state", 0) == 1) {
                    handleHeadsetConnected();
                }
            }
        }
    }

    /**
     * Flow of handle headset plugged in.
     */
    public void handleHeadsetConnected() {
        // When headset plugged in, we use headset only.
        if (PrefUtil.getKeyBoolean("audio_speak_mode", true)) {
            sNeedChangeSpeakMode = true;
            ModelManager.getInst().notifyObservers(new BaseMessage(ModelManager.UPDATE_SPEAK_MODE));
        }
        AudioUtils.setHandsFree(TPApplication.getAppContext(), false, false);
    }

    /**
     * Flow of handle headset plugged out.
     */
    public void handleHeadsetDisconnected() {
        // Headset was unplugged, restore phone audio to speak mode.
        if (sNeedChangeSpeakMode && !PrefUtil.getKeyBoolean("audio_speak_mode", true)) {
            ModelManager.getInst().notifyObservers(new BaseMessage(ModelManager.UPDATE_SPEAK_MODE));
        }
        AudioUtils.setHandsFree(TPApplication.getAppContext(), PrefUtil.getKeyBoolean("audio_speak_mode", true), false);
        sNeedChangeSpeakMode = false;
    }
}

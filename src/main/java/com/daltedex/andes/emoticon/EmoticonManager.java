package com.daltedex.andes.emoticon;

import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.ILocalAudioPlayListener;
import com.daltedex.andes.actionmanager.engine.LocalAudioPlayer;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class EmoticonManager {

    /**
     * Added by get3DEmoticonUrl and removed again by startPlayback and on3DEmoticonReceive.
     */
    public static final String EMOTICON_URL_TYPE_LOCAL = "local://";

    /**
     * Values for the state argument of play3DEmoticonSound: IDLE leaves the state driver
     * untouched, while LISTENING and TALKING drive it for as long as the sound plays.
     */
    public static final int STATE_EMOTICON_IDLE = 0;
    public static final int STATE_EMOTICON_LISTENING = 1;
    public static final int STATE_EMOTICON_TALKING = 2;

    /**
     * Formatted with the emoticon id as EmoticonView passes it, without the "3d-" prefix; for
     * example "abc" gives "emoticon/abc.zip".
     */
    private static final String PATH_ASSETS_EMOTICON = "emoticon/%s.zip";
    private static final String FILE_CONFIG_NAME = "config";

    private static EmoticonManager sInst;
    private static final String TAG = "EmoticonManager";
    private ArrayList<IEmoticonReceiveListener> mListeners = new ArrayList<>();

    /**
     * Lazily created; the second null check inside the lock stops two threads that both saw null
     * from each creating an instance.
     */
    public static EmoticonManager getInst() {
        if (sInst == null) {
            synchronized (EmoticonManager.class) {
                if (sInst == null) {
                    sInst = new EmoticonManager();
                }
            }
        }
        return sInst;
    }

    private EmoticonManager() {
    }

    public void startPlayback(String emoticonUrl, ILocalAudioPlayListener listener) {
        String emoticonId = emoticonUrl.replace(EMOTICON_URL_TYPE_LOCAL, "");
        EmojiData data = EmojiModelManager.getInst().get3DEmojiDataById(emoticonId);
        if (data != null) {
            byte[] bytes = getFileBuffer(data.soundId);
            if (bytes != null && bytes.length != 0) {
                LocalAudioPlayer player = StateEngine.getInst().getLocalAudioPlayer();
                player.startPlayAudioBytes(LocalAudioType.VOICE_EMOTION, data.id, bytes, listener);
            }
        }
    }

    /**
     * Reads the whole raw resource into one array sized by the descriptor length. On an
     * IOException the trace is logged and the current buffer is returned, which is empty if
     * allocation had not yet happened.
     */
    public byte[] getFileBuffer(int resId) {
        byte[] buffer = new byte[0];
        try {
            AssetFileDescriptor afd = TPApplication.getAppContext().getResources().openRawResourceFd(resId);
            FileInputStream fis = null;
            try {
                fis = afd.createInputStream();
                buffer = new byte[(int) afd.getLength()];
                fis.read(buffer);
            } finally {
                if (fis != null) {
                    fis.close();
                }
                afd.close();
            }
        } catch (IOException e) {
            TLog.printStackTrace(e);
        }
        return buffer;
    }

    /**
     * Returns file names, not paths, of the .png files in the extracted folder, extracting first
     * if needed. It returns null if anything throws, or if the folder does not exist, since
     * File.list gives null then.
     */
    public static String[] getFramesOfEmoticon(String id) {
        String[] frames = null;
        try {
            File emoticonDir = StorageManager.getInst().getDirectory(".emoticon");
            String emoticonRootPath = emoticonDir.getAbsolutePath();
            File emoticonThemeDir = new File(emoticonDir, id);
            unZipLocalEmotionIfNeed(emoticonThemeDir, emoticonRootPath, id);
            frames = emoticonThemeDir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".png");
                }
            });
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
        return frames;
    }

    /**
     * frames holds png names relative to the emoticon folder; configs maps a frame index to a
     * delay in milliseconds and stays null without a frameDelay object.
     */
    public static class Emotion3DModel {
        String[] frames;
        HashMap<Integer, Integer> configs;
    }

    public static Emotion3DModel getEmotionModel(String id) {
        Emotion3DModel model = new Emotion3DModel();

        File emoticonDir = StorageManager.getInst().getDirectory(".emoticon");
        String emoticonRootPath = emoticonDir.getAbsolutePath();
        File emoticonThemeDir = new File(emoticonDir, id);
        unZipLocalEmotionIfNeed(emoticonThemeDir, emoticonRootPath, id);
        model.frames = emoticonThemeDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".png");
            }
        });

        File configFile = new File(emoticonThemeDir, FILE_CONFIG_NAME);
        String config = FileUtils.readStringFromFile(configFile);
        // Example: {"frameDelay":{"3":200,"7":50}} yields configs {3→200, 7→50}. A value that is
        // not a number becomes 0 through optInt. A key that does not parse as an integer throws,
        // is caught, and leaves only the entries put before it.
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject object = new JSONObject(config);
                if (object.has("frameDelay")) {
                    object = object.getJSONObject("frameDelay");
                    if (object != null) {
                        Iterator<String> iterator = object.keys();
                        model.configs = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            int delay = object.optInt(key);
                            model.configs.put(Integer.parseInt(key), delay);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return model;
    }

    /**
     * Extraction targets rootPath because the zip entries already sit under an id folder, as the
     * entry name in readConfig shows. Any failure, including a missing asset zip, is only printed
     * and leaves the folder as it was.
     */
    public static void unZipLocalEmotionIfNeed(File emoticonThemeDir, String rootPath, String id) {
        try {
            String emoticonAssetsPath = String.format(PATH_ASSETS_EMOTICON, id);
            File configFile = new File(emoticonThemeDir, FILE_CONFIG_NAME);
            String config = FileUtils.readStringFromFile(configFile);
            String configJustUnzip = readConfig(id);

            // 本地配置文件跟 zip 中的配置文件不一致时，以 zip 的内容为准重新解压
            // 本地配置文件不存在，需要解压 zip 的内容
            if (TextUtils.isEmpty(config) || !config.equals(configJustUnzip)) {
                // Deleting first removes frames the new zip no longer contains, which the png
                // listing would otherwise still pick up.
                FileUtils.deleteDir(emoticonThemeDir);
                FileUtils.unZipAssets(TPApplication.getAppContext(), emoticonAssetsPath, rootPath, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams through every zip entry and returns the text of the entry named id/config, or null
     * if there is none. An asset that cannot be opened throws to the caller.
     */
    public static String readConfig(String id) throws Exception {
        String path = String.format(PATH_ASSETS_EMOTICON, id);
        InputStream inputStream = TPApplication.getAppContext().getAssets().open(path);
        String value = null;

        ZipInputStream zipStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = zipStream.getNextEntry();
        byte[] data = new byte[1024 * 1024];
        int count;
        while (zipEntry != null) {
            while ((count = zipStream.read(data)) > 0) {
                // only the first chunk read of the config entry is kept
                if (zipEntry.getName().equals(id + File.separator + FILE_CONFIG_NAME)) {
                    // Decoded with the platform default charset.
                    value = new String(data, 0, count);
                    break;
                }
            }
            // After a match, the inner break leaves the rest of that entry unread; getNextEntry
            // skips past it.
            zipEntry = zipStream.getNextEntry();
        }
        zipStream.close();
        return value;
    }

    /*
        3D 语音表情相关 API
     */
    public static String get3DEmoticonUrl(EmojiData data) {
        return is3DEmoticon(data) ? EMOTICON_URL_TYPE_LOCAL + data.id : null;
    }

    public static String get3DEmoticonUrl(String emoticonId) {
        return is3DEmoticon(emoticonId) ? EMOTICON_URL_TYPE_LOCAL + emoticonId : null;
    }

    /**
     * Both overloads test only the "3d-" prefix and dereference their argument, so a null argument
     * throws NullPointerException.
     */
    public static boolean is3DEmoticon(EmojiData data) {
        return data.id.startsWith("3d-");
    }

    public static boolean is3DEmoticon(String emoticonId) {
        return emoticonId.startsWith("3d-");
    }

    /**
     * Despite the parameter name, on3DEmoticonReceive passes the full URL with its local prefix.
     */
    public interface IEmoticonReceiveListener {
        void on3DEmoticonReceive(String senderUserId, final String emoticonId);
    }

    /**
     * Null and duplicate registrations are ignored, so each listener is called once per received
     * emoticon.
     */
    public void register3DEmoticonListener(IEmoticonReceiveListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregister3DEmoticonListener(IEmoticonReceiveListener listener) {
        if (listener != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    public void on3DEmoticonReceive(String senderUserId, final String emoticonUrl) {
        // Listeners run synchronously on the caller's thread, in registration order.
        for (IEmoticonReceiveListener listener : mListeners) {
            listener.on3DEmoticonReceive(senderUserId, emoticonUrl);
        }

        String emoticonId = emoticonUrl.replace(EMOTICON_URL_TYPE_LOCAL, "");
    }

    /**
     * 播放表情语音时，状态驱动跟随播放， 不受播放进度影响
     *
     * @param state    IDLE,LISTENING, TALKING
     * @param listener 外部更新界面状态
     */
    public void play3DEmoticonSound(final int state,
                                    final PeerInfo peerInfo,
                                    String id,
                                    final ILocalAudioPlayListener listener) {
        // On start, the caller's listener hears first, then the driver and the flow window switch
        // to listening or talking. On failure or completion, both return to idle before the caller
        // hears. peerInfo is dereferenced whenever the state is not IDLE.
        startPlayback(id, new ILocalAudioPlayListener() {
            @Override
            public void onLocalAudioPlayStart(LocalAudioInfo audioInfo) {
                if (listener != null)
                    listener.onLocalAudioPlayStart(audioInfo);
                // A state value outside the three constants starts nothing here, but it still
                // sends the peer to idle on completion or failure, since those branches test only
                // for IDLE.
                if (state != STATE_EMOTICON_IDLE) {
                    if (state == STATE_EMOTICON_LISTENING) {
                        StateDriver.getInst().triggerStartListen(peerInfo);
                        FlowWindowModelManager.getInst().changeStateToListening(peerInfo.peerId);
                    } else if (state == STATE_EMOTICON_TALKING) {
                        StateDriver.getInst().triggerStartTalk(peerInfo);
                        FlowWindowModelManager.getInst().changeStateToTalking(peerInfo.peerId);
                    }
                }
            }

            @Override
            public void onProgressUpdated(LocalAudioInfo audioInfo, int progressMillis, int lengthMillis) {
                if (listener != null)
                    listener.onProgressUpdated(audioInfo, progressMillis, lengthMillis);
            }

            @Override
            public void onLocalAudioPlayFailed(LocalAudioInfo audioInfo) {
                if (state != STATE_EMOTICON_IDLE) {
                    StateDriver.getInst().triggerEnterTalkIdle(peerInfo);
                    FlowWindowModelManager.getInst().changeStateToIdle(peerInfo.peerId);
                }
                if (listener != null)
                    listener.onLocalAudioPlayFailed(audioInfo);
            }

            @Override
            public void onLocalAudioPlayCompleted(LocalAudioInfo audioInfo) {
                if (state != STATE_EMOTICON_IDLE) {
                    StateDriver.getInst().triggerEnterTalkIdle(peerInfo);
                    FlowWindowModelManager.getInst().changeStateToIdle(peerInfo.peerId);
                }
                if (listener != null)
                    listener.onLocalAudioPlayCompleted(audioInfo);
            }
        });
    }

    /**
     * True only for a single-type peer whose call interface exists and is in none of the
     * disconnected, ringing, calling or idle states; otherwise false.
     */
    public static boolean isConnectWithSinglePeer(PeerInfo peerInfo) {
        boolean isSelfConnected = false;
        if (peerInfo != null && peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(peerInfo.peerId);
            if (microCallInterface != null) {
                MicroCallState microCallState = microCallInterface.getMicroCallState();
                isSelfConnected = (microCallState != MicroCallState.MICROCALL_STATE_DISCONNECTED
                        && microCallState != MicroCallState.MICROCALL_STATE_RINGING
                        && microCallState != MicroCallState.MICROCALL_STATE_CALLING
                        && microCallState != MicroCallState.MICROCALL_STATE_IDLE);
            }
        }
        return isSelfConnected;
    }


}

/*
 * Stores, uploads and downloads asynchronous voice messages, and keeps their chat database rows in
 * step with each transfer. A recorded clip is written to a file, saved as an unsent row and posted
 * over HTTP; a 200 reply carrying a download URL marks the row sent and hands that URL to the VoIP
 * service. An incoming callback saves a not-received row, and a GET writes the audio into the file
 * before the row is marked received and a notification may be posted. Each transfer is keyed by
 * peer id and timestamp, which the in-memory caches, the database lookups and the UI listeners all
 * share. Every task calls its start handler before execute() and its finish handler from
 * onPostExecute, so cache entries exist for exactly the life of a transfer.
 */
package com.daltedex.andes.actionmanager.asyncmessage;

import android.os.AsyncTask;
import android.os.Bundle;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.AppStateManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.beepsound.KernelBeepSoundType;
import com.daltedex.andes.actionmanager.chatmessage.ChatMessageType;
import com.daltedex.andes.actionmanager.chatmessage.MessageContentAsyncVoice;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.looop.SockAddr;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncVoiceManager {
    /**
     * Applied only as the connect timeout of the upload connection, in milliseconds: 10*1000 gives
     * 10 seconds.
     */
    private static final int TIMEOUT_THRESHOLD_UPLOAD = 10*1000;
    private static final int TIMEOUT_THRESHOLD_DOWNLOAD = 10*1000;
    private static final String TAG = "AsyncVoiceManager";
    /**
     * Filled into the offline upload URL and stored as the room id of 3D emoticon rows. Throughout
     * this class, a room id and sentence id that are both 0 mark an offline message, which drives
     * the hint, notification and usage branches.
     */
    private static final int ASYNC_DATA_UPLOAD_ROOM_ID = 0;
    /**
     * Takes one %d, which is always ASYNC_DATA_UPLOAD_ROOM_ID here. The supplementary formatter
     * below takes the room id and then the sentence id.
     */
    public static final String URL_FORMATTER_OFFLINE = "http://voice.example/%d/new?sf=8000&sa=16&codec=ilbc";
    public static final String URL_FORMATTER_SUPPLEMENTARY = "http://voice.example/%d/%d?sf=8000&sa=16&codec=ilbc";
    /**
     * Appended to the download URL parsed from the upload response; it matches the query part of
     * both URL formatters.
     */
    private static final String ASYNC_DATA_URL_PARAM = "?sf=8000&sa=16&codec=ilbc";
    /**
     * JSON key read from the upload response body by generateDownloadUrl.
     */
    private static final String UPLOAD_RESPONSE_URL_KEY = "download-url";

    /**
     * Sender roles are passed unchanged into the VoIP service bundle and the leave-message usage
     * record. Retried uploads always use ORDINARY.
     */
    public static final int ASYNC_VOICE_SENDER_ROLE_ORDINARY = 0;
    public static final int ASYNC_VOICE_SENDER_ROLE_ECHO_MATE = 1;

    /**
     * Data ids of downloads started with isRetry set. Each id is added at most once in
     * onDownloadStarted and removed in onDownloadFinished.
     */
    private ArrayList<String> mRetryDownloadingDataIdList = new ArrayList<>();
    private ArrayList<String> mRetryUploadingDataIdList = new ArrayList<>();
    /**
     * Listeners are called in registration order at the start and at the finish of every upload
     * and download.
     */
    private ArrayList<IAsyncVoiceUIListener> mUIListeners = new ArrayList<>();
    /**
     * Holds the bytes and voice type of uploads in flight, so a retry can reuse the bytes without
     * reading the file again.
     */
    private UploadDataCache mUploadDataCache = new UploadDataCache();
    /**
     * Holds room and sentence ids of downloads in flight; having an entry is what
     * isDownloadingAsyncData reports.
     */
    private VoiceMessageInfoCache mVoiceMessageInfoCache = new VoiceMessageInfoCache();

    /**
     * Chooses the feedback after a successful offline upload: NORMAL_VOICE plays a beep and raises
     * the voice event, while EMOJI raises only the emoji event.
     */
    public enum AsyncVoiceType {
        NORMAL_VOICE,
        EMOJI
    }

    /**
     * Null is ignored and duplicates are skipped, so each listener gets one callback per event.
     */
    public void registerUIListener(IAsyncVoiceUIListener listener) {
        if (listener != null && !mUIListeners.contains(listener)) {
            mUIListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public void unregisterUIListener(IAsyncVoiceUIListener listener) {
        mUIListeners.remove(listener);
    }

    /**
     * True from onUploadStarted until onUploadFinished clears the cache entry for this peer and
     * timestamp.
     */
    public boolean isUploadingAsyncData(String peerId, long timeStamp) {
        String dataId = generateDataId(peerId, timeStamp);
        return mUploadDataCache.containsData(dataId);
    }

    /**
     * True from onDownloadStarted until onDownloadFinished clears the info entry.
     */
    public boolean isDownloadingAsyncData(String peerId, long timeStamp) {
        String dataId = generateDataId(peerId, timeStamp);
        return mVoiceMessageInfoCache.containsInfo(dataId);
    }

    /**
     * True only for a running download that was started as a retry.
     */
    public boolean isRetryDownloadingAsyncData(String peerId, long timeStamp) {
        String dataId = generateDataId(peerId, timeStamp);
        return mRetryDownloadingDataIdList.contains(dataId);
    }

    /**
     * For peer "p1" and timestamp 1700 this gives "p1_1700". Both caches split the key on "_" and
     * take the first two pieces back as peer id and timestamp.
     */
    private String generateDataId(String peerId, long timeStamp) {
        return peerId + "_" + timeStamp;
    }

    /**
     * handle the event of a async voice recorded.
     * @param asyncVoiceBytes
     * @param startTimestamp
     * @param duration
     */
    public void onAsyncVoiceRecorded(PeerInfo peerInfo, byte[] asyncVoiceBytes, long startTimestamp,
                                     long duration,
                                     AsyncVoiceType voiceType,
                                     int asyncVoiceSenderRole, long roomId, long sentenceId) {
        // The playback audio manager writes the bytes and returns the path. That path goes into
        // the row, where loadDataFromFile finds it when a retry needs the bytes again.
        String audioFilePath = serializeAsyncVoiceBytesToFile(peerInfo, asyncVoiceBytes, startTimestamp);
        TLog.d(TAG, "onAsyncVoiceRecorded audioPath = " + audioFilePath);
        // The row is saved before the upload starts so that onUploadFinished can find it by peer
        // id and timestamp and switch its type. The host user is the sender, and the download id
        // is empty because no URL exists yet.
        saveAsyncVoiceRecordToDatabase(peerInfo.peerId, ContactManager.getInst().getHostUserId(), audioFilePath,
                startTimestamp, duration, false, ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_UNSENT, "", "", roomId, sentenceId);
        // Duration is narrowed to int by the cast. uploadAsyncData always uses room 0 and sentence
        // 0, so the roomId and sentenceId given here only reach the database row.
        uploadAsyncData(peerInfo, asyncVoiceBytes, startTimestamp, (int)duration, asyncVoiceSenderRole, voiceType, false);
    }

    /**
     * handle the event of a async voice callback(download url) received.
     */
    public void onAsyncVoiceCallbackReceived(PeerInfo peerInfo, String senderId, String uploadResId,
                                             long startTimestamp,
                                             long duration, boolean isUnread, long roomId, long sentenceId) {
        // Called with null bytes; the returned path is the file that the download task writes
        // into.
        String audioFilePath = serializeAsyncVoiceBytesToFile(peerInfo, null, startTimestamp);
        TLog.d(TAG, "onAsyncVoiceCallbackReceived audioPath = " + audioFilePath);
        // The callback's resource id is stored as the download id, and an unread row raises the
        // peer's unread count.
        saveAsyncVoiceRecordToDatabase(peerInfo.peerId, senderId, audioFilePath, startTimestamp,
                duration, isUnread, ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_NOT_RECV, uploadResId, "", roomId, sentenceId);
        // Uses the overload that takes room and sentence ids directly, which skips the cache and
        // database lookup.
        downloadAsyncData(peerInfo, uploadResId, startTimestamp, audioFilePath, false, roomId, sentenceId);
    }

    public String serializeAsyncVoiceBytesToFile(PeerInfo peerInfo, byte[] audioBytes,
                                               long startTimestamp) {
        return StateEngine.getInst().getPlaybackAudioManager()
                .handleRecordedAudioBytes(peerInfo, audioBytes, startTimestamp);
    }

    /**
     * Stores uploadResId in the emoticon URL field, an empty download id, and room and sentence 0,
     * so the row counts as offline.
     */
    public void save3DEmoticonVoiceData(String peerId, String senderId, String audioFilePath, String uploadResId,
                                       long startTimestamp, long duration, boolean isUnread, int messageType) {
        saveAsyncVoiceRecordToDatabase(peerId, senderId, audioFilePath, startTimestamp, duration, isUnread,
                messageType, "", uploadResId, ASYNC_DATA_UPLOAD_ROOM_ID, 0);
    }

    /**
     * Builds the content JSON from the path, duration and download id. The upload id goes into
     * emoticonUrl. The row is saved before listeners are notified, so they read the new row.
     */
    private void saveAsyncVoiceRecordToDatabase(String peerId, String senderId, String audioFilePath,
                                                long startTimestamp, long duration, boolean isUnread, int messageType,
                                                String downloadId, String uploadId, long roomId, long sentenceId) {
        MessageContentAsyncVoice messageContentAsyncVoice =
                new MessageContentAsyncVoice(audioFilePath, duration, downloadId);
        ChatMessageMetaInfo messageMetaInfo = new ChatMessageMetaInfo();
        messageMetaInfo.timestamp = startTimestamp;
        messageMetaInfo.isUnread = isUnread;
        messageMetaInfo.peerId = peerId;
        messageMetaInfo.senderId = senderId;
        messageMetaInfo.messageType = messageType;
        messageMetaInfo.roomId = roomId;
        messageMetaInfo.sentenceId = sentenceId;
        messageMetaInfo.emoticonUrl = uploadId;
        messageMetaInfo.messageContent = messageContentAsyncVoice.toJsonString();
        messageMetaInfo.save();

        // Only unread incoming rows raise the peer's unread count.
        if (isUnread) {
            MessageReminderManager.incUnreadCount(peerId);
        }
        StateEngine.getInst().getChatMessageManager().notifyListenerChatMessageChange(peerId, senderId);
    }

    public void retryUploadAsyncData(PeerInfo peerInfo, long timestamp, int duration) {
        // Takes cached bytes if the first attempt is still cached; otherwise it rebuilds them from
        // the file named in the database row. A type that was never cached defaults to
        // NORMAL_VOICE.
        byte[] dataBytes = mUploadDataCache.getUploadData(generateDataId(peerInfo.peerId, timestamp));
        AsyncVoiceType voiceType = mUploadDataCache.getDataType(generateDataId(peerInfo.peerId, timestamp));
        // A retry always uses the ordinary role and, through uploadAsyncData, the offline URL with
        // room 0 and sentence 0.
        uploadAsyncData(peerInfo, dataBytes, timestamp, duration, ASYNC_VOICE_SENDER_ROLE_ORDINARY, voiceType, true);
    }

    private void uploadAsyncData(PeerInfo peerInfo, byte[] dataBytes, long startTimestamp,
                                 int duration,
                                 int senderRole,
                                 AsyncVoiceType voiceType, boolean isRetry){
        // With no bytes, nothing is started: no listener is called, the cache is untouched and the
        // row keeps its current type.
        if (dataBytes == null) {
            TLog.w(TAG, "uploadAsyncData: asyncVoiceData is null");
            return;
        }
        // Room 0 and sentence 0 select the offline URL, and onUploadFinished then treats the
        // result as offline, with hint and usage record.
        new UploadAsyncDataTask(peerInfo, dataBytes, ASYNC_DATA_UPLOAD_ROOM_ID, 0, startTimestamp, duration, senderRole, voiceType, isRetry).startExecute();
    }

    public void uploadSupplementaryAsyncData(PeerInfo peerInfo, byte[] dataBytes, long roomId, long sentenceId,
                                             long startTimestamp,
                                             int duration, AsyncVoiceType voiceType){
        // The upload takes the supplementary URL only when both ids are nonzero. With room 5 and
        // sentence 0, doUploadAsyncData uses the offline URL, yet onUploadFinished skips the hint
        // and usage record because the ids are not both 0.
        new UploadAsyncDataTask(peerInfo, dataBytes, roomId, sentenceId, startTimestamp, duration, ASYNC_VOICE_SENDER_ROLE_ORDINARY, voiceType, false).startExecute();
    }

    public void downloadAsyncData(PeerInfo peerInfo, String url, long startTimestamp,
                                  String audioFilePath,
                                  boolean isRetry){
        // The room and sentence ids come from the in-flight cache, or else from the saved row.
        // With neither, the method logs and returns without downloading.
        String audioKey = generateDataId(peerInfo.peerId, startTimestamp);
        VoiceMessageInfo voiceMessageInfo = mVoiceMessageInfoCache.getVoiceMessageInfo(audioKey);
        if (voiceMessageInfo == null){
            TLog.d(TAG, String.format("downloadAsyncData: voiceKey is null, downloadUrl = [%s], downloadFilePath = [%s], isRetry = [%s]", url, audioFilePath, isRetry));
            return;
        }
        long roomId = voiceMessageInfo.roomId;
        long sentenceId = voiceMessageInfo.sentenceId;


        downloadAsyncData(peerInfo, url, startTimestamp, audioFilePath, isRetry, roomId, sentenceId);
    }

    public void downloadAsyncData(PeerInfo peerInfo, String url, long startTimestamp,
                                  String audioFilePath,
                                  boolean isRetry, long roomId, long sentenceId){
        // startExecute runs onDownloadStarted on this thread before the background GET is queued.
        new DownloadAsyncDataTask(peerInfo, url, audioFilePath, startTimestamp, isRetry, roomId, sentenceId).startExecute();
    }

    private void onUploadStarted(PeerInfo peerInfo, long timestamp, byte[] dataBytes, AsyncVoiceType voiceType, boolean isRetry) {
        // Runs on the calling thread before execute(). A second upload with the same peer and
        // timestamp overwrites the cached bytes and type.
        String dataId = generateDataId(peerInfo.peerId, timestamp);

        //Use mUploadDataCache to store the audio bytes. And remove it when upload finished.
        mUploadDataCache.putUploadData(dataId, dataBytes);
        mUploadDataCache.putDataType(dataId, voiceType);


        // Listeners are notified after caching, so isUploadingAsyncData already returns true
        // inside their callbacks.
        for (IAsyncVoiceUIListener listener : mUIListeners) {
            listener.onUploadAsyncVoiceStarted(peerInfo, dataId);
        }
    }

    private void onUploadFinished(PeerInfo peerInfo, long timestamp,
                                  int retCode, String contentId, long roomId, long sentenceId, int duration,
                                  int senderRole,
                                  AsyncVoiceType voiceType,
                                  boolean isRetry){
        // Runs on the main thread from onPostExecute. The cache is cleared first, so listeners
        // called below see the upload as finished; a later retry then reloads the bytes from the
        // file.
        String dataId = generateDataId(peerInfo.peerId, timestamp);
        mUploadDataCache.clearUploadDataCache(dataId);
        // The row can be null; updateMetaInfoAfterUpload skips a null row, and the notify call
        // passes a null sender in that case.
        ChatMessageMetaInfo messageMetaInfo = getChatMessageMetaInfo(peerInfo, timestamp);
        updateMetaInfoAfterUpload(messageMetaInfo, retCode);
        TLog.d(TAG, String.format("onUploadFinished: peerInfo = [%s], errorCode = [%s], roomId = [%s], sentenceId = [%s], isRetry = [%s], messageMetaInfo = [%s], voiceType = [%s]",
                peerInfo, retCode, roomId, sentenceId, isRetry, messageMetaInfo, voiceType));
        // Only HTTP 200 is success. onPostExecute has already turned a 200 without a parseable
        // download URL into 0.
        if (retCode == 200) {
            sendOfflineSipMessage(peerInfo, contentId, roomId, sentenceId, duration, senderRole);
            if (roomId == 0L && sentenceId == 0L) {
                notifyAsyncVoiceSent(voiceType);
            }
        } else {
            recordFailureCase(false, isRetry, peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP);
            // On failure the peer's reminder type is set to 2.
            MessageReminderManager.updateMessageReminderType(peerInfo.peerId, 2);
        }

        StateEngine.getInst().getChatMessageManager()
                .notifyListenerChatMessageChange(peerInfo.peerId, messageMetaInfo == null ? null : messageMetaInfo.senderId);

        for (IAsyncVoiceUIListener listener : mUIListeners) {
            listener.onUploadAsyncVoiceFinished(peerInfo, dataId, retCode);
        }

        // The usage result is recorded only for offline uploads, where both ids are 0.
        if (roomId == 0L && sentenceId == 0L) {
            recordLeaveMessageResult(isRetry, retCode == 200, peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP, senderRole);
        }
    }

    private void notifyAsyncVoiceSent(AsyncVoiceType voiceType) {
        // While the speaker button controller reports recording, no hint sound or chat panel event
        // is produced.
        if (StateDriver.getInst().getSpeakerButtonController().isRecording()) {
            TLog.d(TAG, "notifyAsyncVoiceSent: isRecording, return");
            return;
        }
        //on the main thread
        switch (voiceType) {
            case NORMAL_VOICE:
                StateEngine.getInst().getBeepSoundPlayer().playHint(KernelBeepSoundType.BEEP_SOUND_TYPE_OFFLINE_VOICE_SENT);
                StateDriver.getInst().getChatPanelController().eventOfflineVoiceSent();
                break;
            case EMOJI:
                StateDriver.getInst().getChatPanelController().eventOfflineEmojiSent();
                break;
        }
    }

    /**
     * Any state other than 200, including the 0 used for exceptions, marks the row unsent again so
     * it can be retried.
     */
    private void updateMetaInfoAfterUpload(ChatMessageMetaInfo messageMetaInfo, int state){
        if (messageMetaInfo != null) {
            if(state == 200) {
                messageMetaInfo.messageType = ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_SENT;
            } else {
                messageMetaInfo.messageType = ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_UNSENT;
            }
            messageMetaInfo.save();
        }
    }

    /**
     * Records the peer type, whether this was a retry, the network class, the result and the
     * sender role under the leave-message event.
     */
    private void recordLeaveMessageResult(boolean isRetry, boolean resultState, boolean isGroupCall, int senderRole) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("PEER_TYPE", isGroupCall ? "GROUP_CALL" : "SINGLE_CALL");
        params.put("IS_RETRY", isRetry);
        params.put("NETWORK_TYPE", NetworkUtil.getNetworkClass());
        params.put("RESULT", resultState ? "SUCCESS" : "FAILED");
        params.put("SENDER_ROLE", senderRole);
        UsageUtils.record("/UI/ASYNC_VOICE/", "LEAVE_MESSAGE_RESULT", params);
    }

    /**
     * send the sip message of the offline voice.
     * @param peerInfo
     * @param contentId
     * @param duration
     */
    public void sendOfflineSipMessage(PeerInfo peerInfo, String contentId, long roomId, long sentenceId,
                                      int duration, int senderRole){
        // Packs the download URL, duration, peer, room, sentence and role into a bundle for the
        // VoIP service, which sends the message.
        Bundle data = new Bundle();
        data.putString("pull_url", contentId);
        data.putInt("duration", duration);
        String peerId = peerInfo.peerId;
        // Single peers get a fixed domain suffix appended; group peer ids are sent unchanged.
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            peerId = peerInfo.peerId + "@sip.example";
        }
        data.putString("peer_id", peerId);
        data.putLong("room_id", roomId);
        data.putLong("sentence_id", sentenceId);
        data.putInt("sender_role", senderRole);
        // Hands the bundle to MicroCallService under the send-async-voice action string.
        MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.MICROCALL_SEND_ASYNC_VOICE", data);
    }

    private void onDownloadStarted(PeerInfo peerInfo, long timestamp,
                                   boolean isRetry,
                                   long roomId, long sentenceId) {
        // Only when the call to this peer counts as connected is the row marked DOWNLOADING;
        // otherwise it keeps its not-received type until the download finishes.
        if(isConnectedToPeer(peerInfo)) {
            ChatMessageMetaInfo messageChatMessageMetaInfo = getChatMessageMetaInfo(peerInfo, timestamp);
            messageChatMessageMetaInfo.messageType = ChatMessageType.MESSAGE_TYPE_DOWNLOADING;
            messageChatMessageMetaInfo.save();
        }

        String dataId = generateDataId(peerInfo.peerId, timestamp);
        VoiceMessageInfo voiceMessageInfo = new VoiceMessageInfo();
        voiceMessageInfo.roomId = roomId;
        voiceMessageInfo.sentenceId = sentenceId;
        // The cached ids let the short downloadAsyncData overload reuse them on retry, and they
        // make isDownloadingAsyncData return true.
        mVoiceMessageInfoCache.putVoiceMessageInfo(dataId, voiceMessageInfo);
        if (isRetry && !mRetryDownloadingDataIdList.contains(dataId)) {
            mRetryDownloadingDataIdList.add(dataId);
        }

        for (IAsyncVoiceUIListener listener : mUIListeners) {
            listener.onDownloadAsyncVoiceStarted(peerInfo, dataId);
        }
    }

    /**
     * For a single peer, it returns connected unless there is no call interface or the state is
     * disconnected, idle or ringing as callee; ringing as caller counts as connected. For a group,
     * it returns connected unless there is no interface or the group is silent. Any other peer
     * type is not connected.
     */
    private boolean isConnectedToPeer(PeerInfo peerInfo) {
        boolean isConnected = true;
        MicroCallActionManager microCallActionManager = MicroCallActionManager.getInst();
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            MicroCallInterface microCallInterface = microCallActionManager.getMicroCallInterface(peerInfo.peerId);
            if (microCallInterface != null) {
                MicroCallState microCallState = microCallInterface.getMicroCallState();
                if (microCallState == MicroCallState.MICROCALL_STATE_DISCONNECTED
                        || (microCallState == MicroCallState.MICROCALL_STATE_RINGING
                        && !microCallInterface.isCaller())
                        || microCallState == MicroCallState.MICROCALL_STATE_IDLE) {
                    isConnected = false;
                }
            } else {
                isConnected = false;
            }
        } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface groupCallInterface = microCallActionManager.getGroupCallInterface(peerInfo.peerId);
            if (groupCallInterface != null) {
                isConnected = !groupCallInterface.isSilent();
            } else {
                isConnected = false;
            }
        } else {
            isConnected = false;
        }
        return isConnected;
    }

    private void onDownloadFinished(PeerInfo peerInfo, long timestamp,
                                    int retCode, long roomId, long sentenceId, boolean isRetry) {
        // Runs on the main thread. The info and retry entries are removed first, so listeners see
        // the download as finished.
        String dataId = generateDataId(peerInfo.peerId, timestamp);
        mVoiceMessageInfoCache.clearVoiceMessageInfo(dataId);
        mRetryDownloadingDataIdList.remove(dataId);

        ChatMessageMetaInfo messageMetaInfo = getChatMessageMetaInfo(peerInfo, timestamp);
        // The row becomes RECVED on 200 and goes back to NOT_RECV otherwise, so the download can
        // be tried again.
        updateMetaInfoAfterDownload(messageMetaInfo, retCode);
        TLog.d(TAG, String.format("onDownloadFinished: peerInfo = [%s], errorCode = [%s], roomId = [%s], sentenceId = [%s], isRetry = [%s], messageMetaInfo = [%s]",
                peerInfo, retCode, roomId, sentenceId, isRetry, messageMetaInfo));
        if (retCode == 200) {
            boolean shouldNotify = false;
            // A notification is considered only while the app is in the background.
            if (!AppStateManager.getInst().isAppAtForeground()) {
                if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                    GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(peerInfo.peerId);
                    // A group notifies when the member is in notification mode and at least one
                    // holds: there is no group interface, the group is silent, or the message is
                    // offline. With notification mode on and an active, non-silent group, an
                    // online sentence does not notify.
                    if (StateEngine.getInst().getChatMessageManager().isMemberInNotificationMode(peerInfo.peerId) &&
                            (groupCallInterface == null || groupCallInterface.isSilent() || (roomId == 0 && sentenceId == 0))) {
                        shouldNotify = true;
                    } else {
                        shouldNotify = false;
                    }
                } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                    // Offline : true
                    // Online : false
                    boolean isOffline = (roomId == 0 && sentenceId == 0);
                    shouldNotify = isOffline;
                }

                if (shouldNotify) {
                    AsyncVoiceNotificationHelper.notifyReceivedAsyncVoice(peerInfo);
                }
            }
        } else {
            recordFailureCase(true, isRetry, peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP);
            // Like an upload failure, this sets the peer's reminder type to 2.
            MessageReminderManager.updateMessageReminderType(peerInfo.peerId, 2);
        }

        StateEngine.getInst().getChatMessageManager()
                .notifyListenerChatMessageChange(peerInfo.peerId, messageMetaInfo == null ? null : messageMetaInfo.senderId);

        for (IAsyncVoiceUIListener listener : mUIListeners) {
            listener.onDownloadAsyncVoiceFinished(peerInfo, dataId, retCode);
        }

        // Receive results are recorded only for offline messages.
        if (roomId == 0L && sentenceId == 0L) {
            recordRecvOfflineMessageResult(isRetry, retCode == 200, peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP);
        }
    }

    private void updateMetaInfoAfterDownload(ChatMessageMetaInfo messageMetaInfo, int state){
        if (messageMetaInfo != null) {
            if(state == 200) {
                messageMetaInfo.messageType = ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_RECVED;
            } else {
                messageMetaInfo.messageType = ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_NOT_RECV;
            }
            messageMetaInfo.save();
        }
    }

    private ChatMessageMetaInfo getChatMessageMetaInfo(PeerInfo peerInfo, long timestamp) {
        // querySingle returns the first row that matches both peer id and timestamp, or null when
        // none does.
        return  SQLite.select()
                .from(ChatMessageMetaInfo.class)
                .where(ChatMessageMetaInfo_Table.peerId.eq(peerInfo.peerId))
                .and(ChatMessageMetaInfo_Table.timestamp.eq(timestamp))
                .querySingle();
    }

    /**
     * Same fields as the leave-message record except the sender role, under the receive event.
     */
    private void recordRecvOfflineMessageResult(boolean isRetry, boolean resultState, boolean isGroupCall){
        HashMap<String, Object> params = new HashMap<>();
        params.put("PEER_TYPE", isGroupCall ? "GROUP_CALL" : "SINGLE_CALL");
        params.put("IS_RETRY", isRetry);
        params.put("NETWORK_TYPE", NetworkUtil.getNetworkClass());
        params.put("RESULT", resultState ? "SUCCESS" : "FAILED");
        UsageUtils.record("/UI/ASYNC_VOICE/", "RECV_MESSAGE_RESULT", params);
    }

    /**
     * The isDownload flag only selects the data stream type field, so uploads and downloads share
     * one failure event.
     */
    private void recordFailureCase(boolean isDownload, boolean isRetry, boolean isGroupCall){
        HashMap<String, Object> params = new HashMap<>();
        params.put("PEER_TYPE", isGroupCall ? "GROUP_CALL" : "SINGLE_CALL");
        params.put("IS_RETRY", isRetry);
        params.put("NETWORK_TYPE", NetworkUtil.getNetworkClass());
        params.put("DATA_STREAM_TYPE", isDownload ? "DOWNLOAD" : "UPLOAD");
        UsageUtils.record("/UI/ASYNC_VOICE/", "FAILURE_INFO", params);
    }

    /**
     * Captures every value the finish handler needs. doInBackground runs on a worker thread and
     * onPostExecute on the main thread.
     */
    private class DownloadAsyncDataTask extends AsyncTask<Integer, Integer, Integer> {
        private final String mDownloadUrl;
        private final String mSerializeFilePath;
        private final long mTimestamp;
        private final PeerInfo mPeerInfo;
        private final long mRoomId;
        private final long mSentenceId;
        private final boolean mIsRetry;
        public DownloadAsyncDataTask(PeerInfo peerInfo, String downloadUrl, String serializeFilePath,
                                     long timestamp, boolean isRetry, long roomId, long sentenceId) {
            this.mPeerInfo = peerInfo;
            this.mDownloadUrl = downloadUrl;
            this.mSerializeFilePath = serializeFilePath;
            this.mTimestamp = timestamp;
            this.mIsRetry = isRetry;
            this.mRoomId = roomId;
            this.mSentenceId = sentenceId;
        }

        /**
         * The start handler must run before execute() so that the cache entry and the DOWNLOADING
         * row exist before any result can arrive.
         */
        public void startExecute() {
            onDownloadStarted(mPeerInfo, mTimestamp, mIsRetry, mRoomId, mSentenceId);
            execute();
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            HttpURLConnection urlConnection = null;
            int retCode = 0;
            try {
                URL url = new URL(mDownloadUrl);
                // When the proxy provider gives an address, the connection goes through it as an
                // HTTP proxy; otherwise it connects directly.
                final SockAddr sockAddr = ProxyProvider.getHttpProxy();
                Proxy proxy;
                if ((sockAddr != null)) {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(sockAddr.ip, sockAddr.port));
                    urlConnection = (HttpURLConnection)url.openConnection(proxy);
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                }
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                urlConnection.setConnectTimeout(TIMEOUT_THRESHOLD_DOWNLOAD);          //set timeout to 10 seconds
                // The response code is kept only if reading the body also succeeds. For error
                // statuses getInputStream throws, and the catch resets the code, so a 404 is
                // reported as 0.
                retCode = urlConnection.getResponseCode();
                InputStream inputStream = urlConnection.getInputStream();
                File file = new File(mSerializeFilePath);
                TLog.d(TAG, "mSerializeFilePath = " + mSerializeFilePath + ", mDownloadUrl = " + mDownloadUrl);
                // Streams the response body into the file whose path was stored in the message
                // row.
                FileUtils.writeToFile(file, inputStream);
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                TLog.e(TAG, String.format("doInBackground: exception: %s", e));
                // Every exception, from URL parsing through the file write, ends as code 0, which
                // onDownloadFinished treats as failure.
                retCode = 0;
            } finally {
                // Disconnects on both the success and the failure path.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return retCode;
        }

        @Override
        protected void onPostExecute(Integer retCode) {
            TLog.d(TAG, "DownloadAsyncDataTask::onPostExecute: retCode = " + retCode);
            onDownloadFinished(mPeerInfo, mTimestamp, retCode, mRoomId, mSentenceId, mIsRetry);
        }
    }

    /**
     * The upload counterpart of the download task. It returns an UploadResult instead of a bare
     * code, because the body carries the download URL.
     */
    private class UploadAsyncDataTask extends AsyncTask<Integer, Integer, UploadResult> {
        private final byte[] mAsyncVoiceData;
        private final long mRoomId;
        private final long mSentenceId;
        private final long mTimestamp;
        private final int mDuration;
        private final AsyncVoiceType mVoiceType;
        private final boolean mIsRetry;
        private final PeerInfo mPeerInfo;
        private final int mSenderRole;
        public UploadAsyncDataTask(PeerInfo peerInfo, byte[] dataBytes, long roomId, long sentenceId,
                                   long timestamp, int duration,
                                   int senderRole,
                                   AsyncVoiceType voiceType, boolean isRetry) {
            this.mPeerInfo = peerInfo;
            this.mAsyncVoiceData = dataBytes;
            this.mRoomId = roomId;
            this.mSentenceId = sentenceId;
            this.mTimestamp = timestamp;
            this.mDuration = duration;
            this.mVoiceType = voiceType;
            this.mIsRetry = isRetry;
            this.mSenderRole = senderRole;
        }

        public void startExecute() {
            onUploadStarted(mPeerInfo, mTimestamp, mAsyncVoiceData, mVoiceType, mIsRetry);
            execute();
        }


        @Override
        protected UploadResult doInBackground(Integer... params) {
            UploadResult result = doUploadAsyncData(mAsyncVoiceData);
            return result;
        }

        private UploadResult doUploadAsyncData(byte[] audioBytes) {
            HttpURLConnection urlConnection = null;
            UploadResult result = new UploadResult();
            try {
                URL url;
                // Both ids must be nonzero for the supplementary URL; any other pair uses the
                // offline URL with room 0.
                if (mRoomId != 0 && mSentenceId != 0) {
                    url = new URL(String.format(URL_FORMATTER_SUPPLEMENTARY, mRoomId, mSentenceId));
                } else {
                    url = new URL(String.format(URL_FORMATTER_OFFLINE, ASYNC_DATA_UPLOAD_ROOM_ID));
                }
                TLog.d(TAG, String.format("doUploadAsyncData: mUploadUrl = [%s]", url));
                final SockAddr sockAddr = ProxyProvider.getHttpProxy();
                Proxy proxy;
                if ((sockAddr != null)) {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(sockAddr.ip, sockAddr.port));
                    urlConnection = (HttpURLConnection)url.openConnection(proxy);
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                }
                // POST with output enabled, so the whole clip is sent as the raw octet-stream
                // body.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                urlConnection.setConnectTimeout(TIMEOUT_THRESHOLD_UPLOAD);

                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                // Writes the full array in one call; the stream is closed before the response is
                // read.
                outputStream.write(audioBytes, 0, audioBytes.length);
                outputStream.flush();
                outputStream.close();

                // The code is stored before the body is read. If getInputStream then throws, for
                // example on a 500, the result keeps 500 with an empty message.
                result.retCode = urlConnection.getResponseCode();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while((line = reader.readLine()) != null) {
                    // Lines are joined without separators onto the initial empty string, which is
                    // enough for a single JSON object.
                    result.retMessage += line;
                }
            } catch (Exception e) {
                // If the exception comes before the response code is read, the result keeps
                // retCode 0.
                TLog.e(TAG, String.format("doUploadAsyncData: exception: %s", e));
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(UploadResult uploadResult) {
            TLog.d(TAG, "onPostExecute: uploadResult = " + uploadResult);
            if (uploadResult != null) {
                // On a non-200 code the raw body is passed on as contentId; onUploadFinished uses
                // it only on success.
                String contentId = uploadResult.retMessage;
                if (uploadResult.retCode == 200) {
                    // On 200 the body is replaced by the parsed download URL. An empty result
                    // forces retCode to 0, so a reply without the URL key counts as a failed
                    // upload.
                    contentId = generateDownloadUrl(uploadResult);
                    if (contentId.isEmpty()) {
                        uploadResult.retCode = 0;
                    }
                }
                onUploadFinished(mPeerInfo, mTimestamp, uploadResult.retCode, contentId,
                        mRoomId, mSentenceId, mDuration,
                        mSenderRole,
                        mVoiceType, mIsRetry);
            }
        }

        /**
         * For a body whose download-url value is X, this returns X followed by
         * ASYNC_DATA_URL_PARAM. Invalid JSON or a missing key leaves the empty string.
         */
        private String generateDownloadUrl(UploadResult uploadResult){
            String contentId = "";
            String response = uploadResult.retMessage;
            try {
                JSONObject json = new JSONObject(response);
                contentId = json.getString(UPLOAD_RESPONSE_URL_KEY);
                contentId += ASYNC_DATA_URL_PARAM;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return contentId;
        }

    }

    /**
     * retCode stays 0 when no response code was read. retMessage starts empty so the reader loop
     * can append to it.
     */
    private class UploadResult {
        public UploadResult(){
        }

        public int retCode;
        public String retMessage = "";

        @Override
        public String toString() {
            return "UploadResult{" +
                    "retCode=" + retCode +
                    ", retMessage='" + retMessage + '\'' +
                    '}';
        }
    }

    /**
     * Two maps share one data id key; clearUploadDataCache removes only the bytes, so a cached
     * voice type outlives its upload.
     */
    private class UploadDataCache {
        private HashMap<String, byte[]> mUploadDataMap = new HashMap<>();
        private HashMap<String, AsyncVoiceType> mVoiceTypeMap = new HashMap<>();

        /**
         * A cache miss reads the bytes back from the file instead of returning null, which is what
         * lets a retry work after the first upload has cleared the cache.
         */
        public byte[] getUploadData(String dataKey){
            byte[] dataBytes;
            if (mUploadDataMap.containsKey(dataKey)){
                dataBytes = mUploadDataMap.get(dataKey);
            } else {
                dataBytes = loadDataFromFile(dataKey);
            }
            return dataBytes;
        }

        public AsyncVoiceType getDataType(String dataKey){
            // A missing type defaults to NORMAL_VOICE.
            return mVoiceTypeMap.containsKey(dataKey) ? mVoiceTypeMap.get(dataKey) : AsyncVoiceType.NORMAL_VOICE;
        }

        private byte[] loadDataFromFile(String dataKey){
            // Recovers peer id and timestamp from the key made by generateDataId, then finds the
            // row and reads the file path from its content JSON.
            String[] dataInfo = dataKey.split("_");
            String peerId = dataInfo[0];
            String timestamp = dataInfo[1];
            byte[] dataBytes = null;
            ChatMessageMetaInfo messageMetaInfo = SQLite.select()
                    .from(ChatMessageMetaInfo.class)
                    .where(ChatMessageMetaInfo_Table.peerId.eq(peerId))
                    .and(ChatMessageMetaInfo_Table.timestamp.eq(Long.valueOf(timestamp)))
                    .querySingle();
            if (messageMetaInfo == null) {
                // With no matching row, null is returned, and uploadAsyncData then starts nothing.
                return null;
            }
            MessageContentAsyncVoice messageContentAsyncVoice =
                    new MessageContentAsyncVoice(messageMetaInfo.messageContent);
            String audioPath = messageContentAsyncVoice.audioFilePath;
            dataBytes = FileUtils.readAudioBytesFromFile(new File(audioPath));
            return dataBytes;
        }

        public void putUploadData(String dataKey, byte[] dataBytes){
            mUploadDataMap.put(dataKey, dataBytes);
        }

        public void putDataType(String dataKey, AsyncVoiceType dataType) {
            mVoiceTypeMap.put(dataKey, dataType);
        }

        public void clearUploadDataCache(String dataKey){
            if (mUploadDataMap.containsKey(dataKey)){
                mUploadDataMap.remove(dataKey);
            }
        }

        public boolean containsData(String dataKey) {
            return mUploadDataMap.containsKey(dataKey);
        }
    }


    /**
     * Tracks room and sentence ids of downloads in flight, keyed like the upload cache.
     */
    private class VoiceMessageInfoCache{
        private HashMap<String, VoiceMessageInfo> mVoiceInfoCache = new HashMap<>();

        public VoiceMessageInfoCache(){
        }

        public VoiceMessageInfo getVoiceMessageInfo(String dataKey) {
            VoiceMessageInfo voiceInfo = null;
            // On a miss the ids are read from the database row but not stored, so containsInfo
            // stays false for that key.
            if (mVoiceInfoCache.containsKey(dataKey)){
                voiceInfo = mVoiceInfoCache.get(dataKey);
            } else {
                String[] dataInfo = dataKey.split("_");
                String peerId = dataInfo[0];
                String timestamp = dataInfo[1];
                ChatMessageMetaInfo messageMetaInfo = SQLite.select()
                        .from(ChatMessageMetaInfo.class)
                        .where(ChatMessageMetaInfo_Table.peerId.eq(peerId))
                        .and(ChatMessageMetaInfo_Table.timestamp.eq(Long.valueOf(timestamp)))
                        .querySingle();

                if (messageMetaInfo != null) {
                    voiceInfo = new VoiceMessageInfo();
                    voiceInfo.roomId = messageMetaInfo.roomId;
                    voiceInfo.sentenceId = messageMetaInfo.sentenceId;
                }
            }

            return voiceInfo;
        }

        public void putVoiceMessageInfo(String dataKey, VoiceMessageInfo voiceMessageInfo){
            mVoiceInfoCache.put(dataKey, voiceMessageInfo);
        }

        public void clearVoiceMessageInfo(String dataKey){
            if (mVoiceInfoCache.containsKey(dataKey)){
                mVoiceInfoCache.remove(dataKey);
            }
        }

        public boolean containsInfo(String dataKey) {
            return mVoiceInfoCache.containsKey(dataKey);
        }
    }

    /**
     * Holds the room and sentence ids of a single download. Both 0 means an offline message.
     */
    private class VoiceMessageInfo {
        long roomId;
        long sentenceId;
    }
}

package com.daltedex.andes.voip.engine;

import java.util.Map;

/**
 * Endpoint Callback interface, including register state
 *
 */

interface EndpointListener {
    /**
     * when registration state changed
     */
    void onRegisterStateChanged(boolean isRegistered);

    void onIncomingCall(int callId);

    void onReceiveMessage(String remote, String from, Map<String, String> content);

    void onReceiveGroupMessage(String remote, String msg);

    /**
     * When P2P offline voice message is received among contacts
     * @param from P2P from who
     * @param owner owner of the offline voice message
     * @param pullUrl url of offline voice message
     */
    void onReceiveOfflineVoice(String from, String owner,
                               String pullUrl,
                               long timestamp,
                               int duration, long roomId, long sentenceId, int senderRole);

    void onPlaybackComplete();

    void onRecordStatus(int status, String userData, int duration, byte[] bytes);

    /**
     * Get notified with failure authenticate
     */
    void eventAuthenticateFailed();
    /**
     * Receive room dismissed message
     */
    void eventGroupDismissed(String[] channelIds);
    void eventUnsupportedVersion();

    void onConnectionLost();

    void onReceive3rdPartyVideoMessage(String remote, String msg);

    void onRecoveredCall(int call_id, boolean isGroupCall, String peerId);
}

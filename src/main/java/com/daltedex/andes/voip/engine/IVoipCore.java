/*
 * Entry point for driving the voice engine. It sets the account, busy state and STUN edge servers,
 * and relays network, CPU and foreground or background changes. It also starts MicroCall and group
 * calls, joins or declines groups, sends text and offline voice messages, and records or plays
 * audio locally. Call setup returns interface handles and reports progress through the callback
 * objects passed in.
 */
package com.daltedex.andes.voip.engine;

import com.daltedex.andes.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.IGroupNotifyCallback;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.andes.voip.RawRequestCallbackInterface;
import com.daltedex.andes.voip.TalkStateChangeCallbackInterface;
import com.daltedex.andes.voip.UserInfo;
import com.daltedex.andes.voip.util.EdgeSelector;

import java.util.Map;

public interface IVoipCore {
    /**
     * These exceptions carry no fields of their own, so a caller can tell the failures apart only
     * by type.
     */
    class VoipTimeoutException extends Exception{
        private static final long serialVersionUID = -5984455153661421820L;
    }
    class ChangeAccountRunningException extends Exception{
        private static final long serialVersionUID = 76100575340429386L;
    }
    class NetworkUnSatisfyException extends Exception{
        private static final long serialVersionUID = 4224425747057477098L;
    }
    class NoAccountException extends Exception{
        private static final long serialVersionUID = 3820562376211039722L;
    }

    /**
     * A plain mutable holder; a fresh instance means isEchoSeek is off and there is no invitor id
     * or phone.
     */
    class OutgoingCallOptions {
        public boolean isEchoSeek = false;
        public String invitorID = null;
        public String invitorPhone = null;
    }

    boolean isOnline();
    void setAccountInfo(UserInfo user);
    void setBusyStatus(boolean isBusy);
    void setEdgeServers(EdgeSelector.StunServer[] servers);
    void deinitCore();

    void notifyNetworkChange();
    void notifyCpuAcquired();
    void moveBackGround();

    MicroCallInterface makeMicroCall(String peerid, String peerPhone, MicroCallStateChangeCallbackInterface callback,
                                     TalkStateChangeCallbackInterface _talkStateChangeCB, RawRequestCallbackInterface _rawRequestCB,
                                     OutgoingCallOptions options) ;
    /**
     * As with joinGroup, progress comes back through the IGroupNotifyCallback passed in, while
     * options can carry invitor details.
     */
    GroupCallInterface makeGroupCall(String[] memberArray, String name, IGroupNotifyCallback callback, OutgoingCallOptions options);
    GroupCallInterface joinGroup(String groupId, IGroupNotifyCallback callback);
    void declineGroupInvite(String groupId);
    void sendMessage(String recipientID, String message);
    void sendMessage(String recipientID, String message,  Map<String, String> param);
    long getAudioDuration(byte[] fileInfo);
    void sendOfflineVoice(String recipientID, String pullUrl, int duration, long roomId, long sentenceId, int senderRole);
    void startRecord(String userData);
    void stopRecord();

    void moveForeGround();

    /**
     * This method and stopPlayRecordSoundLocal are declared to throw Exception, so callers must
     * catch it or propagate it.
     */
    int startPlayRecordSoundLocal(byte[] data, int callId, PlaybackProgressChangeListener playbackChangeListener) throws Exception;

    void stopPlayRecordSoundLocal() throws Exception;

    void accountError();
}

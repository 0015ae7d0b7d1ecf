/*
 * Declares the operations on one group call: joining and quitting, requesting and releasing the
 * right to talk, playing recorded sound in real time, reading and adding members, and sending raw
 * requests. Callers watch the call through the IGroupNotifyCallback passed to
 * setGroupStateCallback.
 */
package com.daltedex.andes.voip;

import java.util.HashSet;

public interface GroupCallInterface {
    void applyTalk();
    void releaseTalk();
    String getCurrentTalkerId();
    MicroCallTalkState getMicroTalkState();
    /**
     * Checked exceptions are declared here but not on applyTalk and releaseTalk, unlike the same
     * methods in MicroCallInterface.
     */
    void playRecordedSoundRealtime(byte[] soundData, boolean isEmoji) throws Exception;
    void stopPlayRecordedSoundRealtime() throws Exception;
    void join();
    void quit();
    int getCallId();
    boolean isPublicGroup();
    GroupCallState getGroupCallState();
    String getGroupID();
    String getDisplayName();
    boolean isInitFromRestore();
    /**
     * Every IGroupNotifyCallback method receives this interface back as its first argument, so one
     * callback can serve several group calls.
     */
    void setGroupStateCallback(IGroupNotifyCallback groupStateCallback);
    IGroupMember[] getAllMembers();
    void addMember(String [] numbers);
    boolean isSilent();
    void setSilent(boolean isSilent);
    void setGroupName(String groupName);
    GroupCallState getState();
    HashSet<String> getInvitees();
    void sendRawRequest(RawRequestType type, String content);
}

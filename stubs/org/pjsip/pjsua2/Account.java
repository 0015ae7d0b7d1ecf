/*
 * Stand-in for the pjsua2 fork's Account: keeps the configuration the app gives it, sends its
 * REGISTER, MESSAGE and query requests to LoopbackSipServer, and receives the callbacks the
 * server answers with (through the Endpoint's event loop).
 */
package org.pjsip.pjsua2;

/**
 * Keeps the given AccountConfig and sends registration, messages and queries to LoopbackSipServer
 * instead of a network; delete only unregisters there, and the callbacks do nothing unless a
 * subclass overrides them.
 */
public class Account {
    AccountConfig mConfig;
    SipHeaderVector mRegisterHeaders;
    boolean mRegistered;

    public void create(AccountConfig config, boolean makeDefault) {
        mConfig = config;
        LoopbackSipServer.get().register(this);
    }

    public void modify(AccountConfig config) {
        mConfig = config;
        LoopbackSipServer.get().register(this);
    }

    public void setRegisterHeaders(SipHeaderVector headers) {
        mRegisterHeaders = headers;
    }

    public void setRegistration(boolean renew) {
        if (renew) {
            LoopbackSipServer.get().register(this);
        } else {
            LoopbackSipServer.get().unregister(this);
        }
    }

    public AccountInfo getInfo() {
        return new AccountInfo(mConfig == null ? "" : mConfig.mIdUri);
    }

    public void sendArbitraryMessage(SendArbitraryMessageParam prm) {
        LoopbackSipServer.get().message(this, prm.getTxOption(), getLocalMessageCSeqImpl());
    }

    public void sendQueryMessage(SendQueryMessageParam prm) {
        LoopbackSipServer.get().query(this, prm.getDestUri(), prm.getContent());
    }

    public void delete() {
        LoopbackSipServer.get().unregister(this);
    }

    public int getLocalMessageCSeqImpl() {
        return 0;
    }

    public boolean setRemoteMessageCSeqImpl(int value) {
        return true;
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onRecoveredCall(OnRecoveredCallParam prm) {
    }

    public void onTransportState(OnAccountTransportStateParam prm) {
    }

    public void onSystemAlert(OnSystemAlertParam prm) {
    }

    public void onReceiveOfflineVoice(OnReceiveOfflineVoiceParam prm) {
    }

    public void onQueryMessageResponse(OnQueryMessageResponseParam prm) {
    }
}

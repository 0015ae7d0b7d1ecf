/*
 * Adds user hang-up, answer, group decline, join and quit callbacks, each keyed by peer id, to the
 * MicroCall state-change callback interface.
 */
package com.daltedex.andes.actionmanager.engine;

import com.daltedex.andes.voip.MicroCallStateChangeCallbackInterface;

public interface ICallStateChangeUICallback extends MicroCallStateChangeCallbackInterface {
    void onUserHangup(String peerId);
    void onUserAnswer(String peerId);
    void onUserDeclineGroupInvite(String peerId);
    void onUserJoinGroup(String peerId);
    void onUserQuitGroup(String peerId);
}

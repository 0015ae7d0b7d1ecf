/*
 * Receives the long and short invite URLs once an invite code is obtained.
 */
package com.daltedex.andes.share;

public interface IInviteShareCallback {
    void onInviteCodeGetSuccess(String longInviteUrl, String shortInviteUrl);
}

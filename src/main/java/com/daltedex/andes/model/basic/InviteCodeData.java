/*
 * Wraps a single invite code string, stored as given.
 */
package com.daltedex.andes.model.basic;

public class InviteCodeData {
    public String inviteCode;

    public InviteCodeData(String code) {
        this.inviteCode = code;
    }
}

/*
 * Read-only view of one group member, passed in arrays to IGroupNotifyCallback and as the inviter
 * to MicroCoreNotifyCallback.onGroupInvite.
 */
package com.daltedex.andes.voip;

public interface IGroupMember {
    String getId();
    String getPhoneNumber();
    boolean isWaitState();
    boolean isSilent();
}

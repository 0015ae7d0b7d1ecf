/*
 * Five group call states, passed as the last and current state to
 * IGroupNotifyCallback.onGroupStateChange.
 */
package com.daltedex.andes.voip;

public enum GroupCallState {
  EMPTY, WAIT_JOIN, MEMBER, QUIT, RESTORED
}

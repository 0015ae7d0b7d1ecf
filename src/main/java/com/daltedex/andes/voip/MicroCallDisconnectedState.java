package com.daltedex.andes.voip;

/**
 * Why a micro call or group call ended (NONE while it has not).
 */
public enum MicroCallDisconnectedState {
  NONE,
  CANCEL,
  HANGUP,
  DECLINED,
  DECLINED_2G,
  RING_TIMEOUT,
  CALLEE_TEMPORARILY_UNAVAILABLE,
  REQUEST_TIMEOUT,
  POOR_NETWORK,
  UNREACHABLE,
  CALL_NOT_EXIST,
  SERVER_NOT_ALLOWED,
  ERROR
}

/*
 * Listener for one-to-one call state changes, given the old and new MicroCallState, and for error
 * reports made of a pjsua2 ErrorCategory with action and sub-action codes.
 */
package com.daltedex.andes.voip;

import org.pjsip.pjsua2.ErrorCategory;

public interface MicroCallStateChangeCallbackInterface {
  void onMicroCallStateChange(MicroCallInterface microCallInterface, MicroCallState lastState,
      MicroCallState currentState);
  void onErrorReport(MicroCallInterface microCallInterface,ErrorCategory category, int action, int subAction);

}

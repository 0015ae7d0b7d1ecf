/*
 * Reasons passed to the onTalkPrompt callbacks of both the one-to-one and group listeners.
 */
package com.daltedex.andes.voip;

public enum TalkPromptType {
  PEER_POOR_NETWORK,
  CONTINUE_LISTEN_AFTER_NO_RTP,
}

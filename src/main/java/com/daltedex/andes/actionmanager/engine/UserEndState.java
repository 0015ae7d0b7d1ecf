/*
 * Names the five states a user end can be in.
 */
package com.daltedex.andes.actionmanager.engine;

public enum UserEndState {
    VACANT, TALKING, LISTENING, PLAYING_LOCAL_AUDIO, PLAYING_RINGTONE
}

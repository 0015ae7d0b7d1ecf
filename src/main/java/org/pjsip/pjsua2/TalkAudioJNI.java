/*
 * Declares static native calls for recording audio into byte arrays and for starting and stopping
 * local or remote playback, each returning an int or a byte array.
 */
package org.pjsip.pjsua2;

public class TalkAudioJNI {

  public static final native int startRecord();
  public static final native byte[] getRecordAudio();
  public static final native byte[] stopRecord();
  public static final native int startPlay(byte[]data, int size);
  public static final native int startPlayRemote(int playType, byte[] data, boolean isFile, String dialect);
  public static final native int stopPlay();
  public static final native int stopPlayRemote(int playType);
}

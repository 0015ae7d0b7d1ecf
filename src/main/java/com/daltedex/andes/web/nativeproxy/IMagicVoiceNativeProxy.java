package com.daltedex.andes.web.nativeproxy;

/** The native side of the magic-voice page: the recording being transformed and where results go. */
public interface IMagicVoiceNativeProxy {
    byte[] getCurrentFileBuffer();

    void resetCurrentState();

    void save(byte[] fileBuffer);
}

/*
 * doFinal on a string or bytes returns an ICTCipher from which the output and key are read as
 * bytes or Base64 text.
 */
package com.daltedex.andes.cipher;

import java.security.Key;
import java.security.spec.KeySpec;

public interface ICTCipher {
    ICTCipher doFinal(String input);

    ICTCipher doFinal(byte[] input);

    String toBase64(int mode);

    String toBase64();

    byte[] toBytes();

    Key getKey();

    KeySpec getKeySpec();

    byte[] getKeyBytes();

    String getKeyInBase64(int mode);

    String getKeyInBase64();
}

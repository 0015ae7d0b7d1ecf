/*
 * Encrypts data with an RSA public key taken from a Base64 string, from a file holding that Base64
 * text, or from a built-in default. Each constructor first parses the key into mKey and then calls
 * initCipher, which needs that key. doFinal stores the ciphertext in mOutputBytes and returns
 * this, so callers chain toBase64 or toBytes. Most failures are printed and leave the fields as
 * they were, so later calls return this or null instead of throwing. Output and key text use
 * URL-safe, unwrapped Base64 unless other flags are given.
 */
package com.daltedex.andes.cipher;

import android.text.TextUtils;
import android.util.Base64;

import com.daltedex.andes.tools.debug.TLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSACipher implements ICTCipher {
    // static
    private static final String TAG = "RSACipher";
    public static final String CIPHER_NAME = "RSA/None/NoPadding";
    public static final String DOCKER_TEST_PUBLICK_KEY_FOR_LOGIN = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCzRlRCl1LSI5RRqkG41cdUeVZJLhz6wQwoyisW1HiiWFbEXcFidDroqdJVEseTR75VoFVoLqT09fB2BLdNZNaVZB62eXdcZpiK5rywtcM+G+ea0xxPgL7VbrZudXoci3FjJSYKZul+SZh4Wcs0U+J5fhmCpQKP1BJ1E+8q4tf5UwIDAQAB";
    public static final String ONLINE_PUBLIC_KEY_FOR_LOGIN = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCfcsaNYezpZ8VbkRZbdAQ5utn9EISwZS4RX8MyauuqviWxjGsbNiCFRfCZKAPaghK1uxTwhSvRRwmVTR7GbsHGnoKPIB8e/S1haO8ypujI/EmH9SCML3XyRV7iA5iHbeO8efnqjzSPTPngfOGbniSv7GkEN319wi3vqAmCXqYUKwIDAQAB";
    // key and cipher
    private byte[] mKeyBytes;
    private RSAPublicKey mKey;
    private RSAPublicKeySpec mKeySpec;
    private Cipher mCipher;
    // output
    private byte[] mOutputBytes;

    /**
     * A null or missing file leaves mCipher null, so doFinal returns this with no output.
     */
    public RSACipher(File key) {
        if (key != null && key.exists()) {
            initKeys(key);
            initCipher();
        }
    }

    public RSACipher(String keyInBase64) {
        // A null or empty string likewise leaves no cipher.
        if (!TextUtils.isEmpty(keyInBase64)) {
            readPublicKey(keyInBase64);
            initCipher();
        }
    }

    public RSACipher() {
        // set the default public key
        String defaultKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCzRlRCl1LSI5RRqkG41cdUeVZJLhz6wQwoyisW1HiiWFbEXcFidDroqdJVEseTR75VoFVoLqT09fB2BLdNZNaVZB62eXdcZpiK5rywtcM+G+ea0xxPgL7VbrZudXoci3FjJSYKZul+SZh4Wcs0U+J5fhmCpQKP1BJ1E+8q4tf5UwIDAQAB";
        readPublicKey(defaultKey);
        initCipher();
    }

    /**
     * Do final for plain text
     * @param plain plain text
     * @return ICTCipher object (this)
     */
    @Override
    public ICTCipher doFinal(String plain) {
        ICTCipher outCipher = this;
        // With null input or no cipher, this returns this unchanged.
        if (plain != null && mCipher != null) {
            byte[] plainBytes = null;
            try {
                // Every Java platform must support UTF-8, so the catch below is not expected to
                // run.
                plainBytes = plain.getBytes("UTF-8");
                outCipher = doFinal(plainBytes);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                outCipher = this;
            }
        }
        return outCipher;
    }

    /**
     * Do final for plain text in bytes array
     * @param plain plain text in bytes array
     * @return ICTCipher object (this)
     */
    @Override
    public ICTCipher doFinal(byte[] plain) {
        if (plain != null && mCipher != null) {
            try {
                // Cipher.doFinal resets the cipher afterwards, so one instance can encrypt again
                // on the next call.
                mOutputBytes = mCipher.doFinal(plain);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }
        return this;

    }

    @Override
    public String toBase64(int flags) {
        // Returns null until a doFinal call has succeeded.
        return mOutputBytes == null ? null : Base64.encodeToString(mOutputBytes, flags);
    }

    @Override
    public String toBase64() {
        return toBase64(Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Override
    public byte[] toBytes() {
        return mOutputBytes;
    }

    @Override
    public Key getKey() {
        return null;
    }

    @Override
    public KeySpec getKeySpec() {
        return mKeySpec;
    }

    @Override
    public byte[] getKeyBytes() {
        return mKeyBytes;
    }

    @Override
    public String getKeyInBase64(int flags) {
        return mKeyBytes == null ? null : Base64.encodeToString(mKeyBytes, flags);
    }

    @Override
    public String getKeyInBase64() {
        return getKeyInBase64(Base64.URL_SAFE | Base64.NO_WRAP);
    }

    // load public RSA key from file
    private void initKeys(File key) {
        readPublicKey(key);
    }

    private void initCipher() {

        try {
            // If the transformation is unavailable, mCipher stays null and every doFinal call is a
            // no-op.
            mCipher = Cipher.getInstance(CIPHER_NAME);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mCipher = null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            mCipher = null;
        }

        if (mCipher != null) {

            try {
                // Uses mKey, which must already be set by readPublicKey; an init failure is only
                // logged.
                mCipher.init(Cipher.ENCRYPT_MODE, mKey);
            } catch (InvalidKeyException e) {
                TLog.printStackTrace(e);
            }

        }
    }

    private void readPublicKey(String keyInBase64) {
        // check validity
        if (keyInBase64 != null) {
            // Standard-alphabet decoding. Android's Base64.decode throws IllegalArgumentException
            // on malformed text, and this method does not catch it.
            mKeyBytes = Base64.decode(keyInBase64, Base64.DEFAULT);
            retrievePublicKey(mKeyBytes);
        }

    }

    private void readPublicKey(File key) {
        // check validity
        if (key != null) {
            // read binary data from file
            FileInputStream ins;
            byte rawKeyBytes[] = null;
            try {
                ins = new FileInputStream(key);
                DataInputStream dins = new DataInputStream(ins);
                try {
                    // Reads the whole file in one pass; the int cast assumes the file is smaller
                    // than 2 GB.
                    rawKeyBytes = new byte[(int) key.length()];
                    dins.readFully(rawKeyBytes);
                } finally {
                    // Closing the DataInputStream also closes the FileInputStream underneath it.
                    dins.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                rawKeyBytes = null;
            } catch (IOException e) {
                e.printStackTrace();
                rawKeyBytes = null;
            }
            // retrieve the public key from the Base64 text read from the file
            if (rawKeyBytes != null) {
                // For a moment this holds the file's raw text bytes; the readPublicKey(String)
                // call below replaces them with the decoded DER bytes.
                mKeyBytes = rawKeyBytes;
                // Turns the bytes into text using the platform default charset, which works for
                // ASCII Base64.
                readPublicKey(new String(mKeyBytes));
            }

        }

    }

    private void retrievePublicKey(byte[] keyBytes) {
        if (keyBytes != null) {
            // The bytes must be an X.509 SubjectPublicKeyInfo encoding, the form the built-in keys
            // are stored in.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = null;
            try {
                kf = KeyFactory.getInstance("RSA");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                kf = null;
            }
            if (kf != null) {
                try {
                    // If parsing fails, mKey keeps its previous value, which is null on a fresh
                    // instance.
                    mKey = (RSAPublicKey) kf.generatePublic(spec);
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}

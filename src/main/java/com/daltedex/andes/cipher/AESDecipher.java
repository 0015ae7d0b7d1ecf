/*
 * Decrypts AES/ECB/PKCS5Padding ciphertext with a key given as Base64 text or raw bytes, or with a
 * generated key. The plaintext of the last call is kept for toString, toBytes or toBase64.
 * Ciphertext can be passed as raw bytes, or as Base64 bytes or text that the overloads taking a
 * Base64 mode decode first. The byte overloads clear the stored output before decrypting, so a
 * failed decrypt leaves null rather than an earlier result. The cipher is initialised only when a
 * key spec exists.
 */
package com.daltedex.andes.cipher;

import android.util.Base64;

import com.daltedex.andes.tools.debug.TLog;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * ECB（电子密码本)模式是指先将明文分组，每组数据采用相同的密钥单独进行加密，各密文组之间彼此独立。
 *
 * 细节：在ECB模式中，明文分组和密文分组是一一对应的关系，相同的明文分组加密出相同的密文分组。（这个特性和CBC最大的区别）
 */
public class AESDecipher implements ICTCipher {
    private static final String TAG = "AESDecipher";

    public static final String CIPHER_MODE_PADDING = "AES/ECB/PKCS5Padding";


    private SecretKey mKey;
    private SecretKeySpec mKeySpec;
    private byte[] mKeyBytes;

    private Cipher mCipher;

    private byte[] mOutputBytes;

    public AESDecipher(String keyInBase64, int b64Mode) {
        if (keyInBase64 != null) {
            initKeys(Base64.decode(keyInBase64, b64Mode));
        }
        initCipher();
    }

    public AESDecipher(String keyInBase64) {
        this(keyInBase64, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public AESDecipher(byte[] keyBytes) {
        initKeys(keyBytes);
        initCipher();
    }

    public AESDecipher() {
        initKeys(null);
        initCipher();
    }

    @Override
    public ICTCipher doFinal(String input) {
        // This overload treats the text's UTF-8 bytes as the ciphertext itself, with no Base64
        // decoding; dofinal(String, int) is the one that decodes.
        if (input != null && mCipher != null ) {
            try {
                byte[] inputBytes = input.getBytes("UTF-8");
                return doFinal(inputBytes);
            } catch (UnsupportedEncodingException e) {
                TLog.printStackTrace(e);
            }
        } else {
            return this;
        }
        return this;
    }

    @Override
    public ICTCipher doFinal(byte[] input) {
        if (input != null) {
            if (mCipher != null) {
                // Clearing first means a padding or block-size failure below leaves null output
                // instead of the previous plaintext.
                mOutputBytes = null;
                try {
                    mOutputBytes = mCipher.doFinal(input);
                } catch (IllegalBlockSizeException e) {
                    TLog.printStackTrace(e);
                } catch (BadPaddingException e) {
                    TLog.printStackTrace(e);
                }
            }
        }
        return this;
    }

    /**
     * Decodes Base64 bytes before decrypting; for example, a 44-character Base64 input decodes to
     * 32 bytes, two blocks, which decrypt to 16 to 31 plaintext bytes. Malformed Base64 makes
     * Base64.decode throw IllegalArgumentException out of this method.
     */
    public ICTCipher doFinal(byte[] input, int b64Mode) {
        if (input != null) {
            if (mCipher != null) {
                mOutputBytes = null;
                try {
                    byte[] inputBytes = Base64.decode(input, b64Mode);
                    mOutputBytes = mCipher.doFinal(inputBytes);
                } catch (IllegalBlockSizeException e) {
                    TLog.printStackTrace(e);
                } catch (BadPaddingException e) {
                    TLog.printStackTrace(e);
                }
            }
        }
        return this;
    }

    /**
     * Decodes the Base64 text with the given mode and passes the bytes to doFinal(byte[]); null
     * input returns this with the output unchanged.
     */
    public ICTCipher dofinal(String input, int b64Mode) {
        if (input != null) {
            byte[] inputBytes = Base64.decode(input, b64Mode);
            return doFinal(inputBytes);
        } else {
            return this;
        }
    }

    @Override
    public String toBase64(int mode) {
        if (mOutputBytes == null) {
            return null;
        }
        return Base64.encodeToString(mOutputBytes, mode);
    }

    @Override
    public String toBase64() {
        return toBase64(Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        if (mOutputBytes == null) {
            return null;
        }
        // The plaintext bytes are read as UTF-8; null is returned when no decrypt has succeeded.
        return new String(mOutputBytes, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] toBytes() {
        return mOutputBytes;
    }

    @Override
    public Key getKey() {
        return mKey;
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
    public String getKeyInBase64(int mode) {
        if (mKeyBytes == null) {
            return null;
        }
        return Base64.encodeToString(mKeyBytes, mode);
    }

    @Override
    public String getKeyInBase64() {
        return getKeyInBase64(Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private void initKeys(byte[] keyBytes) {
        if (keyBytes == null) {
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                // Generates a 128-bit key; only the 16 key bytes are kept for the spec.
                keyGen.init(128);
                mKey = keyGen.generateKey();
                mKeyBytes = mKey.getEncoded();
            } catch (NoSuchAlgorithmException e) {
                TLog.printStackTrace(e);
            }
        } else {
            // When key bytes are supplied, mKey is not set, so getKey returns null and only the
            // byte and spec getters carry the key.
            mKeyBytes = keyBytes;
        }

        if (mKeyBytes != null) {
            mKeySpec = new SecretKeySpec(mKeyBytes, "AES");
        }
    }

    private void initCipher() {
        try {
            mCipher = Cipher.getInstance(CIPHER_MODE_PADDING);
        } catch (NoSuchAlgorithmException e) {
            TLog.printStackTrace(e);
        } catch (NoSuchPaddingException e) {
            TLog.printStackTrace(e);
        }
        // Without a key spec, for example when the String constructor gets null, the cipher is
        // created but not initialised.
        if (mCipher != null && mKeySpec != null) {
            try {
                mCipher.init(Cipher.DECRYPT_MODE, mKeySpec);
            } catch (InvalidKeyException e) {
                TLog.printStackTrace(e);
            }
        }
    }

}

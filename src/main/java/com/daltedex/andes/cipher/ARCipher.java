/*
 * Generates or accepts one AES key and builds an AES encryptor and an AES decryptor that share it.
 * An RSA cipher encrypts the raw key bytes into a Base64 string that can be sent with the data.
 * cipher encrypts each value of a map with the AES cipher and Base64-encodes it, keeping the map
 * keys unchanged. With the byte-array constructor, a null key skips init and leaves every field
 * null.
 */
package com.daltedex.andes.cipher;

import java.util.HashMap;
import java.util.Map;

/*
用 AESCipher 加密包体
用 RSA 加密 AES 密钥
 */
public class ARCipher {
    private static final String TAG = "ARCipher";



    private static final String NAME_BODY = "body";

    private static final String CIPHERED_LOGIN_RAND = "_rand";

    private RSACipher mRSACipher;
    private AESCipher mAESCipher;
    private AESDecipher mAESDecipher;

    private String mAESKey;                 // AESCipher 与 AESDecipher 使用同一组 key
    private byte[] mAESKeyInBytes;
    private String mCipheredAESKey;         // 使用 RSA 加密后的 AES key，Base64 形式

    private static final String CIPHERED_LOGIN_QUERY = "_query";


    public ARCipher() {
        mAESCipher = new AESCipher();
        // The key bytes are taken from the randomly generated key, so the decryptor and the
        // RSA-encrypted key built in init match it.
        mAESKeyInBytes = mAESCipher.getKeyBytes();

        init();
    }

    public ARCipher(byte[] keyBytes) {  // 如果外部已经有了 key, 可以使用该构造方法
        if (keyBytes != null) {
            mAESKeyInBytes = keyBytes;
            mAESCipher = new AESCipher(mAESKeyInBytes);

            init();
        }
    }

    private void init() {
        mAESKey = mAESCipher.getKeyInBase64();

        // The decryptor is built from the same bytes as the encryptor, so values produced by
        // cipher can be decrypted with it.
        mAESDecipher = new AESDecipher(mAESKeyInBytes);

        mRSACipher = new RSACipher();

        // RSA encrypts the raw key bytes, not their Base64 text; the result is then Base64-encoded
        // with the URL-safe, unwrapped default.
        mCipheredAESKey = mRSACipher.doFinal(mAESKeyInBytes).toBase64();
    }

    public AESCipher getAESCipher() {
        return mAESCipher;
    }

    public AESDecipher getAESDecipher() {
        return mAESDecipher;
    }

    public RSACipher getRSACipher() {
        return mRSACipher;
    }

    public String getAESKey() {
        return mAESKey;
    }

    public String getCipheredAESKey() {
        return mCipheredAESKey;
    }

    public byte[] getAESKeyInBytes() {
        return mAESKeyInBytes;
    }

    public HashMap<String, String> cipher(Map<String, String> plain) {
        HashMap<String, String> ciphered;
        // A null map gives null rather than an empty map.
        if (plain == null) {
            ciphered = null;
        } else {
            ciphered = new HashMap<>();
            String plainItem;
            for (String key : plain.keySet()) {
                plainItem = plain.get(key);
                // Each value is encrypted on its own by the shared AES cipher and stored under its
                // original key.
                ciphered.put(key, mAESCipher.doFinal(plainItem).toBase64());
            }
        }
        return ciphered;
    }


}

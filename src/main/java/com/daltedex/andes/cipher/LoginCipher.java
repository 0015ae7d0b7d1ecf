/*
 * Builds the encrypted parameters for a login request. A fresh AES cipher encrypts the query and
 * body, and an RSA cipher with its built-in public key encrypts the raw AES key bytes. The three
 * Base64 strings go into one map. The private helpers keep lazily created ciphers in fields and
 * share mAESKey, so getCipheredAESKey depends on getAESCiphered having run first.
 */
package com.daltedex.andes.cipher;

import android.text.TextUtils;

import com.daltedex.andes.tools.debug.TLog;

import java.util.HashMap;
import java.util.Map;

public class LoginCipher {
    // static
    private static final String TAG = "LoginCipher";
    private static final String CIPHERED_LOGIN_QUERY = "_query";
    private static final String CIPHERED_LOGIN_RAND = "_rand";
    private static final String NAME_BODY = "body";
    // -----------------------------------------------
    // AES cipher
    private AESCipher mAESCipher;
    private String mAESKey;
    // RSA cipher
    private RSACipher mRSACipher;

    private String getAESCiphered(String plain) {
        String ciphered = null;
        if (plain == null) {
        } else {
            if (mAESCipher == null) {
                mAESCipher = new AESCipher();
            }
            // The key text is read before encrypting and overwrites the one from any earlier call.
            mAESKey = mAESCipher.getKeyInBase64();
            ciphered = mAESCipher.doFinal(plain).toBase64();
        }
        return ciphered;
    }

    private String getRSACiphered(String plain) {
        if (mRSACipher == null) {
            mRSACipher = new RSACipher();
        }
        return mRSACipher.doFinal(plain).toBase64();
    }

    private String getCipheredAESKey() {
        // With no earlier getAESCiphered call mAESKey is null, so the RSA cipher produces no new
        // output.
        return getRSACiphered(mAESKey);
    }

    private Map<String, String> getCipheredMessage(String plainQuery, String plainBody) {
        Map<String, String> cipheredMap = null;
        // A null or empty query or body makes the method return null.
        if (!TextUtils.isEmpty(plainQuery) && !TextUtils.isEmpty(plainBody)) {

            // query and body
            AESCipher aesCipher = new AESCipher();
            String cipheredQuery = aesCipher.doFinal(plainQuery).toBase64();
            String cipheredBody = aesCipher.doFinal(plainBody).toBase64();
            // aes key
            RSACipher rsaCipher = new RSACipher();
            // Unlike getCipheredAESKey, this encrypts the raw AES key bytes, not the UTF-8 bytes
            // of their Base64 text.
            String cipheredAesKey = rsaCipher.doFinal(aesCipher.getKeyBytes()).toBase64();

            // check validity
            StringBuilder sb = new StringBuilder();
            sb.append("cipheredQuqery:").append("" + cipheredBody);
            sb.append(", aesKeyStr:").append("" + cipheredAesKey);
            TLog.d(TAG, sb.toString());

            // A null result from any cipher step yields a null map instead of a partial one.
            if (!TextUtils.isEmpty(cipheredBody)
                    && !TextUtils.isEmpty(cipheredAesKey)
                    && !TextUtils.isEmpty(cipheredQuery)) {
                // construct the map
                cipheredMap = new HashMap<String, String>();
                cipheredMap.put(CIPHERED_LOGIN_QUERY, cipheredQuery);
                cipheredMap.put(CIPHERED_LOGIN_RAND, cipheredAesKey);
                cipheredMap.put(NAME_BODY, cipheredBody);
            }
        }
        return cipheredMap;
    }
}

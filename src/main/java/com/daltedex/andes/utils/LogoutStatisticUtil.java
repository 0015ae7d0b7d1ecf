package com.daltedex.andes.utils;

/**
 * Keeps the secret of the last login, so that a logout can still be counted for that account.
 */
public class LogoutStatisticUtil {
    private static final String KEY_LOGIN_SECRET = "logout_statistic_login_secret";

    public static void storeLoginSecret(String secret) {
        PrefUtil.setKey(KEY_LOGIN_SECRET, secret);
    }
}

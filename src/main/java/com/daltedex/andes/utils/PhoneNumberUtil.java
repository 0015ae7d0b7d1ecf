package com.daltedex.andes.utils;

import com.daltedex.andes.model.PhoneNumber;

/**
 * Phone numbers: cleaning, normalizing ("+8613812345678"), display forms and checks.
 */
public class PhoneNumberUtil {
    private static final String CHINA_PREFIX = "+86";

    /** Only the digits, and a leading '+'. */
    public static String getCleanedNumberString(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getNormalizedPhoneNumber(String number) {
        return new PhoneNumber(number).getNormalized();
    }

    /** A normalized number as dialled at home: a Chinese number without "+86". */
    public static String getCleanedNormalized(String normalized) {
        if (normalized != null && normalized.startsWith(CHINA_PREFIX)) {
            return normalized.substring(CHINA_PREFIX.length());
        }
        return normalized;
    }

    public static boolean isChineseMobile(String number) {
        String cleaned = getCleanedNormalized(getNormalizedPhoneNumber(number));
        return cleaned != null && cleaned.matches("1[3-9]\\d{9}");
    }

    /** A number that can have an account: a Chinese mobile number. */
    public static boolean isVoipCellPhoneNumber(String number) {
        return isChineseMobile(number);
    }

    /** User ids are kept where numbers would be; a user id has characters no phone number has. */
    public static boolean isAndesUserId(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if ("0123456789+-() *#,;./".indexOf(text.charAt(i)) < 0) {
                return true;
            }
        }
        return false;
    }

    /** A mobile number grouped for reading: "138 1234 5678"; other numbers as they are. */
    public static String getAndroidStylePhoneNumber(String number) {
        if (!isChineseMobile(number)) {
            return number;
        }
        String cleaned = getCleanedNormalized(getNormalizedPhoneNumber(number));
        return cleaned.substring(0, 3) + " " + cleaned.substring(3, 7) + " " + cleaned.substring(7);
    }

    /** The number with its middle hidden: "138****5678". */
    public static String getMaskedPhoneNumber(String number) {
        if (number == null || number.length() <= 7) {
            return number;
        }
        StringBuilder sb = new StringBuilder(number.substring(0, 3));
        for (int i = 3; i < number.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(number.substring(number.length() - 4)).toString();
    }
}

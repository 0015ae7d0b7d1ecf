package com.daltedex.andes.utils;

/**
 * Texts formatted for display.
 */
public class FormatterUtil {

    /** The number, grouped for reading when {@code grouped}. */
    public static CharSequence formatPhoneNumber(String number, boolean grouped) {
        if (number == null) {
            return "";
        }
        return grouped ? PhoneNumberUtil.getAndroidStylePhoneNumber(number) : number;
    }
}

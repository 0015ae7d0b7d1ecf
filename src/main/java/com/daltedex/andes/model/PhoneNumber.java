/*
 * Normalizes a cleaned phone number to international form by prefix and length rules, returning
 * anything it does not recognise as cleaned.
 */
package com.daltedex.andes.model;

import com.daltedex.andes.utils.PhoneNumberUtil;

/**
 * A phone number and its normalized form: "+<country code><number>", Chinese mobiles as "+861xxxxxxxxxx".
 */
public class PhoneNumber {
    private final String mNumber;

    public PhoneNumber(String number) {
        mNumber = number;
    }

    public String getNormalized() {
        String number = PhoneNumberUtil.getCleanedNumberString(mNumber);
        if (number == null || number.startsWith("+")) {
            return number;
        }
        // The 00 international prefix becomes a plus sign: 0044123 becomes +44123.
        if (number.startsWith("00")) {
            return "+" + number.substring(2);
        }
        if (number.length() == 13 && number.startsWith("861")) {
            return "+" + number;
        }
        // An 11-digit number starting with 1 is taken as a Chinese mobile: 12345678901 becomes
        // +8612345678901.
        if (number.length() == 11 && number.startsWith("1")) {
            return "+86" + number;
        }
        return number;
    }
}

/*
 * Profile constants: gender strings, built-in avatar URLs, the twelve constellation names, a
 * nickname length limit, a URL prefix and search-type keys.
 */
package com.daltedex.andes.constants;

import java.util.ArrayList;
import java.util.Arrays;

public class PersonalInfoConstants {
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static final String PREFIX_LOCAL_URL = "local://";
    public static final String LOCAL_AVATAR_PATH_FEMALE_1 = PREFIX_LOCAL_URL + "female" + 1;
    public static final String LOCAL_AVATAR_PATH_FEMALE_2 = PREFIX_LOCAL_URL + "female" + 2;
    public static final String LOCAL_AVATAR_PATH_FEMALE_3 = PREFIX_LOCAL_URL + "female" + 3;
    public static final String LOCAL_AVATAR_PATH_MALE_1 = PREFIX_LOCAL_URL + "male" + 1;
    public static final String LOCAL_AVATAR_PATH_MALE_2 = PREFIX_LOCAL_URL + "male" + 2;
    public static final String LOCAL_AVATAR_PATH_MALE_3 = PREFIX_LOCAL_URL + "male" + 3;
    /**
     * final fixes only the reference. The list is a resizable ArrayList copied from the asList
     * view, built when the class initialises, and it holds indexes 0 ("aquarius") to 11
     * ("capricorn") in the order given unless a caller changes its contents.
     */
    public static final ArrayList<String> CONSTELLATION_LIST = new ArrayList<>(Arrays.asList(
            "aquarius", "pisces", "aries", "taurus", "gemini", "cancer",
            "leo", "virgo", "libra", "scorpio", "sagittarius", "capricorn"));
    public static final int MAX_NICK_NAME_LEN = 20;
    public static final String PREFIX_HTTP_URL = "http://";
    public static final String SEARCH_TYPE_USER_ID = "user_id";
    public static final String SEARCH_TYPE_PHONE_NUMBER = "phone";
}

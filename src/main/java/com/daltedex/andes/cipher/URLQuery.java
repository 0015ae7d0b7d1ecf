package com.daltedex.andes.cipher;

import android.text.TextUtils;
import android.util.Base64;

import com.daltedex.andes.tools.debug.TLog;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class helps to construct URL query. It supports String or JSONObject
 * type of parameter.
 * </p>
 */
public class URLQuery {
    // ------------------------------------------------------------------------------
    // static
    private static final String TAG = "URLQuery";

    public static final int ASK_INCLUSIVE = 1;

    public static final int ASK_EXCLUSIVE = 2;
    // ------------------------------------------------------------------------------
    // cipher
    private ICTCipher mCipher;
    // constructing parameters
    private String mQuery;
    private boolean mIsStartedWithAsk;
    private String mQueryNoAsk;
    private JSONObject mJSONQuery;
    private boolean mIsJSONSuitable;


    /**
     * This constructor construct URLQuery from String.
     *
     * @param query query string, no cipher is set.
     */
    public URLQuery(String query) {
        this(query, null);
    }

    /**
     * This constructor construct URLQuery from String.
     *
     * @param query query string
     * @param cipher cipher to be applied to query string
     */
    public URLQuery(String query, ICTCipher cipher) {
        mCipher = cipher;
        if (query == null) {
            mQueryNoAsk = mQuery = null;
        } else {
            mQuery = query.trim();
            if (mQuery.startsWith("?")) {
                mIsStartedWithAsk = true;
                mQueryNoAsk = mQuery.substring(1);
            } else {
                mQueryNoAsk = mQuery;
            }
            try {
                mJSONQuery = new JSONObject(mQuery);
                mIsJSONSuitable = true;
            } catch (JSONException e1) {
                // it is not json string, do nothing here
                TLog.d(TAG, "can not resolve string to json");
                mIsJSONSuitable = false;
            }
        }

    }

    /**
     * This constructor construct URLQuery from JSONObject.
     *
     * @param query query JSON object, no cipher is set.
     */
    public URLQuery(JSONObject query) {
        this(query, null);
    }

    /**
     * This constructor construct URLQuery from JSONObject.
     *
     * @param query query JSON object
     * @param cipher cipher to be applied to query string
     */
    public URLQuery(JSONObject query, ICTCipher cipher) {
        mCipher = cipher;
        mJSONQuery = query;
        if (mJSONQuery != null) {
            mIsJSONSuitable = true;
            mQuery = mJSONQuery.toString();
            mQueryNoAsk = mQuery == null ? null : mQuery.trim();
        }

    }

    /**
     * Get cipher used currently
     * @return current cipher
     */
    public ICTCipher getCipher() {
        return mCipher;
    }

    @Override
    public String toString() {
        return mIsJSONSuitable ? mJSONQuery.toString() : super.toString();
    }

    public String getFlattened() {
        final int askMode = mIsStartedWithAsk ? ASK_INCLUSIVE : ASK_EXCLUSIVE;
        return getFlattened(askMode);
    }

    /**
     * return a flattened view string of the query
     * @param ask the question mark should be included
     * @return flattened string
     */
    public String getFlattened(int ask) {
        String flattened = null;

        // try to construct the flattened query
        if (mIsJSONSuitable) {
            // helper
            StringBuilder flattenedBuilder = new StringBuilder();
            // the JSONObject is recognized, work it
            try {
                Iterator<String> keysIt = mJSONQuery.keys();
                while (keysIt.hasNext()) {
                    String key = keysIt.next();
                    if (TextUtils.isEmpty(key)) {
                        return null;
                    }
                    Object obj = mJSONQuery.get(key);
                    flattenedBuilder.append(key).append("=").append(obj + "").append("&");
                }
            } catch (JSONException e) {
                TLog.printStackTrace(e);
            }

            // get final string
            flattened = flattenedBuilder.toString();
            if (TextUtils.isEmpty(flattened)) {
                flattened = null;
            } else {
                TLog.d(TAG, "flattened: " + flattened);
                flattened = flattened.substring(0, flattened.lastIndexOf("&"));
                switch (ask) {
                case ASK_EXCLUSIVE:
                    break;
                case ASK_INCLUSIVE:
                    TLog.d(TAG, "ASK_INCLUSIVE");
                    flattened = "?" + flattened;
                    break;
                default:
                    flattened = null;
                }
            }

        } else {
            // work in common way
            if (mQueryNoAsk == null) {
                flattened = mQuery;
            } else {
                // provide the query. Do what is asked for.
                TLog.d(TAG, "mQueryNoAsk: " + mQueryNoAsk
                    + ", mQuery: " + mQuery);
                switch (ask) {
                case ASK_EXCLUSIVE:
                    flattened = mQueryNoAsk;
                    break;
                case ASK_INCLUSIVE:
                    flattened = "?" + mQueryNoAsk;
                    break;
                default:
                    flattened = null;
                }
            }
        }

        // return flattened string
        return flattened;
    }

    /**
     * return the base64 encoded query string, which is to be HTTP(S) accessed.
     * @param ask the question mark should be included
     * @return the base64 encoded query string
     */
    public String getCipherText(int ask, int base64Flags) {
        String cipherText = null;
        if (mCipher != null) {
            String flattened = getFlattened(ask);
            if (!TextUtils.isEmpty(flattened)) {
                TLog.d(TAG, "getCipherText():" + ", flattened: " + flattened + ", queryMode: " + ask);
                // get encrypted bytes
                byte[] cipherBytes = null;
                try {
                    cipherBytes = mCipher.doFinal(flattened.getBytes("UTF-8")).toBytes();
                } catch (UnsupportedEncodingException e) {
                    TLog.printStackTrace(e);
                }
                // base64 encode
                if (cipherBytes != null) {
                    cipherText = Base64.encodeToString(cipherBytes, base64Flags);
                }

            }

        }
        return cipherText;
    }

    /**
     * return the base64 encoded query string, which is to be HTTP(S) accessed.
     * @return the base64 encoded query string
     */
    public String getCipherText() {
        if (mCipher == null) {
            return null;
        }
        int queryMode = mIsStartedWithAsk ? ASK_INCLUSIVE : ASK_EXCLUSIVE;
        return getCipherText(queryMode, Base64.URL_SAFE | Base64.NO_WRAP);
    }


}

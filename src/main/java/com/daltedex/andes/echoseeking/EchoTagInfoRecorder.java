/*
 * Keeps a process-wide, in-memory map from user id to echo tag string, reached through a lazily
 * created singleton. Recording a tag again for the same user replaces the earlier one.
 */
package com.daltedex.andes.echoseeking;

import com.daltedex.andes.tools.debug.TLog;

import java.util.HashMap;

public class EchoTagInfoRecorder
{
    private static final String TAG = "EchoTagInfoRecorder";

    private static EchoTagInfoRecorder sInstance = null;

    public static synchronized EchoTagInfoRecorder getInst()
    {
        if (sInstance == null)
        {
            sInstance = new EchoTagInfoRecorder();
        }
        return sInstance;
    }

    private HashMap<String, String> mUserIdToEchoTagMap;
    private EchoTagInfoRecorder()
    {
        mUserIdToEchoTagMap = new HashMap<>();
    }

    public void recordEchoTag(String userId, String echoTag)
    {
        TLog.d(TAG, "recordEchoTag: userId = " + userId + ", echoTag = " + echoTag);
        mUserIdToEchoTagMap.put(userId, echoTag);
    }

    /**
     * Returns null for a user with no recorded tag.
     */
    public String getEchoTagInfo(String userId)
    {
        return mUserIdToEchoTagMap.get(userId);
    }
}

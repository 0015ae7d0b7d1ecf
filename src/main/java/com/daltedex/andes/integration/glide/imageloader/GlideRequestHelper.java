/*
 * Keeps an in-memory map from request key (the URL in GlideImageLoader's use) to IRequestInfo,
 * filled from every GlideRequestMetaInfo row at construction, and hands out signature strings for
 * Glide requests. getRequestSignature resets a record's signature to the current millisecond time
 * when the priority is INSTANT or the last update is more than a day old. That reset makes Glide
 * miss its cache for the key. onRequestInfoChange applies a signature received from elsewhere and,
 * when flagged, calls registered listeners. notifyPeerProcessDataChange sends a key and signature
 * out from the main or the remote process. The map and listener list are plain collections with no
 * synchronization.
 */
package com.daltedex.andes.integration.glide.imageloader;

import android.os.Bundle;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.MainProcessUIResponder;
import com.daltedex.andes.model.metainfo.GlideRequestMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ProcessUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GlideRequestHelper
{
    private final static String TAG = "GlideRequestHelper";

    // 每天检查一次
    private static final long AVATAR_CHECK_FREQUENCY = 1000 * 3600 * 24;

    /**
     * Key to record; put replaces any earlier record for a key, and entries leave only through
     * clearRequestInfoCache.
     */
    private HashMap<String, IRequestInfo> mRequestInfoMap = new HashMap<>();
    /**
     * The contains checks on register keep each listener in the list at most once.
     */
    private ArrayList<IImageRequestChangeListener> mRequestChangeListeners = new ArrayList<>();

    public GlideRequestHelper() {
        loadRequestInfoFromDatabase();
    }

    public interface IImageRequestChangeListener {
        void onImageRequestFinished(String requestKey);
    }

    public void registerImageRequestChangeListener(IImageRequestChangeListener listener) {
        if (listener != null && !mRequestChangeListeners.contains(listener)) {
            mRequestChangeListeners.add(listener);
        }
    }

    public void unregisterImageRequestChangeListener(IImageRequestChangeListener listener) {
        if (listener != null && mRequestChangeListeners.contains(listener)) {
            mRequestChangeListeners.remove(listener);
        }
    }


    /**
     * Example: a NORMAL request whose record was updated 25 hours ago exceeds the 24-hour limit
     * and gets a new signature; at 23 hours the old one is returned.
     */
    public String getRequestSignature(String requestKey, RequestPriority requestPriority) {
        String result = "";
        IRequestInfo requestInfo = getRequestInfo(requestKey);

        if (requestInfo != null) {
            boolean needUpdateSignature = requestPriority == RequestPriority.INSTANT || isRequestSignatureTimeout(requestInfo);
            if (needUpdateSignature) {
                requestInfo.updateRequestSignature(System.currentTimeMillis() + "");
            }
            result = requestInfo.getRequestSignature();
        }

        return result;
    }

    private static boolean isRequestSignatureTimeout(IRequestInfo requestInfo) {
        long currentTimestamp = System.currentTimeMillis();
        long lastSignatureUpdateTimestamp = requestInfo.getSignatureUpdateTimestamp();

        // The comparison is strict: exactly 86,400,000 ms elapsed is not yet a timeout.
        return (currentTimestamp - lastSignatureUpdateTimestamp) > AVATAR_CHECK_FREQUENCY;
    }

    private void loadRequestInfoFromDatabase() {
        // Reads the whole table at once; when rows share a requestKey, the later row overwrites
        // the earlier one in the map.
        List<GlideRequestMetaInfo> requestMetaInfos = new ArrayList<>(SQLite.select()
                .from(GlideRequestMetaInfo.class)
                .queryList());

        for (GlideRequestMetaInfo glideRequestMetaInfo : requestMetaInfos) {
            mRequestInfoMap.put(glideRequestMetaInfo.requestKey, glideRequestMetaInfo);
        }
    }

    public IRequestInfo getRequestInfo(String requestKey) {
        return mRequestInfoMap.get(requestKey);
    }

    public void updateRequestInfo(String requestKey, IRequestInfo requestInfo) {
        mRequestInfoMap.put(requestKey, requestInfo);
    }

    /**
     * Removes every entry whose getRequestType equals the argument; removing through the iterator
     * avoids ConcurrentModificationException during the loop.
     */
    public void clearRequestInfoCache(int requestTypeToBeCleared) {
        Iterator<String> requestKeyIterator = mRequestInfoMap.keySet().iterator();
        while (requestKeyIterator.hasNext()) {
            String requestKey = requestKeyIterator.next();
            IRequestInfo requestInfo = mRequestInfoMap.get(requestKey);
            if (requestInfo != null && requestInfo.getRequestType() == requestTypeToBeCleared) {
                requestKeyIterator.remove();
            }
        }
    }

    public void onRequestInfoChange(String requestKey, String requestSignature, boolean notifyMetaInfoChangeOnly) {
        TLog.d(TAG, "onRequestInfoChange: requestKey=[%s], signature=[%s], notifiedFromPeerProcess=[%s]",
                requestKey, requestSignature, notifyMetaInfoChangeOnly);

        IRequestInfo requestInfo = getRequestInfo(requestKey);
        // An unknown key gets a fresh GlideRequestMetaInfo, so a change message always leaves an
        // entry for the key.
        if (requestInfo == null) {
            requestInfo = new GlideRequestMetaInfo();
        }

        // Only GlideRequestMetaInfo records take the new key and signature; any other IRequestInfo
        // is stored again unchanged.
        if (requestInfo instanceof GlideRequestMetaInfo) {
            ((GlideRequestMetaInfo)requestInfo).requestSignature = requestSignature;
            ((GlideRequestMetaInfo)requestInfo).requestKey = requestKey;
        }

        mRequestInfoMap.put(requestKey, requestInfo);
        // Listeners are called only when the flag is true and receive just the key, in
        // registration order.
        if (notifyMetaInfoChangeOnly) {
            for (IImageRequestChangeListener requestChangeListener : mRequestChangeListeners) {
                requestChangeListener.onImageRequestFinished(requestKey);
            }
        }
    }

    /**
     * Passes the change to the record itself; an unknown key is ignored.
     */
    public void onImageRequestFinished(String requestKey) {
        TLog.d(TAG, "onImageRequestFinished: requestKey=[%s]", requestKey);
        IRequestInfo requestInfo = mRequestInfoMap.get(requestKey);
        if (requestInfo != null) {
            requestInfo.notifyRequestSignatureChange();
        }
    }

    // 将请求签名的变更通知给另一个进程
    public void notifyPeerProcessDataChange(String requestKey, String requestSignature) {
        boolean isMainProcess = ProcessUtil.isMainProcess();
        TLog.d(TAG, "notifyPeerProcessDataChange: isMainProcess=[%s], requestKey=[%s]", isMainProcess, requestKey);

        // The main process goes through MainProcessUIResponder, the remote process starts the voip
        // service with a Bundle, and any other process sends nothing.
        if (isMainProcess) {
            MainProcessUIResponder.getInst().notifyMetaInfoChangeForGlideRequest(requestKey, requestSignature);

        } else if (ProcessUtil.isRemoteProcess()) {
            Bundle bundle = new Bundle();
            bundle.putString("request_key", requestKey);
            bundle.putString("request_signature", requestSignature);

            MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.NOTIFY_REQUEST_INFO_CHANGE", bundle);
        }
    }
}

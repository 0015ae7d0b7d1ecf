/*
 * A persisted record that ties an image request key to a signature string and to the time that
 * signature last changed, exposed through IRequestInfo. A signature change takes two steps.
 * updateRequestSignature sets the fields and informs this process's request helper.
 * notifyRequestSignatureChange passes the current key and signature to the peer process and then
 * saves the row. Because notify sends whatever signature is current and is the only step that
 * persists, it belongs after update.
 */
package com.daltedex.andes.model.metainfo;

import com.daltedex.andes.integration.glide.imageloader.GlideImageLoader;
import com.daltedex.andes.integration.glide.imageloader.GlideRequestHelper;
import com.daltedex.andes.integration.glide.imageloader.IRequestInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class GlideRequestMetaInfo extends BaseModel implements IRequestInfo {
    private static final String TAG = "GlideRequestMetaInfo";
    public String requestKey;
    public String requestSignature;
    /**
     * Milliseconds since the epoch, stamped by updateRequestSignature. It is 0 when never set, and
     * also when loaded from a NULL or absent column.
     */
    public long   signatureUpdateTimestamp;

    @Override
    public String getRequestKey() {
        return requestKey;
    }

    @Override
    public String getRequestSignature() {
        return requestSignature;
    }

    @Override
    public long getSignatureUpdateTimestamp() {
        return signatureUpdateTimestamp;
    }

    @Override
    public int getRequestType() {
        // This type always reports request type 0.
        return 0;
    }

    /**
     * Nothing is saved here, so the stored row keeps the old signature and timestamp until
     * notifyRequestSignatureChange calls save.
     */
    @Override
    public void updateRequestSignature(String requestSignature) {
        TLog.d(TAG, "updateRequestSignature: requestSignature=[%s]", requestSignature);
        this.requestSignature = requestSignature;
        this.signatureUpdateTimestamp = System.currentTimeMillis();
        GlideRequestHelper requestHelper = GlideImageLoader.getRequestHelper();
        requestHelper.onRequestInfoChange(requestKey, this.requestSignature, false);
    }

    @Override
    public void notifyRequestSignatureChange() {
        TLog.d(TAG, "notifyRequestSignatureChange");
        GlideRequestHelper requestHelper = GlideImageLoader.getRequestHelper();
        requestHelper.notifyPeerProcessDataChange(requestKey, requestSignature);
        // save writes through GlideRequestMetaInfo_Adapter, keyed by requestKey.
        save();
    }

    @Override
    public String toString() {
        return "GlideRequestMetaInfo{" +
                "requestKey='" + requestKey + '\'' +
                ", requestSignature='" + requestSignature + '\'' +
                ", signatureUpdateTimestamp=" + signatureUpdateTimestamp +
                '}';
    }
}

package com.daltedex.andes.integration.glide.imageloader;

/**
 * A remembered image request: its key, the signature that invalidates Glide's cache for it, and when that changed.
 */
public interface IRequestInfo {

    String getRequestKey();

    String getRequestSignature();

    long getSignatureUpdateTimestamp();

    int getRequestType();

    void updateRequestSignature(String requestSignature);

    void notifyRequestSignatureChange();
}

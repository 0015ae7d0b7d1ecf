/*
 * Callbacks for the start and finish of async voice uploads and downloads, with the peer and the
 * request id passed to each.
 */
package com.daltedex.andes.actionmanager.asyncmessage;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

/**
 * UI layer listener for async voice upload and download.
 */
public interface IAsyncVoiceUIListener {
    void onUploadAsyncVoiceStarted(final PeerInfo peerInfo, final String requestId);
    /**
     * The request id matches the one given to the corresponding started callback.
     */
    void onUploadAsyncVoiceFinished(final PeerInfo peerInfo, final String requestId, int result);
    void onDownloadAsyncVoiceStarted(final PeerInfo peerInfo, final String requestId);
    void onDownloadAsyncVoiceFinished(final PeerInfo peerInfo, final String requestId, int resultCode);

}

/*
 * Keeps an in-memory chat status for each single peer, keyed by peer id. Group peers and null
 * peers are never stored, and lookups for them return null.
 */
package com.daltedex.andes.actionmanager;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.ui.widgets.chatpanel.ChatStatusTextView;

import java.util.HashMap;
import java.util.Map;

public class PeerStatusManager {
	private static PeerStatusManager sInstance;

	/**
	 * Lazily creates the single shared instance; the method is synchronized so concurrent first
	 * calls cannot build two instances.
	 */
	public static synchronized PeerStatusManager getInst() {
		if (sInstance == null) {
			sInstance = new PeerStatusManager();
		}
		return sInstance;
	}

	private PeerStatusManager() {
	}

	/**
	 * Only one status is kept per peer id, so a second addStatus for the same id replaces the
	 * first.
	 */
	private Map<String, ChatStatusTextView.TextContentStatus> statusMap = new HashMap<>();

	// Group peers (peerType 1) are not tracked
	public void addStatus(PeerInfo peerInfo, ChatStatusTextView.TextContentStatus status) {
		if (peerInfo != null && peerInfo.peerType != PeerInfo.PEER_TYPE_GROUP) {
			statusMap.put(peerInfo.peerId, status);
		}
	}

	public void removeStatus(PeerInfo peerInfo) {
		if (peerInfo != null && peerInfo.peerType != PeerInfo.PEER_TYPE_GROUP) {
			statusMap.remove(peerInfo.peerId);
		}
	}

	public ChatStatusTextView.TextContentStatus getStatus(PeerInfo peerInfo) {
		// Returns null for a null peer, for a group peer, or for a peer that has no stored status.
		return peerInfo != null && peerInfo.peerType != PeerInfo.PEER_TYPE_GROUP ? statusMap.get(peerInfo.peerId) : null;
	}

}

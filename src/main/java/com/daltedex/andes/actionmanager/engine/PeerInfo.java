/*
 * Value type that identifies a call peer by id and numeric type, with equality and hashing over
 * both fields so it works as a map key. generatePeerInfo builds one from a raw id string, using
 * its suffix to pick the type.
 */
package com.daltedex.andes.actionmanager.engine;

import com.daltedex.andes.utils.TextUtils;

import java.io.Serializable;

/**
 * Peer info is a unified peer information structure that is
 * all simply identified by just a peer id.
 */
public class PeerInfo implements Serializable {
    public static final String PEER_ID_SUFFIX_USER = "@register.voip.example";
    public static final String PEER_ID_SUFFIX_GROUP = "@conference.voip.example";

    public static final int PEER_TYPE_SINGLE = 0;
    public static final int PEER_TYPE_GROUP = 1;
    public static final int PEER_TYPE_LIVE = 2;

    public String peerId;
    public int peerType;

    /**
     * @param type one of the PEER_TYPE_* values
     * @param id   peer id
     */
    public PeerInfo(int type, String id) {
        this.peerId = id;
        this.peerType = type;
    }

    /**
     * have same peerId and peerType
     */
    public boolean isEqualTo(PeerInfo anotherPeerInfo) {
        // This delegates to equals, so a null argument gives false.
        return this.equals(anotherPeerInfo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass instead of instanceof means an instance of a subclass is never equal to a
        // PeerInfo.
        if (o == null || getClass() != o.getClass()) return false;

        PeerInfo peerInfo = (PeerInfo) o;

        if (peerType != peerInfo.peerType) return false;
        // The comparison is null-safe: two null ids are equal when the types match.
        return peerId != null ? peerId.equals(peerInfo.peerId) : peerInfo.peerId == null;
    }

    @Override
    public int hashCode() {
        int result = peerId != null ? peerId.hashCode() : 0;
        // For example, an id with hash h and type PEER_TYPE_GROUP gives 31*h+1, which stays
        // consistent with equals.
        result = 31 * result + peerType;
        return result;
    }

    @Override
    public String toString() {
        return "PeerInfo: {" +
                "peerId='" + peerId + '\'' +
                ", peerType=" + peerType +
                '}';
    }

    public static PeerInfo generatePeerInfo(String peerId) {
        if (TextUtils.isEmpty(peerId)) {
            return null;
        } else {
            // The group check runs first, so an id containing the group suffix keeps its full text
            // and gets group type.
            if (peerId.contains(PEER_ID_SUFFIX_GROUP)) {
                return new PeerInfo(PEER_TYPE_GROUP, peerId);
            } else {
                if (peerId.contains(PEER_ID_SUFFIX_USER)) {
                    peerId = peerId.substring(0, peerId.indexOf(PEER_ID_SUFFIX_USER));
                }
                return new PeerInfo(PEER_TYPE_SINGLE, peerId);
            }
        }
    }

    /**
     * Unlike the instance equals, this returns false when both arguments are null.
     */
    public static boolean equals(PeerInfo a, PeerInfo b) {
        if (a == null || b == null) {
            return false;
        }
        return a.isEqualTo(b);
    }

}

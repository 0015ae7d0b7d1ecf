/*
 * Cache key for photos, made of a key type and an id string; equals and hashCode both use both
 * fields, so two keys built for the same user id match.
 */
package com.daltedex.andes.tools.photo;

public class PhotoKey {
    public enum KeyType {
        CONTACT,
    }

    KeyType type;
    String id;

    @Override
    public boolean equals(Object o) {
        if (o instanceof PhotoKey) {
            PhotoKey ck = (PhotoKey)o;
            return type == ck.type && id.equals(ck.id);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // For CONTACT, ordinal 0, this starts at 17; times 13 gives 221, and the id's hash is
        // added. id must be non-null here and in equals.
        int hash = 17 << type.ordinal();
        hash = hash * 13;
        hash += id.hashCode();

        return hash;
    }

    @Override
    public String toString() {
        return "type: " + type.ordinal() + ", id: " + id;
    }

    public static PhotoKey generateContactKey(String userid) {
        PhotoKey key = new PhotoKey();
        key.id = userid;
        key.type = KeyType.CONTACT;

        return key;
    }
}

/*
 * LRU cache of contact photos keyed by PhotoKey, with at most 30 entries; a lookup miss loads the
 * photo through create. contains checks the separate mKeys set, and every entry that leaves the
 * cache is also removed from that set.
 */
package com.daltedex.andes.tools.photo;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.HashSet;

class PhotoCache extends LruCache<PhotoKey, Bitmap> {
    private HashSet<PhotoKey> mKeys;
    private static final int MAX_SIZE = 30;

    PhotoCache() {
        super(MAX_SIZE);
        mKeys = new HashSet<>();
    }

    @Override
    protected Bitmap create(PhotoKey key) {
        // Only CONTACT keys load a photo; a null result leaves nothing cached for the key.
        if (key.type == PhotoKey.KeyType.CONTACT) {
            return PhotoInnerUtil.getContactPhoto(key.id, false);
        }

        return null;
    }

    @Override
    protected void entryRemoved(boolean evicted, PhotoKey key, Bitmap oldValue, Bitmap newValue) {
        mKeys.remove(key);
    }

    protected boolean contains(PhotoKey key) {
        return mKeys.contains(key);
    }
}

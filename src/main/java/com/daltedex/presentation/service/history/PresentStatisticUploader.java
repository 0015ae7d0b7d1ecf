/*
 * Appends each delivered push message's service id, message id and version, as strings, to an
 * in-memory list while holding the object's lock. A null becomes the text "null".
 */
package com.daltedex.presentation.service.history;

import java.util.ArrayList;
import java.util.List;

/** Collects the statistic items of delivered push messages. */
public class PresentStatisticUploader {
    private final List<String[]> mNotificationItems = new ArrayList<>();

    public synchronized void addNotificationItem(CharSequence serviceId, CharSequence messageId, Object version) {
        mNotificationItems.add(new String[]{String.valueOf(serviceId), String.valueOf(messageId), String.valueOf(version)});
    }
}

/*
 * A process-wide registry of AraratData objects. initialize installs a new singleton holding its
 * AraratAssist, register adds each object once, and runDataChannel passes a registered object on
 * to the assist.
 */
package com.daltedex.noah.ararat;

import com.daltedex.noah.presentation.ararat.AraratAssist;

import java.util.ArrayList;
import java.util.List;

/** Hands the registered data to its user whenever the data changed. */
public class DataChannel {
    private static volatile DataChannel sInstance;

    private final AraratAssist mAssist;
    private final List<AraratData> mDatas = new ArrayList<>();

    private DataChannel(AraratAssist assist) {
        mAssist = assist;
    }

    public static void initialize(AraratAssist assist) {
        sInstance = new DataChannel(assist);
    }

    /**
     * Null until initialize runs. A second initialize replaces the instance and drops its
     * registrations.
     */
    public static DataChannel getInstance() {
        return sInstance;
    }

    public synchronized void register(AraratData data) {
        if (!mDatas.contains(data)) {
            mDatas.add(data);
        }
    }

    public void runDataChannel(AraratData data) {
        synchronized (this) {
            if (!mDatas.contains(data)) {
                return;
            }
        }
        // Called outside the lock, so the assist's work does not block register.
        mAssist.onDataChanged(data);
    }
}

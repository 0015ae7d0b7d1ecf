/* Stand-in for DBFlow's TransactionManager: runs transactions one after another on a background thread. */
package com.raizlabs.android.dbflow.runtime;

import com.raizlabs.android.dbflow.runtime.transaction.BaseTransaction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransactionManager {

    private static TransactionManager sInstance;

    private final ExecutorService mQueue = Executors.newSingleThreadExecutor();

    public static synchronized TransactionManager getInstance() {
        if (sInstance == null) {
            sInstance = new TransactionManager();
        }
        return sInstance;
    }

    /**
     * Runs in the order added; DBFlow's queue picks transactions by priority.
     */
    public void addTransaction(final BaseTransaction transaction) {
        mQueue.execute(new Runnable() {
            @Override
            public void run() {
                transaction.execute();
            }
        });
    }
}

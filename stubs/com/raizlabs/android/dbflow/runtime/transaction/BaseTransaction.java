/* Stand-in for DBFlow's BaseTransaction: a unit of database work with an optional listener. */
package com.raizlabs.android.dbflow.runtime.transaction;

import android.os.Handler;
import android.os.Looper;

public abstract class BaseTransaction<T> {

    private final TransactionListener<T> mListener;

    protected BaseTransaction(TransactionListener<T> listener) {
        mListener = listener;
    }

    public abstract T onExecute();

    /** Runs the transaction and reports to the listener. */
    public final void execute() {
        if (mListener != null) {
            mListener.onReady(this);
        }
        final T result = onExecute();
        if (mListener != null && mListener.hasResult(this, result)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onResultReceived(result);
                }
            });
        }
    }
}

/* Stand-in for DBFlow's TransactionListener: told before a transaction runs and of its result. */
package com.raizlabs.android.dbflow.runtime.transaction;

public interface TransactionListener<T> {

    /** Called on the main thread with the result, when hasResult() returned true. */
    void onResultReceived(T result);

    /** Called on the transaction's thread before it runs. */
    boolean onReady(BaseTransaction<T> transaction);

    /** Called on the transaction's thread after it ran; true to have the result delivered to onResultReceived(). */
    boolean hasResult(BaseTransaction<T> transaction, T result);
}

/*
 * Runs a list of TPipelineTask objects one after another, and each task decides when to move on,
 * finish early or cancel. A status field makes the pipeline single use: it goes from PENDING to
 * RUNNING, then to COMPLETED or CANCELLED, and calls made in the wrong state are logged and
 * ignored. The callback is told of completion or cancellation.
 */
package com.daltedex.andes.tools.thread;

import com.daltedex.andes.tools.debug.TLog;

import java.util.ArrayList;

public class TPipelineExecutor {
    
    private enum Status {
        PENDING, RUNNING, COMPLETED, CANCELLED
    }

    private Status mStatus = Status.PENDING;
    private ArrayList<TPipelineTask> mTasks;
    private int mCurrentTask;
    private TPipelineCallback mCallback;
    
    public TPipelineExecutor(ArrayList<TPipelineTask> tasks, TPipelineCallback callback) {
        mTasks = tasks;
        mCurrentTask = 0;
        mCallback = callback;
    }
    
    public void execute() {
        if (mStatus != Status.PENDING) {
            TLog.i(TPipelineExecutor.class, "Cannot execute the next pipeline task.");
            return;
        }
        
        mStatus = Status.RUNNING;
        executeNext();
    }
    
    public final void cancel() {
        if (mStatus != Status.PENDING && mStatus != Status.RUNNING) {
            TLog.i(TPipelineExecutor.class, "Cannot execute the next pipeline task.");
            return;
        }
        
        // The callback runs before the status changes, so during onCancel the status still reads
        // PENDING or RUNNING.
        if (mCallback != null) {
            mCallback.onCancel();
        }
        
        mStatus = Status.CANCELLED;
    }
    
    public final void complete() {
        if (mStatus != Status.RUNNING) {
            TLog.i(TPipelineExecutor.class, "Cannot execute the next pipeline task.");
            return;
        }
        
        if (mCallback != null) {
            mCallback.onComplete();
        }
        
        mStatus = Status.COMPLETED;
    }

    public final void executeNext() {
        if (mStatus != Status.RUNNING) {
            TLog.i(TPipelineExecutor.class, "Cannot execute the next pipeline task.");
            return;
        }
        
        // Reaching the end completes the pipeline; a null or empty list completes as soon as
        // execute runs.
        if (null == mTasks || mTasks.size() <= mCurrentTask) {
            complete();
            return;
        }
        
        TPipelineTask task = mTasks.get(mCurrentTask);
        // The index advances before the task runs, because a task that calls moveOn synchronously
        // re-enters this method. With two tasks, task 0 runs (index 1) and moves on to task 1
        // (index 2); when task 1 moves on, 2 <= 2 calls complete.
        ++mCurrentTask;
        task.runOnExecutor(this);
    }
    
    public interface TPipelineCallback {
        public abstract void onComplete();
        public abstract void onCancel();
    }
}

package com.daltedex.andes.tools.thread;

import com.daltedex.andes.tools.debug.TLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * {@link #allowCancelForDupe(TTask)} Asynchronous issue increases complexity for
 * Activity. In particular, in a list view when scrolling quickly, since the
 * inflating View is too slow, the current visible down may load the picture
 * file more than one time (Because cell recycling, the same cell could be used
 * in such two visible part). So the earliest task should be cancelled to
 * guarantee the fluency for UI.
 * 
 * <br>
 * Notice. It is a UI thread tasks queue management template class.
 * 
 * It {@link #execute()} in a worker thread, then {@link #callback()} is called
 * in the callback thread according to its {@link Status}.
 * 
 * If you extends this class, You need to notice the {@link Status#CANCELLED}.
 * Before you work in long term function, you need to {@link #checkForCancel()}.
 * 
 * In addition, You can compose {@link Runnable} as Task (see
 * {@link #addRunnableToExecute(Runnable)}), also {@link #onExecute()}.
 */
public class TTask {
    
    public static final int DEFAULT_TASK_WHAT = -1;
    public static final boolean DUMP_PERF = true;

    public enum Status {
        PENDING, RUNNING, COMPLETED, CANCELLED, FAILED
    }
    
    final boolean shouldCancelForDupe;
    final int what;
    private Status mStatus;
    private ArrayList<Runnable> mRunnableList = new ArrayList<Runnable>();
    TAsyncQueueExecutor executor;
    protected final long token = new Date().getTime();
    
    public TTask(int what, boolean shouldCancelForDupe) {
        this.what = what;
        this.shouldCancelForDupe = shouldCancelForDupe;
        mStatus = Status.PENDING;

        addRunnableToExecute(new Runnable() {
            @Override
            public void run() {
                onExecute();
            }
        });
    }
    
    protected boolean checkForCancel() { 
        if (shouldCancelForDupe && mStatus != Status.CANCELLED) {
            if (mStatus != Status.RUNNING) {
                throw new IllegalStateException("This function should only been called during executing.");
            }
            if (executor != null) {
                TTask expectedTask = executor.getLatestTask(what);
                if (expectedTask != null && expectedTask != this) {
                    if (allowCancelForDupe(expectedTask)) {
                        TLog.d("TTask", "expected " + expectedTask.token + "   actual " + this.token);
                        mStatus = Status.CANCELLED;
                        return true;
                    }
                } 
            }
        }
        
        return false;
    }
    
    /**
     * should consider taskB when checkForCancel in taskA.
     * @param taskB
     */
    protected boolean allowCancelForDupe(TTask taskB) {
        return true;
    }
    
    public void cancel() {
        this.mStatus = Status.CANCELLED;
    }
    
    protected boolean isCancelled() {
        return mStatus == Status.CANCELLED;
    }
    
    protected Status getStatus() {
        return mStatus;
    }
    
    /**
     * Adds a runnable that is run in order by {@link #execute()}.
     */
    protected void addRunnableToExecute(Runnable r) {
        mRunnableList.add(r);
    }

    /**
     * Execute the task
     * 
     * @throws IllegalStateException
     *             if execute the task more than once.
     */
    public void execute() {
        if (mStatus == Status.CANCELLED) {
            // cancelled tasks are skipped
        } else if ( mStatus == Status.PENDING) {
            mStatus = Status.RUNNING;
            //如果当前任务非cancel,则执行
            
            int ranCount = 0;
            final StringBuilder rec = DUMP_PERF ? new StringBuilder() : null;
            
            try {
                for (Runnable r : mRunnableList) {
                    if (mStatus == Status.CANCELLED) {
                        break;
                    }
                    
                    final long begin = System.nanoTime();
                    r.run();
                    ++ranCount;
                    
                    // Recording time consuming
                    if (DUMP_PERF )
                        rec.append(String.format("%5.1f\t", (System.nanoTime() - begin) / 1000000f)); 
                }
            } catch(RuntimeException ex) {
                TLog.printStackTrace(ex);
                mStatus = Status.FAILED;
            }
            
           if (mStatus == Status.RUNNING) {
                mStatus = Status.COMPLETED;
            }
            
            if (DUMP_PERF)
                TLog.d("TTask",
                        String.format("TTask.execute  size=[%d/%d] cost=[%s]", ranCount, mRunnableList.size(), rec.toString()));
            
        } else {
            throw new IllegalStateException("Cannot execute the task");
        }
    }
    
    void callback() {
        switch (mStatus) {
            case COMPLETED:
                onCompleted();
                break;
            case CANCELLED:
                onCancelled();
                break;
            case FAILED:
                onFailed();
                break;
            default:
                throw new IllegalStateException("The task is not completed or cancelled.");
        }
    }

    /**
     * For subclass extension, otherwise is empty. Put the only time consuming
     * codes in the function.
     */
    protected void onExecute() {
    }

    /**
     * For subclass extension, otherwise is empty. It needs only short-time
     * thing, eg., logic like {@link Status} renew and notify.
     */
    protected void onCompleted() {
    }
    
    /**
     * For subclass extension, otherwise is empty. It needs only short-time
     * thing, eg., logic like release several resource
     */
    protected void onCancelled() {
    }
    
    /**
     * For subclass extension, otherwise is empty. It needs only short-time
     * thing, eg., logic like release several resource
     */
    protected void onFailed() {
    }
}

/*
 * Base step for TPipelineExecutor: the executor hands itself over when the step runs, and the step
 * then drives the pipeline through moveOn, complete or cancel.
 */
package com.daltedex.andes.tools.thread;

public class TPipelineTask {
    private TPipelineExecutor mExecutor;
    
    public final void runOnExecutor(TPipelineExecutor executor) {
        mExecutor = executor;
        
        // A skipped step passes straight to the next, as does a step whose onExecute is not
        // overridden. An override that finishes its work later must call one of the three, or the
        // pipeline stays running.
        if (shouldExecute()) {
            onExecute();
        } else {
            moveOn();
        }
    }
    
    protected boolean shouldExecute() {
        return true;
    }
    
    protected void onExecute() {
        moveOn();
    }
    
    /**
     * Before runOnExecutor the executor is null, so cancel, complete and moveOn do nothing.
     */
    protected final void cancel() {
        if (null != mExecutor) {
            mExecutor.cancel();
        }
    }
    
    protected final void complete() {
        if (null != mExecutor) {
            mExecutor.complete();
        }
    }
    
    protected final void moveOn() {
        if (null != mExecutor) {
            mExecutor.executeNext();
        }
    }
}

/*
 * Holds a runnable for a worker thread plus flags for waiting on it; canContinue starts false.
 */
package com.daltedex.andes.voip.engine;

public class WorkThreadTask {
    public Runnable runnable;
    public boolean waitFinish;
    public boolean canContinue;

    public WorkThreadTask(Runnable r, boolean wait) {
        canContinue = false;
        waitFinish = wait;
        runnable = r;
    }

}

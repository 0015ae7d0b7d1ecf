/*
 * AsyncTask base class that, on first load, builds its own thread pool and tries through
 * reflection to install that pool as AsyncTask's default executor. Calling init() only forces this
 * class load. cleanUpTask cancels an unfinished task without interrupting its thread.
 */
package com.daltedex.andes.tools.debug;

import android.os.AsyncTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TAsyncTask <Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public void cleanUpTask( ) {
        // Cancelling with false lets a running doInBackground finish, but onCancelled runs instead
        // of onPostExecute.
        if (getStatus() != Status.FINISHED) {
            cancel(false);
        }
    }

    private static final int KEEP_ALIVE = 10;
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "TAsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * A SynchronousQueue holds no tasks, so each task submitted while the five core threads are
     * busy starts a new thread, up to 128.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new SynchronousQueue<Runnable>();

    /**
     * Once all 128 threads are busy, DiscardPolicy drops further tasks without raising an error.
     */
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory, new ThreadPoolExecutor.DiscardPolicy());

    static {
        boolean setPoolFailed = false;
        try {
            // Lets idle core threads also end after the 10 second keep-alive.
            THREAD_POOL_EXECUTOR.allowCoreThreadTimeOut(true);

            // Use reflection to set the default executor
            Method md = AsyncTask.class.getMethod("setDefaultExecutor", Executor.class);
            // If lookup or invocation fails, a warning is logged and AsyncTask keeps the default
            // executor it already had.
            if (md != null)
                md.invoke(null, THREAD_POOL_EXECUTOR);
        } catch (SecurityException e) {
            setPoolFailed = true;
        } catch (NoSuchMethodException e) {
            setPoolFailed = true;
        } catch (IllegalArgumentException e) {
            setPoolFailed = true;
        } catch (IllegalAccessException e) {
            setPoolFailed = true;
        } catch (InvocationTargetException e) {
            setPoolFailed = true;
        }
        finally {
            if (setPoolFailed)
                TLog.w(TAsyncTask.class, "Can't set default executor");
        }
    }

    /**
     * Has no body; calling it runs the static initializer above if that has not run yet.
     */
    public static void init() {
    }
}

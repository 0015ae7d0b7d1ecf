/*
 * Runs a Callable once on an AsyncTask as soon as the loader is constructed and lets any thread
 * block in get for its result. When the work finishes, isReady turns true and the optional
 * callback runs on the main thread.
 */
package com.daltedex.andes.tools.thread;

import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/*
* Note: This class runs the difficult work in a asynchronous thread AND only work one time
* */

/*
 * 代码加载器
 创建加载器，异步加载，get()调用时如果没有加载完，则阻塞执行。
 * */

/*
 * AsyncLoader只能工作一次。如果想工作多次，请使用TAsyncQueueExecutor。
 * */

public class AsyncLoader<T> {

    private Callable<T> loader = null;
    private Runnable callback = null;
    private boolean isReady = false;

    private AsyncTask<Void, Void, T> task;
    public AsyncLoader(Callable<T> loader, Runnable callback) {
        this.loader = loader;
        this.callback = callback;
        task = new AsyncTask<Void, Void, T>(){

            @Override
            protected T doInBackground(Void... params) {
                try {
                    // Checked exceptions from the callable are wrapped so doInBackground can
                    // rethrow them. get later surfaces them as an ExecutionException, which is
                    // wrapped again in a RuntimeException.
                    return AsyncLoader.this.loader.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            protected void onPostExecute(T params) {
                isReady = true;
                if(AsyncLoader.this.callback != null) {
                    AsyncLoader.this.callback.run();
                }
            }

        };
        task.execute();

    }


    public AsyncLoader(Callable<T> loader) {
        this(loader, null);
    }

    /**
     * Returns the loaded object, blocking until loading has finished.
     */
    public T get() {

        // task.get blocks until doInBackground returns, so calling this on the main thread before
        // loading ends blocks that thread.
        try {
            if(this.isReady()) {
                return task.get();
            }
            else {
                return task.get();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isReady() {
        return isReady;
    }
}

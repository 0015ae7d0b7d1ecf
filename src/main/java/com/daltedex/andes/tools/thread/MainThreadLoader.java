/*
 * Builds an object exactly once on the main thread and lets any thread wait for it. The
 * constructor either creates the object at once or posts its creation to the main looper. get then
 * blocks on a semaphore that createOnce releases after creation.
 */
package com.daltedex.andes.tools.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

public class MainThreadLoader<T> {

    Creator<T> mCreator;
    T mObject;
    boolean mCreated;

    Semaphore mSemaphore;

    public MainThreadLoader(Creator<T> creator) {

        mCreator = creator;
        mSemaphore = new Semaphore(0);

        // create on the main thread; get() blocks until the object is ready
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            createOnce();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    createOnce();
                }
            });
        }
    }

    public T get() {
        // On the main thread, creation is forced here, because waiting for the posted runnable
        // would block the very thread that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            createOnce();
        }
        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt still waits for the object, then restores the interrupt flag for the
            // caller.
            mSemaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        // Returns the permit so every later get also passes; after creation the semaphore never
        // holds more than one permit.
        mSemaphore.release();
        return mObject;
    }

    private void createOnce() {
        if (!mCreated) {
            mCreated = true;
            mObject = mCreator.create();
            mSemaphore.release();
        }
    }

    public static abstract class Creator<T> {
        public abstract T create();
    }
}

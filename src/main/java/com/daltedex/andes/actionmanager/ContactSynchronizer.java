/*
 * Watches a content source and turns each change notification into one permit on a semaphore. A
 * worker thread, started in the constructor, blocks on that semaphore and calls ContactManager's
 * update(true) once for each batch of pending permits. Changes the app makes itself are dropped
 * once ContactManager has reported a friend count above zero.
 */
package com.daltedex.andes.actionmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.daltedex.andes.tools.debug.TLog;

import java.util.concurrent.Semaphore;

public class ContactSynchronizer extends ContentObserver
{
    private static final String TAG = "ContactSynchronizer";

    /**
     * Set the first time a self change arrives while ContactManager reports at least one friend.
     * Nothing here clears it, so from then on every self change is ignored.
     */
    private boolean mHasEverSuccess = false;

    private Thread contactChangedWorkerThread;
    private Semaphore contactChangedWorkerThreadSemaphore;

    public ContactSynchronizer(Context context)
    {
        // Change callbacks are delivered through the handler from ModelManager, not on the worker
        // thread.
        super(ModelManager.getInst().getHandler());

        contactChangedWorkerThread = new Thread(new Runnable()
        {
            public void run()
            {
                onContactChangeInternal();
            }
        });
        contactChangedWorkerThread.setName("ContactSynchronizer");
        // Starts with zero permits, so the worker blocks until the first onChange releases one. It
        // is assigned before start(), so the worker never reads a null semaphore.
        contactChangedWorkerThreadSemaphore = new Semaphore(0);
        contactChangedWorkerThread.start();
    }

    private void onContactChangeInternal()
    {
        while (true)
        {
            try
            {
                // Drain accumulated permits so a burst of changes triggers a single update
                contactChangedWorkerThreadSemaphore.acquire();
                // This count is a snapshot. For example, five notifications during one update
                // leave five permits, which the next pass takes as 1 plus 4 and answers with a
                // single update. Releases that arrive after this read stay for the following pass.
                int accumulated = contactChangedWorkerThreadSemaphore.availablePermits();
                if (accumulated > 0)
                {
                    contactChangedWorkerThreadSemaphore.acquire(accumulated);
                }
            } catch (InterruptedException e)
            {
                // On interrupt the update below still runs and the loop continues; the thread has
                // no exit path.
                e.printStackTrace();
            }
            TLog.d(TAG, "onContactChangeInternal: contactManager will reloadUserMetaInfo");
            ContactManager.getInst().update(true);
        }
    }

    @Override
    public void onChange(boolean selfChange)
    {
        onChange(selfChange, null);
    }

    @SuppressLint("Override")
    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
        TLog.d(TAG, "onChange: selfChange = " + selfChange + ", changeUri = " + uri);
        // A self change is dropped only once the flag is set; until then it wakes the worker like
        // any outside change.
        if (selfChange)
        {
            ContactManager cm = ContactManager.getInst();
            if (cm.getAndesFriendCount() > 0)
                mHasEverSuccess = true;
            if (mHasEverSuccess)
                return;
        }
        super.onChange(selfChange);
        // Each notification adds exactly one permit; the worker collapses bursts, not this method.
        contactChangedWorkerThreadSemaphore.release();
    }
}

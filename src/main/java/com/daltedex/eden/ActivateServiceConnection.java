/*
 * Hands a bound service's binder to an EdenProcessor and releases the semaphore a requesting
 * thread is blocked on, so that thread can then call the service.
 */
package com.daltedex.eden;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Semaphore;

final class ActivateServiceConnection implements ServiceConnection
{
	private Semaphore semaphore;
	private EdenProcessor processor;
	private Context context;

	public ActivateServiceConnection(EdenProcessor processor, Semaphore semaphore, Context context)
	{
		this.processor = processor;
		this.semaphore = semaphore;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		try
		{
			processor.service = EdenActivateStub.asInterface(service);
			if(EdenActive.instance.isDebugMode())
				Log.i("Eden","On service connected");
		}
		finally
		{
			// Released in finally, so the waiting thread wakes even if asInterface throws.
			semaphore.release();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// Clearing the binder makes the next request bind again.
		processor.service = null;
		if(EdenActive.instance.isDebugMode())
			Log.i("Eden:service","Unbind the service");
	}
}

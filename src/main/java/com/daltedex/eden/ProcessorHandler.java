/*
 * Runs EdenProcessor's messages on its background looper: page events go to the processor's
 * recording methods, shutdown clears state and the queue, and service requests are released once a
 * binder exists, binding first if needed.
 */
package com.daltedex.eden;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.util.concurrent.Semaphore;

final class ProcessorHandler extends Handler
{
	private EdenProcessor processor;

	public ProcessorHandler(EdenProcessor processor, Looper looper)
	{
		super(looper);
		this.processor = processor;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case EdenProcessor.MSG_PAGE_ACTIVE: // page active
			Pair pair = (Pair) msg.obj;
			processor.saveActivePage((String) pair.first, (Long) pair.second);
			break;
		case EdenProcessor.MSG_PAGE_IN: // page in
			pair = (Pair) msg.obj;
			EdenProcessor.recordInTime((String) pair.first, (Long) pair.second);
			break;
		case EdenProcessor.MSG_UNINITIALIZE: // uninitialize
			// Clears enter times and removes every pending message before the thread quits.
			EdenProcessor.inTimes = null;
			removeCallbacksAndMessages(null);
			processor.uninitialize();
			break;
		case EdenProcessor.MSG_TOKEN: // token
		case EdenProcessor.MSG_RECOMMEND: // recommend channel
		case EdenProcessor.MSG_ACTIVATE_STATUS: // activate status
			Semaphore target = (Semaphore)msg.obj;
			// A binder from an earlier bind is reused and the waiter is released at once.
			if (processor.service != null)
			{
				if(EdenActive.instance.isDebugMode())
					Log.i("Eden","Binder exist.");
				target.release();
			}
			else
			{
				if(EdenActive.instance.isDebugMode())
					Log.i("Eden","Binder not exist.");
				// The new connection holds the caller's semaphore and releases it in
				// onServiceConnected; BIND_AUTO_CREATE starts the service if needed.
				processor.connection = new ActivateServiceConnection(processor, target, EdenActive.instance.getContext());
				Intent intent = new Intent();
				intent.setClass(EdenActive.instance.getContext(), EdenActivateService.class);
				EdenActive.instance.getContext().bindService(intent, processor.connection, Context.BIND_AUTO_CREATE);
			}
			break;
		}
	}
}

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
		case 2: // page active
			Pair pair = (Pair) msg.obj;
			processor.saveActivePage((String) pair.first, (Long) pair.second);
			break;
		case 1: // page in
			pair = (Pair) msg.obj;
			EdenProcessor.recordInTime((String) pair.first, (Long) pair.second);
			break;
		case 3: // uninitialize
			EdenProcessor.inTimes = null;
			removeCallbacksAndMessages(null);
			processor.uninitialize();
			break;
		case 4: // token
		case 5: // recommend channel
		case 6: // activate status
			Semaphore target = (Semaphore)msg.obj;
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
				processor.connection = new ActivateServiceConnection(processor, target, EdenActive.instance.getContext());
				Intent intent = new Intent();
				intent.setClass(EdenActive.instance.getContext(), EdenActivateService.class);
				EdenActive.instance.getContext().bindService(intent, processor.connection, Context.BIND_AUTO_CREATE);
			}
			break;
		}
	}
}

/*
 * Tracks how long pages stay active and brokers calls to the activation service. Page enter and
 * leave events are posted as messages and handled in order on one background HandlerThread, which
 * pairs each leave with its stored enter time and passes the record to EdenActive. Token,
 * recommendation and activation-status requests post a semaphore to the same thread, block until a
 * service binder exists, then call the binder on the caller's thread.
 */
package com.daltedex.eden;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

final class EdenProcessor
{
	static final int MSG_PAGE_IN = 1;
	static final int MSG_PAGE_ACTIVE = 2;
	static final int MSG_UNINITIALIZE = 3;
	static final int MSG_TOKEN = 4;
	static final int MSG_RECOMMEND = 5;
	static final int MSG_ACTIVATE_STATUS = 6;
	private static final String KEY_IN_TIME = "inTime";
	private static final String KEY_OUT_TIME = "outTime";
	private static final String KEY_PAGE_ACTIVE = "eden_path_pageactive";
	private static final String KEY_FIRST = "eden_path_first";
	private static final String KEY_RAW_OFFSET = "raw_offset";
	private static final String KEY_PATH = "path";
	private static final String KEY_FIRST_IN = "first_in";
	private static final String PREFERENCES_NAME = "eden_preferences_starttime";
	private static final int NO_VALUE = -1;
	/**
	 * Converts epoch milliseconds to whole UTC days since the epoch, truncating; for example
	 * 90,000,000 ms gives 1.
	 */
	private static final long toDays(long inTime)
	{
		return inTime / 1000 / 60 / 60 / 24;
	}
	final static void sendActivateIntent(ActivateType type, Context context)
	{
		Intent intent = new Intent();
		intent.setClass(context, EdenActivateService.class);

		// An unmatched type leaves this extra null.
		String activate_type = null;
		switch (type)
		{
		case NEW: activate_type = "new"; break;
		case UPGRADE: activate_type = "upgrade"; break;
		case EFFECTIVE : activate_type = "effective"; break;
		case RENEW : activate_type = "renew"; break;
		default : break;
		}
		intent.putExtra("activate_type", activate_type);
		// feature_type 0 marks an activation intent, where sendTokenIntent uses 3.
		intent.putExtra("feature_type", 0);
		context.startService(intent);
	}
	final static void sendTokenIntent(String tokenType, Context context)
	{
		Intent intent = new Intent();
		intent.setClass(context, EdenActivateService.class);

		intent.putExtra("feature_type", 3);
		intent.putExtra("token_type", tokenType);
		context.startService(intent);
	}
	private Handler handler;
	/**
	 * Enter times keyed by page path, filled by MSG_PAGE_IN and consumed by MSG_PAGE_ACTIVE;
	 * static, so each new processor replaces the map.
	 */
	static Map inTimes;
	ActivateServiceConnection connection;
	IEdenActivate service;
	HandlerThread handlerThread;
	int rawOffset;
	SharedPreferences preferences;
	EdenProcessor()
	{
		EdenProcessor.inTimes = new HashMap();
		handlerThread = new HandlerThread("EdenHandler");
		handlerThread.start();
		handler = new ProcessorHandler(this, handlerThread.getLooper());
		// Captured once, so a later time-zone change does not reach saved records.
		rawOffset = TimeZone.getDefault().getRawOffset();
		preferences = EdenActive.instance.getContext().getSharedPreferences(PREFERENCES_NAME, 0);
	}
	//为此页面记录计算开始时间
	final static void recordInTime(String path, long inTime)
	{
		EdenProcessor.inTimes.put(path, inTime);
	}
	final void uninitialize()
	{
		if(EdenActive.instance.isDebugMode())
			Log.i("Eden:uninitialize","The HandlerThread will quit.");
		// When reached through MSG_UNINITIALIZE this runs on the handler thread itself, which
		// stops looping after the current message.
		handlerThread.quit();
		EdenActive.onUninitialized();
	}
	//保存一个页面时间计算值
	final void saveActivePage(String path, long outTime)
	{
		Map value = new HashMap();
		// A leave with no recorded enter is dropped; removing the enter time pairs each enter with
		// at most one leave.
		if (EdenProcessor.inTimes.containsKey(path))
		{
			long inTime = (Long) EdenProcessor.inTimes.remove(path);
			value.put(KEY_IN_TIME, inTime);
			value.put(KEY_OUT_TIME, outTime);
			value.put(KEY_PATH, path);
			value.put(KEY_RAW_OFFSET, rawOffset);

			boolean needRecordFirst = false;
			// Guards the read-compare-write of the stored day, so two callers cannot both decide
			// to record a first visit for the same day.
			synchronized (this)
			{
				long latestInTime = preferences.getLong(path, NO_VALUE);
				// True when the path has no stored day or its stored day differs from the enter
				// day; e.g. stored 19000 and an enter on day 19001 records a first visit and
				// stores 19001.
				needRecordFirst = latestInTime == NO_VALUE
				|| latestInTime != NO_VALUE
				&& latestInTime != EdenProcessor.toDays(inTime);
				if (needRecordFirst)
				{
					SharedPreferences.Editor editor = preferences.edit();
					editor.putLong(path, EdenProcessor.toDays(inTime));
					editor.commit();
				}
			}

			if (needRecordFirst)
			{
				Map firstInTime = new HashMap();
				firstInTime.put(KEY_PATH, path);
				firstInTime.put(KEY_FIRST_IN, inTime);
				if (EdenActive.instance.isDebugMode())
					Log.i("Eden:active_First","firstInTime: " + inTime + "\npath: " + path);
				// Sent before the page-active record, so a day's first visit is reported ahead of
				// its duration.
				EdenActive.instance.saveActive(KEY_FIRST, firstInTime);
			}
			if (EdenActive.instance.isDebugMode())
				Log.i("Eden:active", "A new active:\ninTime: " + inTime + "\noutTime: " + outTime + "\npath: " + path + "\nrawoffset: " + rawOffset);

			EdenActive.instance.saveActive(KEY_PAGE_ACTIVE, value);
		}
	}
	final void sendUninitialize()
	{
		if (EdenActive.instance.isDebugMode())
			Log.i("Eden:uninitialize","Sending uninitialize message.");
		// Queued behind earlier page messages, which are handled before shutdown.
		Message msg = handler.obtainMessage(MSG_UNINITIALIZE);
		handler.sendMessage(msg);
	}
	//请求激活码
	final void requestToken(ITokenRequirer requirer)
	{
		// Starts with zero permits, so acquire blocks until the handler thread or the service
		// connection releases it.
		Semaphore requireSemaphore = new Semaphore(0);
		Message msg = handler.obtainMessage(MSG_TOKEN, requireSemaphore);
		handler.sendMessage(msg);
		try
		{
			// Must not run on the handler thread, which has to process the message first, nor on
			// the main thread, where Android delivers onServiceConnected.
			requireSemaphore.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			// Restores the interrupt flag and returns without notifying the requirer.
			Thread.currentThread().interrupt();
			return;
		}
		try
		{
			// Safe to read here because the semaphore confirms a binder was set; a RemoteException
			// is only printed and the requirer gets no callback.
			String token = service.getToken();
			Log.i("EdenProcessor", "token received");
			requirer.onTokenAvailable(token);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	final void sendPageIn(String page, long inTime)
	{
		Message msg = null;
		msg = handler.obtainMessage(MSG_PAGE_IN, new Pair(page, inTime));
		handler.sendMessage(msg);
	}
	final void requestActivateStatus(ITokenRequirer requirer)
	{
		Semaphore reqSemaphore = new Semaphore(0);
		// Same blocking handshake as requestToken.
		Message msg = handler.obtainMessage(MSG_ACTIVATE_STATUS, reqSemaphore);
		handler.sendMessage(msg);
		try
		{
			reqSemaphore.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return;
		}
		try
		{
			boolean activate = service.getActivateStatus();
			Log.i("EdenProcessor", "activate status: " + activate);
			requirer.onActivateResult(activate);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	final void sendPageActive(String page, long outTime)
	{
		Message msg = null;
		msg = handler.obtainMessage(MSG_PAGE_ACTIVE, new Pair(page, outTime));
		handler.sendMessage(msg);
	}
	final void requestRecommendChannel(ITokenRequirer requirer)
	{
		Semaphore reqSemaphore = new Semaphore(0);
		Message msg = handler.obtainMessage(MSG_RECOMMEND, reqSemaphore);
		handler.sendMessage(msg);

		try
		{
			reqSemaphore.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return;
		}
		try
		{
			String recommend = service.getRecommendChannel();
			Log.i("EdenProcessor", "recommend: " + recommend);
			requirer.onRecommendAvailable(recommend);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}

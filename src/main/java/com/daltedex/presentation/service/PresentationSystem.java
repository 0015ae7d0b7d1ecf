/*
 * Serves as the process-wide hub that connects configuration loading and updating, toast lookup,
 * per-toast history and third-party push registration. init builds the singleton and its helpers
 * once, and each later call only replaces the context. Remote drivers are injected afterwards
 * through setters, and nativeHooked holds back updates and push binding until the action driver,
 * native app info and context are all present. Toast events from PresentAction arrive through the
 * IActionListener methods, which find the toast by feature id in the current Presentations set and
 * pass the event to the toast or its action. Several methods only send broadcasts limited to this
 * app's package so that other components can react.
 */
package com.daltedex.presentation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.daltedex.noah.ararat.AraratData;
import com.daltedex.noah.ararat.DataChannel;
import com.daltedex.noah.presentation.ararat.AraratAssist;
import com.daltedex.noah.presentation.ararat.PresentationAraratData;
import com.daltedex.noah.presentation.ararat.PresentationConfAraratData;
import com.daltedex.noah.presentation.pigeon.GcmPigeonRequest;
import com.daltedex.noah.presentation.pigeon.PigeonDelivery;
import com.daltedex.noah.presentation.pigeon.PigeonRegistration;
import com.daltedex.noah.presentation.pigeon.XingePigeonRequest;
import com.daltedex.presentation.sdk.IActionDriverRemote;
import com.daltedex.presentation.sdk.IMessageDriverRemote;
import com.daltedex.presentation.sdk.INativeAppInfoRemote;
import com.daltedex.presentation.sdk.utils.MD5Util;
import com.daltedex.presentation.service.action.PresentAction;
import com.daltedex.presentation.service.config.PresentConfigLoader;
import com.daltedex.presentation.service.config.PresentConfigParser;
import com.daltedex.presentation.service.config.PresentConfigUpdater;
import com.daltedex.presentation.service.history.PresentHistoryManager;
import com.daltedex.presentation.service.history.PresentStatisticUploader;
import com.daltedex.presentation.service.toast.ExtensionStaticToast;
import com.daltedex.presentation.service.toast.PresentToast;
import com.daltedex.presentation.service.toast.PresentToastFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tencent.android.tpush.XGPushManager;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class PresentationSystem implements PresentAction.IActionListener
{
	public static String tag = "PresentationSystem";
	/**
	 * Gates all the verbose logging in this class; it is off by default.
	 */
	public static boolean DUMPINFO = false;
	/**
	 * 3,600,000 ms; also the default interval for the update alarm.
	 */
	public static final long HOUR_MILLIS = 60 * 60 * 1000;
	public static final long DAY_MILLIS = 24 * HOUR_MILLIS;
	
    /**
     * volatile so that the unlocked first check in init sees the reference written inside the
     * synchronized block.
     */
    private static volatile PresentationSystem sInstance = null;
    
    /**
     * These push and server settings are static, so they can be set whether or not init has run.
     */
    private static String sServerUrl = null;
    private static boolean sGCMServiceOn = false;
    private static boolean sXingeServiceOn = false;
    
    private Context mContext = null;
    private IActionDriverRemote mActionDriver = null;
    private INativeAppInfoRemote mNativeAppInfo = null;
    private IMessageDriverRemote mMessageDriver = null;
    private PresentationAraratData mAraratData = null;
    
    private Presentations mPresents = null;
    private PresentHistoryManager mPresentHistories = null;
    private PresentStatisticUploader mPresentStatisticUploader = null;
    private PresentConfigUpdater mUpdater = null;
    private PresentConfigLoader mLoader = null;
    private PigeonDelivery mDelivery = null;
    
    /**
     * Registered at most once, by startListenNetworkChanges, which checks mIsListeningNetwork.
     */
    private PresentationServiceReceiver mReceiver = new PresentationServiceReceiver();
    private boolean mIsListeningNetwork = false;
    
    /**
     * Holds the most recent clean type: actionPerformed writes it for each showing toast,
     * setCleanType writes it directly and clickException sets it to -1.
     */
    private int mCleanType = 10;

    private PresentationSystem(Context context)
    {
    }
    
    /**
     * Double-checked locking ensures the helpers, DataChannel and PigeonRegistration are
     * initialized only once, even when several threads race on the first call.
     */
    public static void init(Context context)
    {
    	if (sInstance == null)
    	{
    		synchronized (PresentationSystem.class)
    		{
    			if (sInstance == null)
    			{
		    		sInstance = new PresentationSystem(context);
		    		sInstance.setContext(context);
		    		sInstance.mPresentHistories = new PresentHistoryManager(context);
		    		sInstance.mPresentStatisticUploader = new PresentStatisticUploader();
		    		sInstance.mUpdater = new PresentConfigUpdater();
		    		sInstance.mLoader = new PresentConfigLoader();
		    		sInstance.mDelivery = new PigeonDelivery();
		    		
		    		DataChannel.initialize(new AraratAssist());
		    		sInstance.mAraratData = new PresentationAraratData();
		    		
		    		PigeonRegistration.initialize();
    			}
    		}
    	}
    	// This runs on every call, not only the first, so the context from the most recent caller
    	// replaces the earlier one.
    	sInstance.setContext(context);
    }
    
    /**
     * Returns null until init has been called.
     */
    public static PresentationSystem getInstance()
    {
        return sInstance;
    }
    
    
    /**
     * Registers a fresh configuration data object and the shared mAraratData created in init. init
     * must run first, otherwise mAraratData is still null.
     */
    public void startRegisterDataChannel()
    {
    	DataChannel.getInstance().register(new PresentationConfAraratData());
    	DataChannel.getInstance().register(sInstance.mAraratData);
    }
    
    public static void setServer(String serverUrl)
    {
    	sServerUrl = serverUrl;
    }
    
    public static void setGCMServiceOn(boolean isOn)
    {
    	sGCMServiceOn = isOn;
    }
    
    public static boolean getGCMServiceOn()
    {
    	return sGCMServiceOn;
    }
    
    public static void setXingeServiceOn(boolean isOn)
    {
    	sXingeServiceOn = isOn;
    }
    
    public static boolean getXingeServiceOn()
    {
    	return sXingeServiceOn;
    }
    
    public static String getServer()
    {
    	return sServerUrl;
    }

    public void loadlocalConfig()
    {
        mLoader.load();
    }
    
    public void broadcast()
    {
    	mLoader.broadcast();
    }
    
    public String getCurrentConfig()
    {
    	return mAraratData.getCurrentResult();
    }
    
    public void rollBackConfig()
    {
    	mAraratData.rollBack();
    }
    
    /**
     * Runs the data channel straight after clearing so that the emptied data is processed at once
     * rather than on the next run.
     */
    public void clearAllPresentations()
    {
    	mAraratData.clearAllData();
    	DataChannel.getInstance().runDataChannel(mAraratData);
    }

    public void setPresentations(Presentations presents)
    {
        mPresents = presents;
    }
    
    public Presentations getPresentations()
    {
    	return mPresents;
    }
    
    public void setContext(Context context)
    {
    	mContext = context;
    }
    
    public Context getContext()
    {
    	return mContext;
    }
    
    public void setNativeAppInfo(INativeAppInfoRemote nativeAppInfo)
    {
    	mNativeAppInfo = nativeAppInfo;
    }
    
    public INativeAppInfoRemote getNativeAppInfo()
    {
    	return mNativeAppInfo;
    }
    
    public void setActionDriver(IActionDriverRemote actionDriver)
    {
        mActionDriver = actionDriver;
    }
    
    public IActionDriverRemote getActionDriver()
    {
    	return mActionDriver;
    }
    
    public void setMessageDriver(IMessageDriverRemote messageDriver)
    {
        mMessageDriver = messageDriver;
    }
    
    public IMessageDriverRemote getMessageDriver()
    {
    	return mMessageDriver;
    }

    /**
     * Returns null for an unknown package instead of throwing. GET_UNINSTALLED_PACKAGES also
     * matches packages that were uninstalled but kept their data directory.
     */
    public PackageInfo getPackageInfo(String packageName)
    {
        PackageInfo pInfo = null;
        PackageManager pManager = mContext.getApplicationContext().getPackageManager();

        try
        {
            pInfo = pManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            pInfo = null;
        }

        return pInfo;
    }

    public PresentHistoryManager getHistoryManager()
    {
        return mPresentHistories;
    }
    
    public PigeonDelivery getPigeonDelivery() {
		return mDelivery;
	}
    
    public PresentStatisticUploader getPresentStatisticUploader() {
		return mPresentStatisticUploader;
	}
    
    /**
     * Returns null when no presentations are loaded or when no toast has that feature id.
     */
    public PresentToast getToastByFeatureId(String fid) {
        return (getPresentations() != null ? getPresentations().findByFeatureId(fid) : null);
    }

    @Override
    public void clicked(String fid, boolean hightlight)
    {
    	PresentToast pt = getToastByFeatureId(fid);
    	if (pt != null)
    	{
    		PresentAction pa = pt.getAction();
    		if (pa != null)
    		{
    			pa.onClick(pt, hightlight);
    		}
    	}
    }
    
    @Override
    public void shown(String fid)
    {
    	if (DUMPINFO)
    	{
    		Log.i(tag, "shown toast: " + fid);
    	}
    	PresentToast pt = getToastByFeatureId(fid);
    	if (pt != null)
    	{
    		pt.onToastShown();
    	}
    }

	@Override
	public void closed(String fid)
    {
		if (DUMPINFO)
    		Log.i("PresentationSystem", "closed toast: " + fid);
		PresentToast pt = getToastByFeatureId(fid);
		if (pt != null)
		{
			pt.onToastCleared(PresentToast.CLEAN_TYPE_CLOSED);
		}
    }

	@Override
	public void cleaned(String fid)
	{
		if (DUMPINFO)
    		Log.i("PresentationSystem", "cleaned toast: " + fid);

		PresentToast pt = getToastByFeatureId(fid);
		if (pt != null)
		{
			pt.onToastCleared(PresentToast.CLEAN_TYPE_CLEANED);
		}
	}
	
	/**
	 * Not part of the listener interface; passes the package name to the matching toast.
	 */
	public void forbidden(String fid, String packagename)
	{
		PresentToast pt = getToastByFeatureId(fid);
		if (pt != null)
		{
			pt.onToastForbidden(packagename);
		}
	}

	@Override
	public void actionPerformed(int actionType, String... params)
	{
		if (mPresents != null)
		{
	    	List<PresentToast> presents = mPresents.getMeetActionToasts(actionType, params);
    		// getMeetActionToasts may return null, which means there is nothing to process.
    		if (presents == null)
    			return;
			for (PresentToast pt : presents)
            {
				pt.addStatisticItem(actionType);
				if (pt.isShowing())
                {
                    // The clean type depends on the action. mCleanType is overwritten for each
                    // showing toast, so after the loop it holds the value for the last one.
                    mCleanType = pt.getCleanType(actionType);
                    if (pt.clearRuleSupported(2) && mCleanType == PresentToast.CLEAN_TYPE_BY_ACTION)
                    {
                        try
                        {
                            // Without an action driver the toast stays open, but the statistic and
                            // the action steps below still run.
                            if (null != mActionDriver)
                            {
                                mActionDriver.close(pt.getId());
                            }
                        }
                        catch (RemoteException e)
                        {
                        	e.printStackTrace();
                        }
                    }

                    if (pt.getAction() != null)
                    {
                        if (pt.clearRuleSupported(1) && mCleanType == pt.getAction().cleanAcknowledge)
                        {
                            try
                            {
                                if (null != mActionDriver)
                                {
                                    mActionDriver.close(pt.getId());
                                }
                            }
                            catch (RemoteException e)
                            {
                            	e.printStackTrace();
                            }
                        }
                        // The next action is chained and its status saved whether or not a close
                        // was sent above.
                        pt.getAction().autoPerformNextAction(actionType, params);
                        pt.getAction().saveActionStatus(pt.getId(), actionType, params);
                    }
                }
            }
		}
	}
	
	@Override
	public void clickException(PresentToast pt)
	{
	    mCleanType = -1;
	    try
	    {
            mActionDriver.close(pt.getId());
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
	}
	
	public void setCleanType(int cleanType)
	{
	    this.mCleanType = cleanType;
	}

	/**
	 * The message driver is not part of this check; the push methods test it separately.
	 */
	public boolean nativeHooked()
	{
		return mActionDriver != null && mNativeAppInfo != null && mContext != null;
	}
	
	/**
	 * Like updateWithDelay and forceUpdate, this does nothing at all until nativeHooked is true.
	 */
	public void update()
	{
		if (nativeHooked())
		{
			mUpdater.update();
		}
	}
	
	public void updateWithDelay()
	{
		if (nativeHooked())
		{
			mUpdater.updateWithDelay();
		}
	}
	
	public void forceUpdate(int delay)
	{
		if (nativeHooked())
		{
			mUpdater.forceUpdate(delay);
		}
	}
	
	public void prepareContent(String toastId)
	{
	    mLoader.prepare(toastId);
	}
	
	public void sortPresentation()
	{
	    mLoader.sort();
	}

	/**
	 * setPackage limits the broadcast to receivers inside this app's own package.
	 */
	public void onMessageReady()
	{
	    Intent it = new Intent();
	    it.setAction("com.daltedex.presentation.action.MESSAGE_READY");
	    it.setPackage(mContext.getPackageName());
	    if (DUMPINFO)
	    {
	        Log.i("presentdev", "send broadcast MESSAGE READY");
	    }
	    mContext.sendBroadcast(it);
	}
	
	public void startListenNetworkChanges()
	{
		// Needs an application context to register the receiver, so it returns quietly without
		// one.
		if (mContext == null || mContext.getApplicationContext() == null)
			return;
		
		if (!mIsListeningNetwork)
		{
			try
			{
				mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			}
			catch (SecurityException e)
			{
			   // Permission not granted; continue without the receiver
			}
			// The flag is set even when registration threw SecurityException, so later calls do
			// not try again.
			mIsListeningNetwork = true;
		}
	}
	
	/**
	 * Schedules the repeating update broadcast. The interval starts at one hour and is replaced
	 * only by a positive value from the native side. For example, 7,200,000 is used as is and logs
	 * hours=2, while 0, a negative value or a RemoteException keeps 3,600,000.
	 */
	public void setUpdateAlarm()
	{
		if (mContext != null)
		{
			AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			long interval = HOUR_MILLIS;
			if (mNativeAppInfo != null)
			{
				try
				{
					long temp = mNativeAppInfo.getUpdateCheckInterval(); 
					if (temp > 0)
					{
						interval = temp;
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
			if (DUMPINFO)
			{
				Log.e("Presentation", "presentation check interval hours=" + interval/HOUR_MILLIS);
				Log.i(tag, "setUpdateAlarm interval to " + interval);
			}
			// RTC alarms do not wake the device. A trigger time of 0 is already past, so the first
			// delivery comes as soon as the system allows. Calling this again with the same
			// PendingIntent replaces the earlier alarm instead of adding a second one.
			am.setInexactRepeating(AlarmManager.RTC, 0, interval, getAutoUpdatePending()); 
		}
	}
	
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call, which
	 * lets setUpdateAlarm replace its earlier alarm.
	 */
	private PendingIntent getAutoUpdatePending()
	{
		Intent intent = new Intent("com.daltedex.presentation.action.CONFIG_UPDATE");
		intent.setPackage(mContext.getPackageName());
		
		return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
	}
	
	/**
	 * Returns null when no presentations are loaded, cls is null, or the factory reports that the
	 * class should stay quiet.
	 */
	public PresentToast getPresentToast(Class<? extends PresentToast> cls, String functionName)
	{
		PresentToast p = null;
	    if (mPresents != null && cls != null && !PresentToastFactory.needQuiet(cls))
	    {
	        p = mPresents.find(cls, functionName);
	    }
	    return p;
	}
	
	/**
	 * Has the same null cases as getPresentToast but returns every match.
	 */
	public List<PresentToast> getPresentToastList(Class<? extends PresentToast> cls, String functionName)
	{
		List<PresentToast> p = null;
	    if (mPresents != null && cls != null && !PresentToastFactory.needQuiet(cls))
	    {
	        p = mPresents.findList(cls, functionName);
	    }
	    return p;
	}

	/**
	 * These history methods read and write per-toast settings keyed by toast id in
	 * PresentHistoryManager.
	 */
	public void clearFeatureSetting(String toastId)
	{
		mPresentHistories.clearFeatureSetting(toastId);
	}

	public void reset(String toastId)
	{
		mPresentHistories.resetFeatureSetting(toastId);
	}
	
	public int getPresentTimes(String toastId)
	{
		return mPresentHistories.getFeatureSettingInt(toastId, PresentHistoryManager.ALREADY_PRESNET_TIMES);
	}
	
	public String getPresentImagePath(String toastId)
	{
		return mPresentHistories.getFeatureSettingString(toastId, PresentHistoryManager.IMAGE_PATH);
	}
	
	public String getDownloadFilePath(String toastId)
	{
		return mPresentHistories.getFeatureSettingString(toastId, PresentHistoryManager.FILE_PATH);
	}
	
	public void setNotShowAgain(String toastId, boolean flag)
	{
		mPresentHistories.setFeatureSetting(toastId, PresentHistoryManager.IS_CLEAR, flag);
	}
	
	/**
	 * Requests an auth token through a package-scoped broadcast. startThirdpartyPushService sends
	 * it when no local token is stored.
	 */
	public void needAuthToken()
    {
        Intent it = new Intent();
        it.setAction("com.daltedex.presentation.action.NEED_TOKEN");
        it.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(it);
        if (DUMPINFO)
        {
            Log.d("presentdev", "PresentUpdater Send NEEN_TOKEN");
        }
    }
	
	/**
	 * The present_id extra is added only for a non-empty id, so receivers must handle a broadcast
	 * without it. The two methods below follow the same pattern.
	 */
	public void checkStatusToast(String toastId)
	{
		Intent it = new Intent();
        it.setAction("com.daltedex.presentation.action.CHECK_STATUS_TOAST");
        it.setPackage(mContext.getPackageName());
        if (!TextUtils.isEmpty(toastId))
        {
        	it.putExtra("present_id", toastId);
        }
        mContext.sendBroadcast(it);
        if (DUMPINFO)
        {
            Log.d("presentdev", "PresentUpdater Send CHECK_STATUS_TOAST");            
        }
	}
	
	public void checkDummyToast(String toastId)
    {
        Intent it = new Intent();
        it.setAction("com.daltedex.presentation.action.CHECK_DUMMY_TOAST");
        it.setPackage(mContext.getPackageName());
        if (!TextUtils.isEmpty(toastId))
        {
            it.putExtra("present_id", toastId);
        }
        mContext.sendBroadcast(it);
        if (DUMPINFO)
        {
            Log.d("presentdev", "PresentUpdater Send CHECK_DUMMY_TOAST");            
        }
    }
	
	public void checkShortcutToast(String toastId)
	{
		Intent it = new Intent();
        it.setAction("com.daltedex.presentation.action.CHECK_DESKTOP_SHORTCUT_TOAST");
        it.setPackage(mContext.getPackageName());
        if (!TextUtils.isEmpty(toastId))
        {
        	it.putExtra("present_id", toastId);
        }
        mContext.sendBroadcast(it);
        if (DUMPINFO)
        {
            Log.d("presentdev", "PresentUpdater Send CHECK_SHORTCUT_TOAST");            
        }
	}
	
	/**
	 * Returns false only for an unknown id. executeToast itself always returns true.
	 */
	public boolean executeToastById(String presentId)
	{
		PresentToast pt = getToastByFeatureId(presentId);
		if (pt == null)
			return false;
		
		return executeToast(pt);
	}
	
	/**
	 * Marks the toast as shown before the non-highlight click, so it is handled like a toast that
	 * was displayed and then clicked.
	 */
	private boolean executeToast(PresentToast pt)
	{
		pt.onToastShown();
		
		PresentAction pa = pt.getAction();
		if (pa != null)
		{
			pa.onClick(pt, false);
		}
		
		return true;
	}
	
	/**
	 * Any parse exception, and any empty result, becomes null, so callers only check for null.
	 * Null or empty input also gives null without parsing.
	 */
	private List<PresentToast> generateToasts(String xmlToasts)
	{
	    List<PresentToast> ret = null;
		if (!TextUtils.isEmpty(xmlToasts)) {
		    try {
		        PresentConfigParser parser = new PresentConfigParser();
		        ret = parser.parse(xmlToasts);
		    } catch (IOException | XmlPullParserException e) {
		    	ret = null;
		    } catch (Exception e) {
		    	ret = null;
		    }
		    if (ret == null || ret.isEmpty()) {
		    	ret = null;
		    }
		}
		
		return ret;
	}
	
	/**
	 * Returns false when the XML yields no toasts or no presentations are loaded yet. Otherwise it
	 * adds the toasts and re-sorts the whole set.
	 */
	public boolean addToast(String xmlToasts)
	{
		List<PresentToast> toastList = generateToasts(xmlToasts);
		if (toastList != null)
		{
		    if (mPresents != null)
		    {
                mPresents.addDynamicToasts(toastList);
                mPresents.sort();
                return true;
		    }
		}
	    return false;
	}
	
	public void removeToast(String presentId)
	{
		if (mPresents != null)
		{
			mPresents.removeDynamicToast(presentId);
		}
	}
	
	/**
	 * Same as getPresentToastList with the class fixed to ExtensionStaticToast.
	 */
	public List<PresentToast> getExtensionStaticToasts(String functionName)
	{
		List<PresentToast> p = null;
	    if (mPresents != null && !PresentToastFactory.needQuiet(ExtensionStaticToast.class))
	    {
	        p = mPresents.findList(ExtensionStaticToast.class, functionName);
	    }
	    return p;
	}
	
	/**
	 * Reads through the singleton, which is this instance whenever init created it.
	 */
	public AraratData getCurrentAraratData() {
		PresentationSystem system = getInstance();
		return system.mAraratData;
	}
	
	/**
	 * Without a stored token, neither push service starts and a token request is broadcast. With a
	 * token, each service that has been switched on is started.
	 */
	public void startThirdpartyPushService() {
		if (DUMPINFO) {
			Log.i("pushdev", "start thirdparty service");
		}
		String token = mPresentHistories.getLocalUserToken();
		if (TextUtils.isEmpty(token)) {
			needAuthToken();
		}
		else {
			if (sGCMServiceOn) {
				startGCMService();
			}
			if (sXingeServiceOn) {
				startXGService();
			}
		}
	}
	
	/**
	 * Stops only the services whose static switch is on, and does not look at the token.
	 */
	public void stopThirdpartyPushService() {
		if (sGCMServiceOn) {
			stopGCMService();
		}
		if (sXingeServiceOn) {
			stopXGService();
		}
	}
	
	/**
	 * Any result other than SUCCESS counts as unsupported, including states the user could
	 * resolve.
	 */
	private boolean checkPlayServices() {
	    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
	    int result = googleAPI.isGooglePlayServicesAvailable(mContext);
	    if (result != ConnectionResult.SUCCESS) {
	    	if (DUMPINFO) {
	    		Log.i("pushdev", "This device is not supported.");
	    	}
	        return false;
	    }
	    if (DUMPINFO) {
    		Log.i("pushdev", "This device is supported google play service.");
    	}
	    return true;
	}
	
	/**
	 * Starts the instance-ID listener, the push listener and the registration service in that
	 * order, and only when Play services are available.
	 */
	private void startGCMService() {
		if (checkPlayServices()) {
			if (DUMPINFO) {
				Log.i("pushdev", "Start Gcm Service");
			}
	        Intent gcmInstListenerIt = new Intent(mContext, GcmInstanceIDListenerService.class);
	        mContext.startService(gcmInstListenerIt);
	        Intent pushListenerIt = new Intent(mContext, GcmPushListenerService.class);
	        mContext.startService(pushListenerIt);
	        Intent registrationIt = new Intent(mContext, RegistrationIntentService.class);
	        mContext.startService(registrationIt);
	    }
	}
	
	/**
	 * Stopping is also gated on Play services being available.
	 */
	private void stopGCMService() {
		if (checkPlayServices()) {
			if (DUMPINFO) {
				Log.i("pushdev", "Start Gcm Service");
			}
	        Intent gcmInstListenerIt = new Intent(mContext, GcmInstanceIDListenerService.class);
	        mContext.stopService(gcmInstListenerIt);
	        Intent pushListenerIt = new Intent(mContext, GcmPushListenerService.class);
	        mContext.stopService(pushListenerIt);
	        Intent registrationIt = new Intent(mContext, RegistrationIntentService.class);
	        mContext.stopService(registrationIt);
	    }
	}
	
	/**
	 * Registers under the MD5 digest of the stored token and does nothing when there is no token.
	 */
	private void startXGService() {
		String token = mPresentHistories.getLocalUserToken();
		if (!TextUtils.isEmpty(token)) {
			String account = MD5Util.getMD5(token);
			if (DUMPINFO) {
				Log.i("pushdev", "account = " + account);
			}
			
			if (DUMPINFO) {
				Log.i("pushdev", "XGPushManager registerPush");
			}
			XGPushManager.registerPush(mContext, account);
		}
	}
	
	private void stopXGService() {
		XGPushManager.unregisterPush(mContext);
	}
	
	public void setAuthToken(String userToken) {
		mPresentHistories.setLocalUserToken(userToken);
	}
	
	/**
	 * This and the three getters below return null when the remote call throws RemoteException.
	 */
	public String getDefaultSenderId() {
		String result = null;
		try {
			result = mMessageDriver.getDefaultSenderId();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getGoogleAppId() {
		String result = null;
		try {
			result = mMessageDriver.getGoogleAppId();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getAccessId() {
		String result = null;
		try {
			result = mMessageDriver.getAccessId();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public List<String> getRegisterServiceIds() {
		List<String> serviceIds = null;
		try {
			serviceIds = mMessageDriver.registerServiceIds();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return serviceIds;
	}
	
	/**
	 * The token is saved first, so the GCM bind and the Xinge re-registration read the new one.
	 * Clearing the stored GCM result means checkUploadStatus treats GCM as not yet sent until
	 * something records success. Xinge is unregistered and then registered again under the new
	 * token's digest.
	 */
	public void onUserTokenUpdated(String newUserToken) {
		if (DUMPINFO) {
			Log.i("pushdev", "on user token updated");
		}
		setAuthToken(newUserToken);
		if (nativeHooked() && mMessageDriver != null) {
			if (sGCMServiceOn) {
				mPresentHistories.setSendToServerResult("GCM", false);
				GcmPigeonRequest bindRequest = new GcmPigeonRequest("bind");
				PigeonRegistration.getInstance().runRegistration(bindRequest);
			}
			if (sXingeServiceOn) {
				stopXGService();
				startXGService();
			}
		}
	}
	
	/**
	 * Re-sends a bind for each enabled service whose stored send result is false. Both services
	 * can be retried in one call.
	 */
	public void checkUploadStatus() {
		if (nativeHooked() && mMessageDriver != null) {
			if (sGCMServiceOn && !mPresentHistories.getSendToServerResult("GCM")) {
				GcmPigeonRequest bindRequest = new GcmPigeonRequest("bind");
				PigeonRegistration.getInstance().runRegistration(bindRequest);
			}
			if (sXingeServiceOn && !mPresentHistories.getSendToServerResult("XINGE")) {
				XingePigeonRequest bindRequest = new XingePigeonRequest("bind");
				PigeonRegistration.getInstance().runRegistration(bindRequest);
			}
		}
	}
	
	/**
	 * Returns false when no native app info is set or the remote call fails.
	 */
	public boolean canCreateDesktopshortcut() {
		boolean result = false;
		if (mNativeAppInfo != null) {
			try {
				result = mNativeAppInfo.canCreateDesktopshortcut();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}

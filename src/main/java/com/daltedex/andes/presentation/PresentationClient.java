/*
 * Holds the single app-wide link to the presentation SDK: initPresentation stores the application
 * context, creates the instance once and hands the SDK this app's action driver and app info.
 * Callers then report toast and web page events through thin wrappers, read toast data back, and
 * register toolbar listeners that the action driver's close refreshes. Work that needs a connected
 * service goes through addMessageReadyTask, which runs it now or queues it until onMessageReady.
 * getInstance throws until initPresentation has run.
 */
package com.daltedex.andes.presentation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.presentation.sdk.IActionDriver;
import com.daltedex.presentation.sdk.INativeAppInfo;
import com.daltedex.presentation.sdk.PresentationManager;
import com.daltedex.presentation.service.toast.DummyToast;
import com.daltedex.presentation.service.toast.StatusbarToast;
import com.daltedex.presentation.service.toast.ToolbarToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

@SuppressWarnings("unused")
public class PresentationClient {
    private static final String TAG = "PresentationClient";

    private static Context sContext = null;
    /**
     * volatile, so the double-checked creation in initPresentation publishes a fully built
     * instance to other threads.
     */
    private static volatile PresentationClient sInst = null;

    /**
     * Can be called more than once: the context is reassigned and setupManager runs on every call,
     * while the instance is created only the first time. On that first call setupManager runs
     * twice, once in the constructor and once here.
     */
    public static void initPresentation() {
        sContext = TPApplication.getAppContext();
        if (sInst == null) {
            synchronized (PresentationClient.class) {
                if (sInst == null) {
                    sInst = new PresentationClient();
                }
            }
        }
        sInst.setupManager();
    }

    public static boolean isInitialized() {
        return sInst != null;
    }

    /**
     * Needs both the local instance and a connected SDK service; addMessageReadyTask uses this to
     * decide whether to run a task at once.
     */
    public static boolean isWorking() {
        return isInitialized() && PresentationManager.isServiceConnnected();
    }

    public static PresentationClient getInstance() {
        if (isInitialized()) return sInst;
        throw new IllegalStateException("PresentationClient not initialized.");
    }

    /**
     * Package-private; the action driver uses it for every Intent it starts or sends, and it is
     * null before initPresentation.
     */
    static Context getContext() {
        return sContext;
    }

    private SharedPreferences mSP;
    private boolean mIsReady;
    /**
     * Tasks waiting for onMessageReady, run in the order they were added.
     */
    private ArrayList<Runnable> mTaskList;
    /**
     * A set, so adding the same listener twice registers it once.
     */
    private HashSet<IToolbarInterface> mToolbarSet;
    INativeAppInfo mAppInfo;
    IActionDriver mActionDriver;

    /**
     * Runs only from initPresentation after sContext is set, which getContext relies on here. The
     * auth token goes to the SDK before setupManager starts work, and the driver and app info must
     * exist before that call because they are passed to startWork.
     */
    private PresentationClient() {
        TLog.i(TAG, "Create PresentationClient!");
        PresentationManager.enableDebugMode();

        mIsReady = false;
        mTaskList = new ArrayList<Runnable>();
        mToolbarSet = new HashSet<IToolbarInterface>();
        mSP = getContext().getSharedPreferences("presentation_client", 0);

        PresentationManager.setAuthToken(PrefEssentialUtil.getAuthToken());

        mActionDriver = new PresentationActionDriver();
        mAppInfo = new PresentationNativeAppInfo();
        setupManager();

        // ask for the log upload
        Intent intent = new Intent("com.daltedex.walkietalkie.action.UPLOAD_LOG");
        // Limited to this app's package, so only its own receivers get the log upload request.
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    public void setupManager(){
        // this needs to be called on every app startup.
        PresentationManager.initialize(sContext);
        PresentationManager.startWork(mAppInfo, mActionDriver);
    }

    public void onUserTokenUpdated() {
        PresentationManager.onUserTokenUpdated(PrefEssentialUtil.getAuthToken());
    }

    public void addToolbarInterface(IToolbarInterface i) {
        mToolbarSet.add(i);
    }

    public void removeToolbarInterface(IToolbarInterface i) {
        mToolbarSet.remove(i);
    }

    // notify every registered toolbar interface
    public void updateToolbarToast() {
        for (IToolbarInterface i : mToolbarSet)
            i.update();
    }

    /**
     * When the service is connected the task runs at once on the caller's thread; otherwise it is
     * queued and setupManager is called again, and the task waits for onMessageReady.
     */
    public void addMessageReadyTask(Runnable t) {
        if (isWorking()) t.run();
        else {
            mTaskList.add(t);
            setupManager();
        }
    }

    /**
     * Runs queued tasks in order, then empties the queue so none runs a second time.
     */
    public void onMessageReady() {
        mIsReady = true;
        for (Runnable t : mTaskList) t.run();
        mTaskList.clear();
    }

    //==================================================================================================================

    public String getToastType(String id) {
        return PresentationManager.getToastType(id);
    }

    public StatusbarToast getStatusbarToast() {
        return PresentationManager.getStatusbarToast();
    }

    public DummyToast getDummyToast() {
        return PresentationManager.getDummyToast();
    }

    /**
     * used to get all toolbar toasts
     */
    public ArrayList<ToolbarToast> getToolbarToastList() {
        // Sorts a copy of the SDK's list ascending by show index, so the SDK's own list keeps its
        // order; e.g. indexes 3, 1, 2 come back as 1, 2, 3.
        ArrayList<ToolbarToast> list = new ArrayList<ToolbarToast>(PresentationManager.getToolbarToastList());
        if (list == null) list = new ArrayList<ToolbarToast>();
        else {
            Comparator<ToolbarToast> cmp = new Comparator<ToolbarToast>() {
                @Override
                public int compare(ToolbarToast o1, ToolbarToast o2) {
                    return o1.getShowIndex() - o2.getShowIndex();
                }
            };
            Collections.sort(list, cmp);
        }
        return list;
    }

    public void showToast(String id) {
        PresentationManager.shown(id);
    }

    public void clickToast(String id) {
        PresentationManager.clicked(id);
    }

    public void closeToast(String id) {
        PresentationManager.closed(id);
    }

    public void cleanToast(String id) {
        PresentationManager.cleaned(id);
    }

    public void onHostAppClosed() {
        PresentationManager.hostAppClosed();
    }

    public void webPageLoaded(String url) {
        PresentationManager.webPageLoaded(url);
    }

    public void webPageOpened(String url) {
        PresentationManager.webPageOpened(url);
    }

    public boolean isToastExisting(String type) {
        return PresentationManager.isToastExists(type);
    }

    public SharedPreferences getStatusSP() {
        return mSP;
    }

    //==================================================================================================================

    public interface IToolbarInterface {
        public void update();
    }

}

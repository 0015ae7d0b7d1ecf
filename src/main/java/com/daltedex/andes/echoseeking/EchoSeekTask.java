/*
 * Runs one echo-seek search off the main thread and reports it to a listener. doInBackground takes
 * the last known location and asks the server for matches near it, passing params[0] as the id.
 * onPostExecute logs the results, turns a null array into FAILED and any other array into SUCCESS,
 * then calls onEchoSeekCompleted.
 */
package com.daltedex.andes.echoseeking;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.LocationUtil;

public class EchoSeekTask extends AsyncTask<Integer, Integer, EchoSeekResult[]>
{
    private final static String TAG = "EchoSeekTask";

    private final IEchoSeekResultListener mEchoSeekResultListener;

    public EchoSeekTask(IEchoSeekResultListener echoSeekResultListener)
    {
        mEchoSeekResultListener = echoSeekResultListener;
    }

    @Override
    protected EchoSeekResult[] doInBackground(Integer[] params)
    {
        // Stays null unless the GPS provider is enabled, so with GPS off no network call is made
        // and the listener receives FAILED.
        EchoSeekResult[] resultList = null;
        LocationManager locationManager = (LocationManager)TPApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            // 正在使用 GPS 定位寻人
            Location location = LocationUtil.getBestLastKnownLocation();
            if (location != null)
            {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // params[0] is read here and in the fallback below, so execute must be given at
                // least one Integer.
                TLog.d(TAG, String.format("echoSeekingByLocation: latitude=[%s], longitude=[%s], id=[%d]", latitude, longitude, params[0]));
                resultList = NetEngine.getInst().echoSeekingByLocation(latitude, longitude, params[0]);
            }
            else
            {
                // 当做不能定位时的处理方式
                TLog.w(TAG, "echoSeekingByLocation: location is null");
                // With GPS on but no known fix, the search still runs with coordinates 0, 0.
                resultList = NetEngine.getInst().echoSeekingByLocation(0, 0, params[0]);
            }
        }

        return resultList;
    }

    @Override
    protected void onPostExecute(EchoSeekResult[] resultList)
    {
        super.onPostExecute(resultList);

        if (resultList != null)
        {
            for (EchoSeekResult result : resultList)
            {
                TLog.d(TAG, "echoSeekingByLocation: result = " + result);
            }
        }

        // An empty array counts as SUCCESS; only a null array becomes FAILED, and TIMEOUT is never
        // produced here.
        if (mEchoSeekResultListener != null)
        {
            IEchoSeekResultListener.EchoSeekMatchResult matchResult = IEchoSeekResultListener.EchoSeekMatchResult.SUCCESS;
            if (resultList == null)
            {
                matchResult = IEchoSeekResultListener.EchoSeekMatchResult.FAILED;
            }
            mEchoSeekResultListener.onEchoSeekCompleted(matchResult, resultList);
        }
    }
}

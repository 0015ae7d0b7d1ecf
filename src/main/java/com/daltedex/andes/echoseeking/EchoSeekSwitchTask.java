/*
 * Sends the echo-seek on/off choice to the server as a daily time window and, once the task
 * finishes, stores the choice in preferences.
 */
package com.daltedex.andes.echoseeking;

import android.os.AsyncTask;

import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.utils.PrefUtil;

public class EchoSeekSwitchTask extends AsyncTask<Integer, Integer, Integer>
{
    private static final String TAG = "EchoSeekSwitchTask";

    private final boolean mIsTurnOnEchoSeekFeature;

    public EchoSeekSwitchTask(boolean isTurnOnEchoSeekFeature)
    {
        mIsTurnOnEchoSeekFeature = isTurnOnEchoSeekFeature;
    }

    @Override
    protected Integer doInBackground(Integer... params)
    {
        // Turning on asks for the whole day, 00:00 to 24:00; turning off sends empty start and end
        // times. The role list sent is empty either way.
        String startTime = "", endTime = "";
        if (mIsTurnOnEchoSeekFeature)
        {
            // 打开回声寻人模式
            startTime = "00:00";
            endTime = "24:00";
        }
        else
        {
            // 关闭回声寻人模式
            startTime = "";
            endTime = "";
        }

        String[] roles = new String[0];
        return NetEngine.getInst().pushTalkSetRole(startTime, endTime, roles);
    }

    /**
     * Saves the requested state under ECHO_SETTING without looking at the result returned by the
     * server call.
     */
    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);

        PrefUtil.setKey("ECHO_SETTING", mIsTurnOnEchoSeekFeature);
    }
}

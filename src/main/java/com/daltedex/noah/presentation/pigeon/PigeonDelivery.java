/*
 * Routes an incoming PigeonData. First any silent trigger is parsed and its fid strings are handed
 * to the history manager, which may force an update. Then a message that has a service id, a
 * message id and a payload, and whose service id is registered, is counted by the statistic
 * uploader and passed to the message driver.
 */
package com.daltedex.noah.presentation.pigeon;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.daltedex.presentation.service.PresentationSystem;
import com.daltedex.presentation.service.history.PresentHistoryManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process delivery(message,silent message)
 */
public class PigeonDelivery {

    /**
     * Process the message from PigeonData
     */
    public void onMessageReceived(PigeonData pigeonData){
        // Runs before the checks below, so a silent trigger is processed even when the message
        // itself is not delivered.
        processSilentMessage(pigeonData.getSilentPushMessage());
        // All three strings must be non-empty and the service id must be among the registered
        // ones; otherwise nothing is counted or delivered.
        if (!TextUtils.isEmpty(pigeonData.getServiceId()) && !TextUtils.isEmpty(pigeonData.getMessageId()) && !TextUtils.isEmpty(pigeonData.getData())&&
                PresentationSystem.getInstance().getRegisterServiceIds().contains(pigeonData.serviceId)) {
            // The statistic is added before delivery, so it is recorded even if the driver call
            // throws RemoteException.
            PresentationSystem.getInstance().getPresentStatisticUploader().addNotificationItem(pigeonData.getServiceId(), pigeonData.getMessageId(), pigeonData.getVersion());
            try {
                PresentationSystem.getInstance().getMessageDriver().onMessageReceived(pigeonData.getServiceId(), pigeonData.getMessageId(), pigeonData.getData());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Process the silent message
     */
    private void processSilentMessage(String silentMessage){
        PresentHistoryManager phm = PresentationSystem.getInstance().getHistoryManager();
        if(PresentationSystem.DUMPINFO) Log.i("devtag","silent Message: "+silentMessage);
        if(!TextUtils.isEmpty(silentMessage)){
            try {
                JSONObject object = new JSONObject(silentMessage);
                // Expects a JSON object with a "fid" array; for example, {"fid":["a",1,"b"]}
                // stores "a" and "b" and skips the number.
                JSONArray fidArray = object.getJSONArray("fid");
                for(int i = 0;i<fidArray.length();i++){
                    Object o = fidArray.get(i);
                    if(o instanceof String){
                        String fid = (String) o;
                        if(PresentationSystem.DUMPINFO)Log.i("devtag","fid: "+fid);
                        phm.setReceivedNewFids(fid);
                    }
                }
            }catch (Exception e){
                // A parse failure stops the loop, but fids stored before it remain.
                e.printStackTrace();
            }
            // Checks what the manager reports as received, not only the fids added by this call.
            if(!phm.getReceivedNewFids().isEmpty()){
                PresentationSystem.getInstance().forceUpdate(0);
            }
        }
    }
}

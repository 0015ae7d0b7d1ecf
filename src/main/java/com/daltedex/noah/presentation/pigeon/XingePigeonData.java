/*
 * Builds a message record from a Xinge JSON string. Delivery details come from the "push_feedback"
 * member, and a "push_message_trigger" string is kept as the silent message. Any JSON error is
 * caught and logged, leaving whatever fields were already set.
 */
package com.daltedex.noah.presentation.pigeon;

import android.util.Log;

import com.daltedex.presentation.service.PresentationSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates the information of a XINGE pigeon.
 */
public class XingePigeonData extends PigeonData {

    public static final String NOAH_XINGE_PLATFORM = "XINGE";

    public XingePigeonData(String data){
        super(NOAH_XINGE_PLATFORM);
        try {
            if(PresentationSystem.DUMPINFO)Log.i("devtag",data);
            JSONObject serviceObj = new JSONObject(data);
            if(serviceObj.has("push_feedback")) {
                // The feedback member is read as a string and parsed again.
                JSONObject infoObj = new JSONObject(serviceObj.getString("push_feedback"));
                // Inside this block all three keys are required; a missing one throws and skips
                // the rest, including the silent trigger.
                serviceId = infoObj.getString("service_id");
                messageId = infoObj.getString("message_id");
                version = infoObj.getInt("version");
                // The payload kept is the whole original string, not only the feedback member.
                this.data = data;
            }

            if(serviceObj.has("push_message_trigger")){
                silentPushMessage = serviceObj.getString("push_message_trigger");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}

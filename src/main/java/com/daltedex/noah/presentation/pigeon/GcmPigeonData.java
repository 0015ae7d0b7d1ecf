/*
 * Builds a message record from a GCM extras bundle. Delivery details are copied from a nested
 * "push_feedback" bundle into the inherited fields, and a "push_message_trigger" string is kept as
 * the silent message. Each key is read only when it is present, so an absent key leaves its field
 * as the superclass set it.
 */
package com.daltedex.noah.presentation.pigeon;

import android.os.Bundle;

/**
 * Indicates the information of a GCM pigeon.
 */
public class GcmPigeonData extends PigeonData {

    public static final String NOAH_GCM_PLATFORM = "GCM";

    private static final String NOAH_GCM_CONTENT = "content";

    public GcmPigeonData(Bundle data){
        super(NOAH_GCM_PLATFORM);

        if(data.containsKey("push_feedback")){
            Bundle serviceInfo = data.getBundle("push_feedback");
            if(serviceInfo.containsKey("service_id")){
                serviceId = serviceInfo.getString("service_id");
            }

            if(serviceInfo.containsKey("message_id")){
                messageId = serviceInfo.getString("message_id");
            }

            if(serviceInfo.containsKey("version")){
                version = serviceInfo.getInt("version");
            }
            // Unlike the Xinge variant, the payload stored here is only the nested "content"
            // string, not the whole message.
            if(serviceInfo.containsKey(NOAH_GCM_CONTENT)){
                this.data = serviceInfo.getString(NOAH_GCM_CONTENT);
            }
        }

        //parse silent message
        if(data.containsKey("push_message_trigger")){
            silentPushMessage = data.getString("push_message_trigger");
        }
    }
}

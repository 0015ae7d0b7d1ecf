/*
 * Prepares a bind or unbind request for the GCM platform by filling the PigeonRequest fields from
 * the history manager and PresentationSystem. When PigeonRegistration calls onRequestResult, it
 * records the server's answer back into the history manager.
 */
package com.daltedex.noah.presentation.pigeon;

import com.daltedex.presentation.service.PresentationSystem;

public class GcmPigeonRequest extends PigeonRequest{

    private static final String DEFAULT_SERVER_URL = "http://ws2.upload.example";

    public GcmPigeonRequest(String bindType){
        thirdpartyToken = PresentationSystem.getInstance().getHistoryManager().getThirdpartyToken(GcmPigeonData.NOAH_GCM_PLATFORM);
        userToken = PresentationSystem.getInstance().getHistoryManager().getLocalUserToken();
        this.bindType = bindType;
        accessId = PresentationSystem.getInstance().getDefaultSenderId();
        platform = GcmPigeonData.NOAH_GCM_PLATFORM;
        // The configured server wins, and the default address is used only when getServer returns
        // null.
        if(PresentationSystem.getServer() != null) {
            serverUrl = PresentationSystem.getServer();
        }else{
            serverUrl = DEFAULT_SERVER_URL;
        }
    }

    @Override
    protected void onRequestResult(Boolean result) {
        super.onRequestResult(result);
        // After an unbind the stored send result is always false, whatever the server replied, so
        // the stored flag never reads true after an unbind.
        if(PigeonRequest.TYPE_UNBIND.equals(bindType)){
            PresentationSystem.getInstance().getHistoryManager().setSendToServerResult(GcmPigeonData.NOAH_GCM_PLATFORM, false);
        }else {
            PresentationSystem.getInstance().getHistoryManager().setSendToServerResult(GcmPigeonData.NOAH_GCM_PLATFORM, result);
        }
    }
}

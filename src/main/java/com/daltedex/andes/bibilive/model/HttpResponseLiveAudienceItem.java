/*
 * Pairs an array of audience user records with the time of their last update, both stored as the
 * constructor receives them.
 */
package com.daltedex.andes.bibilive.model;

import com.daltedex.andes.model.calllog.UserInfo;

public class HttpResponseLiveAudienceItem {

    public UserInfo[] userInfos;

    public long lastUpdatedTimestamp;

    public HttpResponseLiveAudienceItem(UserInfo[] userInfos, long timestamp) {
        this.userInfos = userInfos;
        this.lastUpdatedTimestamp = timestamp;
    }

}

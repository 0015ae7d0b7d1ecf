/*
 * Holds a start time, an end time and a tag list as passed. The times stay strings and nothing
 * here parses them.
 */
package com.daltedex.andes.model.basic;

public class EchoUserInfo {

    public String startTime;

    public String endTime;

    public String[] tagList;

    public EchoUserInfo(String startTime, String endTime, String[] tagList) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.tagList = tagList;
    }
}

/*
 * Pairs an array of echo tags with an online count, both stored as passed.
 */
package com.daltedex.andes.model.basic;

public class EchoRandomTagData {
    public EchoTagData[] echoTagDatas;
    public int onlineCount;

    public EchoRandomTagData(EchoTagData[] datas, int onlineCount) {
        this.echoTagDatas = datas;
        this.onlineCount = onlineCount;
    }
}

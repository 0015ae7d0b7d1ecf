package com.daltedex.andes.ui.activity.chatmessage;

/**
 * Description:
 *          单个消息状态描述
 */

public enum ChatMessageDisplayState {
    NORMAL,             //正常时间显示
    UNREAD,             //未读
    LOADING,            //消息发送中
    DOWNLOADING,        //音频下载中
    RETRY,              //重试
    NONE;               //隐藏状态
}

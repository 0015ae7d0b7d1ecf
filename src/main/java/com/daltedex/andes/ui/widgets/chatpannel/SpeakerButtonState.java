/*
 * Eight button states, each combining whether the finger is held with whether the line awaits a
 * call, is free for talk, or carries this user's or another's speech.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

public enum SpeakerButtonState {

    //显示为状态A，只可以点击，不可以按的状态
    NORMAL_VACANT_CALL,

    //显示为状态A，只可以按，不可以点击
    NORMAL_VACANT_TALK,

    //显示为状态B，按下的状态
    PRESSED_VACANT_CALL,

    //显示为状态B,按下状态
    PRESSED_VACANT_TALK,

    //我说话的按下状态
    TALKING_WITH_PRESS,

    //显示为状态A，我正在说话，已松开
    TALKING_WITH_RELEASE,

    //显示为状态D，别人正在说话
    LISTENING_WITH_RELEASE,

    //显示为状态D，自己按下，别人正在说话
    LISTENING_WITH_PRESS
}

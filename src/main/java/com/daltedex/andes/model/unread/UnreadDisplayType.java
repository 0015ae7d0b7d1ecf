/*
 * Codes choosing how an unread marker is shown: a count or a retry alert.
 */
package com.daltedex.andes.model.unread;

public class UnreadDisplayType {
	public static final int DISPLAY_TYPE_UNREAD_COUNT = 0;  // 显示红点数字
	public static final int DISPLAY_TYPE_RETRY_ALERT  = 1;  // 显示黄色！
}

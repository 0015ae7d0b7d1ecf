/*
 * Kinds of media a WeiboObject can describe: web page, music, video and voice.
 */
package com.daltedex.andes.share.weibo;

public enum WeiboMediaType {
    WEBPAGE,
    MUSIC,
    VIDEO,
    VOICE
}

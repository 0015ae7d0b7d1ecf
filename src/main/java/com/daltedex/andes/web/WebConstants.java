/*
 * Groups string constants for the web screens: the short identifiers WEB_PAGE, URL and FROM, and
 * fixed page and image URLs. Several URLs end in a query parameter with no value (redeem=, type=),
 * so they are complete only once a value is appended.
 */
package com.daltedex.andes.web;

public class WebConstants {
    public final static String WEB_PAGE = "WEBPAGE";
    public final static String URL = "url";
    public final static String SHARE_ICON_URL = "http://www.service.example/andesres/image/andes/andes_icon.png";
    public final static String SHARE_URL = "http://www.service.example/andes/share.html?os=android";

    public final static String SHARE_INVITE_URL = "http://www.service.example/andes/oauth_share.html?redeem=";
    public final static String SHARE_INVITE_BIBI_LIVE_URL = "http://www.service.example/andes/live_share.html?redeem=";
    public final static String SHARE_INVITE_USER_TYPE_URL = "http://www.service.example/andes/share_before.html?type=";
    public final static String SOUND_WALL_URL = "http://www.service.example/andes/sound_wall.html?current=0&num=20";
    public final static String WEB_SERVICE_BASE = "http://www.service.example/";

    public final static String SHARE_URL_SMS_SHORT = "http://url.cn/fou34R";
    public final static String SHARE_URL_COPY_LINK_SHORT = "http://url.cn/fDOHnW";
    public final static String VOICE_CARD_SHARE_URL = "http://www.service.example/andes/invite_card.html?action=share";
    public final static String FROM = "native_Web";

    public final static String BIBI_ASSISTANT_URL = "http://www.service.example/andes/assistant.html";
    /**
     * Test-host counterpart of BIBI_ASSISTANT_URL, paired the same way as TEST_URL and
     * MAGIC_VOICE_URL in AndesWebView.
     */
    public final static String BIBI_ASSISTANT_TEST_URL = "http://test.service.example/andes/assistant.html";
}

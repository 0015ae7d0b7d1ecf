/*
 * Compile-time switches for logging, release mode and server selection, plus a debug server list.
 * Every field except serversForDebug is a static final primitive or String set from a constant
 * expression. Callers therefore copy these values into their own compiled code, so a change here
 * takes effect only after those callers are rebuilt.
 */
package com.daltedex.andes.constants;

import com.daltedex.andes.voip.util.EdgeSelector;

import java.net.InetSocketAddress;

public class Configs {
    /**
     * 关于log的配置
     */
    public static final boolean ENABLE_VOLUMN_UP = true;
    public static final boolean ENABLE_DEBUG_LOG = true; // 输出DEBUG日志
    public static final boolean ENABLE_VERBOSE_LOG = false; // 输出verbose级别的日志
    public static final boolean ENABLE_FLOAT_EMOJI = true;
    public static final boolean ENABLE_PAOPAO = true;
    public static final boolean ENABLE_TROY = false;

    /**
     * 发布版本配置
     */
    public static final boolean RELEASE_MODE = true;
    /**
     * Follows RELEASE_MODE: while RELEASE_MODE is true this is false, and flipping RELEASE_MODE
     * flips it without touching this line.
     */
    public static final boolean USE_DEBUG_SERVER_BY_DEFAULT = !RELEASE_MODE;

    /**
     * 关于服务器的配置
     */
    public static final boolean ENABLE_HTTP_DEBUG_SERVER = false;
    public static final boolean ENABLE_VOIP_DEBUG_SERVER = true;
    public static final String DEBUG_SERVER = "203.0.113.10"; //调试服用
    
    /**
     * Not final and not a constant, so it is built when the class initialises rather than inlined.
     * It holds one entry: an address on port 3478 paired with the value 1.
     */
    public static EdgeSelector.StunServer[] serversForDebug = new EdgeSelector.StunServer[]{
            new EdgeSelector.StunServer(new InetSocketAddress("203.0.113.20", 3478), 1)
    };

    public static final String MCKINLEY_SERVER_TAG = "backend.example";
    public static final int DEBUG_SERVER_HTTP_PORT = 30007;
    public static final int DEBUG_SERVER_HTTPS_PORT = 30006;
    public static final boolean HTTP_SUPPORT_GZIP = true; // HTTP 请求添加gzip压缩
    public static final boolean VOIP_LOG_2_FILE = true; //VOIP LOG的路由输出
    public static final boolean DEBUG_TOAST_MODE = false;
    public static final boolean ENABLE_STATISTIC_NETWORK_INFO = false;
}

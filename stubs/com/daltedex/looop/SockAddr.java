/* Stand-in for the looop tunnel SDK's SockAddr: a host and port (the local proxies it opens). */
package com.daltedex.looop;

public class SockAddr {
    public String ip;
    public int port;

    public SockAddr(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}

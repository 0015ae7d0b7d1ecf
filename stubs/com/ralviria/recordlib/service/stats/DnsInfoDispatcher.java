// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// hands the stream DNS lookup's answer to the listener. The lookup service is a host that is not
// rebuilt, so no answer ever arrives.
package com.ralviria.recordlib.service.stats;

public class DnsInfoDispatcher {
    private static final DnsInfoDispatcher sInstance = new DnsInfoDispatcher();
    private volatile DnsInfoListener mListener;

    public static DnsInfoDispatcher getInstance() {
        return sInstance;
    }

    public void setListener(DnsInfoListener listener) {
        mListener = listener;
    }
}

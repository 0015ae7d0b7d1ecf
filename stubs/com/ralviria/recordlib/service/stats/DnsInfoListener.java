// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the answer of the stream DNS lookup.
package com.ralviria.recordlib.service.stats;

public interface DnsInfoListener {
    void onDnsInfoSuccess(int code, String response);

    void onDnsInfoFailure(int code, String response);
}

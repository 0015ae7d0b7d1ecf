// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the container the hardware path's encoders write to (a server-side stream; not rebuilt).
package com.ralviria.recordlib.service.hardware;

public class Muxer {

    public enum FORMAT {
        RTMP
    }
}

// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// a sample-rate converter for mixed-in audio; the stand-in players hand out no PCM, so it holds nothing.
package com.ralviria.recordlib.service.util.audio;

public class AudioResample {

    public void release() {
    }
}

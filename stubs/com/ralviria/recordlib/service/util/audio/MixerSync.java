// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the queue of PCM waiting to be mixed; the stand-in players hand out no PCM, so it stays empty.
package com.ralviria.recordlib.service.util.audio;

public class MixerSync {

    public void flush() {
    }
}

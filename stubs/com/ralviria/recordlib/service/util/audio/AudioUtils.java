// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// PCM helpers.
package com.ralviria.recordlib.service.util.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioUtils {

    /**
     * Reads count 16-bit samples from the start of the buffer, as AudioRecord wrote them (native byte
     * order); the buffer is left in that order so samples written back to it match.
     */
    public static short[] byteToShortArray(ByteBuffer buffer, int count) {
        buffer.order(ByteOrder.nativeOrder());
        short[] samples = new short[count];
        buffer.asShortBuffer().get(samples);
        return samples;
    }
}

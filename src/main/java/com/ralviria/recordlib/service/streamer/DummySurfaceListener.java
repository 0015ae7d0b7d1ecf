package com.ralviria.recordlib.service.streamer;

/**
 * Work that needs the dummy surface should wait for this callback.
 */
public interface DummySurfaceListener {
    /**
     * Called to notify the {@link DummySurfaceListener} that creation of the dummy surface is complete.
     */
    void onDummySurfaceCreated();
}

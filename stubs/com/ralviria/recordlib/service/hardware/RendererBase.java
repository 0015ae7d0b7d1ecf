// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// a renderer drawing its source into an EGL window surface. The EGL drawing is the library's renderer
// and is not rebuilt: it keeps the surface it was given.
package com.ralviria.recordlib.service.hardware;

import android.view.Surface;

public class RendererBase {
    protected RenderSource renderSource;
    private Surface mWindowSurface;

    public RendererBase(RenderSource source) {
        renderSource = source;
    }

    protected void createWindowSurface(Surface surface) {
        mWindowSurface = surface;
    }

    protected void releaseEglSurface() {
        mWindowSurface = null;
    }
}

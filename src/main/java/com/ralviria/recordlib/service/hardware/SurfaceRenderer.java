/*
 * Renders a render source into an EGL window surface made from a given Surface. setRenderSource
 * swaps the source and recreates the window surface on the same Surface; release frees the EGL
 * surface first, then the Surface itself.
 */
package com.ralviria.recordlib.service.hardware;

import android.view.Surface;

public class SurfaceRenderer extends RendererBase {
    private Surface surface;

    public SurfaceRenderer(RenderSource source, Surface surface) {
        super(source);
        createWindowSurface(surface);
        this.surface=surface;
    }

    public void setRenderSource(RenderSource source) {
        if(surface==null){
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        } else {
            renderSource = source;
            createWindowSurface(surface);
        }
    }

    public void release() {
        releaseEglSurface();
        if(surface!=null){
            surface.release();
            surface=null;
        }
    }
}

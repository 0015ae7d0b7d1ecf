// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// what a renderer draws from.
package com.ralviria.recordlib.service.hardware;

public class RenderSource {
}

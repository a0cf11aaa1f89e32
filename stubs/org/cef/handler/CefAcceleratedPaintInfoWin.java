// Stand-in for the shared-texture API of newer JCEF builds, which the served JCEF lacks. Not part of the mod.
package org.cef.handler;

/** Windows paint info: the frame is a D3D11 texture behind a shared NT handle. */
public class CefAcceleratedPaintInfoWin extends CefAcceleratedPaintInfo {
    public long shared_texture_handle;
}

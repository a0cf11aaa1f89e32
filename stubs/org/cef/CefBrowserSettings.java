// Stand-in for JCEF's CefBrowserSettings with the shared_texture_enabled field of newer JCEF builds.
// It shadows the served class (whose windowless_frame_rate JCEF's native code reads), so it must
// come before jcef-api on every classpath. Not part of the mod.
package org.cef;

public class CefBrowserSettings {
    /** Maximum rate of paint callbacks for a windowless browser, 1..60; 0 for CEF's default. */
    public int windowless_frame_rate = 0;
    /** Asks CEF for frames in shared GPU textures (onAcceleratedPaint) instead of CPU buffers. */
    public boolean shared_texture_enabled = false;

    public CefBrowserSettings() {}

    @Override
    public CefBrowserSettings clone() {
        CefBrowserSettings tmp = new CefBrowserSettings();
        tmp.windowless_frame_rate = windowless_frame_rate;
        tmp.shared_texture_enabled = shared_texture_enabled;
        return tmp;
    }
}

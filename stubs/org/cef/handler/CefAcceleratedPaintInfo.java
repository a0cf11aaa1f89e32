// Stand-in for the shared-texture API of newer JCEF builds, which the served JCEF lacks. Not part of the mod.
package org.cef.handler;

/** Describes a frame that CEF painted into a GPU texture. */
public class CefAcceleratedPaintInfo {
    public int width;
    public int height;
}

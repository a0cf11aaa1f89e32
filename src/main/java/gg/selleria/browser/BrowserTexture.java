package gg.selleria.browser;

import java.awt.Rectangle;
import java.nio.ByteBuffer;

// the texture a browser renders into
public interface BrowserTexture {

  void initialize();

  void cleanup();

  int getTextureId();

  boolean isTransparent();

  // uploads any pending CPU-side frame buffer to the GL texture. must run on the GL thread
  void uploadIfDirty();

  /**
   * Both paint paths default to no-ops, so an implementation overrides only the one it supports.
   */
  default void bufferPaint(ByteBuffer buffer, int width, int height, Rectangle[] dirtyRects) {
  }

  // accelerated path: CEF hands over a shared GPU texture handle instead of CPU-side pixels
  default void bufferAcceleratedPaint(long sharedTextureHandle, int width, int height,
      Rectangle firstDirtyRect) {
  }
}

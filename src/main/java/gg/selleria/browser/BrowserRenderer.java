/*
 * Moves CEF's CPU-side repaints onto a GL texture in two halves. bufferPaint copies each repaint
 * into a direct buffer and publishes it, with one dirty rectangle, as the pending Frame.
 * uploadIfDirty takes that frame and either uploads just the dirty rectangle or reallocates the
 * whole texture when the size changed. If several paints arrive before an upload, their dirty
 * rectangles are merged so no changed area is skipped. Buffers cycle back through spareBuffer so a
 * repaint usually reuses memory instead of allocating.
 */
package gg.selleria.browser;

import java.awt.Rectangle;
import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReference;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Software path. CEF hands over a CPU-side BGRA buffer each repaint; this lands it on a GL texture. */
public class BrowserRenderer extends AbstractBrowserTexture {

  /**
   * Size of the GL texture storage. Both start at 0, so the first uploaded frame always takes the
   * full glTexImage2D path.
   */
  private int texWidth;
  private int texHeight;

  private static final class Frame {
    final ByteBuffer buffer;
    final int width;
    final int height;
    final int dirtyX;
    final int dirtyY;
    final int dirtyW;
    final int dirtyH;

    Frame(ByteBuffer buffer, int width, int height,
        int dirtyX, int dirtyY, int dirtyW, int dirtyH) {
      this.buffer = buffer;
      this.width = width;
      this.height = height;
      this.dirtyX = dirtyX;
      this.dirtyY = dirtyY;
      this.dirtyW = dirtyW;
      this.dirtyH = dirtyH;
    }
  }

  /**
   * Latest frame not yet uploaded; bufferPaint swaps a new one in and uploadIfDirty swaps it out,
   * so each frame is uploaded at most once.
   */
  private final AtomicReference<Frame> pendingFrame = new AtomicReference<>();

  // recycled buffers handed back to bufferPaint
  private final AtomicReference<ByteBuffer> spareBuffer = new AtomicReference<>();

  public BrowserRenderer(boolean transparent) {
    super(transparent);
  }

  @Override
  public void cleanup() {
    super.cleanup();
    pendingFrame.set(null);
    spareBuffer.set(null);
  }

  @Override
  public void bufferPaint(ByteBuffer buffer, int width, int height, Rectangle[] dirtyRects) {
    // Four bytes per BGRA pixel, e.g. 800x600 gives 1,920,000 bytes.
    final int size = width * height * 4;

    // Takes the spare exclusively. It is kept only if it is large enough, otherwise a new
    // native-order direct buffer replaces it.
    ByteBuffer copy = spareBuffer.getAndSet(null);
    if (copy == null || copy.capacity() < size) {
      copy = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
    copy.clear();
    buffer.position(0).limit(size);
    copy.put(buffer);
    copy.flip();

    // union of the dirty rects, clamped to the frame; falls back to the full frame if none or empty
    int x0 = width;
    // Min bounds start at the far edge and max bounds at 0, so the first rect sets them.
    int y0 = height;
    int x1 = 0;
    int y1 = 0;
    if (dirtyRects == null || dirtyRects.length == 0) {
      x0 = 0;
      y0 = 0;
      x1 = width;
      y1 = height;
    } else {
      for (final Rectangle r : dirtyRects) {
        // E.g. an 800x600 frame with rects (10,20,100,50) and (700,500,200,200) gives x0=10,
        // y0=20, x1=min(800,900)=800, y1=min(600,700)=600.
        x0 = Math.min(x0, Math.max(0, r.x));
        y0 = Math.min(y0, Math.max(0, r.y));
        x1 = Math.max(x1, Math.min(width, r.x + r.width));
        y1 = Math.max(y1, Math.min(height, r.y + r.height));
      }
      // Rects lying wholly outside the frame leave an empty union, so the full frame is uploaded
      // instead.
      if (x1 <= x0 || y1 <= y0) {
        x0 = 0;
        y0 = 0;
        x1 = width;
        y1 = height;
      }
    }

    final Frame prev = pendingFrame.get();
    if (prev != null) {
      // A size change forces the full frame; uploadIfDirty then also reallocates the texture
      // because the size differs from texWidth.
      if (prev.width != width || prev.height != height) {
        x0 = 0;
        y0 = 0;
        x1 = width;
        y1 = height;
      } else {
        x0 = Math.min(x0, prev.dirtyX);
        y0 = Math.min(y0, prev.dirtyY);
        x1 = Math.max(x1, prev.dirtyX + prev.dirtyW);
        y1 = Math.max(y1, prev.dirtyY + prev.dirtyH);
      }
    }

    // The replaced frame's pixels are superseded, and its dirty area was merged above, so only its
    // buffer is kept for reuse.
    final Frame old = pendingFrame.getAndSet(new Frame(copy, width, height, x0, y0, x1 - x0, y1 - y0));
    if (old != null) {
      spareBuffer.set(old.buffer);
    }
  }

  @Override
  public void uploadIfDirty() {
    final Frame frame = pendingFrame.getAndSet(null);
    if (frame == null || textureId == 0) {
      return;
    }

    if (isTransparent()) {
      GL11.glEnable(GL11.GL_BLEND);
    }
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
    // Row length is the full frame width, so each row of the sub-rectangle is read at the correct
    // stride inside the full buffer.
    GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, frame.width);

    if (frame.width == texWidth && frame.height == texHeight) {
      // skip to the dirty rect's top-left within the full-width buffer
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, frame.dirtyX);
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, frame.dirtyY);
      GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
          frame.dirtyX, frame.dirtyY, frame.dirtyW, frame.dirtyH,
          GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, frame.buffer);
    } else {
      // Full upload when the size differs, including the first frame; the skips are cleared so
      // reading starts at the buffer origin.
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
      GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA,
          frame.width, frame.height, 0,
          GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, frame.buffer);
      texWidth = frame.width;
      texHeight = frame.height;
    }

    // Keeps the frame, and so its direct buffer, reachable until the GL calls above have read from
    // it.
    Reference.reachabilityFence(frame);
    spareBuffer.set(frame.buffer);
    // Restores the default unpack state of 0 so later texture uploads elsewhere are not shifted by
    // these settings.
    GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
    GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
    GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
  }
}

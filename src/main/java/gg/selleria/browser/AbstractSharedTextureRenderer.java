/*
 * Hands shared GPU texture frames from the paint callback to the upload side through a one-slot
 * mailbox. bufferAcceleratedPaint filters each frame and stores a duplicated handle in
 * pendingFrame; subclasses claim it with takePendingFrame and release it with closeFrame. Only the
 * newest frame is kept: a frame overwritten before being taken has its handle closed at once, so
 * each stored handle is closed by whoever removes it from the slot.
 */
package gg.selleria.browser;

import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class AbstractSharedTextureRenderer extends AbstractBrowserTexture {
    private static final Logger LOG = LogManager.getLogger("BorealisBrowser");

    protected static final class SharedFrame {
        final long handle;
        final int width;
        final int height;

        SharedFrame(long handle, int width, int height) {
            this.handle = handle;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Holds at most one frame. getAndSet moves ownership of the handle in one atomic step, so the
     * writer and the reader never both close it.
     */
    private final AtomicReference<SharedFrame> pendingFrame = new AtomicReference<>();
    /**
     * Last size accepted from a full-surface frame. It starts at 0x0, so the very first frame must
     * carry a dirty rect covering its whole surface.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    AbstractSharedTextureRenderer(boolean transparent) {
        super(transparent);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        SharedFrame dropped = pendingFrame.getAndSet(null);
        if (dropped != null) {
            Win32.closeHandle(dropped.handle);
        }
    }

    @Override
    public final void bufferAcceleratedPaint(long sharedTextureHandle, int width, int height, Rectangle firstDirtyRect) {
        if (sharedTextureHandle == 0) {
            LOG.debug("Accelerated paint delivered a null shared texture handle, dropping frame");
            return;
        }
        if (width <= 1 || height <= 1) {
            return;
        }
        if (firstDirtyRect != null && (firstDirtyRect.width <= 1 || firstDirtyRect.height <= 1)) {
            LOG.debug("Dropping degenerate accelerated frame {}x{}, dirty={}", width, height, firstDirtyRect);
            return;
        }
        // Example: with the surface at 800x600, a 1024x768 frame dirty at (0,0,512,384) is
        // dropped, while one dirty at (0,0,1024,768) is accepted and the surface becomes 1024x768.
        if (width != surfaceWidth || height != surfaceHeight) {
            // A size change is only accepted from a frame whose dirty rect covers the whole surface.
            if (firstDirtyRect == null || firstDirtyRect.x != 0 || firstDirtyRect.y != 0
                    || firstDirtyRect.width != width || firstDirtyRect.height != height) {
                LOG.debug("Dropping stale-size accelerated frame {}x{} (surface {}x{}), dirty={}",
                        width, height, surfaceWidth, surfaceHeight, firstDirtyRect);
                return;
            }
            surfaceWidth = width;
            surfaceHeight = height;
        }
        // A result of zero means duplication failed; nothing is stored, and any older pending
        // frame stays in the slot.
        long ownedHandle = Win32.duplicateHandle(sharedTextureHandle);
        if (ownedHandle == 0) {
            LOG.debug("Failed to duplicate shared texture handle 0x{}, dropping frame",
                    Long.toHexString(sharedTextureHandle));
            return;
        }
        SharedFrame replaced = pendingFrame.getAndSet(new SharedFrame(ownedHandle, width, height));
        if (replaced != null) {
            Win32.closeHandle(replaced.handle);
        }
    }

    protected final SharedFrame takePendingFrame() {
        return pendingFrame.getAndSet(null);
    }

    protected final void closeFrame(SharedFrame frame) {
        Win32.closeHandle(frame.handle);
    }
}

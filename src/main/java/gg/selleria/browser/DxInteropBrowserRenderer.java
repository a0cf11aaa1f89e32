package gg.selleria.browser;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_FALSE;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_NO_ERROR;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetError;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL12.GL_BGRA;
import static org.lwjgl.opengl.GL12.GL_UNSIGNED_INT_8_8_8_8_REV;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glBlitFramebuffer;
import static org.lwjgl.opengl.GL30.glDeleteFramebuffers;
import static org.lwjgl.opengl.GL30.glFramebufferTexture2D;
import static org.lwjgl.opengl.GL30.glGenFramebuffers;
import static org.lwjgl.opengl.WGLNVDXInterop.nwglDXLockObjectsNV;
import static org.lwjgl.opengl.WGLNVDXInterop.nwglDXUnlockObjectsNV;
import static org.lwjgl.opengl.WGLNVDXInterop.wglDXOpenDeviceNV;
import static org.lwjgl.opengl.WGLNVDXInterop.wglDXRegisterObjectNV;
import static org.lwjgl.opengl.WGLNVDXInterop.wglDXUnregisterObjectNV;
import static org.lwjgl.system.MemoryUtil.NULL;
import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memAllocLong;
import static org.lwjgl.system.MemoryUtil.memFree;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GPU-accelerated renderer that imports CEF's shared D3D11 textures through
 * WGL_NV_DX_interop.
 *
 * <h3>Per-frame flow</h3>
 * <ol>
 *   <li>{@link #takePendingFrame()} hands over the pending shared-texture frame.</li>
 *   <li>The shared handle is opened as an ID3D11Texture2D via
 *       {@link D3D11Interop#openSharedTexture}; the frame is closed right after.</li>
 *   <li>The shared texture is copied into a private D3D11 texture that is
 *       registered as a {@code GL_TEXTURE_2D} via {@code wglDXRegisterObjectNV}
 *       (recreated when size or format change).</li>
 *   <li>{@code wglDXLockObjectsNV} → {@code glBlitFramebuffer} into
 *       {@code textureId} → {@code wglDXUnlockObjectsNV}. FBOs are cached,
 *       not recreated per frame.</li>
 * </ol>
 *
 * <p>One process-wide interop device is shared by all renderer instances.
 */
class DxInteropBrowserRenderer extends AbstractSharedTextureRenderer {

    private static final Logger LOG = LogManager.getLogger("BorealisBrowser");
    private static final int MAX_LOGGED_FAILURES = 3;

    /**
     * Static: one interop device serves every renderer, opened on first use.
     */
    private static long interopDevice;  // from wglDXOpenDeviceNV
    /**
     * Sticky: once set, no instance retries opening the device.
     */
    private static boolean interopDeviceFailed;

    /** Private D3D11 copy target, registered with GL through the interop device. */
    private long privateTexture;
    private long interopObject;         // NV_DX_interop registration of privateTexture
    private int interopTextureName;     // GLuint for registered texture

    /**
     * Zero means no targets; ensureTargets compares against these to decide whether to recreate.
     */
    private int curWidth, curHeight, curFormat;

    // Lock list for wglDXLock/UnlockObjectsNV, allocated once.
    private final LongBuffer lockList = memAllocLong(1);

    private int readFbo, drawFbo;       // lazily created, reused
    private final D3D11Interop.TextureDesc desc = new D3D11Interop.TextureDesc();

    /**
     * Consecutive failures; reset only after a frame is fully blitted.
     */
    private int failures;
    private boolean loggedFirstImport;

    DxInteropBrowserRenderer(boolean transparent) {
        super(transparent);
    }

    @Override
    public void cleanup() {
        releaseInteropState();
        // readFbo and drawFbo are always created together, so one check covers both.
        if (readFbo != 0) {
            glDeleteFramebuffers(readFbo);
            glDeleteFramebuffers(drawFbo);
            readFbo = 0;
            drawFbo = 0;
        }
        // lockList is off-heap and freed here, so the renderer cannot upload after cleanup.
        memFree(lockList);
        super.cleanup();
    }

    @Override
    public void uploadIfDirty() {
        // Checked before takePendingFrame so a frame is not consumed while there is no destination
        // texture.
        if (textureId == 0) return;
        SharedFrame frame = takePendingFrame();
        if (frame == null) return;

        AccelerationSupport.beforeImportAttempt();
        if (!ensureInteropDevice()) {
            closeFrame(frame);
            logFailure("D3D11/interop device unavailable");
            return;
        }

        // Open the shared handle as our own texture reference, then close the frame right away.
        long sharedTexture = D3D11Interop.openSharedTexture(frame.handle);
        // The opened texture holds its own reference, so the frame can be closed before the copy;
        // closing it here on every path keeps it from being held.
        closeFrame(frame);
        if (sharedTexture == 0) {
            logFailure("OpenSharedResource1 failed for handle 0x" + Long.toHexString(frame.handle));
            return;
        }

        try {
            D3D11Interop.getDesc(sharedTexture, desc);

            if (!ensureTargets(desc.width, desc.height, desc.format)) {
                return;  // ensureTargets logged already
            }

            D3D11Interop.copyAndFlush(privateTexture, sharedTexture);
        } finally {
            // Released on every path, including when ensureTargets fails; desc keeps the size
            // needed for the blit.
            D3D11Interop.release(sharedTexture);
        }

        // Lock the private texture, blit into the bound GL texture, unlock.
        lockList.put(0, interopObject);
        // GL may only use interopTextureName while the object is locked; a failed lock skips the
        // blit and counts a failure.
        if (nwglDXLockObjectsNV(interopDevice, 1, memAddress(lockList)) == GL_FALSE) {
            logFailure("wglDXLockObjectsNV failed");
            return;
        }
        try {
            if (readFbo == 0) {
                readFbo = glGenFramebuffers();
                drawFbo = glGenFramebuffers();
            }
            // Saved and restored below so the caller's framebuffer bindings stay unchanged.
            int prevRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            int prevDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            try {
                glBindFramebuffer(GL_READ_FRAMEBUFFER, readFbo);
                glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                        GL_TEXTURE_2D, interopTextureName, 0);

                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFbo);
                glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                        GL_TEXTURE_2D, textureId, 0);

                // Same rectangle on both sides, so GL_NEAREST copies pixels 1:1; ensureTargets
                // sized the destination to desc.
                glBlitFramebuffer(0, 0, desc.width, desc.height,
                        0, 0, desc.width, desc.height,
                        GL_COLOR_BUFFER_BIT, GL_NEAREST);

                int error = glGetError();
                if (error != GL_NO_ERROR) {
                    logFailure("glBlitFramebuffer failed with GL error " + error);
                    return;
                }
            } finally {
                glBindFramebuffer(GL_READ_FRAMEBUFFER, prevRead);
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, prevDraw);
            }
        } finally {
            // Unlock always follows a successful lock, including after a GL error.
            nwglDXUnlockObjectsNV(interopDevice, 1, memAddress(lockList));
        }

        failures = 0;
        if (!loggedFirstImport) {
            loggedFirstImport = true;
            LOG.info("First shared texture copied via DX interop: {}x{}, format {}",
                    desc.width, desc.height, desc.format);
            // Reported once per renderer instance, on its first success.
            AccelerationSupport.importSucceeded();
        }
    }

    /** Opens the process-wide interop device once; a failure is remembered. */
    private static boolean ensureInteropDevice() {
        // A success is reused and a failure is never retried.
        if (interopDevice != 0) return true;
        if (interopDeviceFailed) return false;

        if (!D3D11Interop.initialize()) {
            interopDeviceFailed = true;
            return false;
        }

        // Takes the plain ID3D11Device*, which is set once initialize has succeeded.
        interopDevice = wglDXOpenDeviceNV(D3D11Interop.devicePointer());

        if (interopDevice == NULL) {
            LOG.warn("wglDXOpenDeviceNV failed — DX interop unavailable");
            interopDeviceFailed = true;
            return false;
        }
        LOG.info("WGL_NV_DX_interop device opened");
        return true;
    }

    /** Creates (or recreates) the private D3D11 texture + interop registration + GL texture name. */
    private boolean ensureTargets(int width, int height, int format) {
        // The first call always creates, since privateTexture starts at 0; later calls recreate
        // only on a size or format change.
        if (privateTexture != 0
                && width == curWidth && height == curHeight && format == curFormat) {
            return true;
        }
        // Old registration and textures go first, so each renderer holds at most one set.
        releaseInteropState();

        privateTexture = D3D11Interop.createTexture(width, height, format);
        if (privateTexture == 0) {
            logFailure("CreateTexture2D failed");
            return false;
        }

        interopTextureName = glGenTextures();
        interopObject = wglDXRegisterObjectNV(interopDevice, privateTexture, interopTextureName,
                GL_TEXTURE_2D, 0);

        if (interopObject == 0L) {
            logFailure("wglDXRegisterObjectNV failed");
            // Undoes the texture and GL name already created, leaving no targets; the next frame
            // tries again from scratch.
            releaseInteropState();
            return false;
        }

        // (Re)allocate the destination GL texture at the new size; the blit fills it.
        glBindTexture(GL_TEXTURE_2D, textureId);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0,
                GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, (ByteBuffer) null);
        glBindTexture(GL_TEXTURE_2D, 0);

        curWidth = width;
        curHeight = height;
        curFormat = format;
        return true;
    }

    /**
     * Release in order: unregister (interop) → delete GL texture → release D3D11 tex.
     */
    private void releaseInteropState() {
        // Unregister first, while the GL name and the D3D11 texture it refers to both still exist.
        if (interopObject != 0L) {
            wglDXUnregisterObjectNV(interopDevice, interopObject);
            interopObject = 0L;
        }
        if (interopTextureName != 0) {
            glDeleteTextures(interopTextureName);
            interopTextureName = 0;
        }
        if (privateTexture != 0) {
            D3D11Interop.release(privateTexture);
            privateTexture = 0;
        }
        // Zeroed sizes force the next ensureTargets to recreate.
        curWidth = 0;
        curHeight = 0;
        curFormat = 0;
    }

    private void logFailure(String reason) {
        failures++;
        // The first three failures in a row go to warn, later ones to debug until a success resets
        // the count.
        if (failures <= MAX_LOGGED_FAILURES) {
            LOG.warn("DX interop frame failed ({}). If this persists, force "
                    + "the CPU path with -Dborealis.browser.accelerated=false", reason);
        } else {
            LOG.debug("DX interop frame failed ({}), failure #{}", reason, failures);
        }
    }
}

/*
 * Turns the newest shared frame into the texture returned by getTextureId, importing the D3D11
 * handle through EXT_memory_object instead of copying pixels. uploadIfDirty takes the pending
 * frame, lets AccelerationSupport record the attempt, imports the frame into a fresh texture, and
 * closes the handle afterwards. Only a fully successful import replaces textureId. Any failure
 * deletes what was created, keeps the previous texture and counts toward the warning limit.
 */
package gg.selleria.browser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.EXTMemoryObject;
import org.lwjgl.opengl.EXTMemoryObjectWin32;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL33;

class AcceleratedBrowserRenderer extends AbstractSharedTextureRenderer {
    private static final Logger LOG = LogManager.getLogger("BorealisBrowser");

    /**
     * The first three consecutive failures are logged as warnings and later ones at debug level,
     * until a success resets the count.
     */
    private static final int MAX_LOGGED_FAILURES = 3;

    private int importFailures;
    private boolean loggedFirstImport;

    AcceleratedBrowserRenderer(boolean transparent) {
        super(transparent);
    }

    @Override
    public void uploadIfDirty() {
        // Zero means initialize has not run or cleanup already ran; the pending frame is left in
        // its slot.
        if (textureId == 0) return;

        // The frame leaves the slot before the import, so a frame that fails to import is not
        // retried.
        SharedFrame frame = takePendingFrame();
        if (frame == null) return;

        AccelerationSupport.beforeImportAttempt();
        try {
            importFrame(frame);
        } finally {
            // Runs whether importFrame succeeds, returns early or throws, so the duplicated handle
            // is always released.
            closeFrame(frame);
        }
    }

    private void importFrame(SharedFrame frame) {
        LOG.debug("Importing shared texture: {}x{}, handle=0x{}", frame.width, frame.height, Long.toHexString(frame.handle));
        int newTexture = GL11.glGenTextures();
        int memoryObject = EXTMemoryObject.glCreateMemoryObjectsEXT();
        if (memoryObject == 0) {
            GL11.glDeleteTextures(newTexture);
            logImportFailure("glCreateMemoryObjectsEXT returned 0");
            return;
        }

        EXTMemoryObject.glMemoryObjectParameterivEXT(memoryObject, EXTMemoryObject.GL_DEDICATED_MEMORY_OBJECT_EXT, new int[]{GL11.GL_TRUE});
        // Example: a 1920x1080 frame gives 1920 * 1080 * 4 * 2 = 16,588,800 bytes. The long cast
        // keeps large sizes from overflowing int.
        long size = (long) frame.width * frame.height * 4L * 2L;
        EXTMemoryObjectWin32.glImportMemoryWin32HandleEXT(memoryObject, size, EXTMemoryObjectWin32.GL_HANDLE_TYPE_D3D11_IMAGE_EXT, frame.handle);
        // The error is checked right after each step, so that step's failure cleans up only the
        // objects created so far.
        int error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            GL11.glDeleteTextures(newTexture);
            EXTMemoryObject.glDeleteMemoryObjectsEXT(memoryObject);
            logImportFailure("glImportMemoryWin32HandleEXT failed with GL error " + error);
            return;
        }
        LOG.debug("Memory object imported");

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, newTexture);
        EXTMemoryObject.glTexStorageMem2DEXT(GL11.GL_TEXTURE_2D, 1, GL11.GL_RGBA8, frame.width, frame.height, memoryObject, 0);
        error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL11.glDeleteTextures(newTexture);
            EXTMemoryObject.glDeleteMemoryObjectsEXT(memoryObject);
            logImportFailure("glTexStorageMem2DEXT failed with GL error " + error);
            return;
        }
        LOG.debug("Storage attached");

        // Wait for the GPU to finish before the texture is used.
        GL11.glFinish();
        LOG.debug("Fence passed");

        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Swap red and blue channels on sampling.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_R, GL11.GL_BLUE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_B, GL11.GL_RED);
        EXTMemoryObject.glDeleteMemoryObjectsEXT(memoryObject);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // The new texture is installed before the old one is deleted, so textureId never names a
        // deleted texture.
        int oldTexture = textureId;
        textureId = newTexture;
        if (oldTexture != 0) GL11.glDeleteTextures(oldTexture);

        importFailures = 0;
        // Only the first success tells AccelerationSupport, which deletes its crash canary; later
        // successes just reset the failure count.
        if (!loggedFirstImport) {
            loggedFirstImport = true;
            LOG.info("First shared texture imported: {}x{}", frame.width, frame.height);
            AccelerationSupport.importSucceeded();
        }
    }

    private void logImportFailure(String reason) {
        importFailures++;
        if (importFailures <= MAX_LOGGED_FAILURES) {
            LOG.warn("Shared texture import failed ({}). If this persists, force the CPU path with -Dborealis.browser.accelerated=false", reason);
        } else {
            LOG.debug("Shared texture import failed ({}), failure #{}", reason, importFailures);
        }
    }
}

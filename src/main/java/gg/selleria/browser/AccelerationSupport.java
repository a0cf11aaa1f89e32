/*
 * Decides once per process which GPU interop path browser rendering uses and caches it in mode.
 * getMode honours the borealis.browser.accelerated kill switch on every call. It then probes
 * lazily the first time Minecraft.func_71410_x().func_152345_ab() is true, and until then reports
 * NONE without caching. A crash canary file brackets the first texture import: beforeImportAttempt
 * creates it, importSucceeded deletes it, and probe refuses acceleration while it exists.
 */
package gg.selleria.browser;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.WGLCapabilities;

public final class AccelerationSupport {
    private static final Logger LOG = LogManager.getLogger("BorealisBrowser");
    private static final String KILL_SWITCH_PROPERTY = "borealis.browser.accelerated";

    public enum Mode {NONE, MEMORY_OBJECT, DX_INTEROP}

    /**
     * volatile so that a probed result is seen by callers on any thread; null means no probe has
     * run yet.
     */
    private static volatile Mode mode;

    private AccelerationSupport() {
    }

    public static boolean isEnabled() {
        return getMode() != Mode.NONE;
    }

    public static Mode getMode() {
        // This is checked before the cache, so setting the property to false disables acceleration
        // even after a successful probe.
        if ("false".equalsIgnoreCase(System.getProperty(KILL_SWITCH_PROPERTY))) {
            return Mode.NONE;
        }
        Mode result = mode;
        if (result == null && Minecraft.func_71410_x().func_152345_ab()) {
            result = mode = probe();
            LOG.info("Accelerated browser rendering: {}", switch (result) {
                case NONE -> "unsupported, using CPU paint path";
                case MEMORY_OBJECT -> "enabled (zero-copy memory object import)";
                case DX_INTEROP -> "enabled (D3D11 copy + WGL_NV_DX_interop2)";
            });
        }
        // While no probe has run this returns NONE, and a later call may still probe.
        return result == null ? Mode.NONE : result;
    }

    // Written before the first GPU texture import and deleted after the first successful one.
    // If the process dies mid-import, the file survives and the next launch disables acceleration.
    private static final String CANARY_FILE_NAME = ".accel-crash-canary";
    private static boolean canaryWritten;

    static void beforeImportAttempt() {
        // Only the first call per process touches the file, so later attempts do not recreate it
        // after importSucceeded removed it.
        if (canaryWritten) return;
        canaryWritten = true;
        try {
            File canary = canaryFile();
            canary.getParentFile().mkdirs();
            canary.createNewFile();
        } catch (IOException e) {
            LOG.debug("Could not write acceleration crash canary: {}", e.getMessage());
        }
    }

    static void importSucceeded() {
        File canary = canaryFile();
        // A missing file is not an error; only a failed delete is logged.
        if (canary.exists() && !canary.delete()) {
            LOG.debug("Could not delete acceleration crash canary");
        }
    }

    private static File canaryFile() {
        return new File(new File(Minecraft.func_71410_x().field_71412_D, "browser"), CANARY_FILE_NAME);
    }

    private static Mode probe() {
        // Any OS name other than "windows" gets NONE without touching GL.
        if (!"windows".equals(PlatformUtil.getOsName())) return Mode.NONE;
        if (canaryFile().exists()) {
            LOG.warn("Previous session crashed during GPU texture import — accelerated browser rendering is disabled on this machine (delete browser/{} to retry)", CANARY_FILE_NAME);
            return Mode.NONE;
        }
        try {
            GLCapabilities caps = GL.getCapabilities();
            String vendor = lower(GL11.glGetString(GL11.GL_VENDOR));
            String renderer = lower(GL11.glGetString(GL11.GL_RENDERER));
            LOG.info("GPU vendor: '{}', renderer: '{}'", vendor, renderer);

            // Vendor and renderer are lowercased first, with null becoming empty, so matching
            // ignores case; for example, the renderer "GeForce RTX" matches.
            boolean nvidia = vendor.contains("nvidia") || renderer.contains("geforce") || renderer.contains("quadro");

            // Direct memory object import is preferred on NVIDIA; otherwise fall back to the DX interop path.
            if (nvidia && caps.GL_EXT_memory_object && caps.GL_EXT_memory_object_win32
                    && caps.glImportMemoryWin32HandleEXT != 0L) {
                return Mode.MEMORY_OBJECT;
            }

            WGLCapabilities wgl = wglCapabilities();
            if (wgl != null && wgl.WGL_NV_DX_interop2) return Mode.DX_INTEROP;

            LOG.info("No usable GPU interop path (WGL_NV_DX_interop2={})", wgl != null && wgl.WGL_NV_DX_interop2);
            return Mode.NONE;
        } catch (Exception e) {
            LOG.warn("Failed to probe GPU acceleration support: {}", e.getMessage());
            return Mode.NONE;
        }
    }

    // Creates the WGL capabilities when none are available yet.
    private static WGLCapabilities wglCapabilities() {
        // If reading the existing capabilities throws, creation is tried once more, and null is
        // returned only when that also throws.
        try {
            WGLCapabilities wgl = GL.getCapabilitiesWGL();
            return wgl != null ? wgl : GL.createCapabilitiesWGL();
        } catch (Exception e) {
            try {
                return GL.createCapabilitiesWGL();
            } catch (Exception retry) {
                LOG.debug("WGL capabilities unavailable: {}", retry.getMessage());
                return null;
            }
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ENGLISH);
    }
}

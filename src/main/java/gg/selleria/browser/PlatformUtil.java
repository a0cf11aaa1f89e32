/*
 * Maps the JVM's os.name and os.arch properties to short platform names, and opens URLs in the
 * desktop browser. Both properties are lowercased once into static fields; getOsName and
 * getArchName return null for unrecognized values, and isSupportedPlatform and getPlatformName use
 * that null to flag an unsupported platform.
 */
package gg.selleria.browser;

import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

public final class PlatformUtil {

    private static final Logger LOG = BrowserMod.LOG;

    private PlatformUtil() {
    }

    /**
     * A missing property becomes "", so the checks below never see null and simply fall through to
     * null.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    /**
     * Returns the OS portion of the platform name: "linux", "windows", or "macos";
     * null when unsupported.
     */
    public static String getOsName() {
        if (OS_NAME.contains("win")) return "windows";
        if (OS_NAME.contains("nux")) return "linux";
        if (OS_NAME.contains("mac") || OS_NAME.contains("darwin")) return "macos";
        return null;
    }

    /**
     * Returns the architecture portion of the platform name: "amd64" or "arm64";
     * null when unsupported.
     */
    public static String getArchName() {
        // Both spellings of the 64-bit x86 architecture map to one name; for example, os.arch
        // "x86_64" yields "amd64".
        if (OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64")) return "amd64";
        if (OS_ARCH.equals("aarch64") || OS_ARCH.equals("arm64")) return "arm64";
        return null;
    }

    /** Whether the current platform is macOS. */
    public static boolean isMacOS() {
        return "macos".equals(getOsName());
    }

    public static boolean isSupportedPlatform() {
        return getOsName() != null && getArchName() != null;
    }

    public static String getPlatformName() {
        String os = getOsName();
        String arch = getArchName();
        if (os == null || arch == null) {
            // The raw lowercased values are kept for unsupported platforms, for example
            // "sunos-sparcv9 (unsupported)".
            return OS_NAME + "-" + OS_ARCH + " (unsupported)";
        }
        return os + "-" + arch;
    }

    public static void openInSystemBrowser(String url) {
        try {
            // A missing desktop or a malformed URL throws here; it is logged with the URL and not
            // rethrown.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            LOG.warn("Failed to open URL in system browser: {}", url, e);
        }
    }
}

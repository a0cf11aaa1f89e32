package gg.selleria.browser;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.Logger;
import org.cef.CefApp;
import org.cef.CefBrowserSettings;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.SystemBootstrap;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefCommandLine;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefAppHandlerAdapter;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefRequestHandlerAdapter;

/**
 * Singleton lifecycle manager for the Chromium Embedded Framework (CEF).
 *
 * <p>Handles initialisation, shutdown, and provides factory methods for
 * creating {@link BrowserInstance} objects.</p>
 */
public final class CefLifecycle {

    static final Logger LOG = BrowserMod.LOG;

    private static final int MAX_CACHE_DIRS = 3;
    private static final String LOCK_FILE_NAME = ".lock";
    static final int DEVTOOLS_PORT = 9222;

    private static CefApp cefApp;
    private static CefClient cefClient;
    private static boolean initialized = false;
    private static boolean isShutdown = false;
    static File nativesDir;
    private static MethodHandle nDoMessageLoopWork;
    private static RandomAccessFile lockRaf;
    private static FileLock cacheLock;
    private static final long SHUTDOWN_TIMEOUT_MS = 10_000;
    /**
     * window.open is diverted only for a "_blank" or missing target and returns null to the page.
     * The click listener uses the capture phase, so it runs before the page's own handlers.
     * closest() also catches clicks on elements nested inside such a link.
     */
    private static final String POPUP_INTERCEPT_SCRIPT = """
            (function() {
                if (window.__borealisPopupInterceptInstalled) return;
                window.__borealisPopupInterceptInstalled = true;

                // Intercept window.open()
                var originalOpen = window.open;
                window.open = function(url, target, features) {
                    if (url && (target === '_blank' || !target)) {
                        window.cefQuery({
                            request: JSON.stringify({ type: 'openUrl', url: url }),
                            onSuccess: function() {},
                            onFailure: function() {}
                        });
                        return null;
                    }
                    return originalOpen.call(this, url, target, features);
                };

                // Intercept target="_blank" link clicks
                document.addEventListener('click', function(e) {
                    var link = e.target.closest('a[target="_blank"]');
                    if (link && link.href) {
                        e.preventDefault();
                        window.cefQuery({
                            request: JSON.stringify({ type: 'openUrl', url: link.href }),
                            onSuccess: function() {},
                            onFailure: function() {}
                        });
                    }
                }, true);
            })();
            """;

    /**
     * Returns whether remote DevTools debugging is enabled.
     * Enabled only when the system property {@code borealis.devtools}
     * is set to {@code true}.
     */
    public static boolean isDevToolsEnabled() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        return Boolean.getBoolean("borealis.devtools");
    }

    private CefLifecycle() {
    }

    /**
     * Sets the directory containing JCEF native libraries.
     *
     * @param dir the directory with native libs, must exist
     */
    public static void setNativesDir(File dir) {
        // Canonicalise on macOS because the helper path below is built as "../Frameworks" from
        // this directory and Path.normalize() only removes ".." by text. Through a symlinked
        // directory that would land beside the link rather than beside the real target. If
        // resolution fails, the path is kept as given.
        if (PlatformUtil.isMacOS() && dir != null) {
            try {
                File canonical = dir.getCanonicalFile();
                LOG.debug("Resolved natives directory symlinks: {}", canonical.getAbsolutePath());
                dir = canonical;
            } catch (IOException e) {
                LOG.warn("Failed to resolve symlinks for natives directory: {}", e.getMessage());
            }
        }
        nativesDir = dir;
    }

    /**
     * Installs a custom {@link SystemBootstrap} native library loader
     * that loads JCEF native libs from the given directory, handling
     * platform-specific library names (.dll/.so/.dylib).
     */
    private static void installNativeLoader(final File nativesDir) {
        final String os = PlatformUtil.getOsName();
        LOG.info("Installing native loader for {} from {}", os, nativesDir.getAbsolutePath());

        SystemBootstrap.setLoader(libname -> {
            // jawt is a JVM-internal library — always load from java.library.path
            if ("jawt".equals(libname)) {
                System.loadLibrary("jawt");
                return;
            }

            final File libFile;
            switch (os) {
                case "windows":
                    libFile = new File(nativesDir, libname + ".dll");
                    break;
                case "linux":
                    libFile = new File(nativesDir, "lib" + libname + ".so");
                    break;
                case "macos":
                    libFile = new File(nativesDir, "lib" + libname + ".dylib");
                    break;
                // Thrown when CEF asks for a library, not when the loader is installed.
                default:
                    throw new UnsatisfiedLinkError("Unsupported OS for native loading: " + os);
            }

            // Checked here so the error names the full expected path.
            if (!libFile.exists()) {
                throw new UnsatisfiedLinkError(
                        "Native library not found: " + libFile.getAbsolutePath());
            }

            LOG.debug("Loading native library: {} -> {}", libname, libFile.getAbsolutePath());
            System.load(libFile.getAbsolutePath());
        });
    }

    /**
     * Ensures the {@code jcef_helper} subprocess binary in {@code nativesDir}
     * retains its execute bit.
     *
     * <p>Archive extractors that don't preserve POSIX permissions can leave
     * the helper without {@code +x}, which prevents CEF from launching its
     * subprocesses.</p>
     */
    private static void ensureHelperExecutable(final File nativesDir) {
        final String os = PlatformUtil.getOsName();
        if ("windows".equals(os)) {
            return;
        }
        final File helper;
        if ("macos".equals(os)) {
            // For a natives directory /a/b, this resolves to /a/Frameworks/jcef
            // Helper.app/Contents/MacOS/jcef Helper.
            helper = Paths.get(nativesDir.getAbsolutePath(),
                    "../Frameworks/jcef Helper.app/Contents/MacOS/jcef Helper").normalize().toFile();
        } else {
            helper = new File(nativesDir, "jcef_helper");
        }

        // A missing helper is not reported here. CEF fails later when it tries to launch it.
        if (!helper.exists()) {
            return;
        }
        if (helper.canExecute()) {
            return;
        }

        // The false argument grants execute to all users, not only the owner.
        if (helper.setExecutable(true, false)) {
            LOG.warn("Restored +x on jcef_helper (was not executable): {}", helper.getAbsolutePath());
        } else {
            LOG.error("jcef_helper is not executable and chmod failed: {}", helper.getAbsolutePath());
        }
    }

    /**
     * Initialises the CEF framework. Safe to call multiple times;
     * subsequent calls are no-ops. Returns false after {@link #shutdown()}.
     *
     * @return true if initialisation succeeded (or was already done)
     */
    public static boolean initialize() {
        if (initialized) {
            return true;
        }

        // The unlocked check above is a fast path. The lock serialises initialisation against
        // shutdown() and rechecks both flags.
        synchronized (CefLifecycle.class) {
            if (initialized) {
                return true;
            }
            // Once shutdown() has run, CEF is never started again in this process.
            if (isShutdown) {
                return false;
            }

            if (!PlatformUtil.isSupportedPlatform()) {
                LOG.error("Unsupported platform: {}. Only Windows/Linux/macOS AMD64/ARM64 are supported.",
                        PlatformUtil.getPlatformName());
                return false;
            }

            LOG.info("Initializing CEF on {}...", PlatformUtil.getPlatformName());

            try {
                // Verify we have the natives directory
                if (nativesDir == null || !nativesDir.exists()) {
                    LOG.error("Natives directory does not exist: {}",
                            nativesDir != null ? nativesDir.getAbsolutePath() : "null");
                    return false;
                }

                // Set uncaught exception handler on EDT
                EventQueue.invokeLater(() -> {
                    Thread.currentThread().setUncaughtExceptionHandler(
                            (t, e) -> LOG.error("Uncaught exception on {}", t.getName(), e));
                });

                // Install JCEF native loader — resolves lib names per OS
                installNativeLoader(nativesDir);

                // Restore +x on jcef_helper before any subprocess is forked.
                ensureHelperExecutable(nativesDir);

                boolean devtools = isDevToolsEnabled();

                // On Windows, resolve the DXGI adapter matching the game's GL context
                // so CEF can be pointed at the same adapter.
                final boolean isMacOS = PlatformUtil.isMacOS();
                final boolean isLinux = "linux".equals(PlatformUtil.getOsName());
                final boolean isWindows = "windows".equals(PlatformUtil.getOsName());

                final D3D11Interop.AdapterInfo glAdapter;
                if (isWindows) {
                    // With vendor and renderer still "" from the defaults, matching depends on
                    // what findAdapterMatching does with empty strings.
                    glAdapter = D3D11Interop.findAdapterMatching(glVendor, glRenderer);
                    if (glAdapter != null) {
                        D3D11Interop.setPreferredAdapter(glAdapter);
                        LOG.info("Game GL adapter matched: '{}' (LUID {},{})",
                                glAdapter.description, glAdapter.luidHigh, Integer.toUnsignedLong(glAdapter.luidLow));
                    } else {
                        LOG.info("No DXGI adapter matched GL vendor='{}' renderer='{}' — CEF will pick its own adapter",
                                glVendor, glRenderer);
                    }
                } else {
                    glAdapter = null;
                }

                // Register AppHandler to add command-line switches (before CefApp creation)
                CefApp.addAppHandler(new CefAppHandlerAdapter(null) {
                    @Override
                    public void onBeforeCommandLineProcessing(String processType,
                                                              CefCommandLine commandLine) {
                        // Only apply flags to the main process (empty processType).
                        if (processType != null && !processType.isEmpty()) {
                            return;
                        }
                        commandLine.appendSwitchWithValue("autoplay-policy", "no-user-gesture-required");
                        commandLine.appendSwitch("no-proxy-server");
                        commandLine.appendSwitch("disable-background-networking");
                        commandLine.appendSwitch("disable-component-update");
                        if (devtools) {
                            commandLine.appendSwitchWithValue("remote-debugging-port", String.valueOf(DEVTOOLS_PORT));
                        }

                        // Point CEF at the adapter matched to the game's GL context.
                        if (glAdapter != null) {
                            // The switch value is "high,low" with the low part read as unsigned.
                            // For example, luidHigh 0 and luidLow -1 give "0,4294967295".
                            commandLine.appendSwitchWithValue("use-adapter-luid",
                                    glAdapter.luidHigh + ","
                                            + Integer.toUnsignedLong(glAdapter.luidLow));
                        }

                        // Extend the runtime disable-features list with the DNS-over-HTTPS
                        // related features, preserving any flags already set.
                        String existing = commandLine.getSwitchValue("disable-features");
                        String additions = "DnsOverHttps,AsyncDns,UseDnsHttpsSvcb";
                        // Appends to any value already present rather than replacing it. For
                        // example, existing "Foo" becomes
                        // "Foo,DnsOverHttps,AsyncDns,UseDnsHttpsSvcb", and null or empty yields
                        // only the three additions.
                        String combined = (existing == null || existing.isEmpty())
                                ? additions
                                : existing + "," + additions;
                        commandLine.appendSwitchWithValue("disable-features", combined);

                        // macOS: point CEF at the framework's Resources directory
                        if (isMacOS && CefLifecycle.nativesDir != null) {
                            File frameworkDir = new File(CefLifecycle.nativesDir,
                                    "Chromium Embedded Framework.framework");
                            File resourcesDir = new File(frameworkDir, "Resources");
                            commandLine.appendSwitchWithValue("resources-dir-path",
                                    resourcesDir.getAbsolutePath());
                            commandLine.appendSwitchWithValue("locales-dir-path",
                                    resourcesDir.getAbsolutePath());
                            LOG.info("macOS: Added --resources-dir-path={}", resourcesDir.getAbsolutePath());
                        }

                        LOG.debug("CEF command line disable-features: {}", combined);
                    }
                });

                // Only the devtools switch is passed to CefApp.startup() directly.
                String[] startupArgs = devtools
                        ? new String[]{"--remote-debugging-port=" + DEVTOOLS_PORT}
                        : new String[]{};
                if (!CefApp.startup(startupArgs)) {
                    LOG.error("CefApp.startup() failed");
                    return false;
                }
                LOG.info("CefApp.startup() completed");

                // Build settings
                CefSettings settings = new CefSettings();
                settings.windowless_rendering_enabled = true;
                // ColorType is an inner class, so it is created through the settings instance.
                settings.background_color = settings.new ColorType(51, 0, 0, 0);

                // Set browser subprocess path
                String nativesPath = nativesDir.getAbsolutePath();
                if (PlatformUtil.isMacOS()) {
                    // macOS: Use jcef Helper helper app from Contents/Frameworks/
                    Path subprocessPath = Paths.get(nativesPath, "../Frameworks/jcef Helper.app/Contents/MacOS/jcef Helper");
                    settings.browser_subprocess_path = subprocessPath.normalize().toAbsolutePath().toString();
                } else if ("linux".equals(PlatformUtil.getOsName())) {
                    // Linux: Use jcef_helper executable
                    Path subprocessPath = Paths.get(nativesPath, "jcef_helper");
                    settings.browser_subprocess_path = subprocessPath.normalize().toAbsolutePath().toString();
                } else {
                    // Windows: Use jcef_helper.exe
                    Path subprocessPath = Paths.get(nativesPath, "jcef_helper.exe");
                    settings.browser_subprocess_path = subprocessPath.normalize().toAbsolutePath().toString();
                }
                LOG.info("Browser subprocess path: {}", settings.browser_subprocess_path);

                // macOS: set resources_dir_path and locales_dir_path to the native framework
                // Resources directory; Linux: to the natives directory and its locales folder
                if (isMacOS) {
                    File frameworkDir = new File(nativesDir, "Chromium Embedded Framework.framework");
                    File resourcesDir = new File(frameworkDir, "Resources");
                    if (resourcesDir.exists()) {
                        settings.resources_dir_path = resourcesDir.getAbsolutePath();
                        settings.locales_dir_path = resourcesDir.getAbsolutePath();
                        LOG.info("macOS: Set resources_dir_path to {}", settings.resources_dir_path);
                    } else {
                        LOG.warn("macOS: Framework Resources directory not found at {}", resourcesDir);
                    }
                } else if (isLinux) {
                    settings.resources_dir_path = nativesPath;
                    Path localesPath = Paths.get(nativesPath, "locales");
                    settings.locales_dir_path = localesPath.normalize().toAbsolutePath().toString();
                }

                // Set cache directory — each instance gets its own slot
                File browserCacheRoot = new File(Minecraft.func_71410_x().field_71412_D.getParentFile(), "browser-cache");
                // If this fails, each slot's lock file cannot be opened, so no slot is acquired.
                browserCacheRoot.mkdirs();

                File instanceCache = acquireCacheSlot(browserCacheRoot);
                if (instanceCache == null) {
                    LOG.error("Failed to acquire a CEF cache slot under {}", browserCacheRoot);
                    return false;
                }
                settings.root_cache_path = instanceCache.getAbsolutePath();
                // cache_path is kept as the "Default" child of root_cache_path, which CEF requires
                // of cache_path.
                settings.cache_path = new File(instanceCache, "Default").getAbsolutePath();
                LOG.info("CEF cache slot: {}", instanceCache.getAbsolutePath());

                // Prune cache slots beyond MAX_CACHE_DIRS
                pruneUnlockedSlots(browserCacheRoot, instanceCache);

                // Set log file
                File logsDir = new File(Minecraft.func_71410_x().field_71412_D, "logs");
                if (!logsDir.exists()) {
                    logsDir.mkdirs();
                }
                settings.log_file = new File(logsDir, "cef_debug.log").getAbsolutePath();
                settings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_VERBOSE;

                // Enable remote debugging if requested
                if (isDevToolsEnabled()) {
                    LOG.info("Remote DevTools enabled on http://localhost:{}", DEVTOOLS_PORT);
                }

                // Create CefApp with settings
                LOG.info("Creating CefApp instance...");
                // By this point all settings fields and the command-line handler must already be
                // in place.
                cefApp = CefApp.getInstance(startupArgs, settings);
                LOG.info("CefApp created, state={}", CefApp.getState());

                // Pre-acquire MethodHandle for N_DoMessageLoopWork (avoids per-frame reflection)
                try {
                    // Reflective access to a private method. If it cannot be found,
                    // doMessageLoopWork and pumpDirect both silently do nothing.
                    Method m = CefApp.class.getDeclaredMethod("N_DoMessageLoopWork");
                    m.setAccessible(true);
                    nDoMessageLoopWork = MethodHandles.lookup().unreflect(m);
                    LOG.info("Acquired MethodHandle for N_DoMessageLoopWork");
                } catch (NoSuchMethodException | IllegalAccessException e) {
                    LOG.error("Failed to acquire N_DoMessageLoopWork handle — CEF message loop pumping will not work", e);
                }

                // Pump CEF before any client/browser creation
                cefApp.doMessageLoopWork(10);

                // Create a shared client
                cefClient = createAndConfigureClient();
                // Set before the preload so doMessageLoopWork starts pumping. An exception caught
                // below after this point still returns false but leaves initialized true, so later
                // calls return true.
                initialized = true;

                // Preload a browser to warm up the CEF renderer. If the native
                // browser is never created, the client is recreated and the
                // preload retried up to MAX_PRELOAD_ATTEMPTS times.
                final int MAX_PRELOAD_ATTEMPTS = 8;
                for (int attempt = 1; attempt <= MAX_PRELOAD_ATTEMPTS; attempt++) {
                    if (preloadBrowser()) {
                        break;
                    }
                    // After the last failed attempt the current client is kept and initialisation
                    // still reports success.
                    if (attempt < MAX_PRELOAD_ATTEMPTS) {
                        LOG.warn("Preload attempt {}/{} failed — recreating CefClient...", attempt, MAX_PRELOAD_ATTEMPTS);
                        try {
                            cefClient.dispose();
                        } catch (Exception disposeEx) {
                            LOG.warn("Error disposing CefClient during retry: {}", disposeEx.getMessage());
                        }
                        // Roughly 30 × 16 ms, about 0.5 s of pumping, lets the disposed client's
                        // work drain before a new client is created.
                        for (int settle = 0; settle < 30; settle++) {
                            pumpDirect();
                            try {
                                Thread.sleep(16);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        cefClient = createAndConfigureClient();
                    } else {
                        LOG.error("All {} preload attempts failed — browser creation may be unreliable. CEF will still be available but without warm-up.", MAX_PRELOAD_ATTEMPTS);
                    }
                }

                LOG.info("Chromium Embedded Framework initialized successfully");
                return true;

            } catch (Exception e) {
                LOG.error("CEF initialization failed", e);
                return false;
            }
        }
    }

    /**
     * Creates and configures a new CefClient with all required handlers.
     * Called by initialize() and during preload retry.
     */
    private static CefClient createAndConfigureClient() {
        LOG.info("Creating CefClient (triggers CEF initialization if first call)...");
        CefClient client = cefApp.createClient();
        LOG.info("CefClient created, CefApp state={}", CefApp.getState());

        // Context menu handler — disable right-click menu
        client.addContextMenuHandler(new CefContextMenuHandlerAdapter() {
            @Override
            public void onBeforeContextMenu(CefBrowser browser, CefFrame frame,
                                            CefContextMenuParams params, CefMenuModel model) {
                // An empty model means no context menu is shown.
                model.clear();
            }
        });

        // Request handler — open new-tab navigations in the system browser
        client.addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public boolean onOpenURLFromTab(CefBrowser browser, CefFrame frame,
                                            String targetURL, boolean userGesture) {
                if (targetURL != null && !targetURL.isEmpty()) {
                    LOG.debug("onOpenURLFromTab: {} (userGesture={})", targetURL, userGesture);
                    PlatformUtil.openInSystemBrowser(targetURL);
                }
                // Always returns true, so the tab never navigates itself. An empty or null URL is
                // simply dropped.
                return true;
            }
        });

        // Load handler — inject popup interception script on page load
        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
                // Runs on every load end of every frame. The flag set by the script makes a second
                // injection into the same document a no-op.
                frame.executeJavaScript(POPUP_INTERCEPT_SCRIPT, frame.getURL(), 0);
            }
        });

        // Life span handler — open popups in the system browser instead
        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            @Override
            public void onAfterCreated(CefBrowser browser) {
                LOG.debug("onAfterCreated: browser id={}", browser.getIdentifier());
            }

            @Override
            public boolean onBeforePopup(CefBrowser browser, CefFrame frame,
                                         String targetURL, String targetFrameName) {
                if (targetURL != null && !targetURL.isEmpty()) {
                    LOG.debug("onBeforePopup: {} (frame={})", targetURL, targetFrameName);
                    PlatformUtil.openInSystemBrowser(targetURL);
                }
                return true; // Cancel popup creation
            }
        });

        // Install message router for cefQuery bridge
        CefMessageRouter messageRouter = CefMessageRouter.create();
        BrowserMessageHandler messageHandler = new BrowserMessageHandler();
        // true places this handler first among the router's handlers.
        messageRouter.addHandler(messageHandler, true);
        client.addMessageRouter(messageRouter);

        return client;
    }

    /**
     * Shuts down the CEF framework. After this call, the |initialize| method
     * cannot be called again.
     */
    public static void shutdown() {
        synchronized (CefLifecycle.class) {
            // Set before the initialized check, so shutdown() called before any initialize() still
            // makes every later initialize() return false.
            isShutdown = true;
            if (!initialized) {
                return;
            }
            initialized = false;

            LOG.info("Shutting down CEF...");

            // Dispose in background so a blocking dispose() cannot hang the caller.
            final CefClient client = cefClient;
            final CefApp app = cefApp;

            final AtomicBoolean disposeDone = new AtomicBoolean(false);
            Thread disposeThread = new Thread(() -> {
                try {
                    if (client != null) {
                        LOG.debug("Disposing CefClient...");
                        client.dispose();
                        LOG.debug("CefClient disposed");
                    }
                    if (app != null) {
                        LOG.debug("Disposing CefApp...");
                        app.dispose();
                        LOG.debug("CefApp disposed");
                    }
                } catch (Exception e) {
                    LOG.warn("Error during CEF dispose: {}", e.getMessage());
                } finally {
                    disposeDone.set(true);
                }
            }, "CEF-Dispose");
            // Daemon so a dispose that never returns cannot keep the JVM alive.
            disposeThread.setDaemon(true);
            disposeThread.start();

            // Keep pumping the CEF message loop on this thread while dispose runs,
            // up to SHUTDOWN_TIMEOUT_MS.
            long deadline = System.currentTimeMillis() + SHUTDOWN_TIMEOUT_MS;
            // Use pumpDirect rather than doMessageLoopWork here, because initialized is already
            // false and doMessageLoopWork would do nothing. Dispose keeps being driven until it
            // reports done or SHUTDOWN_TIMEOUT_MS (10 s) passes.
            while (!disposeDone.get() && System.currentTimeMillis() < deadline) {
                pumpDirect();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                    // Restore the interrupt flag and stop waiting. Dispose is then usually
                    // unfinished, which leads to the halt below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // After this, getCefApp() and getCefClient() return null.
            cefClient = null;
            cefApp = null;
            // The cache lock is released before the halt check, so it is let go on both the normal
            // and the halted path.
            releaseCacheLock();

            // This is reached on timeout, and also after an interrupt breaks the wait early.
            // Either way halt(0) ends the process without running shutdown hooks, with exit status
            // 0.
            if (!disposeDone.get()) {
                LOG.warn("CEF shutdown timed out after {}ms, force-halting JVM", SHUTDOWN_TIMEOUT_MS);
                Runtime.getRuntime().halt(0);
            }

            LOG.info("CEF shut down");
        }
    }

    /**
     * GL vendor + renderer strings of the game's context, matched against
     * DXGI adapter descriptions on Windows during initialisation.
     */
    private static volatile String glVendor = "";
    private static volatile String glRenderer = "";

    /**
     * null is stored as "". Call this before initialize(), since the values are only read there,
     * on Windows.
     */
    public static void setGlAdapterInfo(String vendor, String renderer) {
        glVendor = vendor == null ? "" : vendor;
        glRenderer = renderer == null ? "" : renderer;
    }

    private static CefBrowserSettings buildBrowserSettings() {
        CefBrowserSettings settings = new CefBrowserSettings();
        // The rate is computed when the settings are built and is not recomputed for an existing
        // browser.
        settings.windowless_frame_rate = getTargetFrameRate();
        // Shared textures only when AccelerationSupport reports them as enabled
        settings.shared_texture_enabled = AccelerationSupport.isEnabled();
        return settings;
    }

    /**
     * Creates a new browser instance with the given URL.
     *
     * <p>Browser creation is asynchronous. The returned instance may
     * have {@code browserId == -1} immediately after creation; check
     * {@link BrowserInstance#getIdentifier()} before using the browser.</p>
     *
     * @param url         the initial URL to load
     * @param transparent whether the browser background should be transparent
     * @return a new BrowserInstance (may not yet have a native browser id)
     * @throws IllegalStateException if CEF has not been initialised
     */
    public static BrowserInstance createBrowser(String url, boolean transparent) {
        assertInitialized();
        CefBrowserSettings settings = buildBrowserSettings();
        LOG.debug("createBrowser: url={}, transparent={}, accelerated={}",
                sanitizeUrl(url), transparent, settings.shared_texture_enabled);
        BrowserInstance browser = new BrowserInstance(cefClient, url, transparent, settings);
        browser.setCloseAllowed();
        browser.createImmediately();
        LOG.debug("createBrowser: creation queued for url={}", sanitizeUrl(url));
        return browser;
    }

    /**
     * Creates a new browser instance with the given URL and size.
     *
     * @param url         the initial URL to load
     * @param transparent whether the browser background should be transparent
     * @param width       initial width in pixels
     * @param height      initial height in pixels
     * @return a new BrowserInstance (may not yet have a native browser id)
     * @throws IllegalStateException if CEF has not been initialised
     */
    public static BrowserInstance createBrowser(String url, boolean transparent, int width, int height) {
        BrowserInstance browser = createBrowser(url, transparent);
        browser.resize(width, height);
        return browser;
    }

    /**
     * Returns whether CEF has been initialised.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the underlying CefApp instance, or null if not initialised.
     */
    public static CefApp getCefApp() {
        return cefApp;
    }

    /**
     * Returns the shared CefClient instance, or null if not initialised.
     */
    public static CefClient getCefClient() {
        return cefClient;
    }

    /**
     * Pumps the CEF message loop. Should be called periodically from the
     * main render thread to process CEF work.
     *
     * <p>Uses a pre-acquired {@link MethodHandle} instead of reflection
     * to avoid per-call method lookup overhead.</p>
     */
    public static void doMessageLoopWork() {
        // Does nothing before initialisation and after shutdown. Failures go only to debug logging
        // because this runs every frame.
        if (nDoMessageLoopWork != null && cefApp != null && initialized) {
            try {
                nDoMessageLoopWork.invoke(cefApp);
            } catch (Throwable e) {
                LOG.debug("N_DoMessageLoopWork failed: {}", e.getMessage());
            }
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private static final int MAX_WINDOWLESS_FPS = 60;

    /**
     * Returns the target windowless frame rate: the lower of the default
     * screen's refresh rate and the game's fps limit, clamped to
     * 1..MAX_WINDOWLESS_FPS.
     */
    static int getTargetFrameRate() {
        int displayRate;
        try {
            int r = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDisplayMode().getRefreshRate();
            // A refresh rate of 0 or below means unknown, so 60 is assumed.
            displayRate = (r > 0) ? r : 60;
        } catch (Exception e) {
            displayRate = 60;
        }

        int gameFpsLimit;
        try {
            gameFpsLimit = Minecraft.func_71410_x().field_71474_y.field_74350_i;
        } catch (Exception e) {
            // If the game limit cannot be read, only the display rate and the cap apply.
            gameFpsLimit = displayRate;
        }

        // Takes the smaller of the display rate and the game limit, capped at 60 and at least 1.
        // For example, display 144 with limit 260 gives 60, limit 30 gives 30, and limit 0 gives
        // 1.
        return Math.max(1, Math.min(MAX_WINDOWLESS_FPS, Math.min(displayRate, gameFpsLimit)));
    }

    private static void assertInitialized() {
        if (!initialized) {
            throw new IllegalStateException(
                    "CEF has not been initialized. Call CefLifecycle.initialize() first.");
        }
    }

    /**
     * Sanitizes a URL for safe debug logging by stripping query strings
     * and fragments that may contain session tokens, code verifiers,
     * or other sensitive data.
     *
     * @param url the URL to sanitize (may be null)
     * @return the URL with query string and fragment removed, or "null" if null
     */
    static String sanitizeUrl(String url) {
        if (url == null) {
            return "null";
        }
        int fragIdx = url.indexOf('#');
        if (fragIdx >= 0) {
            url = url.substring(0, fragIdx);
        }
        int queryIdx = url.indexOf('?');
        if (queryIdx >= 0) {
            url = url.substring(0, queryIdx);
        }
        return url;
    }

    /**
     * Pumps the CEF message loop without checking the initialised flag,
     * silently ignoring failures.
     */
    private static void pumpDirect() {
        // No initialized check, because this is used during initialize() before the flag is set
        // and during shutdown() after it is cleared.
        if (nDoMessageLoopWork != null && cefApp != null) {
            try {
                nDoMessageLoopWork.invoke(cefApp);
            } catch (Throwable ignored) {
            }
        }
    }

    private static final long PRELOAD_DURATION_MS = 10_000;

    /**
     * Preloads a browser to warm up the CEF renderer process.
     * Pumps the message loop for PRELOAD_DURATION_MS; once the native
     * browser exists it is resized and loads the shop page. The browser
     * is then closed and the loop pumped briefly so the close completes.
     *
     * @return true if preload succeeded, false if the native browser was
     *         never created or an error occurred
     */
    private static boolean preloadBrowser() {
        try {
            LOG.info("Preloading browser to warm up CEF renderer...");
            BrowserInstance preloadBrowser = new BrowserInstance(cefClient, "about:blank", false, buildBrowserSettings());
            preloadBrowser.setCloseAllowed();
            preloadBrowser.createImmediately();

            long deadline = System.currentTimeMillis() + PRELOAD_DURATION_MS;
            int pumpCount = 0;
            boolean browserCreated = false;
            // The loop does not stop once the browser exists; it pumps for the whole
            // PRELOAD_DURATION_MS. A successful attempt therefore takes about 10 s plus the 2 s
            // close wait. If all 8 attempts fail, initialize() spends about 8 × 10 s plus 7 × 0.48
            // s of settle time, roughly 83 s.
            while (System.currentTimeMillis() < deadline && !isShutdown) {
                pumpDirect();
                pumpCount++;
                // An identifier of -1 means the native browser does not exist yet.
                if (!browserCreated && preloadBrowser.getIdentifier() != -1) {
                    browserCreated = true;
                    preloadBrowser.resize(1280, 720);
                    // Runs once per attempt, because browserCreated flips on the first pump that
                    // sees an identifier.
                    preloadBrowser.loadURL("https://api.client-shop.example/new-shop/shop");
                    LOG.info("[CEF-Preload] Browser created after {} pumps, id={}", pumpCount, preloadBrowser.getIdentifier());
                }
                // With a 16 ms sleep, 125 pumps is about 2 s between "still waiting" messages.
                if (pumpCount % 125 == 0 && !browserCreated) {
                    LOG.debug("[CEF-Preload] Still waiting after {} pumps, id={}", pumpCount, preloadBrowser.getIdentifier());
                }
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait. If the browser was not created yet, the attempt
                    // counts as failed.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (!browserCreated) {
                LOG.warn("[CEF-Preload] Browser has id=-1 after {} pumps — native browser was never created. Natives dir: {}", pumpCount, nativesDir != null ? nativesDir.getAbsolutePath() : "unknown");
                return false;
            }

            LOG.info("[CEF-Preload] Closing preload browser...");
            preloadBrowser.close();

            // Continue pumping briefly to let close() complete
            long cleanupDeadline = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < cleanupDeadline) {
                pumpDirect();
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            LOG.info("Preload finished");
            return true;

        } catch (Throwable t) {
            LOG.error("Preload failed: {}", t.getMessage(), t);
            return false;
        }
    }

    /**
     * Finds a free cache slot (1-100) under {@code cacheRoot} and
     * locks it for exclusive use. Multiple Minecraft instances can run
     * concurrently because each slot has its own {@code .lock} file.
     *
     * @param cacheRoot the browser-cache root directory
     * @return the locked slot directory, or {@code null} if all slots are busy
     */
    private static File acquireCacheSlot(File cacheRoot) {
        // Slots are tried in order from 1 to 100, so the lowest free number wins. If all 100 are
        // busy or fail, null is returned and initialize() fails.
        for (int i = 1; i <= 100; i++) {
            File slotDir = new File(cacheRoot, String.valueOf(i));
            slotDir.mkdirs();
            File lockFile = new File(slotDir, LOCK_FILE_NAME);
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(lockFile, "rw");
                // tryLock returns null when another process holds the slot. On success, the file
                // and lock stay open in static fields until releaseCacheLock().
                FileLock fl = raf.getChannel().tryLock();
                if (fl != null) {
                    // Keep the lock alive for the lifetime of this CEF instance
                    lockRaf = raf;
                    cacheLock = fl;
                    LOG.debug("Acquired cache slot {}", i);
                    return slotDir;
                }
                // Another instance holds this slot — close and try next
                raf.close();
            } catch (IOException | OverlappingFileLockException e) {
                // OverlappingFileLockException: this JVM already holds the slot, e.g. from an
                // earlier failed initialize().
                LOG.warn("Failed to lock cache slot {}: {}", i, e.getMessage());
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Deletes cache slot directories numbered beyond {@link #MAX_CACHE_DIRS}
     * that are not currently locked by a running instance.
     */
    private static void pruneUnlockedSlots(File cacheRoot, File ownSlot) {
        File[] children = cacheRoot.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Skip our own slot so the live cache is not deleted. Also, tryLock on a file this JVM
            // already holds throws OverlappingFileLockException instead of returning null.
            if (!child.isDirectory() || child.equals(ownSlot)) {
                continue;
            }
            int num;
            try {
                num = Integer.parseInt(child.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            // Slots 1..MAX_CACHE_DIRS (1–3) are never pruned, even when unlocked. With slots 1, 2,
            // 5 and 7 present and our own slot 1, slots 5 and 7 are deleted unless another process
            // holds their lock.
            if (num <= MAX_CACHE_DIRS) {
                continue;
            }
            // Check if the slot is locked by another instance
            File lockFile = new File(child, LOCK_FILE_NAME);
            if (isSlotLocked(lockFile)) {
                LOG.debug("Slot {} is still in use, skipping", num);
                continue;
            }
            LOG.info("Pruning stale cache slot {}", num);
            deleteRecursively(child);
        }
    }

    /**
     * Returns true if the given lock file is held by another process, or already by this JVM.
     */
    private static boolean isSlotLocked(File lockFile) {
        // A slot with no lock file counts as unlocked and can be pruned.
        if (!lockFile.exists()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw")) {
            // Getting the lock proves no other process holds it. It is released at once, and
            // try-with-resources closes the file.
            FileLock fl = raf.getChannel().tryLock();
            if (fl != null) {
                fl.release();
                return false;
            }
            return true;
        } catch (OverlappingFileLockException e) {
            // This JVM holds the slot itself, e.g. from an earlier failed initialize().
            return true;
        } catch (IOException e) {
            // An I/O error while probing also counts as unlocked, so the slot is deleted.
            return false;
        }
    }

    /**
     * Releases the cache lock held by this instance. Called during shutdown.
     */
    private static void releaseCacheLock() {
        try {
            // The lock is released before its file is closed. Both fields are nulled so a second
            // call does nothing.
            if (cacheLock != null) {
                cacheLock.release();
                cacheLock = null;
            }
            if (lockRaf != null) {
                lockRaf.close();
                lockRaf = null;
            }
        } catch (IOException e) {
            LOG.warn("Failed to release cache lock: {}", e.getMessage());
        }
    }

    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // Children are deleted first, because a non-empty directory cannot be deleted. A failure
        // is logged and the walk continues.
        if (!file.delete()) {
            LOG.warn("Failed to delete: {}", file);
        }
    }
}

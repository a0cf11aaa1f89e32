package gg.selleria.browser;

import gg.selleria.browser.api.IBrowser;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.Logger;
import org.cef.CefBrowserSettings;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefBrowserOsrBridge;
import org.cef.handler.CefAcceleratedPaintInfo;
import org.cef.handler.CefAcceleratedPaintInfoWin;
import org.cef.handler.CefScreenInfo;
import org.lwjgl.input.Keyboard;

/**
 * CEF-based browser instance built on {@link CefBrowserOsrBridge}.
 * <p>
 * Paint rendering is delegated to an {@link AbstractBrowserTexture} subclass
 * chosen by {@link AccelerationSupport}. Coordinates are scaled by the device
 * scale factor (DSF) detected from the screen.
 */
public class BrowserInstance extends CefBrowserOsrBridge implements IBrowser {

    private static final Logger LOG = BrowserMod.LOG;

    /** True when running on macOS — determines native scancode mapping. */
    private static final boolean IS_MACOS = PlatformUtil.isMacOS();

    /** Source component for the synthesized AWT input events. */
    private static final Component DUMMY = new Canvas();

    /** Reflection field for KeyEvent.scancode. */
    private static final Field SCANCODE_FIELD;

    static {
        // KeyEvent keeps its native scancode in a private field with no public setter, so it is
        // reached by reflection. When the field is absent, or java.awt.event is not opened to
        // this module, SCANCODE_FIELD stays null and key events go out without a scancode.
        Field f = null;
        try {
            f = KeyEvent.class.getDeclaredField("scancode");
            f.setAccessible(true);
        } catch (NoSuchFieldException | InaccessibleObjectException ignored) {
            f = null;
        }
        SCANCODE_FIELD = f;
    }

    /** Sets the scancode on a KeyEvent via reflection. No-op if the field is unavailable. */
    private static void setScancode(final KeyEvent e, final long scancode) {
        if (SCANCODE_FIELD != null) {
            try {
                SCANCODE_FIELD.setLong(e, scancode);
            } catch (final IllegalAccessException ignored) {
            }
        }
    }

    private final BrowserTexture renderer;

    private int lastWidth;
    private int lastHeight;

    /** Current AWT button modifier flags applied to every mouse event. */
    private int awtButtonMask;

    /** Whether built-in shortcuts (reload, zoom, back/forward) are handled here instead of being forwarded. */
    private boolean browserControls = true;

    /** LWJGL key codes whose last press went to the page, so their release goes there too. */
    private final Set<Integer> forwardedPresses = new HashSet<>();

    /** Tracks first CPU paint delivery for diagnostics. */
    private boolean loggedFirstCpuPaint;

    /** Tracks first accelerated paint delivery for diagnostics. */
    private boolean loggedFirstAcceleratedPaint;

    /**
     * Creates a new browser instance using the given client and URL.
     * <p>
     * The appropriate renderer is selected based on GPU sharing settings and
     * platform capabilities at runtime.
     *
     * @param client the CEF client managing handlers
     * @param url the initial URL to load
     * @param transparent whether the browser background should be transparent
     * @param settings browser settings (may be null for defaults)
     */
    public BrowserInstance(final CefClient client, final String url, final boolean transparent, final CefBrowserSettings settings) {
        super(client, url, transparent, settings);

        // Acceleration is considered only when settings are given and request shared textures.
        // Null settings always yield the CPU BrowserRenderer.
        final boolean accelerated = settings != null && settings.shared_texture_enabled;
        final AccelerationSupport.Mode mode = accelerated ? AccelerationSupport.getMode() : AccelerationSupport.Mode.NONE;

        // The switch has no default, so adding a Mode constant fails to compile until a renderer
        // is chosen for it here.
        this.renderer = switch (mode) {
            case MEMORY_OBJECT -> new AcceleratedBrowserRenderer(transparent);
            case DX_INTEROP -> new DxInteropBrowserRenderer(transparent);
            case NONE -> new BrowserRenderer(transparent);
        };
        // GL setup is not done in the constructor. It is handed to func_152344_a, the same path
        // close() uses for cleanup.
        Minecraft.func_71410_x().func_152344_a(this.renderer::initialize);
    }

    /**
     * Returns the renderer for this browser instance.
     *
     * @return the browser texture renderer handling paint callbacks
     */
    public BrowserTexture getRenderer() {
        return this.renderer;
    }

    /**
     * @return the GL texture ID for the rendered browser content
     */
    @Override
    public int getTextureId() {
        return this.renderer.getTextureId();
    }

    /**
     * Re-uploads pixel data to GL if new paint data has arrived since the last upload.
     */
    @Override
    public void uploadIfDirty() {
        this.renderer.uploadIfDirty();
    }

    /**
     * Returns the OS-level device scale factor for the default screen, never below 1.0.
     *
     * @return the device scale factor (e.g. 2.0 on Retina, 1.0 on standard displays)
     */
    public double getDeviceScaleFactor() {
        // The scale factor is read fresh on every call, not cached, so each input event and resize
        // uses the current default screen's value. Any failure, such as a headless environment,
        // yields 1.0.
        try {
            final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            final GraphicsDevice gd = ge.getDefaultScreenDevice();
            final AffineTransform tx = gd.getDefaultConfiguration().getDefaultTransform();
            // The larger axis scale wins, and anything below 1.0 is raised to 1.0, so coordinates
            // are never enlarged on the way to CEF.
            final double dsf = Math.max(tx.getScaleX(), tx.getScaleY());
            return dsf < 1.0 ? 1.0 : dsf;
        } catch (final Exception e) {
            return 1.0;
        }
    }

    /**
     * Converts physical pixel X to CEF's internal DIP (device-independent pixel) space.
     * CEF's OSR expects coordinates in DIP: physical / dsf.
     *
     * @param x the physical pixel X coordinate
     * @return the DIP-space X coordinate for CEF
     */
    private int scaleX(final int x) {
        // The cast truncates toward zero: x=301 at DSF 2.0 gives 150, and x=100 at DSF 1.5 gives
        // 66.
        return (int) (x / this.getDeviceScaleFactor());
    }

    /**
     * Converts physical pixel Y to CEF's internal DIP (device-independent pixel) space.
     * CEF's OSR expects coordinates in DIP: physical / dsf.
     *
     * @param y the physical pixel Y coordinate
     * @return the DIP-space Y coordinate for CEF
     */
    private int scaleY(final int y) {
        return (int) (y / this.getDeviceScaleFactor());
    }

    // ── CefRenderHandler overrides (via bridge) ─────────────────────────

    /**
     * Called by the bridge to populate screen info. We report the device scale factor
     * so CEF can size its viewport correctly.
     */
    @Override
    protected boolean handleGetScreenInfo(final CefBrowser browser, final CefScreenInfo screenInfo) {
        // This is the same factor used to scale input, so CEF's viewport and the coordinates sent
        // to it agree. Returning true tells the bridge the info was filled in.
        screenInfo.device_scale_factor = this.getDeviceScaleFactor();
        return true;
    }

    /**
     * Paint callback from the bridge — store dirty regions and pixel data for GL texture upload.
     * Delegates to the active {@link AbstractBrowserTexture} implementation.
     * <p>
     * Popup paints (e.g. select dropdowns) are skipped.
     */
    @Override
    protected void handlePaint(final CefBrowser browser, final boolean popup, final Rectangle[] dirtyRects,
            final ByteBuffer buffer, final int width, final int height) {
        // An empty dirty list means nothing changed, so no paint data is buffered.
        if (dirtyRects.length == 0) return;
        if (popup) return;

        // This is a one-shot flag, so the message is logged at most once per instance.
        if (!this.loggedFirstCpuPaint) {
            this.loggedFirstCpuPaint = true;
            LOG.info("First CPU paint frame: {}x{}, renderer={}", width, height, this.renderer.getClass().getSimpleName());
            // Shared-texture browsers expect GPU frames through onAcceleratedPaint; a CPU paint here
            // means the shared-texture renderer gets no usable frames.
            if (this.renderer instanceof AbstractSharedTextureRenderer) {
                LOG.warn("CEF delivered CPU onPaint to a shared-texture browser — GPU compositing is likely unavailable in CEF;"
                        + " these frames are dropped and the browser will appear blank");
            }
        }

        this.renderer.bufferPaint(buffer, width, height, dirtyRects);
    }

    /**
     * Accelerated paint callback from the bridge — forwards the Windows shared texture handle
     * to the active renderer via {@link BrowserTexture#bufferAcceleratedPaint}.
     * Other paint info types and popups are ignored.
     */
    @Override
    protected void handleAcceleratedPaint(final CefBrowser browser, final boolean popup, final Rectangle[] dirtyRects,
            final CefAcceleratedPaintInfo info) {
        // Null is checked as well as empty because dirtyRects[0] is read below, both for logging
        // and for the size check.
        if (dirtyRects == null || dirtyRects.length == 0) {
            return;
        }

        if (popup) {
            return;
        }

        if (!this.loggedFirstAcceleratedPaint) {
            this.loggedFirstAcceleratedPaint = true;
            // The handle is printed in hex only for Windows paint info; other types show n/a.
            LOG.info("First accelerated paint frame: {}x{}, info={}, handle=0x{}, dirtyRect={}",
                    info.width, info.height,
                    info.getClass().getSimpleName(),
                    info instanceof CefAcceleratedPaintInfoWin w ? Long.toHexString(w.shared_texture_handle) : "n/a",
                    dirtyRects[0]);
        }

        // Only Windows shared-handle paint info is forwarded. Any other paint info type is
        // dropped, logged at most by the first-frame line.
        if (info instanceof CefAcceleratedPaintInfoWin win) {
            // The reported texture size is scaled by the DSF to get physical pixels. A full-frame
            // dirty rect within rounding distance of that size is taken as the exact texture size.
            final double dsf = this.getDeviceScaleFactor();
            // Math.round is used rather than truncation, so fractional scale factors land on the
            // nearest pixel. Example: 1280 DIP at 1.25 gives 1600.
            int physWidth = (int) Math.round(info.width * dsf);
            int physHeight = (int) Math.round(info.height * dsf);

            final Rectangle rect = dirtyRects[0];

            // A full-frame dirty rect replaces the computed size only if it starts at the origin
            // and is within 2 pixels of that size on both axes. Partial updates keep the rounded
            // size. Example: info.width 853 at DSF 1.5 rounds 1279.5 to 1280, and a dirty rect
            // 1279 wide at x=0 overrides it to 1279.
            if (rect.x == 0 && rect.y == 0
                    && Math.abs(rect.width - physWidth) <= 2
                    && Math.abs(rect.height - physHeight) <= 2) {
                physWidth = rect.width;
                physHeight = rect.height;
            }

            this.renderer.bufferAcceleratedPaint(
                    win.shared_texture_handle,
                    physWidth,
                    physHeight,
                    rect);
        }
    }

    // ── Resize ──────────────────────────────────────────────────────────

    /**
     * Resizes the browser viewport. Input is in physical pixels; it is scaled
     * by the device scale factor before being passed to the bridge.
     *
     * @param width the new physical pixel width
     * @param height the new physical pixel height
     */
    @Override
    public void resize(final int width, final int height) {
        // Width and height go to the bridge in DIP. Example: 1920x1080 at DSF 1.5 becomes
        // 1280x720.
        this.bridgeWasResized(this.scaleX(width), this.scaleY(height));
    }

    public boolean usingBrowserControls() {
        return this.browserControls;
    }

    public BrowserInstance useBrowserControls(final boolean enabled) {
        this.browserControls = enabled;
        return this;
    }

    // ── Input: keyboard ──────────────────────────────────────────────────
    @Override
    public void sendKeyPress(final int keyCode, final long scanCode, final int modifiers, final char typedChar) {
        // Shortcuts handled here return before any key event is built, so the page never sees
        // them. sendKeyRelease swallows the same keys under the same modifier rules, unless the
        // press went to the page. The two lists must stay in step, or the page gets releases with
        // no matching press.
        if (this.browserControls) {
            final boolean ctrl = (modifiers & KeyEvent.CTRL_DOWN_MASK) != 0;
            final boolean alt = (modifiers & KeyEvent.ALT_DOWN_MASK) != 0;
            // Ctrl and Alt held together match neither branch. Combinations such as AltGr, which
            // arrives as Ctrl+Alt on Windows, reach the page unchanged.
            if (ctrl && !alt) {
                if (keyCode == Keyboard.KEY_R) {
                    this.reload();
                    return;
                }

                // Zoom moves in whole steps within -9 to 9. At either end the check fails and the
                // key press falls through to the page.
                if (keyCode == Keyboard.KEY_EQUALS && this.getZoomLevel() < 9) {
                    this.setZoomLevel(this.getZoomLevel() + 1.0D);
                    return;
                }

                if (keyCode == Keyboard.KEY_MINUS && this.getZoomLevel() > -9) {
                    this.setZoomLevel(this.getZoomLevel() - 1.0D);
                    return;
                }

                if (keyCode == Keyboard.KEY_0) {
                    this.setZoomLevel(0);
                    return;
                }

            } else if (alt && !ctrl) {
                // Back and forward are consumed only when history allows. Otherwise Alt+Left/Right
                // is forwarded as a normal key press.
                if (keyCode == Keyboard.KEY_LEFT && this.canGoBack()) {
                    this.goBack();
                    return;
                }

                if (keyCode == Keyboard.KEY_RIGHT && this.canGoForward()) {
                    this.goForward();
                    return;
                }
            }
        }

        // The scanCode argument is not used. The native code sent to CEF is derived from the LWJGL
        // key code alone.
        final int awtKeyCode = lwjgl2KeyToAwt(keyCode);
        final int location = lwjgl2KeyLocation(keyCode);
        final long nativeScancode = lwjgl2ToNativeScancode(keyCode);
        // A typedChar of 0 means no character, which AWT expresses as CHAR_UNDEFINED.
        final char keyChar = typedChar != 0 ? typedChar : KeyEvent.CHAR_UNDEFINED;

        LOG.debug("sendKeyPress: lwjgl={}, awt=0x{}, scancode=0x{}, char='{}' (U+{}), macos={}",
                keyCode, Integer.toHexString(awtKeyCode), Long.toHexString(nativeScancode),
                typedChar != 0 ? String.valueOf(typedChar) : "UNDEF",
                typedChar != 0 ? String.format("%04X", (int) typedChar) : "FFFF",
                IS_MACOS);

        final KeyEvent e = new KeyEvent(DUMMY, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                modifiers, awtKeyCode, keyChar, location);
        // The scancode is set after construction because no KeyEvent constructor takes one.
        setScancode(e, nativeScancode);
        this.forwardedPresses.add(keyCode);
        this.bridgeSendKeyEvent(e);
    }

    /** {@inheritDoc} */
    @Override
    public void sendKeyRelease(final int keyCode, final long scanCode, final int modifiers) {
        if (!this.forwardedPresses.remove(keyCode) && this.browserControls) {
            final boolean ctrl = (modifiers & KeyEvent.CTRL_DOWN_MASK) != 0;
            final boolean alt = (modifiers & KeyEvent.ALT_DOWN_MASK) != 0;
            if (ctrl && !alt) {
                if (keyCode == Keyboard.KEY_R || keyCode == Keyboard.KEY_EQUALS
                        || keyCode == Keyboard.KEY_MINUS || keyCode == Keyboard.KEY_0) {
                    return;
                }
            } else if (alt && !ctrl) {
                if (keyCode == Keyboard.KEY_LEFT || keyCode == Keyboard.KEY_RIGHT) {
                    return;
                }
            }
        }

        final int awtKeyCode = lwjgl2KeyToAwt(keyCode);
        final int location = lwjgl2KeyLocation(keyCode);
        final long nativeScancode = lwjgl2ToNativeScancode(keyCode);
        // Release events never carry a character, whatever the press carried.
        final KeyEvent e = new KeyEvent(DUMMY, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                modifiers, awtKeyCode, KeyEvent.CHAR_UNDEFINED, location);
        setScancode(e, nativeScancode);
        this.bridgeSendKeyEvent(e);
    }

    /** {@inheritDoc} */
    @Override
    public void sendKeyTyped(final char c, final int modifiers) {
        LOG.debug("sendKeyTyped: char='{}' (U+{})", c, String.format("%04X", (int) c));
        // AWT rejects a KEY_TYPED event whose key code is not VK_UNDEFINED or whose char is
        // CHAR_UNDEFINED. This event therefore carries VK_UNDEFINED and the caller's char, with no
        // location or scancode.
        final KeyEvent e = new KeyEvent(DUMMY, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
                modifiers, KeyEvent.VK_UNDEFINED, c);
        this.bridgeSendKeyEvent(e);
    }

    // ── Input: mouse ─────────────────────────────────────────────────────

    /**
     * Sends a mouse movement event. Scales physical pixel coordinates
     * by the device scale factor so CEF receives DIP coordinates.
     * {@inheritDoc}
     */
    @Override
    public void sendMouseMove(int mouseX, int mouseY) {
        mouseX = this.scaleX(mouseX);
        mouseY = this.scaleY(mouseY);

        // Move events carry the persistent button mask rather than the caller's modifiers, so
        // drags are reported with the held buttons. Click count is 0.
        final MouseEvent e = new MouseEvent(DUMMY, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(),
                this.awtButtonMask, mouseX, mouseY, 0, false);
        this.bridgeSendMouseEvent(e);
    }

    /**
     * Sends a mouse button press event. Updates the persistent button modifier
     * mask so that subsequent move events during drag operations include the
     * correct modifier flags. Scales coordinates to DIP space.
     * {@inheritDoc}
     */
    @Override
    public void sendMousePress(int mouseX, int mouseY, final int button) {
        mouseX = this.scaleX(mouseX);
        mouseY = this.scaleY(mouseY);

        final int awtButton = mcButtonToAwt(button);
        // The button bit is set before the event is built. The press event itself therefore
        // reports its button as held, and later moves during a drag carry it too.
        this.awtButtonMask |= awtButtonMaskFor(awtButton);
        final MouseEvent e = new MouseEvent(DUMMY, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                this.awtButtonMask, mouseX, mouseY, 1, false, awtButton);
        this.bridgeSendMouseEvent(e);
    }

    /**
     * Sends a mouse button release event. Clears the button from the persistent
     * modifier mask. Scales coordinates to DIP space.
     * {@inheritDoc}
     */
    @Override
    public void sendMouseRelease(int mouseX, int mouseY, final int button) {
        mouseX = this.scaleX(mouseX);
        mouseY = this.scaleY(mouseY);

        final int awtButton = mcButtonToAwt(button);
        // The bit is cleared before the event is built, so the release event no longer lists the
        // released button as held.
        this.awtButtonMask &= ~awtButtonMaskFor(awtButton);
        final MouseEvent e = new MouseEvent(DUMMY, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                this.awtButtonMask, mouseX, mouseY, 1, false, awtButton);
        this.bridgeSendMouseEvent(e);
    }

    /**
     * Sends a mouse wheel event. With browser controls enabled, Ctrl+wheel changes
     * the zoom level instead. Scales coordinates to DIP space.
     */
    @Override
    public void sendMouseWheel(int mouseX, int mouseY, final double amount, final int modifiers) {
        mouseX = this.scaleX(mouseX);
        mouseY = this.scaleY(mouseY);

        if (this.browserControls) {
            final boolean ctrl = (modifiers & KeyEvent.CTRL_DOWN_MASK) != 0;
            // Ctrl+wheel always returns here, whether or not the -9 to 9 limit let the level
            // change, so the page never receives it.
            if (ctrl) {
                if (amount > 0) {
                    if (this.getZoomLevel() < 9)
                        this.setZoomLevel(this.getZoomLevel() + 1.0D);
                } else {
                    if (this.getZoomLevel() > -9)
                        this.setZoomLevel(this.getZoomLevel() - 1.0D);
                }
                return;
            }
        }

        // Fractional wheel amounts are truncated toward zero: 0.7 sends nothing and -2.5 becomes
        // -2. The sign passes through unchanged as the wheel rotation, and the magnitude becomes
        // the scroll amount.
        final int scrollAmount = (int) amount;
        if (scrollAmount == 0) return;

        // Unlike move and button events, the wheel event uses the caller's modifiers rather than
        // the button mask.
        final MouseWheelEvent e = new MouseWheelEvent(DUMMY, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                modifiers, mouseX, mouseY,
                0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL,
                Math.abs(scrollAmount), scrollAmount);
        this.bridgeSendMouseWheelEvent(e);
    }

    // ── DevTools ─────────────────────────────────────────────────────────

    /**
     * Opens Chrome DevTools in the system browser via the remote debugging
     * port {@link CefLifecycle#DEVTOOLS_PORT}.
     * <p>
     * No-op when DevTools is not enabled.
     */
    @Override
    public void openDevTools() {
        // Nothing happens unless DevTools is enabled. The page opened is the remote debugging port
        // that CefLifecycle passes to CEF.
        if (!CefLifecycle.isDevToolsEnabled()) return;
        PlatformUtil.openInSystemBrowser("http://localhost:" + CefLifecycle.DEVTOOLS_PORT);
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    /**
     * Closes this browser and cleans up the renderer's GL resources.
     */
    @Override
    public void close() {
        // Cleanup is queued through func_152344_a rather than run here. The browser is then closed
        // with force set to true.
        Minecraft.func_71410_x().func_152344_a(this.renderer::cleanup);
        super.close(true);
    }

    @Override
    protected void finalize() throws Throwable {
        Minecraft.func_71410_x().func_152344_a(this.renderer::cleanup);
        super.finalize();
    }

    // ── Key code mapping ─────────────────────────────────────────────────

    /**
     * Converts a Minecraft mouse button to the AWT button constant.
     * MC uses 0=left, 1=right, 2=middle; AWT uses 1=left, 2=middle, 3=right.
     */
    private static int mcButtonToAwt(final int mcButton) {
        // Minecraft numbers right as 1 and middle as 2, the reverse of AWT. Any other button
        // number is treated as left.
        return switch (mcButton) {
            case 0 -> MouseEvent.BUTTON1;
            case 1 -> MouseEvent.BUTTON3;
            case 2 -> MouseEvent.BUTTON2;
            default -> MouseEvent.BUTTON1;
        };
    }

    /**
     * Converts an AWT button constant to the corresponding button modifier flag
     * (e.g. {@code BUTTON1_DOWN_MASK}) suitable for OR-ing into a modifiers field.
     *
     * @param awtButton MouseEvent.BUTTON1, BUTTON2, or BUTTON3
     * @return the matching *_DOWN_MASK constant, or 0 for unknown buttons
     */
    private static int awtButtonMaskFor(final int awtButton) {
        // mcButtonToAwt only returns the three listed buttons, so the 0 case is never reached from
        // this class.
        return switch (awtButton) {
            case MouseEvent.BUTTON1 -> MouseEvent.BUTTON1_DOWN_MASK;
            case MouseEvent.BUTTON2 -> MouseEvent.BUTTON2_DOWN_MASK;
            case MouseEvent.BUTTON3 -> MouseEvent.BUTTON3_DOWN_MASK;
            default -> 0;
        };
    }

    /**
     * Returns the key location for modifier keys. Distinguishes left vs right
     * variants of Ctrl, Shift, and Alt so CEF's DOM receives e.location correctly.
     * Numpad keys return KEY_LOCATION_NUMPAD; all others KEY_LOCATION_STANDARD.
     */
    private static int lwjgl2KeyLocation(final int lwjglKey) {
        // lwjgl2KeyToAwt collapses left and right modifiers to one VK code, so this location is
        // the only field that tells them apart.
        return switch (lwjglKey) {
            case Keyboard.KEY_LCONTROL, Keyboard.KEY_LSHIFT, Keyboard.KEY_LMENU ->
                KeyEvent.KEY_LOCATION_LEFT;
            case Keyboard.KEY_RCONTROL, Keyboard.KEY_RSHIFT, Keyboard.KEY_RMENU ->
                KeyEvent.KEY_LOCATION_RIGHT;
            // Numpad keys: numpad 0-9, decimal, multiply, add, subtract, divide, enter
            case Keyboard.KEY_NUMPAD0, Keyboard.KEY_NUMPAD1, Keyboard.KEY_NUMPAD2, Keyboard.KEY_NUMPAD3,
                    Keyboard.KEY_NUMPAD4, Keyboard.KEY_NUMPAD5, Keyboard.KEY_NUMPAD6, Keyboard.KEY_NUMPAD7,
                    Keyboard.KEY_NUMPAD8, Keyboard.KEY_NUMPAD9, Keyboard.KEY_DECIMAL, Keyboard.KEY_MULTIPLY,
                    Keyboard.KEY_ADD, Keyboard.KEY_SUBTRACT, Keyboard.KEY_DIVIDE, Keyboard.KEY_NUMPADENTER ->
                KeyEvent.KEY_LOCATION_NUMPAD;
            default -> KeyEvent.KEY_LOCATION_STANDARD;
        };
    }

    /**
     * Converts an LWJGL2 key code to the platform-native scancode or keyCode
     * passed to CEF. On macOS this is the native virtual key code (kVK_ constants),
     * elsewhere the standard 0x00xx / 0xE0xx scancode.
     */
    private static long lwjgl2ToNativeScancode(final int lwjglKey) {
        // The choice is fixed at class load by IS_MACOS.
        return IS_MACOS ? lwjgl2ToMacKeyCode(lwjglKey) : lwjgl2ToWindowsScancode(lwjglKey);
    }

    /**
     * Maps LWJGL2 key codes to macOS virtual key codes (kVK_ANSI_*, kVK_F1, etc.).
     *
     * @param lwjglKey an LWJGL2 Keyboard.KEY_* constant
     * @return the macOS kVK_* virtual key code, or -1 if unknown
     */
    private static long lwjgl2ToMacKeyCode(final int lwjglKey) {
        // Unlisted keys return -1, and that value is stored as the scancode unchanged.
        return switch (lwjglKey) {
            // Letters (ANSI layout)
            case Keyboard.KEY_A -> 0x00L;
            case Keyboard.KEY_B -> 0x0BL;
            case Keyboard.KEY_C -> 0x08L;
            case Keyboard.KEY_D -> 0x02L;
            case Keyboard.KEY_E -> 0x0EL;
            case Keyboard.KEY_F -> 0x03L;
            case Keyboard.KEY_G -> 0x05L;
            case Keyboard.KEY_H -> 0x04L;
            case Keyboard.KEY_I -> 0x22L;
            case Keyboard.KEY_J -> 0x26L;
            case Keyboard.KEY_K -> 0x28L;
            case Keyboard.KEY_L -> 0x25L;
            case Keyboard.KEY_M -> 0x2EL;
            case Keyboard.KEY_N -> 0x2DL;
            case Keyboard.KEY_O -> 0x1FL;
            case Keyboard.KEY_P -> 0x23L;
            case Keyboard.KEY_Q -> 0x0CL;
            case Keyboard.KEY_R -> 0x0FL;
            case Keyboard.KEY_S -> 0x01L;
            case Keyboard.KEY_T -> 0x11L;
            case Keyboard.KEY_U -> 0x20L;
            case Keyboard.KEY_V -> 0x09L;
            case Keyboard.KEY_W -> 0x0DL;
            case Keyboard.KEY_X -> 0x07L;
            case Keyboard.KEY_Y -> 0x10L;
            case Keyboard.KEY_Z -> 0x06L;

            // Number keys (top row)
            case Keyboard.KEY_1 -> 0x12L;
            case Keyboard.KEY_2 -> 0x13L;
            case Keyboard.KEY_3 -> 0x14L;
            case Keyboard.KEY_4 -> 0x15L;
            case Keyboard.KEY_5 -> 0x17L;
            case Keyboard.KEY_6 -> 0x16L;
            case Keyboard.KEY_7 -> 0x1AL;
            case Keyboard.KEY_8 -> 0x1CL;
            case Keyboard.KEY_9 -> 0x19L;
            case Keyboard.KEY_0 -> 0x1DL;

            // Function keys
            case Keyboard.KEY_F1 -> 0x7AL;
            case Keyboard.KEY_F2 -> 0x78L;
            case Keyboard.KEY_F3 -> 0x63L;
            case Keyboard.KEY_F4 -> 0x76L;
            case Keyboard.KEY_F5 -> 0x60L;
            case Keyboard.KEY_F6 -> 0x61L;
            case Keyboard.KEY_F7 -> 0x62L;
            case Keyboard.KEY_F8 -> 0x64L;
            case Keyboard.KEY_F9 -> 0x65L;
            case Keyboard.KEY_F10 -> 0x6DL;
            case Keyboard.KEY_F11 -> 0x67L;
            case Keyboard.KEY_F12 -> 0x6FL;

            // Control keys
            case Keyboard.KEY_RETURN -> 0x24L;
            case Keyboard.KEY_BACK -> 0x33L;
            case Keyboard.KEY_TAB -> 0x30L;
            case Keyboard.KEY_SPACE -> 0x31L;
            case Keyboard.KEY_ESCAPE -> 0x35L;
            case Keyboard.KEY_DELETE -> 0x75L;
            case Keyboard.KEY_INSERT -> 0x72L;

            // Modifier keys
            case Keyboard.KEY_LCONTROL -> 0x3BL;
            case Keyboard.KEY_RCONTROL -> 0x3EL;
            case Keyboard.KEY_LSHIFT -> 0x38L;
            case Keyboard.KEY_RSHIFT -> 0x3CL;
            case Keyboard.KEY_LMENU -> 0x3AL; // left option
            case Keyboard.KEY_RMENU -> 0x3DL; // right option

            // Arrow keys
            case Keyboard.KEY_LEFT -> 0x7BL;
            case Keyboard.KEY_RIGHT -> 0x7CL;
            case Keyboard.KEY_UP -> 0x7EL;
            case Keyboard.KEY_DOWN -> 0x7DL;

            // Navigation
            case Keyboard.KEY_HOME -> 0x73L;
            case Keyboard.KEY_END -> 0x77L;
            case Keyboard.KEY_PRIOR -> 0x74L; // Page Up
            case Keyboard.KEY_NEXT -> 0x79L; // Page Down

            // Numpad
            case Keyboard.KEY_NUMPAD0 -> 0x52L;
            case Keyboard.KEY_NUMPAD1 -> 0x53L;
            case Keyboard.KEY_NUMPAD2 -> 0x54L;
            case Keyboard.KEY_NUMPAD3 -> 0x55L;
            case Keyboard.KEY_NUMPAD4 -> 0x56L;
            case Keyboard.KEY_NUMPAD5 -> 0x57L;
            case Keyboard.KEY_NUMPAD6 -> 0x58L;
            case Keyboard.KEY_NUMPAD7 -> 0x59L;
            case Keyboard.KEY_NUMPAD8 -> 0x5BL;
            case Keyboard.KEY_NUMPAD9 -> 0x5CL;
            case Keyboard.KEY_DECIMAL -> 0x41L;
            case Keyboard.KEY_MULTIPLY -> 0x43L;
            case Keyboard.KEY_ADD -> 0x45L;
            case Keyboard.KEY_SUBTRACT -> 0x4EL;
            case Keyboard.KEY_DIVIDE -> 0x4BL;
            case Keyboard.KEY_NUMPADENTER -> 0x4CL;

            // Punctuation / symbols
            case Keyboard.KEY_MINUS -> 0x1BL;
            case Keyboard.KEY_EQUALS -> 0x18L;
            case Keyboard.KEY_LBRACKET -> 0x21L;
            case Keyboard.KEY_RBRACKET -> 0x1EL;
            case Keyboard.KEY_BACKSLASH -> 0x2AL;
            case Keyboard.KEY_SEMICOLON -> 0x29L;
            case Keyboard.KEY_APOSTROPHE -> 0x27L;
            case Keyboard.KEY_GRAVE -> 0x32L;
            case Keyboard.KEY_COMMA -> 0x2BL;
            case Keyboard.KEY_PERIOD -> 0x2FL;
            case Keyboard.KEY_SLASH -> 0x2CL;

            // -1 if unknown
            default -> -1L;
        };
    }

    /**
     * Converts an LWJGL2 key code to a Windows scancode (0xE0-prefixed
     * for extended keys), used on every platform except macOS.
     * Numpad digit and decimal keys return 0.
     *
     * @param lwjglKey an LWJGL2 Keyboard.KEY_* constant
     * @return the Windows scancode (0xE0xx for extended keys, 0x00xx otherwise, 0 for numpad digits/decimal)
     */
    private static long lwjgl2ToWindowsScancode(final int lwjglKey) {
        // Numpad digits and decimal share their base scancode with the extended navigation
        // keys, so no scancode is supplied for them.
        if (isNumpadKey(lwjglKey)) {
            return 0;
        }
        // LWJGL2 encodes extended keys as 0x80 | scancode
        return lwjglKey >= 128
                ? 0xE000L | (lwjglKey - 128)
                : lwjglKey;
    }

    /**
     * Returns true if the LWJGL2 key code represents a numpad key that shares
     * its scancode with a non-numpad key during extended-key translation.
     */
    private static boolean isNumpadKey(final int lwjglKey) {
        // Numpad operators and Numpad Enter are not listed here, so they keep a scancode.
        return switch (lwjglKey) {
            case Keyboard.KEY_NUMPAD0, Keyboard.KEY_NUMPAD1, Keyboard.KEY_NUMPAD2,
                    Keyboard.KEY_NUMPAD3, Keyboard.KEY_NUMPAD4, Keyboard.KEY_NUMPAD5,
                    Keyboard.KEY_NUMPAD6, Keyboard.KEY_NUMPAD7, Keyboard.KEY_NUMPAD8,
                    Keyboard.KEY_NUMPAD9, Keyboard.KEY_DECIMAL ->
                true;
            default -> false;
        };
    }

    /**
     * Converts an LWJGL2 key code to the corresponding {@link KeyEvent} virtual
     * key code. Handles differences between LWJGL2 and AWT numbering (e.g. arrow
     * keys: LWJGL2 KEY_UP=200 → AWT VK_UP=38).
     *
     * @param lwjglKey an LWJGL2 Keyboard.KEY_* constant
     * @return the matching KeyEvent.VK_* constant, or 0 if unmapped
     */
    private static int lwjgl2KeyToAwt(final int lwjglKey) {
        // Unmapped keys give VK_UNDEFINED, which is 0.
        return switch (lwjglKey) {
            // Letters
            case Keyboard.KEY_A -> KeyEvent.VK_A;
            case Keyboard.KEY_B -> KeyEvent.VK_B;
            case Keyboard.KEY_C -> KeyEvent.VK_C;
            case Keyboard.KEY_D -> KeyEvent.VK_D;
            case Keyboard.KEY_E -> KeyEvent.VK_E;
            case Keyboard.KEY_F -> KeyEvent.VK_F;
            case Keyboard.KEY_G -> KeyEvent.VK_G;
            case Keyboard.KEY_H -> KeyEvent.VK_H;
            case Keyboard.KEY_I -> KeyEvent.VK_I;
            case Keyboard.KEY_J -> KeyEvent.VK_J;
            case Keyboard.KEY_K -> KeyEvent.VK_K;
            case Keyboard.KEY_L -> KeyEvent.VK_L;
            case Keyboard.KEY_M -> KeyEvent.VK_M;
            case Keyboard.KEY_N -> KeyEvent.VK_N;
            case Keyboard.KEY_O -> KeyEvent.VK_O;
            case Keyboard.KEY_P -> KeyEvent.VK_P;
            case Keyboard.KEY_Q -> KeyEvent.VK_Q;
            case Keyboard.KEY_R -> KeyEvent.VK_R;
            case Keyboard.KEY_S -> KeyEvent.VK_S;
            case Keyboard.KEY_T -> KeyEvent.VK_T;
            case Keyboard.KEY_U -> KeyEvent.VK_U;
            case Keyboard.KEY_V -> KeyEvent.VK_V;
            case Keyboard.KEY_W -> KeyEvent.VK_W;
            case Keyboard.KEY_X -> KeyEvent.VK_X;
            case Keyboard.KEY_Y -> KeyEvent.VK_Y;
            case Keyboard.KEY_Z -> KeyEvent.VK_Z;

            // Number keys (top row)
            case Keyboard.KEY_1 -> KeyEvent.VK_1;
            case Keyboard.KEY_2 -> KeyEvent.VK_2;
            case Keyboard.KEY_3 -> KeyEvent.VK_3;
            case Keyboard.KEY_4 -> KeyEvent.VK_4;
            case Keyboard.KEY_5 -> KeyEvent.VK_5;
            case Keyboard.KEY_6 -> KeyEvent.VK_6;
            case Keyboard.KEY_7 -> KeyEvent.VK_7;
            case Keyboard.KEY_8 -> KeyEvent.VK_8;
            case Keyboard.KEY_9 -> KeyEvent.VK_9;
            case Keyboard.KEY_0 -> KeyEvent.VK_0;

            // Function keys
            case Keyboard.KEY_F1 -> KeyEvent.VK_F1;
            case Keyboard.KEY_F2 -> KeyEvent.VK_F2;
            case Keyboard.KEY_F3 -> KeyEvent.VK_F3;
            case Keyboard.KEY_F4 -> KeyEvent.VK_F4;
            case Keyboard.KEY_F5 -> KeyEvent.VK_F5;
            case Keyboard.KEY_F6 -> KeyEvent.VK_F6;
            case Keyboard.KEY_F7 -> KeyEvent.VK_F7;
            case Keyboard.KEY_F8 -> KeyEvent.VK_F8;
            case Keyboard.KEY_F9 -> KeyEvent.VK_F9;
            case Keyboard.KEY_F10 -> KeyEvent.VK_F10;
            case Keyboard.KEY_F11 -> KeyEvent.VK_F11;
            case Keyboard.KEY_F12 -> KeyEvent.VK_F12;

            // Control keys
            case Keyboard.KEY_RETURN -> KeyEvent.VK_ENTER;
            case Keyboard.KEY_BACK -> KeyEvent.VK_BACK_SPACE;
            case Keyboard.KEY_DELETE -> KeyEvent.VK_DELETE;
            case Keyboard.KEY_TAB -> KeyEvent.VK_TAB;
            case Keyboard.KEY_ESCAPE -> KeyEvent.VK_ESCAPE;
            case Keyboard.KEY_SPACE -> KeyEvent.VK_SPACE;

            // Modifier keys
            case Keyboard.KEY_LSHIFT, Keyboard.KEY_RSHIFT -> KeyEvent.VK_SHIFT;
            case Keyboard.KEY_LCONTROL, Keyboard.KEY_RCONTROL -> KeyEvent.VK_CONTROL;
            case Keyboard.KEY_LMENU, Keyboard.KEY_RMENU -> KeyEvent.VK_ALT;

            // Arrow keys
            case Keyboard.KEY_LEFT -> KeyEvent.VK_LEFT;
            case Keyboard.KEY_RIGHT -> KeyEvent.VK_RIGHT;
            case Keyboard.KEY_UP -> KeyEvent.VK_UP;
            case Keyboard.KEY_DOWN -> KeyEvent.VK_DOWN;

            // Navigation
            case Keyboard.KEY_HOME -> KeyEvent.VK_HOME;
            case Keyboard.KEY_END -> KeyEvent.VK_END;
            case Keyboard.KEY_PRIOR -> KeyEvent.VK_PAGE_UP;
            case Keyboard.KEY_NEXT -> KeyEvent.VK_PAGE_DOWN;
            case Keyboard.KEY_INSERT -> KeyEvent.VK_INSERT;

            // Numpad
            case Keyboard.KEY_NUMPAD0 -> KeyEvent.VK_NUMPAD0;
            case Keyboard.KEY_NUMPAD1 -> KeyEvent.VK_NUMPAD1;
            case Keyboard.KEY_NUMPAD2 -> KeyEvent.VK_NUMPAD2;
            case Keyboard.KEY_NUMPAD3 -> KeyEvent.VK_NUMPAD3;
            case Keyboard.KEY_NUMPAD4 -> KeyEvent.VK_NUMPAD4;
            case Keyboard.KEY_NUMPAD5 -> KeyEvent.VK_NUMPAD5;
            case Keyboard.KEY_NUMPAD6 -> KeyEvent.VK_NUMPAD6;
            case Keyboard.KEY_NUMPAD7 -> KeyEvent.VK_NUMPAD7;
            case Keyboard.KEY_NUMPAD8 -> KeyEvent.VK_NUMPAD8;
            case Keyboard.KEY_NUMPAD9 -> KeyEvent.VK_NUMPAD9;
            case Keyboard.KEY_DECIMAL -> KeyEvent.VK_DECIMAL;
            case Keyboard.KEY_MULTIPLY -> KeyEvent.VK_MULTIPLY;
            case Keyboard.KEY_ADD -> KeyEvent.VK_ADD;
            case Keyboard.KEY_SUBTRACT -> KeyEvent.VK_SUBTRACT;
            case Keyboard.KEY_DIVIDE -> KeyEvent.VK_DIVIDE;
            // Numpad Enter shares VK_ENTER with Return. Only its NUMPAD location and its scancode
            // distinguish it.
            case Keyboard.KEY_NUMPADENTER -> KeyEvent.VK_ENTER;

            // Punctuation / symbols
            case Keyboard.KEY_MINUS -> KeyEvent.VK_MINUS;
            case Keyboard.KEY_EQUALS -> KeyEvent.VK_EQUALS;
            case Keyboard.KEY_LBRACKET -> KeyEvent.VK_OPEN_BRACKET;
            case Keyboard.KEY_RBRACKET -> KeyEvent.VK_CLOSE_BRACKET;
            case Keyboard.KEY_BACKSLASH -> KeyEvent.VK_BACK_SLASH;
            case Keyboard.KEY_SEMICOLON -> KeyEvent.VK_SEMICOLON;
            case Keyboard.KEY_APOSTROPHE -> KeyEvent.VK_QUOTE;
            case Keyboard.KEY_GRAVE -> KeyEvent.VK_BACK_QUOTE;
            case Keyboard.KEY_COMMA -> KeyEvent.VK_COMMA;
            case Keyboard.KEY_PERIOD -> KeyEvent.VK_PERIOD;
            case Keyboard.KEY_SLASH -> KeyEvent.VK_SLASH;

            default -> KeyEvent.VK_UNDEFINED;
        };
    }
}

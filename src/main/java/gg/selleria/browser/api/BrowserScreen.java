/*
 * Hosts a full-screen offscreen browser as a GUI screen. On init it captures a blurred backdrop,
 * turns vsync off if the option is on, creates or resizes the browser through the factory
 * singleton, and registers the static onRender handler. Each frame draws the backdrop, sends the
 * cursor position, uploads a new browser frame if one arrived, draws the browser texture and then
 * child widgets. Input arrives in GUI-scaled coordinates and is converted to physical pixels
 * before being forwarded. Closing releases the backdrop, restores vsync, closes the browser and
 * unregisters the handler.
 */
package gg.selleria.browser.api;

import java.awt.event.KeyEvent;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.crash.CrashReport;
import net.minecraft.crash.CrashReportCategory;
import net.minecraft.util.ReportedException;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Base class for full-screen browser screens that render web content.
 *
 * <p><b>Subclass:</b> Return the URL to load via {@link #getUrl()}. The browser initialises
 * when the screen is initialised, resizes on screen change, and routes input automatically.
 */
public abstract class BrowserScreen extends GuiScreen {

    private static final Logger LOG = LogManager.getLogger("BorealisBrowser");

    /**
     * Stays null until the factory exists and reports itself initialized, so every draw and input
     * path checks it first.
     */
    private IBrowser browser;
    /**
     * Created once on the first init and nulled on close, so later init calls on the same open
     * screen reuse the first capture even if the window size changed.
     */
    private BlurredBackground blurredBg;
    /**
     * Records that this screen disabled vsync, so repeated init calls don't disable it again and
     * close restores it only when this screen changed it.
     */
    private boolean vsyncSuspended;

    /** Return the URL this screen should render. */
    public abstract String getUrl();

    // -------------------------------------------------------------------------
    // JS -> Java bridge queries
    // -------------------------------------------------------------------------

    /**
     * Called when the web UI sends a query.
     * Override to handle messages from the web UI.
     *
     * <p>Respond by calling {@link IQueryCallback#success} or
     * {@link IQueryCallback#failure}.
     *
     * @return {@code true} if this screen handles the query, {@code false} to pass through
     */
    protected boolean onQuery(String type, String payload, IQueryCallback callback) {
        // The default passes every query through, so dispatchQuery reports false unless a subclass
        // overrides this.
        return false;
    }

    /**
     * Routes a query to the active {@link BrowserScreen}.
     *
     * @return {@code true} if the active screen handled the query
     */
    public static boolean dispatchQuery(String type, String payload, IQueryCallback callback) {
        // Only the currently displayed screen is consulted; any other screen type makes the query
        // unhandled.
        GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        if (!(screen instanceof BrowserScreen)) return false;
        return ((BrowserScreen) screen).onQuery(type, payload, callback);
    }

    // -------------------------------------------------------------------------

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        // Capture blurred background on first init
        if (blurredBg == null) {
            blurredBg = new BlurredBackground();
            blurredBg.capture();
        }
        // Disables vsync only when the option field_74352_v is on; close restores vsync from that
        // same option.
        if (!vsyncSuspended && field_146297_k.field_71474_y.field_74352_v) {
            Display.setVSyncEnabled(false);
            vsyncSuspended = true;
        }
        String url = getUrl();
        // A null URL leaves the screen without a browser and without the render handler
        // registered.
        if (url == null) return;
        initBrowser(url);
        // Registers the class so the static onRender handler receives render ticks; close
        // unregisters it.
        MinecraftForge.EVENT_BUS.register(BrowserScreen.class);
    }

    /**
     * Recalculate the browser's target URL and push it to the browser. Thin wrapper for when you want to reload.
     */
    public void updateUrl() {
        String url = getUrl();
        // A true result means the browser was just created with this URL, so loading it again is
        // skipped; a failed creation leaves browser null and does nothing.
        if(initBrowser(url) || browser == null) return;
        browser.loadURL(url);
    }

    /**
     * Initializes the browser, or resizes if already initialized. Devtools auto-opened if shift held on creation.
     * @return true when a new browser was created, false otherwise.
     */
    private boolean initBrowser(String url) {
        // Uses the physical window size rather than the GUI-scaled size, so the browser renders at
        // full window resolution.
        int pixelWidth = field_146297_k.field_71443_c;
        int pixelHeight = field_146297_k.field_71440_d;
        if (browser == null) {
            LOG.debug("initBrowser: creating new browser, size={}x{}", pixelWidth, pixelHeight);
            IBrowserFactory factory = IBrowserFactory.getInstance();
            // Both abort paths leave browser null and return false, so a later init call tries
            // creation again.
            if (factory == null) {
                LOG.debug("initBrowser: factory is null, aborting");
                return false;
            }
            if (!factory.isInitialized()) {
                LOG.debug("initBrowser: factory not initialized, aborting");
                return false;
            }
            LOG.debug("initBrowser: calling factory.createBrowser");
            browser = factory.createBrowser(url, pixelWidth, pixelHeight);
            LOG.debug("initBrowser: browser created, textureId={}", browser.getTextureId());
            // Hold shift while opening to auto-open DevTools
            if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)) {
                LOG.debug("initBrowser: shift held, opening DevTools");
                browser.openDevTools();
            }
            return true;
        } else {
            LOG.debug("initBrowser: resizing existing browser to {}x{}", pixelWidth, pixelHeight);
            // Every init after creation resizes the existing browser to the current window size.
            browser.resize(pixelWidth, pixelHeight);
        }
        return false;
    }

    /**
     * Handles pending input first, then draws the backdrop, browser texture and child widgets in
     * that order so widgets end up on top.
     */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Process pending input every frame
        try { func_146269_k(); } catch (IOException ignored) {}

        if (blurredBg != null && blurredBg.isCaptured()) {
            // Use the blurred capture as the background
            blurredBg.render(field_146294_l, field_146295_m);
        } else {
            // Fallback: vanilla default background
            func_146276_q_();
        }

        if (browser != null) {
            // Sent every frame, not only on movement, so the page keeps tracking the cursor while
            // it is still.
            browser.sendMouseMove(toPixelX(mouseX), toPixelY(mouseY));
            // Uploading before the texture check lets a frame arriving this draw make the texture
            // id nonzero and be shown immediately.
            browser.uploadIfDirty();
        }

        // A texture id of 0 means no frame exists yet, so nothing is drawn over the backdrop.
        if (browser != null && browser.getTextureId() != 0) {
            // Basic 2D textured quad
            GlStateManager.func_179098_w();
            GlStateManager.func_179147_l();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            GlStateManager.func_179144_i(browser.getTextureId());

            Tessellator tess = Tessellator.func_178181_a();
            BufferBuilder buf = tess.func_178180_c();
            buf.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
            // Maps texture (0,0) to the top-left corner, unlike the backdrop quad, which flips v.
            buf.func_181662_b(0,              field_146295_m, 0).func_187315_a(0, 1).func_181675_d();
            buf.func_181662_b(field_146294_l, field_146295_m, 0).func_187315_a(1, 1).func_181675_d();
            buf.func_181662_b(field_146294_l, 0,              0).func_187315_a(1, 0).func_181675_d();
            buf.func_181662_b(0,              0,              0).func_187315_a(0, 0).func_181675_d();
            tess.func_78381_a();

            GlStateManager.func_179084_k();
        }

        // Draw child components (placed buttons) over the browser content
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // The parent handles child widgets first; the browser still receives the press even if a
        // widget used it.
        super.func_73864_a(mouseX, mouseY, mouseButton);
        if (browser != null)
            browser.sendMousePress(toPixelX(mouseX), toPixelY(mouseY), mouseButton);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        super.func_146286_b(mouseX, mouseY, state);
        if (browser != null)
            browser.sendMouseRelease(toPixelX(mouseX), toPixelY(mouseY), state);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
        super.func_146273_a(mouseX, mouseY, clickedMouseButton, timeSinceLastClick);
        if (browser != null)
            browser.sendMouseMove(toPixelX(mouseX), toPixelY(mouseY));
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Only escape reaches the parent; other keys are forwarded from func_146282_l, which reads
        // the raw keyboard event.
        if (keyCode == Keyboard.KEY_ESCAPE)
            super.func_73869_a(typedChar, keyCode);
    }

    @Override
    public void func_146282_l() throws IOException {
        int keyCode = Keyboard.getEventKey();
        char typedChar = Keyboard.getEventCharacter();
        boolean pressed = Keyboard.getEventKeyState();

        // Escape goes to the parent's handling and is never sent to the browser.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            super.func_146282_l();
            return;
        }

        if (browser != null) {
            int modifiers = getCurrentModifiers();
            if (pressed) {
                // The key code is passed as both key and scan code; a typed event follows only for
                // a nonzero character, so keys such as shift alone send press and release only.
                browser.sendKeyPress(keyCode, keyCode, modifiers, typedChar);
                if (typedChar != 0)
                    browser.sendKeyTyped(typedChar, modifiers);
            } else {
                browser.sendKeyRelease(keyCode, keyCode, modifiers);
            }
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();

        // Wheel events use raw pixel coordinates with origin at the bottom-left, so y is flipped:
        // with a 1080 px window, event y 0 becomes 1079.
        int scroll = Mouse.getEventDWheel();
        if (scroll == 0 || browser == null) return;

        int mouseX = Mouse.getEventX();
        int mouseY = field_146297_k.field_71440_d - Mouse.getEventY() - 1;
        // Scale x10
        double amount = scroll * 10.0;
        // The delta is multiplied by ten, so a delta of 120 is sent as 1200.0.
        browser.sendMouseWheel(mouseX, mouseY, amount, getCurrentModifiers());
    }

    @Override
    public void func_146281_b() {
        // Releases the backdrop, restores vsync, closes the browser, clears field_71454_w and
        // unregisters the handler.
        super.func_146281_b();
        if (blurredBg != null) {
            blurredBg.cleanup();
            blurredBg = null;
        }
        if (vsyncSuspended) {
            Display.setVSyncEnabled(field_146297_k.field_71474_y.field_74352_v);
            vsyncSuspended = false;
        }
        if (browser != null) {
            browser.close();
            browser = null;
        }
        // Clears the flag that onRender sets before the end phase so it doesn't stay true after
        // the screen closes.
        field_146297_k.field_71454_w = false;
        MinecraftForge.EVENT_BUS.unregister(BrowserScreen.class);
    }

    // -------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------

    /** Keeps the game running while the screen is open. */
    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Multiplies before dividing to keep precision, and the result truncates: guiX 100 with a 1920
     * px window and GUI width 960 gives 200.
     */
    private int toPixelX(int guiX) { return guiX * field_146297_k.field_71443_c / field_146294_l; }
    private int toPixelY(int guiY) { return guiY * field_146297_k.field_71440_d / field_146295_m; }

    private int getCurrentModifiers() {
        // Builds an AWT-style modifier bitmask; shift and ctrl together give SHIFT_DOWN_MASK |
        // CTRL_DOWN_MASK.
        int mods = 0;
        if (func_146272_n())  mods |= KeyEvent.SHIFT_DOWN_MASK;
        if (func_146271_m())  mods |= KeyEvent.CTRL_DOWN_MASK;
        if (func_175283_s()) mods |= KeyEvent.ALT_DOWN_MASK;
        return mods;
    }

    @SubscribeEvent
    public static void onRender(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Any phase other than END sets field_71454_w true and returns; END clears it and draws
        // the current screen directly.
        if (event.phase != TickEvent.Phase.END) {
            mc.field_71454_w = true;
            return;
        }
        mc.field_71454_w = false;
        if (mc.field_71462_r != null) {

            // Draw the screen if there is one
            GlStateManager.func_179086_m(GL11.GL_DEPTH_BUFFER_BIT);
            ScaledResolution scaledresolution = new ScaledResolution(mc);
            int scaledWidth = scaledresolution.func_78326_a();
            int scaledHeight = scaledresolution.func_78328_b();
            // Converts raw pixels to GUI coordinates with y flipped: window 1920x1080, GUI
            // 960x540, mouse (960, 540) gives (480, 269).
            int mouseX = Mouse.getX() * scaledWidth / mc.field_71443_c;
            int mouseY = scaledHeight - Mouse.getY() * scaledHeight / mc.field_71440_d - 1;

            try {
                ForgeHooksClient.drawScreen(mc.field_71462_r, mouseX, mouseY, mc.func_193989_ak());
            } catch (Throwable throwable) {
                CrashReport crashreport = CrashReport.func_85055_a(throwable, "Rendering browser");
                CrashReportCategory crashreportcategory = crashreport.func_85058_a("Screen render details");
                crashreportcategory.func_189529_a("Screen name", () ->  mc.field_71462_r.getClass().getCanonicalName());
                crashreportcategory.func_189529_a("Mouse location", () ->  String.format("Scaled: (%d, %d). Absolute: (%d, %d)", mouseX, mouseY, Mouse.getX(), Mouse.getY()));
                crashreportcategory.func_189529_a("Screen size", () ->  String.format("Scaled: (%d, %d). Absolute: (%d, %d). Scale factor of %d", scaledresolution.func_78326_a(), scaledresolution.func_78328_b(), mc.field_71443_c, mc.field_71440_d, scaledresolution.func_78325_e()));
                throw new ReportedException(crashreport);
            }
        }
    }
}

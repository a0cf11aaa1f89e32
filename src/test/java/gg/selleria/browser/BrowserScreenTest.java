/*
 * Runs BrowserScreen inside the started game. Pages built by page report their size through the
 * screen. Pixels, GL objects, vsync state, log lines and a render-tick probe show what the screen
 * did to the game. Most tests open a Game.Screen with Game.open, and closeScreen calls Game.close
 * after each one. near and waitForPixel poll displayed colours with a tolerance, and glObjects
 * snapshots texture and framebuffer names so a close can be compared with the state before
 * opening.
 */
package gg.selleria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.selleria.browser.api.IBrowser;
import gg.selleria.browser.api.IBrowserFactory;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** BrowserScreen opened, drawn, re-initialised, closed and re-pointed in the running game (jobs 5, 6, 7, 9, 10). */
class BrowserScreenTest {

    private static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = Game.start();
    }

    @AfterEach
    void closeScreen() throws Exception {
        Game.close();
    }

    /** A page whose top half is {@code top} and bottom half {@code bottom}; it reports "name WxH" on load and resize. */
    private static String page(String name, String top, String bottom, String script) {
        // No margin or scrollbars and two 50vh halves put the colour border at the vertical
        // middle. size() reports once on load and again on each resize, for example "full
        // 1280x720".
        return Game.page(name + ".html", "<body style='margin:0;overflow:hidden'>"
                + "<div style='height:50vh;background:" + top + "'></div><div style='height:50vh;background:" + bottom + "'></div>"
                + Game.REPORT_SCRIPT + "<script>var size=()=>report('" + name + " '+innerWidth+'x'+innerHeight);"
                + "size();addEventListener('resize',size);" + script + "</script></body>");
    }

    /** Records, after the screen's own handler, whether world rendering is off at the start of each frame. */
    public static final class TickProbe {
        /**
         * Appended on the render tick and read by the test thread.
         */
        final List<Boolean> skipAtStart = new CopyOnWriteArrayList<>();

        @SubscribeEvent
        public void onRender(TickEvent.RenderTickEvent event) {
            // Only START phases are recorded, one entry per frame, holding mc.field_71454_w at
            // that moment.
            if (event.phase == TickEvent.Phase.START) skipAtStart.add(mc.field_71454_w);
        }

        /** Whether world rendering is off at the start of the next frame. */
        static boolean worldSkipped() throws InterruptedException {
            TickProbe probe = new TickProbe();
            MinecraftForge.EVENT_BUS.register(probe);
            try {
                // Waiting for two entries and taking the last lets at least one whole frame pass
                // after registering; unregistering in finally keeps a timed-out probe off the bus.
                Game.waitFor(() -> probe.skipAtStart.size() > 1, 5);
                return probe.skipAtStart.get(probe.skipAtStart.size() - 1);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(probe);
            }
        }
    }

    private static boolean near(int rgb, int expected, int tolerance) {
        // Compares the bytes at shifts 0, 8 and 16 and ignores the top byte. near(0x1ea05c,
        // 0x1ea05a, 3) is true: only the lowest byte differs, by 2.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((rgb >> shift & 0xFF) - (expected >> shift & 0xFF)) > tolerance) return false;
        }
        return true;
    }

    private static void waitForPixel(int x, int y, int rgb) throws InterruptedException {
        // Polls Game.pixel with tolerance 3 until it matches, with a limit of 20; any exception is
        // rethrown as IllegalStateException.
        Game.waitFor(() -> {
            try {
                return near(Game.pixel(x, y), rgb, 3);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20);
    }

    /** Names of the GL textures and framebuffers that exist now. */
    private static Set<String> glObjects() throws Exception {
        return Game.onClient(() -> {
            Set<String> names = new HashSet<>();
            // Only names 1 to 399 are probed, so objects with higher names escape the comparison.
            for (int i = 1; i < 400; i++) {
                if (GL11.glIsTexture(i)) names.add("texture " + i);
                if (GL30.glIsFramebuffer(i)) names.add("framebuffer " + i);
            }
            return names;
        });
    }

    @Test
    void factoryBrowserPaintsFramesOfTheRequestedSize() throws Exception {
        String url = page("sized", "#2040c0", "#2040c0", "");
        IBrowser browser = Game.onClient(() -> IBrowserFactory.getInstance().createBrowser(url, 320, 200));
        try {
            IntBuffer texture = BufferUtils.createIntBuffer(320 * 200);
            // The factory browser has no screen; its frames reach the texture only when
            // uploadIfDirty is called, so each poll uploads first.
            Game.waitFor(() -> {
                try {
                    return Game.onClient(() -> {
                        browser.uploadIfDirty();
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, browser.getTextureId());
                        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
                        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
                        // The texture is read only once it has the requested 320x200 size, so it
                        // fits the buffer. Index 160 * 320 + 100 is row 160, column 100, inside
                        // the page's single colour.
                        if (w == 320 && h == 200) GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, 0x80E1, 0x8367, texture);
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
                        return w == 320 && h == 200 && near(texture.get(160 * 320 + 100), 0x2040c0, 3);
                    });
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 20);
        } finally {
            Game.onClient(() -> {
                browser.close();
                return null;
            });
        }
    }

    @Test
    void openScreenDrawsThePageFullScreenFromItsRenderHandler() throws Exception {
        Game.Screen screen = Game.open(new Game.Screen(page("full", "#1ea05a", "#a0501e", "")));
        // The page must see the size held in mc.field_71443_c and mc.field_71440_d.
        screen.report("full " + mc.field_71443_c + "x" + mc.field_71440_d);
        // Pixels two in from the top-left and bottom-right corners must show the top and bottom
        // colours.
        waitForPixel(2, 2, 0x1ea05a);
        waitForPixel(1277, 717, 0xa0501e);
        assertTrue(TickProbe.worldSkipped(), "world rendering is turned off while the screen is open");
    }

    @Test
    void backgroundIsTheBlurredCaptureOfTheGameFrame() throws Exception {
        Game.open(new Game.Screen(page("capture", "#ff0000", "#0000ff", "")));
        waitForPixel(640, 100, 0xff0000);
        waitForPixel(640, 620, 0x0000ff);
        // A screen without URL has no browser, so only its background shows: the frame captured on opening.
        Game.open(new Game.Screen(null));
        Thread.sleep(300);
        int top = Game.pixel(640, 100);
        int bottom = Game.pixel(640, 620);
        int edge = Game.pixel(640, 360);
        // Above, the red must be dimmed to between 100 and 200 with little blue, and the blue half
        // below likewise. At row 360, where the halves meet, both channels above 30 show them
        // blurred together.
        assertTrue((top >> 16 & 0xFF) > 100 && (top >> 16 & 0xFF) < 200 && (top & 0xFF) < 40, "dimmed red above: " + Integer.toHexString(top));
        assertTrue((bottom & 0xFF) > 100 && (bottom & 0xFF) < 200 && (bottom >> 16 & 0xFF) < 40, "dimmed blue below: " + Integer.toHexString(bottom));
        assertTrue((edge >> 16 & 0xFF) > 30 && (edge & 0xFF) > 30, "red and blue blurred together: " + Integer.toHexString(edge));
    }

    @Test
    void reinitialisedScreenResizesItsBrowserToTheDisplay() throws Exception {
        Game.Screen screen = Game.open(new Game.Screen(page("resize", "#808080", "#808080", "")));
        screen.report("resize 1280x720");
        // The host re-initialises an open screen after the window changed size.
        Game.onClient(() -> {
            // The values hold only during the call and are restored in finally, so later tests see
            // 1280x720 again even if it throws.
            mc.field_71443_c = 800;
            mc.field_71440_d = 600;
            try {
                screen.func_73866_w_();
            } finally {
                mc.field_71443_c = 1280;
                mc.field_71440_d = 720;
            }
            return null;
        });
        // The browser must resize to the 800x600 the screen read during re-initialisation.
        screen.report("resize 800x600");
    }

    @Test
    void shiftHeldWhileOpeningOpensDevTools() throws Exception {
        Game.open(new Game.Screen(page("plain", "#808080", "#808080", "")));
        long opened = devToolsOpened();
        // Right Shift is held only across Game.open and released in finally; exactly one new log
        // line must appear.
        Keyboard.addEvent(Keyboard.KEY_RSHIFT, (char) 0, true);
        try {
            Game.open(new Game.Screen(page("shift", "#808080", "#808080", "")));
        } finally {
            Keyboard.addEvent(Keyboard.KEY_RSHIFT, (char) 0, false);
        }
        assertEquals(opened + 1, devToolsOpened());
    }

    /** DevTools open in the system browser, which under Xvfb fails with a log line. */
    private static long devToolsOpened() {
        return Game.LOG.stream().filter(l -> l.contains("system browser: http://localhost:9222")).count();
    }

    @Test
    void closingFreesBlurAndTextureUnregistersTheHandlerAndClosesTheBrowser() throws Exception {
        // Snapshot taken before the screen exists, for comparison after it closes.
        Set<String> before = glObjects();
        Game.Screen screen = Game.open(new Game.Screen(page("alive", "#808080", "#808080",
                "setInterval(()=>report('alive'),100);")));
        screen.report("alive");
        assertFalse(Display.isVSyncEnabled(), "vsync is suspended while the screen is open");
        Game.close();
        assertTrue(Display.isVSyncEnabled(), "vsync is restored from the game settings");
        Thread.sleep(200);
        assertEquals(before, glObjects(), "GL objects left after closing");
        assertFalse(TickProbe.worldSkipped(), "world rendering is back on");
        // A closed browser's page runs no more: nothing reaches the next screen's query handler.
        Game.Screen next = Game.open(new Game.Screen(null));
        // One second passes with no report from the closed page's 100 ms interval.
        assertNull(next.reports.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void updateUrlCreatesTheBrowserOnceTheFactoryIsReadyThenNavigatesIt() throws Exception {
        IBrowserFactory factory = IBrowserFactory.getInstance();
        Game.Screen screen;
        // With the factory unset the screen opens without a browser. The instance is restored in
        // finally so later tests still find it.
        IBrowserFactory.setInstance(null);
        try {
            screen = Game.open(new Game.Screen(page("first", "#808080", "#808080", "")));
        } finally {
            IBrowserFactory.setInstance(factory);
        }
        // Now that a factory exists, updateUrl on the client thread creates the browser, as the
        // first page's size report shows.
        Game.onClient(() -> {
            screen.updateUrl();
            return null;
        });
        screen.report("first 1280x720");
        // A new url and a second updateUrl navigate the same screen's browser to the second page.
        screen.url = page("second", "#808080", "#808080", "");
        Game.onClient(() -> {
            screen.updateUrl();
            return null;
        });
        screen.report("second 1280x720");
    }
}

/*
 * Drives the browser's input path from queued LWJGL 2 keyboard and mouse events in two ways. One
 * is an open Game.Screen whose page reports what it received; the other is a Probe that records
 * the AWT events instead of handing them to CEF. Page tests queue events with Keyboard.addEvent
 * and the Mouse.add methods, then wait on screen.report for the page's answer. Probe tests call
 * the send methods directly and compare the recorded event list. The game is started once for the
 * class, and Game.close runs after each test.
 */
package gg.selleria.browser;

import static java.awt.event.InputEvent.ALT_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON2_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

import org.cef.CefBrowserSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Mouse, wheel and keys from the LWJGL 2 layer to the page, and the rules on the way (jobs 8, 11, 12, 13). */
class BrowserInputTest {

    /**
     * Set once in start; only the Escape test reads it afterwards.
     */
    private static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = Game.start();
    }

    @AfterEach
    void closeScreen() throws Exception {
        Game.close();
    }

    /** A BrowserInstance that keeps the AWT events it would hand to CEF. */
    static class Probe extends BrowserInstance {
        /**
         * Filled by the three bridge overrides below, in call order; tests clear it between cases
         * and read it by index.
         */
        final List<AWTEvent> sent = new CopyOnWriteArrayList<>();
        /**
         * Set in handlePaint and polled from the test thread in live, hence volatile.
         */
        volatile boolean painted;

        Probe(String url) {
            // Constructing a Probe creates no native browser; only live calls createImmediately,
            // so the translation tests work on an unconnected instance.
            super(CefLifecycle.getCefClient(), url, false, new CefBrowserSettings());
        }

        /** Creates the native browser (on the client thread, as CefLifecycle does) and waits for its first frame. */
        static Probe live(String url) throws Exception {
            Probe probe = Game.onClient(() -> {
                // Built on the client thread through Game.onClient; the 200x100 resize follows
                // creation, and live then waits, with a limit of 20, until handlePaint has seen a
                // frame.
                Probe p = new Probe(url);
                p.setCloseAllowed();
                p.createImmediately();
                p.resize(200, 100);
                return p;
            });
            Game.waitFor(() -> probe.painted, 20);
            return probe;
        }

        boolean closed() {
            return isClosed();
        }

        @Override
        protected void handlePaint(org.cef.browser.CefBrowser b, boolean popup, Rectangle[] rects, ByteBuffer buffer, int w, int h) {
            painted = true;
            // Delegating keeps BrowserInstance's own frame handling, so the Probe only adds the
            // flag.
            super.handlePaint(b, popup, rects, buffer, w, h);
        }

        @Override
        protected void bridgeSendKeyEvent(KeyEvent e) {
            // Recording instead of calling super means no key from a Probe reaches CEF; the list
            // is its whole output.
            sent.add(e);
        }

        @Override
        protected void bridgeSendMouseEvent(MouseEvent e) {
            sent.add(e);
        }

        @Override
        protected void bridgeSendMouseWheelEvent(MouseWheelEvent e) {
            sent.add(e);
        }
    }

    /** Reports "ready" once the page takes input: on the first of the moves the screen sends every frame. */
    private static final String READY = "addEventListener('mousemove',()=>report('ready'),{once:true});";

    /**
     * Keeps the text between the first "value":" and the last quote:
     * {"type":"x","value":"mousedown 0 1 300 200 0"} gives mousedown 0 1 300 200 0. A report with
     * no value field matches nothing and comes back unchanged.
     */
    private static String value(String report) {
        return report.replaceAll(".*\"value\":\"(.*)\".*", "$1");
    }

    /**
     * Allows three pixels either way, so for 300 the values 297 to 303 pass; a non-number throws
     * NumberFormatException.
     */
    private static void assertNear(int expected, String number) {
        assertTrue(Math.abs(expected - Integer.parseInt(number)) <= 3, number + " is not about " + expected);
    }

    /**
     * Queues four events: modifier down, key down carrying ch, key up, modifier up. The key is
     * therefore seen with the modifier held, and only the key press carries a character.
     */
    private static void chord(int modifier, int key, char ch) {
        Keyboard.addEvent(modifier, (char) 0, true);
        Keyboard.addEvent(key, ch, true);
        Keyboard.addEvent(key, (char) 0, false);
        Keyboard.addEvent(modifier, (char) 0, false);
    }

    @Test
    void mousePressDragReleaseAndWheelReachThePageAtDisplayPixels() throws Exception {
        // Each report is "type button buttons clientX clientY deltaY", so after splitting, index 1
        // is the button, 2 the held-buttons mask, 3 and 4 the coordinates.
        String report = "(e)=>report(e.type+' '+e.button+' '+e.buttons+' '+e.clientX+' '+e.clientY+' '+(e.deltaY||0))";
        // Moves are reported only while a button is held, so the pointer moves before the press
        // produce no mousemove report; the tall body gives the page room to scroll.
        Game.Screen screen = Game.open(new Game.Screen(Game.page("mouse.html", "<body style='height:5000px'>"
                + Game.REPORT_SCRIPT + "<script>var r=" + report + ";['mousedown','mouseup','wheel'].forEach(t=>addEventListener(t,r));"
                + "addEventListener('mousemove',e=>{if(e.buttons)r(e)});" + READY + "</script></body>")));
        // Waiting for ready first means the events queued below are not sent before the page
        // listens.
        screen.report("ready");
        // Mouse y counts up from row 719, so 719 - 200 is expected back as clientY near 200, and
        // 719 - 400 as 400.
        Mouse.addMoveEvent(300, 719 - 200);
        Mouse.addButtonEvent(0, true);
        Mouse.addMoveEvent(600, 719 - 400);
        Mouse.addButtonEvent(0, false);
        Mouse.addWheelEvent(-1);
        // Button 0 with a buttons mask of 1: the primary button, alone.
        String[] down = value(screen.report("mousedown")).split(" ");
        assertEquals("0 1", down[1] + " " + down[2]);
        assertNear(300, down[3]);
        assertNear(200, down[4]);
        // The only reported move is the one made between press and release, and it must show the
        // button still held.
        String[] drag = value(screen.report("mousemove")).split(" ");
        assertEquals("1", drag[2]);
        assertNear(600, drag[3]);
        assertNear(400, drag[4]);
        // The release reports button 0 with an empty mask.
        String[] up = value(screen.report("mouseup")).split(" ");
        assertEquals("0 0", up[1] + " " + up[2]);
        assertNear(600, up[3]);
        // The wheel event keeps the exact display pixel; one notch towards the user scrolls down by
        // 100 (10 times the notch as rotation and as amount).
        assertEquals("wheel 0 0 600 400 100", value(screen.report("wheel")));
    }

    @Test
    void keysReachThePageWithModifiersAndEscapeClosesTheScreen() throws Exception {
        // Appends flags such as " s1c0a0": unary plus turns each of shiftKey, ctrlKey and altKey
        // into 0 or 1.
        String mods = "+' s'+(+e.shiftKey)+'c'+(+e.ctrlKey)+'a'+(+e.altKey)";
        Game.Screen screen = Game.open(new Game.Screen(Game.page("keys.html", "<input id=i autofocus>" + Game.REPORT_SCRIPT
                + "<script>addEventListener('keydown',e=>report('kd '+e.keyCode" + mods + "));"
                + "addEventListener('keyup',e=>report('ku'" + mods + "));"
                + "i.addEventListener('input',e=>report('in '+i.value));" + READY + "</script>")));
        screen.report("ready");
        // Shift+A must arrive as keyCode 65 with only Shift set, and its char 'A' must reach the
        // autofocused input.
        chord(Keyboard.KEY_LSHIFT, Keyboard.KEY_A, 'A');
        screen.report("kd 65 s1c0a0");
        screen.report("in A");
        screen.report("ku s1c0a0");
        chord(Keyboard.KEY_LCONTROL, Keyboard.KEY_B, 'b');
        screen.report("kd 66 s0c1a0");
        // KEY_RMENU must set altKey.
        chord(Keyboard.KEY_RMENU, Keyboard.KEY_C, 'c');
        screen.report("kd 67 s0c0a1");
        // Escape with char 27 closes the screen; the test passes once mc.field_71462_r becomes
        // null within the limit of 5.
        Keyboard.addEvent(Keyboard.KEY_ESCAPE, (char) 27, true);
        Game.waitFor(() -> mc.field_71462_r == null, 5);
    }

    @Test
    void browserControlsZoomReloadAndWalkTheHistory() throws Exception {
        // The resize listener reports innerWidth, which changes with zoom; pageshow reports the
        // title and navigation type, telling navigate from reload.
        String script = Game.REPORT_SCRIPT + "<script>addEventListener('resize',()=>report('width '+innerWidth));"
                + "addEventListener('pageshow',()=>report(document.title+' '+performance.getEntriesByType('navigation')[0].type))</script>";
        Game.Screen screen = Game.open(new Game.Screen(Game.page("nav1.html", "<title>nav1</title>" + script)));
        try {
            screen.report("nav1 navigate");
            chord(Keyboard.KEY_LCONTROL, Keyboard.KEY_EQUALS, '=');
            // Zooming in narrows the page's CSS width from 1280 to 1067.
            screen.report("width 1067");
            // Mouse events are handled before keys, so Ctrl is let go only after the wheel was handled.
            Keyboard.addEvent(Keyboard.KEY_LCONTROL, (char) 0, true);
            Mouse.addWheelEvent(-1);
            Thread.sleep(200);
            Keyboard.addEvent(Keyboard.KEY_LCONTROL, (char) 0, false);
            // Ctrl with one wheel notch towards the user zooms back out to 1280.
            screen.report("width 1280");
            chord(Keyboard.KEY_LCONTROL, Keyboard.KEY_MINUS, '-');
            // Ctrl+Minus from the default zooms out past it, widening the viewport to 1536.
            screen.report("width 1536");
            chord(Keyboard.KEY_LCONTROL, Keyboard.KEY_0, '0');
            screen.report("width 1280");
            chord(Keyboard.KEY_LCONTROL, Keyboard.KEY_R, 'r');
            screen.report("nav1 reload");
            // The same screen gets a new url; updateUrl on the client thread navigates its
            // existing browser, which the page reports as nav2 navigate.
            screen.url = Game.page("nav2.html", "<title>nav2</title>" + script);
            Game.onClient(() -> {
                screen.updateUrl();
                return null;
            });
            screen.report("nav2 navigate");
            // With nav1 now in the history, Alt+Left goes back and Alt+Right forward again.
            chord(Keyboard.KEY_LMENU, Keyboard.KEY_LEFT, (char) 0);
            screen.report("nav1");
            chord(Keyboard.KEY_LMENU, Keyboard.KEY_RIGHT, (char) 0);
            screen.report("nav2");
        } finally {
            // Resets the zoom in finally so a failed step leaves none behind, and sleeps so the
            // reset applies before Game.close.
            chord(Keyboard.KEY_LCONTROL, Keyboard.KEY_0, '0');
            Thread.sleep(300);
        }
    }

    @Test
    void shortcutsStopAtTheZoomLimitsAndOnlyTheirOwnReleasesAreSwallowed() throws Exception {
        Probe probe = Probe.live("about:blank");
        try {
            // At level 9, Ctrl+= and a Ctrl+wheel of 1200 must both be stopped. Reaching 8 after
            // Ctrl+- proves it: either zoom-in getting through would leave 9 or more.
            probe.setZoomLevel(9);
            Game.waitFor(() -> probe.getZoomLevel() == 9, 5);
            probe.sendKeyPress(Keyboard.KEY_EQUALS, 0, CTRL_DOWN_MASK, '=');
            probe.sendMouseWheel(0, 0, 1200, CTRL_DOWN_MASK);
            probe.sendKeyPress(Keyboard.KEY_MINUS, 0, CTRL_DOWN_MASK, '-');
            Game.waitFor(() -> probe.getZoomLevel() == 8, 5);
            // The mirror case at -9: Ctrl+- and a Ctrl+wheel of -1200 must be stopped, so Ctrl+=
            // reaches -8.
            probe.setZoomLevel(-9);
            Game.waitFor(() -> probe.getZoomLevel() == -9, 5);
            probe.sendKeyPress(Keyboard.KEY_MINUS, 0, CTRL_DOWN_MASK, '-');
            probe.sendMouseWheel(0, 0, -1200, CTRL_DOWN_MASK);
            probe.sendKeyPress(Keyboard.KEY_EQUALS, 0, CTRL_DOWN_MASK, '=');
            Game.waitFor(() -> probe.getZoomLevel() == -8, 5);
            // Ctrl+0 returns from -8 to the default level 0.
            probe.sendKeyPress(Keyboard.KEY_0, 0, CTRL_DOWN_MASK, '0');
            Game.waitFor(() -> probe.getZoomLevel() == 0, 5);
            // Without history Alt+Left/Right go to the page; Ctrl+Alt is no shortcut.
            probe.sendKeyPress(Keyboard.KEY_LEFT, 0, ALT_DOWN_MASK, (char) 0);
            probe.sendKeyPress(Keyboard.KEY_RIGHT, 0, ALT_DOWN_MASK, (char) 0);
            probe.sendKeyPress(Keyboard.KEY_R, 0, CTRL_DOWN_MASK | ALT_DOWN_MASK, 'r');
            // Ctrl releases of R, =, - and 0, although R was never pressed with Ctrl alone.
            for (int key : new int[] {Keyboard.KEY_R, Keyboard.KEY_EQUALS, Keyboard.KEY_MINUS, Keyboard.KEY_0}) {
                probe.sendKeyRelease(key, 0, CTRL_DOWN_MASK);
            }
            probe.sendKeyRelease(Keyboard.KEY_LEFT, 0, ALT_DOWN_MASK);
            probe.sendKeyRelease(Keyboard.KEY_RIGHT, 0, ALT_DOWN_MASK);
            probe.sendKeyRelease(Keyboard.KEY_R, 0, CTRL_DOWN_MASK | ALT_DOWN_MASK);
            // A plain R release with no modifiers at all.
            probe.sendKeyRelease(Keyboard.KEY_R, 0, 0);
            // The press Equals in the expected list is the one made at level 9, and press Minus
            // the one at -9; the presses that changed the zoom and Ctrl+0 are absent.
            List<String> sent = new ArrayList<>();
            for (AWTEvent e : probe.sent) {
                // The cast fails on any wheel event, so reaching the assertion also shows that
                // neither Ctrl+wheel was passed to the page.
                KeyEvent k = (KeyEvent) e;
                sent.add((k.getID() == KeyEvent.KEY_PRESSED ? "press " : "release ") + KeyEvent.getKeyText(k.getKeyCode()));
            }
            // Releases of presses that reached the page follow them there; only Ctrl+0's is swallowed.
            assertEquals(List.of("press Equals", "press Minus", "press Left", "press Right", "press R", "release R",
                    "release Equals", "release Minus", "release Left", "release Right", "release R", "release R"), sent);
        } finally {
            probe.close();
        }
    }

    @Test
    void keyCodesLocationsAndScancodesAreTranslated() throws Exception {
        // Each row is the expected translation of one LWJGL key. The last row is a code with no
        // AWT key; it keeps VK_UNDEFINED and carries the code itself as its scancode.
        int[][] cases = { // LWJGL 2 key, AWT key, location, scancode
            {Keyboard.KEY_A, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD, 0x1E},
            {Keyboard.KEY_GRAVE, KeyEvent.VK_BACK_QUOTE, KeyEvent.KEY_LOCATION_STANDARD, 0x29},
            {Keyboard.KEY_UP, KeyEvent.VK_UP, KeyEvent.KEY_LOCATION_STANDARD, 0xE048},
            {Keyboard.KEY_LSHIFT, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_LEFT, 0x2A},
            {Keyboard.KEY_RCONTROL, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, 0xE01D},
            {Keyboard.KEY_RMENU, KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT, 0xE038},
            {Keyboard.KEY_NUMPAD7, KeyEvent.VK_NUMPAD7, KeyEvent.KEY_LOCATION_NUMPAD, 0},
            {Keyboard.KEY_DECIMAL, KeyEvent.VK_DECIMAL, KeyEvent.KEY_LOCATION_NUMPAD, 0},
            {Keyboard.KEY_SUBTRACT, KeyEvent.VK_SUBTRACT, KeyEvent.KEY_LOCATION_NUMPAD, 0x4A},
            {Keyboard.KEY_NUMPADENTER, KeyEvent.VK_ENTER, KeyEvent.KEY_LOCATION_NUMPAD, 0xE01C},
            {Keyboard.KEY_DIVIDE, KeyEvent.VK_DIVIDE, KeyEvent.KEY_LOCATION_NUMPAD, 0xE035},
            {0x70, KeyEvent.VK_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD, 0x70},
        };
        // KeyEvent keeps its scancode in a private field with no getter, so it is read by
        // reflection, and setAccessible must succeed for the test to run.
        Field scancode = KeyEvent.class.getDeclaredField("scancode");
        scancode.setAccessible(true);
        // A Probe without createImmediately: the send methods only translate and hand events to
        // the recording overrides.
        Probe probe = new Probe("about:blank");
        try {
            for (int[] c : cases) {
                probe.sent.clear();
                // Press and release, both with Shift. The press must keep 'x', the release carries
                // CHAR_UNDEFINED, and both keep exactly SHIFT_DOWN_MASK.
                probe.sendKeyPress(c[0], c[0], SHIFT_DOWN_MASK, 'x');
                probe.sendKeyRelease(c[0], c[0], SHIFT_DOWN_MASK);
                KeyEvent press = (KeyEvent) probe.sent.get(0);
                KeyEvent release = (KeyEvent) probe.sent.get(1);
                for (KeyEvent e : new KeyEvent[] {press, release}) {
                    String at = "LWJGL key " + c[0] + " " + e.paramString();
                    assertEquals(c[1], e.getKeyCode(), at);
                    assertEquals(c[2], e.getKeyLocation(), at);
                    assertEquals(c[3], scancode.getLong(e), at);
                    assertEquals(SHIFT_DOWN_MASK, e.getModifiersEx(), at);
                }
                assertEquals("x" + KeyEvent.CHAR_UNDEFINED, "" + press.getKeyChar() + release.getKeyChar());
            }
            probe.sent.clear();
            // A modifier press with char 0 gets CHAR_UNDEFINED. sendKeyTyped must then produce a
            // KEY_TYPED event carrying 'é' and the given modifiers unchanged.
            probe.sendKeyPress(Keyboard.KEY_LSHIFT, 0, 0, (char) 0);
            probe.sendKeyTyped('é', SHIFT_DOWN_MASK);
            assertEquals(KeyEvent.CHAR_UNDEFINED, ((KeyEvent) probe.sent.get(0)).getKeyChar());
            KeyEvent typed = (KeyEvent) probe.sent.get(1);
            assertEquals(KeyEvent.KEY_TYPED + " é " + SHIFT_DOWN_MASK, typed.getID() + " " + typed.getKeyChar() + " " + typed.getModifiersEx());
        } finally {
            probe.close();
        }
    }

    @Test
    void mouseButtonsMapHeldButtonsRideOnMovesAndWheelAmountsTruncate() throws Exception {
        Probe probe = new Probe("about:blank");
        try {
            // LWJGL buttons 0, 1 and 2 become AWT buttons 1, 3 and 2. Each event's mask holds the
            // buttons down after the change: after pressing 0 then 1 it is BUTTON1 | BUTTON3.
            probe.sendMousePress(10, 20, 0);
            probe.sendMousePress(10, 20, 1);
            // A move with buttons held still arrives as MOUSE_MOVED and carries the held mask.
            probe.sendMouseMove(30, 40);
            probe.sendMouseRelease(30, 40, 0);
            probe.sendMousePress(30, 40, 2);
            probe.sendMouseRelease(30, 40, 1);
            probe.sendMouseRelease(30, 40, 2);
            probe.sendMouseMove(50, 60);
            // 0.7 truncates to 0 and yields no event at all; -2.5 becomes a rotation of -2 with
            // Shift kept.
            probe.sendMouseWheel(5, 6, 0.7, 0);
            probe.sendMouseWheel(5, 6, -2.5, SHIFT_DOWN_MASK);
            List<String> sent = new ArrayList<>();
            for (AWTEvent a : probe.sent) {
                MouseEvent e = (MouseEvent) a;
                String s = e.getID() + " b" + e.getButton() + " m" + e.getModifiersEx() + " " + e.getX() + "," + e.getY();
                sent.add(e instanceof MouseWheelEvent w ? s + " r" + w.getWheelRotation() : s);
            }
            int b1 = BUTTON1_DOWN_MASK, b2 = BUTTON2_DOWN_MASK, b3 = BUTTON3_DOWN_MASK;
            int press = MouseEvent.MOUSE_PRESSED, release = MouseEvent.MOUSE_RELEASED, move = MouseEvent.MOUSE_MOVED;
            assertEquals(List.of(
                    press + " b1 m" + b1 + " 10,20",
                    press + " b3 m" + (b1 | b3) + " 10,20",
                    move + " b0 m" + (b1 | b3) + " 30,40",
                    release + " b1 m" + b3 + " 30,40",
                    press + " b2 m" + (b2 | b3) + " 30,40",
                    release + " b3 m" + b2 + " 30,40",
                    release + " b2 m0 30,40",
                    move + " b0 m0 50,60",
                    MouseEvent.MOUSE_WHEEL + " b0 m" + SHIFT_DOWN_MASK + " 5,6 r-2"), sent);
        } finally {
            probe.close();
        }
    }
}

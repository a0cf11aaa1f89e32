// Stand-in for the host's LWJGL 2 compatibility layer (org.lwjgl.input.Keyboard over GLFW), not part of the mod.
package org.lwjgl.input;

import static org.lwjgl.glfw.GLFW.*;

import java.util.ArrayDeque;

/**
 * LWJGL 2 keyboard over GLFW: a thread-safe event queue with LWJGL 2 key codes. While an event
 * is being handled (after {@link #next()} returned true), {@link #isKeyDown} answers the key state
 * as of that event; otherwise the latest state.
 */
public class Keyboard {

    public static final int KEY_NONE = 0;
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_1 = 2;
    public static final int KEY_2 = 3;
    public static final int KEY_3 = 4;
    public static final int KEY_4 = 5;
    public static final int KEY_5 = 6;
    public static final int KEY_6 = 7;
    public static final int KEY_7 = 8;
    public static final int KEY_8 = 9;
    public static final int KEY_9 = 10;
    public static final int KEY_0 = 11;
    public static final int KEY_MINUS = 12;
    public static final int KEY_EQUALS = 13;
    public static final int KEY_BACK = 14;
    public static final int KEY_TAB = 15;
    public static final int KEY_Q = 16;
    public static final int KEY_W = 17;
    public static final int KEY_E = 18;
    public static final int KEY_R = 19;
    public static final int KEY_T = 20;
    public static final int KEY_Y = 21;
    public static final int KEY_U = 22;
    public static final int KEY_I = 23;
    public static final int KEY_O = 24;
    public static final int KEY_P = 25;
    public static final int KEY_LBRACKET = 26;
    public static final int KEY_RBRACKET = 27;
    public static final int KEY_RETURN = 28;
    public static final int KEY_LCONTROL = 29;
    public static final int KEY_A = 30;
    public static final int KEY_S = 31;
    public static final int KEY_D = 32;
    public static final int KEY_F = 33;
    public static final int KEY_G = 34;
    public static final int KEY_H = 35;
    public static final int KEY_J = 36;
    public static final int KEY_K = 37;
    public static final int KEY_L = 38;
    public static final int KEY_SEMICOLON = 39;
    public static final int KEY_APOSTROPHE = 40;
    public static final int KEY_GRAVE = 41;
    public static final int KEY_LSHIFT = 42;
    public static final int KEY_BACKSLASH = 43;
    public static final int KEY_Z = 44;
    public static final int KEY_X = 45;
    public static final int KEY_C = 46;
    public static final int KEY_V = 47;
    public static final int KEY_B = 48;
    public static final int KEY_N = 49;
    public static final int KEY_M = 50;
    public static final int KEY_COMMA = 51;
    public static final int KEY_PERIOD = 52;
    public static final int KEY_SLASH = 53;
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_MULTIPLY = 55;
    public static final int KEY_LMENU = 56;
    public static final int KEY_SPACE = 57;
    public static final int KEY_F1 = 59;
    public static final int KEY_F2 = 60;
    public static final int KEY_F3 = 61;
    public static final int KEY_F4 = 62;
    public static final int KEY_F5 = 63;
    public static final int KEY_F6 = 64;
    public static final int KEY_F7 = 65;
    public static final int KEY_F8 = 66;
    public static final int KEY_F9 = 67;
    public static final int KEY_F10 = 68;
    public static final int KEY_NUMPAD7 = 71;
    public static final int KEY_NUMPAD8 = 72;
    public static final int KEY_NUMPAD9 = 73;
    public static final int KEY_SUBTRACT = 74;
    public static final int KEY_NUMPAD4 = 75;
    public static final int KEY_NUMPAD5 = 76;
    public static final int KEY_NUMPAD6 = 77;
    public static final int KEY_ADD = 78;
    public static final int KEY_NUMPAD1 = 79;
    public static final int KEY_NUMPAD2 = 80;
    public static final int KEY_NUMPAD3 = 81;
    public static final int KEY_NUMPAD0 = 82;
    public static final int KEY_DECIMAL = 83;
    public static final int KEY_F11 = 87;
    public static final int KEY_F12 = 88;
    public static final int KEY_NUMPADENTER = 156;
    public static final int KEY_RCONTROL = 157;
    public static final int KEY_DIVIDE = 181;
    public static final int KEY_RMENU = 184;
    public static final int KEY_HOME = 199;
    public static final int KEY_UP = 200;
    public static final int KEY_PRIOR = 201;
    public static final int KEY_LEFT = 203;
    public static final int KEY_RIGHT = 205;
    public static final int KEY_END = 207;
    public static final int KEY_DOWN = 208;
    public static final int KEY_NEXT = 209;
    public static final int KEY_INSERT = 210;
    public static final int KEY_DELETE = 211;

    /**
     * Only the GLFW keys filled in below get a code; any other key, such as caps lock, num lock,
     * scroll lock, pause, F13 and up or the Windows/command keys, stays KEY_NONE and the key
     * callback drops it. LWJGL 2 defines codes for these (for example KEY_CAPITAL, KEY_NUMLOCK,
     * KEY_SCROLL, KEY_LMETA), so in this stub they never reach the event queue or isKeyDown.
     */
    private static final int[] FROM_GLFW = new int[GLFW_KEY_LAST + 1];

    static {
        int[] letters = {KEY_A, KEY_B, KEY_C, KEY_D, KEY_E, KEY_F, KEY_G, KEY_H, KEY_I, KEY_J, KEY_K, KEY_L, KEY_M,
            KEY_N, KEY_O, KEY_P, KEY_Q, KEY_R, KEY_S, KEY_T, KEY_U, KEY_V, KEY_W, KEY_X, KEY_Y, KEY_Z};
        for (int i = 0; i < 26; i++) FROM_GLFW[GLFW_KEY_A + i] = letters[i];
        int[] digits = {KEY_0, KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7, KEY_8, KEY_9};
        int[] numpad = {KEY_NUMPAD0, KEY_NUMPAD1, KEY_NUMPAD2, KEY_NUMPAD3, KEY_NUMPAD4, KEY_NUMPAD5, KEY_NUMPAD6,
            KEY_NUMPAD7, KEY_NUMPAD8, KEY_NUMPAD9};
        for (int i = 0; i < 10; i++) {
            FROM_GLFW[GLFW_KEY_0 + i] = digits[i];
            FROM_GLFW[GLFW_KEY_KP_0 + i] = numpad[i];
        }
        int[] functions = {KEY_F1, KEY_F2, KEY_F3, KEY_F4, KEY_F5, KEY_F6, KEY_F7, KEY_F8, KEY_F9, KEY_F10, KEY_F11, KEY_F12};
        for (int i = 0; i < 12; i++) FROM_GLFW[GLFW_KEY_F1 + i] = functions[i];
        int[][] pairs = {
            {GLFW_KEY_ENTER, KEY_RETURN}, {GLFW_KEY_BACKSPACE, KEY_BACK}, {GLFW_KEY_DELETE, KEY_DELETE},
            {GLFW_KEY_TAB, KEY_TAB}, {GLFW_KEY_ESCAPE, KEY_ESCAPE}, {GLFW_KEY_SPACE, KEY_SPACE},
            {GLFW_KEY_LEFT_SHIFT, KEY_LSHIFT}, {GLFW_KEY_RIGHT_SHIFT, KEY_RSHIFT},
            {GLFW_KEY_LEFT_CONTROL, KEY_LCONTROL}, {GLFW_KEY_RIGHT_CONTROL, KEY_RCONTROL},
            {GLFW_KEY_LEFT_ALT, KEY_LMENU}, {GLFW_KEY_RIGHT_ALT, KEY_RMENU},
            {GLFW_KEY_LEFT, KEY_LEFT}, {GLFW_KEY_RIGHT, KEY_RIGHT}, {GLFW_KEY_UP, KEY_UP}, {GLFW_KEY_DOWN, KEY_DOWN},
            {GLFW_KEY_HOME, KEY_HOME}, {GLFW_KEY_END, KEY_END}, {GLFW_KEY_PAGE_UP, KEY_PRIOR},
            {GLFW_KEY_PAGE_DOWN, KEY_NEXT}, {GLFW_KEY_INSERT, KEY_INSERT},
            {GLFW_KEY_KP_DECIMAL, KEY_DECIMAL}, {GLFW_KEY_KP_MULTIPLY, KEY_MULTIPLY}, {GLFW_KEY_KP_ADD, KEY_ADD},
            {GLFW_KEY_KP_SUBTRACT, KEY_SUBTRACT}, {GLFW_KEY_KP_DIVIDE, KEY_DIVIDE}, {GLFW_KEY_KP_ENTER, KEY_NUMPADENTER},
            {GLFW_KEY_MINUS, KEY_MINUS}, {GLFW_KEY_EQUAL, KEY_EQUALS}, {GLFW_KEY_LEFT_BRACKET, KEY_LBRACKET},
            {GLFW_KEY_RIGHT_BRACKET, KEY_RBRACKET}, {GLFW_KEY_BACKSLASH, KEY_BACKSLASH},
            {GLFW_KEY_SEMICOLON, KEY_SEMICOLON}, {GLFW_KEY_APOSTROPHE, KEY_APOSTROPHE},
            {GLFW_KEY_GRAVE_ACCENT, KEY_GRAVE}, {GLFW_KEY_COMMA, KEY_COMMA}, {GLFW_KEY_PERIOD, KEY_PERIOD},
            {GLFW_KEY_SLASH, KEY_SLASH}};
        for (int[] p : pairs) FROM_GLFW[p[0]] = p[1];
    }

    private static final class Event {
        final int key;
        final boolean down;
        char ch;
        boolean[] state;

        Event(int key, char ch, boolean down) {
            this.key = key;
            this.ch = ch;
            this.down = down;
        }
    }

    private static final ArrayDeque<Event> queue = new ArrayDeque<>();
    private static final boolean[] keyDown = new boolean[256];
    private static Event pending;
    private static Event current = new Event(KEY_NONE, (char) 0, false);
    private static boolean inEvent;

    /** Installs the GLFW key and char callbacks of the window. */
    public static void create(long window) {
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
            int code = key >= 0 && key < FROM_GLFW.length ? FROM_GLFW[key] : KEY_NONE;
            if (code != KEY_NONE) addGlfwKey(code, action != GLFW_RELEASE);
        });
        glfwSetCharCallback(window, (w, codepoint) -> {
            for (char c : Character.toChars(codepoint)) addGlfwChar(c);
        });
    }

    /** Called after the window's events were polled: a press still waiting for its character goes out without one. */
    public static synchronized void poll() {
        flushPending();
    }

    /** Adds a complete key event (key code, character or 0, pressed or released). Thread-safe. */
    public static synchronized void addEvent(int key, char ch, boolean down) {
        flushPending();
        queue.add(record(new Event(key, down ? ch : 0, down)));
    }

    private static synchronized void addGlfwKey(int key, boolean down) {
        flushPending();
        // LWJGL 2 gives these keys a control character; GLFW sends no char callback for them.
        char ch = switch (key) {
            case KEY_RETURN, KEY_NUMPADENTER -> '\r';
            case KEY_BACK -> '\b';
            case KEY_TAB -> '\t';
            default -> 0;
        };
        Event e = record(new Event(key, down ? ch : 0, down));
        if (down && ch == 0) pending = e;
        else queue.add(e);
    }

    private static synchronized void addGlfwChar(char ch) {
        if (pending != null) {
            pending.ch = ch;
            flushPending();
        } else {
            queue.add(record(new Event(KEY_NONE, ch, true)));
        }
    }

    private static void flushPending() {
        if (pending != null) {
            queue.add(pending);
            pending = null;
        }
    }

    private static Event record(Event e) {
        if (e.key > 0 && e.key < keyDown.length) keyDown[e.key] = e.down;
        e.state = keyDown.clone();
        return e;
    }

    /**
     * Between a true next() and the next empty poll of the queue, this answers from the snapshot
     * copied when that event was recorded. LWJGL 2's isKeyDown instead answers the key state read
     * at the last poll, whichever event is being handled.
     */
    public static synchronized boolean isKeyDown(int key) {
        boolean[] state = inEvent ? current.state : keyDown;
        return key > 0 && key < state.length && state[key];
    }

    /** Moves to the next queued event; false when there is none. */
    public static synchronized boolean next() {
        Event e = queue.poll();
        inEvent = e != null;
        if (e != null) current = e;
        return inEvent;
    }

    public static synchronized int getEventKey() {
        return current.key;
    }

    public static synchronized char getEventCharacter() {
        return current.ch;
    }

    public static synchronized boolean getEventKeyState() {
        return current.down;
    }
}

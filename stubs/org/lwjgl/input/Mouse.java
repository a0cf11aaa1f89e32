// Stand-in for the host's LWJGL 2 compatibility layer (org.lwjgl.input.Mouse over GLFW), not part of the mod.
package org.lwjgl.input;

import static org.lwjgl.glfw.GLFW.*;

import java.util.ArrayDeque;

/**
 * LWJGL 2 mouse over GLFW: a thread-safe event queue. Coordinates are display pixels with the
 * origin at the bottom left; the wheel gives GLFW's scroll offset, 1 per notch, positive when
 * turned away.
 */
public class Mouse {

    private static final class Event {
        final int button;
        final boolean down;
        final int x;
        final int y;
        final int dwheel;

        Event(int button, boolean down, int x, int y, int dwheel) {
            this.button = button;
            this.down = down;
            this.x = x;
            this.y = y;
            this.dwheel = dwheel;
        }
    }

    private static final ArrayDeque<Event> queue = new ArrayDeque<>();
    private static Event current = new Event(-1, false, 0, 0, 0);
    private static int x;
    private static int y;

    /** Installs the GLFW cursor, button and scroll callbacks of the window. */
    public static void create(long window) {
        glfwSetCursorPosCallback(window, (w, xpos, ypos) -> {
            int[] winW = new int[1], winH = new int[1], fbW = new int[1], fbH = new int[1];
            glfwGetWindowSize(w, winW, winH);
            glfwGetFramebufferSize(w, fbW, fbH);
            double sx = winW[0] > 0 ? (double) fbW[0] / winW[0] : 1;
            double sy = winH[0] > 0 ? (double) fbH[0] / winH[0] : 1;
            addMoveEvent((int) (xpos * sx), fbH[0] - 1 - (int) (ypos * sy));
        });
        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> addButtonEvent(button, action == GLFW_PRESS));
        glfwSetScrollCallback(window, (w, xoffset, yoffset) -> {
            int dwheel = (int) Math.round(yoffset);
            if (dwheel != 0) addWheelEvent(dwheel);
        });
    }

    /** The cursor moved to (x, y), display pixels from the bottom left. Thread-safe. */
    public static synchronized void addMoveEvent(int newX, int newY) {
        x = newX;
        y = newY;
        queue.add(new Event(-1, false, x, y, 0));
    }

    /** A button (0 left, 1 right, 2 middle) went down or up at the cursor. Thread-safe. */
    public static synchronized void addButtonEvent(int button, boolean down) {
        queue.add(new Event(button, down, x, y, 0));
    }

    /** The wheel turned at the cursor: 1 per notch, positive away from the user. Thread-safe. */
    public static synchronized void addWheelEvent(int dwheel) {
        queue.add(new Event(-1, false, x, y, dwheel));
    }

    public static synchronized int getX() {
        return x;
    }

    public static synchronized int getY() {
        return y;
    }

    /** Moves to the next queued event; false when there is none. */
    public static synchronized boolean next() {
        Event e = queue.poll();
        if (e == null) return false;
        current = e;
        return true;
    }

    public static synchronized int getEventButton() {
        return current.button;
    }

    public static synchronized boolean getEventButtonState() {
        return current.down;
    }

    public static synchronized int getEventX() {
        return current.x;
    }

    public static synchronized int getEventY() {
        return current.y;
    }

    public static synchronized int getEventDWheel() {
        return current.dwheel;
    }
}

// Stand-in for the host's LWJGL 2 compatibility layer (org.lwjgl.opengl.Display over GLFW), not part of the mod.
package org.lwjgl.opengl;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public class Display {

    private static volatile boolean vsync;

    /** Sets the swap interval of the client window (on the client thread; queued there otherwise). */
    public static void setVSyncEnabled(boolean enabled) {
        vsync = enabled;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null) mc.func_152344_a(() -> GLFW.glfwSwapInterval(enabled ? 1 : 0));
    }

    /** Whether the window swaps with vsync (GLFW has no getter for it). */
    public static boolean isVSyncEnabled() {
        return vsync;
    }
}

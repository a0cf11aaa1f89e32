// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Thin wrappers over legacy GL state calls; no state is cached. */
public class GlStateManager {

    public enum SourceFactor {
        ZERO(GL11.GL_ZERO),
        SRC_ALPHA(GL11.GL_SRC_ALPHA);

        public final int factor;

        SourceFactor(int factor) {
            this.factor = factor;
        }
    }

    public enum DestFactor {
        ONE(GL11.GL_ONE),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int factor;

        DestFactor(int factor) {
            this.factor = factor;
        }
    }

    /** Depth test off. */
    public static void func_179097_i() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    /** Depth test on. */
    public static void func_179126_j() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    /** Depth writes on or off. */
    public static void func_179132_a(boolean flag) {
        GL11.glDepthMask(flag);
    }

    /** 2D texturing on. */
    public static void func_179098_w() {
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    /** 2D texturing off. */
    public static void func_179090_x() {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /** Blending on. */
    public static void func_179147_l() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    /** Blending off. */
    public static void func_179084_k() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    /** Alpha test on. */
    public static void func_179141_d() {
        GL11.glEnable(GL11.GL_ALPHA_TEST);
    }

    /** Alpha test off. */
    public static void func_179118_c() {
        GL11.glDisable(GL11.GL_ALPHA_TEST);
    }

    /** Current colour. */
    public static void func_179131_c(float red, float green, float blue, float alpha) {
        GL11.glColor4f(red, green, blue, alpha);
    }

    /** Binds a 2D texture. */
    public static void func_179144_i(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    /** Separate blend functions for colour and alpha. */
    public static void func_187428_a(SourceFactor srcColor, DestFactor dstColor, SourceFactor srcAlpha, DestFactor dstAlpha) {
        GL14.glBlendFuncSeparate(srcColor.factor, dstColor.factor, srcAlpha.factor, dstAlpha.factor);
    }

    /** Shade model (GL_FLAT or GL_SMOOTH). */
    public static void func_179103_j(int mode) {
        GL11.glShadeModel(mode);
    }

    /** Selects the matrix stack. */
    public static void func_179128_n(int mode) {
        GL11.glMatrixMode(mode);
    }

    /** Pushes the current matrix. */
    public static void func_179094_E() {
        GL11.glPushMatrix();
    }

    /** Pops the current matrix. */
    public static void func_179121_F() {
        GL11.glPopMatrix();
    }

    /** Loads the identity matrix. */
    public static void func_179096_D() {
        GL11.glLoadIdentity();
    }

    /** Multiplies by an orthographic projection. */
    public static void func_179130_a(double left, double right, double bottom, double top, double zNear, double zFar) {
        GL11.glOrtho(left, right, bottom, top, zNear, zFar);
    }

    /** Multiplies by a translation. */
    public static void func_179109_b(float x, float y, float z) {
        GL11.glTranslatef(x, y, z);
    }

    /** Lighting off. */
    public static void func_179140_f() {
        GL11.glDisable(GL11.GL_LIGHTING);
    }

    /** Clears the buffers in the mask (e.g. 256 = depth). */
    public static void func_179086_m(int mask) {
        GL11.glClear(mask);
    }
}

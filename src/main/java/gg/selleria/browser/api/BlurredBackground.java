package gg.selleria.browser.api;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

/**
 * Captures the current Minecraft framebuffer, blurs it via iterative
 * GPU downsampling, and renders it as a dim background layer.
 *
 * Usage:
 *   blurredBg.capture();    // on open
 *   blurredBg.render(w, h); // every frame before browser UI
 *   blurredBg.cleanup();    // on close
 */
public class BlurredBackground {

    private static final Logger LOG = LogManager.getLogger("BorealisBrowser");

    /** Number of successive 2x downsample passes. Each pass halves both dimensions.
     *  3 passes on 1920x1080 gives 240x135 giving a very strong blur. */
    private static final int DOWNSAMPLE_PASSES = 3;

    private Framebuffer blurredFbo;
    /**
     * True only while blurredFbo holds a finished result. cleanup() resets both together.
     */
    private boolean captured;

    /**
     * Captures the current MC framebuffer, applies blur, and stores the result.
     * Call once when the screen opens (after {@code super.initGui()}).
     */
    public void capture() {
        // A second capture is a no-op until cleanup(), so later re-inits keep the first image.
        if (captured) return;
        Minecraft mc = Minecraft.func_71410_x();
        Framebuffer mcFbo = mc.func_147110_a();
        // On these early returns nothing is captured, the game framebuffer is left untouched, and
        // render() draws nothing.
        if (mcFbo == null) return;

        int srcWidth  = mcFbo.field_147622_a;
        int srcHeight = mcFbo.field_147620_b;
        if (srcWidth <= 0 || srcHeight <= 0) return;

        try {
            // Set linear filtering on the source FBO for smooth downsampling
            mcFbo.func_147607_a(GL11.GL_LINEAR);

            Framebuffer source = mcFbo;
            Framebuffer target = null;

            for (int i = 0; i < DOWNSAMPLE_PASSES; i++) {
                // Halving with a floor of 2 pixels. For example 1920x1080 becomes 960x540, then
                // 480x270, then 240x135. A side of 3 halves to 1 and is raised to 2.
                int targetW = Math.max(2, source.field_147622_a / 2);
                int targetH = Math.max(2, source.field_147620_b / 2);

                target = new Framebuffer(targetW, targetH, false);
                target.func_147607_a(GL11.GL_LINEAR);
                blitFbo(source, target);

                // Free intermediate 
                if (source != mcFbo) source.func_147608_a();
                source = target;
            }

            // Accept the final blurred FBO
            this.blurredFbo = target;
            this.captured = true;
            LOG.debug("BlurredBackground captured: {}x{} -> {}x{} ({} passes)",
                    srcWidth, srcHeight,
                    blurredFbo.field_147622_a, blurredFbo.field_147620_b,
                    DOWNSAMPLE_PASSES);

        } catch (Exception e) {
            LOG.warn("Failed to capture blurred background: {}", e.getMessage());
            // Resets captured so callers fall back to the default background.
            cleanup();
        } finally {
            // Restore MC framebuffer filtering and rebind
            mcFbo.func_147607_a(GL11.GL_NEAREST);
            mcFbo.func_147610_a(true);
        }
    }

    public boolean isCaptured() {
        return captured;
    }

    /**
     * Renders the blurred background texture stretched to fill the screen,
     * with a dark overlay on top.
     */
    public void render(int screenWidth, int screenHeight) {
        // Draws nothing until a capture has succeeded.
        if (!captured || blurredFbo == null) return;

        GlStateManager.func_179097_i();
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179118_c();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179144_i(blurredFbo.field_147617_g);

        Tessellator tess = Tessellator.func_178181_a();
        BufferBuilder buf = tess.func_178180_c();

        buf.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
        // v is 0 at the bottom edge of the screen, so the framebuffer texture, whose rows start at
        // the bottom in OpenGL, appears upright.
        buf.func_181662_b(0,            screenHeight, 0).func_187315_a(0, 0).func_181675_d();
        buf.func_181662_b(screenWidth,  screenHeight, 0).func_187315_a(1, 0).func_181675_d();
        buf.func_181662_b(screenWidth,  0,            0).func_187315_a(1, 1).func_181675_d();
        buf.func_181662_b(0,            0,            0).func_187315_a(0, 1).func_181675_d();
        tess.func_78381_a();

        // Disable texturing, draw dark overlay to dim the blurred background
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        // Colour blends by source alpha. The alpha factors ZERO and ONE keep the destination alpha
        // unchanged.
        GlStateManager.func_187428_a(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);

        buf = tess.func_178180_c();
        buf.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);

        // Vertical gradient: slightly darker towards the bottom
        buf.func_181662_b(screenWidth, 0,            0).func_181669_b(16, 16, 16, 128).func_181675_d();
        buf.func_181662_b(0,           0,            0).func_181669_b(16, 16, 16, 128).func_181675_d();
        buf.func_181662_b(0,           screenHeight, 0).func_181669_b(16, 16, 16, 160).func_181675_d();
        buf.func_181662_b(screenWidth, screenHeight, 0).func_181669_b(16, 16, 16, 160).func_181675_d();

        tess.func_78381_a();
        GlStateManager.func_179103_j(GL11.GL_FLAT);
        GlStateManager.func_179141_d();
        GlStateManager.func_179084_k();
        GlStateManager.func_179098_w();

        GlStateManager.func_179132_a(true);
        GlStateManager.func_179126_j();
    }

    public void cleanup() {
        if (blurredFbo != null) {
            blurredFbo.func_147608_a();
            blurredFbo = null;
        }
        captured = false;
    }

    /** Renders {@code source} into {@code target} at half resolution. */
    private static void blitFbo(Framebuffer source, Framebuffer target) {
        // Binds the target as the render target before any drawing, so the quad lands in it and
        // not on screen.
        target.func_147610_a(true);

        // Save matrices
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        // Each push here is matched by a pop at the end. An early return in between would leave
        // both matrix stacks unbalanced.
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The orthographic view uses the target's size fields, so a quad of that size covers it
        // exactly. Near 1000 and far 3000 with the -2000 shift put z=0 inside the depth range.
        GlStateManager.func_179130_a(0.0, target.field_147621_c, target.field_147618_d, 0.0, 1000.0, 3000.0);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179109_b(0f, 0f, -2000f);

        // Setup state
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179140_f();
        GlStateManager.func_179118_c();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179144_i(source.field_147617_g);

        float w = target.field_147621_c;
        float h = target.field_147618_d;

        Tessellator tess = Tessellator.func_178181_a();
        BufferBuilder buf = tess.func_178180_c();

        buf.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
        // Samples the whole source (u and v from 0 to 1) into the smaller target. With linear
        // filtering, each target pixel mixes neighbouring source texels.
        buf.func_181662_b(0, h, 0).func_187315_a(0, 0).func_181675_d();
        buf.func_181662_b(w, h, 0).func_187315_a(1, 0).func_181675_d();
        buf.func_181662_b(w, 0, 0).func_187315_a(1, 1).func_181675_d();
        buf.func_181662_b(0, 0, 0).func_187315_a(0, 1).func_181675_d();
        tess.func_78381_a();

        // Restore matrices
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179121_F();
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179121_F();

        // Unbind the target FBO
        target.func_147609_e();
    }
}

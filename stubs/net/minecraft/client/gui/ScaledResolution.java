// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** The GUI size for the display: automatic scale, the largest keeping at least 320x240. */
public class ScaledResolution {

    private final int scaledWidth;
    private final int scaledHeight;
    private final int scaleFactor;

    public ScaledResolution(Minecraft mc) {
        int width = mc.field_71443_c;
        int height = mc.field_71440_d;
        int factor = 1;
        while (width / (factor + 1) >= 320 && height / (factor + 1) >= 240) {
            factor++;
        }
        scaleFactor = factor;
        scaledWidth = (int) Math.ceil((double) width / factor);
        scaledHeight = (int) Math.ceil((double) height / factor);
    }

    public int func_78326_a() {
        return scaledWidth;
    }

    public int func_78328_b() {
        return scaledHeight;
    }

    public int func_78325_e() {
        return scaleFactor;
    }
}

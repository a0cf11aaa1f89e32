// Stand-in for the host (Forge for Minecraft 1.12.2), not part of the mod.
package net.minecraftforge.client;

import net.minecraft.client.gui.GuiScreen;

public class ForgeHooksClient {

    /** Draws a screen at the given mouse position in GUI units. */
    public static void drawScreen(GuiScreen screen, int mouseX, int mouseY, float partialTicks) {
        screen.func_73863_a(mouseX, mouseY, partialTicks);
    }
}

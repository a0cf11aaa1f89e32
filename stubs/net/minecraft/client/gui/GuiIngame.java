// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.gui;

/** The in-game overlay; here it only holds the chat panel. */
public class GuiIngame {

    private final GuiNewChat chat = new GuiNewChat();

    public GuiNewChat func_146158_b() {
        return chat;
    }
}

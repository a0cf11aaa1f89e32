// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/** A full-screen GUI. This one has no buttons, so drawing it draws nothing. */
public class GuiScreen {

    /** The client, set when the screen is displayed. */
    public Minecraft field_146297_k;
    /** Size in GUI units. */
    public int field_146294_l;
    public int field_146295_m;

    private int heldButton = -1;
    private long pressTime;

    /** Called when the screen is displayed (and again when re-displayed). */
    public void func_73866_w_() {
    }

    /** Draws the screen's buttons; there are none. */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    /** A mouse button went down at (mouseX, mouseY) in GUI units. */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
    }

    /** A mouse button went up. */
    protected void func_146286_b(int mouseX, int mouseY, int state) {
    }

    /** The mouse moved with a button held, {@code timeSinceLastClick} ms after the press. */
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
    }

    /** A key was typed; Escape closes the screen. */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        }
    }

    /** Drains the queued mouse events, then the keyboard events, into the two handlers. */
    public void func_146269_k() throws IOException {
        while (Mouse.next()) {
            func_146274_d();
        }
        while (Keyboard.next()) {
            func_146282_l();
        }
    }

    /** Handles the current mouse event. */
    public void func_146274_d() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            heldButton = button;
            pressTime = System.currentTimeMillis();
            func_73864_a(x, y, button);
        } else if (button != -1) {
            heldButton = -1;
            func_146286_b(x, y, button);
        } else if (heldButton != -1 && Mouse.getEventDWheel() == 0) {
            func_146273_a(x, y, heldButton, System.currentTimeMillis() - pressTime);
        }
    }

    /** Handles the current keyboard event: a pressed key (or a character without key) is typed. */
    public void func_146282_l() throws IOException {
        char c = Keyboard.getEventCharacter();
        int key = Keyboard.getEventKey();
        if (Keyboard.getEventKeyState() || (key == 0 && c >= ' ')) {
            func_73869_a(c, key);
        }
    }

    /** Called when the screen is replaced or closed. */
    public void func_146281_b() {
    }

    /** Whether the game pauses while the screen is open. */
    public boolean func_73868_f() {
        return true;
    }

    /** Darkens the whole screen with a translucent vertical gradient. */
    public void func_146276_q_() {
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        GlStateManager.func_179118_c();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
        Tessellator tess = Tessellator.func_178181_a();
        BufferBuilder buf = tess.func_178180_c();
        buf.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        buf.func_181662_b(field_146294_l, 0, 0).func_181669_b(16, 16, 16, 192).func_181675_d();
        buf.func_181662_b(0, 0, 0).func_181669_b(16, 16, 16, 192).func_181675_d();
        buf.func_181662_b(0, field_146295_m, 0).func_181669_b(16, 16, 16, 208).func_181675_d();
        buf.func_181662_b(field_146294_l, field_146295_m, 0).func_181669_b(16, 16, 16, 208).func_181675_d();
        tess.func_78381_a();
        GlStateManager.func_179103_j(GL11.GL_FLAT);
        GlStateManager.func_179084_k();
        GlStateManager.func_179141_d();
        GlStateManager.func_179098_w();
    }

    /** Shift held. */
    public static boolean func_146272_n() {
        return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
    }

    /** Ctrl held. */
    public static boolean func_146271_m() {
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
    }

    /** Alt held. */
    public static boolean func_175283_s() {
        return Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU);
    }
}

// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.renderer;

/** The shared vertex buffer and its draw call; used on the client thread only. */
public class Tessellator {

    private static final Tessellator INSTANCE = new Tessellator();

    private final BufferBuilder buffer = new BufferBuilder();

    public static Tessellator func_178181_a() {
        return INSTANCE;
    }

    public BufferBuilder func_178180_c() {
        return buffer;
    }

    /** Draws what the buffer collected since begin. */
    public void func_78381_a() {
        buffer.draw();
    }
}

// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.renderer.vertex;

public class DefaultVertexFormats {

    /** Position + colour. */
    public static final VertexFormat field_181706_f = new VertexFormat(false, true);
    /** Position + texture. */
    public static final VertexFormat field_181707_g = new VertexFormat(true, false);
}

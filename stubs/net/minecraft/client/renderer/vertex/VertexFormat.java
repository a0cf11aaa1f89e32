// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.renderer.vertex;

/** Which attributes a vertex carries besides its position. */
public class VertexFormat {

    private final boolean texture;
    private final boolean color;

    public VertexFormat(boolean texture, boolean color) {
        this.texture = texture;
        this.color = color;
    }

    public boolean hasTexture() {
        return texture;
    }

    public boolean hasColor() {
        return color;
    }
}

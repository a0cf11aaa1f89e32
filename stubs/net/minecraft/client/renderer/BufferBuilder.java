// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.renderer;

import java.util.Arrays;

import net.minecraft.client.renderer.vertex.VertexFormat;

import org.lwjgl.opengl.GL11;

/** Collects vertices between begin and {@link Tessellator#func_78381_a()}, which draws them. */
public class BufferBuilder {

    // Per vertex: x, y, z, u, v, r, g, b, a
    private static final int STRIDE = 9;

    private double[] data = new double[STRIDE * 64];
    private final double[] current = new double[STRIDE];
    private int vertexCount;
    private int mode;
    private VertexFormat format;
    private boolean building;

    /** Starts collecting vertices of the given GL primitive mode and format. */
    public void func_181668_a(int mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertexCount = 0;
        Arrays.fill(current, 0);
    }

    /** Position of the current vertex. */
    public BufferBuilder func_181662_b(double x, double y, double z) {
        current[0] = x;
        current[1] = y;
        current[2] = z;
        return this;
    }

    /** Texture coordinates of the current vertex. */
    public BufferBuilder func_187315_a(double u, double v) {
        current[3] = u;
        current[4] = v;
        return this;
    }

    /** Colour of the current vertex, each part 0..255. */
    public BufferBuilder func_181669_b(int red, int green, int blue, int alpha) {
        current[5] = red / 255.0;
        current[6] = green / 255.0;
        current[7] = blue / 255.0;
        current[8] = alpha / 255.0;
        return this;
    }

    /** Ends the current vertex. */
    public void func_181675_d() {
        if ((vertexCount + 1) * STRIDE > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        System.arraycopy(current, 0, data, vertexCount * STRIDE, STRIDE);
        vertexCount++;
    }

    /** Draws the collected vertices in immediate mode and resets. */
    void draw() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        boolean tex = format.hasTexture();
        boolean color = format.hasColor();
        float[] savedColor = new float[4];
        if (color) GL11.glGetFloatv(GL11.GL_CURRENT_COLOR, savedColor);
        GL11.glBegin(mode);
        for (int i = 0; i < vertexCount; i++) {
            int o = i * STRIDE;
            if (tex) GL11.glTexCoord2d(data[o + 3], data[o + 4]);
            if (color) GL11.glColor4d(data[o + 5], data[o + 6], data[o + 7], data[o + 8]);
            GL11.glVertex3d(data[o], data[o + 1], data[o + 2]);
        }
        GL11.glEnd();
        // Vertex colours do not leak into the current colour afterwards.
        if (color) GL11.glColor4f(savedColor[0], savedColor[1], savedColor[2], savedColor[3]);
        vertexCount = 0;
    }
}

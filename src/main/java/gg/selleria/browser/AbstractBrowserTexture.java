/*
 * Owns one OpenGL 2D texture name for a browser view. initialize creates it with a 1x1 placeholder
 * texel, getTextureId exposes the current name, and cleanup deletes it and resets the field to 0,
 * which subclasses read as "no texture yet".
 */
package gg.selleria.browser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

abstract class AbstractBrowserTexture implements BrowserTexture {
    private final boolean transparent;
    protected int textureId;

    AbstractBrowserTexture(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public void initialize() {
        textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // The buffer is direct because LWJGL hands GL a native pointer. Its four bytes fill the
        // single BGRA texel, so the texture is complete and samples a defined color before any
        // frame is uploaded.
        ByteBuffer clear = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
        clear.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0x33);
        clear.flip();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 1, 1, 0, GL12.GL_BGRA,
                GL12.GL_UNSIGNED_INT_8_8_8_8_REV, clear);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    @Override
    public void cleanup() {
        if (textureId != 0) {
            GL11.glDeleteTextures(textureId);
            textureId = 0;
        }
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    @Override
    public boolean isTransparent() {
        return transparent;
    }
}

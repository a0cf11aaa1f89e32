// Stand-in for the host (Minecraft 1.12.2), not part of the mod.
package net.minecraft.client.shader;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/** A GL framebuffer object with an RGBA colour texture and an optional depth renderbuffer. */
public class Framebuffer {

    /** Size in pixels. */
    public int field_147622_a;
    public int field_147620_b;
    /** Size of the colour texture (the same as the size). */
    public int field_147621_c;
    public int field_147618_d;
    /** The colour texture. */
    public int field_147617_g = -1;

    private int fbo = -1;
    private int depthBuffer = -1;

    public Framebuffer(int width, int height, boolean useDepth) {
        field_147622_a = field_147621_c = width;
        field_147620_b = field_147618_d = height;
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);

        field_147617_g = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, field_147617_g);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, field_147617_g, 0);
        if (useDepth) {
            depthBuffer = GL30.glGenRenderbuffers();
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthBuffer);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, width, height);
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, 0);
            GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depthBuffer);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
            func_147608_a();
            throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        GL11.glClearColor(0f, 0f, 0f, 0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (useDepth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
    }

    /** Sets the colour texture's min and mag filter (e.g. GL_LINEAR, GL_NEAREST). */
    public void func_147607_a(int filter) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, field_147617_g);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /** Deletes the GL objects. */
    public void func_147608_a() {
        if (depthBuffer > -1) {
            GL30.glDeleteRenderbuffers(depthBuffer);
            depthBuffer = -1;
        }
        if (field_147617_g > -1) {
            GL11.glDeleteTextures(field_147617_g);
            field_147617_g = -1;
        }
        if (fbo > -1) {
            GL30.glDeleteFramebuffers(fbo);
            fbo = -1;
        }
    }

    /** Binds this framebuffer for drawing, optionally setting the viewport to its size. */
    public void func_147610_a(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        if (setViewport) GL11.glViewport(0, 0, field_147622_a, field_147620_b);
    }

    /** Binds the window's framebuffer again. */
    public void func_147609_e() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** Copies the colour contents to the window's framebuffer, stretched to the given size. */
    public void blitToScreen(int width, int height) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, field_147622_a, field_147620_b, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}

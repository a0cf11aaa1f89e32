/*
 * Checks how BrowserRenderer turns CPU frames and their dirty rectangles into its GL texture, how
 * a Probe's onPaint filters frames, and that close frees the texture. Frames are solid colours
 * named by letters. picture reads the texture back as those letters, row by row, so each test
 * compares strings. All GL reads run inside Game.onClient, and each BrowserRenderer is cleaned up
 * in finally.
 */
package gg.selleria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** CPU frames into the GL texture, and the browser's close (jobs 15, 18). */
class BrowserRendererTest {

    /** Colours of the test frames by the letter that stands for them in a picture. */
    private static final String LETTERS = "ABCDEFG";
    /**
     * Seven distinct opaque colours, each at the same index as its letter in LETTERS, so picture's
     * lookup finds at most one.
     */
    private static final int[] COLOURS = {0xFF102030, 0xFFC03020, 0xFF20C040, 0xFF4020C0, 0xFFC0C020, 0xFF20C0C0, 0xFFC020C0};

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    /** A w x h BGRA frame of the colour named by the letter. */
    private static ByteBuffer frame(int w, int h, char letter) {
        // Native order with putInt stores each colour as the very int that picture reads back, so
        // frames and texels compare directly; flip readies the buffer for reading from position 0.
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < w * h; i++) buffer.putInt(COLOURS[LETTERS.indexOf(letter)]);
        return buffer.flip();
    }

    private static Rectangle[] rects(int... xywh) {
        // Takes the ints four at a time as x, y, width, height. rects(-2, -2, 3, 3, 2, 2, 1, 1)
        // yields two rectangles, and integer division drops a trailing group shorter than four.
        Rectangle[] rects = new Rectangle[xywh.length / 4];
        for (int i = 0; i < rects.length; i++) rects[i] = new Rectangle(xywh[4 * i], xywh[4 * i + 1], xywh[4 * i + 2], xywh[4 * i + 3]);
        return rects;
    }

    /** The texture's rows from the top, one letter per texel ('.' for the placeholder, '?' for anything else). */
    private static String picture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Reads the size of level 0, so the read covers the whole texture at whatever size it was
        // last allocated.
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        IntBuffer texels = BufferUtils.createIntBuffer(w * h);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, texels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        StringBuilder picture = new StringBuilder();
        for (int i = 0; i < w * h; i++) {
            // Puts a '/' before each row after the first: the 16 texels of a 4-wide texture give
            // AAAA/ABBA/ABBA/AAAA.
            if (i > 0 && i % w == 0) picture.append('/');
            int texel = texels.get(i);
            int index = -1;
            for (int c = 0; c < COLOURS.length; c++) if (COLOURS[c] == texel) index = c;
            // A texel equal to 0x33000000 prints as '.', the value the texture holds before any
            // frame arrives.
            picture.append(texel == 0x33000000 ? '.' : index < 0 ? '?' : LETTERS.charAt(index));
        }
        return picture.toString();
    }

    @Test
    void unchangedSizeUploadsTheDirtyRectangleOtherSizesReallocate() throws Exception {
        List<String> pictures = Game.onClient(() -> {
            BrowserRenderer renderer = new BrowserRenderer(false);
            renderer.initialize();
            List<String> p = new ArrayList<>();
            try {
                renderer.bufferPaint(frame(4, 4, 'A'), 4, 4, rects(0, 0, 4, 4));
                renderer.uploadIfDirty();
                // Same 4x4 size, so only the 2x2 dirty square at 1,1 is uploaded and the border
                // keeps A.
                renderer.bufferPaint(frame(4, 4, 'B'), 4, 4, rects(1, 1, 2, 2));
                renderer.uploadIfDirty();
                p.add(picture(renderer.getTextureId()));
                // A 3x2 frame reallocates the texture and fills it whole despite its 1x1 dirty
                // rectangle; the second upload has nothing pending and leaves CCC/CCC.
                renderer.bufferPaint(frame(3, 2, 'C'), 3, 2, rects(0, 0, 1, 1));
                renderer.uploadIfDirty();
                renderer.uploadIfDirty();
                p.add(picture(renderer.getTextureId()));
            } finally {
                renderer.cleanup();
            }
            return p;
        });
        assertEquals(List.of("AAAA/ABBA/ABBA/AAAA", "CCC/CCC"), pictures);
    }

    @Test
    void dirtyRectanglesAreUnitedClampedAndMergedWithAnUnconsumedFrame() throws Exception {
        List<String> pictures = Game.onClient(() -> {
            BrowserRenderer renderer = new BrowserRenderer(false);
            renderer.initialize();
            List<String> p = new ArrayList<>();
            try {
                renderer.bufferPaint(frame(6, 6, 'A'), 6, 6, rects(0, 0, 6, 6));
                renderer.uploadIfDirty();
                // Two rectangles, one reaching out of the frame: their bounding box, clamped.
                renderer.bufferPaint(frame(6, 6, 'B'), 6, 6, rects(-2, -2, 3, 3, 2, 2, 1, 1));
                renderer.uploadIfDirty();
                // The union spans -2 to 3 on each axis, clamped to 0 to 3, so only the top-left
                // 3x3 becomes B.
                p.add(picture(renderer.getTextureId()));
                // A frame painted over one not yet uploaded keeps the older frame's dirty area too.
                renderer.bufferPaint(frame(6, 6, 'C'), 6, 6, rects(3, 3, 1, 1));
                // C's 3,3,1,1 and D's 5,5,1,1 unite to 3 to 6 on each axis, uploaded from D's
                // buffer: the lower-right block is D and no C texel shows.
                renderer.bufferPaint(frame(6, 6, 'D'), 6, 6, rects(5, 5, 1, 1));
                renderer.uploadIfDirty();
                p.add(picture(renderer.getTextureId()));
                // ... unless the older frame had another size: then the whole frame is dirty.
                renderer.bufferPaint(frame(3, 3, 'E'), 3, 3, rects(0, 0, 1, 1));
                renderer.bufferPaint(frame(6, 6, 'F'), 6, 6, rects(0, 0, 1, 1));
                renderer.uploadIfDirty();
                p.add(picture(renderer.getTextureId()));
                // An empty rectangle also makes the whole frame dirty.
                renderer.bufferPaint(frame(6, 6, 'G'), 6, 6, rects(2, 2, 0, 3));
                renderer.uploadIfDirty();
                p.add(picture(renderer.getTextureId()));
            } finally {
                renderer.cleanup();
            }
            return p;
        });
        assertEquals(List.of(
                "BBBAAA/BBBAAA/BBBAAA/AAAAAA/AAAAAA/AAAAAA",
                "BBBAAA/BBBAAA/BBBAAA/AAADDD/AAADDD/AAADDD",
                "FFFFFF/FFFFFF/FFFFFF/FFFFFF/FFFFFF/FFFFFF",
                "GGGGGG/GGGGGG/GGGGGG/GGGGGG/GGGGGG/GGGGGG"), pictures);
    }

    @Test
    void popupFramesAndEmptyDirtyListsAreIgnored() throws Exception {
        // Built on the client thread without createImmediately, so only onPaint's own handling
        // runs.
        BrowserInputTest.Probe probe = Game.onClient(() -> new BrowserInputTest.Probe("about:blank"));
        try {
            List<String> pictures = Game.onClient(() -> {
                // A popup frame and a frame with an empty dirty list must both be dropped, leaving
                // the texture that picture shows as '.'.
                probe.onPaint(probe, true, rects(0, 0, 2, 2), frame(2, 2, 'A'), 2, 2);
                probe.onPaint(probe, false, new Rectangle[0], frame(2, 2, 'B'), 2, 2);
                probe.uploadIfDirty();
                String ignored = picture(probe.getTextureId());
                probe.onPaint(probe, false, rects(0, 0, 2, 2), frame(2, 2, 'C'), 2, 2);
                probe.uploadIfDirty();
                return List.of(ignored, picture(probe.getTextureId()));
            });
            assertEquals(List.of(".", "CC/CC"), pictures);
        } finally {
            probe.close();
        }
    }

    @Test
    void closeFreesTheTextureOnTheMainThreadAndClosesTheCefBrowser() throws Exception {
        BrowserInputTest.Probe probe = BrowserInputTest.Probe.live("about:blank");
        int texture = probe.getTextureId();
        // GL queries must run on the thread holding the context, so each existence check goes
        // through Game.onClient.
        assertTrue(Game.onClient(() -> GL11.glIsTexture(texture)));
        probe.close();
        // First waits, with a limit of 10, for the CEF browser to report closed, then for the
        // texture name to stop being a texture.
        Game.waitFor(probe::closed, 10);
        Game.waitFor(() -> {
            try {
                return !Game.onClient(() -> GL11.glIsTexture(texture));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5);
    }
}

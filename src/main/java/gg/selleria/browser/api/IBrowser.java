package gg.selleria.browser.api;

/**
 * A single offscreen browser instance.
 * Created by {@link IBrowserFactory#createBrowser}.
 */
public interface IBrowser {

    /** Resize the browser viewport. */
    void resize(int pixelWidth, int pixelHeight);

    /** Navigate to a URL. */
    void loadURL(String url);

    /** Destroy the browser and free its resources. */
    void close();

    // -------------------------------------------------------------------------
    // Input forwarding
    // -------------------------------------------------------------------------

    void sendKeyPress(int keyCode, long scanCode, int modifiers, char typedChar);

    /**
     * The scan code comes from BrowserScreen as the same value as the key code.
     */
    void sendKeyRelease(int keyCode, long scanCode, int modifiers);

    /**
     * BrowserScreen sends this after sendKeyPress, and only for non-zero characters.
     */
    void sendKeyTyped(char typedChar, int modifiers);

    /**
     * x and y are in display pixels, origin top-left.
     */
    void sendMouseMove(int x, int y);

    /**
     * The button index is passed through unchanged from the screen's mouse handler.
     */
    void sendMousePress(int x, int y, int button);

    void sendMouseRelease(int x, int y, int button);

    /**
     * The amount is the raw wheel delta times 10, at display-pixel coordinates.
     */
    void sendMouseWheel(int x, int y, double amount, int modifiers);

    // -------------------------------------------------------------------------
    // Texture access
    // -------------------------------------------------------------------------

    /** OpenGL texture ID holding the latest rendered frame, or 0. */
    int getTextureId();

    /**
     * Called once per {@code drawScreen}. Uploads the latest frame to the
     * texture if a new one arrived since the last draw.
     */
    void uploadIfDirty();

    // -------------------------------------------------------------------------
    // Optional
    // -------------------------------------------------------------------------

    /**
     * Open the DevTools inspector for this browser.
     */
    void openDevTools();
}

package org.cef.browser;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.cef.CefBrowserSettings;
import org.cef.CefClient;
import org.cef.callback.CefDragData;
import org.cef.handler.CefAcceleratedPaintInfo;
import org.cef.handler.CefRenderHandler;
import org.cef.handler.CefScreenInfo;

/**
 * Windowless CEF browser with no AWT canvas of its own. It lives in JCEF's package because
 * {@link CefBrowser_N} is package-private. It is its own render handler: frames and screen info go
 * to the protected hooks, and input arrives through the bridge methods.
 */
public abstract class CefBrowserOsrBridge extends CefBrowser_N implements CefRenderHandler {

    private final boolean transparent;
    /** The view size CEF asks for, in DIP. 1x1 until the first resize, as CEF rejects 0x0. */
    private final Rectangle viewRect = new Rectangle(0, 0, 1, 1);
    /** Never shown; CefClient's focus handling asks for a component. */
    private final Component uiComponent = new Canvas();
    private final CopyOnWriteArrayList<Consumer<CefPaintEvent>> paintListeners = new CopyOnWriteArrayList<>();
    /**
     * CefClient.onGotFocus calls setFocus(true), whose native call raises onGotFocus again on the
     * same thread; this flag stops that re-entry.
     */
    private boolean settingFocus;

    protected CefBrowserOsrBridge(CefClient client, String url, boolean transparent, CefBrowserSettings settings) {
        super(client, url, null, null, null, settings);
        this.transparent = transparent;
    }

    protected abstract void handlePaint(CefBrowser browser, boolean popup, Rectangle[] dirtyRects,
            ByteBuffer buffer, int width, int height);

    protected abstract void handleAcceleratedPaint(CefBrowser browser, boolean popup, Rectangle[] dirtyRects,
            CefAcceleratedPaintInfo info);

    protected abstract boolean handleGetScreenInfo(CefBrowser browser, CefScreenInfo screenInfo);

    /** Creates the native windowless browser; creation completes asynchronously. */
    @Override
    public void createImmediately() {
        createBrowser(getClient(), 0, getUrl(), true, transparent, null, getRequestContext());
    }

    protected void bridgeWasResized(int width, int height) {
        viewRect.setSize(width, height);
        wasResized(width, height);
    }

    protected void bridgeSendKeyEvent(KeyEvent e) {
        sendKeyEvent(e);
    }

    protected void bridgeSendMouseEvent(MouseEvent e) {
        sendMouseEvent(e);
    }

    protected void bridgeSendMouseWheelEvent(MouseWheelEvent e) {
        sendMouseWheelEvent(e);
    }

    @Override
    public void setFocus(boolean enable) {
        if (settingFocus) return;
        settingFocus = true;
        try {
            super.setFocus(enable);
        } finally {
            settingFocus = false;
        }
    }

    @Override
    public Component getUIComponent() {
        return uiComponent;
    }

    @Override
    public CefRenderHandler getRenderHandler() {
        return this;
    }

    @Override
    protected CefBrowser_N createDevToolsBrowser(CefClient client, String url, CefRequestContext context,
            CefBrowser_N parent, Point inspectAt) {
        throw new UnsupportedOperationException("DevTools are served on the remote debugging port");
    }

    /** Frames go to the mod's texture, not to an AWT component, so there is nothing to grab here. */
    @Override
    public CompletableFuture<BufferedImage> createScreenshot(boolean nativeResolution) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("no canvas to capture"));
    }

    // ── CefRenderHandler ────────────────────────────────────────────────

    @Override
    public Rectangle getViewRect(CefBrowser browser) {
        return viewRect;
    }

    @Override
    public boolean getScreenInfo(CefBrowser browser, CefScreenInfo screenInfo) {
        screenInfo.Set(1.0, 32, 8, false, viewRect.getBounds(), viewRect.getBounds());
        return handleGetScreenInfo(browser, screenInfo);
    }

    @Override
    public Point getScreenPoint(CefBrowser browser, Point viewPoint) {
        return new Point(viewPoint);
    }

    @Override
    public void onPopupShow(CefBrowser browser, boolean show) {
    }

    @Override
    public void onPopupSize(CefBrowser browser, Rectangle size) {
    }

    @Override
    public void onPaint(CefBrowser browser, boolean popup, Rectangle[] dirtyRects, ByteBuffer buffer,
            int width, int height) {
        handlePaint(browser, popup, dirtyRects, buffer, width, height);
        if (!paintListeners.isEmpty()) {
            CefPaintEvent event = new CefPaintEvent(browser, popup, dirtyRects, buffer, width, height);
            paintListeners.forEach(l -> l.accept(event));
        }
    }

    /** Called by a JCEF build with shared textures when a frame is ready on the GPU. */
    public void onAcceleratedPaint(CefBrowser browser, boolean popup, Rectangle[] dirtyRects,
            CefAcceleratedPaintInfo info) {
        handleAcceleratedPaint(browser, popup, dirtyRects, info);
    }

    @Override
    public void addOnPaintListener(Consumer<CefPaintEvent> listener) {
        paintListeners.add(listener);
    }

    @Override
    public void setOnPaintListener(Consumer<CefPaintEvent> listener) {
        paintListeners.clear();
        paintListeners.add(listener);
    }

    @Override
    public void removeOnPaintListener(Consumer<CefPaintEvent> listener) {
        paintListeners.remove(listener);
    }

    @Override
    public boolean onCursorChange(CefBrowser browser, int cursorType) {
        return true;
    }

    /** Dragging out of the page is not supported; false makes CEF cancel the drag. */
    @Override
    public boolean startDragging(CefBrowser browser, CefDragData dragData, int mask, int x, int y) {
        return false;
    }

    @Override
    public void updateDragCursor(CefBrowser browser, int operation) {
    }
}

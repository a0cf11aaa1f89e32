package gg.selleria.browser.api;

/**
 * Entry point of the browser api.
 *
 * <pre>{@code
 * IBrowserFactory factory = IBrowserFactory.getInstance();
 * if (factory != null && factory.isInitialized()) { ... }
 * }</pre>
 */
public interface IBrowserFactory {

    /**
     * Create a new browser instance pointing at {@code url}.
     *
     * @param url the URL to load
     * @param pixelWidth initial viewport width in physical pixels
     * @param pixelHeight initial viewport height in physical pixels
     * @return the new {@link IBrowser}
     */
    IBrowser createBrowser(String url, int pixelWidth, int pixelHeight);

    /**
     * {@code true} once the browser backend has finished initializing.
     */
    boolean isInitialized();

    /**
     * Performs pending browser message-loop work.
     */
    void doMessageLoopWork();

    // -------------------------------------------------------------------------
    // Singleton access
    // -------------------------------------------------------------------------

    /**
     * @return The live {@link IBrowserFactory} instance, or {@code null} if the
     *         factory has not been set yet.
     */
    static IBrowserFactory getInstance() {
        // Null until set. Callers also check isInitialized() before creating browsers, as
        // BrowserScreen does.
        return BrowserFactoryHolder.INSTANCE;
    }

    /** Internal use only. */
    static void setInstance(IBrowserFactory factory) {
        // Passing null clears the factory, so getInstance() returns null and new screens create no
        // browser.
        BrowserFactoryHolder.INSTANCE = factory;
    }
}

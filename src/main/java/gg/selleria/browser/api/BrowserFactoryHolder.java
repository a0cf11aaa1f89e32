package gg.selleria.browser.api;

/** Internal: stores the singleton factory instance. */
public final class BrowserFactoryHolder {
    /**
     * Null until setInstance is called. volatile makes a value set on one thread visible to
     * readers on others.
     */
    static volatile IBrowserFactory INSTANCE;
    private BrowserFactoryHolder() {}
}

package examplemod;

import gg.selleria.browser.api.BrowserScreen;
import gg.selleria.browser.api.IQueryCallback;

/** Example of another mod's screen: shows one URL and answers the page's "time" query itself. */
public class ExampleScreen extends BrowserScreen {

    private final String url;

    public ExampleScreen(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    protected boolean onQuery(String type, String payload, IQueryCallback callback) {
        if (!"time".equals(type)) return false;
        callback.success(String.valueOf(System.currentTimeMillis()));
        return true;
    }
}

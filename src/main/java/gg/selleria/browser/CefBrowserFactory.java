/*
 * Thin adapter that forwards each IBrowserFactory call to the static CefLifecycle methods;
 * createBrowser always passes false as the second argument.
 */
package gg.selleria.browser;

import gg.selleria.browser.api.IBrowser;
import gg.selleria.browser.api.IBrowserFactory;

// implementation of {@link IBrowserFactory} backed by a JCEF/CEF browser instance.
public final class CefBrowserFactory implements IBrowserFactory {

  @Override
  public IBrowser createBrowser(String url, int width, int height) {
    return CefLifecycle.createBrowser(url, false, width, height);
  }

  @Override
  public boolean isInitialized() {
    return CefLifecycle.isInitialized();
  }

  @Override
  public void doMessageLoopWork() {
    CefLifecycle.doMessageLoopWork();
  }
}

package gg.selleria.browser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.selleria.browser.api.BrowserScreen;
import gg.selleria.browser.api.IQueryCallback;

import java.net.URI;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.util.text.ITextComponent;

import org.apache.logging.log4j.Logger;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

/**
 * receives JCEF {@code cefQuery} messages and routes them by their {@code type}.
 *
 * <p>a message is handled either by this mod itself ({@code openUrl}, {@code chatMessage}) or is
 * offered to the screen handlers through {@link BrowserScreen#dispatchQuery}. queries from origins
 * outside the allowed domains, and oversized queries, are refused.
 */
public final class BrowserMessageHandler extends CefMessageRouterHandlerAdapter {

  private static final Logger LOG = BrowserMod.LOG;
  /**
   * Each entry must start with a dot. The dot-less remainder matches the bare domain, and the
   * dotted form matches subdomains only, so a host like "xportal.example" is refused.
   */
  private static final String[] ALLOWED_DOMAINS =
      new String[] { ".portal.example", ".unitpay.ru" };
  private static final int MAX_REQUEST_LENGTH = 4096;
  /** Stable identifier for incoming chat-message components so they can be replaced later. */
  private static final int CHAT_LINE_ID = 11594261;

  @Override
  public boolean onQuery(
      CefBrowser browser,
      CefFrame frame,
      long queryId,
      String request,
      boolean persistent,
      CefQueryCallback callback) {
    // validate the sending origin
    String url = frame.getURL();
    // The origin is checked before any parsing, so refused pages never reach the JSON parser or
    // the handlers.
    if (!isAllowedOrigin(url)) {
      LOG.warn("Blocked cefQuery from unauthorized origin: {}", url);
      callback.failure(403, "Forbidden");
      return true;
    }

    // The limit counts string characters, not encoded bytes.
    if (request.length() > MAX_REQUEST_LENGTH) {
      LOG.warn("Blocked oversized cefQuery ({} bytes)", request.length());
      callback.failure(413, "Request too large");
      return true;
    }

    try {
      JsonObject json = JsonParser.parseString(request).getAsJsonObject();
      // A body that is not an object, or that lacks "type", throws here and is answered with 500
      // by the catch below.
      String type = json.get("type").getAsString();

      switch (type) {
        case "chatMessage":
          handleChatMessage(json, callback);
          break;
        case "openUrl":
          handleOpenUrl(json, callback);
          break;
        default:
          // Any other type is offered to the screen handlers.
          handleScreenQuery(type, request, callback);
          break;
      }
      // Every path returns true after answering the callback, so no other router handler sees the
      // query.
      return true;
    } catch (Exception e) {
      LOG.error("Failed to process cefQuery: {}", request, e);
      callback.failure(500, "Internal error: " + e.getMessage());
      return true;
    }
  }

  /**
   * Offers a message to the screen handlers via {@link BrowserScreen#dispatchQuery}.
   *
   * <p>Runs on the main thread. A handler that throws still answers the query with an error, and a
   * type no handler accepts is answered with 404.
   */
  private void handleScreenQuery(
      final String type, final String request, final CefQueryCallback callback) {
    // This is queued onto the client main thread, so the callback is answered later from that
    // thread rather than during onQuery.
    Minecraft.func_71410_x().func_152344_a(
        () -> {
          IQueryCallback reply =
              new IQueryCallback() {
                @Override
                public void success(String response) {
                  callback.success(response);
                }

                @Override
                public void failure(int errorCode, String errorMessage) {
                  callback.failure(errorCode, errorMessage);
                }
              };
          try {
            // True means a handler accepted the query and answers it through reply.
            if (BrowserScreen.dispatchQuery(type, request, reply)) {
              return;
            }
          } catch (Exception e) {
            LOG.error("Screen handler failed for cefQuery type {}", type, e);
            callback.failure(500, "Screen handler error: " + e.getMessage());
            return;
          }
          LOG.warn("Unknown cefQuery type: {}", type);
          callback.failure(404, "Unknown message type: " + type);
        });
  }

  /**
   * Validates that the request originates from one of the allowed domains or their subdomains.
   */
  private static boolean isAllowedOrigin(String url) {
    if (url == null) {
      return false;
    }
    try {
      String host = new URI(url).getHost();
      if (host == null) {
        return false;
      }
      host = host.toLowerCase(Locale.ROOT);
      for (final String suffix : ALLOWED_DOMAINS) {
        final String bare = suffix.substring(1);
        // equals admits the bare domain, and the dotted suffix forces a label boundary for
        // subdomains.
        if (host.equals(bare) || host.endsWith(suffix)) {
          return true;
        }
      }
    } catch (Exception e) {
      // Malformed URL
    }
    // A null URL, a URL without a host (such as "about:blank") and an unparsable URL are all
    // refused.
    return false;
  }

  private void handleChatMessage(JsonObject json, CefQueryCallback callback) {
    JsonElement jsonText = json.get("json");
    if (jsonText == null || jsonText.isJsonNull()) {
      callback.failure(400, "Missing 'json' field");
      return;
    }
    // A string value is used as its content. An object or array is re-serialised to JSON text.
    final String rawJson = jsonText.isJsonPrimitive() ? jsonText.getAsString() : jsonText.toString();

    Minecraft.func_71410_x().func_152344_a(() -> {
      try {
        ITextComponent component = ITextComponent.Serializer.func_150699_a(rawJson);
        Minecraft.func_71410_x().field_71456_v.func_146158_b().func_146234_a(component, CHAT_LINE_ID);
        callback.success("ok");
      } catch (Exception e) {
        LOG.error("Failed to display chat message: {}", rawJson, e);
        callback.failure(500, "Failed to display: " + e.getMessage());
      }
    });
  }

  private void handleOpenUrl(JsonObject json, CefQueryCallback callback) {
    JsonElement urlElement = json.get("url");
    if (urlElement == null || urlElement.isJsonNull()) {
      callback.failure(400, "Missing 'url' field");
      return;
    }

    String targetUrl = urlElement.getAsString();
    if (!targetUrl.startsWith("https://") && !targetUrl.startsWith("http://")) {
      callback.failure(400, "URL must use http or https scheme");
      return;
    }

    PlatformUtil.openInSystemBrowser(targetUrl);
    // Success is reported as soon as the open call returns.
    callback.success("ok");
  }
}

/*
 * Runs pages in the embedded browser against a running client and checks how their cefQuery
 * messages are routed: which origins may send, size and field checks, error codes, chat and URL
 * handling, and popup diversion. Most pages report back through the report() function from
 * Game.REPORT_SCRIPT into the reports queue of the open Screen, which replies() reads. Pages on
 * made-up HTTPS hosts instead request a /reply URL, which the handler from serve() adds to
 * REPLIES. Game.start runs once before all tests and Game.close after each one.
 */
package gg.selleria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import gg.selleria.browser.api.IBrowser;
import gg.selleria.browser.api.IBrowserFactory;
import gg.selleria.browser.api.IQueryCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageMessagingTest {

    /** ask(tag, request[, then]) sends a query and reports "tag=<reply>" or "tag=<code> <message>". */
    private static final String ASK = Game.REPORT_SCRIPT + """
            <script>function ask(tag, req, then) { window.cefQuery({
              request: typeof req === 'string' ? req : JSON.stringify(req),
              onSuccess: function(r) { report(tag + '=' + r); if (then) then(); },
              onFailure: function(c, m) { report(tag + '=' + c + ' ' + m); } }); }</script>""";
    /** Pages on other hosts answer by requesting /reply?<code or ok> from their own host. */
    private static final String ANSWER = """
            <script>window.cefQuery({request: JSON.stringify({type: 'chatMessage', json: '"from ' + location.host + '"'}),
              onSuccess: function() { new Image().src = R + '?ok'; },
              onFailure: function(c) { new Image().src = R + '?' + c; } });</script>""";
    /**
     * Filled by the scheme handlers that serve() registers and drained only by the origin test;
     * being static, it is shared by every test.
     */
    private static final BlockingQueue<String> REPLIES = new LinkedBlockingQueue<>();

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    @AfterEach
    void closeScreen() throws Exception {
        Game.close();
    }

    @Test
    void allowedPageShowsChatOpensUrlAndReachesScreenOnMainThread() throws Exception {
        // chat2 is sent only after chat has succeeded, so the two chatMessages arrive in a known
        // order; the reply tagged chat is not awaited.
        Map<String, String> r = ask("""
                ask('chat', {type: 'chatMessage', json: '{"text":"Hello ","extra":[{"text":"world"}]}'},
                    function() { ask('chat2', {type: 'chatMessage', json: {text: 'Bye'}}); });
                ask('open', {type: 'openUrl', url: 'https://example.org/from-page'});
                ask('where', {type: 'where'});""", "chat2", "open", "where");
        assertEquals(Map.of("chat2", "ok", "open", "ok", "where", "main thread"), r);
        assertTrue(Game.logged("[CHAT] Hello world"));
        // The newest chat line must be the second message's text.
        assertEquals("Bye", chat().get(chat().size() - 1));
        assertFalse(chat().contains("Hello world"), "a second chatMessage replaces the first line");
        // openUrl answers ok, and the log shows the system browser was tried, even though opening
        // failed there.
        assertTrue(Game.logged("Failed to open URL in system browser: https://example.org/from-page"));
    }

    @Test
    void typeNoOpenScreenTakesGets404() throws Exception {
        // With a Screen open, an unknown type falls through Screen.onQuery to the base handler and
        // comes back as 404.
        assertEquals("404 Unknown message type: nobody", ask("ask('nf', {type: 'nobody'});", "nf").get("nf"));
        // With the screen closed, a bare browser has no reports queue, so its page reports the
        // failure code by sending a chatMessage, which this test then finds in the chat.
        Game.close();
        IBrowser browser = IBrowserFactory.getInstance().createBrowser(Game.page("no-screen", """
                <script>window.cefQuery({request: '{"type":"nobody"}', onSuccess: function() {},
                  onFailure: function(c) { window.cefQuery({request: JSON.stringify({type: 'chatMessage',
                    json: JSON.stringify({text: 'no screen ' + c})}), onSuccess: function() {}, onFailure: function() {}}); }});
                </script>"""), 320, 240);
        try {
            Game.waitFor(() -> chat().contains("no screen 404"), 20);
        } finally {
            browser.close();
        }
    }

    @Test
    void onlyPortalAndUnitpayOriginsAndTheirSubdomainsAreServed() throws Exception {
        // The two allowed hosts must be served; xportal.example and portal.example.evil.test only
        // share text with an allowed host, at the front or at the end, and must get 403, as must
        // an unrelated host.
        String[] hosts = {"portal.example", "pay.unitpay.ru", "xportal.example", "portal.example.evil.test", "other.example"};
        // The extra slot holds the page loaded from a file: URL.
        IBrowser[] browsers = new IBrowser[hosts.length + 1];
        File file = tmp.resolve("page.html").toFile();
        // The file page sends its answer to other.example/file, so the handler registered for
        // other.example records it as well.
        Files.writeString(file.toPath(), "<script>var R = 'https://other.example/file';</script>" + ANSWER);
        for (int i = 0; i < hosts.length; i++) {
            browsers[i] = IBrowserFactory.getInstance().createBrowser(serve(hosts[i]), 320, 240);
        }
        browsers[hosts.length] = IBrowserFactory.getInstance().createBrowser(file.toURI().toString(), 320, 240);
        try {
            Set<String> replies = new HashSet<>();
            // Waits until there is one distinct reply per browser, with up to 30 seconds for each;
            // a repeated reply does not count towards that number.
            while (replies.size() < browsers.length) {
                String reply = REPLIES.poll(30, TimeUnit.SECONDS);
                assertTrue(reply != null, "replies so far: " + replies);
                replies.add(reply);
            }
            assertEquals(Set.of("https://portal.example/reply?ok", "https://pay.unitpay.ru/reply?ok",
                    "https://xportal.example/reply?403", "https://portal.example.evil.test/reply?403",
                    "https://other.example/reply?403", "https://other.example/file?403"), replies);
            assertTrue(Game.logged("Blocked cefQuery from unauthorized origin: https://xportal.example/"));
            assertFalse(Game.logged("[CHAT] from xportal.example"));
        } finally {
            for (IBrowser b : browsers) b.close();
        }
    }

    @Test
    void requestsOver4096CharactersGet413() throws Exception {
        // sized(n) pads a report request to exactly n characters: head is 26 characters and tail
        // 2, so sized(4097) holds 4069 x's and sized(4096) holds 4068.
        Map<String, String> r = ask("""
                var head = '{"type":"report","value":"', tail = '"}';
                function sized(n) { return head + 'x'.repeat(n - head.length - tail.length) + tail; }
                ask('4097', sized(4097)); ask('4096', sized(4096));""", "4097", "4096");
        assertEquals(Map.of("4097", "413 Request too large", "4096", "ok"), r);
    }

    @Test
    void missingFieldsAndNonHttpUrlsGet400() throws Exception {
        // Covers a chatMessage with no json field, an openUrl with no url field, and an openUrl
        // whose URL has a file: scheme.
        Map<String, String> r = ask("""
                ask('json', {type: 'chatMessage'}); ask('url', {type: 'openUrl'});
                ask('scheme', {type: 'openUrl', url: 'file:///etc/passwd'});""", "json", "url", "scheme");
        assertEquals(Map.of("json", "400 Missing 'json' field", "url", "400 Missing 'url' field",
                "scheme", "400 URL must use http or https scheme"), r);
        // The rejected URL must not even appear in the log.
        assertFalse(Game.logged("file:///etc/passwd"));
    }

    @Test
    void badJsonBadChatComponentAndThrowingScreenGet500() throws Exception {
        // The three requests break in different places: truncated request JSON, a Screen that
        // throws, and a truncated chat component.
        Map<String, String> r = ask("""
                ask('syntax', '{"type":'); ask('boom', {type: 'boom'});
                ask('chat', {type: 'chatMessage', json: '{"text":'});""", "syntax", "boom", "chat");
        assertTrue(r.get("syntax").startsWith("500 Internal error: "), r.toString());
        assertEquals("500 Screen handler error: boom", r.get("boom"));
        assertTrue(r.get("chat").startsWith("500 Failed to display: "), r.toString());
    }

    /**
     * window.open and target=_blank links are diverted by the injected script (CEF cancels windowless
     * popups itself, so nothing else would open them); a middle-clicked link opens as a new tab.
     */
    @Test
    void popupsAndNewTabNavigationsGoToSystemBrowser() throws Exception {
        // The page waits until the injected popup interceptor has set its flag, then tries
        // window.open and a target=_blank click, and finally signals through the chat.
        IBrowser browser = IBrowserFactory.getInstance().createBrowser(Game.page("popups", """
                <body style="margin:0"><a href="https://example.org/new-tab" style="position:fixed;left:0;top:0;width:50%;height:100%">tab</a>
                <a target="_blank" href="https://example.org/popup-link" style="position:fixed;right:0"><b id="b">popup</b></a>
                <script>var t = setInterval(function() { if (!window.__borealisPopupInterceptInstalled) return;
                  clearInterval(t); window.open('https://example.org/popup-open'); document.getElementById('b').click();
                  window.cefQuery({request: JSON.stringify({type: 'chatMessage', json: {text: 'popups tried'}}),
                    onSuccess: function() {}, onFailure: function() {}}); }, 50);</script>"""), 400, 300);
        try {
            Game.waitFor(() -> chat().contains("popups tried"), 20);
            // (100, 150) lies on the first link, which covers the left half of the 400-pixel-wide
            // page; button 2 is the middle button.
            browser.sendMouseMove(100, 150);
            browser.sendMousePress(100, 150, 2);
            // The short pause keeps the press and the release from arriving together.
            Thread.sleep(50);
            browser.sendMouseRelease(100, 150, 2);
            // All three diverted URLs must show up as attempts to open the system browser.
            Game.waitFor(() -> Stream.of("popup-open", "popup-link", "new-tab")
                    .allMatch(p -> Game.logged("Failed to open URL in system browser: https://example.org/" + p)), 10);
        } finally {
            browser.close();
        }
    }

    /** Opens a Screen on a page running the script after ASK and waits for the replies tagged. */
    private static Map<String, String> ask(String script, String... tags) throws Exception {
        // The page name comes from the script's hash, so a different script gets a different page.
        Screen screen = new Screen(Game.page("ask" + script.hashCode(), ASK + "<script>" + script + "</script>"));
        Game.open(screen);
        return replies(screen, tags);
    }

    private static Map<String, String> replies(Screen screen, String... tags) throws InterruptedException {
        Map<String, String> replies = new HashMap<>();
        // One 20-second deadline covers all tags; once it has passed, the remaining time is
        // negative, poll returns null at once and the assertion fails.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!replies.keySet().containsAll(Set.of(tags))) {
            String payload = screen.reports.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertTrue(payload != null, "replies so far: " + replies);
            // Each report is a JSON object whose value field holds the "tag=reply" text.
            String value = JsonParser.parseString(payload).getAsJsonObject().get("value").getAsString();
            int eq = value.indexOf('=');
            // Reports with no '=' or with an empty tag are skipped, such as the 4096-character
            // report, whose value holds only x's.
            if (eq > 0) replies.put(value.substring(0, eq), value.substring(eq + 1));
        }
        // Drops replies to tags the caller did not ask for, such as chat in the first test.
        replies.keySet().retainAll(Set.of(tags));
        return replies;
    }

    private static List<String> chat() {
        return Minecraft.func_71410_x().field_71456_v.func_146158_b().getLines();
    }

    /** Serves ANSWER at https://host/ and records the host's other requests as replies. */
    private static String serve(String host) {
        String root = "https://" + host + "/";
        byte[] page = ("<script>var R = '/reply';</script>" + ANSWER).getBytes(StandardCharsets.UTF_8);
        // Requests with a query string are the pages' answers: they are recorded and get no
        // handler; any other request gets the ANSWER page.
        CefLifecycle.getCefApp().registerSchemeHandlerFactory("https", host, (b, f, s, request) -> {
            if (request.getURL().contains("?")) {
                REPLIES.add(request.getURL());
                return null;
            }
            return new CefResourceHandlerAdapter() {
                // A new adapter is made for each request, so each response starts again at byte 0.
                private int offset;

                @Override
                public boolean processRequest(CefRequest request, CefCallback callback) {
                    // The page bytes are already in memory, so the request can continue at once.
                    callback.Continue();
                    return true;
                }

                @Override
                public void getResponseHeaders(CefResponse response, IntRef length, StringRef redirectUrl) {
                    response.setMimeType("text/html");
                    response.setStatus(200);
                    length.set(page.length);
                }

                @Override
                public boolean readResponse(byte[] out, int max, IntRef read, CefCallback callback) {
                    // Returning false once all bytes are sent ends the response; otherwise each
                    // call copies up to max bytes and moves offset on.
                    if (offset >= page.length) return false;
                    int n = Math.min(max, page.length - offset);
                    System.arraycopy(page, offset, out, 0, n);
                    offset += n;
                    read.set(n);
                    return true;
                }
            };
        });
        return root;
    }

    /** The screen of another mod: answers "where" with its thread, throws on "boom". */
    static final class Screen extends Game.Screen {
        Screen(String url) {
            super(url);
        }

        @Override
        protected boolean onQuery(String type, String payload, IQueryCallback callback) {
            // Throws before delegating, so the error reaches the caller as "500 Screen handler
            // error: boom".
            if (type.equals("boom")) throw new IllegalStateException("boom");
            if (!type.equals("where")) return super.onQuery(type, payload, callback);
            // Answers with the current thread's name unless this runs on the client thread, which
            // lets the test check the thread the screen is called on.
            callback.success(Minecraft.func_71410_x().func_152345_ab() ? "main thread" : Thread.currentThread().getName());
            return true;
        }
    }
}

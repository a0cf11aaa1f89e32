package gg.selleria.browser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.selleria.browser.api.BrowserScreen;
import gg.selleria.browser.api.IBrowserFactory;
import gg.selleria.browser.api.IQueryCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.friwi.jcefmaven.EnumPlatform;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefResponse;
import org.junit.jupiter.api.Assumptions;
import org.lwjgl.opengl.GL11;

/**
 * The game as the tests meet it: the stand-in client started once per run with BrowserMod in
 * game directory run/, on real CEF with natives fetched by ExtractNatives, pages served for
 * https://app.portal.example/ by a scheme handler, and every log line kept.
 */
final class Game {

    static final String ORIGIN = "https://app.portal.example/";
    static final File GAME_DIR = new File("run");
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final Map<String, String> PAGES = new ConcurrentHashMap<>();
    private static Minecraft mc;

    private Game() {
    }

    /** Starts the game once (fetching the natives first if needed) and waits for the factory. */
    static synchronized Minecraft start() throws Exception {
        if (mc != null) return mc;
        // Not through PlatformUtil: it must not load before preInit has set the mod's logger.
        String platform = EnumPlatform.getCurrentPlatform().getIdentifier().replace("macosx", "macos").replace('-', '/');
        File natives = new File(GAME_DIR, "browser/" + platform);
        if (!new File(natives, "install.lock").exists()) {
            ExtractNatives.main(new String[] { new File(GAME_DIR, "browser").getPath() });
        }
        Assumptions.assumeTrue(new File(natives, "install.lock").exists(),
                "no JCEF natives are served for " + platform + " at this JCEF version");
        captureLog();
        System.setProperty("borealis.devtools", "true");
        mc = Minecraft.launch(GAME_DIR, BrowserMod.class);
        waitFor(() -> IBrowserFactory.getInstance() != null && IBrowserFactory.getInstance().isInitialized(), 120);
        CefLifecycle.getCefApp().registerSchemeHandlerFactory("https", "app.portal.example",
                (browser, frame, scheme, request) -> new Page(PAGES.get(request.getURL())));
        return mc;
    }

    /** Serves html at ORIGIN + path and returns that URL. */
    static String page(String path, String html) {
        PAGES.put(ORIGIN + path, html);
        return ORIGIN + path;
    }

    /** Runs the call on the client thread and returns its result. */
    static <T> T onClient(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        mc.func_152344_a(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out after " + seconds + " s");
            Thread.sleep(50);
        }
    }

    static boolean logged(String text) {
        return LOG.stream().anyMatch(line -> line.contains(text));
    }

    /** RGB of a pixel of the main framebuffer, y counted from the top. */
    static int pixel(int x, int y) throws Exception {
        return onClient(() -> {
            mc.func_147110_a().func_147610_a(false);
            ByteBuffer rgba = ByteBuffer.allocateDirect(4);
            GL11.glReadPixels(x, mc.field_71440_d - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
            return (rgba.get(0) & 0xFF) << 16 | (rgba.get(1) & 0xFF) << 8 | (rgba.get(2) & 0xFF);
        });
    }

    /** Opens a screen on the client thread as another mod would. */
    static <S extends BrowserScreen> S open(S screen) throws Exception {
        onClient(() -> {
            mc.func_147108_a(screen);
            return null;
        });
        return screen;
    }

    static void close() throws Exception {
        onClient(() -> {
            mc.func_147108_a(null);
            return null;
        });
    }

    /** A screen of another mod: shows one URL and keeps every query of type "report". */
    static class Screen extends BrowserScreen {
        final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        String url;

        Screen(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        protected boolean onQuery(String type, String payload, IQueryCallback callback) {
            if (!"report".equals(type)) return false;
            reports.add(payload);
            callback.success("ok");
            return true;
        }

        /** The next report whose payload contains the text, failing with every report seen meanwhile. */
        String report(String text) throws InterruptedException {
            List<String> seen = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 15_000;
            for (String r; (r = reports.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; seen.add(r)) {
                if (r.contains(text)) return r;
            }
            throw new AssertionError("no report containing " + text + " among " + seen);
        }
    }

    /** Script for test pages: report(value) sends {"type":"report","value":value} to the screen. */
    static final String REPORT_SCRIPT = "<script>function report(v){window.cefQuery({request:JSON.stringify("
            + "{type:'report',value:v}),onSuccess:function(){},onFailure:function(){}});}</script>";

    private static void captureLog() {
        Logger root = (Logger) LogManager.getRootLogger();
        AbstractAppender appender = new AbstractAppender("tests", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getLoggerName() + ": " + event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        root.addAppender(appender);
    }

    private static final class Page extends CefResourceHandlerAdapter {
        private final byte[] body;
        private int offset;

        Page(String html) {
            body = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean processRequest(org.cef.network.CefRequest request, CefCallback callback) {
            callback.Continue();
            return true;
        }

        @Override
        public void getResponseHeaders(CefResponse response, IntRef length, StringRef redirectUrl) {
            response.setMimeType("text/html");
            response.setStatus(body == null ? 404 : 200);
            length.set(body == null ? 0 : body.length);
        }

        @Override
        public boolean readResponse(byte[] out, int max, IntRef read, CefCallback callback) {
            if (body == null || offset >= body.length) return false;
            int n = Math.min(max, body.length - offset);
            System.arraycopy(body, offset, out, 0, n);
            offset += n;
            read.set(n);
            return true;
        }
    }
}

/*
 * Checks the mod's lifecycle against the shared game that start() launches once through Game, and
 * runs ChildGame in fresh JVMs where a test needs its own process. Results are read from the
 * captured Game.LOG or from a child's merged output. Cache slots are parsed out of "CEF cache
 * slot:" lines with SLOT. NATIVES and CACHE are absolute so they compare equal to the paths the
 * mod logs. Tests that change system properties or AccelerationSupport.mode restore them in
 * finally blocks, because every test shares this JVM.
 */
package gg.selleria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.selleria.browser.api.IBrowser;
import gg.selleria.browser.api.IBrowserFactory;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLifecycleTest {

    /**
     * Assigned only after Game.start(), so PlatformUtil is first used once the game is running.
     */
    private static File NATIVES;
    /**
     * Resolved from the working directory, which is the parent of run/, so it matches the
     * browser-cache directory ChildGame derives from a game dir of "run".
     */
    private static final File CACHE = new File("browser-cache").getAbsoluteFile();
    /**
     * Captures the slot path up to the first whitespace.
     */
    private static final Pattern SLOT = Pattern.compile("CEF cache slot: (\\S+)");

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        Game.start();
        // The expected default location is browser/<os>/<arch> under the game dir, for example
        // run/browser/linux/amd64.
        NATIVES = new File(Game.GAME_DIR, "browser/" + PlatformUtil.getOsName() + "/" + PlatformUtil.getArchName()).getAbsoluteFile();
    }

    @Test
    void clientStartsCefWithDefaultNativesCacheSlotAndLogFile() throws Exception {
        assertTrue(Game.logged("CEF natives directory: " + NATIVES));
        assertTrue(Game.logged("Chromium Embedded Framework initialized successfully"));
        assertTrue(Game.logged("Browser factory registered"));
        assertInstanceOf(CefBrowserFactory.class, IBrowserFactory.getInstance());
        assertTrue(ownSlot().getParentFile().equals(CACHE), ownSlot().toString());
        assertTrue(new File(Game.GAME_DIR, "logs/cef_debug.log").length() > 0);
    }

    @Test
    void serverSideSetsOnlyTheLogger() {
        File natives = tmp.resolve("server-natives").toFile();
        // jcef.path points at a directory that must still not exist afterwards, so a server-side
        // preInit must not create or extract natives there.
        System.setProperty("jcef.path", natives.getPath());
        try {
            new BrowserMod().preInit(new FMLPreInitializationEvent(LogManager.getLogger(BrowserMod.MOD_ID), Side.SERVER));
        } finally {
            System.clearProperty("jcef.path");
        }
        assertFalse(natives.exists());
        // LOG spans the whole run, so this counts the greeting across every preInit logged so far,
        // not just this call.
        assertEquals(1, Game.LOG.stream().filter(l -> l.contains("Borealis Browser is initialising")).count());
    }

    /** A second game with -Djcef.path: own slot, pruning, helper +x restored, clean shutdown on exit. */
    @Test
    void secondGameTakesFreeSlotPrunesStaleSlotsAndShutsDownOnExit() throws Exception {
        // Every native is symlinked except jcef_helper, which is copied so its execute bit can be
        // cleared without touching the shared natives.
        Path natives = Files.createDirectories(tmp.resolve("natives"));
        for (File f : NATIVES.listFiles()) {
            if (!f.getName().equals("jcef_helper")) Files.createSymbolicLink(natives.resolve(f.getName()), f.toPath());
        }
        File helper = Files.copy(NATIVES.toPath().resolve("jcef_helper"), natives.resolve("jcef_helper")).toFile();
        assertTrue(helper.setExecutable(false, false));
        // After the child runs, slot 3 and the locked slot 5 must still exist and slot 4 must be
        // gone.
        File kept = mkSlot(3), stale = mkSlot(4), busy = mkSlot(5);
        String out;
        // This JVM holds the lock on slot 5's .lock file for the whole child run, so the child
        // must treat that slot as in use and neither take it nor prune it.
        try (FileChannel ch = FileChannel.open(new File(busy, ".lock").toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE); FileLock lock = ch.lock()) {
            // With "run" as its only argument, the child uses the same cache root as this process
            // and installs its lock-check shutdown hook.
            out = child("-Djcef.path=" + natives, "run");
        }
        assertTrue(out.contains("CEF natives directory: " + natives), out);
        assertTrue(out.contains("Restored +x on jcef_helper") && helper.canExecute(), out);
        assertTrue(out.contains("Preload finished") && out.contains("Browser factory registered"), out);
        Matcher slot = SLOT.matcher(out);
        assertTrue(slot.find(), out);
        assertEquals(CACHE, new File(slot.group(1)).getParentFile());
        assertNotEquals(ownSlot(), new File(slot.group(1)));
        assertNotEquals(busy, new File(slot.group(1)));
        assertTrue(kept.exists() && busy.exists() && !stale.exists(), out);
        // ChildGame prints "lock check done" only if "CEF shut down" arrived within 20 s, and
        // "still holding" for any slot lock it had not released.
        assertTrue(out.contains("Shutting down CEF...") && out.contains("CEF shut down")
                && out.contains("CHILD: lock check done") && !out.contains("CHILD: still holding"), out);
    }

    @Test
    void unknownPlatformUsesBrowserDirAndCefFailsWithAnError() throws Exception {
        File gameDir = tmp.resolve("game").toFile();
        // "unsupported" makes ChildGame report os.arch as sparc after LWJGL has read the real
        // architecture.
        String out = child(gameDir.getPath(), "unsupported");
        // On an unknown platform the natives directory falls back to browser/ directly under the
        // game dir.
        assertTrue(out.contains("CEF natives directory: " + new File(gameDir, "browser").getAbsolutePath()), out);
        assertTrue(new File(gameDir, "browser").isDirectory());
        assertTrue(out.contains("Unsupported platform: "), out);
        assertTrue(out.contains("ERROR] [borealis-browser]: Failed to initialize CEF."), out);
        assertFalse(out.contains("Browser factory registered"), out);
    }

    @Test
    void pagesUseCpuPathOffWindowsAndKillSwitchOverridesAcceleration() throws Exception {
        Game.open(new Game.Screen(Game.page("cpu", "<body style='background:#ff0000'>")));
        try {
            // The red page must show up at the centre pixel, which proves the CPU paint path
            // draws.
            Game.waitFor(() -> pixel() == 0xFF0000, 30);
        } finally {
            Game.close();
        }
        assertTrue(Game.logged("Accelerated browser rendering: unsupported, using CPU paint path"));

        // The probed mode is forced to DX_INTEROP by reflection; with the kill switch property set
        // to false, the green page must still appear.
        Field mode = AccelerationSupport.class.getDeclaredField("mode");
        mode.setAccessible(true);
        Object probed = mode.get(null);
        mode.set(null, AccelerationSupport.Mode.DX_INTEROP);
        System.setProperty("borealis.browser.accelerated", "false");
        try {
            Game.open(new Game.Screen(Game.page("killswitch", "<body style='background:#00ff00'>")));
            Game.waitFor(() -> pixel() == 0x00FF00, 30);
        } finally {
            Game.close();
            System.clearProperty("borealis.browser.accelerated");
            mode.set(null, probed);
        }
    }

    @Test
    void devToolsListenOn9222AndOpenInSystemBrowserOnlyWhenEnabled() throws Exception {
        String url = Game.page("devtools", "<title>devtools</title>");
        IBrowser browser = IBrowserFactory.getInstance().createBrowser(url, 320, 240);
        try {
            // CEF listens on localhost:9222, on [::1] alone when another process holds 127.0.0.1:9222
            Game.waitFor(() -> (get("http://127.0.0.1:9222/json/list") + get("http://[::1]:9222/json/list")).contains(url), 30);
            browser.openDevTools();
            // With borealis.devtools set by Game.start, the call reaches the system-browser
            // attempt, which here logs a failure.
            assertTrue(Game.logged("Failed to open URL in system browser: http://localhost:9222"));
            long opened = Game.LOG.stream().filter(l -> l.contains("system browser: http://localhost:9222")).count();
            System.clearProperty("borealis.devtools");
            browser.openDevTools();
            // An unchanged count means that with the property cleared, the second call made no
            // attempt to open a browser.
            assertEquals(opened, Game.LOG.stream().filter(l -> l.contains("system browser: http://localhost:9222")).count());
        } finally {
            // Restores the property Game.start set, for the tests that follow.
            System.setProperty("borealis.devtools", "true");
            browser.close();
        }
    }

    private static File mkSlot(int n) throws Exception {
        // Each slot is a numbered directory under CACHE, holding Default/data so it is not empty.
        File dir = new File(CACHE, String.valueOf(n));
        Files.createDirectories(dir.toPath().resolve("Default"));
        Files.writeString(dir.toPath().resolve("Default/data"), "cache");
        return dir;
    }

    private static File ownSlot() {
        // Only this process logs into LOG, so the first slot line found is its own slot; a child's
        // slot appears only in that child's output.
        for (String line : Game.LOG) {
            Matcher m = SLOT.matcher(line);
            if (m.find()) return new File(m.group(1));
        }
        throw new AssertionError("no cache slot logged");
    }

    private static int pixel() {
        try {
            // The point (640, 360) is sampled; exceptions are rewrapped so the call fits inside a
            // BooleanSupplier.
            return Game.pixel(640, 360);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure yields "", so waitFor keeps polling while one of the two addresses is
            // not listening.
            return "";
        }
    }

    /** Runs ChildGame (without java.awt.event opened) with the -D options and arguments given; returns its output after exit status 0. */
    private static String child(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        for (String a : args) {
            if (a.startsWith("-D")) cmd.add(a);
        }
        cmd.add(ChildGame.class.getName());
        for (String a : args) {
            if (!a.startsWith("-D")) cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a chatty child cannot block on the
        // pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The child's output is the failure message, so a nonzero exit shows what the child
        // printed.
        assertEquals(0, p.exitValue(), out);
        return out;
    }
}

package gg.selleria.browser;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * A second game process for ModLifecycleTest: starts the stand-in client with BrowserMod in the
 * game directory args[0], waits until CEF is up or has failed, then exits. With "unsupported" as
 * args[1] it first makes the JVM report an unknown architecture (after LWJGL has read the real one).
 * On exit it prints whether this process still holds a cache slot lock after "CEF shut down".
 */
public final class ChildGame {

    public static void main(String[] args) throws Exception {
        CountDownLatch started = new CountDownLatch(1), shutDown = new CountDownLatch(1);
        AbstractAppender appender = new AbstractAppender("child", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                String line = event.getMessage().getFormattedMessage();
                if (line.contains("Browser factory registered") || line.contains("Failed to initialize CEF")) started.countDown();
                if (line.equals("CEF shut down")) shutDown.countDown();
            }
        };
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
        if (args.length > 1 && args[1].equals("unsupported")) {
            org.lwjgl.system.Platform.get();
            org.lwjgl.system.Platform.getArchitecture();
            System.setProperty("os.arch", "sparc");
        }
        File gameDir = new File(args[0]);
        Minecraft.launch(gameDir, BrowserMod.class);
        if (!started.await(120, TimeUnit.SECONDS)) System.out.println("CHILD: CEF neither started nor failed");
        File cacheRoot = new File(gameDir.getAbsoluteFile().getParentFile(), "browser-cache");
        if (args.length == 1) Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (!shutDown.await(20, TimeUnit.SECONDS)) return;
                for (File slot : cacheRoot.listFiles(File::isDirectory)) {
                    try (RandomAccessFile raf = new RandomAccessFile(new File(slot, ".lock"), "rw")) {
                        FileLock lock = raf.getChannel().tryLock();
                        if (lock != null) lock.release();
                    } catch (OverlappingFileLockException e) {
                        System.out.println("CHILD: still holding " + slot);
                    }
                }
                System.out.println("CHILD: lock check done");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "lock check"));
        System.exit(0);
    }
}

/*
 * Runs ExtractNatives in two ways. One test calls it in process against a temp directory, with
 * System.out and System.err swapped for buffers so the combined text can be matched for each
 * platform. The other starts it as a separate JVM with no arguments and checks the usage message
 * and the exit status. The first test accepts any mix of served and failed platforms, but it needs
 * at least one success and a summary line whose counts agree with the results for each platform.
 */
package gg.selleria.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractNativesTest {

    private static final String[] PLATFORMS = {"windows/amd64", "windows/arm64", "linux/amd64", "linux/arm64",
        "macos/amd64", "macos/arm64"};

    @TempDir
    Path tmp;

    /** Served platforms are extracted with install.lock; the others are reported and the rest go on. */
    @Test
    void fetchesEachServedPlatformAndReportsTheFailedOnes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // The real streams are kept so the finally block can put them back even if main throws;
        // otherwise later output in this JVM would land in these buffers.
        PrintStream stdout = System.out, stderr = System.err;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            ExtractNatives.main(new String[] {tmp.toString()});
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        // Both buffers are joined because a platform's line may have gone to either stream.
        String output = out.toString(StandardCharsets.UTF_8) + err.toString(StandardCharsets.UTF_8);
        int done = 0;
        for (String platform : PLATFORMS) {
            File dir = tmp.resolve(platform).toFile();
            if (output.contains("[" + platform + "] Done")) {
                done++;
                assertTrue(new File(dir, "install.lock").exists(), platform);
                // More than one entry means something besides install.lock was extracted.
                assertTrue(dir.list().length > 1, platform);
                // The downloaded temp jar must be gone once a platform is done.
                assertFalse(new File(dir, "download.jar.temp").exists(), platform);
            } else {
                assertTrue(output.contains("[" + platform + "] Failed: "), output);
                assertFalse(new File(dir, "install.lock").exists(), platform);
            }
        }
        assertTrue(done > 0, output);
        // 6 is the length of PLATFORMS; with 4 platforms done, the expected text is "Extraction
        // complete: 4 succeeded, 2 failed".
        assertTrue(output.contains("Extraction complete: " + done + " succeeded, " + (6 - done) + " failed"), output);
    }

    @Test
    void withoutArgumentPrintsUsageAndExitsWith1() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), ExtractNatives.class.getName()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertEquals("Usage: ExtractNatives <output-directory>", output.strip());
    }
}

/*
 * Command-line tool that downloads the JCEF native package for six fixed platforms and unpacks
 * each one into an os/arch folder under the directory given as the first argument. main walks the
 * platform table and maps each entry to folder names through platformOs and platformArch. It then
 * calls extractPlatform, which downloads the JAR to a temp file, streams its first .tar.gz entry
 * into the folder, writes install.lock and deletes the temp file. A failure on one platform is
 * counted and printed, and the loop moves on to the next.
 */
package gg.selleria.browser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.friwi.jcefmaven.CefBuildInfo;
import me.friwi.jcefmaven.EnumPlatform;
import me.friwi.jcefmaven.impl.step.extract.TarGzExtractor;
import me.friwi.jcefmaven.impl.step.fetch.PackageDownloader;

/**
 * Downloads and extracts JCEF natives for all supported platforms.
 *
 * <p>
 * This tool downloads the pre-packaged JCEF native JAR from the configured mirrors
 * and extracts only the {@code .tar.gz} contents (not Java classes).
 * </p>
 */
public final class ExtractNatives {

	/**
	 * Array order sets the order of downloads and log lines; each entry is matched by both switch
	 * helpers, so none lands in an "unknown" folder.
	 */
	private static final EnumPlatform[] TARGETS = {
			EnumPlatform.WINDOWS_AMD64,
			EnumPlatform.WINDOWS_ARM64,
			EnumPlatform.LINUX_AMD64,
			EnumPlatform.LINUX_ARM64,
			EnumPlatform.MACOSX_AMD64,
			EnumPlatform.MACOSX_ARM64
	};

	/**
	 * URL templates handed to PackageDownloader; the braced placeholders are not filled in by this
	 * class.
	 */
	private static final List<String> MIRRORS = Arrays.asList(
			"https://github.com/jcefmaven/jcefmaven/releases/download/{mvn_version}/jcef-natives-{platform}-{tag}.jar",
			"https://repo.maven.apache.org/maven2/me/friwi/jcef-natives-{platform}/{tag}/jcef-natives-{platform}-{tag}.jar"
	);

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: ExtractNatives <output-directory>");
			// Exits before args[0] is read, which would otherwise throw on an empty array.
			System.exit(1);
		}

		File baseDir = new File(args[0]);
		CefBuildInfo buildInfo = CefBuildInfo.fromClasspath();

		System.out.println("CEF release tag: " + buildInfo.getReleaseTag());
		System.out.println("Output directory: " + baseDir.getAbsolutePath());
		System.out.println();

		int succeeded = 0;
		int failed = 0;

		for (EnumPlatform platform : TARGETS) {
			String os = platformOs(platform);
			String arch = platformArch(platform);
			// Example: LINUX_ARM64 gives baseDir/linux/arm64.
			File outputDir = new File(baseDir, os + "/" + arch);

			System.out.println("[" + os + "/" + arch + "] Downloading " + platform.getIdentifier() + "...");

			try {
				extractPlatform(buildInfo, platform, outputDir);
				succeeded++;
				System.out.println("[" + os + "/" + arch + "] Done");
			} catch (Exception e) {
				failed++;
				System.err.println("[" + os + "/" + arch + "] Failed: " + e.getMessage());
			}
		}

		System.out.println();
		System.out.println("Extraction complete: " + succeeded + " succeeded, " + failed + " failed");
	}

	private static void extractPlatform(CefBuildInfo buildInfo, EnumPlatform platform, File outputDir) throws IOException {
		if (!outputDir.exists() && !outputDir.mkdirs()) {
			throw new IOException("Could not create directory: " + outputDir);
		}

		File tempJar = new File(outputDir, "download.jar.temp");
		// Removes a temp file left by an earlier run before the download.
		if (tempJar.exists()) tempJar.delete();

		PackageDownloader.downloadNatives(
				buildInfo,
				platform,
				tempJar,
				progress -> {},
				MIRRORS
		);

		// Extract only the .tar.gz data from the JAR
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(tempJar))) {
			ZipEntry entry;
			boolean found = false;
			// The zip stream is positioned at the matched entry, so only that entry's bytes reach
			// TarGzExtractor; the loop stops at the first match.
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.getName().endsWith(".tar.gz")) {
					TarGzExtractor.extractTarGZ(outputDir, zis);
					found = true;
					break;
				}
			}
			// Throwing here skips install.lock, and main counts the platform as failed.
			if (!found) {
				throw new IOException("No .tar.gz found inside native JAR for " + platform.getIdentifier());
			}
		}

		// Create the install.lock marker file
		new File(outputDir, "install.lock").createNewFile();

		// Clean up temp JAR
		tempJar.delete();
	}

	private static String platformOs(EnumPlatform platform) {
		switch (platform) {
			case WINDOWS_AMD64:
			case WINDOWS_ARM64:
				return "windows";
			case LINUX_AMD64:
			case LINUX_ARM64:
				return "linux";
			case MACOSX_AMD64:
			case MACOSX_ARM64:
				return "macos";
			default:
				// Reached only for platforms outside the six cases, which TARGETS does not
				// contain.
				return platform.getOs().name().toLowerCase();
		}
	}

	private static String platformArch(EnumPlatform platform) {
		switch (platform) {
			case WINDOWS_AMD64:
			case LINUX_AMD64:
			case MACOSX_AMD64:
				return "amd64";
			case WINDOWS_ARM64:
			case LINUX_ARM64:
			case MACOSX_ARM64:
				return "arm64";
			default:
				return "unknown";
		}
	}
}

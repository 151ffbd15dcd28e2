/*
 * Tests the downloader against files written to the temporary folder and read back through file:
 * URLs. The first test downloads two files into a "sub/dir" folder the test never creates, then
 * checks that each copy matches its source byte for byte and that the last progress value counts
 * both files. The second test checks the failure messages for an existing destination, an expected
 * size that is one byte short, and an interruption requested from inside the progress callback.
 */
package update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class DownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private URL newFile(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content repeatable for a given size, so files of
		// different sizes get different bytes.
		new Random(size).nextBytes(bytes);
		return Files.write(tmp.getRoot().toPath().resolve(name), bytes).toUri().toURL();
	}

	private static void assertFails(String expected, ThrowingRunnable download) {
		DownloadException e = assertThrows(DownloadException.class, download);
		assertTrue(e.getMessage(), e.getMessage().contains(expected));
	}

	@Test
	public void downloadsEachFileWholeAndReportsRunningTotal() throws Exception {
		URL a = newFile("a.bin", 25000);
		URL b = newFile("b.bin", 7);
		List<Long> reported = new ArrayList<Long>();
		Downloader downloader = new Downloader(reported::add);
		File dir = new File(tmp.getRoot(), "sub/dir");
		downloader.download(a, new File(dir, "a"), 25000);
		downloader.download(b, new File(dir, "b"), 7);
		assertArrayEquals(Files.readAllBytes(Paths.get(a.toURI())), Files.readAllBytes(dir.toPath().resolve("a")));
		assertArrayEquals(Files.readAllBytes(Paths.get(b.toURI())), Files.readAllBytes(dir.toPath().resolve("b")));
		// 25000 + 7 = 25007: the handler gets one running total over both downloads, not a count
		// that restarts for each file.
		assertEquals(Long.valueOf(25007), reported.get(reported.size() - 1));
	}

	@Test
	public void refusesExistingDestinationWrongSizeAndInterruption() throws Exception {
		URL a = newFile("a.bin", 25000);
		File existing = tmp.newFile("existing");
		// The destination was just created by tmp.newFile, so the download must fail on that check
		// whatever size is passed.
		assertFails("already exist", () -> new Downloader(null).download(a, existing, -1));
		// The source holds 25000 bytes but 24999 are expected, and the message quotes both counts
		// as downloaded / expected.
		assertFails("downloaded 25000 / 24999", () -> new Downloader(null).download(a, new File(tmp.getRoot(), "short"), 24999));
		Downloader[] downloader = new Downloader[1];
		// The one-element array lets the lambda reach the downloader it is being passed to, so the
		// first progress report interrupts the download.
		downloader[0] = new Downloader(nbBytes -> downloader[0].interrupt());
		assertFails("Download interrupted", () -> downloader[0].download(a, new File(tmp.getRoot(), "stopped"), 25000));
	}
}

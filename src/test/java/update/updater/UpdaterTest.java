/*
 * Runs the updater end to end through its private run method, with an install folder and an update
 * folder inside the temporary folder. A daemon thread answers the updater's modal dialogs and
 * records their messages, so each test checks the returned code, the installed files and the last
 * message. The cases are a full update, three aborts, a downloaded file that can't be renamed into
 * place, and Cancel clicked mid-download from a local HTTP server.
 */
package update.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class UpdaterTest {
	/**
	 * Starting from version 1, this installs a.jar, lib/b.jar and conf/c.txt and brings the
	 * version to 3.
	 */
	private static final String CONF = "2.files=a.jar, lib/b.jar\n2.message=Two\n3.files=a.jar, c-3.txt=conf/c.txt\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File installDir;
	private File updateDir;
	private final List<String> dialogMessages = new CopyOnWriteArrayList<String>();
	private final Thread answerer = new Thread(this::answerDialogs);
	private Thread tester;
	/** What the user does while asked about the lock file, before answering No; null answers Yes. */
	private volatile Runnable whileLockAsked;

	@Before
	public void setUp() throws Exception {
		installDir = tmp.newFolder("app");
		updateDir = tmp.newFolder("upd");
		write(installDir, "app.version", "1");
		write(installDir, "a.jar", "old a");
		write(updateDir, "a.jar", "new a");
		write(updateDir, "lib/b.jar", "b");
		write(updateDir, "c-3.txt", "c");
		// The thread running the test is the one the updater blocks in its dialogs, so
		// waitsForAnswer inspects its stack.
		tester = Thread.currentThread();
		// As a daemon, the answering loop can't keep the JVM alive.
		answerer.setDaemon(true);
		answerer.start();
	}

	@After
	public void tearDown() {
		// Interrupting makes Thread.sleep throw, which ends the answering loop.
		answerer.interrupt();
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	private static void write(File dir, String path, String content) throws IOException {
		File file = new File(dir, path);
		// Parent folders are created first for nested paths such as lib/b.jar.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(installDir, path).toPath()), StandardCharsets.US_ASCII);
	}

	/** Answers Yes to each question (No to the lock one when {@link #whileLockAsked} is set) and OK to each message. */
	private void answerDialogs() {
		try {
			while (true) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && waitsForAnswer()) {
						// The cast relies on the option pane being the dialog's first content
						// component.
						JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
						// The pane is read and answered on the event dispatch thread. The
						// UNINITIALIZED_VALUE check skips a pane already answered in an earlier
						// pass, so each message is recorded once.
						SwingUtilities.invokeAndWait(() -> {
							if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
								String message = String.valueOf(pane.getMessage());
								dialogMessages.add(message);
								// Only the lock-file question, and only when whileLockAsked is
								// set, gets No after running the hook; every other dialog gets
								// Yes.
								boolean goOn = message.contains("lock file") && whileLockAsked != null;
								if (goOn) {
									whileLockAsked.run();
								}
								pane.setValue(goOn ? JOptionPane.NO_OPTION : JOptionPane.YES_OPTION);
							}
						});
					}
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			// interrupted: the test is over
		}
	}

	/** Whether the updater waits in its dialog's modal loop: a dialog closed before that never returns. */
	private boolean waitsForAnswer() {
		for (StackTraceElement frame : tester.getStackTrace()) {
			// A WaitDispatchSupport frame with the tester in WAITING state is taken to mean it
			// sits in a modal dialog's loop.
			if (frame.getClassName().equals("java.awt.WaitDispatchSupport")) {
				return tester.getState() == Thread.State.WAITING;
			}
		}
		return false;
	}

	/** Runs the updater as its main does. */
	private int run(String updateConfURL) throws Exception {
		// setAccessible lets the test call run whatever its access. The arguments are the install
		// folder, the name "app", the conf URL, the lock file path and no extra arguments.
		Method run = Updater.class.getDeclaredMethod("run", String.class, String.class, String.class, String.class, String[].class);
		run.setAccessible(true);
		return (Integer) run.invoke(new Updater(), installDir.getPath(), "app", updateConfURL,
				new File(installDir, "app.lock").getPath(), new String[0]);
	}

	private String fileConf(String conf) throws IOException {
		write(updateDir, "update.conf", conf);
		// A file: URI makes the update files resolve beside update.conf in updateDir.
		return new File(updateDir, "update.conf").toURI().toString();
	}

	private void assertNothingInstalled(String expectedMessage) throws IOException {
		assertEquals("1", read("app.version").trim());
		assertEquals("old a", read("a.jar"));
		assertFalse(new File(installDir, "lib/b.jar").exists());
		assertLastMessageContains(expectedMessage);
	}

	private void assertLastMessageContains(String expectedMessage) {
		String lastMessage = dialogMessages.get(dialogMessages.size() - 1);
		assertTrue(lastMessage, lastMessage.contains(expectedMessage));
	}

	@Test
	public void updateInstallsNewerFilesAndBacksUpReplacedOnes() throws Exception {
		assertEquals(0, run(fileConf(CONF)));
		assertEquals("new a", read("a.jar"));
		assertEquals("b", read("lib/b.jar"));
		assertEquals("c", read("conf/c.txt"));
		assertEquals("3", read("app.version"));
		// Exactly one backup starting with "a.jar.bck" is expected, holding the replaced content.
		File[] backups = installDir.listFiles((dir, name) -> name.startsWith("a.jar.bck"));
		assertEquals(1, backups.length);
		assertEquals("old a", read(backups[0].getName()));
	}

	@Test
	public void abortsOnLockAnsweredYesOutsideDestinationAndMissingVersion() throws Exception {
		// With the lock present and whileLockAsked null, the lock question is answered Yes, and
		// run returns 1 with nothing installed.
		write(installDir, "app.lock", "");
		assertEquals(1, run(fileConf(CONF)));
		assertNothingInstalled("Interrupted");

		// a.jar is sent to ../b, outside the install folder, so run returns 1 and nothing is
		// written at the temporary root.
		assertEquals(1, run(fileConf("2.files=a.jar=../b\n")));
		assertNothingInstalled("Invalid destination");
		assertFalse(new File(tmp.getRoot(), "b").exists());

		// Without app.version the updater stops with a message naming that path.
		new File(installDir, "app.version").delete();
		assertEquals(1, run(fileConf(CONF)));
		assertLastMessageContains("app.version] doesn't exist");
	}

	@Test
	public void installFailsWhenADownloadedFileCannotBeMovedIntoPlace() throws Exception {
		write(installDir, "app.lock", "");
		// While the lock question is pending, the downloaded a.jar.dwl files are already in the
		// install folder. Deleting them and answering No lets the update go on, so moving them
		// into place fails, run returns 2 and the version stays 1.
		whileLockAsked = () -> {
			for (File downloaded : installDir.listFiles((dir, name) -> name.startsWith("a.jar.dwl"))) {
				downloaded.delete();
			}
		};
		assertEquals(2, run(fileConf(CONF)));
		assertEquals("1", read("app.version").trim());
		assertLastMessageContains("Can't rename");
	}

	@Test
	public void cancelStopsRunningUpdate() throws Exception {
		byte[] big = new byte[200000];
		write(updateDir, "update.conf", "2.files=a.jar, big.bin\n");
		// Port 0 binds a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.endsWith("big.bin") ? big : Files.readAllBytes(new File(updateDir, path).toPath());
			// A HEAD request gets only the Content-length header; -1 tells the server no body
			// follows.
			if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.getResponseHeaders().set("Content-length", Integer.toString(body.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					if (body == big) {
						// half sent, the user clicks Cancel, then the rest comes
						os.write(body, 0, body.length / 2);
						os.flush();
						// Cancel is clicked on the event dispatch thread while only half of
						// big.bin has been sent.
						SwingUtilities.invokeAndWait(() -> {
							for (Window window : Window.getWindows()) {
								if (window instanceof UpdateProgressFrame && window.isShowing()) {
									((JButton) UpdateProgressFrameTest.find(window, "JButtonCancel")).doClick();
								}
							}
						});
						os.write(body, body.length / 2, body.length - body.length / 2);
					} else {
						os.write(body);
					}
				} catch (Exception e) {
					// the updater stopped reading
				}
			}
			exchange.close();
		});
		server.start();
		try {
			// Cancelling mid-download makes run return 1 and leaves the install folder untouched.
			assertEquals(1, run("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/update.conf"));
		} finally {
			// The server is stopped even when the assertion fails, so its port is released.
			server.stop(0);
		}
		assertNothingInstalled("Download interrupted");
	}
}

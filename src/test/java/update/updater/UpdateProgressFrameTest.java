/*
 * Drives the progress frame directly and finds its bar and button by component name through a
 * recursive search. The tests check that the bar follows the reported bytes, scaled down when the
 * total exceeds an int, that terminated fills the bar and relabels Cancel as Close, and that
 * Cancel with no updater set closes the window. Every window is disposed after each test.
 */
package update.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Test;

public class UpdateProgressFrameTest {
	/** @return the component of that name inside parent, or null */
	static Component find(Container parent, String name) {
		for (Component child : parent.getComponents()) {
			// A child whose name matches wins before its own children are searched, so the first
			// match is found depth first in component order.
			Component found = name.equals(child.getName()) ? child
					: child instanceof Container ? find((Container) child, name) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@After
	public void disposeWindows() {
		// Disposing every window keeps frames from one test out of the window list seen by the
		// next.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	public void barFollowsDownloadScaledPastIntegerMaxValue() {
		UpdateProgressFrame frame = new UpdateProgressFrame();
		assertTrue(frame.isShowing());
		JProgressBar bar = (JProgressBar) find(frame, "JProgressBar");
		frame.setBytesToDownload(1000);
		frame.bytesDownloaded(250);
		assertEquals(1000, bar.getMaximum());
		assertEquals(250, bar.getValue());

		frame = new UpdateProgressFrame();
		bar = (JProgressBar) find(frame, "JProgressBar");
		// This total exceeds Integer.MAX_VALUE. The test expects both maximum and value divided by
		// 100, which fits an int, while the 1000-byte case above stays unscaled.
		long total = 30L * Integer.MAX_VALUE;
		frame.setBytesToDownload(total);
		frame.bytesDownloaded(total / 2);
		assertEquals(total / 100, bar.getMaximum());
		assertEquals(total / 2 / 100, bar.getValue());
	}

	@Test
	public void terminatedFillsBarAndTurnsCancelIntoClose() {
		UpdateProgressFrame frame = new UpdateProgressFrame();
		JProgressBar bar = (JProgressBar) find(frame, "JProgressBar");
		frame.setBytesToDownload(1000);
		frame.bytesDownloaded(10);
		frame.terminated("done");
		// Only 10 of 1000 bytes were reported, yet terminated leaves the bar full.
		assertEquals(1000, bar.getValue());
		assertEquals("Close", ((JButton) find(frame, "JButtonCancel")).getText());
	}

	@Test
	public void cancelWithoutUpdaterClosesWindow() {
		UpdateProgressFrame frame = new UpdateProgressFrame();
		((JButton) find(frame, "JButtonCancel")).doClick();
		assertFalse(frame.isDisplayable());
	}
}

/*
 * Shows update progress in a Swing window: a message pane in the center, and below it a progress
 * bar, a download rate label and a Cancel button. Each component is built lazily by its getter on
 * first use; initialize() assembles them, wires the button and shows the frame from the
 * constructor. setBytesToDownload must come before bytesDownloaded, since it sets the bar scale
 * and the start time for the rate. setUpdater links the running updater so Cancel interrupts it,
 * and terminated() unlinks it, after which Cancel closes the window.
 */
package update.updater;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Update progress frame
 */
public class UpdateProgressFrame extends JFrame implements UpdateProgressHandler {
	private JButton ivjJButtonCancel = null;
	private JPanel ivjJFrameContentPane = null;
	private JLabel ivjJLabelDownloadRate = null;
	private JPanel ivjJPanelActions = null;
	private JPanel ivjJPanelSouth = null;
	private JProgressBar ivjJProgressBar = null;
	private JScrollPane ivjJScrollPaneMessages = null;
	private JTextPane ivjJTextPaneMessages = null;

	/**
	 * Routes action events from the Cancel button to connEtoC1; events from other sources are
	 * ignored.
	 */
	class IvjEventHandler implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (e.getSource() == UpdateProgressFrame.this.getJButtonCancel())
				connEtoC1(e);
		}
	}
	
	IvjEventHandler ivjEventHandler = new IvjEventHandler();
	/**
	 * Divisor applied to byte counts so the bar's int range can hold them; stays 1 unless the
	 * total exceeds Integer.MAX_VALUE.
	 */
	private long bytesDivider = 1;
	private long bytesDownloaded = 0;
	/**
	 * Time in milliseconds when setBytesToDownload was called, used as the base of the displayed
	 * rate.
	 */
	private long startTime;
	/**
	 * Holds all message text so far; the text pane is replaced with its full content on each new
	 * message.
	 */
	private final StringBuffer messagesBuffer = new StringBuffer();
	/**
	 * Non-null while an update can be interrupted; cleared by terminated().
	 */
	private Updater updater;

	public UpdateProgressFrame() {
		super();
		initialize();
	}

	public UpdateProgressFrame(String title) {
		super(title);
		initialize();
		setTitle(title);
	}

	public void bytesDownloaded(long nbBytes) {
		this.bytesDownloaded=nbBytes;
		// Uses the same divider as the maximum, so with a 5,000,000,000-byte total and
		// 2,000,000,000 downloaded the bar reads 200,000,000 of 500,000,000.
		int pos = (int)(this.bytesDownloaded/this.bytesDivider);
		if(pos!=this.getJProgressBar().getValue()){
			this.getJProgressBar().setValue(pos);
		}
		long currentTime = System.currentTimeMillis();
		// Bytes per millisecond times 1000 over 1024 gives kilobytes per second; truncated to one
		// decimal, 1536 bytes in 1000 ms shows "1.5Kb/sec".
		double KbPerSecRate = (double)this.bytesDownloaded/(currentTime-this.startTime) * 1000d / 1024d;
		KbPerSecRate = ((long)(10*KbPerSecRate))/10d;
		this.getJLabelDownloadRate().setText(KbPerSecRate+"Kb/sec");
	}

	/**
	 * Runs the Cancel callback and logs any throwable instead of letting it leave the event
	 * handler.
	 */
	private void connEtoC1(java.awt.event.ActionEvent arg1) {
		try {
			onButtonCancel();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Return the JButtonCancel property value.
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCancel() {
		if (ivjJButtonCancel == null) {
			try {
				ivjJButtonCancel = new javax.swing.JButton();
				ivjJButtonCancel.setName("JButtonCancel");
				ivjJButtonCancel.setText("Cancel");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJButtonCancel;
	}

	/**
	 * Return the JFrameContentPane property value.
	 * @return javax.swing.JPanel
	 */
	private JPanel getJFrameContentPane() {
		if (ivjJFrameContentPane == null) {
			try {
				ivjJFrameContentPane = new JPanel();
				ivjJFrameContentPane.setName("JFrameContentPane");
				ivjJFrameContentPane.setLayout(new java.awt.BorderLayout());
				// The getter called here returns the panel just assigned to the field, so it does
				// not build a second one.
				getJFrameContentPane().add(getJPanelSouth(), "South");
				getJFrameContentPane().add(getJScrollPaneMessages(), "Center");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJFrameContentPane;
	}

	/**
	 * Return the JLabelDownloadRate property value.
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabelDownloadRate() {
		if (ivjJLabelDownloadRate == null) {
			try {
				ivjJLabelDownloadRate = new javax.swing.JLabel();
				ivjJLabelDownloadRate.setName("JLabelDownloadRate");
				ivjJLabelDownloadRate.setText("Kb/s");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabelDownloadRate;
	}

	/**
	 * Return the JPanelActions property value.
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelActions() {
		if (ivjJPanelActions == null) {
			try {
				ivjJPanelActions = new JPanel();
				ivjJPanelActions.setName("JPanelActions");
				ivjJPanelActions.setLayout(new java.awt.FlowLayout());
				getJPanelActions().add(
						getJButtonCancel(),
						getJButtonCancel().getName());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanelActions;
	}

	/**
	 * Return the JPanelSouth property value.
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelSouth() {
		if (ivjJPanelSouth == null) {
			try {
				ivjJPanelSouth = new JPanel();
				ivjJPanelSouth.setName("JPanelSouth");
				ivjJPanelSouth.setLayout(new java.awt.GridBagLayout());
				java.awt.GridBagConstraints constraintsJProgressBar = new java.awt.GridBagConstraints();
				constraintsJProgressBar.gridx = 0;
				constraintsJProgressBar.gridy = 0;
				constraintsJProgressBar.fill = java.awt.GridBagConstraints.HORIZONTAL;
				constraintsJProgressBar.weightx = 1.0;
				constraintsJProgressBar.insets = new java.awt.Insets(4, 4, 4, 4);
				// Rows run top to bottom: progress bar at 0, rate label at 1, button panel at 2.
				getJPanelSouth().add(getJProgressBar(), constraintsJProgressBar);
				java.awt.GridBagConstraints constraintsJPanelActions = new java.awt.GridBagConstraints();
				constraintsJPanelActions.gridx = 0;
				constraintsJPanelActions.gridy = 2;
				constraintsJPanelActions.gridwidth = 3;
				constraintsJPanelActions.fill = java.awt.GridBagConstraints.BOTH;
				constraintsJPanelActions.weightx = 1.0;
				constraintsJPanelActions.weighty = 1.0;
				constraintsJPanelActions.insets = new java.awt.Insets(4, 4, 4, 4);
				getJPanelSouth().add(
						getJPanelActions(),
						constraintsJPanelActions);
				java.awt.GridBagConstraints constraintsJLabelDownloadRate = new java.awt.GridBagConstraints();
				constraintsJLabelDownloadRate.gridx = 0;
				constraintsJLabelDownloadRate.gridy = 1;
				constraintsJLabelDownloadRate.fill = java.awt.GridBagConstraints.HORIZONTAL;
				constraintsJLabelDownloadRate.insets = new java.awt.Insets(4, 4, 4, 4);
				getJPanelSouth().add(getJLabelDownloadRate(), constraintsJLabelDownloadRate);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanelSouth;
	}

	/**
	 * Return the JProgressBar property value.
	 * @return javax.swing.JProgressBar
	 */
	private JProgressBar getJProgressBar() {
		if (ivjJProgressBar == null) {
			try {
				ivjJProgressBar = new javax.swing.JProgressBar();
				ivjJProgressBar.setName("JProgressBar");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJProgressBar;
	}

	/**
	 * Return the JScrollPaneMessages property value.
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPaneMessages() {
		if (ivjJScrollPaneMessages == null) {
			try {
				ivjJScrollPaneMessages = new javax.swing.JScrollPane();
				ivjJScrollPaneMessages.setName("JScrollPaneMessages");
				getJScrollPaneMessages().setViewportView(getJTextPaneMessages());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJScrollPaneMessages;
	}

	/**
	 * Return the JTextPaneMessages property value.
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getJTextPaneMessages() {
		if (ivjJTextPaneMessages == null) {
			try {
				ivjJTextPaneMessages = new javax.swing.JTextPane();
				ivjJTextPaneMessages.setName("JTextPaneMessages");
				ivjJTextPaneMessages.setBounds(0, 0, 11, 6);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJTextPaneMessages;
	}

	/**
	 * Prints the throwable and its stack trace to standard output and returns, so construction
	 * goes on with whatever components were built.
	 */
	private void handleException(java.lang.Throwable exception) {
		System.out.println(exception);
		exception.printStackTrace();
	}

	private void initConnections() throws java.lang.Exception {
		this.getJButtonCancel().addActionListener(ivjEventHandler);
	}

	private void initialize() {
		try {
			this.setName("UpdateProgressFrame");
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			this.setSize(531, 469);
			this.setTitle("Update in progress...");
			this.setContentPane(getJFrameContentPane());
			// A failure in any of these steps is logged, and the window is still centered and
			// shown.
			initConnections();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
		// center this window on screen
		Dimension d = getToolkit().getScreenSize();
		int w = getSize().width;
		int h = getSize().height;
		// Centers using the size set above; on a 1920 by 1080 screen the 531 by 469 frame lands at
		// (694, 305).
		setLocation((d.width - w) / 2, (d.height - h) / 2);
		this.setVisible(true);
	}

	/**
	 * Starts the application.
	 * @param args an array of command-line arguments
	 */
	public static void main(java.lang.String[] args) {
		// Standalone launch shows an empty progress frame that ends the program on close; the size
		// grows by the frame insets so the content keeps its area.
		try {
			UpdateProgressFrame aUpdateProgressFrame;
			aUpdateProgressFrame = new UpdateProgressFrame();
			aUpdateProgressFrame
					.addWindowListener(new java.awt.event.WindowAdapter() {
						public void windowClosing(java.awt.event.WindowEvent e) {
							System.exit(0);
						}
					});
			java.awt.Insets insets = aUpdateProgressFrame.getInsets();
			aUpdateProgressFrame.setSize(
					aUpdateProgressFrame.getWidth()
							+ insets.left + insets.right,
					aUpdateProgressFrame.getHeight()
							+ insets.top + insets.bottom);
			aUpdateProgressFrame.setVisible(true);
		} catch (Throwable exception) {
			System.err.println("Exception occurred in main() of javax.swing.JFrame");
			exception.printStackTrace(System.out);
		}
	}

	public void message(String message) {
		this.messagesBuffer.append(message).append("\n");
		this.getJTextPaneMessages().setText(this.messagesBuffer.toString());
	}

	/**
	 * onButtonCancel callback.
	 */
	public void onButtonCancel() {
		// A press during an update asks the updater to stop and relabels the button; with no
		// updater linked the window is disposed.
		if(this.updater!=null){
			this.updater.interrupt();
			this.getJButtonCancel().setText("Close");
		} else {
			this.dispose();
		}
	}

	public void setBytesToDownload(long bytesToDownload) {
		long bytesScaled = bytesToDownload;
		// Multiplies the divider by 10 until the scaled total fits an int; 5,000,000,000 needs one
		// step and gives 500,000,000.
		while (bytesScaled>Integer.MAX_VALUE){
			this.bytesDivider*=10;
			bytesScaled = bytesToDownload/this.bytesDivider;
		}
		this.getJProgressBar().setMinimum(0);
		this.getJProgressBar().setMaximum((int)bytesScaled);
		this.startTime = System.currentTimeMillis();
	}

	public void setUpdater(Updater updater){
		this.updater=updater;
	}

	public void terminated(String message) {
		// Filling and disabling the bar marks the end regardless of the bytes last reported.
		this.getJProgressBar().setValue(this.getJProgressBar().getMaximum());
		this.getJProgressBar().setEnabled(false);
		this.messagesBuffer.append("\n\n").append(message);
		this.getJTextPaneMessages().setText(this.messagesBuffer.toString());
		this.getJButtonCancel().setText("Close");
		// Unlinking the updater makes the next Cancel press dispose the window.
		this.updater=null;
	}
}

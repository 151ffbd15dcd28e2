package update.updater;

import update.DownloaderProgressHandler;

/** Shows the progress of an {@link Updater}. */
public interface UpdateProgressHandler extends DownloaderProgressHandler {
	/** @param message line to show */
	void message(String message);

	/** @param bytesToDownload total size of the update */
	void setBytesToDownload(long bytesToDownload);

	/** @param updater updater to interrupt on cancel */
	void setUpdater(Updater updater);

	/** @param message final message, the update is over */
	void terminated(String message);
}

/*
 * Implements each progress callback with an empty body, so calls to it display or record nothing.
 */
package update.updater;

public class UpdateProgressNull implements UpdateProgressHandler {

	public void bytesDownloaded(long nbBytes) {

	}

	public void message(String message) {

	}

	public void setBytesToDownload(long bytesToDownload) {

	}

	public void setUpdater(Updater updater) {

	}

	public void terminated(String message) {

	}
}

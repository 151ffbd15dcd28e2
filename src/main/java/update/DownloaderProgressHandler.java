package update;

/** Receives the progress of a {@link Downloader}. */
public interface DownloaderProgressHandler {
	/** @param nbBytes bytes downloaded so far, over all the downloads of the downloader */
	void bytesDownloaded(long nbBytes);
}

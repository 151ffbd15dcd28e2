/*
 * Copies the content of a URL into a new local file in 10000-byte chunks, creating missing parent
 * directories first and refusing to overwrite an existing file. After each read it passes the
 * running byte total to the optional progress handler and checks a flag that interrupt() sets. The
 * total lives on the instance and is never reset, so it accumulates across calls, while the final
 * size check uses only this call's bytes.
 */
package update;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class Downloader {
	private final DownloaderProgressHandler progressHandler;
	/**
	 * Bytes read by every download call on this instance so far; this is the value reported to the
	 * progress handler.
	 */
	private long downloadedBytes = 0;
	/**
	 * Set by interrupt() and cleared at the start of each download; the copy loop tests it after
	 * each read.
	 */
	private boolean interrupt;

	/**
	 * Downloader constructor.
	 * @param progressHandler progress handler
	 */
	public Downloader(DownloaderProgressHandler progressHandler) {
		super();
		this.progressHandler = progressHandler;
	}

	/**
	 * Download a URL content in a file.
	 * @param sourceURL source URL
	 * @param destFile       destination file name
	 * @param bytesToDownload size in bytes to download, -1 if unknown
	 * @throws DownloadException if something goes wrong
	 */
	public void download(URL sourceURL, File destFile, long bytesToDownload) throws DownloadException {
		if (destFile.exists()) {
			throw new DownloadException("Destination file :\n[" + destFile + "]\nalready exist");
		}
		File parentDirectories = destFile.getParentFile();
		if (!parentDirectories.exists()) {
			boolean directoriesCreated = parentDirectories.mkdirs();
			if (!directoriesCreated) {
				throw new DownloadException("Can't create directory :\n" + parentDirectories);
			}
		}
		DataInputStream is;
		try {
			is = new DataInputStream(URLStreamHelper.openStream(sourceURL));
		} catch (IOException e) {
			throw new DownloadException("Can't open URL :\n[" + sourceURL + "]");
		}
		DataOutputStream os;
		try {
			os = new DataOutputStream(new FileOutputStream(destFile));
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException closeError) {
				// the creation failure is the one reported
			}
			throw new DownloadException("Can't create destination file :\n[" + destFile + "]");
		}
		long fileBytes = 0;
		// Clearing the flag here means an interrupt requested before this call does not stop it.
		interrupt=false;
		try {
			byte[] buffer = new byte[10000];
			int bytesRead = is.read(buffer);
			if (bytesRead != -1) {
				downloadedBytes+=bytesRead;
			}
			// The next chunk is read before the progress callback and interrupt check, so the
			// reported total already includes it.
			while (bytesRead != -1) {
				os.write(buffer, 0, bytesRead);
				fileBytes += bytesRead;
				bytesRead = is.read(buffer);
				if (bytesRead != -1) {
					downloadedBytes += bytesRead;
				}
				if(progressHandler!=null){
					progressHandler.bytesDownloaded(downloadedBytes);
				}
				if(interrupt){
					throw new DownloadException("Download interrupted");
				}
			}
			is.close();
			os.close();
		} catch (IOException e) {
			throw new DownloadException("Download failed !\n" + e.toString());
		} finally {
			IOException urlCloseError=null;
			try {
				is.close();
			} catch (IOException closeError) {
				urlCloseError=closeError;
			}
			try {
				os.close();
			} catch (IOException closeError) {
				if (urlCloseError==null){
					throw new DownloadException("Cannot close destination file :\n[" + destFile + "]");
				} else {
					throw new DownloadException("Cannot close URL and destination file :\n[" + destFile + "]");
				}
			}
		}
		// A zero or negative expected size skips the check; an expected 5000 bytes with 4000
		// written raises an exception.
		if (bytesToDownload > 0
				&& fileBytes != bytesToDownload) {
			throw new DownloadException("Download failed : downloaded " + fileBytes
					+ " / " + bytesToDownload
					+ " bytes");
		}
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void interrupt() {
		this.interrupt = true;
	}
}

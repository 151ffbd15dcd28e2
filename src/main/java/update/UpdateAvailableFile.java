package update;

import java.net.MalformedURLException;
import java.net.URL;

/** A file of an update: where to download it from and where it goes. */
public class UpdateAvailableFile {
	private final URL url;
	private final String filePath;

	/**
	 * UpdateAvailableFile constructor.
	 * @param baseURL URL of the update description, beside which the file is
	 * @param version version that brings the file
	 * @param srcFilePath file path relative to baseURL
	 * @param dstFilePath destination path relative to the install folder
	 * @throws MalformedURLException if the file URL can't be built
	 */
	public UpdateAvailableFile(URL baseURL, int version, String srcFilePath, String dstFilePath) throws MalformedURLException {
		this.url = new URL(baseURL, srcFilePath);
		this.filePath = dstFilePath;
	}

	/** @return URL to download the file from */
	public URL getURL() {
		return url;
	}

	/** @return destination path, relative to the install folder */
	public String getFilePath() {
		return filePath;
	}
}

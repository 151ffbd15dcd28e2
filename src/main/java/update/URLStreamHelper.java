package update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Opens the content of URLs. */
public class URLStreamHelper {
	/**
	 * Open the content of a URL (http:, file:, ...).
	 * @param url URL to read
	 * @return stream of the URL content
	 * @throws IOException if the URL can't be opened
	 */
	public static InputStream openStream(URL url) throws IOException {
		return url.openStream();
	}
}

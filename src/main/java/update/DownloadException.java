package update;

/** Exception raised while downloading. */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public DownloadException(String s) {
		super(s);
	}
} // fin de la classe DownloadException

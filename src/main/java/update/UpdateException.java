package update;

/** Exception raised while updating. */
public class UpdateException extends Exception {
	private static final long serialVersionUID = 1L;

	public UpdateException(String s) {
		super(s);
	}
} // fin de la classe UpdateException

package welmefen.parser.mathml;

/**
 * Custom exception class used to indicate when peers in the tree are missing or
 * mismatched when they should not be.
 */
public class PeerException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Signals missing or mismatched peers in the tree.
	 */
	public PeerException(String message) {
		super(message);
	}
}

package welmefen.parser.mathml;

import welmefen.schema.Box;

/**
 * Custom exception class is thrown when presentation markup cannot be
 * converted to content.
 */
public class P2CConverterException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when the one-argument constructor is used.
	 */
	Box b = null;

	String s;

	public P2CConverterException(String s) {
		super(s);
		this.s = s;
	}

	public P2CConverterException(String s, Box b) {
		super(s);
		this.s = s;
		this.b = b;
	}

	public Box getBox() {
		return b;
	}

	public String getString() {
		return s;
	}
}

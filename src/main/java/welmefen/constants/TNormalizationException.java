package welmefen.constants;

import welmefen.schema.Box;

/**
 * Thrown when the Normalizer cannot bring a presentation tree into the form the converters and
 * the evaluator need. It carries the message and the box where normalization failed.
 */
public class TNormalizationException extends Exception {
	private static final long serialVersionUID = 1L;

	Box b;

	String s;

	public TNormalizationException(String s, Box b) {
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

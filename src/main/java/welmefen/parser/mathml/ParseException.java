/*
 * Parse error that keeps the Tokenizer in use. printError writes the message and then the
 * tokenizer's context, and getErrorOffset gives the current token's offset, or 0 when there is
 * none.
 */
package welmefen.parser.mathml;

import welmefen.util.ErrorHandlerInterface;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;
	Tokenizer tk;

	public ParseException(String message, Tokenizer tok) {
		super(message);
		tk = tok;
	}

	public void printError(ErrorHandlerInterface err) {
		err.println(getMessage());
		if (tk != null)
			tk.printError(err);
	}
	public int getErrorOffset() {
		if (tk != null && tk.getCurrentToken() != null)
			return tk.getCurrentToken().getOffset();
		return 0;
	}

}

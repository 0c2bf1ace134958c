/*
 * One lexed token: its type (a character code or a negative Tokenizer constant), its text, and the
 * character offset the Tokenizer recorded when it was made.
 */
package welmefen.parser.mathml;

public class Token {
    public int ttype;

    public String sval;


    public int offset;

    public Token(int ttype, String sval, int offset) {
	this.ttype = ttype;
	this.sval = sval;
	this.offset = offset;
    }

    public int getType() {
	return ttype;
    }

    public String getValue() {
	return sval;
    }

    public int getOffset() {
	return offset;
    }

    @Override
    public String toString() {
	return ("ttype: " + ttype + " sval: \"" + sval + "\"");
    }
}

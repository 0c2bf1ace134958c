/*
 * Splits a character stream into tokens eagerly: the constructor reads the whole reader and stores
 * each token, ending with the EOF token, in a vector. Letter runs (including '-' and chars at or
 * above 256) become TT_WORD tokens. Runs of chars 0 to 20 or space collapse into one TT_WHITE
 * token, and any other char becomes a one-char token whose type is its code. Callers then walk the
 * vector through the shared index token_ptr, which print and printError reset to 0.
 */
package welmefen.parser.mathml;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import welmefen.util.ErrorHandlerInterface;

public class Tokenizer
{
    
    private Vector<Token> tokens = null;
    
    /**
     * Index of the next token to hand out; getCurrentToken reads the one before it.
     */
    private int token_ptr = 0;

    /**
     * Counts only chars read through readNextChar. The first char is read in lex and is not
     * counted, so a token's offset is the index just past it: in "ab c", "ab" gets offset 2.
     */
    private int numChars = 0;

    private StringReader r;

    /**
     * One char of lookahead carried between makeToken calls; -1 marks end of input.
     */
    private int peekc = ' ';

    private byte ctype[] = new byte[256];

    private final static byte CT_ALPHA = 4;

    private final static byte CT_WHITE = 8;

    public int ttype;

    public String sval;
    
    public final static int TT_EOF = -1;

    public final static int TT_WHITE = -2;
    
    public final static int TT_WORD = -3;

    public Tokenizer(StringReader reader)
    {
        r = reader;
        tokens = new Vector<>();
        setChars('a', 'z', CT_ALPHA);
        setChars('A', 'Z', CT_ALPHA);
        ctype['-'] |= CT_ALPHA;
        setChars((char) 0, (char) 20, CT_WHITE);
        setChars(' ', ' ', CT_WHITE); 
        lex();
    }

    private void setChars(int low, int hi, int type)
    {
        if (low < 0) low = 0;
        if (hi > ctype.length) hi = ctype.length;
        while (low <= hi)
        {
            ctype[low++] |= type;
        }
    }

    private void lex()
    {
        try
        {
            peekc = r.read();
        }catch(IOException e){
        	peekc = TT_EOF;
        }
        Token t;
        do
        {
            try
            {
            	t = makeToken();
                tokens.addElement(t);
            }catch(IOException e){
            	// On a read error the loop stops without storing an EOF token.
            	t = new Token(TT_EOF, null, -1);
            }
        } while (t.ttype != TT_EOF);
    }
    
    public Token nextTokenOrSep()
    {
        if (token_ptr < tokens.size())
            return ((Token)tokens.elementAt(token_ptr++));
        return null;
    }
    
    
    public Token nextToken()
    {
    	Token t = nextTokenOrSep();
    	// Skips one whitespace token, but only when another token follows it.
    	if ( token_ptr < tokens.size() && t.ttype == TT_WHITE ) 
    		t = (Token)nextTokenOrSep();
        return t;
    }
    
    public void pushBack()
    {
        // Steps back one slot only; after nextToken skipped a space, this lands on the skipped
        // space.
        token_ptr--;
    }

    
    private Token makeToken() throws IOException {
        int c;
        int ctype;

	    byte ct[] =  this.ctype;

        c = peekc;
                                                                                                                                                             
        char buf[] = new char[10]; 

        if (c < 0) return new Token(TT_EOF, null, -1);

        ctype = c < 256 ? ct[c] : CT_ALPHA;
        
        if ( (ctype & CT_ALPHA) != 0 )
	    {
	        int i = 0;
	        do {
	        	// The buffer doubles when full, so words longer than 10 chars are kept whole.
	        	if (i >= buf.length) {
	        		char tmp[] = new char[2 * buf.length];
	        		System.arraycopy(buf,0,tmp,0,buf.length);
	        		buf = tmp;
	        	}
	        	buf[i++] = (char) c;
	        	c = readNextChar();
		        ctype = c < 0 ? TT_EOF : c < 256 ? ct[c] : CT_ALPHA;
	        } while ( ctype == CT_ALPHA );
	        
	        peekc = c;
	        return new Token(TT_WORD, String.copyValueOf(buf, 0, i), numChars);
        }
	    else if ((ctype & CT_WHITE) != 0) 
	    {
		        do {
		        	c = readNextChar();
			        // c is -1 at end of input, which ends the run.
			        ctype = c < 0 ? TT_EOF : c < 256 ? ct[c] : CT_ALPHA;
		        } while ( ctype == CT_WHITE );
		        peekc = c;
		        return new Token(TT_WHITE, " ", numChars);
	    } else {
	        int tmp = c;
	        c = readNextChar();
	        peekc = c;
	        return new Token(tmp, ""+(char)tmp, numChars);
	    }
    }
    public void print(){
        while (token_ptr < tokens.size())
    		System.out.println( nextTokenOrSep());
        token_ptr = 0;
    }
    
    public void printError(ErrorHandlerInterface err) {
    	// Clamps token_ptr to the last token. It then prints up to 30 tokens before it, a line of
    	// spaces as wide as that text, and up to 20 tokens from it onward.
    	token_ptr = (token_ptr < tokens.size()) ? token_ptr : tokens.size() - 1;
    	int begin = ((token_ptr - 30) > 0) ? token_ptr - 30 : 0;
    	int end = ((token_ptr + 20) < (tokens.size() - 1)) ? token_ptr + 20 : tokens.size() - 1 ;
    	int len = 0;
    	err.print(">>  ");
    	for ( int i = begin; i < token_ptr; i++) {
    		String tmp = ((Token) tokens.elementAt(i)).sval;
    		err.print(tmp);
    		len += tmp.length();
    	}
    	err.println();
    	err.print(">>  ");
    	for ( int j = 0; j < len; j++) {
    		err.print(" ");
    	}
    	for ( int k = token_ptr; k < end; k++ ) {
    		err.print(((Token) tokens.elementAt(k)).sval);
    	}
    	err.println();
    	
    	// Rewinds the tokenizer, so the read position is lost after an error print.
    	token_ptr = 0;
    	
    }
    public Token getCurrentToken() {
    	if (token_ptr > 0 && token_ptr <= tokens.size()) {
    		return ((Token) tokens.elementAt(token_ptr - 1));
    	}
    	return null;
    }
    
    private int readNextChar() throws IOException {
    	int c = r.read();
        numChars++;
        return c;
    }

}

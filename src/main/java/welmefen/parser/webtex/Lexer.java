/*
 * Turns a whole character stream into a list of Token objects in the constructor, then hands them
 * out through a cursor. lex reads LexToken characters and dispatches on catcode to lexEscape,
 * lexNumber and getComment; each returns the next unread character, so the main loop never drops
 * one. Callers use nextToken or nextTextToken, step back with pushBack and test hasMoreTokens.
 * printError shows the tokens around the cursor and then rewinds it to the start.
 */
package welmefen.parser.webtex;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import welmefen.util.ErrorHandler;
import welmefen.util.ErrorHandlerInterface;

public class Lexer implements TokenTypes
 {
    /**
     * Filled once by lex; token_ptr is the index of the next token to hand out.
     */
    Vector<Token> tokens = null;
    int token_ptr = 0;
    static final int ESC     = 0;
    static final int WHITE   = 1;
    static final int LETTER  = 2;
    static final int DIGIT   = 3;
    static final int OTHER   = 4;
    static final int COMMENT = 5;
    static final int EOL     = 6;
    static final int EOF     = 7;
    Reader in = null;

    public Lexer(Reader reader) {
       tokens = new Vector<Token>();
       in = reader;
       // The reader is read to its end here, so all lexing happens during construction.
       lex(tokens);
    }

    /**
     * Returns null once the cursor has passed the last token.
     */
    public Token nextTextToken() {
       if(token_ptr < tokens.size()) {
           return tokens.elementAt(token_ptr++);
       }
       else {
           return null;
       }
    }

    public Token nextToken() {
       Token t = nextTextToken();
       // hasMoreTokens is tested first, so a null t at the end is never dereferenced; only one
       // token of type 4096 is skipped, and a last one is returned as is.
       if(hasMoreTokens() && t.type == 4096) {
           t = nextTextToken();
       }
       return t;
    }

    public boolean hasMoreTokens() {
       return (token_ptr < tokens.size());
    }

    public void pushBack() {
       // No bound is checked, so callers may only step back over tokens they have read; after
       // nextToken skipped a token, one call steps back over the returned token only.
       token_ptr--;
    }

    private LexToken readChar() {
       try {
          return new LexToken(in.read());
       }
       catch(IOException e) {
          // A read failure is treated as end of stream.
          return new LexToken(-1);
       }
    }

    private void lex(Vector<Token> tokens) {
       // skipblanks collapses each run of spaces, tabs and line ends into one space token; any
       // other token clears it.
       boolean skipblanks = false;
       LexToken c = readChar();
       while(c.catcode != EOF) {
           if(c.catcode == Lexer.ESC) {
              // The helpers return the character after what they consumed, so the loop continues
              // without reading again.
              c = lexEscape(tokens);
              skipblanks = false;
              continue;
           }

           else if(c.catcode == Lexer.DIGIT) {
              c = lexNumber(c, tokens);
              skipblanks = false;
              continue;
           }

           else if(c.catcode == Lexer.COMMENT) {
              // Comments leave skipblanks as it is, so blanks on both sides of a comment still
              // collapse into one space.
              c = getComment();
              continue;
           }
           else if(c.catcode == Lexer.WHITE || c.catcode == Lexer.EOL) {
              if(!skipblanks) {
                 if(c.catcode == Lexer.EOL) {
                     // A line end is stored as a space, so the parser sees a newline and a space
                     // alike.
                     c = new LexToken(' ');
                 }
                 tokens.addElement(new Token(c));
                 skipblanks = true;
              }
           }
           else {
              tokens.addElement(new Token(c));
              skipblanks = false;
           }

           c = readChar();
       }
    }

    /**
     * Consumes up to and including the line end, then returns the following character; at end of
     * stream, further reads keep yielding EOF.
     */
    private LexToken getComment() {
       LexToken c = readChar();
       while(c.catcode != EOF && c.catcode != EOL) {
          c = readChar();
       }
       return readChar();
    }

    /**
     * After a backslash, a run of letters makes a control word such as \frac, and a non-letter
     * makes a one-character control symbol such as \{. A backslash followed by a space or tab adds
     * no token.
     */
    private LexToken lexEscape(Vector<Token> tokens) {
       LexToken c = readChar();
       if(c.catcode == Lexer.LETTER) {
          String name = "\\" + c.name;
          c = readChar();
          while(c.catcode == Lexer.LETTER) {
             name += c.name;
             c = readChar();
          }

          // The first non-letter is returned, not consumed, so a following space or digit is still
          // lexed by the main loop.
          tokens.addElement(new Token(name, 1));
       }
       else {
          if(c.catcode != Lexer.WHITE) {
             tokens.addElement(new Token("\\" + c.name, 1));
          }
          c = readChar();
       }

       return c;
    }

    private LexToken lexNumber(LexToken t, Vector<Token> tokens) {
       LexToken c = null;
       boolean isEuropean = false;

       // A leading period starts a number only if a digit follows; otherwise the period becomes
       // its own token and the next character goes back to lex.
       if(t.name.equals(".")) {
          c = readChar();
          if(c.catcode != Lexer.DIGIT) {
              tokens.addElement(new Token(t));
              return c;
          }
          String name = "." + c.name;
          c = readChar();
          while(c.catcode == Lexer.DIGIT) {
             name += c.name;
             c = readChar();
          }

          tokens.addElement(new Token(name, 2));
       }
       else {
          String name = t.name;
          c = readChar();
          if(isEuropean) {
             while(c.catcode == Lexer.DIGIT || c.name.equals(".")) {
                name += c.name;
                c = readChar();
             }

             tokens.addElement(new Token(name, 2));
          }
          else {
              while(c.catcode == Lexer.DIGIT) {
                 name += c.name;
                 c = readChar();
              }
              // For "12.5" the digits 12 are read, then the period and 5, giving one token "12.5";
              // "12." gives the token "12.".
              if(c.name.equals(".")) {
                  String decimal = ".";
                  LexToken tmp = c;
                  c = readChar();
                  while(c.catcode == Lexer.DIGIT) {
                     decimal += c.name;
                     c = readChar();
                  }
                  if(decimal.length() >= 1) {
                      tokens.addElement(new Token(name + decimal, 2));
                  } else {
                      tokens.addElement(new Token(tmp));
                  }

              } else {
                  tokens.addElement(new Token(name, 2));
              }

          }
       }
       return c;
    }

    /**
     * Prints through nextToken, so its skipping applies, then rewinds the cursor to the start.
     */
    public void print() {
       while(hasMoreTokens()) {
          System.out.println(nextToken());
       }
       token_ptr = 0;
    }

    public void printError(ErrorHandlerInterface err) {
       // Shows up to 20 tokens on each side of the cursor; the second line is indented by the
       // length of the first, so it continues under the failure point. With token_ptr 5 and 50
       // tokens, begin is 0 and end is 25.
       int begin = (token_ptr-20 > 0? token_ptr-20 : 0);
       int end   = (token_ptr+20 < tokens.size()? token_ptr+20 : tokens.size());
       int len = 0;

       err.print(">>  ");
       for(int i=begin; i < token_ptr; i++) {
          String tmp = tokens.elementAt(i).name;
          err.print(tmp);
          len += tmp.length();
       }
       err.println();

       err.print(">>  ");
       for(int j=0; j < len; j++) err.print(" ");

       for(int k=token_ptr; k < end; k++) {
          err.print(tokens.elementAt(k).name);
       }
       err.println();
       err.println();

       // Rewinds the cursor, so the list can be read again from the first token.
       token_ptr = 0;
    }

    public void printError() {
       printError(new ErrorHandler());
    }
 }

/*
 * Classifies one character code from a stream into a catcode that Lexer dispatches on, and keeps
 * the character's text in name.
 */
package welmefen.parser.webtex;

class LexToken
 {
    int catcode = 0;
    String name = null;
    /**
     * These values match Lexer's own category constants, which Lexer compares catcode against.
     */
    static final int ESC     = 0;
    static final int WHITE   = 1;
    static final int LETTER  = 2;
    static final int DIGIT   = 3;
    static final int OTHER   = 4;
    static final int COMMENT = 5;
    static final int EOL     = 6;
    static final int EOF     = 7;

    LexToken(int code){
       switch(code){
          // -1 is what Reader.read returns at end of stream, and Lexer also passes -1 after an
          // IOException; a NUL character also ends input.
          case -1:
          case 0:
             catcode = EOF;
             break;
          case 9:
          case 32:
             catcode = WHITE;
             break;
          case 10:
          case 13:
             catcode = EOL;
             break;
          case 37:
             catcode = COMMENT;
             break;
          // A period counts as DIGIT so that Lexer.lexNumber can start numbers such as ".5".
          case 46:
             catcode = DIGIT;
             break;
          case 92:
             catcode = ESC;
             break;
          default:
             // Only ASCII letters are LETTER; every other code, including non-ASCII ones, falls to
             // DIGIT or OTHER.
             if( code >= 65 && code <= 90 || code >= 97 && code <= 122) {
                 catcode = LETTER;
             }
             else {
                 if( code >= 48 && code <= 57) {
                     catcode = DIGIT;
                 }
                 else {
                     catcode = OTHER;
                 }
             }
       }
/*
Make a tab the same as 2 spaces
*/
       if(code == 9) {
           name = "  ";
       }
       else {
           name = String.valueOf((char)code);
       }
    }

    public String toString() {
       return "catcode=" + catcode + " name=" + name;
    }
 }

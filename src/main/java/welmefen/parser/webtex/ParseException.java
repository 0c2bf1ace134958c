package welmefen.parser.webtex;

import welmefen.util.ErrorHandlerInterface;

/** 
    The ParseException is a general exception that is thrown by the parser
    when it sees illegal syntax.
*/ 

public class ParseException extends Exception
{
  private static final long serialVersionUID = 1L;
  Lexer lexer = null;

  public ParseException(String message, Lexer lex) {
    super(message);
    this.lexer   = lex;
  }

  /**
   * lexer may be null, and then only the message is printed. Printing the context rewinds that
   * lexer to its first token.
   */
  public void printError(ErrorHandlerInterface err) {
     err.println(getMessage());
     if(lexer != null) {
         lexer.printError(err);
     }
  }

}

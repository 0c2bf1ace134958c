/*
 * Checked exception the parser throws when a tag is malformed.
 */
package welmefen.parser.html;

public class E_BadSyntax extends Exception
{
  public   E_BadSyntax(String message) 
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
};

/*
 * Checked exception for an end tag the parser cannot match.
 */
package welmefen.parser.html;

public class E_HTMLUnexpectedEndTag extends Exception
{
  public   E_HTMLUnexpectedEndTag(String message) 
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
};

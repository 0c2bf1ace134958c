package welmefen.parser;

import welmefen.app.Handler;
import welmefen.schema.Box;
import welmefen.util.ErrorHandlerInterface;

/**
 * Base of the markup parsers. A parser is loaded by name as
 * welmefen.parser.&lt;name&gt;.&lt;name&gt; (mathml, webtex) and must therefore keep a public
 * no-argument constructor. After creation it is given the host handler through init, and then
 * fills Box trees through parse.
 */
public abstract class Parser
{
    /**
     * The host handler given to init; null until init is called.
     */
    protected Handler handler = null;

    /**
     * Hands the parser the handler of the applet or application it works for.
     *
     * @param h the host handler.
     */
    public void init(Handler h)
    {
        handler = h;
    }

    /**
     * Parses markup and populates root with the resulting Box tree.
     *
     * @param markup is the text to be parsed.
     * @param macros macro definitions, for parsers that use them; may be null.
     * @param root is the root Box to populate.
     * @param err is where to send error reports; may be null.
     * @throws Exception each parser throws its own ParseException when the markup is invalid.
     */
    public abstract void parse(String markup, String macros, Box root, ErrorHandlerInterface err)
        throws Exception;
}

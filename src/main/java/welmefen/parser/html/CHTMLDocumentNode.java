package welmefen.parser.html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * This class represents the top-level document.
 */
public class CHTMLDocumentNode extends CHTMLNode
	implements ParserConstants
{
	public CHTMLDocumentNode() {
	}
	/**
	 * These constructors discard the RStatus from Read; call Read directly to learn whether
	 * parsing succeeded.
	 */
	public CHTMLDocumentNode( int parseMode, String source ) {
		Read( parseMode, source );
	}
	public CHTMLDocumentNode( int parseMode, Reader in ) {
		Read( parseMode, in );
	}
	public CHTMLDocumentNode( int parseMode, File in ) {
		Read( parseMode, in );
	}

	/**
	 * Read( int, String ) - construct a parse tree from an HTML string
	 * according to the specified mode.
	 */
	public RStatus Read( int parseMode, String source ) {
		StringReader in = new StringReader( source );
		return Read( parseMode, in );
	}

	/**
	 * Read( int, Reader ) - read from a Reader until EOF.
	 */
	public RStatus Read( int parseMode, Reader in )
	{
		RStatus returnHandling = RStatus.Failure;
		
		try {
			// One-element out parameter: ReadContent leaves in it the name of an end tag that
			// nothing matched.
			String[] endTag = { "" };

			ReadContent( parseMode, in, endTag );

			// A leftover name means a top-level end tag with no open element, which fails the
			// read.
			if ( endTag[0].length() > 0 ) {
				throw new E_HTMLUnexpectedEndTag( endTag[0] );
			}
			returnHandling = RStatus.Ok;
		}
		catch (E_HTMLUnexpectedEndTag error) {
			// just continue to the return
		}
		catch (Exception ex) {
			// just continue to the return
		}

		return returnHandling;
	}

	/**
	 * Read( int, File ) - from a file into the tree.  Fails only
	 * when the file cannot be opened.
	 */
	public RStatus Read( int parseMode, File source )
	{
		RStatus ret = RStatus.Ok;
		FileReader fr;
		try {
			fr = new FileReader( source );
			// BufferedReader supports mark, which ReadStartTag calls before every character read;
			// FileReader alone does not.
			BufferedReader in = new BufferedReader( fr );
			// The parse status is discarded, so only a failure to open the file returns Failure.
			Read( parseMode, in );
			try { in.close(); } catch (IOException ioe) {}
		}
		catch (FileNotFoundException e) {
			ret = RStatus.Failure;
		}
		return ret;
	}

	/**
	 * Write( Writer ) - write the document out.
	 * Caller is reponsible for closing stream.
	 */
	public void Write( Writer out )  throws IOException
	{
		super.Write( out );
	}

	/**
	 * DoForAll( CVisitor, String ) - iterate through the whole tree.
	 *
	 * @param worker	the visitor called for each node visited
	 * @param tagName	the tag name to restrict visits to, or null
	 */
	public CHTMLNode DoForAll( CVisitor worker, String tagName )
	{
		return super.DoForAll( worker, tagName );
	}

	/**
	 * Write( File ) - write to a file which is overwritten.
	 */
	public RStatus Write( File target )
	{
		RStatus returnHandling = RStatus.Ok;

		FileWriter out = null;

		try {
			// FileWriter truncates an existing file, and the inner finally closes it even when
			// writing throws.
			out = new FileWriter( target );
			try {
				Write( out );
			}
			finally {
				out.close();
			}
		}
		catch (FileNotFoundException e) {
			returnHandling = RStatus.Failure;
		}
		catch (IOException e) {
			returnHandling = RStatus.Failure;
		}

		return returnHandling;
	}
}

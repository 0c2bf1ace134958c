package welmefen.parser.html;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

/**
 * An element (tag) node of the HTML parse tree.
 */
public class CHTMLElementNode extends CHTMLNode
{
	/* Constructors */

	/**
	 * CHTMLElementNode( int, String, boolean ) - Construct from the
	 * specified type and name.
	 */
	public CHTMLElementNode( int type, String name, boolean isDSTag ) {
		// The name must not be null; the assert checks this only when assertions are enabled.
		assert( name != null );
		mType		 = type;
		mName		 = name;
		mIsDSTag	 = isDSTag;
		mAttrsParsed = false;
	}

	/**
	 * CHTMLElementNode( CHTMLNode, int, Reader, String[], boolean ) - read
	 * from the stream and into the node.  The element becomes a child of
	 * the specified parent at the end.
	 *
	 * @param parent the parent node, or null
	 * @param mode the parse mode
	 * @param in the stream being read, positioned after the tag opener
	 * @param endTag_io receives an unmatched end tag name
	 * @param isDSTag true if the tag uses the "[!DSTAG ...]" form
	 */
	public CHTMLElementNode( CHTMLNode parent, int mode,
							 Reader in, String[] endTag_io,
							 boolean isDSTag  )
	throws IOException, E_BadSyntax, E_HTMLUnexpectedEndTag
	{
		mType		 = 0;
		mIsDSTag	 = isDSTag;
		mAttrsParsed = false;
		// The node joins the parent first, so it stays in the tree if reading below throws.
		if ( parent != null ) {
			parent.Append( this );
		}

		// Sets mName, mAllAttrs and mType; mType stays 0 if the stream ends before the closing '>'
		// or ']'.
		ReadStartTag( mode, in );

		///////////////////////////////////////////////////////////////////
		//	read the rest of the element or close up the empty tag.
		//
		if ( mType == 2 ) {
			// Empty-tag names become stand-alone (type 3) and read no children; in mode 2 this
			// includes tags like B and P, whose end tags are kept as separate type-4 nodes.
			if ((IsGoodHTMLEmptyTag( mode, mName ) ||
				 IsBadHTMLEmptyTag( mode, mName ) )){
				mType = 3;
			}
			else {
				ReadContent( mode, in, endTag_io );
			}
		}
	}

	/**
	 * GetType() - Return the type of the element.
	 */
	public int GetType() {
		// Type codes as Write renders them: 1 start tag, children and end tag; 2 start tag and
		// children with no end tag; 3 stand-alone start tag; 4 lone end tag; 5 self-closed tag; 0
		// writes nothing.
		return mType;
	}

	public boolean IsDSTag() {
		return mIsDSTag;
	}

	/**
	 * IsProcessingInstruction() - true for names starting with '?'.
	 */
	public boolean IsProcessingInstruction() {
		return mName.length()>0 && mName.charAt(0)=='?';
	}

	/**
	 * IsMetaInstruction() - true for names starting with '!'.
	 */
	public boolean IsMetaInstruction() {
		return mName.length()>0 && mName.charAt(0)=='!';
	}

	public boolean IsSpecial() {
		return IsProcessingInstruction() || IsMetaInstruction();
	}

	/**
	 *
	 * Write() - output method.  The output begins with
	 * this node's rendered text.  Then, its own children are
	 * rendered.  A subsequent group-end marker, if one is needed,
	 * completes the rendering.
	 */
	public void Write( Writer out )
	{
		char endChar	= GetEndChar();

		// If the element was specified using "[..." instead of
		// "<..." then output "[...]"; else output "<...>".
		String startStr = (mIsDSTag) ? "[!DSTAG " : "<";

		// Do it
		String attrs	= GetAllAttributes();
		// GetAllAttributes above folds any parsed attributes back into text. IOExceptions are
		// swallowed here, so the document-level Write does not see them.
		try {
			switch ( mType ) {
				// <name attrs>children</name>
				case 1:
						out.write( startStr );
						out.write( GetName() );
						out.write( attrs );
						out.write( endChar );
						super.Write( out );
						out.write( startStr );
						out.write( '/' );
						out.write( mName );
						out.write( endChar );
						break;
				// </name>
				case 4:
						out.write( startStr );
						out.write( '/' );
						out.write( GetName() );
						out.write( endChar );
						break;
				// <name attrs>children
				case 2:
						out.write( startStr );
						out.write( GetName() );
						out.write( attrs );
						out.write( endChar );
						super.Write( out );
						break;
				// <name attrs>
				case 3:
						out.write( startStr );
						out.write( GetName() );
						out.write( attrs );
						out.write( endChar );
						break;
				// <name attrs />
				case 5:
						out.write( startStr );
						out.write( GetName() );
						out.write( attrs );
						// A space goes before '/' unless the tag is special or the attributes
						// already end in whitespace: no attributes gives "<br />", and " a="1""
						// gives "<x a="1" />".
						if ( !IsSpecial() &&
							 (attrs.length()==0 ||
								!Character.isWhitespace(attrs.charAt(attrs.length()-1)))){
							out.write( ' ' );
						}
						out.write( '/' );
						out.write( endChar );
						break;
			}
		}
		catch (IOException ex) {
		}
	}

	/**
	 * XMLNormalize() - 
	 */
	public void XMLNormalize()
	{
		///////////////////////////////////////////
		// Attribute values are quoted

		XMLNormalizeAttrs();

		///////////////////////////////////////////
		// stand-alone elements become XML single tags
		switch ( mType ) {
			case 3:
				// Names starting with '?' or '!' keep their HTML form. For example, "<br>" becomes
				// "<br />" and "<input checked>" becomes "<input checked="checked" />".
				if ( !IsSpecial() ) {
					mType = 5;
				}
				break;
		}

		// Children are normalized after this node.
		super.XMLNormalize();
	}

	/**
	 * DoForAll( CVisitor, String ) - iterate in pre-order
	 * through subtree.  Returns the node following this one.
	 *
	 * @param worker	the visitor called for each element visited
	 * @param tagName	the tag name to restrict visits to, or null
	 */
	public CHTMLNode DoForAll( CVisitor worker, String tagName )
	{
		//
		// * visit me
		// * skip as parent indicates
		// * descend as parent indicates

		////////////////////////////////////////////////////////
		// get the end item
		//
		CHTMLNode end = GetNext();

		///////////////////////////////////////////////////////
		// self & subtree
		//
		if ( tagName!=null && !tagName.equalsIgnoreCase(mName) ) {
			// skip me
			super.DoForAll( worker, tagName );
		}
		else if ( !worker.DoElementNode( this, end ) ) {
			// skip subtree
		}
		else {
			// do the subtree
			super.DoForAll( worker, tagName );
		}

		// The next node is taken before the visitor runs. A name mismatch still descends, so
		// matching descendants are visited; a false return from the visitor skips only this
		// subtree.
		return end;
	}

	public String GetName() {
		return mName;
	}

	/**
	 * GetNamespace( String[1] ) - the part of the name before ':'.
	 */
	public boolean GetNamespace( String[] ns_o )
	{
		// For example, "svg:path" gives "svg"; without a colon, ns_o is left untouched.
		int colon = mName.indexOf(':');
		if ( colon >= 0 ) {
			ns_o[0] = mName.substring(0,colon);
			return true;
		}
		return false;
	}

	/**
	 * GetNameWithoutNamespace( String[1] ) - the part of the name after ':'.
	 */
	public boolean GetNameWithoutNamespace( String[] name_o )
	{
		// name_o is always set: "svg:path" gives "path", and "path" stays "path".
		int colon = mName.indexOf(':');
		if ( colon >= 0 ) {
			name_o[0] = mName.substring( colon+1 );
			return true;
		}
		name_o[0] = mName;
		return false;
	}

	/**
	 * MatchName( String, boolean ) - case-insensitive name comparison,
	 * optionally ignoring the namespace.
	 */
	public boolean MatchName( String name, boolean allowExtraNS )
	{
		// With allowExtraNS, "path" matches both "svg:path" and "path"; case is ignored either
		// way.
		if ( allowExtraNS ) {
			String[] nameNoNS = { "" };
			GetNameWithoutNamespace( nameNoNS );
			return name.equalsIgnoreCase( nameNoNS[0] );
		}
		else {
			return name.equalsIgnoreCase( GetName() );
		}
	}

	/**
	 * GetAllAttributes() - return the string as it was after the tag name
	 * and before the '>' character that ended the tag.  While the rendered
	 * version of the tag should be identical to the input, it will not
	 * necessarily be lexically identical.
	 */
	public String GetAllAttributes()
	{
		// This clears the parsed list, so the next attribute lookup parses the text again.
		UnparseAttrs();
		return mAllAttrs;
	}
	
	/**
	 * SetAllAttributes( String ) - sets the entire post-name portion
	 * of the tag.
	 */
	public void SetAllAttributes( String all )
	{
		// The new text becomes the only source; it is parsed again on the next lookup.
		mAttrsParsed = false;
		mAttrList.clear();
		mAllAttrs = all;
	}

	public boolean GetAttribute( String attrName,
								 String[] attrValue_o )
	{
		// Names match ignoring case. The value comes back without its quotes, and it is "" for a
		// name written without a value.
		int i = FindAttr( attrName );
		if ( i >= 0 ) {
			attrValue_o[0] = mAttrList.get(i).GetValue();
			return true;
		}
		else {
			attrValue_o[0] = "";
			return false;
		}
	}

	public boolean GetIthAttribute( int i, String[] name_o, String[] value_o )
	{
		// The index runs over the parsed attributes in source order.
		ParseAttrs();
		if ( i < mAttrList.size() ) {
			CAttr attr = mAttrList.get( i );
			name_o[ 0]	= attr.GetName();
			value_o[0]	= attr.GetValue();
			return true;
		}
		else {
			return false;
		}
	}

	public void SetAttribute( String attrName, String attrValue )
	{
		int i = FindAttr( attrName );
		if ( i < 0 ) {
			// add it
			mAttrList.add(i=mAttrList.size(), new CAttr(attrName,attrValue,null));
			// With no parsed attributes, the space goes on mAllAttrs; otherwise the previous
			// attribute gets trailing whitespace. For example, "<img src=a>" plus alt=b becomes
			// "<img src=a alt=b>".
			if ( i==0 ) {
				mAllAttrs += ' ';
			}
			else {
				mAttrList.get(i-1).AppendSpace();
			}
		}
		else {
			// set it
			mAttrList.get(i).SetValue( attrValue );
		}
	}


	public boolean DeleteAttribute( String name )
	{
		int i = FindAttr( name );
		if ( i >= 0 ) {
			// The removed attribute takes its trailing whitespace with it.
			mAttrList.remove( i );
			return true;
		}
		return false;
	}

	public boolean MatchAttribute( String attrName, String attrValue )
	{
		// use temp to force case-sensitive comparison
		String[] value = { "" };
		if (!GetAttribute( attrName, value )) {
			return false;
		}
		return value[0].equals( attrValue );
	}

	public boolean MatchAttributeI( String attrName, String attrValue )
	{
		// use temp to force case-insensitive comparison
		String[] value = { "" };
		if (!GetAttribute( attrName, value )) {
			return false;
		}
		return value[0].equalsIgnoreCase( attrValue );
	}

	/* implementation methods */
	
	protected boolean IsMatchingEndTag( String[] endTag_io )
	{
		// The comparison is exact and case-sensitive; a match marks the element closed (type 1)
		// and consumes the end tag.
		if ( mName.equals(endTag_io[0]) ) {
			mType = 1;
			endTag_io[0] = "";
			return true;
		}
		return false;
	}
	
	protected boolean IsClosingEndTag( int mode, String[] endTag ) throws E_HTMLUnexpectedEndTag
	{
		// Mode 2 only: a name FindMatchingOpenTag finds returns true, and a tag IsBadHTMLEmptyTag
		// accepts is kept as a lone end-tag child.
		if ( mode == 2 ) {
			// special case -- allow really bad black-listed tags to be
			// closed by <b></b>, etc.
	
			CHTMLNode match = FindMatchingOpenTag( endTag[0] );
			if ( match != null ) {
				return true;
			}
			if ( IsBadHTMLEmptyTag(mode,endTag[0])) {
				// keep the end tag as a stand-alone close element
				CHTMLElementNode elem = new CHTMLElementNode(
					 4, endTag[0], false );
				Append( elem );
				// Clearing the name marks the end tag as consumed.
				endTag[0] = "";
				return false;
			}
		}

		ThrowUnexpectedEndTag( endTag );
		return false;
	}

	// return true for move candidate
	protected boolean IsMatchingOpenTag( String tagName )
	{
		// if the name matches and is open....
		return GetType()==2 &&
				tagName.equalsIgnoreCase( GetName() );
	}

	/**
	 * IsGoodHTMLEmptyTag( int, String ) - true if in a parse mode
	 * that allow empty space tags to stand alone and the tag is a
	 * black-listed tag name that can do so.
	 */
	static protected boolean IsGoodHTMLEmptyTag(int mode, String tagName)
	{
		// black-listed tags that have no value, and thus
		// do an "open" without a "close".
		final String[] tags = {
			"!",
			"!--",
			"AREA", "BASE", "BASEFONT", "BR", "COL", "FRAME",
			"HR", "IMG", "INPUT", "ISINDEX", "LINK", "META",
			"PARAM"
		};

		// If the tag matches any one of my empty tags, it's
		// a match.
		if ( mode != 0 ) {
			// Mode 0 treats no tag as empty.
			for ( int i = 0; i < tags.length; i++ ) {
				if ( tagName.equalsIgnoreCase(tags[i]) ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * IsBadHTMLEmptyTag( int, String ) - true for a set of tags
	 * that should always have a matching close tag but may be
	 * encountered without one.
	 */
	static protected boolean IsBadHTMLEmptyTag( int mode, String tagName )
	{
		// tags that can (but shouldn't) stand on their own 
		// without a close tag.
		final String[] tags = {
			"A", "B", "I", "P", "U",
			"FONT", "STRIKE", "SUB", "SUP"
		};
		
		// Only mode 2 accepts these tags without an end tag.
		if ( mode == 2 ) {
			for ( int i = 0; i < tags.length; i++ ) {
				if ( tagName.equalsIgnoreCase(tags[i]) ) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * ReadStartTag( int, Reader ) - read from the stream
	 * and into the node starting at the position after the '<'.
	 *
	 * @param mode the parse mode
	 * @param in the stream being read
	 */
	protected void ReadStartTag( int mode, Reader in )
	throws IOException, E_BadSyntax
	{
		char endChar = GetEndChar();

		///////////////////////////////////////////////
		// The first "word" is the name; the rest is
		// the attribute list.
		//
		int stat = 0;
		String[] temp = { mName };
		ReadName( in, endChar, temp );
		mName = temp[0]; 

		///////////////////////////////////////////////
		// Now, scan for the first '>'.  The first '>'
		// that comes outside a quotation ends the tag.
		//
		char c;

		while ( true ) {

			// mark(1) before each read needs a Reader that supports mark, such as the
			// BufferedReader and StringReader the document passes in.
			in.mark(1);
			stat = in.read();
			c = (char)stat;

			// mType keeps its prior value, which is 0 from the stream constructor, and Write
			// outputs nothing for 0.
			if ( stat == -1 ) {
				// No max -- just accept what's there
				return;
			}
			else if ( c=='\'' || c=='"' ) {
				// Quoted text is copied whole, quotes included, so '>' or ']' inside a quoted
				// value does not end the tag.
				char quote = c;
				mAllAttrs += c;
				do {
					in.mark(1);
					stat = in.read();
					c = (char)stat;
					mAllAttrs += c;
				}
				while ( c != quote && stat != -1 );
			}
			else if ( c == '/' ) {
				in.mark(1);
				stat = in.read();
				c = (char)stat;
				// A '/' not followed by the end character is ordinary text, as in an unquoted path
				// value.
				if ( c != endChar ) {
					// keep the slash
					mAllAttrs += '/';
					mAllAttrs += c;
				}
				else {
					// This was a <whatever/> -- it's a closed self.
					// End of the tag.
					mType = 5;
					return;
				}
			}
			else if ( c == endChar ) {
				// Names starting with '?' or '!' never take children.
				if ( IsSpecial() ) {
					mType = 3;
				}
				else {
					mType = 2;
				}
				return;
			}
			else {
				mAllAttrs += c;
			}
		}
	}

	protected char GetEndChar() {
		return (mIsDSTag)? ']' : '>';
	}

	// nested class representing name, value and non-semantic whitespace
	private class CAttr {

		// constructor
		public CAttr( String name, String value, String postText ) {
			mName	  = name;
			mHasValue = false;
			mDelim	  = '\0';
			SetValue( value );
			if ( postText != null ) {
				mPostText = postText;
			}
		}

		public String GetName() {
			return mName;
		}

		public String GetValue() {
			return mValue;
		}

		// SetValue( String ) - a quoted value keeps its delimiter separately
		public void SetValue( String value ) {
			// A non-null value must be non-empty, since its first character is checked for a
			// quote. A leading quote drops the first and last characters: "\"x y\"" stores x y
			// with delimiter '"'.
			if ( value != null ) {
				mHasValue = true;
				if ( value.charAt(0)=='\'' || value.charAt(0)=='"' ) {
					mDelim	= value.charAt(0);
					mValue	= value.substring( 1, value.length()-1 );
				}
				else {
					mValue = value;
				}
			}
			else {
				mHasValue = false;
				mValue	  = "";
			}
		}

		// Append( String ) - append this attribute's text to the given string
		public String Append( String attrs ) {
			// An attribute without a value renders as its bare name, followed by its postText.
			attrs += mName;
			if ( mHasValue ) {
				attrs += '=';
				if ( mDelim != '\0' ) {
					attrs += mDelim;
				}
				attrs += mValue;
				if ( mDelim != '\0' ) {
					attrs += mDelim;
				}
			}
			attrs += mPostText;
			return attrs;
		}

		// XMLNormalize() -
		public void XMLNormalize() {
			// Boolean attribute => QuoteMe=="QuoteMe"
			if (!mHasValue) {
				SetValue( mName );
			}
			// A value containing '"' gets single quotes: a"b becomes 'a"b'.
			if ( mDelim=='\0') {
				if ( mValue.indexOf('"') >= 0 ) {
					mDelim = '\'';
				}
				else {
					mDelim = '"';
				}
			}
		}

		// AppendSpace() - make sure the attribute is followed by whitespace
		public void AppendSpace() {
			// Nothing is added when whitespace already follows, so repeated calls add at most one
			// space.
			if (mPostText.length() != 0 &&
				Character.isWhitespace(mPostText.charAt(0))){
				// don't add it
			}
			else {
				mPostText += ' ';
			}
		}
		
		//data
		private String mName="";
		private String mValue=""; 
		private boolean mHasValue;
		private char mDelim;
		private String mPostText="";
	}

	/* Private methods */

	private void ParseAttrs()
	{
		// Check whether already done
		if ( mAttrsParsed ) {
			return;
		}

		// Meta instructions carry no attributes
		if ( mName.charAt(0) == '!' ) {
			mAttrsParsed = true;
			return;
		}

		// Pre-clean
		mAttrList.clear();

		// leading white space
		//
		String allAttrs = mAllAttrs;
		// Text that is empty, all whitespace or starts with a non-letter stays unparsed in
		// mAllAttrs, with an empty list.
		String attrStart = SkipWhite( allAttrs );
		if ( attrStart == null || attrStart.length() == 0 ) {
			mAttrsParsed = true;
			return;
		}
		if (!Character.isLetter(attrStart.charAt(0))) {
			// no attrs
			mAttrsParsed = true;
			return;
		}

		String name = "";
		String value = "";
		String postText = "";
		int nextAttrIndex;
		char cp = 0;

		// Parse it
		//
		for ( int index = 0; index < attrStart.length(); index += nextAttrIndex ) {

			////////////////////////////////////////////////////////////////
			//	(1)	get the name
			//
			cp = (char)attrStart.charAt( index );
			name = "";
			boolean shouldContinue = true;
			while ( shouldContinue ) {
				if ( index < attrStart.length() ) {
					cp = (char)attrStart.charAt( index );
				}
				else {
					shouldContinue = false;
				}

				if ( cp == '=' || Character.isWhitespace(cp) ) {
					shouldContinue = false;
				}

				if ( shouldContinue ) {
					name += cp;
					index++;
				}
			}

			////////////////////////////////////////////////////////////////
			//	(2)	get value
			//
			//	-- what we do here depends on the delimiter.
			//	If there is no delimiter, the value string
			//	goes to whitespace or the end.
			//
			boolean haveValue = false;
			value = "";
			if ( cp == '=' ) {
				haveValue = true;

				index++;
				cp = (char)attrStart.charAt( index );
				if ( cp=='\'' || cp=='"' ) {
					char delim = cp;
					index++;
					cp = (char)attrStart.charAt( index );
					// The value keeps its delimiters here so CAttr can record which quote was
					// used.
					value += delim;

					// Read to the next delim
					shouldContinue = true;
					while ( shouldContinue ) {
						if ( index < attrStart.length() ) {
							cp = (char)attrStart.charAt( index );
						}
						else {
							shouldContinue = false;
						}
						if ( cp != delim ) {
							value += cp;
							index++;
						}
						else {
							shouldContinue = false;
						}
					}

					// Include the delimiter as part of the value
					value += delim;
					index++;
					if ( index < attrStart.length() ) {
						cp = attrStart.charAt( index );
					}
				}
				else {
					// quotes are not required -- but the token stops
					// at a white space character
					while ( cp!=0 && !Character.isWhitespace(cp) ) {
						if ( index <= attrStart.length()-1 ) {
							cp = (char)attrStart.charAt( index );
							if ( Character.isWhitespace(cp) ) {
								break;
							}
							value += cp;
						}
						else {
							index--;
							cp = 0;
						}
						index++;
					}
				}
			}

			// (3) postText

			String attrEnd	= attrStart.substring( index );
			// Whitespace after the value becomes this attribute's postText, and the index steps
			// past it to the next name.
			nextAttrIndex	= SkipWhiteIndex( attrEnd );
			postText		= attrEnd.substring( 0, nextAttrIndex );

			mAttrList.add( haveValue ? new CAttr( name, value, postText )
									 : new CAttr( name, null, postText ));
		}

		// post-clean
		mAllAttrs = mAllAttrs.substring(0,SkipWhiteIndex(mAllAttrs));
		// mAllAttrs now keeps only its leading whitespace; the rest lives in mAttrList. For
		// example, ` a="1"  b` leaves " ", with a (value 1, delimiter '"', postText of two spaces)
		// and b (no value).
		mAttrsParsed = true;
	}

	// SkipWhite( String ) - the string from its first non-white character
	private String SkipWhite( String str ) {
		for ( int index = 0; index<str.length(); index++ ) {
			if ( !Character.isWhitespace(str.charAt(index))) {
				return str.substring(index);
			}
		}
		return "";
	}

	// SkipWhiteIndex( String ) - index of the first non-white character
	private int SkipWhiteIndex( String str ) {
		for ( int index = 0; index<str.length(); index++ ) {
			if ( !Character.isWhitespace(str.charAt(index))) {
				return index;
			}
		}
		// Both branches return the length, so an all-whitespace string is skipped entirely.
		if ( str.length() == 0 ) {
			return 0;
		}
		else {
			// all white: skip all of it
			return str.length();
		}
	}

	// UnparseAttrs() - fold the parsed attributes back into the text
	private void UnparseAttrs() {
		// Appends in list order after the leading whitespace kept by ParseAttrs, restoring the
		// text form.
		for ( int i=0; i<mAttrList.size(); i++ ) {
			mAllAttrs = mAttrList.get(i).Append( mAllAttrs );
		}
		mAttrList.clear();
		mAttrsParsed = false;
	}

	// FindAttr( String ) - index of the named attribute, or -1
	private int FindAttr( String name ) {
		// Parses on first use; the first match ignoring case wins.
		ParseAttrs();
		for ( int i=0; i<mAttrList.size(); i++ ) {
			if ( name.equalsIgnoreCase(mAttrList.get(i).GetName()) ){
				return i;
			}
		}
		return -1;
	}

	// XMLNormalizeAttrs() - normalize the attribute without semantically modifying it
	private void XMLNormalizeAttrs()
	{
		// Special tags keep their attribute text untouched.
		if ( !IsSpecial() ) {
			ParseAttrs();
			for ( int i=0; i<mAttrList.size(); i++) {
				mAttrList.get(i).XMLNormalize();
			}
			UnparseAttrs();
		}
	}

	/* data members */

	private int		mType;
	private String	mName;
	private boolean	mIsDSTag;
	private String	mAllAttrs	 = "";
	private boolean mAttrsParsed;
	private Vector<CAttr> mAttrList = new Vector<CAttr>();
}

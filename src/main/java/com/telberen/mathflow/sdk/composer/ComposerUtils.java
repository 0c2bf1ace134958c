package com.telberen.mathflow.sdk.composer;

public class ComposerUtils {

	// generate a tag name; either starting or ending. 
	//	No attributes are set or included in the tag
	//	Tag names should closely adhere to the standard.
	public static final String makeTag( String tagname, boolean close )	{
		StringBuffer out = new StringBuffer("<");
		if ( close ) out.append('/');
		out.append(tagname);
		out.append(">");
		return out.toString();
	}
	
	// generate a CDATA wrapped with a tag name
	//	Tag names should closely adhere to the standard.
	public static final String wrapInTags(String tagname, String cdata) {
		// wrapInTags("mi", "x") gives "<mi>x</mi>"; characters such as < or & in cdata are not
		// escaped.
		return makeTag(tagname,false) + cdata + makeTag(tagname,true);
	}
	
	// generate a CDATA wrapped with a tag name; the CDATA is an int
	//	Tag names should closely adhere to the standard.
	public static final String wrapInTags(String tagname, int cdata) {
		// The int is written in decimal, so -2 gives "<mn>-2</mn>".
		return makeTag(tagname,false) + cdata + makeTag(tagname,true);
	}
	
}

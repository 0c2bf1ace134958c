package welmefen.priv.fontstealer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

import welmefen.priv.templatemaker.Hexer;

/**
 * Manage a table of character entity names and their unicodes.
 *
 * Read the table from a file.
 * File is comma separated and easily created in Excel
 * by saving the file as a CSV.
 * In Excel, make the first two columns TEXT and be sure
 * then when reading into Excel you declare them as TEXT.
 * That will prevent Excel from assuming that the unicode is
 * an integer and from making non-significant zeros not significant,
 * which will happen if you do not do that.
 * The file should have lines in the format
 *   "charEntityName","0xunicode_integer"
 * 
 * @see FontStealer
 * @see CharStamp
 */
public class CharTable extends Hashtable<String, CharTable.Info> {
  private static final long serialVersionUID = 1L;
  static final int COMMA = (int) ',';
     
  /**
   * This records keys in first-insertion order, which Hashtable does not keep; dump walks this
   * list.
   */
  ArrayList<Object> keyList = new ArrayList<Object>();
  /**
   * This maps unicode back to name. When two names share a unicode, the later put wins here.
   */
  Hashtable<Object, Object> reverse = new Hashtable<Object, Object>();

  /**
   * Structure to hold info linked to a character name.
   */
  public class Info {
    public int unicode;  // unicode hex value for the character.
    public int fontblock;  // font block number.

    public Info( int unicode, int fontblock ) {
      this.unicode = unicode;
      this.fontblock = fontblock;
    }

    public Info( ) {
      this.unicode = -1;
      this.fontblock = -1;
    }

    /**
     * String representation of an Info object.
     */
    @Override
    public String toString() {
      // Fields still at -1 print as empty, so a row with no font block ends in a bare comma.
      return (((unicode>=0)
	       ? ("0x"+Hexer.toPaddedHexString(unicode,4)) : "")
	      +","+
	      ((fontblock>=0) ? (""+fontblock) : ""));
    }
  }

  /**
   * Read table from a file.
   */
  public CharTable( String filename ) {
    parse(filename);
  }

  /** 
   * Add an entry to the table and record its reverse mapping by Unicode.
   */
  @Override
  public synchronized Info put( String key, Info value ) {
    // This check runs before super.put, so a replaced key is not listed twice in keyList.
    if( get(key) == null )
      keyList.add(key);
    Info myInfo = value;
    reverse.put(new Integer(myInfo.unicode),key);
    return super.put(key,value);
  }
  
  /**
   * Case-sensitive reverse search to find the entity name for a character.
   * @param unicode The unicode index for the character.
   * @return The corresponding entity name.  Return null if not found.
   */
  public String getKey( int unicode ) {
    String name = (String) reverse.get(new Integer(unicode));
    return name;
  }
  
  /*
   * Parse a file of lines of the form "char","0x####"
   * and add each entry to this table.
   */
  public void parse( String filename ) {
    Info myInfo = null;
    String name = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(filename);
      Reader r = new BufferedReader(new InputStreamReader(fis));
      StreamTokenizer st = new StreamTokenizer( r );
      // After resetSyntax every character is ordinary. Letters, digits and underscore then form
      // words, so 0x2201 is one word, and quotes and commas come back as single-character tokens.
      st.resetSyntax();
      st.wordChars( (int) 'a',(int) 'z');
      st.wordChars( (int) 'A',(int) 'Z');
      st.wordChars( (int) '_',(int) '_');
      st.wordChars( (int) '0',(int) '9');
      st.eolIsSignificant( true );
      int tok;
      // States: 1 name, 2 comma, 3 unicode, 4 optional comma, 5 font block, 6 end of line. A row
      // is stored only on an EOL seen in state 4, 5 or 6, and quote tokens are ignored in every
      // state.
      int state = 1;
      while( (tok=st.nextToken()) != StreamTokenizer.TT_EOF ) {

	switch( state )
	  {
	  case 1:  // Looking for character name.
	    if( tok == StreamTokenizer.TT_WORD ) {
	      name = st.sval;
	      myInfo = new Info();
	      state = 2;
	    }
	    break;
	  case 2:  // Looking for first comma.
	    if( tok == COMMA ) {
	      state = 3;
	    }
	    break;
	  case 3:  // Looking for Unicode value.
	    if( tok == StreamTokenizer.TT_WORD ) {
	      // parseHexInt throws on a malformed value. The catch below then stops reading the whole
	      // file, keeping the rows already stored.
	      myInfo.unicode = parseHexInt(st.sval);
	      state = 4;
	    }
	    else if( tok == COMMA ) {
	      /* skip token */
	      state = 5;
	    }
	    break;
	  case 4:  // Looking for optional second comma.
	    if( tok == COMMA ) {
	      /* skip token */
	      state = 5;
	    }
	    else if( tok == StreamTokenizer.TT_EOL ) {
	      this.put( name, myInfo );
	      state = 1;
	    }
	    break;
	  case 5:  // Looking for font block value.
	    if( tok == StreamTokenizer.TT_WORD ) {
	      myInfo.fontblock = Integer.parseInt(st.sval);
	      state = 6;
	    }
	    else if( tok == COMMA ) {
	      /* skip token */
	      state = 6;
	    }
	    else if( tok == StreamTokenizer.TT_EOL ) {
	      this.put( name, myInfo );
	      state = 1;
	    }
	    break;
	  case 6:  // Looking for EOL.
	    if( tok == StreamTokenizer.TT_EOL ) {
	      this.put( name, myInfo );
	      state = 1;
	    }
	    break;
	  }
      }
    }
    catch( Exception e ) {
      // Any I/O or number error is only printed; the table keeps whatever rows were read before
      // it.
      System.out.println("exception: "+e);
    }
    finally {
      if( fis != null ) {
        try {
          fis.close();
        }
        catch( IOException e ) {
          System.out.println("exception: "+e);
        }
      }
    }
  }

  public void dump() {
    ListIterator<Object> li = keyList.listIterator(0);
    while( li.hasNext() ) {
      String name = (String) li.next();
      Info myInfo = get(name);
      System.out.println(name+","+myInfo);
    }
  }

  /** 
   * Parse an integer form a string, which may begin with "0x.
   */
  public static int parseHexInt( String s ) {
    String ns = s;
    // The prefix test ignores case, so 0x and 0X are both stripped. For example, "0x2201" and
    // "2201" both give 8705.
    if( ns.toUpperCase().startsWith("0X") )
      ns = ns.substring(2);
    return Integer.parseInt(ns,16);
  }
  
  /** Identify String names for integer tokens returned by StreamTokenizer.
   */
  public static String TokenString( int n ) {
    // Ordinary characters come back as their char code, for example 44 for a comma.
    if( n == StreamTokenizer.TT_EOL )
      return "EOL";
    if( n == StreamTokenizer.TT_EOF )
      return "EOF";
    if( n == StreamTokenizer.TT_WORD )
      return "WORD";
    if( n == StreamTokenizer.TT_NUMBER )
      return "NUMBER";
    return ""+n;
  }
}

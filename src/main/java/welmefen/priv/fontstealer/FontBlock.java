package welmefen.priv.fontstealer;

import java.awt.Component;
import java.awt.Graphics2D;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * A font block, a collection of character stamps.
 * Maintain some operations we might want to do on the entire block.
 *
 * @see CharStamp
 */
public class FontBlock {
  ArrayList<Object> charStamps; 

  public FontBlock() {
    charStamps = new ArrayList<Object>();
  }
  
  public void add( CharStamp cs,
		   Component com
		   ) {
    charStamps.add(cs);
  }

  /**
   * Render this font block using graphics context g2.
   */
  public void render( Graphics2D g2, CharTable charTable ) {
    int x = 5;
    int y = 5;
    ListIterator<Object> li = charStamps.listIterator(0);
    while( li.hasNext() ) {
      CharStamp cs = (CharStamp) li.next();
      int h = cs.render( g2, x, y, charTable );
      // Stamps stack top to bottom in insertion order, each row taking its rendered height plus 15
      // pixels.
      y += h + 15;
    }
  }
  
  /**
   * Delete contents of this font block.
   */
  public void clear() {
    charStamps.clear();
  }

  /**
   * Write this font block to a file.
   * @return string name for file name.
   */
  public String writeFile( int blockno, CharTable charTable ) {
    try {
      // The path is relative to the working directory, this package's folder, and reaches the
      // welmefen.symfonts package folder. If that is absent, the open throws and null is returned.
      StringBuffer fileName = new StringBuffer( "../../symfonts/sym" );
      fileName.append(blockno+".java");
      FileOutputStream fout = new FileOutputStream( fileName.toString() );
      PrintStream pout = new PrintStream(fout);
      dump( pout, blockno, charTable );
      pout.close();
      fout.close();
      return fileName.toString();
    }
    catch( Exception e ) {
      System.out.println("Exception write writing symfont: "+e);
      return null;
    }
  }
  
  /**
   * Dump to stream out as Java source for a symbol-font class.
   */
  public void dump( PrintStream out, int blockno, CharTable charTable ) {
    // The class name symN must match the file symN.java that writeFile creates.
    StringBuffer className = new StringBuffer("sym");
    className.append(""+blockno);
    
    out.println("package welmefen.symfonts;");
    out.println("");
    out.println("import java.util.Hashtable;");
    out.println("import welmefen.constants.CharConstants;");
    out.println("");
    out.print("public final class ");
    out.print(className);
    out.println(" extends SymFont");
    out.println("    implements CharConstants,SymFontConstants {");
    out.print("  public ");
    out.print(className);
    out.print("(){");
    out.println("");
    out.println("      charHash   = new Hashtable();");
    out.println("");
    ListIterator<Object> li = charStamps.listIterator(0);
    // Image arrays are numbered from 1 in insertion order, giving each stamp a distinct array name
    // within the generated class.
    int imgidx = 1;
    while( li.hasNext() ) {
      CharStamp cs = (CharStamp) li.next();
      cs.dump( out, imgidx++, charTable );
    }
    out.println("");
    out.println("    }");
    out.println("");
    out.println("}");
  }
}

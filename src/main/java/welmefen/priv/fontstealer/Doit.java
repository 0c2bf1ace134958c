/*
 * Takes a font name, style and size from the command-line arguments and prints an identifier that
 * drops spaces and hyphens and upper-cases the name. For example, "Times New-Roman" 1 24 prints
 * "id = fontTIMESNEWROMAN_1_24".
 */
package welmefen.priv.fontstealer;

/**
 * Scratch program for odds and ends.
 */
class Doit {

  public static void main( String args[] ) {
    String id = fontIdentifier(args[0],Integer.parseInt(args[1]),Integer.parseInt(args[2]));
    System.out.println("id = "+id);
  }

  static String fontIdentifier( String fontName, int style, int size ) {
    StringBuffer id = new StringBuffer();
    int len = fontName.length();
    for( int i=0; i<len; i++ ) {
      char c = fontName.charAt(i);
      if( (c != ' ') && (c != '-') )
	id.append(c);
    }
    return "font"+id.toString().toUpperCase()+"_"+style+"_"+size;
  }
}

/*
 * Keeps one static, process-wide table of extra attribute names, each with two flags saying
 * whether the attribute is cleared when its element is moved or copied. readAllowedAttributes
 * fills the table from a preference file, addAllowedAttribute adds one entry, and the is* methods
 * query it. An entry named "any" answers for every name that has no entry of its own. The
 * lax-parsing switch is only stored and returned here.
 */
package welmefen.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Hashtable;

public class ForeignAttributes {
  
  private static class AttributeEntry {
    
    private boolean clearOnMove = false;
    private boolean clearOnCopy = false;
    
    public AttributeEntry(boolean cm, boolean cc) {
      clearOnMove = cm;
      clearOnCopy = cc;
    }
    
    public boolean isClearOnMove() {
      return clearOnMove;
    }
    
    public boolean isClearOnCopy() {
      return clearOnCopy;
    }
    
  }
  
  private static Hashtable<String, AttributeEntry> attrs =
    new Hashtable<>();
  
  private static boolean laxAttributeParsing = false;
  
  
  /**
   * Reads lines of the form name|flag|flag from the preference directory and adds them to the
   * table without clearing earlier entries. Nothing is read if the preference directory is empty,
   * and a missing or unreadable file is silently ignored, keeping any entries already put.
   */
  public static void readAllowedAttributes() {
    
    String fileName;
    
    if (((ApplicationInfo.getPrefDir()).length() > 0)) {
      
      fileName = ApplicationInfo.getPrefDir() + ApplicationInfo.getAttributesFileName();
      
      try {
        
        //  Wrap the FileReader in a BufferedReader.
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        
        String line, name = "", value1 = "", value2 = "";
        
        int index, index2;
        try {
          do {
            line = in.readLine();
            
            if (line != null) {
              
              index = line.indexOf('|');
              if (index > 0 && index < line.length()-1) {
                name = line.substring(0,index).trim();
              }
              index2 = line.indexOf('|',index+1);
              if (index2 > 0 && index2 < line.length()-1) {
                // Flags are lowercased before they are compared, so "mathcolor|Yes|no" gives
                // clearOnMove true and clearOnCopy false; any value other than yes counts as
                // false.
                value1 = line.substring(index+1,index2).toLowerCase().trim();
                value2 = line.substring(index2+1).toLowerCase().trim();
              }
              
              attrs.put(name, new AttributeEntry( value1.equals("yes"), value2.equals("yes") ));
              
            }
            
          } while (line != null);
          
        } finally { in.close(); }
        
      } catch (FileNotFoundException fnfe) {
      } catch (Exception ioe) { }
      
    }
    
  }
  
  public static boolean isAllowedAttribute(String name) {
    if (attrs.containsKey(name)) return true;
    else if (attrs.containsKey("any")) return true;
    else return false;
  }
  
  public static boolean isClearOnMove(String name) {
    AttributeEntry ae = attrs.get(name);
    if (ae == null) ae = attrs.get("any");
    if (ae != null) return ae.isClearOnMove();
    else return false;
  }
  
  public static boolean isClearOnCopy(String name) {
    AttributeEntry ae = attrs.get(name);
    if (ae == null) ae = attrs.get("any");
    if (ae != null) return ae.isClearOnCopy();
    else return false;
  }
  
  
  public static void addAllowedAttribute(String name, boolean clearOnMove, boolean clearOnCopy) {
    attrs.put(name, new AttributeEntry(clearOnMove,clearOnCopy));
  }
  
  
  public static void setLaxAttributeParsing(boolean belax) {
    laxAttributeParsing = belax;
  }
  
  
  public static boolean isLaxAttributeParsing() {
    return laxAttributeParsing;
  }
  
  
}

/*
 * Holds a macro's name, replacement text and argument count; toString renders them as
 * name[n]="replacement".
 */
package welmefen.parser.webtex;

class Macro
 {
    String name;
    String replacement = "";
    int numargs = 0;

    Macro() {}

    public String toString() {
       return name + "[" + numargs + "]=\"" + replacement +"\"";
    }
 }

/*
 * Left-pads the hex digits of n with zeros to len characters, e.g. (0xab, 4) gives "00ab".
 */
package welmefen.priv.templatemaker;

public class Hexer {
    public static String toPaddedHexString(int n, int len) {
        StringBuffer sn = new StringBuffer(Integer.toHexString(n));
        while (sn.length()<len) {
            sn.insert(0, '0');
        }
        return sn.toString();
    }
}

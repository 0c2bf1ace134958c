package welmefen.util;

/**
 * Helpers for the image writers.
 */
public class ImageWriterUtil {

    /**
     * Prepares MathML for the native renderer, which receives the markup as a string across the
     * native interface. Every character outside ASCII is written as a decimal character
     * reference, so "&lt;mi&gt;\u03b1&lt;/mi&gt;" becomes "&lt;mi&gt;&amp;#945;&lt;/mi&gt;"; a
     * character beyond the BMP becomes one reference to its code point. Markup, entity
     * references and ASCII text are copied unchanged. The result means the same MathML to the
     * Java renderer, and a second pass changes nothing.
     *
     * @param mml the MathML to prepare; null gives null.
     * @return the prepared MathML.
     */
    public static String postProcessForMP(String mml) {
        if (mml == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(mml.length());
        for (int i = 0; i < mml.length(); ) {
            int cp = mml.codePointAt(i);
            if (cp > 0x7F) {
                sb.append("&#").append(cp).append(';');
            } else {
                sb.append((char) cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}

package welmefen.app;

import java.awt.Color;
import java.awt.Component;

import welmefen.constants.ColorDictionary;
import welmefen.fonts.FontBroker;
import welmefen.parser.mathml.ParseException;
import welmefen.parser.mathml.mathml;
import welmefen.resources.Messages;

/**
 * Builds display equations (DEquation) from MathML.
 */
public class DEquationFactory {

    /**
     * @param mml the equation as MathML
     * @param opts its display properties; later changes to opts don't affect it
     * @param observer component that serves as image observer, or null (for example headless)
     * @throws EquationException when the MathML does not parse
     */
    public static EquationProvider instantiateEquationProvider(String mml, EquationOptions opts,
            Component observer) throws EquationException {
        Handler h = new Handler();
        if (observer != null) {
            h.setParameters(observer, null);
        }
        FontBroker.initialize(true);

        DEquation eq = new DEquation(h, opts);
        mathml parser = new mathml();
        parser.init(h);
        try {
            parser.parse(mml, eq.markupRoot);
        } catch (ParseException pe) {
            throw new EquationException(pe.getMessage());
        }
        return eq;
    }

    /**
     * @param pointSize point size in points
     * @param fg foreground colour
     * @param bg background colour
     */
    public static EquationProvider instantiateEquationProvider(String mml, int pointSize, Color fg, Color bg,
            Component observer) throws EquationException {
        EquationOptions opts = new EquationOptions();
        opts.setPointsize(pointSize);
        if (fg != null) {
            opts.setForegroundColor(fg);
        }
        if (bg != null) {
            opts.setBackgroundColor(bg);
        }
        return instantiateEquationProvider(mml, opts, observer);
    }

    /**
     * The point size as a number, the colours as MathML colour values; a colour that does not
     * resolve keeps the default (black on white).
     *
     * @throws EquationException also when the point size is not a number
     */
    public static EquationProvider instantiateEquationProvider(String mml, String pointSize, String fg,
            String bg, Component observer) throws EquationException {
        int size;
        try {
            size = Integer.parseInt(pointSize.trim());
        } catch (Exception e) {
            throw new EquationException(Messages.getString("Invalid point size: {0}", pointSize));
        }
        return instantiateEquationProvider(mml, size, ColorDictionary.resolveColor(fg),
                ColorDictionary.resolveColor(bg), observer);
    }
}

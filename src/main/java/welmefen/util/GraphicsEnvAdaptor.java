package welmefen.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

/**
 * The graphics services that differ between a display and a headless environment.
 * GraphicsUtilities loads an implementation by name (HeadlessEnvAdaptor) and forwards to it;
 * AWTEnvAdaptor is the display-bound one.
 */
public interface GraphicsEnvAdaptor {

    /**
     * @return true when no display, keyboard or mouse is available.
     */
    public boolean isHeadless();

    /**
     * @param f the font to draw with.
     * @param c the character to draw.
     * @return whether c can be drawn with f.
     */
    public boolean canDisplay(Font f, char c);

    /**
     * Creates an offscreen image to draw on.
     *
     * @param ww width in pixels.
     * @param hh height in pixels.
     * @param c the component the image is for; an implementation may ignore it.
     * @return the new image.
     */
    public Image createImage(int ww, int hh, Component c);
}

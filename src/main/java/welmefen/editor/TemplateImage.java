package welmefen.editor;

import java.awt.image.BufferedImage;

/**
 * Class for holding math template images and their associated
 * width, ascent, descent, height, and image cue.   Used by the 
 * template toolbar to store all relevant information for the template.
 */
public class TemplateImage {

	public int width = 0;
	public int ascent = 0;
	public int descent = 0;
	public int height = 0;
	public BufferedImage image = null;
	public String cue = null;
	
	/**
	 *  Creates a template image record; the descent is derived from
	 *  the height and the ascent.
	 */
	public TemplateImage(String cueText,
			int imgWidth, int imgAscent, int imgHeight,
			BufferedImage img) {

		this.cue = cueText;
		this.width = imgWidth;
		this.ascent = imgAscent;
		this.height = imgHeight;
		// Descent is whatever lies below the baseline. For example, height 30 and ascent 22 give
		// descent 8. It is not recomputed if the public fields change later.
		this.descent =  imgHeight - imgAscent;
		this.image = img;
	}
}

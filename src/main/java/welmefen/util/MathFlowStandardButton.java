package welmefen.util;

import java.net.URL;

import javax.swing.ImageIcon;

import welmefen.resources.Messages;

public class MathFlowStandardButton extends FixedSizeButton {
	private static final long serialVersionUID = 1L;

	private String label;

	/** A button with this name will be rendered with an appropriate PNG, GIF or JPG image (if one is available)
	 */
	private static final String OK_BUTTON_NAME = "mfOKButton";
	private static final String CANCEL_BUTTON_NAME = "mfCancelButton";
	
	public MathFlowStandardButton( String label ) {
		// The button text is the translated label. The field keeps the untranslated key, so the
		// "OK"/"Cancel" checks below work in any locale.
		super(Messages.getString(label));
		this.label = label;
		updateNameAndIcon();
	}
	
	/** If we can find a suitable image, use it as the button icon.
	 */
		
	private void updateNameAndIcon() {
		// Only the keys "OK" and "Cancel" get a component name and icon; any other label stays
		// text-only.
		if( label.equals("OK")) {
			setName(OK_BUTTON_NAME);
		}
		else if( label.equals("Cancel")) {
			setName(CANCEL_BUTTON_NAME);
		}
		
		URL imageURL = null;
		
		if( label.equals("OK")) {
			// Lookup order is PNG, then GIF, then JPG, through the system class loader. The first
			// one found wins, and if none is found there is no icon.
			imageURL = ClassLoader.getSystemResource( OK_BUTTON_NAME + ".png");
			if( imageURL == null ) {
				imageURL = ClassLoader.getSystemResource( OK_BUTTON_NAME + ".gif");
			}
			if( imageURL == null ) {
				imageURL = ClassLoader.getSystemResource( OK_BUTTON_NAME + ".jpg");
			}
			if( imageURL != null ) {
				setIcon( new ImageIcon(imageURL) );
			}
		}
		else if( label.equals("Cancel")) {
			imageURL = ClassLoader.getSystemResource( CANCEL_BUTTON_NAME + ".png" );
			if( imageURL == null ) {
				imageURL = ClassLoader.getSystemResource( CANCEL_BUTTON_NAME + ".gif" );
			}
			if( imageURL == null ) {
				imageURL = ClassLoader.getSystemResource( CANCEL_BUTTON_NAME + ".jpg" );
			}
			if( imageURL != null ) {
				setIcon( new ImageIcon(imageURL) );
			}
		}
	}
}

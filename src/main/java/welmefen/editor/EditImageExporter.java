package welmefen.editor;

/**
 * An editor window that exports the equation as an image file, and copies an image tag that
 * refers to the saved image. ImageOptionDialog edits its image preferences and
 * ImageTagOptionDialog its image tag preferences.
 */
public interface EditImageExporter extends EditTopWindow {

    /**
     * Sets the image export preferences.
     *
     * @param imageType the image type: gif, png or jpeg
     * @param base the base name of image files
     * @param preserved whether the screen magnification is kept in the image
     */
    void setImageOptions(String imageType, String base, boolean preserved);

    /**
     * Sets the image tag preferences.
     *
     * @param width the width attribute of the tag
     * @param height the height attribute of the tag
     * @param url the URL of the image folder
     */
    void setImageTagOptions(String width, String height, String url);

    /**
     * Returns the image type: gif, png or jpeg.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    String getImageType(boolean is_default);

    /**
     * Returns the base name of image files.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    String getImageBase(boolean is_default);

    /**
     * Returns the width attribute of the image tag.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    String getImageWidth(boolean is_default);

    /**
     * Returns the height attribute of the image tag.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    String getImageHeight(boolean is_default);

    /**
     * Returns the URL of the image folder.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    String getImageURL(boolean is_default);

    /**
     * Returns the name of the image file last saved, or null if none was saved.
     */
    String getImageName();

    /**
     * Returns whether the screen magnification is kept in the image.
     *
     * @param is_default true for the built-in default, false for the current preference
     */
    boolean getScreenPreserved(boolean is_default);

    /** Copies an image tag for the saved image to the clipboard. */
    void eqCopyAsImage();

    /** Saves the equation as an image, in a file the user chooses. */
    void eqSaveAsImage();
}

package welmefen.app;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Toolkit;

import javax.swing.JPanel;

import welmefen.constants.ColorDictionary;
import welmefen.editor.ActionPropDialog;
import welmefen.editor.AncestryPanel;
import welmefen.editor.ClipboardWindow;
import welmefen.editor.CommonAttrsPropDialog;
import welmefen.editor.ConfigToolbarParser;
import welmefen.editor.EditorMenuInterface;
import welmefen.editor.FunctionsRecognizedDialog;
import welmefen.editor.InsertMMultiscriptsDialog;
import welmefen.editor.InsertMatrixDialog;
import welmefen.editor.InsertSymbolDialog;
import welmefen.editor.LayoutPropDialog;
import welmefen.editor.LinebreakPreferenceDialog;
import welmefen.editor.LinebreakPropDialog;
import welmefen.editor.MEncloseAttributeDialog;
import welmefen.editor.MSpacePropDialog;
import welmefen.editor.MathFlowToolbar;
import welmefen.editor.MatrixPropDialog;
import welmefen.editor.OpPropDialog;
import welmefen.editor.PalettesToolbar;
import welmefen.editor.StyleFontPropDialog;
import welmefen.editor.StyleGeneralPreferenceDialog;
import welmefen.editor.StyleStatuslinePanel;
import welmefen.editor.Template;
import welmefen.fonts.StylesManager;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MAction;
import welmefen.schema.MEnclose;
import welmefen.schema.MLabeledTr;
import welmefen.schema.MRow;
import welmefen.schema.MSpace;
import welmefen.schema.MStyle;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.Normalizer;
import welmefen.util.EquationUtilities;
import welmefen.util.GraphicsUtilities;
import welmefen.util.HelpInfo;
import welmefen.util.JavaHelpWindowAdapter;
import welmefen.util.OptionsInfo;

/**
 * This class is the Java implementation of the MathFlow Style canvas. All
 * Style functionalities are provided in this class. This class corresponds to
 * the  EditorPanel class based on the MathFlow Standard editor.
 */

public class StyleEditorPanel extends EditorPanel {

    private static final long serialVersionUID = 1L;

    /** the status line panel */
    protected StyleStatuslinePanel statuslinePanel;

    /** the menu bar */
    protected EditorMenuInterface editorMenu;

    /** the insert matrix dialogue */
    private InsertMatrixDialog insertMatrixDialog;

    /** the insert symbol dialog */
    private InsertSymbolDialog insertSymbolDialog;

    /** the insert multiscripts dialog */
    private InsertMMultiscriptsDialog insertMMultiscriptsDialog;

    /** the insert functionsRecognizedDialog */
    private FunctionsRecognizedDialog functionsRecSettings;

    /** the font properties dialog */
    private StyleFontPropDialog fontPropDialog;

    /** the operator properties dialog */
    private OpPropDialog operatorPropDialog;

    /** the layout properties dialog */
    private LayoutPropDialog layoutPropDialog;

    /** the matrix properties dialog */
    private MatrixPropDialog matrixPropDialog;

    /**  the mspace properties dialog */
    private MSpacePropDialog mspacePropDialog;

    /**  the common attributes properties dialog */
    private CommonAttrsPropDialog commonAttrsPropDialog;

    /**  the action property dialog */
    private ActionPropDialog actionPropDialog;

    /**  the MEnclose attribute property dialog */
    private MEncloseAttributeDialog mencloseAttributeDialog;

    /**  the line break property dialog */
    private LinebreakPropDialog linebreakPropDialog;

    /** the general preferences dialog */
    private StyleGeneralPreferenceDialog generalPrefDialog;

    /** the line break preferences dialog */
    private LinebreakPreferenceDialog linebreakPrefDialog;

    /** the toolbar for the panel */
    protected MathFlowToolbar mfToolbar;

    /** the class name of the current parent box */
    String current_parent = "";

    /** the class name of the previous parent box */
    String prev_parent = "";

    /** the holder object for configuration parameters */
    protected StyleConfigurationInfo configInfo;

    /** the grid bag object for the panel */
    protected GridBagConstraints gbc;

    /** mathml ancestry display on the toolbar */
    private boolean mathmlAncestryEnabled = true;

    /** options that may determine some interface appearance and behavior */
    protected OptionsInfo optionsInfo;

    // Default values for the markup options; values found in optionsInfo override them.
    private final int default_markup_type = 1;
    private final int default_encoding = 0;
    private final boolean default_strip_whitespace = false;
    private final boolean default_use_declaration = false;
    private final boolean default_use_prefix = false;
    private final String default_namespace_prefix = "m:";
    private final boolean default_set_clipboard = false;

    /**
     * These start at the defaults above. Each getMathMLTags call that finds an option overwrites
     * the matching field, so a value stays in force after the option is dropped from optionsInfo.
     * The defaults are not read again.
     */
    int markup_type = default_markup_type;
    int encoding    = default_encoding;
    boolean strip_whitespace = default_strip_whitespace;
    boolean use_declaration  = default_use_declaration;
    boolean use_prefix       = default_use_prefix;
    String namespace_prefix   = default_namespace_prefix;
    boolean set_clipboard     = default_set_clipboard;

    /**
     * Set only by layoutEquation. Until then, size queries and painting trigger a layout.
     */
    private boolean isEPInitialized = false;
    private EquationOptions opts = null;   // EquationOptions instance used for getting the property parameters: size, color, etc.

    // Constructors

    /**
     * Creates an empty StyleEditorPanel object.
     */
    public StyleEditorPanel( Handler newHandler) {
        // Mode 2 is the full layout: the design view panel plus a status line.
        super( newHandler, 2 );
    }

    /**
     * Creates an empty EditorPanel, specifying the associated Handler instance, and the editor's mode.
     */
    public StyleEditorPanel ( Handler newHandler, int mode ) {
        super( newHandler, mode );
    }


    /**
     * Creates an empty EditorPanel, specifying the associated Handler instance, the editor's mode, the
     * foreground and the background color.
     */
    public StyleEditorPanel( Handler newHandler, int mode, Color myC, Color myCD ) {
        super ( newHandler, mode, myC, myCD );
    }

    /**
     * Creates a fresh StyleEditorPanel instance with the specified configuration information.
     */
    public StyleEditorPanel( Handler newHandler, StyleConfigurationInfo configInfo ) {
        // Handler, mode and configuration are assigned before the initialization calls below.
        this.handler = newHandler;
        mode = 2;

        this.configInfo = configInfo;
        initialize( null, null );
        initUI();
        initEQ();
    }

    /**
     * Creates a fresh StyleEditorPanel instance with the specified configuration and settings
     * information.
     */
    public StyleEditorPanel( Handler newHandler, StyleConfigurationInfo configInfo, OptionsInfo optionsInfo ) {
        this.handler = newHandler;
        mode = 2;

        this.configInfo = configInfo;
        // optionsInfo controls markup formatting in getMathMLTags. Without it, the superclass
        // formatting is used.
        this.optionsInfo = optionsInfo;
        initialize( null, null );
        initUI();
        initEQ();
    }


    /**
     * Create the UI for the Design View according to the editor's mode.
     */
    protected void initDesignViewUI() {
        createMathFlowToolbar();
        add( mfToolbar, "North" );

        createDesignViewScrollpane();

        // Modes 0 and 1 put the scroll pane straight into the centre, while mode 2 wraps it in a
        // grid-bag panel. Only modes 1 and 2 create a status line, so statuslinePanel stays null
        // in mode 0. Any other mode adds nothing but the toolbar.
        switch(mode){
            case 0:  // no status bar
                add( scrollpane.getScrollPane(), "Center" );
                break;
            case 1:   // status line for view-only mode
                add( scrollpane.getScrollPane(), "Center" );
                statuslinePanel = new StyleStatuslinePanel( this );
                add( statuslinePanel, "South" );
                break;

            case 2:
                designViewPanel = createDesignViewPanel();
                add ( designViewPanel, "Center" );
                statuslinePanel = new StyleStatuslinePanel( this );
                add ( statuslinePanel, "South" );
                break;
        }
    }

    /**
     * Creates the panel holding the design view scroll pane.
     */
    private JPanel createDesignViewPanel () {
        JPanel panel = new JPanel();
        panel.setLayout( new GridBagLayout() );

        gbc = new GridBagConstraints();

        // The scroll pane fills the panel and takes all extra space in both directions.
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0f;
        gbc.weighty = 1.0f;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add( scrollpane.getScrollPane(), gbc );

        return panel;
    }

    /**
     * Enables or disables displaying/hiding MathML ancestry on the toolbar.
     */
    public void setMathMLAncestryEnabled( boolean enabled ) {
        // A repeated call with the same value does nothing. mfToolbar must already exist.
        if ( mathmlAncestryEnabled == enabled ) return;

        mathmlAncestryEnabled = enabled;
        if ( mathmlAncestryEnabled ) mfToolbar.showMathMLAncestry();
        else mfToolbar.hideMathMLAncestry();
    }

    /**
     * Refreshes the ancestry display for the current selection or cursor position.
     */
    public void updateAncestry() {
        AncestryPanel ancestryPanel = mfToolbar.getMathMLAncestry();
        if ( ancestryPanel != null ) {
            // The ancestry path is set only when a single top box is selected. A wholly selected
            // box is shown from its parent, matching highlightAncestry. Otherwise the caret box is
            // used. With neither, the path is left unchanged before the dots are cleared.
            if ( sAttribs.top != null &&  sAttribs.hasSingleTop() ) {
                if ( sAttribs.isWholeSelected() && sAttribs.top.getParent() != null ) {
                    ancestryPanel.getAncestry().setAncestry( sAttribs.top.getParent() );
                    ancestryPanel.getAncestry().highlightAncestor( sAttribs.top.getParent() );
                } else {
                    ancestryPanel.getAncestry().setAncestry( sAttribs.top );
                    ancestryPanel.getAncestry().highlightAncestor( sAttribs.top );
                }

            } else if ( eq.getECursor() != null ) {
                ancestryPanel.getAncestry().setAncestry( eq.getECursor().getBox() );
            }
            ancestryPanel.getAncestry().clearRightDots();
        }
    }


    /**
     * Highlights the box specified as the ancestor currently selected.
     */
    public void highlightAncestor( Box box ) {
        AncestryPanel ancestryPanel = mfToolbar.getMathMLAncestry();
        if ( ancestryPanel != null )
            ancestryPanel.getAncestry().highlightAncestor( box );
    }

    /**
     * Highlights the ancestry field at the top of the editor panel corresponding to the selected box.
     */
    public void highlightAncestry() {
        AncestryPanel ancestryPanel = mfToolbar.getMathMLAncestry();
        if ( ancestryPanel != null && eq.haveSelection ) {
            if ( sAttribs.isWholeSelected() ) {
                ancestryPanel.getAncestry().highlightAncestor( sAttribs.top.getParent() );
            }
            else {
                ancestryPanel.getAncestry().highlightAncestor( sAttribs.top );
            }
        }
    }

    /**
     * Creates a new toolbar.
     */
    protected void createMathFlowToolbar() {
        mfToolbar = new MathFlowToolbar( this, window, myColor, false, false );
        palToolbar = mfToolbar.getPalettesToolbar();
        toolbarContainer = mfToolbar;
        tbShown = true;
    }

    /**
     * Get the palettes toolbar
     */
    public PalettesToolbar getPaletteToolbar() {
        return palToolbar;
    }

    /**
     * Replaces the palettes toolbar with the specified one.
     */
    public void setPaletteToolbar( PalettesToolbar newToolbar ) {
        // The old palette is removed before the new one is added. The name "custom" replaces any
        // named toolbar.
        mfToolbar.remove( palToolbar );
        palToolbar = newToolbar;

        toolbarName = "custom";

        mfToolbar.addPalettesToolbar( palToolbar );
        // The toolbar's children changed, so it is laid out and painted again.
        mfToolbar.validate();
        mfToolbar.repaint();
        renewFocus();
    }

    /**
     * Gets the toolbar definition by name from the ConfigToolbarParser class.
     */
    protected String getToolbarDefByName ( String name ) {
        return ConfigToolbarParser.getToolbarDefinition( name );
    }

    /**
     * Adds the palettes to the toolbar.
     */
    protected void addPalToolbar( PalettesToolbar newToolbar ) {
        mfToolbar.addPalettesToolbar( newToolbar );
    }

    public boolean isStylesToolbarEnabled() {
        // Without configuration, the styles toolbar is enabled.
        if ( configInfo != null ) {
            return configInfo.includeStylesToolbar();
        }
        return true;
    }

    /**
     * Either encloses the selection within an MStyle box and applies the style to it, or,
     * if there is no sub-expression selected, inserts an empty MStyle box.
     * @param styleLabel the label of the style to apply
     * @return true if addition was successful.
     */
    protected boolean applyStyleWrapper( String styleLabel ) {
        // Undo state is captured before any tree change, so one undo reverts both the wrapping and
        // the attribute edits.
        eq.storeUndoInfo();
        MStyle stylewrapper = null;

        if ( !eq.haveSelection ) {
            if ( styleLabel.equals( INHERITED ) ) {
                // we do not wrap for the null style
                return false;
            } else {
                // need to insert a new MStyle at the caret position
                processCommandID(11);
                // The cast assumes the box inserted by command 11 sits two levels above the caret.
                // That box is the MStyle that receives the style below.
                stylewrapper = (MStyle)eq.getECursor().getParent().getParent();
            }
        }
        else if ( eq.leftmostSelection == eq.rightmostSelection ) {
            if ( eq.leftmostSelection.getClass().getName().equals( "welmefen.schema.MStyle" ) ) {
                // just a single MStyle box
                stylewrapper = (MStyle)eq.leftmostSelection;
            }
            else if ( eq.leftmostSelection.getNumChildren()==1 &&
                    eq.leftmostSelection.getChild(0).getClass().getName().equals( "welmefen.schema.MStyle" ) ) {
                stylewrapper = (MStyle)eq.leftmostSelection.getChild(0);
            }
            else {
                // a single non-MStyle box will be wrapped in a new MStyle box
                Box parent = eq.leftmostSelection.getParent();
                int start = eq.leftmostSelection.getBoxID();
                // A box with no parent is the root. In that case the root's first child is wrapped
                // instead, and the wrapper is put back at index 0 under the root.
                if (parent==null) {
                    // box is root, add wrapper under root
                    parent = eq.leftmostSelection;
                    start = 0;
                }
                stylewrapper = new MStyle( parent );
                stylewrapper.addChild( parent.removeChildAt(start) );
                parent.insertChildAt( stylewrapper, start );
            }
        }
        else {
            // => all the selected boxes are enclosed in an MStyle box
            Box parent = eq.leftmostSelection.getParent();
            int start = eq.leftmostSelection.getBoxID();
            int end = eq.rightmostSelection.getBoxID();
            stylewrapper = new MStyle( parent );
            // Each pass removes at index start because the remaining children shift left after
            // every removal. With start 2 and end 4, the children at 2, 3 and 4 are all taken from
            // index 2 in turn, and they keep their order inside the wrapper. The box ID is used as
            // the child index throughout.
            for( int i=start; i<=end; i++ ) {
                Box child = parent.getChild( start );
                parent.removeChildAt(start);
                stylewrapper.addChild( child );
            }
            parent.insertChildAt( stylewrapper, start );
        }

        if ( stylewrapper != null ) {
            // The two kinds of style exclude each other on one wrapper. A math variant label
            // clears keys 3 and 64 before setting 83. A font label clears 83 and 3 before setting
            // 64. Key 3 is removed in both cases.
            if ( StylesManager.isMathVariantLabel( styleLabel ) ) {
                // math variant style: replace
                stylewrapper.removeAttributeByKey( (short)3 );
                stylewrapper.removeAttributeByKey( (short)64 );
                checkUpdate( stylewrapper, (short)83, StylesManager.convertLabelToAttr( styleLabel ) );

            }
            else if ( StylesManager.isFontLabel( styleLabel ) ) {
                // font gallery style: replace
                stylewrapper.removeAttributeByKey((short)83);
                stylewrapper.removeAttributeByKey( (short)3 );
                checkUpdate( stylewrapper, (short)64, styleLabel );
            }
            else return false;

            // With a selection, the wrapper replaces it as the single selected box and is drawn in
            // reverse video. Without one, nothing is selected here.
            if ( eq.haveSelection ) {
                // select the style wrapper
                sAttribs.top = stylewrapper;
                stylewrapper.setReverseVideo(true);
                eq.leftmostSelection = stylewrapper;
                eq.rightmostSelection = stylewrapper;
                eq.requestFocus();
            }
        }
        return true;
    }

    /**
     * Set or replace attribute if new value not null, not empty, not inherited, not automatic, and different from old value;
     * otherwise remove it from current box.
     */
    public void checkUpdate( Box box, short attKey, String attValue ) {
        checkUpdate( box, attKey, attValue, false );
    }

    /**
     * Set or replace attribute if new value not null, not empty, not inherited, not automatic and (if explicit is false)
     * different from old value; otherwise remove it from current box.
     **/
    protected void checkUpdate( Box box, short attKey, String attValue, boolean explicit ) {
        // Null, empty, INHERITED and AUTOMATIC all mean "no explicit value", so the attribute is
        // removed rather than stored.
        if ( attValue != null && !attValue.equals("") &&
                !attValue.equals(INHERITED) && !attValue.equals(AUTOMATIC) ) {
            // With explicit set, even an unchanged value is written again. Otherwise a value equal
            // to the current one is left alone. A null current value never equals attValue, so the
            // value is then written.
            if ( explicit ) {
                box.setAttributeByKey( attKey, attValue );
            }
            else if ( !attValue.equals( box.getAttributeAsString( attKey ) ) ) {
                box.setAttributeByKey( attKey, attValue );
            }
        }
        else {
            box.removeAttributeByKey( attKey );
        }
    }

    /**
     * Insert default style box into the whole empty equation.
     */
    public void insertDefaultStyle( String defaultStyle ) {
        // The default style is applied only to an empty equation. A non-empty one is left as it
        // is.
        if ( EquationUtilities.isEquationEmpty( eq ) ) {
            // an empty equation - apply the default style
            applyStyleWrapper( defaultStyle );
            updateAll();
        }
    }

    /**
     * Creates an empty equation.
     * Applies the default math style, if any, to the initial root wrapper.
     */
    public void eqNew() {
        // configInfo must be set here. Unlike getStyleConfigInfo, this method does not create one.
        resetState();
        clearCurrentEquation();

        // apply the default style to the empty template
        String dStyle = configInfo.getDefaultStyle();
        // Only a math variant label is applied as the default. A font label default is ignored
        // here.
        if ( dStyle != null && StylesManager.isMathVariantLabel( dStyle )) {
            insertDefaultStyle( dStyle );
        }
        resetClipboard();
    }

    /**
     * Destroys the cursor and closes the window.
     */
    public void eqQuit() {
        eq.getECursor().destroy();
        window.dispose(); // close the window
    }

    /**
     * Returns the MathML markup of the equation, formatted by the configured options.
     */
    protected String getMathMLTags( boolean escapeSpecialChar, boolean useDefaultFormat ) {
        String tags;
        // Check optionsInfo for markup options. If some options are not specified,
        // use the current values of the fields.
        if ( optionsInfo != null ) {
            String value = optionsInfo.getOption( "markuptype" );
            // A non-numeric markuptype or encoding makes Integer.parseInt throw
            // NumberFormatException out of this method. Boolean options are on only for the exact
            // text "true". Any other value, including "TRUE", turns them off.
            if ( value != null ) markup_type = Integer.parseInt( value );
            value = optionsInfo.getOption( "encoding" );
            if ( value != null ) encoding = Integer.parseInt( value );
            value = optionsInfo.getOption( "stripws" );
            if ( value != null ) strip_whitespace = value.equals( "true" );
            value = optionsInfo.getOption( "usedecl" );
            if ( value != null ) use_declaration = value.equals( "true" );
            value = optionsInfo.getOption( "useprefix" );
            if ( value != null ) use_prefix = value.equals( "true" );
            value = optionsInfo.getOption( "prefix" );
            if ( value != null ) namespace_prefix = value;
            value = optionsInfo.getOption( "setclipboard" );
            if ( value != null ) set_clipboard = value.equals( "true" );

            // Compute the markup params for the EquationUtilities method
            int formatLevel;
            // Example: stripws "true" gives format level 1. useprefix "false" gives an empty
            // prefix even when a prefix option is set.
            if ( strip_whitespace )  formatLevel = 1;
            else formatLevel = 0;
            String prefix;
            if ( use_prefix ) prefix = namespace_prefix;
            else prefix = "";
            int escapePref;
            if ( escapeSpecialChar ) escapePref = 1;
            else escapePref = 0;

            // Get the MathML tags
            if ( useDefaultFormat ) {
                // For the default format, the configured options apply only when setclipboard is
                // true. Otherwise fixed arguments are passed, and only the escape preference comes
                // from the caller.
                if ( set_clipboard ) {
                    tags = EquationUtilities.getFormattedMathML( eq, markup_type, formatLevel,
                            use_declaration, prefix, encoding, escapePref, true, false, false );
                } else {
                    tags = EquationUtilities.getFormattedMathML( eq, 1,
                            0, false, "", 0,
                            escapePref, true, false, false );
                }
            } else {
                tags = EquationUtilities.getFormattedMathML( eq, markup_type, formatLevel,
                        use_declaration, prefix, encoding, escapePref, false, false, false );
            }
        } else {
            // Without optionsInfo the markup fields of this class are not consulted at all.
            tags = super.getMathMLTags( escapeSpecialChar, useDefaultFormat );
        }

        return tags;
    }

    /**
     * Actually handles all the commands.
     */
    public void processCommandID( int id, String styleLabel ) {
        MAction action;
        switch (id) {
            case 47:
                // Each dialog is created on first use and reused afterwards. Its owner is the
                // window cast to Frame, or else to Dialog, so a window of any other type fails the
                // cast.
                if ( insertMatrixDialog == null ) {
                    if ( window instanceof Frame )
                        insertMatrixDialog = new InsertMatrixDialog( this,(Frame)window );
                    else
                        insertMatrixDialog = new InsertMatrixDialog( this,(Dialog)window );

                    insertMatrixDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                adjustDialogLocation( insertMatrixDialog );
                insertMatrixDialog.setVisible( true );
                break;

            case 152:
                if ( fontPropDialog == null ) {
                    if ( window instanceof Frame )
                        fontPropDialog = new StyleFontPropDialog( this,(Frame)window );
                    else
                        fontPropDialog = new StyleFontPropDialog( this,(Dialog)window );

                    fontPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                // updateProperties must run before the dialog reads sAttribs, because it rescans
                // the selection into sAttribs. The other property dialogs below follow the same
                // order.
                updateProperties();
                fontPropDialog.updateProperties( sAttribs );
                setPromptString("");
                adjustDialogLocation( fontPropDialog );
                fontPropDialog.setVisible( true );

                break;

            case 153:
                if ( operatorPropDialog == null ) {
                    if ( window instanceof Frame )
                        operatorPropDialog = new OpPropDialog( this,(Frame)window );
                    else
                        operatorPropDialog = new OpPropDialog( this,(Dialog)window );

                    // set up javahelp event handling
                    operatorPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                updateProperties();
                operatorPropDialog.updateProperties( sAttribs );
                adjustDialogLocation( operatorPropDialog );
                operatorPropDialog.setVisible( true );

                break;

            case 154:
                if ( matrixPropDialog == null ) {
                    if ( window instanceof Frame )
                        matrixPropDialog = new MatrixPropDialog( this,(Frame)window );
                    else
                        matrixPropDialog = new MatrixPropDialog( this,(Dialog)window );

                	matrixPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                updateProperties();
                matrixPropDialog.updateProperties( sAttribs );
                adjustDialogLocation( matrixPropDialog );
                matrixPropDialog.setVisible( true );

                break;

            case 155:
                if ( layoutPropDialog == null ) {
                    if ( window instanceof Frame )
                        layoutPropDialog = new LayoutPropDialog( this,(Frame)window );
                    else
                        layoutPropDialog = new LayoutPropDialog( this,(Dialog)window );

                	layoutPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                updateProperties();
                layoutPropDialog.updateProperties( sAttribs );
                adjustDialogLocation( layoutPropDialog );
                layoutPropDialog.setVisible( true );
                break;

            case 156:
                if ( actionPropDialog == null ) {
                    if ( window instanceof Frame )
                        actionPropDialog = new ActionPropDialog( this,(Frame)window );
                    else
                        actionPropDialog = new ActionPropDialog( this,(Dialog)window );

                	actionPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                updateProperties();
                actionPropDialog.updateProperties( sAttribs );

                adjustDialogLocation( actionPropDialog );
                actionPropDialog.setVisible( true );
                break;

            case 157:
                if ( generalPrefDialog == null ) {
                    // When an applet owns the editor, the window is cast to Frame whatever its
                    // type.
                    if ( ownerApplet != null ) {
                        generalPrefDialog = new StyleGeneralPreferenceDialog( (Frame)window, ownerApplet, getStyleConfigInfo() );
                    } else {
                        if ( window instanceof Frame )
                            generalPrefDialog = new StyleGeneralPreferenceDialog( (Frame)window, getStyleConfigInfo() );
                        else
                            generalPrefDialog = new StyleGeneralPreferenceDialog( (Dialog)window, getStyleConfigInfo() );
                    }

                    generalPrefDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                adjustDialogLocation( generalPrefDialog );
                generalPrefDialog.setVisible( true );
                break;

            case 158:
                if ( insertSymbolDialog == null ) {
                    if ( window instanceof Frame )
                        insertSymbolDialog = new InsertSymbolDialog( this, (Frame)window );
                    else
                        insertSymbolDialog = new InsertSymbolDialog( this, (Dialog)window );

                    insertSymbolDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                adjustDialogLocation( insertSymbolDialog );
                insertSymbolDialog.setVisible( true );
                break;

            case 160:
                if ( insertMMultiscriptsDialog == null ) {
                    if ( window instanceof Frame )
                        insertMMultiscriptsDialog = new InsertMMultiscriptsDialog( this, (Frame)window );
                    else
                        insertMMultiscriptsDialog = new InsertMMultiscriptsDialog( this, (Dialog)window );

                    insertMMultiscriptsDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                adjustDialogLocation( insertMMultiscriptsDialog );
                insertMMultiscriptsDialog.setVisible( true );
                break;

            case 161:
                if ( mspacePropDialog == null ) {
                    if ( window instanceof Frame )
                        mspacePropDialog = new MSpacePropDialog( this,(Frame)window );
                    else
                        mspacePropDialog = new MSpacePropDialog( this,(Dialog)window );

                    mspacePropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                updateProperties();
                mspacePropDialog.updateProperties( sAttribs );
                adjustDialogLocation( mspacePropDialog );
                mspacePropDialog.setVisible( true );
                break;

            case 162:
                if ( commonAttrsPropDialog == null ) {
                    if ( window instanceof Frame )
                        commonAttrsPropDialog = new CommonAttrsPropDialog( this,(Frame)window );
                    else
                        commonAttrsPropDialog = new CommonAttrsPropDialog( this,(Dialog)window );

                    commonAttrsPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                updateProperties();
                commonAttrsPropDialog.updateProperties( sAttribs );
                adjustDialogLocation( commonAttrsPropDialog );
                commonAttrsPropDialog.setVisible( true );
                break;

            // Command 164 falls through to 224 and shares its dialog. Only 224 inserts a new
            // MEnclose, and then the dialog edits that new box rather than the selection.
            case 164:

            case 224:
                if ( mencloseAttributeDialog == null ) {
                    if ( window instanceof Frame )
                        mencloseAttributeDialog = new MEncloseAttributeDialog( this,(Frame)window );
                    else
                        mencloseAttributeDialog = new MEncloseAttributeDialog( this,(Dialog)window );

                    mencloseAttributeDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                updateProperties();
                if ( id == 224 ) {
                    Box box = Template.makeMEnclose( eq.getECursor().getParent(), eq );
                    insertBoxFromToolbar( box, true );
                    mencloseAttributeDialog.updateProperties( (MEnclose)box );
                }
                else
                    mencloseAttributeDialog.updateProperties( sAttribs );

                adjustDialogLocation( mencloseAttributeDialog );
                mencloseAttributeDialog.setVisible( true );
                break;

            case 165:
                if ( functionsRecSettings == null ) {
                    if ( ownerApplet != null ) {
                        functionsRecSettings = new FunctionsRecognizedDialog((Frame)window,true);
                    } else {
                        if ( window instanceof Frame )
                            functionsRecSettings = new FunctionsRecognizedDialog((Frame)window,false);
                        else
                            functionsRecSettings = new FunctionsRecognizedDialog((Dialog)window);
                    }

                    functionsRecSettings.addWindowListener( new JavaHelpWindowAdapter() );
                }

                adjustDialogLocation( functionsRecSettings );
                functionsRecSettings.setVisible( true );
                break;

            case 166:
                if ( linebreakPrefDialog == null ) {
                    if ( ownerApplet != null ) {
                        linebreakPrefDialog = new LinebreakPreferenceDialog( (Frame)window, ownerApplet );
                    } else {
                        if ( window instanceof Frame )
                                linebreakPrefDialog = new LinebreakPreferenceDialog( (Frame)window );
                        else
                                linebreakPrefDialog = new LinebreakPreferenceDialog( (Dialog)window );
                    }

                    linebreakPrefDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                adjustDialogLocation( linebreakPrefDialog );
                linebreakPrefDialog.setVisible( true );
                break;

            case 167:
                if ( linebreakPropDialog == null ) {
                    if ( window instanceof Frame )
                    	linebreakPropDialog = new LinebreakPropDialog( this,(Frame)window );
                    else
                    	linebreakPropDialog = new LinebreakPropDialog( this,(Dialog)window );

                    linebreakPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                updateProperties();
                linebreakPropDialog.updateProperties( sAttribs );
                adjustDialogLocation( linebreakPropDialog );
                linebreakPropDialog.setVisible( true );
                break;

            case 202:
                if ( actionPropDialog == null ) {
                    if ( window instanceof Frame )
                        actionPropDialog = new ActionPropDialog( this,(Frame)window );
                    else
                        actionPropDialog = new ActionPropDialog( this,(Dialog)window );

                    actionPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                // The new action box is inserted first and the dialog is then bound to it, so the
                // dialog's changes go to the inserted box, not to the previous selection. Commands
                // 203 to 215 follow the same order.
                action = Template.makeToggle( eq.getECursor().getParent(), eq );
                insertBoxFromToolbar( action );
                actionPropDialog.updateProperties( action );
                adjustDialogLocation( actionPropDialog );
                actionPropDialog.setVisible( true );
                break;

            case 203:
                if ( actionPropDialog == null ) {
                    if ( window instanceof Frame )
                        actionPropDialog = new ActionPropDialog( this,(Frame)window );
                    else
                        actionPropDialog = new ActionPropDialog( this,(Dialog)window );

                    actionPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                action = Template.makeLink( eq.getECursor().getParent(), eq );
                insertBoxFromToolbar( action );
                actionPropDialog.updateProperties( action );
                adjustDialogLocation( actionPropDialog );
                actionPropDialog.setVisible( true );
                break;

            case 204:
                if ( actionPropDialog == null ) {
                    if ( window instanceof Frame )
                        actionPropDialog = new ActionPropDialog( this,(Frame)window );
                    else
                        actionPropDialog = new ActionPropDialog( this,(Dialog)window );

                    actionPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                action = Template.makeMouseover( eq.getECursor().getParent(), eq );
                insertBoxFromToolbar( action );
                actionPropDialog.updateProperties( action );
                adjustDialogLocation( actionPropDialog );
                actionPropDialog.setVisible( true );
                break;

            case 213:
                if ( actionPropDialog == null ) {
                    if ( window instanceof Frame )
                        actionPropDialog = new ActionPropDialog( this,(Frame)window );
                    else
                        actionPropDialog = new ActionPropDialog( this,(Dialog)window );

                    actionPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                action = Template.makeStatusline( eq.getECursor().getParent(), eq );
                insertBoxFromToolbar( action );
                actionPropDialog.updateProperties( action );
                adjustDialogLocation( actionPropDialog );
                actionPropDialog.setVisible( true );
                break;

            case 214:
                if ( actionPropDialog == null ) {
                    if ( window instanceof Frame )
                        actionPropDialog = new ActionPropDialog( this,(Frame)window );
                    else
                        actionPropDialog = new ActionPropDialog( this,(Dialog)window );

                    actionPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                action = Template.makeHighlight( eq.getECursor().getParent(), eq );
                insertBoxFromToolbar( action );
                actionPropDialog.updateProperties( action );
                adjustDialogLocation( actionPropDialog );
                actionPropDialog.setVisible( true );
                break;

            case 215:
                if ( actionPropDialog == null ) {
                    if ( window instanceof Frame )
                        actionPropDialog = new ActionPropDialog( this,(Frame)window );
                    else
                        actionPropDialog = new ActionPropDialog( this,(Dialog)window );

                    actionPropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                action = Template.makeNestedAction( eq.getECursor().getParent(), eq );
                insertBoxFromToolbar( action );
                actionPropDialog.updateProperties( action );
                adjustDialogLocation( actionPropDialog );
                actionPropDialog.setVisible( true );
                break;

            case 217:
                if ( mspacePropDialog == null ) {
                    if ( window instanceof Frame )
                        mspacePropDialog = new MSpacePropDialog( this, (Frame)window );
                    else
                        mspacePropDialog = new MSpacePropDialog( this, (Dialog)window );

                    mspacePropDialog.addWindowListener( new JavaHelpWindowAdapter() );
                }

                // Unlike the action commands, the dialog is bound to the MSpace before the box is
                // inserted. The selection properties are not refreshed here.
                MSpace mspace = new MSpace( eq.getECursor().getParent() );
                mspacePropDialog.updateProperties( mspace );  // set insertion values
                insertBoxFromToolbar( mspace );
                adjustDialogLocation( mspacePropDialog );
                mspacePropDialog.setVisible( true );
                break;

            case 225:
                {
                    boolean appliedStyle = applyStyleWrapper( styleLabel );
                    if ( eq != null ) {  // the equation may already be null here
                        // The equation is marked changed only when a style was applied. The
                        // refresh runs either way.
                        if ( appliedStyle )
                            setTainted( true );
                        // Repaint the canvas so that the caret box is drawn:
                        forceRepaintEquation();
                        updateAll();
                        repaint();
                    }
                    break;
                }
            case 230:
                processEquationNumber("left");
                break;
            case 231:
                processEquationNumber("right");
                break;

            // all other commands will be handled by superclass
            default:
                super.processCommandID( id, styleLabel );
        }
    }

    /** Returns the parent frame of the component.
     *
     */
    protected Frame getParentFrame(Component c) {

        // Walks up the parent containers until a Frame is found.
        Container cont = c.getParent();
        if(cont instanceof Frame)
            return (Frame)cont;
        return getParentFrame(cont);
    }

    /**
     * Sets the prompt string on the status bar.
     */
    protected void setPromptString(String prompt, int msec) {
        // In mode 0 no status line is created, so prompts are dropped. A positive msec keeps the
        // text up for that many milliseconds. Zero or less sets an ordinary cue.
        if (statuslinePanel != null) {
            if (msec > 0)
	            statuslinePanel.setPersistantCueText(prompt, msec);
            else
                statuslinePanel.setCueText(prompt);
        }
    }

    /**
     * Disables the undo menu item and toolbar button.
     */
    public void disableUndoMenu() {
        // Superclass state is updated first. The menu and the toolbar are each updated only if
        // present, because the menu is set later through setEditorMenu and may still be null.
        super.disableUndoMenu();

        if (editorMenu != null) {
            editorMenu.disableUndoMenu();
        }
        if (mfToolbar != null) {
            mfToolbar.disableUndoButton();
        }
    }

    /**
     * Enables the undo menu item and toolbar button.
     */
    public void enableUndoMenu() {
        super.enableUndoMenu();

        if (editorMenu != null) {
            editorMenu.enableUndoMenu();
        }
        if (mfToolbar != null) {
            mfToolbar.enableUndoButton();
        }
    }

    /**
     * Disables the paste menu item and toolbar button.
     */
    public void disablePasteMenu() {
        super.disablePasteMenu();

        if (editorMenu != null) {
            editorMenu.disablePasteMenu();
        }

        if (mfToolbar != null) {
            mfToolbar.disablePasteButton();
        }
    }

    /**
     * Enables the paste menu item and toolbar button.
     */
    public void enablePasteMenu() {
        super.enablePasteMenu();

        if (editorMenu != null) {
            editorMenu.enablePasteMenu();
        }
        if (mfToolbar != null) {
            mfToolbar.enablePasteButton();
        }
    }

    /**
     * Disables functioning of the menus based on equation.
     */
    public void disableAllMenus(){
        // Only the menu is affected; the toolbar buttons keep their state.
        if(editorMenu != null)  editorMenu.disableAllMenus();
    }

    /**
     * Enables functioning of the menus based on equation.
     */
    public void enableAllMenus(){
        if(editorMenu != null)  editorMenu.enableAllMenus();
    }

    /**
     * Refreshes the attribute based menu items names.
     */
    public void updateProperties() {
        // clear properties if empty box selected
        if (!eq.haveSelection) {
            // With no selection, sAttribs.top is cleared so later readers see nothing selected. A
            // selection is rescanned from the root.
            sAttribs.top = null;

            if ( editorMenu != null )
                editorMenu.disableProperties();
        } else {
            // collect and show properties for entire selection
            sAttribs.scan(eq.root);

            if ( editorMenu != null )
                editorMenu.updateProperties(sAttribs);
        }
    }

    /**
     * Changes the menu items to enable or disable status based on equation selection.
     */
    public void updateMenu() {
        super.updateMenu();

        // Nothing here runs until a menu is set through setEditorMenu, not even the toolbar cut
        // and copy buttons.
        if ( editorMenu != null ) {
            if (!eq.haveSelection) {
                editorMenu.disableCharsGroupMenu();
                editorMenu.disableCharsUngroupMenu();
                editorMenu.disableCutMenu();
                editorMenu.disableCopyMenu();

                if (mfToolbar != null) {
                    mfToolbar.disableCutButton();
                    mfToolbar.disableCopyButton();
                }
            }
            else {
                // selection exists
                if (eq.canGroup()) {
                    editorMenu.enableCharsGroupMenu();
                }
                else {
                    editorMenu.disableCharsGroupMenu();
                }
                if (eq.canUngroup()) {
                    editorMenu.enableCharsUngroupMenu();
                }
                else {
                    editorMenu.disableCharsUngroupMenu();
                }
                editorMenu.enableCutMenu();
                editorMenu.enableCopyMenu();

                if (mfToolbar != null) {
                    mfToolbar.enableCutButton();
                    mfToolbar.enableCopyButton();
                }
            }

            // prev_parent is taken before current_parent changes. When the cursor is at the top,
            // current_parent is left as it was, so both then hold the same name.
            prev_parent = current_parent;
            if ( !eq.isAtTop() ) {
                Box box = eq.getECursor().getBox();
                // The root has no parent, so its own class name is used instead.
                if ( box == eq.root )
                    current_parent = box.getClass().getName();
                else
                    current_parent = box.getParent().getClass().getName();
            }
            editorMenu.update( current_parent, prev_parent );
        }
    }

    /**
     * Updates the style toolbar based upon the selected (or inherited) math style attribute.
     */
    public void updateStyleToolbar() {
        String attr;
        if (eq.haveSelection) {
            // A selection without a style leaves the toolbar as it was. Without a selection, the
            // style inherited at the caret is shown.
            attr = StylesManager.getStyleForSelected(eq);
            // no style to show for the selection
            if (attr == null) return;
        }
        else {
            // get the inherited style from the parent of the ecaret
            attr = StylesManager.findInheritedStyle(eq.getECursor().getParent());
        }
        mfToolbar.updateStylesToolbar( StylesManager.convertAttrToLabel(attr) );
    }

    /**
     * Updates the properties, ancestry, menus and style toolbar.
     */
    public void updateAll() {
        // updateProperties runs first because it refreshes sAttribs, which updateAncestry then
        // reads.
        updateProperties();
        updateAncestry();
        updateMenu();
        updateStyleToolbar();
    }

    /**
     * Sets the editor menu to the specified menu.
     */
    public void setEditorMenu( EditorMenuInterface menubar ) {
        editorMenu = menubar;
    }

    /**
     * Returns the the configuration data for this panel. If no configuration has yet been loaded, then this method
     * creates a new StyleConfigurationInfo object.
     */
    public StyleConfigurationInfo getStyleConfigInfo() {
        // Created on first request, so callers such as the preferences dialog always get an
        // object. Later calls return the same instance.
        if ( configInfo == null ) {
            configInfo = new StyleConfigurationInfo();
        }
        return configInfo;
    }

    /**
    *  Gets the clipboard box.
    * @return the clipboard box
    */
   public Box getClipboardBox() {
       return clipboard;
   }

    /**
     * Retrieves the clipboard window.
     */
    public ClipboardWindow getClipboardWindow() {
        return clipboardWindow;
    }

    /**
     * Add equation number either on left or right of the equation
     *
     */
    private void processEquationNumber(String side) {
        if (eq == null) {
            return;
        }

        // Check if equation number is already added.
        if( isEquationNumberAdded() ) {
            Toolkit.getDefaultToolkit().beep();
            // 1000 ms keeps the message up for one second.
            setPromptString(Messages.getString("The equation number has already been added."), 1000);
        }
        else {
            insertEquationNumber(side);
            forceRepaintEquation();
            updateAll();
            repaint();
        }

    }

    /**
     * Checks if equation number is already added
     *
     */
    private boolean isEquationNumberAdded() {

        // root --> MRow-> MTable -> MLabeledTr
        if ( eq.root.getNumChildren() == 1 && eq.root.getChild(0) instanceof MRow ) {
            Box temp = eq.root.getChild(0);
            if( temp.getNumChildren() == 1 && temp.getChild(0) instanceof MTable ) {
                temp = temp.getChild(0);
                if( temp.getNumChildren() == 1 && temp.getChild(0) instanceof MLabeledTr ) {
                    return true;
                }
            }
        }

        // Only the exact root, MRow, MTable, MLabeledTr shape counts. An extra sibling at any of
        // these levels, or another box type, makes the equation count as unnumbered.
        return false;
    }

    /**
     * Insert equation number either on left or right of the equation
     *
     */
    private void insertEquationNumber(String side) {
        // Builds root -> mtable -> mlabeledtr -> (mtd with a label template, mtd with the former top row).

        assert eq.root.getNumChildren() == 1 : "The equation root is missing the top-level MRow";

        // If box or some boxs are selected, deselect it/them.
        eq.storeUndoInfo();
        // Undo state is saved just above, so one undo restores the equation without the number.
        // The selection is cleared before the top row moves into the table. The assertion above is
        // checked only when the JVM runs with assertions enabled.
        if (eq.haveSelection) {
            eq.root.clearSelection();
        }

        // Remove the top row from the root; an empty row gets a template
        Box topRow = eq.root.removeChild();
        // An empty row gets a template, so it still offers an input slot once it has moved into
        // the second cell.
        if ( topRow.getNumChildren() == 0 ) {
            Template content = new Template( topRow );
            topRow.addChild( content );
            eq.addTemplate(content);
        }

        Box table = new MTable(eq.root);
        // The side, "left" or "right" as passed by the callers, is stored on the table under key
        // 77.
        table.setAttributeByKey((short)77, side);

        Box mtr = new MLabeledTr( table );

        Box mtd1 = new MTd( mtr );
        Template label = new Template( mtd1 );
        mtd1.addChild( label );
        eq.addTemplate(label);

        Box mtd2 = new MTd( mtr );
        mtd2.addChild( topRow );

        // Cell order matters: the label cell is added first and the original content second.
        mtr.addChild( mtd1 );
        mtr.addChild( mtd2 );
        table.addChild( mtr );
        eq.root.addChild( table );
        // Runs only after the whole table is attached under root, and before the caret moves to a
        // template.
        Normalizer.insertWrappers( eq.root );

        eq.gotoCurrentTemplate();
        eq.setTainted(true);
    }

    /**
     * The main Java Help ID for the MathFlow Style editor.
     */
    protected String getMainJavaHelpID() {
  	    // Selecting the help set is a side effect of asking for the ID.
  	    HelpInfo.setJavaHelpSet("javahelp/style/MathFlow Style Editor.hs");
  	    return "O606";
    }


    public int getFontPointSize() {
        return getPointSize();
    }

    public Color getForegroundColor() {
        return ColorDictionary.resolveColor(getEquationForeground());
    }

    public Color getBackgroundColor() {
        return ColorDictionary.resolveColor(getEquationBackground());
    }

    /**
     * Return the size of the involved equation.
     */
    public Dimension getEquationSize(){
        // Equation size is evaluated if have not done yet.
        if( !isEPInitialized )   layoutEquation();

        // This returns the preferred size, which is one pixel smaller in each direction than the
        // size layoutEquation gives the panel.
        return new Dimension(getPreferredWidth(), getPreferredHeight());
    }

    /**
     * Return the ascent of the involved equation.
     */
    public int getEquationAscent(){
        // Equation size is evaluated if have not done yet.
        if( !isEPInitialized )   layoutEquation();

        return getPreferredAscent();
    }

    /**
     * Instantiate and return an image for the face of the enclosed equation.
     */
    public Image instantiateImage(){
        // The non-MathML display setting is saved and restored around the redraw, and
        // generatingImage is true only during the redraw.
        if ( !isEPInitialized ) initialize();

        boolean savedSetting = eq.isNonMMLDisplayable();
        eq.setNonMMLDisplayable(false);

        eq.generatingImage = true;
        eq.redraw(); // Forces redraw for face - paint routine must handle the rest.
        eq.generatingImage = false;

        // Extract the image face.
        Image face = eq.getFace();

        // Restore non-mathml setting in equation as was previously.
        eq.setNonMMLDisplayable( savedSetting );
        // Flush the face so as to recapture the selection each time it is drawn.
        eq.my_face = null;

        return face;
    }

   /**
   * Used to set the font size, forground and background colors of the equation.
   * The current equation options are reset.
   *
   * @param fontPointSize the point size of the font
   * @param fgColor the Color object representing the foreground color
   * @param bgColor the Color object representing the background color
   */
      public void updateProperties( int fontPointSize, Color fgColor, Color bgColor ){
        // Clearing opts makes later initialize and cloneEquation calls use only the point size and
        // colors given here.
        opts = null;

        setPointSize( fontPointSize );
        // Colors are stored as keywords and turned back into Color by getForegroundColor and
        // getBackgroundColor.
        setEquationForeground( ColorDictionary.getKeyword(fgColor) );
        setEquationBackground( ColorDictionary.getKeyword(bgColor) );
        layoutEquation();

   }

    /**
     * Called to set the font size, forground and background colors of the equation from an EquationOptions instance.
     */
      public void updateProperties( EquationOptions opts ){
        // Kept so that initialize applies the padding, margins, alignment and size from opts, and
        // cloneEquation passes opts on.
        this.opts = opts;

        setPointSize( opts.getPointsize() );
        setEquationForeground( ColorDictionary.getKeyword(opts.getForegroundColor()) );
        setEquationBackground( ColorDictionary.getKeyword(opts.getBackgroundColor()) );
        layoutEquation();

   }

    /**
     * Clones this EquationProvider instance from its MathML and display properties.
     */
   public EquationProvider cloneEquation(){
        // Get the current equation as a MathML string.
        String mathml = EquationUtilities.getMathML(eq);

        // Get the current equation parameters.
        int ptSize = getFontPointSize();
        Color fgcolor = getForegroundColor();
        Color bgcolor = getBackgroundColor();

        // Get the panel handler.
        Handler h = getHandler();

        // Use DEquationFactory to clone this equation's content and properties.
        EquationProvider clone = null;
        // On EquationException the error is printed and null is returned, so callers must check
        // for null.
        try {
            if( opts != null )   clone = DEquationFactory.instantiateEquationProvider(mathml, opts, h.getComponent());
            else         clone = DEquationFactory.instantiateEquationProvider(mathml, ptSize, fgcolor, bgcolor, h.getComponent());

        } catch(EquationException ee) {
            System.out.println(Messages.getString("Equation cloning problem:")+ee);
            ee.printStackTrace();
        }

        return clone;
    }

   /**
     * Paints the equation represented by this instance on the current graphics context at location (x,y).
     *
     * @param g Graphics the graphics canvas
     * @param x int the x-coordinate for placement
     * @param y int the y-coordinate for placement
     * @param paintBackground boolean indicating if the equation background should be painted
     */
    public void paintEquation(Graphics g, int x, int y, boolean paintBackground ){
        // Layout the equation, if this has not yet been done.
        if( !isEPInitialized )   layoutEquation();

        int pwidth = getPreferredWidth();
        int pheight = getPreferredHeight();
        int pascent = getPreferredAscent();

        // Paint the equation to the graphics context.
        Shape clip = g.getClip();   // save the clip settings

        // The equation is drawn with its baseline at y, so the clip and the background start at y
        // - ascent + 1. Example: with ascent 20 at y 100, the area starts at row 81 and spans the
        // preferred height.
        g.translate(x,y);
        g.clipRect(0,-pascent+1,pwidth,pheight);
        if( paintBackground ) {
            g.setColor( eq.root.resolveColor((short)17) );
            g.fillRect(0,-pascent+1,pwidth,pheight);
        }
        g.setColor( Color.black );
        // The offsetx|y are used for auto-linebreaking.
        eq.offsetx = 0;
        eq.offsety = 0;
        eq.breaks.removeAllElements();  // ensure that breaks is clean so that layout doesn't accumulate across many paint invocations

        try {
            eq.root.paint(g,0,-pascent+1);
        }
        catch (Exception e) {
            System.out.println(Messages.getString("Equation rendering error:")+e);
            e.printStackTrace();
        }
        // The translation is undone and the clip restored even when painting throws, because the
        // exception is caught above.
        g.translate(-x,-y);

        g.setClip(clip);   // reset the clip settings
   }

   // private methods
   /**
     * Initialize the MathFlow component.
     */
    private void initialize( ){
        // Everything taken from opts applies only when opts is set. updateProperties(int, Color,
        // Color) clears opts, so then only the point size and colors are used.
        setPointSize( getFontPointSize() );
                eq.initBG(getBackgroundColor());
                eq.initFG(getForegroundColor());

                if( opts != null ) {
                    eq.setPadding(opts.getPadding());
                    eq.setLeftMargin(opts.getLeftMargin());
                    eq.setOverflow(opts.getOverflow());
                    eq.setAllowCut(opts.getAllowCut());

                    eq.setAlign(opts.getAlign());
                    eq.setVAlign(opts.getVAlign());
                    // A fixed size needs both width and height to be positive. Otherwise a
                    // positive break width sets the width, with a height of 100.
                    if ( opts.getWidth()>0 && opts.getHeight()>0)
                       eq.fixSize(opts.getWidth(), opts.getHeight() );

                    else if ( opts.getBreakWidth() >0) {
                       setSize(opts.getBreakWidth(),100); // default
                    }


                // A positive break width turns on automatic line breaking and overrides the
                // alignment set above with "top".
                if (opts.getBreakWidth() >0) { // break is turned on
                  eq.setAutoLinebreakEnabled(true);
                  eq.setAlign("top"); // forced
                }

                // The page width is set only when it is positive.
                if (opts.getPageWidth()>0) {
                   eq.setPageWidth(opts.getPageWidth());
                }
            }
            // provide a default value for getSize
            if ( getSize().width == 0 &&  getSize().height == 0)
              setSize(1,1);

    }

   /**
    * Synchronized, so calls on one panel do not interleave the layout and the scratch paint.
    */
   private synchronized void layoutEquation(){
        initialize();
        try {
            eq.root.layout();
        }
        catch (Exception e) {
            System.out.println(Messages.getString("Equation layout error:")+e);
            e.printStackTrace();
        }

        // Paint once into a scratch image so that the preferred size is computed.
        Image image = GraphicsUtilities.createImage( 1, 1, handler.getComponent() );
        // Offsets and breaks are reset before the scratch paint, as in paintEquation, so breaks
        // from an earlier paint are not counted again.
        eq.offsetx = 0;
        eq.offsety = 0;
        eq.breaks.removeAllElements();
        Graphics g = image.getGraphics();
        eq.root.paint(g,0,0);
        g.dispose();
        g = null;
        image = null;

        int pwidth = getPreferredWidth();
        int pheight = getPreferredHeight();
        // One pixel is added in each direction. Example: a preferred size of 120 by 40 gives 121
        // by 41. isEPInitialized is set only after this, so size queries and painting trigger the
        // layout until it has completed once.
        setSize( pwidth+1, pheight+1 );
        isEPInitialized = true;
    }

}

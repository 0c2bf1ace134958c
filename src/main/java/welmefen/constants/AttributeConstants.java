package welmefen.constants;

/**
 * Short keys of the attributes an element can carry, and the words the property dialogs show for
 * an attribute that is not set. A key indexes ATTRIBUTE_NAMES and ATTRIBUTE_UNITS, and
 * MathMLDictionary maps each name back to its key. The files mostly write the keys as literal
 * numbers, for example (short) 4 for color, so every value here must stay as it is.
 */
public interface AttributeConstants
{
    /**
     * Shown for an attribute whose value comes from the enclosing elements. PropertiesDialog
     * removes an attribute set to this word.
     */
    String INHERITED = "inherited";
    /**
     * Shown for an attribute whose value the renderer picks. PropertiesDialog removes an attribute
     * set to this word, and StylesManager writes it for an empty font value in the styles file.
     */
    String AUTOMATIC = "automatic";

    // token elements and mstyle
    short FONTSIZE_KEY = 0;
    short FONTWEIGHT_KEY = 1;
    short FONTSTYLE_KEY = 2;
    short FONTFAMILY_KEY = 3;
    short COLOR_KEY = 4;
    // mo
    short LSPACE_KEY = 5;
    short RSPACE_KEY = 6;
    short STRETCHY_KEY = 7;
    short SYMMETRIC_KEY = 8;
    short MAXSIZE_KEY = 9;
    short MINSIZE_KEY = 10;
    short LARGEOP_KEY = 11;
    short MOVABLELIMITS_KEY = 12;
    short FORM_KEY = 13;
    // mspace, mpadded, mtable
    short WIDTH_KEY = 14;
    short HEIGHT_KEY = 15;
    short DEPTH_KEY = 16;
    short BACKGROUND_KEY = 17;
    // ms
    short LQUOTE_KEY = 18;
    short RQUOTE_KEY = 19;
    // mstyle
    short SCRIPTLEVEL_KEY = 20;
    short DISPLAYSTYLE_KEY = 21;
    short SCRIPTSIZEMULTIPLIER_KEY = 22;
    short SCRIPTMINSIZE_KEY = 23;
    // mfrac, scripts
    short LINETHICKNESS_KEY = 24;
    short SUBSCRIPTSHIFT_KEY = 25;
    short SUPERSCRIPTSHIFT_KEY = 26;
    short ACCENTUNDER_KEY = 27;
    short ACCENT_KEY = 28;
    // mtable, mtr, mtd
    short ALIGN_KEY = 29;
    short ROWALIGN_KEY = 30;
    short COLUMNALIGN_KEY = 31;
    short ROWSPACING_KEY = 32;
    short COLUMNSPACING_KEY = 33;
    short ROWLINES_KEY = 34;
    short COLUMNLINES_KEY = 35;
    short FRAME_KEY = 36;
    short FRAMESPACING_KEY = 37;
    short EQUALROWS_KEY = 38;
    short EQUALCOLUMNS_KEY = 39;
    short ROWSPAN_KEY = 40;
    short COLUMNSPAN_KEY = 41;
    // mfenced
    short OPEN_KEY = 42;
    short CLOSE_KEY = 43;
    short SEPARATORS_KEY = 44;
    short OTHER_KEY = 45;
    // maction
    short ACTIONTYPE_KEY = 46;
    // interval
    short CLOSURE_KEY = 47;
    /** WebTeX laps: "u", "d", "l" or "r" on an mphantom. */
    short LAP_KEY = 48;
    /** WebTeX \rule: "true" paints the mspace filled. */
    short FILLED_KEY = 49;
    // content elements
    short TYPE_KEY = 50;
    short BASE_KEY = 51;
    short DEFINITIONURL_KEY = 52;
    short ORDER_KEY = 53;
    short SCOPE_KEY = 54;
    short ENCODING_KEY = 55;
    short NARGS_KEY = 56;
    short OCCURRENCE_KEY = 57;
    // mo
    short FENCE_KEY = 58;
    short SEPARATOR_KEY = 59;
    // alignment
    short EDGE_KEY = 60;
    short GROUPALIGN_KEY = 61;
    short ALIGNMENTSCOPE_KEY = 62;
    short SELECTION_KEY = 63;
    // common to all elements
    short CLASS_KEY = 64;
    short STYLE_KEY = 65;
    short ID_KEY = 66;
    short XREF_KEY = 67;
    // maction: highlight colours, status line texts and link target
    short HIGHLIGHTCOLOR_KEY = 68;
    short HIGHLIGHTBACKGROUND_KEY = 69;
    short STATUSTEXT_KEY = 70;
    short TOGGLESTATUSTEXT_KEY = 71;
    short HREF_KEY = 72;
    // mspace
    short LINEBREAK_KEY = 73;
    // mglyph
    short INDEX_KEY = 74;
    short ALT_KEY = 75;
    // menclose, mtable
    short NOTATION_KEY = 76;
    short SIDE_KEY = 77;
    short MINLABELSPACING_KEY = 78;
    short COLUMNWIDTH_KEY = 79;
    // token elements
    short MATHCOLOR_KEY = 80;
    short MATHBACKGROUND_KEY = 81;
    short MATHSIZE_KEY = 82;
    short MATHVARIANT_KEY = 83;
    // mfrac
    short NUMALIGN_KEY = 84;
    short DENOMALIGN_KEY = 85;
    short BEVELLED_KEY = 86;
    // math
    short MACROS_KEY = 87;
    short DISPLAY_KEY = 88;
    short MODE_KEY = 89;
    short OVERFLOW_KEY = 90;
    short ALTIMG_KEY = 91;
    short ALTTEXT_KEY = 92;
    // mstyle named spaces
    short VERYVERYTHINMATHSPACE_KEY = 93;
    short VERYTHINMATHSPACE_KEY = 94;
    short THINMATHSPACE_KEY = 95;
    short MEDIUMMATHSPACE_KEY = 96;
    short THICKMATHSPACE_KEY = 97;
    short VERYTHICKMATHSPACE_KEY = 98;
    short VERYVERYTHICKMATHSPACE_KEY = 99;
    // MathML 3
    short DIR_KEY = 100;
    short VOFFSET_KEY = 101;
    short DECIMALPOINT_KEY = 102;
    short INFIXLINEBREAKSTYLE_KEY = 103;
    short CD_KEY = 104;
    short SRC_KEY = 105;
    short VALIGN_KEY = 106;
    // MathML 3 line breaking
    short LINELEADING_KEY = 107;
    short LINEBREAKSTYLE_KEY = 108;
    short LINEBREAKMULTCHAR_KEY = 109;
    short INDENTALIGN_KEY = 110;
    short INDENTSHIFT_KEY = 111;
    short INDENTTARGET_KEY = 112;
    short INDENTALIGNFIRST_KEY = 113;
    short INDENTSHIFTFIRST_KEY = 114;
    short INDENTALIGNLAST_KEY = 115;
    short INDENTSHIFTLAST_KEY = 116;
    // line breaking extensions
    short DSI_LINEBREAKWIDTH_KEY = 117;
    short DSI_FILLWEIGHTING_KEY = 118;
    short DSI_INDENTAMOUNT_KEY = 119;

    /**
     * The attribute name of each key, as written in MathML.
     */
    String[] ATTRIBUTE_NAMES = {
        "fontsize", "fontweight", "fontstyle", "fontfamily", "color",
        "lspace", "rspace", "stretchy", "symmetric", "maxsize",
        "minsize", "largeop", "movablelimits", "form", "width",
        "height", "depth", "background", "lquote", "rquote",
        "scriptlevel", "displaystyle", "scriptsizemultiplier", "scriptminsize", "linethickness",
        "subscriptshift", "superscriptshift", "accentunder", "accent", "align",
        "rowalign", "columnalign", "rowspacing", "columnspacing", "rowlines",
        "columnlines", "frame", "framespacing", "equalrows", "equalcolumns",
        "rowspan", "columnspan", "open", "close", "separators",
        "other", "actiontype", "closure", "lap", "filled",
        "type", "base", "definitionURL", "order", "scope",
        "encoding", "nargs", "occurrence", "fence", "separator",
        "edge", "groupalign", "alignmentscope", "selection", "class",
        "style", "id", "xref", "highlightcolor", "highlightbackground",
        "statustext", "togglestatustext", "href", "linebreak", "index",
        "alt", "notation", "side", "minlabelspacing", "columnwidth",
        "mathcolor", "mathbackground", "mathsize", "mathvariant", "numalign",
        "denomalign", "bevelled", "macros", "display", "mode",
        "overflow", "altimg", "alttext", "veryverythinmathspace", "verythinmathspace",
        "thinmathspace", "mediummathspace", "thickmathspace", "verythickmathspace", "veryverythickmathspace",
        "dir", "voffset", "decimalpoint", "infixlinebreakstyle", "cd",
        "src", "valign", "lineleading", "linebreakstyle", "linebreakmultchar",
        "indentalign", "indentshift", "indenttarget", "indentalignfirst", "indentshiftfirst",
        "indentalignlast", "indentshiftlast", "dsi:linebreakwidth", "dsi:fillweighting", "dsi:indentamount"
    };

    /**
     * The unit BoxUtilities.getDefaultUnit adds to a bare number, by key: 'h' em, 'v' ex,
     * 'b' em for horizontal and ex for vertical values, 'p' pt, and ' ' none.
     */
    char[] ATTRIBUTE_UNITS = {
        'p', ' ', ' ', ' ', ' ',    // fontsize .. color
        'h', 'h', ' ', ' ', 'v',    // lspace .. maxsize
        'v', ' ', ' ', ' ', 'h',    // minsize .. width
        'v', 'v', ' ', ' ', ' ',    // height .. rquote
        ' ', ' ', ' ', 'p', 'v',    // scriptlevel .. linethickness
        'v', 'v', ' ', ' ', ' ',    // subscriptshift .. align
        ' ', ' ', 'v', 'h', ' ',    // rowalign .. rowlines
        ' ', ' ', 'b', ' ', ' ',    // columnlines .. equalcolumns
        ' ', ' ', ' ', ' ', ' ',    // rowspan .. separators
        ' ', ' ', ' ', ' ', ' ',    // other .. filled
        ' ', ' ', ' ', ' ', ' ',    // type .. scope
        ' ', ' ', ' ', ' ', ' ',    // encoding .. separator
        ' ', ' ', ' ', ' ', ' ',    // edge .. class
        ' ', ' ', ' ', ' ', ' ',    // style .. highlightbackground
        ' ', ' ', ' ', ' ', ' ',    // statustext .. index
        ' ', ' ', ' ', 'h', 'h',    // alt .. columnwidth
        ' ', ' ', 'p', ' ', ' ',    // mathcolor .. numalign
        ' ', ' ', ' ', ' ', ' ',    // denomalign .. mode
        ' ', ' ', ' ', 'h', 'h',    // overflow .. verythinmathspace
        'h', 'h', 'h', 'h', 'h',    // thinmathspace .. veryverythickmathspace
        ' ', 'v', ' ', ' ', ' ',    // dir .. cd
        ' ', ' ', 'v', ' ', ' ',    // src .. linebreakmultchar
        ' ', 'h', ' ', ' ', 'h',    // indentalign .. indentshiftfirst
        ' ', 'h', ' ', ' ', ' '     // indentalignlast .. dsi:indentamount
    };
}

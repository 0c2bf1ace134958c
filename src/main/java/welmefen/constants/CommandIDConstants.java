/*
 * Declares the numeric command identifiers and action-command strings used by the editor's
 * commands, palettes and menus. Fields in an interface are implicitly public static final
 * compile-time constants, so they can serve as switch case labels and are inherited unqualified by
 * any class that implements the interface. The numbers fall into runs: -1 through 122, 140 through
 * 167, 202 through 231, and a lone 666. The strings are plain text values with no link to the
 * numbers.
 */
package welmefen.constants;

public interface CommandIDConstants
{
    /**
     * Each value has to stay distinct: two equal ints could not both be case labels in one switch,
     * and their commands could not be told apart. MAKEZILCH sits just below the first run.
     */
    int MAKEZILCH = -1;
    int LAYOUTPALETTE = 0;
    int MAKEMSUB = 1;
    int MAKEMSUP = 2;
    int MAKEMSUBSUP = 3;
    int MAKEMUNDER = 4;
    int MAKEMOVER = 5;
    int MAKEMUNDEROVER = 6;
    int MAKEMFRACT = 7;
    int MAKEMSQRT = 8;
    int MAKEMROOT = 9;
    int MAKEMROW = 10;
    int MAKEMSTYLE = 11;
    int MAKEMTEXT = 12;
    /**
     * Each palette id comes just before the items it groups: FENCEPALETTE 13 precedes the fence
     * items 14 to 21, ACCENTPALETTE 22 precedes 23 to 31, TRIGPALETTE 32 precedes 33 to 41,
     * MATRIXPALETTE 42 precedes 43 to 47, and CALCPALETTE 48 precedes 49 to 60.
     */
    int FENCEPALETTE = 13;
    int PARENS = 14;
    int BRACKETS = 15;
    int BRACES = 16;
    int ANGLES = 17;
    int ABSBARS = 18;
    int CEILS = 19;
    int FLOORS = 20;
    int NORMBARS = 21;
    int ACCENTPALETTE = 22;
    int BAR = 23;
    int RAY = 24;
    int VEC = 25;
    int PRIME = 26;
    int DOT = 27;
    int DDOT = 28;
    int TILDE = 29;
    int HAT = 30;
    int LINE = 31;
    int TRIGPALETTE = 32;
    int SIN = 33;
    int COS = 34;
    int TAN = 35;
    int SEC = 36;
    int CSC = 37;
    int COT = 38;
    int ARCCOS = 39;
    int ARCSIN = 40;
    int ARCTAN = 41;
    int MATRIXPALETTE = 42;
    int MATRIX1X2 = 43;
    int MATRIX2X1 = 44;
    int MATRIX2X2 = 45;
    int MATRIX3X3 = 46;
    int MATRIXNXM = 47;
    int CALCPALETTE = 48;
    int DDX = 49;
    int DELDELX = 50;
    int INDEFINT = 51;
    int DEFINT = 52;
    int SUM = 53;
    int LOWSUM = 54;
    int PROD = 55;
    int LOWPROD = 56;
    int LIMIT = 57;
    int DIV = 58;
    int GRAD = 59;
    int CURL = 60;
    int LOGICPALETTE = 61;
    int RELATIONPALETTE = 62;
    int OPERATORPALETTE = 63;
    int SYMBOLPALETTE = 64;
    int LCGREEKPALETTE = 65;
    int UCGREEKPALETTE = 66;
    int ARROWPALETTE = 67;
    int SETTHEORYPALETTE = 68;
    int INTEGRALPALETTE = 69;
    int DERIVATIVEPALETTE = 70;
    int VECTORCALCPALETTE = 71;
    int CUB = 72;
    int CLB = 73;
    int TBRK = 74;
    int BBRK = 75;
    int UBAR = 76;
    /**
     * The palette ids from 77 to 86 follow one another with no item ids between them.
     */
    int DOTPALETTE = 77;
    int VARIANTPALETTE = 78;
    int EXARRPALETTE = 79;
    int EQUIVPALETTE = 80;
    int EXRELPALETTE = 81;
    int EXOPPALETTE = 82;
    int TRIANGLEPALETTE = 83;
    int BOXPALETTE = 84;
    int DASHPALETTE = 85;
    int INVISIBLECHARSPALETTE = 86;
    int THINSPACE = 87;
    int THINNEGSPACE = 88;
    int INVISIBLETIMES = 89;
    int APPLYFUNCTION = 90;
    int MAKEPRESUP = 91;
    int MAKEPRESUB = 92;
    int MAKEPRESUBSUP = 93;
    int LOGBASE = 94;
    int COMMONCOMBININGPALETTE = 95;
    int OTHERCOMBININGPALETTE = 96;
    int SHORTSLASH = 97;
    int LONGSLASH = 98;
    int SHORTVLINE = 99;
    int LONGVLINE = 100;
    int SHORTSTROKE = 101;
    int LONGSTROKE = 102;
    int REVERSESLASH = 103;
    int DOUBLEVLINE = 104;
    int LONGDIVISION = 105;
    int MIXEDNUMBER = 106;
    int OVERBAR_AS_MEAN = 107;
    int OVERBAR_AS_CONJUGATE = 108;
    int BOLD = 109;
    int ITALIC = 110;
    int TOOLBOX = 111;
    int CUT = 112;
    int COPY = 113;
    int PASTE = 114;
    int UNDO = 115;
    int BIGGER = 116;
    int SMALLER = 117;
    int CHECKSYNTAX = 118;
    int SHOWEDITORHELP = 119;
    int REDO = 120;
    int FORMATSOURCE = 121;
    /**
     * ICONIDS ends the first run at 122. The next value is 140, so 123 to 139 are unassigned.
     */
    int ICONIDS = 122;
    int SHOWABOUT = 140;
    int SHOWAPPLETOPTIONS = 141;
    int SHOWADVANCEDPROPS = 142;
    int SHOWIMAGEOPTIONS = 143;
    int SHOWMATHMLOPTIONS = 144;
    int COPYAPPLETTAG = 145;
    int COPYASMATHML = 146;
    int COPYIMAGETAG = 147;
    int SHOWCLIPBOARD = 148;
    int SAVEASAPPLET = 149;
    int SAVEASIMAGE = 150;
    int SAVEASMATHML = 151;
    int SHOWFONTPROPS = 152;
    int SHOWOPPROPS = 153;
    int SHOWMATRIXPROPS = 154;
    int SHOWLAYOUTPROPS = 155;
    int SHOWACTIONPROPS = 156;
    int SHOWGENERALPREFS = 157;
    int SHOWINSERTSYMBOL = 158;
    int SHOWIMAGETAGOPTIONS = 159;
    int SHOWINSERTMMULTI = 160;
    int SHOWMSPACEPROPS = 161;
    int SHOWCOMMONATTRSPROPS = 162;
    int SHOWMANAGEFONTS = 163;
    int SHOWMENCLOSEPROPS = 164;
    int SHOWAUTOFUNCTIONSETTINGS = 165;
    int SHOWLINEBREAKPREFS = 166;
    int SHOWLINEBREAKPROPS = 167;
    /**
     * Values 168 to 201 are unassigned. This run continues without a gap up to INSERT_RIGHT_NUMBER
     * at 231.
     */
    int MAKETOGGLE = 202;
    int MAKELINK = 203;
    int MAKEMOUSEOVER = 204;
    int MAKEMI = 205;
    int MAKEMN = 206;
    int MAKEMO = 207;
    int SHORTSUM = 208;
    int COPYMATHPLAYER = 209;
    int COPYSTYLESHEET = 210;
    int COPYMOZILLA = 211;
    int SELECTALL = 212;
    int MAKESTATUSLINE = 213;
    int MAKEHIGHLIGHT = 214;
    int MAKENESTEDACTION = 215;
    int MAKEMPHANTOM = 216;
    int MAKEMSPACE = 217;
    int INSERTCOMBINING = 218;
    int INSERTMATHML = 219;
    int MANAGEPALTOOLBAR = 220;
    int MANAGETABTOOLBAR = 221;
    int SAVETABTOOLBAR = 222;
    int MAKEMENCLOSE = 223;
    int SHOWINSERTMENCLOSE = 224;
    int APPLYTOOLBARSTYLE = 225;
    int MAKEALIGNMENTMARK = 226;
    int UPDATETOOLBARSTYLE = 227;
    int NEW = 228;
    int EXIT = 229;
    int INSERT_LEFT_NUMBER = 230;
    int INSERT_RIGHT_NUMBER = 231;

    /**
     * This id stands well apart from the others, so new ids can go into the gaps without meeting
     * it.
     */
    int SHOWSYMBOLPALETTE = 666;

    // Constants used for the attribute 'ActionCommand' of MenuItems, Buttons
    // and Menucheckbox components
    String AC_CUT = "Cut";
    /**
     * Each string value is the command text itself, including case and spaces, as in "Palettes
     * Toolbar". Editing a value changes what any equality test against it will match.
     */
    String AC_COPY = "Copy";
    String AC_PASTE = "Paste";
    String AC_UNDO = "Undo";
    String AC_REDO = "Redo";
    String AC_NEW = "New";
    String AC_EXIT = "Exit";
    String AC_HELP = "Help";
    String AC_INSERT = "Insert";
    String AC_DELETE = "Delete";
    String AC_PROPERTIES = "Properties";
    String AC_GROUP = "Group";
    String AC_UNGROUP = "Ungroup";
    String AC_PALTOOLBAR = "Palettes Toolbar";
    String AC_TABTOOLBAR = "Tabbed Toolbar";
    String AC_MINITOOLBAR = "Mini Toolbar";
    String AC_RULER = "Ruler";
    String AC_STATUSLINE = "Statusline";
    String AC_SPLITMODE = "Split Mode Editing";
}

package welmefen.wizard;

import java.io.Reader;

import welmefen.util.ErrorHandler;
import welmefen.util.OutputHandler;

/**
 *
 * ScannerOptions class includes a set of options that will be used to initialize
 * Scanner parameters.  The options might be set either in UI by the user or programmatically.
 *
 */
public class ScannerOptions {

    /**
     * Fields are package-private, so code in welmefen.wizard can set them directly and skip the null
     * and colon handling in setPrefix and setUserImgBase. in, out and err stay null until
     * Publisher.start fills them: in from processInput, out from processOutput, err just before
     * scanning.
     */
    Reader in = null;
    OutputHandler out = null;
    ErrorHandler err = null;

    /**
     * Null means no macros. Publisher resets it to null on every pass and sets it only after the
     * macro file is read and trimmed.
     */
    String macroDefs = null;
    boolean htmlErrors = true;

    /**
     * Stays empty until Publisher copies in the license key string after the license check.
     */
    String keystring="";
    int pointsize = 12;
    String fontfamily = null;
    String foreground = "black";
    String background = "white";
    String codebase = null;
    String code="welmefen.ViewerControl";
    String archive = null;
    String cabbase = null;
    /**
     * Publisher reads the macro file path from UIOptions, not from this field, and stores the
     * loaded text in macroDefs.
     */
    String macroFile = null;
    String installDir = "";
    String parser = "auto";
    boolean expandEqn = true;
    boolean allowcut = false;
    boolean linebreak = false;
    int breakWidth = 0;
    String align = "center";
    String valign = "baseline";
    int padding = 0;
    boolean controls = false;
    /**
     * These are defaults only; processOutput rewrites domathml, writeAppletTags and doimages from
     * the chosen output type.
     */
    boolean domathml = true;
    boolean writeAppletTags = false;
    boolean doimages = false;
    boolean iehead = false;
    boolean namespace = false;
    String prefix = null;
    int formatLevel = 0;
    /**
     * Holds one of the namespace constants below, with 0 being NO_NAMESPACE. Publisher requires an
     * output file ending in "xml" when this is MOZILLA_NAMESPACE or MATH_STYLESHEET_NAMESPACE.
     */
    int headerDeclaration = 0;
    boolean install = false;
    /**
     * Publisher shows a warning when this is 2 and output is not going to a file.
     */
    int unicode = 0;
    /**
     * "none" is replaced by "png" whenever images are needed.
     */
    String imgtype = "png";
    /**
     * processImages rewrites both defaults from the output file path. It can leave both null when
     * the file name has no dot.
     */
    String defaultImgDir = "./";               // outputfile stuff
    String defaultImgBase = null;
    String userImgBase = null;
    /**
     * Null or empty means no image subdirectory. After processImages it is relative to
     * defaultImgDir, ends with '/' and uses '/' between names.
     */
    String userImgDir = null;
    String colorspace = "color";
    String quality = "excellent";
    double leading  = 0.0;
    double xscale = 1.0;
    double yscale = 1.0;
    int resolution = 0;
    boolean ddDoubleStruck = false;

    /**
     * These are compared with == against headerDeclaration, so each value must stay distinct.
     */
    public static final int NO_NAMESPACE = 0;
    public static final int MOZILLA_NAMESPACE = 1;
    public static final int MATHPLAYER_NAMESPACE = 2;
    public static final int TECHEXPLORER_NAMESPACE = 3;
    public static final int MATH_STYLESHEET_NAMESPACE = 4;

    /**
     * Use of this value is discouraged.
     */
    @Deprecated
    public static final int VIEWER_CONTROL_NAMESPACE = 5;

    /**
     * sets the reader for Scanner
     * @param in -- Reader
    */
    public void setIn( Reader in ) {
        // Publisher passes a BufferedReader for a source file or a StringReader for typed input.
        this.in = in;
    }

    /**
     * gets the reader for Scanner
     * @return  Reader
    */
    public Reader getIn() {
        return in;
    }


    /**
     * sets the output file handler
     * @param out -- OutputHandler
    */
    public void setOut( OutputHandler out ) {
        // Publisher checks isFileOutput on this handler before making it visible.
        this.out = out;
    }

    /**
     * gets the output file handler
     * @return  OutputHandler
    */
    public OutputHandler getOut() {
        return out;
    }

    /**
     * setErr
     * @param err ErrorHandler
     */
    public void setErr( ErrorHandler err ){
	this.err = err;
    }

    /**
     * getErr
     * @return ErrorHandler
     */
    public ErrorHandler getErr(){
	return err;
    }

    /**
     * sets the macroFile
     * @param macroPath -- String
    */
    public void setMacroFile( String macroPath ) {
        this.macroFile = macroPath;
    }

    /**
     * gets the macroFile
     * @return String
    */
    public String getMacroFile() {
        return macroFile;
    }

    /**
     * setMacroDefs
     * @param macroString String
     */
    public void setMacroDefs( String macroString ){
	this.macroDefs = macroString;
    }

    /**
     * getMacroDefs
     * @return macroString
     */
    public String getMacroDefs(){
	return this.macroDefs;
    }

    /**
     * setHtmlErrors
     * @param htmlErrors boolean
     */
    public void setHtmlErrors( boolean htmlErrors ){
	this.htmlErrors = htmlErrors;
    }

    /**
     * getHtmlErrors
     * @return boolean
     */
    public boolean getHtmlErrors(){
	return this.htmlErrors;
    }

    /**
     * sets the key string
     * @param keystring -- String
    */
    public void setKeyString( String keystring ) {
        this.keystring = keystring;
    }

    /**
     * gets the key string
     * @return String keystring, default is empty ""
    */
    public String getKeyString() {
        return keystring;
    }

    /**
     * sets the point size for the equation
     * @param pointSize -- int
    */
    public void setPointSize( int pointSize ) {
        this.pointsize = pointSize;
    }

    /**
     * gets the point size for the equation
     * @return int
    */
    public int getPointsize() {
        return pointsize;
    }

    /**
     * setForeground
     * @param foreground String
     */
    public void setForeground( String foreground ){
	this.foreground = foreground;
    }

    /**
     * getForeground
     * @return String foreground color
     */
    public String getForeground(){
	return this.foreground;
    }

    /**
     * setBackground
     * @param background String background color
     */
    public void setBackground( String background ){
	this.background = background;
    }

    /**
     * getBackground
     * @return String background color
     */
    public String getBackground(){
	return this.background;
    }

    /**
     * sets the codebase for the applet tag
     * @param codebase -- String
    */
    public void setCodebase( String codebase ) {
        this.codebase = codebase;
    }

    /**
     * gets the codebase for the applet tag
     * @return String
    */
    public String getCodebase() {
        return this.codebase;
    }

    /**
     * sets the code for the applet tag
     * @param code -- String
    */
    public void setCode( String code ) {
        this.code = code;
    }

    /**
     * gets the code for the applet tag
     * @return String
    */
    public String getCode() {
        return this.code;
    }

    /**
     * sets the archive for the applet tag
     * @param archive -- String
    */
    public void setArchive( String archive ) {
        this.archive = archive;
    }

    /**
     * gets the archive for the applet tag
     * @return String -- null if no archive
    */
    public String getArchive() {
        return this.archive;
    }


    /**
     * sets the cabbase for the applet tag
     * @param cabbase -- String
     */
    public void setCabbase( String cabbase ) {
        this.cabbase = cabbase;
    }

    /**
     * gets the cabbase for the applet tag
     * @return String -- null if not set
     */
    public String getCabbase() {
        return this.cabbase;
    }


    /**
     * sets the installDir for the applet tag
     * @param installDir -- String
    */
    public void setInstallDir( String installDir ) {
	this.installDir = installDir;
    }

    /**
     * gets the installDir for the applet tag
     * @return String
    */
    public String getInstallDir() {
	return this.installDir;
    }

    /**
     * setParser
     * @param parser String
     */
    public void setParser( String parser ){
	this.parser = parser;
    }

    /**
     * getParser
     * @return String
     */
    public String getParser(){
	return this.parser;
    }

    /**
     * setExpandEqn
     * @param expandEqn boolean
     */
    public void setExpandEqn( boolean expandEqn ){
	this.expandEqn = expandEqn;
    }

    /**
     * getExpandEqn
     * @return boolean
     */
    public boolean getExpandEqn(){
	return this.expandEqn;
    }


    /**
     * setAllowCut
     * @param allowCut boolean
     */
    public void setAllowCut( boolean allowCut ){
	this.allowcut = allowCut;
    }

    /**
     * getAllowCut
     * @return boolean
     */
    public boolean getAllowCut(){
	return this.allowcut;
    }

    /**
     * setLinebreak
     * @param linebreak boolean
     */
    public void setLinebreak( boolean linebreak ){
	this.linebreak = linebreak;
    }

    /**
     * getLinebreak
     * @return boolean
     */
    public boolean getLinebreak(){
	return this.linebreak;
    }

    /**
     * setDifferentialDDoubleStruck
     * @param ddDoubleStruck boolean
     */
    public void setDifferentialDDoubleStruck(boolean ddDoubleStruck){
       this.ddDoubleStruck = ddDoubleStruck;
    }

    /**
     * getDifferentialDDoubleStruck
     * @return boolean
     *
     */
    public boolean getDifferentialDDoubleStruck(){
       return ddDoubleStruck;
    }

    /**
     * setBreakWidth
     * @param breakWidth int
     */
    public void setBreakWidth( int breakWidth ){
	this.breakWidth = breakWidth;
    }

    /**
     * getBreakWidth
     * @return int
     */
    public int getBreakWidth(){
	return this.breakWidth;
    }

    /**
     * setAlign
     * @param align String
     */
    public void setAlign( String align ){
	this.align = align;
    }

    /**
     * getAlign
     * @return String
     */
    public String getAlign(){
	return this.align;
    }

    /**
     * setValign
     * @param valign String
     */
    public void setValign( String valign ){
	this.valign = valign;
    }

    /**
     * getValign
     * @return String
     */
    public String getValign(){
	return this.valign;
    }

    /**
     * setPadding
     * @param padding int
     */
    public void setPadding( int padding ){
	this.padding = padding;
    }

    /**
     * getPadding
     * @return int
     */
    public int getPadding(){
	return this.padding;
    }

    /**
     * setControls
     * @param controls boolean
     */
    public void setControls( boolean controls ){
	this.controls = controls;
    }

    /**
     * getControls
     * @return boolean
     */
    public boolean getControls(){
	return this.controls;
    }

    /**
     * setDoMathML
     * @param doMathML boolean
     */
    public void setDoMathML( boolean doMathML ){
	this.domathml = doMathML;
    }

    /**
     * getDoMathML
     * @return boolean
     */
    public boolean getDoMathML(){
	return this.domathml;
    }

    /**
     * setWriteAppletTags
     * @param writeAppletTags boolean
     */
    public void setWriteAppletTags( boolean writeAppletTags ){
	this.writeAppletTags = writeAppletTags;
    }

    /**
     * getWriteAppletTags
     * @return boolean
     */
    public boolean getWriteAppletTags(){
	return this.writeAppletTags;
    }

    /**
     * setDoImages
     * @param doImages boolean
     */
    public void setDoImages( boolean doImages ){
	// processOutput derives this from the output type, and processImages clears it when the output
	// file has an image extension.
	this.doimages = doImages;
    }

    /**
     * getDoImages
     * @return boolean
     */
    public boolean getDoImages(){
	return this.doimages;
    }

    public void setIEHead( boolean val ) {
        this.iehead = val;
    }

    public boolean getIEHead() {
        return this.iehead;
    }

    /**
     * setNamespace
     * @param namespaceDecl boolean
     */
    public void setNamespace( boolean namespaceDecl ){
	this.namespace = namespaceDecl;
    }

    /**
     * getNamespace
     * @return boolean
     */
    public boolean getNamespace(){
	return this.namespace;
    }

    /**
     * setPrefix
     * @param prefix String
     */
    public void setPrefix( String prefix ){
	// Null becomes "", and everything from the first colon on is dropped: "m:math" gives "m", and
	// ":x" gives "". Until the first call the field is still null.
	this.prefix = (prefix==null ? "" : prefix );
        if( !("".equals( this.prefix ))){
            int colonpos = this.prefix.indexOf(":");
            if( colonpos != -1 )
                this.prefix = this.prefix.substring( 0, colonpos );
        }
    }

    /**
     * getPrefix
     * @return String
     */
    public String getPrefix(){
	return this.prefix;
    }

    /**
     * setFormatLevel
     * @param formatLevel int
     */
    public void setFormatLevel( int formatLevel ){
	this.formatLevel = formatLevel;
    }

    /**
     * getFormatLevel
     * @return int
     */
    public int getFormatLevel(){
	return this.formatLevel;
    }

    /**
     * setHeaderDeclaration
     * @param headerDecl int
     */
    public void setHeaderDeclaration( int headerDecl ){
	// No range check is made; any int is stored, but Publisher only acts on the constants above.
	this.headerDeclaration = headerDecl;
    }


    /**
     * getHeaderDeclaration
     * @return int
     */
    public int getHeaderDeclaration(){
	return this.headerDeclaration;
    }

    /**
     * setInstall
     * @param install boolean
     */
    public void setInstall( boolean install ){
	this.install = install;
    }

    /**
     * getInstall
     * @return boolean
     */
    public boolean getInstall(){
	return this.install;
    }

    /**
     * setUnicode
     * @param unicode int
     */
    public void setUnicode( int unicode ){
	this.unicode = unicode;
    }

    /**
     * getUnicode
     * @return int
     */
    public int getUnicode(){
	return this.unicode;
    }

    /**
     * setImgType
     * @param imageFormat String
     */
    public void setImgType( String imageFormat ){
	// Must not be null while images are on, because processOutput calls equals on it.
	this.imgtype = imageFormat;
    }

    /**
     * getImgType
     * @return String
     */
    public String getImgType(){
	return this.imgtype;
    }

    /**
     * setDefaultImgDir
     * @param defaultDir String
     */
    public void setDefaultImgDir( String defaultDir ){
	// Expected to end with the separator, because processImages appends userImgDir to it directly.
	this.defaultImgDir = defaultDir;
    }

    /**
     * getDefaultImgDir
     * @return String
     */
    public String getDefaultImgDir(){
	return this.defaultImgDir;
    }

    /**
     * setDefaultImgBase
     * @param imageBaseName String
     */
    public void setDefaultImgBase( String imageBaseName ){
	this.defaultImgBase = imageBaseName;
    }

    /**
     * getDefaultImgBase
     * @return String
     */
    public String getDefaultImgBase(){
	return this.defaultImgBase;
    }

    /**
     * setUserImgBase
     * @param userBaseName String
     */
    public void setUserImgBase( String userBaseName ){
	// Null is stored as "", but the field starts out null, so the getter returns null until this
	// is called.
	this.userImgBase = (userBaseName==null ? "" : userBaseName);
    }

    /**
     * getUserImgBase
     * @return String
     */
    public String getUserImgBase(){
	return this.userImgBase;
    }

    /**
     * setUserImgDir
     * @param userImgDir String
     */
    public void setUserImgDir( String userImgDir ){
	// Stored as given. The trailing separator and the relative form are applied later in
	// processImages.
	this.userImgDir = userImgDir;
    }

    /**
     * getUserImgDir
     * @return String
     */
    public String getUserImgDir(){
	return this.userImgDir;
    }

    /**
     * setColorspace
     * @param colorspace String
     */
    public void setColorspace( String colorspace ){
	this.colorspace = colorspace;
    }

    /**
     * getColorspace
     * @return String
     */
    public String getColorspace(){
	return this.colorspace;
    }

    /**
     * setQuality
     * @param quality String
     */
    public void setQuality( String quality ){
	this.quality = quality;
    }

    /**
     * getQuality
     * @return String
     */
    public String getQuality(){
	return this.quality;
    }

    /**
     * setLeading
     * @param leading double
     */
    public void setLeading( double leading ){
	this.leading = leading;
    }

    /**
     * getLeading
     * @return double
     */
    public double getLeading(){
	return this.leading;
    }

    /**
     * setXScale
     * @param xscale double
     */
    public void setXScale( double xscale ){
	this.xscale = xscale;
    }

    /**
     * getXScale
     * @return double
     */
    public double getXScale(){
	return this.xscale;
    }

    /**
     * setYScale
     * @param yscale double
     */
    public void setYScale( double yscale ){
	this.yscale = yscale;
    }

    /**
     * getYScale
     * @return double
     */
    public double getYScale(){
	return this.yscale;
    }

    /** setResolution
     *  @param resolution int
     */
    public void setResolution( int resolution ){
	this.resolution = resolution;
    }

    /** getResolution
     *  @return int
     */
    public int getResolution(){
	return this.resolution;
    }

    /**
     * setFontFamily
     * @param fontfamily String
     */
    public void setFontFamily( String fontfamily ){
	this.fontfamily = fontfamily;
    }

    /**
     * getFontFamily
     * @return String
     */
    public String getFontFamily(){
	return this.fontfamily;
    }

    /**
     * toString -- string dump of options
     * @return String
     */
    @Override
    public String toString(){
	// Many entries run together with no separator between them, as in "in =...out =...", so the
	// text cannot be reliably split back into fields.
	return "ScannerOptions:\n" +
	"in ="+in+
	"out ="+out+
	"err ="+err+"\n"+
	"macroDefs ="+macroDefs+
	"htmlErrors="+htmlErrors+
	"keystring ="+keystring+"\n"+
	"pointsize ="+pointsize+"\n"+
	"fontfamily ="+fontfamily+"\n"+
	"foreground ="+foreground+
	"background ="+background+
	"codebase ="+codebase+"\n"+
	"code ="+code+
	"archive ="+archive+
	"cabbase ="+cabbase+"\n"+
	"macroFile ="+macroFile+
	"installDir ="+installDir+
	"parser ="+parser+"\n"+
	"expandEqn ="+expandEqn+
	"allowcut ="+allowcut+
	"linebreak ="+linebreak+"\n"+
	"breakWidth ="+breakWidth+
	"align ="+align+
	"valign ="+valign+"\n"+
	"padding ="+padding+
	"controls ="+controls+
	"domathml ="+domathml+"\n"+
	"writeAppletTags ="+writeAppletTags+
	"doimages ="+doimages+
	"iehead ="+iehead+"\n"+
	"namespace ="+namespace+
	"prefix ="+prefix+
	"formatLevel ="+formatLevel+"\n"+
	"headerDeclaration ="+headerDeclaration+
	"install ="+install+
	"unicode ="+unicode+"\n"+
	"imgtype ="+imgtype+
	"defaultImgDir ="+defaultImgDir+
	"defaultImgBase ="+defaultImgBase+"\n"+
	"userImgBase ="+userImgBase+
	"userImgDir ="+userImgDir+
	"colorspace ="+colorspace+"\n"+
	"quality ="+quality+
	"leading ="+leading+
	"xscale ="+xscale+"\n"+
	"yscale ="+yscale+"\n"+
	"resolution ="+resolution;
    }
}

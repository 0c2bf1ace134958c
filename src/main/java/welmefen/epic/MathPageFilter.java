/*
 * Filters the SAX events of an XHTML document and rewrites its MathML islands for one of three
 * outputs, or forwards every event unchanged when initFilter sets the NONE mode. initFilter must
 * run before parsing, because it picks the mode, resolves the directories and creates the buffers
 * and stacks that the handlers share. startElement, endElement and characters dispatch on the
 * mode. While inMathML is set, MathML markup is serialized into mmlsb instead of being forwarded.
 * At the closing math tag that text is written as one unescaped raw fragment (MATHPLAYER, UMSS) or
 * rendered seven times through MPRender, with placeholder script written in its place (IMAGES).
 * MathML and XHTML namespace mappings are forwarded at most once per document, and endDocument
 * clears that record.
 */
package welmefen.epic;

import com.arbortext.epic.saxfilter.DefaultSAXFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import welmefen.fonts.StylesManager;
import welmefen.util.ApplicationInfo;
import welmefen.util.DSIProductInfo;

/**
 * An instance holds mutable per-document state in its fields, so one filter serves one parse at a
 * time; the output field decides which family of handlers runs.
 */
public class MathPageFilter extends DefaultSAXFilter {

  private static final Logger logger = LoggerFactory.getLogger(MathPageFilter.class);

  /**
   * Runs the filter over the XML file named by the first argument, with fixed parameters that
   * request MATHPLAYER output. Events the filter forwards go to its DefaultSAXFilter super class.
   * Any failure, including a missing argument, is logged, and the process still exits with status
   * 0.
   */
  public static void main(String[] argv) {
    MathPageFilter mpfilter = new MathPageFilter();
    HashMap<String, String> parameters = new HashMap<>();
    parameters.put("MathPageOutput", "mathplayer");
    parameters.put("graphicsHref", "tmp_files");
    parameters.put("graphicsPath", "C:\\Temp\\tmp_files");
    parameters.put("auxDir", "custom\\lib\\auxiliary\\");
    parameters.put("doZoom", "1");
    File file = null;
    try {
      // initFilter must come before parsing; without it the mode, buffers and stacks are never set
      // up.
      mpfilter.initFilter(parameters);
      file = new File(argv[0]);
      Reader reader = new FileReader(file);
      try {
        // The Xerces parser class is named explicitly, so it must be on the classpath; the filter
        // is the content handler, so its overrides receive every event.
        XMLReader xmlreader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        xmlreader.setContentHandler(mpfilter);
        xmlreader.parse(new InputSource(reader));
      } finally {
        reader.close();
      }
    } catch (SAXException sex) {
      logger.error("Parse error", sex);
    } catch (FileNotFoundException ex) {
      logger.error("File '{}' not found", file, ex);
    } catch (Exception gex) {
      logger.error("Unexpected exception", gex);
    }
    System.exit(0);
  }

  /**
   * Starting style for IMAGES mode, which getFontAndColors overrides from style attributes as
   * elements open.
   */
  private static final String DEF_FSIZE = "12";
  private static final String DEF_FGCOLOR = "black";
  private static final String DEF_BGCOLOR = "transparent";

  /**
   * Background of the three enlarged images in generateImages, and the value put into the
   * ##popupbgcolor## slot of headStr.
   */
  private static final String DEF_POPUPBGCOLOR = "#FFFFCC";

  /**
   * Values of output; NONE means every event is forwarded unchanged.
   */
  private static final int NONE = -1;
  private static final int MATHPLAYER = 0;
  private static final int IMAGES = 1;
  private static final int UMSS = 2;

  /**
   * Compared with MathFlowLicense.getCookie() in initFilter.
   */
  private static int OUT_COOKIE = 870249;

  private static final String MATHMLURI = "http://www.w3.org/1998/Math/MathML";
  private static final String XHTMLURI = "http://www.w3.org/1999/xhtml";

  /**
   * Parallel arrays: index i pairs a resolution with the letter appended to image names, so
   * equation eq0 at 96 gets eq0M.png. Index 3 is used only for the last image in generateImages.
   */
  private static final int[] imgresolutions = {72, 96, 120, 300};
  private static final char[] imgsuffixes = {'S', 'M', 'L', 'P'};

  /**
   * Written right after the opening head tag in IMAGES mode.
   */
  private static final String simulateIE7 = "\n<meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE7\">";

  /**
   * Written right after the opening body tag in IMAGES mode, with ##filesdir## replaced by
   * graphicsHref.
   */
  private static final String bodyStr = "<!-- MP BODY(-->\n  <span id=MPDpiSpan></span>\n  <script language=javascript>\n    MPBodyInit('##filesdir##')\n  </script>\n<!-- )MP BODY -->\n";

  /**
   * Placeholder written where a math element stood in IMAGES mode; ##eqname## becomes the image
   * base name such as eq0, and ##imgsattrs## becomes the nested number list from generateImages.
   */
  private static final String eqphStr = "<!-- MP EQPH( -->\n  <script id=\"mp##eqname##s1\">\n    MPSetEqnAttrs('##eqname##','',3,##imgsattrs##);\n  </script>    <![if !ie]>\n    <span id=\"mpnn##eqname##ph\" class=\"MPNNCode\">\n      <img border=\"0\" align=\"bottom\" name=\"mp##eqname##ph\" src='&{DSMP.gEmptySrc};'\n           height=\"&{DSMP.gPlaceholderHeight};\" width=\"&{DSMP.gPlaceholderWidth};\">\n      <img border=\"0\" align=\"top\" src='&{DSMP.gEmptySrc};' width=\"1\" height=\"&{DSMP.gPlaceholder2Height};\">\n    </span>\n  <![endif]>\n  <script id=\"mp##eqname##s2\">\n     MPEquation();\n  </script>\n<!-- )MP EQPH -->\n";

  /**
   * One block per equation is collected in finalJSsb and written as a batch before the closing
   * body tag; only ##eqname## is replaced.
   */
  private static String eqStr = "<!-- MP EQ( -->\n  <![if !ie]>\n    <div id=\"mpnn##eqname##\" class=\"MPNNCode\">\n     <script>\n        MPNNCalcTopLeft(document.mp##eqname##ph,'1')\n     </script>\n     <layer id=\"mp##eqname##pop\" bgcolor='&{DSMP.gNNPopupBgColor};' z-index=\"99\" visibility=\"hidden\"\n        top=\"0\" left=\"0\" onmouseover=\"status=DSMP.gHidePopupMessage\"  onmouseout=\"status=''\">\n     <a href='&{DSMP.gPopupEqnSrc};' onmousedown='return MPHidePopup(event,mp##eqname##pop)'>\n      <img border=\"0\" src='&{DSMP.gPopupEqnSrc};' hspace='&{DSMP.gPopupEqnPadding};'\n       vspace='&{DSMP.gPopupEqnPadding};'>\n     </a>\n     </layer>\n     <layer id=\"mp##eqname##\" bgcolor='' z-index=\"98\" visibility='visible' top='&{DSMP.gNNLayerTop};'\n      left='&{DSMP.gNNLayerLeft};' onmouseover=\"status=DSMP.gShowPopupMessage\" onmouseout=\"status=''\">\n      <a href='&{DSMP.gScreenEqnSrc};' onmousedown='return MPShowPopup(mpeq0001,mpeq0001pop,event)'>\n        <img border=\"0\" width='&{DSMP.gScreenEqnWidth};' height='&{DSMP.gScreenEqnHeight};'\n             src='&{DSMP.gPrintEqnSrc};' onload='MPNNSelectScreenEqn(this)'>\n      </a>\n     </layer>\n    </div>\n    <script id=\"mp##eqname##s3\">\n      MPDeleteCode('##eqname##')\n    </script>\n  <![endif]>\n<!-- )MP EQ -->\n";

  /**
   * Written before the closing head tag in IMAGES mode, with ##dozoom## and ##popupbgcolor##
   * filled in; its script loads mathpage.js, which imagesEndElement copies into outputdir.
   */
  private static final String headStr = "<!-- MP HEAD( -->\n  <style>\n   .MPPH { visibility:hidden; page-break-inside:avoid }\n   .MPPHSpan { text-indent:0 }\n   sub,sup { font-size:x-small }\n   #MPDpiSpan { position:absolute; top:1in; left:1in; width:100px; border:none; visibility:hidden }\n   .MPEntity { font-family:'Times New Roman',Times,serif }\n  </style>\n  <style media=screen>\n   .MPScreenEqn { position:absolute; visibility:visible; z-index:98 }\n   .MPPrintEqn { display:none }\n   .MPScreenPH { }\n   .MPPrintPH { display:none }\n   .MPPopup { position:absolute; visibility:hidden; z-index:99; top:0; left:0; text-indent:0; cursor:hand;\n    border:solid blue 1px; padding:5px; background-color:#FFFFCC;\n    filter:progid:DXImageTransform.Microsoft.DropShadow(color=#444444,offx=3,offy=3,positive=1)\n   }\n    .MPPopupNoBg { position:absolute; visibility:hidden; z-index:99; top:0; left:0; text-indent:0; cursor:hand;\n     border:solid blue 1px; padding:5px;\n     filter:progid:DXImageTransform.Microsoft.DropShadow(color=#444444,offx=3,offy=3,positive=1)\n    }\n  </style>\n  <style media=print>\n   .MPScreenEqn { display:none }\n   .MPPrintEqn { position:absolute; visibility:visible }\n   .MPScreenPH { display:none }\n   .MPPrintPH { }\n   .MPPopup { display:none }\n   .MPPopupNoBg { display:none }\n  </style>\n  <script language=javascript src='mathpage.js'></script>\n  <script language=javascript>\n   if (typeof DSMP == 'undefined') {\n    alert('MathPage Javascript file missing; equations and symbols will not display.');\n    var DSMP = new Object;\n    MPBodyInit=MPSetEqnAttrs=MPSetChAttrs=MPEquation=MPInlineChar=MPDeleteCode=MPNNCalcTopLeft=MPHidePopup=MPShowPopup=MPNNSelectScreenEqn=MPWebEQApplet=MPTechexplorerObject=function(){};\n    DSMP.gEmptySrc=DSMP.gPlaceholderHeight=DSMP.gPlaceholderWidth=DSMP.gPlaceholder2Height=DSMP.gNNPopupBgColor=DSMP.gPopupEqnSrc=DSMP.gPopupEqnPadding=DSMP.gNNLayerTop=DSMP.gNNLayerLeft=DSMP.gScreenEqnSrc=DSMP.gScreenEqnWidth=DSMP.gScreenEqnHeight=DSMP.gPrintEqnSrc=null;\n   }\n   DSMP.gPageVersion = '1.1';\n   DSMP.gMaxCharCompat = 1;\n   DSMP.gGenMathZoom = ##dozoom##;\n   DSMP.gPopupEqnBgColorDefault = '##popupbgcolor##';\n   DSMP.gPopupEqnPaddingDefault = 5;\n   DSMP.gPlaceholderPadding = 4;\n   DSMP.gOldJSMessage = 'Warning: this MathPage document requires a newer JavaScript file and may not display correctly.';\n   DSMP.gCompatMessage = 'Warning: this MathPage document was generated for Windows IE5 or later only and may not display correctly.';\n   DSMP.gMinBrowserMessage = 'Warning: MathPage requires a version 4 or later browser.';\n   DSMP.gHidePopupMessage = 'Click on a MathZoom equation to dismiss it, or shift-Click to close all.';\n   DSMP.gShowPopupMessage = 'Click on an equation to show the enlarged MathZoom version.';\n  </script>\n<!-- )MP HEAD -->\n";

  /**
   * Script written right after the opening body tag in MATHPLAYER mode.
   */
  private static final String mpbody = "\n<script language=\"javascript\">\n<!--\nif( IsIE55LaterWindows() ) {\n  if( ! IsMPInstalled() ) {\n    if( confirm(\"This page requires Example Vendor's MathPlayer to display equations and symbols.\\nMathPlayer is not currently installed, so equations and symbols will not display properly.\\n\\nWould you like to download and install MathPlayer now?\") )\n      window.open(\"http://vendor.example/webmath/mathplayer\", \"MPDownload\");\n  }\n}\nelse {\n  alert(\"This page uses Example Vendor's MathPlayer to display equations and symbols,\\nand requires Microsoft Internet Explorer 5.5 or later on Windows.\\n\\nAs you are using a different browser, equations and symbols will not display properly.\");\n}\n-->\n</script>\n";

  /**
   * mphead1 and mphead2 are joined around nsprefix before the closing head tag, so the imported
   * namespace name matches the prefix bound to MathML.
   */
  private static final String mphead1 = "\n<object id=\"MathPlayer\" classid=\"clsid:32F66A20-7614-11D4-BD11-00104BD3F987\"></object>\n<?import namespace=\"";
  private static final String mphead2 = "\" implementation=\"#MathPlayer\" ?>\n<script language=\"javascript\">\n<!--\nfunction IsMPInstalled()\n{\n  try {\n    var oMP = new ActiveXObject(\"MathPlayer.Factory.1\");\n    return true;\n  }\n  catch(e) {\n    return false;\n  }\n}\nfunction IsIE55LaterWindows()\n{\n  var pos=navigator.appVersion.indexOf(\"MSIE \")+5;\n  return( navigator.appName==\"Microsoft Internet Explorer\" && navigator.platform==\"Win32\" && parseFloat(navigator.appVersion.substr(pos))>=\"5.5\");\n}\n-->\n</script>\n";

  /**
   * Record whether a MathML or XHTML prefix mapping has been forwarded in the current document, so
   * later duplicate mappings are dropped.
   */
  private boolean haveMATHMLURI = false;
  private boolean haveXHTMLURI = false;

  /**
   * Image names are imgfile + imgidx + a suffix letter + ext; imgidx counts equations in document
   * order and starts at 0 in resetParameters.
   */
  private String imgfile;
  private String ext;
  private int imgidx;
  /**
   * Set from a math start tag through its end tag; while set, markup and text go into mmlsb
   * instead of downstream.
   */
  private boolean inMathML;
  private StringBuffer mmlsb;
  /**
   * Collects one eqStr block per equation; it is flushed and cleared at the closing body tag.
   */
  private StringBuffer finalJSsb;
  /**
   * Created once per filter and reused for every rendering call.
   */
  private MathFlowImageWriter MPRender = null;

  /**
   * namespaces and uris are paired stacks of mappings reported while inMathML;
   * pendingNameSpaceDeclarations counts them until the next start tag writes them as xmlns
   * attributes.
   */
  private Stack<String> namespaces;
  /**
   * Prefix bound to MathML when the document lacks a mapping; resetParameters always leaves it as
   * "m".
   */
  private String nsprefix;
  private short pendingNameSpaceDeclarations;
  private Stack<String> uris;
  /**
   * One of NONE, MATHPLAYER, IMAGES or UMSS, set by initFilter and refined by resetParameters.
   */
  private int output;
  private String outputType;
  /**
   * Parent directory of graphicsPath plus a separator; mathpage.js and pmathml.xsl are copied
   * there.
   */
  private String outputdir;
  private String graphicsHref;
  private String graphicsPath;
  private String auxdir;
  private String dozoom;
  /**
   * In IMAGES mode each start tag pushes the current style and each end tag pops it, so fontsize,
   * fgcolor and bgcolor track the style in effect at each point.
   */
  private Stack<String> fontsizeStack;
  private Stack<String> fgcolorStack;
  private Stack<String> bgcolorStack;
  private String fontsize;
  private String fgcolor;
  private String bgcolor;

  public MathPageFilter() {
    super();
    MPRender = new MathFlowImageWriter();
  }

  /**
   * Logs the text at debug level, then sends it through doCharacters in every mode but NONE.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (logger.isDebugEnabled()) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < length; i++)
        builder.append(ch[i + start]);
      logger.debug(builder.toString());
    }
    switch (output) {
      case MATHPLAYER:
      case IMAGES:
      case UMSS:
        doCharacters(ch, start, length);
        break;
      case NONE:
      default:
        super.characters(ch, start, length);
        break;
    }
  }

  /**
   * Inside math, text is re-escaped into mmlsb: '<' and '&' become entities and every other
   * character goes through makeNumRef, so "a<b" becomes "a&lt;b". Outside math the text is
   * forwarded unchanged.
   */
  public void doCharacters(char[] ch, int start, int length) throws SAXException {
    if (inMathML) {
      for (int i = 0; i < length; i++) {
        char nc = ch[start + i];
        if (nc == '<')
          mmlsb.append("&lt;");
        else if (nc == '&')
          mmlsb.append("&amp;");
        else
          mmlsb.append(makeNumRef(nc));
      }
    } else {
      super.characters(ch, start, length);
    }
  }

  /**
   * Clearing the flags lets the next document parsed through the same filter declare its
   * namespaces again.
   */
  public void endDocument() throws SAXException {
    haveMATHMLURI = false;
    haveXHTMLURI = false;
    super.endDocument();
  }

  /**
   * Dispatches on output; each handler decides whether the end tag is forwarded or absorbed into a
   * math island.
   */
  public void endElement(String uri, String localName, String qName) throws SAXException {
    logger.debug("<<\\{}>>", localName);
    switch (output) {
      case MATHPLAYER:
        mathPlayerEndElement(uri, localName, qName);
        break;
      case NONE:
        super.endElement(uri, localName, qName);
        break;
      case IMAGES:
        imagesEndElement(uri, localName, qName);
        break;
      case UMSS:
        umssEndElement(uri, localName, qName);
        break;
      default:
        super.endElement(uri, localName, qName);
        break;
    }
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    logger.debug("<</{}>>", prefix);
    super.endPrefixMapping(prefix);
  }

  /**
   * Chooses MATHPLAYER only when both license checks pass, and NONE otherwise; resetParameters
   * then refines a mode other than NONE from MathPageOutput and builds the state that mode needs.
   */
  public void initFilter(Map parameters) throws Exception {
    super.initFilter(parameters);
    if (MathFlowLicense.hasMP() && MathFlowLicense.getCookie() == OUT_COOKIE) {
      output = MATHPLAYER;
    } else {
      logger.error("have no licenses");
      output = NONE;
    }
    // Must follow the mode choice, since resetParameters skips all per-mode setup when output is
    // NONE.
    resetParameters(parameters);
  }

  /**
   * Attributes appear by local name in the debug line only; the handlers receive them unchanged.
   */
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (logger.isDebugEnabled()) {
      StringBuilder builder = new StringBuilder("<<");
      builder.append(localName);
      for (int i = 0; i < atts.getLength(); i++) {
        builder.append(' ');
        builder.append(atts.getLocalName(i));
        builder.append("=\"");
        builder.append(atts.getValue(i));
        builder.append("\"");
      }
      builder.append(">>");
      logger.debug(builder.toString());
    }
    switch (output) {
      case MATHPLAYER:
        mathPlayerStartElement(uri, localName, qName, atts);
        break;
      case NONE:
        super.startElement(uri, localName, qName, atts);
        break;
      case IMAGES:
        imagesStartElement(uri, localName, qName, atts);
        break;
      case UMSS:
        umssStartElement(uri, localName, qName, atts);
        break;
      default:
        super.startElement(uri, localName, qName, atts);
        break;
    }
  }

  /**
   * Inside math, mappings are held on the namespaces and uris stacks for addOpenMMLTagToString to
   * write as xmlns attributes. Outside math, mappings to the MathML and XHTML namespaces are
   * forwarded only the first time in a document, and all others are always forwarded. A mapping
   * declared on the math element itself arrives before its start tag sets inMathML, so it takes
   * the outer path.
   */
  public void startPrefixMapping(String prefix, String URI) throws SAXException {
    logger.debug("<< prefix={} URI={}>>", prefix, URI);
    if (inMathML) {
      namespaces.push(prefix);
      uris.push(URI);
      pendingNameSpaceDeclarations++;
    } else if (URI.equals(MATHMLURI)) {
      if (!haveMATHMLURI) {
        haveMATHMLURI = true;
        super.startPrefixMapping(prefix, URI);
      }
    } else if (URI.equals(XHTMLURI)) {
      if (!haveXHTMLURI) {
        haveXHTMLURI = true;
        super.startPrefixMapping(prefix, URI);
      }
    } else
      super.startPrefixMapping(prefix, URI);
  }

  /**
   * Uses qName so the serialized close tag keeps the prefix of its open tag; a local name of math,
   * in any letter case, ends the island after its close tag is written.
   */
  private void addCloseMMLTagToString(String uri, String localName, String qName) {
    // Append close tag to the mmlsb
    if (inMathML) {
      mmlsb.append("</" + qName + ">");
    }
    // Detect </math> pattern and set inMathML to false;
    if (localName.toLowerCase().equals("math")) {
      inMathML = false;
    }
  }

  /**
   * A math start tag turns inMathML on before the tag is written, so it becomes the first tag in
   * mmlsb. Held mappings are popped in reverse order of arrival, and attribute values are
   * re-escaped because the parser has already decoded them.
   */
  private void addOpenMMLTagToString(String uri, String localName, String qName, Attributes attributes) {
    if (localName.toLowerCase().equals("math")) {
      inMathML = true;
    }
    if (inMathML) {
      // Append start MathML tag
      mmlsb.append("<" + qName);
      // Loop through namespace prefixes and add them to open tag
      for (int i = 0; i < pendingNameSpaceDeclarations; i++) {
        if (!namespaces.empty()) {
          mmlsb.append(" xmlns");
          // An empty prefix is the default namespace, written as plain xmlns; the prefix is popped
          // either way so that namespaces stays aligned with uris.
          if (!namespaces.peek().equals("")) {
            mmlsb.append(":" + namespaces.pop());
          } else {
            namespaces.pop();
          }
          mmlsb.append("=\"" + uris.pop() + "\"");
        }
      }
      // reset the pendingNameSpaceDeclaration
      pendingNameSpaceDeclarations = 0;
      // Loop through attributes and add them to opening tag
      for (int i = 0; i < attributes.getLength(); i++) {
        mmlsb.append(" " + attributes.getQName(i) + "=\"" + escapeAttrValue(attributes.getValue(i)) + "\"");
      }
      mmlsb.append(">");
    }
  }

  // Re-escapes a SAX-decoded attribute value so it can be written back inside double quotes
  static String escapeAttrValue(String value) {
    // '&' must be replaced first, or the entities added for '<' and '"' would be escaped twice.
    // a"b&c becomes a&quot;b&amp;c.
    return replaceAll(replaceAll(replaceAll(value, "&", "&amp;"), "<", "&lt;"), "\"", "&quot;");
  }

  /**
   * Copies byte for byte in chunks of 1024, creating missing parent directories first. A missing
   * input or any I/O failure is logged and not rethrown, so the caller carries on without the
   * file.
   */
  private void copyBinaryFile(String inputFile, String outputFile) {
    logger.debug("copying binary file from {} to {}", inputFile, outputFile);
    try {
      FileInputStream in = new FileInputStream(new File(inputFile));
      try {
        logger.debug("created in reader");
        File outf = new File(outputFile);
        File outd = outf.getParentFile();
        // getParentFile is null for a bare file name, so no directory is created and the file is
        // resolved against the working directory.
        if (outd != null && !outd.exists()) {
          logger.debug("About to create directory for output");
          outd.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(new File(outputFile));
        try {
          logger.debug("created out writer ");
          byte[] buf = new byte[1024];
          int i = 0;
          // read returns the number of bytes actually filled, so the last partial chunk is written
          // with its true length.
          while ((i = in.read(buf)) != -1) {
            out.write(buf, 0, i);
          }
        } finally {
          out.close();
          logger.debug("closed out reader ");
        }
      } finally {
        in.close();
        logger.debug("closed in reader ");
      }
    } catch (FileNotFoundException fnfe) {
      logger.error("input file '{}' not found", inputFile, fnfe);
    } catch (IOException ioe) {
      logger.error("error writing to output file '{}'", outputFile, ioe);
    }
  }

  /**
   * Works like copyBinaryFile but one character at a time through FileReader and FileWriter, which
   * both use the default charset.
   */
  private void copyTextFile(String inputFile, String outputFile) {
    logger.debug("copying file from '{}' to '{}'", inputFile, outputFile);
    try {
      FileReader in = new FileReader(new File(inputFile));
      try {
        logger.debug("created in reader");
        File outf = new File(outputFile);
        File outd = outf.getParentFile();
        if (outd != null && !outd.exists()) {
          logger.debug("About to create directory for output");
          outd.mkdirs();
        }
        FileWriter out = new FileWriter(new File(outputFile));
        try {
          logger.debug("created out writer ");
          int c;
          while ((c = in.read()) != -1) {
            out.write(c);
          }
        } finally {
          out.close();
          logger.debug("closed out reader ");
        }
      } finally {
        in.close();
        logger.debug("closed in reader ");
      }
    } catch (FileNotFoundException fnfe) {
      logger.error("input file '{}' not found", inputFile, fnfe);
    } catch (IOException ioe) {
      logger.error("error writing output file '{}'", outputFile, ioe);
    }
  }

  /**
   * Renders the same MathML seven times and returns their numbers as a nested list for the
   * ##imgsattrs## slot. For eq0 at 12 pt, three normal images are written as eq0S, eq0M and eq0L
   * at 72, 96 and 120. Three enlarged images on the popup background, eq0SP, eq0MP and eq0LP, use
   * the same resolutions at 18 pt. Last comes eq0P at 300. Each call must return at least one
   * value.
   */
  private String generateImages(String mathml, double fontsize, String filename, String fgcolor, String bgcolor) {
    StringBuffer mpattrs = new StringBuffer("[");
    double pfontsize = fontsize * 1.5; // 1.5 constant to generate the 'popup' images (popup = zoom, same concept)
    for (int i = 0; i < 3; i++) {
      // graphicsPath already ends with a separator, so the name is appended directly.
      String imgfilename = graphicsPath + filename + imgsuffixes[i] + ext;
      int res = imgresolutions[i];
      double[] attrs = MPRender.convertToPNGMP(mathml, fontsize, imgfilename, res, fgcolor, bgcolor);
      // Values are truncated to ints, so a result of [12.7, 3.2] is written as [12,3].
      mpattrs.append("[" + (int) attrs[0]);
      for (int j = 1; j < attrs.length; j++)
        mpattrs.append("," + (int) attrs[j]);
      mpattrs.append("],");
    }
    for (int i = 0; i < 3; i++) {
      String imgfilename = graphicsPath + filename + imgsuffixes[i] + "P" + ext;
      int res = imgresolutions[i];
      double[] attrs = MPRender.convertToPNGMP(mathml, pfontsize, imgfilename, res, fgcolor, DEF_POPUPBGCOLOR);
      mpattrs.append("[" + (int) attrs[0]);
      for (int j = 1; j < attrs.length; j++)
        mpattrs.append("," + (int) attrs[j]);
      mpattrs.append("],");
    }
    String imgfilename = graphicsPath + filename + imgsuffixes[3] + ext;
    int res = imgresolutions[3];
    double[] attrs = MPRender.convertToPNGMP(mathml, fontsize, imgfilename, res, fgcolor, bgcolor);
    mpattrs.append("[" + (int) attrs[0]);
    for (int j = 1; j < attrs.length; j++)
      mpattrs.append("," + (int) attrs[j]);
    // Earlier entries end with "],", so only the last one closes the outer list as "]]".
    mpattrs.append("]]");
    return mpattrs.toString();
  }

  /**
   * Pushes the current style before reading the element's own, so the matching end tag can restore
   * it. The attribute is lowercased and split on spaces, colons and semicolons, and a known
   * property takes the token after it. For example, "font-size: 14pt; color: red" gives fontsize
   * 14pt and fgcolor red. A value that contains spaces keeps only its first word.
   */
  private void getFontAndColors(String styleattr) {
    fontsizeStack.push(fontsize);
    fgcolorStack.push(fgcolor);
    bgcolorStack.push(bgcolor);
    if (styleattr != null) {
      StringTokenizer st = new StringTokenizer(styleattr.toLowerCase(), " :;");
      while (st.hasMoreTokens()) {
        String tokenst = st.nextToken();
        if (st.hasMoreTokens()) {
          if (tokenst.equals("font-size"))
            fontsize = st.nextToken();
          else if (tokenst.equals("color"))
            fgcolor = st.nextToken();
          else if (tokenst.equals("background-color"))
            bgcolor = st.nextToken();
        }
      }
    }
  }

  /**
   * Returns the buffered island after StylesManager.resolveNamedStyles and starts a fresh buffer
   * for the next island.
   */
  private String getMMLString() {
    String out = StylesManager.resolveNamedStyles(mmlsb.toString());
    mmlsb = new StringBuffer();
    return out;
  }

  /**
   * Pops the style for every end tag, so the style saved before the element opened is back in
   * effect, and fontsize and fgcolor for a closing math tag come from its enclosing element. When
   * math closes, the buffered MathML is rendered, the placeholder is written in its place and its
   * eqStr block is queued.
   */
  private void imagesEndElement(String uri, String localName, String qName) throws SAXException {
    fontsize = fontsizeStack.pop();
    fgcolor = fgcolorStack.pop();
    bgcolor = bgcolorStack.pop();
    if (inMathML) {
      // Close tags use the local name, which matches the unprefixed open tags that
      // imagesStartElement writes.
      mmlsb.append("</" + localName + ">");
      if (localName.toLowerCase().equals("math")) {
        bgcolor = bgcolorStack.peek();
        // The font size falls back to DEF_FSIZE: "14" and "14pt" both give 14, while "1.2em" logs
        // a warning and renders at 12.
        double dpointsize = Double.parseDouble(DEF_FSIZE);
        try {
          dpointsize = Double.parseDouble(fontsize);
        } catch (NumberFormatException nfe1) {
          if (fontsize.endsWith("pt")) {
            try {
              dpointsize = Double.parseDouble(fontsize.substring(0, fontsize.length() - 2));
            } catch (NumberFormatException nfe2) {
              logger.warn("Cannot parse font size '{}' using default {}", fontsize, DEF_FSIZE, nfe2);
            }
          } else {
            logger.warn("Cannot parse font size '{}' using default {}", fontsize, DEF_FSIZE);
          }
        }
        String s = mmlsb.toString();
        logger.debug("Images for '{}'", s);
        // Equations are named eq0, eq1 and so on in document order, matching the ##eqname## slots
        // of both templates.
        String mpattrs = generateImages(s, dpointsize, imgfile + imgidx, fgcolor, bgcolor);
        String neweqphStr = replaceAll(eqphStr, "##eqname##", imgfile + imgidx);
        neweqphStr = replaceAll(neweqphStr, "##imgsattrs##", mpattrs);
        unescapedCharacters(neweqphStr);
        finalJSsb.append(replaceAll(eqStr, "##eqname##", imgfile + imgidx));
        // The support files are copied only with the first equation, so a document without math
        // gets none.
        if (imgidx == 0) {
          copyTextFile(auxdir + "mathpage.js", outputdir + "mathpage.js");
          copyBinaryFile(auxdir + "empty.png", graphicsPath + "empty.png");
        }
        // Clearing the flag, advancing the index and replacing the buffer end this island, so the
        // next math element starts clean.
        inMathML = false;
        imgidx++;
        mmlsb = new StringBuffer();
      }
    } else {
      // Outside math, the head gets its style and script block just before its closing tag, and
      // the body gets every queued eqStr block before its close, after all placeholders.
      if (localName.toLowerCase().equals("head")) {
        String tmp = replaceAll(headStr, "##dozoom##", dozoom);
        unescapedCharacters(replaceAll(tmp, "##popupbgcolor##", DEF_POPUPBGCOLOR));
      }
      if (localName.toLowerCase().equals("body")) {
        unescapedCharacters(finalJSsb.toString());
        finalJSsb = new StringBuffer();
      }
      super.endElement(uri, localName, qName);
    }
  }

  /**
   * Every start tag, inside or outside math, pushes the style through getFontAndColors, which
   * keeps the stacks balanced with the pops in imagesEndElement. Inside math no element is
   * forwarded. Tags are written by local name, with lowercased attribute names, and attributes
   * named xmlns or overflow or matching the two DSIProductInfo names are dropped.
   */
  private void imagesStartElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    getFontAndColors(attributes.getValue("", "style"));
    if (localName.toLowerCase().equals("math"))
      inMathML = true;
    if (inMathML) {
      mmlsb.append("<" + localName);
      for (int i = 0; i < attributes.getLength(); i++) {
        String alname = attributes.getLocalName(i).toLowerCase();
        if (alname.equals("xmlns") || alname.equals(DSIProductInfo.getVAlignAttr())
            || alname.equals(DSIProductInfo.getImageFileAttr()) || alname.equals("overflow"))
          continue;
        mmlsb.append(" " + alname + "=\"" + escapeAttrValue(attributes.getValue(i)) + "\"");
      }
      mmlsb.append(">");
    } else {
      super.startElement(uri, localName, qName, attributes);
      // The compatibility meta tag goes right after the opening head tag, and bodyStr right after
      // the opening body tag.
      if (localName.toLowerCase().equals("head")) {
        unescapedCharacters(simulateIE7);
      } else if (localName.toLowerCase().equals("body")) {
        String tmp = bodyStr;
        unescapedCharacters(replaceAll(tmp, "##filesdir##", graphicsHref));
      }
    }
  }

  /**
   * Characters 33 to 127 pass through. Everything else, including space, tab and newline, becomes
   * a four-digit lowercase hex reference: space gives "&#x0020;" and 0xE9 gives "&#x00e9;". Four
   * digits always suffice for a char, so a surrogate pair comes out as two references.
   */
  private String makeNumRef(char c) {
    int ic = (int) c;
    String result;
    if (ic > 32 && ic < 128)
      result = "" + c;
    else {
      String tmp = "0000" + Integer.toHexString(ic);
      // Keeping the last four digits pads short values: "0000" + "e9" gives "0000e9", which
      // becomes "00e9".
      tmp = tmp.substring(tmp.length() - 4);
      result = "&#x" + tmp + ";";
    }
    return result;
  }

  /**
   * Writes the mphead block just before the closing head tag. Outside math the end tag is
   * forwarded. Inside math it is serialized, and when it closes the island the whole MathML string
   * is written raw, so the math arrives downstream as one text fragment instead of element events.
   */
  private void mathPlayerEndElement(String uri, String localName, String qName) throws SAXException {
    if (localName.toLowerCase().equals("head")) {
      unescapedCharacters(
          mphead1 + nsprefix + mphead2);
    }
    if (!inMathML) {
      super.endElement(uri, localName, qName);
    } else {
      addCloseMMLTagToString(uri, localName, qName);
      if (!inMathML) {
        String out = getMMLString();
        logger.debug("MP: {}", out);
        unescapedCharacters(out);
      }
    }
  }

  /**
   * On html, missing MathML and XHTML mappings are sent through this class's startPrefixMapping
   * before the tag, so they land on the root element and also set the have flags. MathML gets
   * nsprefix and XHTML gets the default prefix.
   */
  private void mathPlayerStartElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    if (localName.toLowerCase().equals("html")) {
      if (!haveMATHMLURI) {
        startPrefixMapping(nsprefix, MATHMLURI);
      }
      if (!haveXHTMLURI) {
        startPrefixMapping("", XHTMLURI);
      }
      super.startElement(uri, localName, qName, attributes);
    } else if (localName.toLowerCase().equals("body")) {
      super.startElement(uri, localName, qName, attributes);
      unescapedCharacters(mpbody);
    } else {
      // A math start tag sets inMathML here, so that tag and everything inside it are captured and
      // not forwarded.
      addOpenMMLTagToString(uri, localName, qName, attributes);
      if (!inMathML)
        super.startElement(uri, localName, qName, attributes);
    }
  }

  /**
   * Replaces literal text, not a regex, scanning left to right without re-examining inserted text,
   * so replacing "##x##" in "a##x##b" with "1" gives "a1b". A null original yields null. replacee
   * must not be empty, or the scan never advances.
   */
  private static String replaceAll(String original, String replacee, String replacer) {
    if (original == null)
      return null;
    StringBuffer newsb = new StringBuffer();
    int foundIndex;
    int fromIndex = 0;
    // replace all occurrences of replacee with replacer
    foundIndex = original.indexOf(replacee, 0);
    while (foundIndex > -1) {
      newsb.append(original.substring(fromIndex, foundIndex));
      newsb.append(replacer);
      fromIndex = foundIndex + replacee.length();
      foundIndex = original.indexOf(replacee, fromIndex);
    }
    newsb.append(original.substring(fromIndex));
    return newsb.toString();
  }

  /**
   * Reads paths and options from the parameters. Unless the mode is NONE, it picks IMAGES or UMSS
   * from MathPageOutput, ignoring case, and falls back to MATHPLAYER for any other or missing
   * value.
   */
  private void resetParameters(Map<String, String> parameters) {
    if (logger.isDebugEnabled()) {
      StringBuilder builder = new StringBuilder();
      for (String key : parameters.keySet()) {
        builder.append(key);
        builder.append(" = ");
        builder.append(parameters.get(key));
        builder.append("\n");
      }
      logger.debug(builder.toString());
    }
    outputType = parameters.get("MathPageOutput");
    graphicsHref = parameters.get("graphicsHref");
    graphicsPath = parameters.get("graphicsPath");

    auxdir = parameters.get("auxDir");
    // auxDir is taken relative to DSIProductInfo.getEpicCustomDir() and should end with a
    // separator, since file names are appended directly, as in auxdir + "mathpage.js".
    auxdir = DSIProductInfo.getEpicCustomDir() + ApplicationInfo.FILE_SEPARATOR + auxdir;
    dozoom = parameters.get("doZoom");

    nsprefix = null;

    if (output != NONE) {
      if ((outputType != null) && (outputType.toLowerCase().equals("images"))) {
        output = IMAGES;
      } else if ((outputType != null) && (outputType.toLowerCase().equals("umss"))) {
        output = UMSS;
      } else {
        output = MATHPLAYER;
      }
      File graphicsDir = null;
      if (graphicsPath != null) {
        graphicsDir = new File(graphicsPath);
        // With graphicsPath C:\Temp\tmp_files on Windows, outputdir becomes C:\Temp\ and
        // graphicsPath becomes C:\Temp\tmp_files\.
        outputdir = graphicsDir.getParent() + File.separator;
        // Images are named by appending to graphicsPath, so it ends with a separator, given or not.
        graphicsPath = graphicsDir.getPath() + File.separator;
      }
      namespaces = new Stack<String>();
      uris = new Stack<String>();
      if (output == IMAGES) {
        // mkdir creates only the last directory level.
        if (graphicsPath != null && (!graphicsDir.exists() || !graphicsDir.isDirectory()))
          graphicsDir.mkdir();
        imgfile = "eq";
        imgidx = 0;
        ext = ".png";
        inMathML = false;
        fontsize = DEF_FSIZE;
        fgcolor = DEF_FGCOLOR;
        bgcolor = DEF_BGCOLOR;
        mmlsb = new StringBuffer();
        finalJSsb = new StringBuffer();
        fontsizeStack = new Stack<String>();
        fgcolorStack = new Stack<String>();
        bgcolorStack = new Stack<String>();
        // This seed entry stays below every later push, so the peek in imagesEndElement finds a
        // value as long as start and end tags balance.
        fontsizeStack.push(fontsize);
        fgcolorStack.push(fgcolor);
        bgcolorStack.push(bgcolor);
      } else if (output == UMSS || output == MATHPLAYER) {
        mmlsb = new StringBuffer();
        inMathML = false;
      }
    }
    if (nsprefix == null)
      nsprefix = "m";
    logger.debug("nsprefix = {}\nresolved output = {}", nsprefix, output);
  }

  /**
   * Same flow as mathPlayerEndElement without the head block: the end tag is forwarded outside
   * math, and a finished island is written as one raw fragment.
   */
  private void umssEndElement(String uri, String localName, String qName) throws SAXException {
    if (!inMathML)
      super.endElement(uri, localName, qName);
    else {
      addCloseMMLTagToString(uri, localName, qName);
      if (!inMathML) {
        String out = getMMLString();
        logger.debug("UMSS: {}", out);
        unescapedCharacters(out);
      }
    }
  }

  /**
   * On html, writes an xml-stylesheet processing instruction as raw text before the root tag,
   * copies pmathml.xsl from auxdir into outputdir, and forwards any missing MathML or XHTML
   * mapping so that it lands on the root. Other tags are captured or forwarded as in
   * mathPlayerStartElement.
   */
  private void umssStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if (localName.toLowerCase().equals("html")) {
      logger.debug("before creating html tag");
      unescapedCharacters("\n<?xml-stylesheet type=\"text/xsl\" href=\"pmathml.xsl\"?>\n");
      copyTextFile(auxdir + "pmathml.xsl", outputdir + "pmathml.xsl");
      logger.debug("Have MATHMLURI?={}\nHave XHTMLURI?={}", haveMATHMLURI, haveXHTMLURI);
      if (!haveMATHMLURI) {
        startPrefixMapping(nsprefix, MATHMLURI);
      }
      if (!haveXHTMLURI) {
        startPrefixMapping("", XHTMLURI);
      }
      super.startElement(uri, localName, qName, attributes);
    } else {
      addOpenMMLTagToString(uri, localName, qName, attributes);
      if (!inMathML)
        super.startElement(uri, localName, qName, attributes);
    }
  }

  /**
   * Each raw fragment is bracketed by the standard JAXP disable/enable-output-escaping processing
   * instructions, so a serializer honouring them writes the markup as-is instead of turning it
   * into &lt; text. The two instructions must stay paired around exactly one characters call.
   */
  private void unescapedCharacters(String outchars) throws SAXException {
    super.processingInstruction("javax.xml.transform.disable-output-escaping", "");
    super.characters(outchars.toCharArray(), 0, outchars.length());
    super.processingInstruction("javax.xml.transform.enable-output-escaping", "");
  }

}

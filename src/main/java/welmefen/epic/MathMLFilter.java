/*
 * Rewrites a SAX stream so that each MathML math element becomes an image reference. While inside
 * math, startElement, characters and endElement write the markup into a buffer instead of
 * forwarding it. At the closing math tag the buffer is rendered to a temporary PNG or EPS file,
 * and an empty fo:external-graphic pointing to that file is emitted downstream. Font size,
 * foreground color and background color come from attributes on enclosing elements and are tracked
 * on three parallel stacks, pushed in startElement and popped in endElement. initFilter must run
 * before parsing, because it picks the target and the license-dependent output format and rebuilds
 * the stacks and buffer. Temporary image paths collect in a static list until cleanup deletes
 * them.
 */
package welmefen.epic;

import com.arbortext.epic.saxfilter.DefaultSAXFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLReaderFactory;

import welmefen.resources.Messages;
import welmefen.util.DSIProductInfo;
import welmefen.util.ErrorMessage;

/** MathMLFilter collects MathML markup from the SAX stream, renders
 * each equation to an image file and replaces it with an
 * fo:external-graphic element pointing to that image.
 */
public class MathMLFilter extends DefaultSAXFilter
{
   /**
    * the logger
    */
   private static final Logger logger = LoggerFactory.getLogger(MathMLFilter.class);

   private static final String DEF_BGCOLOR    = "transparent";
   private static final String DEF_FGCOLOR    = "black"; 
   private static final String DEF_FSIZE      = "12"; // in points

   /**
    * Only the screen target renders at this resolution; every other target keeps PDFRES, which
    * resetParameters sets as the default.
    */
   private static final int    SCREENRES      = 72; // in dpi
   private static final int    PDFRES         = 144;

   /**
    * Namespace URI given to the fo:external-graphic element that replaces each equation.
    */
   private final String foURI = "http://www.w3.org/1999/XSL/Format";

   /*
   * Constants for target
   * NONE means parse the xml but don't produce an image
   */
   private static final int NONE = -1;
   /**
    * SCREEN and DRAFT both render PNG through convertToPNG; only EPS uses convertToEPS and the
    * .eps extension.
    */
   private static final int SCREEN = 0;
   private static final int DRAFT = 1;
   private static final int EPS = 2;

   /**
    * True from a math start tag until the first math end tag; while it is set, events are buffered
    * in mmlsb rather than forwarded.
    */
   private boolean inMathML;
   /**
    * Set by a block start element and cleared by character data outside MathML or after each
    * equation, so an equation counts as display style only when no text event falls between the
    * block start tag and the math.
    */
   private boolean displayStyle;
   /**
    * Stays true while a math element has no child elements; together with epsFilename it decides
    * whether an existing image is reused instead of rendering a new one.
    */
   private boolean emptyMath;
   /**
    * Hold the image-file attribute when it ends in .eps and the valign attribute; both are kept
    * out of the buffered markup and reset to empty after each equation.
    */
   private String epsFilename;
   private String epsBaseline;

   /**
    * Current inherited values; endElement restores them from the top of the matching stacks.
    */
   private String fontsize;
   private String fgcolor;
   private String bgcolor;

   /**
    * Parallel stacks holding one entry per open element plus the default pushed by
    * resetParameters, so a peek after popping the outermost element still yields the defaults.
    */
   private Stack<String> fontsizeStack;
   private Stack<String> fgcolorStack;
   private Stack<String> bgcolorStack;

   /**
    * Serialized MathML of the equation being collected, handed whole to the renderer.
    */
   private StringBuffer mmlsb;

   /**
    * Prefix and suffix for File.createTempFile; ext is .eps for the EPS target and .png otherwise.
    */
   private String imgfile;
   private String ext;

   /**
    * Paths of every image created by any instance, kept until cleanup deletes them.
    */
   static private Vector<String> tempfiles = new Vector<String>();


   private int    res;
   /**
    * One of NONE, SCREEN, DRAFT or EPS; NONE makes all three event handlers forward events
    * unchanged.
    */
   private int    target;
   private boolean hasEPS;
   private boolean hasDraft;
   
   /**
    * A license feature only counts when the license cookie equals this value.
    */
   private static int OUT_COOKIE = 870249;

   // output images to C:/tmp/MFImages/MF[pid]-[imgidx].[ext]
   // default false
   private static boolean keepImages = false;
   /**
    * Counter for kept image names; it is static, but each resetParameters call sets it back to
    * zero.
    */
   private static int imgidx = 0;
   /**
    * Millisecond clock text with its first five digits dropped, used in kept image names.
    */
   private String pidstr =
      Long.toString(new Date().getTime()).substring(5);  
      
   private static boolean debug = false;

   /**
    * Renderer used for both PNG and EPS output.
    */
   private MathFlowImageWriter MPRender = null;

   public MathMLFilter()
   {
      super();
      MPRender = new MathFlowImageWriter();
   }

   /**
    * Must run before parsing; the cast treats every parameter key and value as a String, which the
    * debug dump and the target lookup rely on.
    */
   public void initFilter(Map parameters) throws Exception
   {
       super.initFilter(parameters);
       resetParameters((Map<String,String>) parameters);
   }

   /** 
    * To be able to use the same starting content handler
    * for multiple runs, initialize state before each run.
    *
    */
   private void resetParameters(Map<String,String> parameters)
   {
      // When debugging, print every parameter as key=value.
      if( debug )
      {
         Iterator<String> keys = parameters.keySet().iterator();
         System.out.println("have "+ parameters.size() + " parameters");
         System.out.println("******* parameters *******");
         while(keys.hasNext()){
            Object key = keys.next();
            System.out.println(key+"="+parameters.get(key));
         }
         System.out.println("******* end of parameters *******");
      }
      pidstr =
         Long.toString(new Date().getTime()).substring(5);      
      imgidx = 0;
      // The target comes from the "target" parameter; null, "none" or an unrecognized value leaves
      // target at NONE.
      String targ = (String)parameters.get("target");
      
      // start with the default
      res = PDFRES;
      
      ext = ".png";
      target = NONE;

      // If there is no target, there is no point in doing anything.
      if (targ != null) {
         // Returns before the state below is initialized; the handlers never use that state,
         // because target stays NONE and they only forward events.
         if( targ.equals("none")) 
         {
            // nothing to render
            
            return;
         } 
         
         // Each feature needs both its license flag and a matching cookie; a missing feature gets
         // one checkout attempt and is then tested again.
         hasEPS = MathFlowLicense.hasEPS() && 
            MathFlowLicense.getCookie() == OUT_COOKIE;
         hasDraft = MathFlowLicense.hasDraft() &&
            MathFlowLicense.getCookie() == OUT_COOKIE;
         
         // try to refresh the license
         if (!hasEPS) {
            MathFlowLicense.checkOutLicense(welmefen.license.MathFlowLicense.EPS_FEATURE);
            hasEPS = MathFlowLicense.hasEPS() && 
               MathFlowLicense.getCookie() == OUT_COOKIE;
         }
         if (!hasDraft) {
            MathFlowLicense.checkOutLicense(welmefen.license.MathFlowLicense.DRAFT_FEATURE);
            hasDraft = MathFlowLicense.hasDraft() && 
               MathFlowLicense.getCookie() == OUT_COOKIE;
         }
         
         if( debug ) {
            System.out.println("hasEPS=" + hasEPS);
            System.out.println("hasDraft=" + hasDraft);
         }
         
         // pdf prefers EPS when it is licensed and the renderer reports it works, falls back to
         // DRAFT PNGs, and otherwise reports an error and disables rendering; draft has only the
         // second and third choices.
         if( targ.equals("pdf") ) 
         {
            if (hasEPS && MathFlowImageWriter.getMPWorks()) {
               target = EPS;
               ext = ".eps";
            } else if (hasDraft) {
               target = DRAFT;
            } else {
               ErrorMessage.doErrMessage(Messages.getString("No PDF composition is licensed.") +
                     "\n" + Messages.getString("Equations will not be displayed"));
               target = NONE;
               return;
            }
         } 
         else if( targ.equals("draft") ) 
         {
            if (hasDraft) {
               target = DRAFT;
            } else {
               ErrorMessage.doErrMessage(Messages.getString("No PDF composition is licensed.") +
                     "\n" + Messages.getString("Equations will not be displayed"));
               target = NONE;
               return;
            }
         } 
         else if( targ.equals("screen") ) 
         {
            // Screen output is PNG at 72 dpi instead of the 144 dpi default.
            target = SCREEN;
            res = SCREENRES;
         } 
      }

      inMathML = false;
      displayStyle = false;
      emptyMath = true;

      String unique = 
         Long.toString(new Date().getTime()).substring(5);      
      // Prefix for temporary image files; createTempFile adds its own unique part, so equations in
      // one run get distinct files.
      imgfile  = "MMLIMG" + unique;

      fontsize = DEF_FSIZE;
      fgcolor  = DEF_FGCOLOR;
      bgcolor  = DEF_BGCOLOR;
      mmlsb    = new StringBuffer();

      // recreate stacks in case they were cleared out at end of run
      fontsizeStack = new Stack<String>();
      fgcolorStack  = new Stack<String>();
      bgcolorStack  = new Stack<String>();

      // Seed each stack with its default so that balanced pops never leave a stack empty.
      fontsizeStack.push(fontsize);
      fgcolorStack.push(fgcolor);
      bgcolorStack.push(bgcolor);

      epsFilename = "";
      epsBaseline = "";
      
      if( debug ) {
         System.out.println("resolved target=" + target);
      }
   }

   public void startElement(String uri, String localName, String qName,
         Attributes atts ) throws SAXException
   {
      if( debug ) {
         System.out.println("<<" + qName);
         for( int i=0; i<atts.getLength(); i++ )
         {
            String alname0 = atts.getLocalName(i).toLowerCase();
            System.out.println(" "+ alname0 +"=\"" + atts.getValue(i) + "\"\n");
         }
         System.out.println(">>\n\n");
      }

      // Same as NONE: the element is passed through and no stack is touched.
      if (target == -1) {
         super.startElement(uri,localName,qName,atts);
         return;
      }      

      // A font-size or color attribute on any element, inside or outside MathML, changes the value
      // its descendants inherit; the push happens even when the attribute is absent, so that
      // endElement's pop stays balanced.
      String newfontsize= atts.getValue("","font-size"); 
      if( newfontsize != null )
         fontsize = newfontsize;
      fontsizeStack.push(fontsize);

      String newfgcolor = atts.getValue("","color"); 
      if( newfgcolor != null )
         fgcolor = newfgcolor;
      fgcolorStack.push(fgcolor);

      // Unlike size and color, background is not inherited: an element without background-color
      // gets transparent.
      String newbgcolor = atts.getValue("","background-color"); 
      if( newbgcolor != null )
         bgcolor = newbgcolor;
      else
         bgcolor = "transparent";
      bgcolorStack.push(bgcolor);

      if( debug )
         System.out.println(
            "****** pushing into stacks:\n"
            + "\tFont size=" + fontsize + "\n"
            + "\tFont fgcolor=" + fgcolor + "\n"
            + "\tFont bgcolor=" + bgcolor
         );
      

      // Check local name in namespace qualified build
      if( localName.toLowerCase().equals("math") )
         inMathML = true;

      if( inMathML )
      {
         // Any child element inside math marks the equation as non-empty.
         if( !localName.toLowerCase().equals("math") )
            emptyMath = false;

         // If we're in MathML, grab element (tag) name and attributes.
         mmlsb.append("<"+localName);

         // accumulate mathml attributes
         // watch out for img-file and valign
         for( int i=0; i<atts.getLength(); i++ )
         {
            String alname = atts.getLocalName(i).toLowerCase();
            // An image-file value ending in .eps and the valign value are captured for reuse.
            // Namespace declarations, overflow, valign and every image-file value, including one
            // not ending in .eps, are left out of the markup. Other attribute names are lowercased
            // and their values escaped.
            if( alname.equals(DSIProductInfo.getImageFileAttr()) && 
                  atts.getValue(i).endsWith(".eps") )
               epsFilename = atts.getValue(i);
            else if( alname.equals(DSIProductInfo.getVAlignAttr()) )
               epsBaseline = atts.getValue(i);
            // skip namespace declarations, valign, image file and overflow attributes
            else if( !alname.startsWith("xmlns") && !alname.equals(DSIProductInfo.getVAlignAttr()) 
                  && !alname.equals(DSIProductInfo.getImageFileAttr())
                  && !alname.equals("overflow") )
               mmlsb.append(" "+alname+"=\""+MathPageFilter.escapeAttrValue(atts.getValue(i))+"\"");
         }
         mmlsb.append(">");
      } 
      else
      {
         // We are not in MathML. Pass through.
         // For display mode equations
         if( localName.toLowerCase().equals("block")){
            // A block element marks the next equation as display style unless text comes in
            // between.
            displayStyle = true;
         }

         super.startElement(uri, localName, qName, atts);
      }
   } // startElement

   public void endElement(String uri, String localName, String qName ) 
      throws SAXException
   {
      if( debug )
         System.out.println("<</" + qName + ">>\n");
      
      // Matches the early return in startElement, which pushed nothing, so nothing is popped here.
      if (target == -1) {
         super.endElement(uri,localName,qName);
         return;
      }      

      // Drop this element's entry and restore the parent's values; the element's own values were
      // already used for its content.
      fontsizeStack.pop();
      fgcolorStack.pop();
      bgcolorStack.pop();

      fontsize = fontsizeStack.peek();
      fgcolor  = fgcolorStack.peek();
      bgcolor  = bgcolorStack.peek();

      if( debug )
         System.out.println(
            "****** popping from stacks:\n"
            + "\tFont size=" + fontsize + "\n"
            + "\tFont fgcolor=" + fgcolor + "\n"
            + "\tFont bgcolor=" + bgcolor
         );
      
      if( inMathML )
      {
         // we are in MathML. just copy stuff
         mmlsb.append("</"+localName+">");

         // The first closing math tag ends the equation.
         if( localName.toLowerCase().equals("math") )
         {
            // end of the equation: render it to an image file if we need to
            double baselineshift = 0;
            String outfilename = null;
            // Render unless the math is empty and carries an .eps image file; in that case the
            // existing file is referenced and baselineshift stays 0.
            if( (!emptyMath) ||  (epsFilename.equals("")) )
            {
               // get the color in place
               bgcolor = (String)bgcolorStack.peek(); 
               
               // Size parsing: "14" gives 14, "10pt" fails the first parse and gives 10 once pt is
               // stripped, and anything else, such as "1em", keeps the default of 12.
               double dpointsize = Double.parseDouble(DEF_FSIZE);
               try {
                  dpointsize = Double.parseDouble(fontsize);
               } catch (NumberFormatException nfe1) { 
                   if (fontsize.endsWith("pt")) {
                      String points = fontsize.substring(0, fontsize.length() - 2);
                      try {
                         dpointsize = Double.parseDouble(points);
                      } catch (NumberFormatException nfe2) { 
                         logger.error("pointsize {} is not valid, using default of {}", 
                               points, DEF_FSIZE, nfe2);
                      }
                   } else {
                      logger.error("fontsize is not valid, using default of {}",
                        DEF_FSIZE);
                   }
               }
               try{
                   File tempfile = File.createTempFile(imgfile,ext);
                   outfilename = tempfile.getAbsolutePath();
                   // The path is recorded before rendering, so cleanup removes the file even if
                   // rendering fails.
                   tempfiles.add(outfilename);
                   switch( target ) {
                      case( SCREEN ): 
                      case( DRAFT  ): if( debug ) {
                                      System.out.println(
                                         "resolution = " + res);
                                      System.out.println(
                                         "pointsize = " + dpointsize);
                                      System.out.println("zoomPercentage = " + 
                                            MathFlowUtil.getZoomPercentage());
                                   }
                                   // The point size is scaled by the shared zoom percentage, so 12
                                   // points at 150 percent is passed as 18; the returned value is
                                   // the baseline shift used for alignment-adjust below.
                                   baselineshift = 
                                MPRender.convertToPNG(
                                      mmlsb.toString(),
                                      (dpointsize * MathFlowUtil.getZoomPercentage() / 100),
                                      outfilename, res, fgcolor, bgcolor, "pt");
                                 break;
                      case( EPS    ): if( debug ) {
                                 System.out.println("creating image file " 
                                       + outfilename + " for "
                                       + mmlsb.toString());
                                   System.out.println("with \t dpointsize=" 
                                            + dpointsize);
                                   System.out.println("     \t res=" 
                                            + res);
                                   System.out.println("     \t fgcolor=" 
                                            + fgcolor);
                                   System.out.println("     \t bgcolor=" 
                                            + bgcolor);
                                   System.out.println("zoomPercentage = " + 
                                         MathFlowUtil.getZoomPercentage());
                               }
                                 baselineshift =
                                 MPRender.convertToEPS(
                                      mmlsb.toString(),
                                      (dpointsize * MathFlowUtil.getZoomPercentage() / 100),
                                      outfilename, res, fgcolor, bgcolor, "pt");
                                 if( debug ) 
                                    System.out.println("got baseline="
                                          + baselineshift);
                                 break;
                      default : return; 
                   }
                   
                   // When kept, a copy goes under C:/tmp/MFImages, named with pidstr, a running
                   // index and the last four characters of the temp path, which are the .png or
                   // .eps extension; a failed copy is only logged.
                   if( keepImages ) {
                      imgidx++;
                      String name = "C:/tmp/MFImages/MF" + pidstr + "-" + imgidx 
                         + outfilename.substring(outfilename.length() - 4);
                      File temp2;
                      try {
                         temp2 = new File(name);
                         copyFile(tempfile, temp2);
                         logger.debug("kept file: {}", name);
                      } catch (IOException ioe) {
                          logger.error("could NOT keep file {}", name);
                      }
                   }
               } catch (java.io.IOException ioe){
                   logger.error("temporary file exception", ioe);
               }
            } else {
               outfilename = epsFilename;
            }
            // start new element with an attribute to point to the image
            AttributesImpl attr = new AttributesImpl();
            // src points at the rendered temp file or at the reused .eps file; if temp file
            // creation threw, outfilename is still null here.
            attr.addAttribute("", "src", "src", "CDATA", outfilename);

            // for display style, don't do any baselineshifting
            if( !displayStyle ) {
               // for empty equations with a given baseline, use that baseline
               if( emptyMath && (!epsBaseline.equals("")) )
               {
                  // A given valign value is used only for a reused empty equation; otherwise the
                  // renderer's shift is negated, so a returned 3.5 becomes -3.5pt.
                  attr.addAttribute("", "alignment-adjust", "alignment-adjust",
                     "CDATA", epsBaseline);
               } else {
                  attr.addAttribute("", "alignment-adjust", "alignment-adjust",
                     "CDATA", -baselineshift+"pt");
               }
            }
            // The external-graphic is emitted as an empty element in place of the whole math
            // subtree.
            super.startElement(foURI,"external-graphic","fo:external-graphic", 
                  attr);
            // and immediately ending it
            super.endElement(foURI,"external-graphic","fo:external-graphic");
            // Reset per-equation state so the next math element starts clean.
            inMathML = false;
            displayStyle = false;
            emptyMath = true;
            epsFilename = "";
            epsBaseline = "";
            mmlsb = new StringBuffer();
         }
      }
      else
      {
         // pass through
         super.endElement(uri, localName, qName);
      }

   } // endElement

   public void characters(char[] ch, int start, int length)
         throws SAXException
   {
      if( debug )
         System.out.println(new String(ch,start,length) );
      
      if (target == -1) {
         super.characters(ch, start, length);
         return;
      }      
      // Inside MathML only < and & are escaped before the text is appended to the buffer.
      if( inMathML ){
         // Only some characters need to be replaced
         for( int i=0; i<length; i++ )
         {
            char nc = ch[start+i];
            if( nc == '<') 
               mmlsb.append("&lt;");
            else if( nc == '&' )
               mmlsb.append("&amp;");
            else
               mmlsb.append(ch[start+i]);
         }
      }
      else
      {
         // Any text outside MathML, whitespace included, cancels pending display style.
         displayStyle = false;
         super.characters(ch, start, length);
      }
   }

   /**
    * Deletes every recorded temporary image from all instances and empties the list; kept copies
    * are not in the list and stay.
    */
   public static void cleanup()
   {
      for (String name : tempfiles) { 
         File temp = new File(name);   
         try { 
            temp.delete();            
         } catch (Exception e) {
            logger.error("Couldn't delete image file {}", temp.getAbsolutePath(), e); 
         } 
      }
      tempfiles.clear();
   }

   public static void setKeepImages(boolean keep) {
      keepImages = keep;
   }

   public static boolean getKeepImages() {
      return keepImages;
   }

   public static void setDebug(boolean dodebug) {
      debug = dodebug;
   }

   public static boolean getDebug() {
      return debug;
   }

   /**
    * Refuses a missing source, an existing target that can't be written, or a copy of a file onto
    * itself; it creates missing parent folders, copies in 4 KB chunks and compares the two lengths
    * afterwards.
    */
   private static void copyFile(File source, File destination)
         throws IOException {

      if (!source.exists()) {
         String message = Messages.getString(
            "File {0} does not exist", source.toString()); 
         throw new FileNotFoundException(message);
      }         

      if (null != destination.getParentFile() && 
            !destination.getParentFile().exists()) {
         destination.getParentFile().mkdirs();
      }

      if (destination.exists() && !destination.canWrite()) {
         String message = Messages.getString(
            "Unable to open file {0} for writing.", destination.toString()); 
         throw new IOException(message);
      }
      
      if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
         String message = Messages.getString(
            "Unable to write file {0} on itself.", source.toString());
         throw new IOException(message);
      }

      FileInputStream input = new FileInputStream(source);
      try {
         FileOutputStream output = new FileOutputStream(destination);
         try {
            byte[] buffer = new byte[4096];
            int n = 0;
            while (-1 != (n = input.read(buffer))) {
               output.write(buffer, 0, n);
            }
         } finally {
            output.close();
         }
      } finally {
         input.close();
      }
      
      if (source.length() != destination.length()) {
         String message = Messages.getString(
            "Failed to copy full contents from {0} to {1}",
            new String[]{source.toString(), destination.toString()});
         throw new IOException(message);
      }
   }
   
   /**
    * Command-line run: parses the file named by the first argument with the Xerces SAX parser for
    * the screen target; a missing argument lands in the general catch, and the process exits with
    * status 0 even after an error.
    */
   public static void main(String argv[])
   {
      MathMLFilter mmlfilter = new MathMLFilter();
      HashMap<String, String> parameters = new HashMap<String, String>();
      parameters.put("target", "screen");

      File file = null;
      try
      {
         mmlfilter.initFilter(parameters);
         // get File object
         file = new File(argv[0]);

         // create a Reader
         Reader reader = new FileReader(file);
         try
         {
            XMLReader xmlreader = XMLReaderFactory.createXMLReader(
                  "org.apache.xerces.parsers.SAXParser");
            xmlreader.setContentHandler(mmlfilter);
            xmlreader.parse(new InputSource(reader));
         }
         finally
         {
            reader.close();
         }
      }
      catch (SAXException sex)
      {
         // Parsing error
         System.out.println(Messages.getString("Parse error:") + sex.getMessage());
      }
      catch (FileNotFoundException ex)
      {
         // I/O error
         System.err.println(
               Messages.getString("File I/O error:") + file + ": " + ex.getMessage());
      }
      catch (Exception gex)
      {
         System.err.println(
               Messages.getString("Other error:") + gex.getClass().getName() + 
               gex.getMessage());
         gex.printStackTrace();
      }

      System.exit(0);

   } // main

}

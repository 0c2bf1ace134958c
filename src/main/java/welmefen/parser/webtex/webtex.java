/*
 * Converts a TeX-like math string into a tree of MathML-style Box nodes. The four-argument parse
 * stores the error handler, expands macros through WebtexMacroParser when a macro string is given,
 * builds a Lexer over the result and calls parseSequence, which wraps content in an MRow and sends
 * each token to parseEntity by its type. Every construct method reads its own arguments from the
 * shared lexer, often through parseBraced, and appends nodes to the box it is given. Scripts,
 * primes and style commands rework the child just appended by removing it and reparenting it under
 * a new node. The font-conversion flags are instance state that stays set only while one braced
 * argument is parsed.
 */
package welmefen.parser.webtex;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.StringTokenizer;

import welmefen.constants.AttributeConstants;
import welmefen.constants.OperatorDictionary;
import welmefen.constants.OperatorProperty;
import welmefen.parser.Parser;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.MAction;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MMultiscripts;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MPhantom;
import welmefen.schema.MRoot;
import welmefen.schema.MRow;
import welmefen.schema.MSpace;
import welmefen.schema.MSqrt;
import welmefen.schema.MStyle;
import welmefen.schema.MSubsup;
import welmefen.schema.MSup;
import welmefen.schema.MTable;
import welmefen.schema.MTd;
import welmefen.schema.MText;
import welmefen.schema.MTr;
import welmefen.schema.MUnderover;
import welmefen.util.BoxUtilities;
import welmefen.util.ErrorHandlerInterface;

public class webtex extends Parser implements AttributeConstants, TokenTypes
{
    static final String   copyright = "Webtex: Copyright (c) 1997 Example Institute";
    static PrintStream        so             = System.out;
    /**
     * Static, so every instance shares it. The four-argument parse assigns it before delegating,
     * and the three-argument parse reports macro-expansion failures through it.
     */
    static ErrorHandlerInterface err            = null;
    /**
     * A new lexer is made for each three-argument parse call, and every parse method reads from
     * it. Methods look ahead by calling nextToken and then pushBack, so the next read gets the
     * same token again.
     */
    Lexer              lexer          = null;
    boolean            unary          = false;

    /**
     * parseFont sets each flag only while it parses one braced argument. parseSymbol checks the
     * flags when it creates each MI.
     */
    boolean         convertToFraktur = false;
    boolean         convertToCal = false;
    boolean         convertToBbb = false;

    /**
     * These are bit flags that callers OR together as expecting_end_delim_type for parseSequence.
     * For example, parseArrayCell passes AMPERSAND|BACKSLASH|BRACE, which is 0x16. EOF is zero, so
     * no delimiter token ends the sequence and only the end of the tokens does.
     */
    static final int EOF        = 0x00;
    static final int DOLLAR     = 0x01;
    static final int AMPERSAND  = 0x02;
    static final int BACKSLASH  = 0x04;
    static final int RIGHT      = 0x08;
    static final int BRACE      = 0x10;

    /**
     * Holds the text that was actually lexed, after macro expansion. It is empty until the first
     * parse and is returned by expandedSrc.
     */
    String equation = "";

    /**
     * A ParseException is reported through e and rethrown. Any other exception is printed and
     * reported through e, and the caller returns normally.
     */
    @Override
    public void parse(String in_string, String macro_string, Box markupRoot, ErrorHandlerInterface e) throws ParseException
    {
        err = e;
        try
        {
            // Delegates to the three-argument parse with the root's ppeer box as the parent of the
            // new top-level MRow.
            parse(in_string,macro_string,markupRoot.ppeer);
        }
        catch (ParseException ee)
        {
            ee.printError(err);

            throw ee;
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
            err.println(Messages.getString("Unknown parsing problem..."));
        }
    }
    
    /**
     * Returns the macro-expanded source from the latest parse, or the input unchanged when no
     * macro string was given.
     */
    public String expandedSrc()
    {
       return equation;
    }
    
   public void parse(String in_string, String macro_string, Box root) throws ParseException {
      // If expansion throws, the failure is reported and equation keeps its earlier value, which
      // is the previous parse's text or "". Lexing then goes on with that value.
      if (macro_string != null) {
         StringReader min = new StringReader(macro_string);
         WebtexMacroParser lmp = new WebtexMacroParser(min);
         try {
            equation = lmp.expandString(in_string);
         } catch (Exception e) {
            err.println(Messages.getString("Macro Expansion Failed:") + e.getMessage());
         } finally {
            min.close();
         }
      }
      else { 
         equation = in_string;
      }
 
      // The reader is closed in the finally block, even when parseSequence throws a
      // ParseException.
      StringReader sin = new StringReader(equation);
      try 
      {
        lexer = new Lexer(sin);
        parseSequence(root, EOF);
      } finally {
          sin.close();
      }
   }
    
    /**
     * Appends one new MRow to b and fills it until the tokens run out or a type-16384 token
     * matches a bit in expecting_end_delim_type. A "}" is pushed back so that parseBraced can
     * check it. "$" and "&" are consumed. "\\right" or "\\floatright" is consumed, together with
     * the delimiter that parseRight attaches. Every other token is pushed back and handled by
     * parseBraced or parseEntity, so nested constructs go into this row.
     */
    public void parseSequence(Box b, int expecting_end_delim_type) throws ParseException
    {
        Token t = null;
        MRow box = new MRow(b);
        b.addChild(box);
        
        while (lexer.hasMoreTokens())
        {
            t = lexer.nextToken();
            if (t.type == 8192)
            {
                lexer.pushBack();
                parseBraced(box);
            }
            else
            if (t.type == 16384)
            {
                if (t.name.equals("}") && (expecting_end_delim_type & BRACE) != 0)
                {
                    lexer.pushBack();
                    return;
                }
                else
                if (t.name.equals("$") && (expecting_end_delim_type & DOLLAR) != 0)
                {
                    return;
                }
                else
                if (t.name.equals("\\\\") && (expecting_end_delim_type & BACKSLASH) != 0) 
                {
                    // Inside an array cell, the row separator is left in the stream so that
                    // parseArrayRow reads it and ends the row. Elsewhere it is consumed.
                    if ((expecting_end_delim_type & AMPERSAND) != 0)
                    {
                        lexer.pushBack();
                    }
                    return;
                }
                else
                if (t.name.equals("&") && (expecting_end_delim_type & AMPERSAND) != 0)
                {
                    return;
                }
                else
                if ((t.name.equals("\\right") || t.name.equals("\\floatright")) && (expecting_end_delim_type & RIGHT) != 0)
                {
                    parseRight(box, t);
                    return;
                }
                else
                {
                    // Any other type-16384 token ends up here, for example "&" outside an array or
                    // "}" when only DOLLAR is expected.
                    throw new ParseException(Messages.getString("unexpected ending delimiter"),lexer);
                }
            }
            else
            {
                lexer.pushBack();
                parseEntity(box);
            }
        }
    }
    
    /**
     * Consumes "{", then parses up to the matching close token. For an empty group "{}", the close
     * token is consumed at once and nothing is added to b. Callers that later call removeChild
     * rely on the new MRow being the last child.
     */
    public void parseBraced(Box b) throws ParseException
    {
        strip_first_brace("");
        Token t = safeGetToken(Messages.getString("unexpected end of line"));
        if (t.type ==  16384)
        {
            return;
        }
        lexer.pushBack();
        // With BRACE, parseSequence pushes the closing "}" back, so the next read below should
        // return it.
        parseSequence(b,BRACE);
        t = lexer.nextToken();
        // Reached when the input ends inside the group, because parseSequence then returns without
        // having pushed anything back.
        if (t == null || t.type != 16384) 
        {
            throw new ParseException(Messages.getString("no matching '}'"),lexer);
        }
    }

    /**
     * Reads exactly one token and hands it to the handler for its type. A type-4096 token is
     * consumed and produces nothing. A type-16384 token is pushed back unconsumed so that the
     * enclosing sequence can see it. Unknown types throw.
     */
    public void parseEntity(Box b) throws ParseException
    {
        if (!lexer.hasMoreTokens()) {
            return;
        }
        Token t = lexer.nextToken();
        switch (t.type)
        {
        case 1:
            parseFont(b,t);
            break;
        case 2:
            parseSymbol(b,t);
            break;
        case 4:
            parseNUMBER(b,t);
            break;
        case 8:
            parseOp(b,t);
            break;
        case 16:
            parseSpace(b,t);
            break;
        case 32:
            parseAccent(b,t);
            break;
        case 64:
            parseAction(b,t);
            break;
        case 128:
            parseLoglike(b,t);
            break;
        case 256:
            parseDelim(b,t);
            break;
        case 512:
            parseSpecial(b,t);
            break;
        case 1024:
            parseSchema(b,t);
            break;
        case 2048:
            parseArray(b,t);
            break;
        case 4096:
            break;
        case 8192:
            lexer.pushBack();
            parseBraced(b);
            break;
        case 16384:
            lexer.pushBack();
            return;
        default:
            throw new ParseException(Messages.getString("Unrecognized command:"),lexer);
        }
    }
    
    /**
     * Fraktur, calligraphic and blackboard commands only toggle a flag around their braced
     * argument, so conversion happens as each symbol is built. All other commands parse the braced
     * argument and then move the MRow that parseBraced appended into a new MStyle. That MStyle
     * takes the row's place as the last child of b.
     */
    private void parseFont(Box b, Token t) throws ParseException
    {
        if (t.name.equals("\\mathfr"))
        {
            convertToFraktur = true;
            parseBraced(b);
            convertToFraktur = false;
            return;
        }
        else
        if (t.name.equals("\\mathcal"))
        {
            convertToCal = true;
            parseBraced(b);
            convertToCal = false;
            return;
        }
        else
        if (t.name.equals("\\mathbb"))
        {
            convertToBbb = true;
            parseBraced(b);
            convertToBbb = false;
            return;
        }
        if (t.name.equals("\\fontcolor"))
        {
            // The colour is read as a literal argument before the body, so the form is
            // \\fontcolor{colour}{body}.
            String fgc = getLiteralArg("\\fontcolor");
            parseBraced(b);
            // removeChild returns the MRow that parseBraced has just appended, which is the same
            // pattern parseSup uses to get its base.
            Box   inside_box = b.removeChild();
            MStyle style_box = new MStyle(b);
            style_box.setAttributeByKey((short) 4,fgc);
            b.addChild(style_box);
            style_box.addChild(inside_box); 
            inside_box.setParent(style_box);
        }
        else
        if (t.name.equals("\\displaystyle") || t.name.equals("\\textstyle"))
        {
            parseBraced(b);
            Box   inside_box = b.removeChild();
            MStyle  style_box = new MStyle(b);
            if (t.name.equals("\\textstyle")) {
                style_box.setAttributeByKey((short) 21,"false");
            }
            else {
                style_box.setAttributeByKey((short) 21,"true");
            }
            b.addChild(style_box);
            style_box.addChild(inside_box); 
            inside_box.setParent(style_box);
        }
        else
        if (t.name.equals("\\textsize") ||
            t.name.equals("\\scriptsize") || t.name.equals("\\scriptscriptsize"))
        {
            parseBraced(b);
            Box   inside_box = b.removeChild();
            MStyle  style_box = new MStyle(b);
            if (t.name.equals("\\textsize")) {
                style_box.setAttributeByKey((short) 20,"0");
            }
            else
            if (t.name.equals("\\scriptsize")) {
                style_box.setAttributeByKey((short) 20,"1");
            }
            else {
                style_box.setAttributeByKey((short) 20,"2");
            }
            b.addChild(style_box);
            style_box.addChild(inside_box); 
            inside_box.setParent(style_box);
        }
        else
        {
            parseBraced(b);
            Box   inside_box = b.removeChild();
            MStyle  style_box = new MStyle(b);
            
            // A single-child row is unwrapped, so "\\mathbf{x}" gives an MStyle holding the MI
            // directly rather than an MStyle holding an MRow that holds the MI.
            if (inside_box.getNumChildren() == 1)
                inside_box = inside_box.removeChild();

            if (t.name.equals("\\mathrm"))
            {
                style_box.setAttributeByKey((short) 2,"normal");
            }
            else
            if (t.name.equals("\\mathsf"))
            {
                style_box.setAttributeByKey((short) 3,"Helvetica");
            }
            else
            if (t.name.equals("\\mathtt"))
            {
                style_box.setAttributeByKey((short) 3,"Courier");
            }
            else
            if (t.name.equals("\\mathbf"))
            {
                style_box.setAttributeByKey((short) 1,"bold");
            }
            else
            if (t.name.equals("\\mathit"))
            {
                style_box.setAttributeByKey((short) 2,"italic");
            }
            b.addChild(style_box);
            style_box.addChild(inside_box); 
            inside_box.setParent(style_box);
        }
    }
    
    private void parseSymbol(Box b, Token t) 
    {
        MI box = new MI(b);
        String tmp = get_XML_string(t);
        // "&epsilon;" is swapped for "&epsi;" before the data is stored.
        if ("&epsilon;".equals(tmp)) tmp = "&epsi;";
        box.addData(tmp);
        // While a font flag is set, the UData form goes through convertFont and the AData form
        // through convertFontName. Both are derived from the data just added.
        if (convertToFraktur || convertToCal || convertToBbb)
        {
            box.setUData(convertFont(box.getUData()));
            box.setAData(convertFontName(box.getAData()));
        }
        b.addChild(box);
    }
    
    private void parseNUMBER(Box b, Token t) 
    {
        MN box = new MN(b);
        // Digits are stored as the token text, with no entity mapping.
        box.addData(t.name);
        b.addChild(box);
    }
    
    private void parseOp(Box b, Token t) 
    {
        MO box = new MO(b);
        box.addData(get_XML_string(t));
        b.addChild(box);
    }
    
    private void parseSpace(Box b, Token t) throws ParseException 
    {
        if (t.name.length() > 4 && t.name.substring(2,5).equals("lap"))
        {
            MPhantom box = new MPhantom(b);
            b.addChild(box);

            switch (t.name.charAt(1))
            {
            case 'u':
                box.setAttributeByKey((short) 48,"u");
                break;
            case 'd':
                box.setAttributeByKey((short) 48,"d");
                break;
            case 'l':
                box.setAttributeByKey((short) 48,"l");
                break;
            case 'r':
                box.setAttributeByKey((short) 48,"r");
            }
            parseBraced(box);
        }
        else
        if (t.name.equals("\\phantom"))
        {
            MPhantom box = new MPhantom(b);
            b.addChild(box);
            parseBraced(box);
        }
        else
        if (t.name.equals("\\rule") || t.name.equals("\\space") || t.name.equals("\\mspace"))
        {
            // All three literal arguments are read before the MSpace is created, so a missing
            // brace throws before anything is added to b.
            String dims[] = new String[3];
            for (int i = 0;i < 3;i ++)
            {
                dims[i] = getLiteralArg("space/rule dimensions");
            } 
            MSpace box = new MSpace(b);
            box.setAttributeByKey((short) 15,dims[0]);
            box.setAttributeByKey((short) 16,dims[1]);
            box.setAttributeByKey((short) 14,dims[2]);
            b.addChild(box);
            if (t.name.equals("\\rule")){
                box.setAttributeByKey((short) 49,"true");
            }
        }
        else
        if (t.name.equals("\\,") || t.name.equals("\\!") || t.name.equals("\\:") || t.name.equals("\\;"))
        {
            // The four short-space commands become named space entities inside a single MText.
            MText box = new MText(b);
            if (t.name.equals("\\,")) 
                box.addData("&ThinSpace;");
            else
            if (t.name.equals("\\!")) 
                box.addData("&NegativeVeryThinSpace;");
            else
            if (t.name.equals("\\:")) 
                box.addData("&MediumSpace;");
            else
            if (t.name.equals("\\;")) 
                box.addData("&ThickSpace;");
            b.addChild(box);
        }
        else
        {
            // Any other space token becomes MText holding its XML string.
            MText box = new MText(b);
            box.addData(get_XML_string(t));
            b.addChild(box);
        }
    }
    
    /**
     * Builds an MUnderover with base, an empty under slot, and the accent as over. Names starting
     * with "wide" take their entity from the rest of the name, so "\\widetilde" gives "&tilde;".
     */
    private void parseAccent(Box b, Token t) throws ParseException 
    {

            MO accent = null;
            MUnderover box = new MUnderover(b);
            b.addChild(box);

            // The accent MO is built first but appended last, because the base must become child
            // 0.
            box.setAttributeByKey((short) 28,"true");
            if (t.name.length() > 5 && t.name.substring(1,5).equals("wide")) {
                 accent = new MO(box);
                 accent.setAttributeByKey((short) 7,"true");
                 accent.addData("&" + t.name.substring(5) + ";");
            }
            else {
                 accent = new MO(box);
                 accent.addData(get_XML_string(t));
            }
            // A two-character name such as "\\~" takes the single next token as its base, parsed
            // as a symbol whatever its type, so no braces are needed. Longer names require a
            // braced base.
            if (t.name.length() == 2) { 
                //  We have an accent/2 char sequence
                t = safeGetToken(Messages.getString("unexpected end of line")); 
                parseSymbol (box,t);
            }
            else {
                //  We have an \overline etc... type accent
                 parseBraced(box);
            }
            // The empty MRow fills the under slot, which gives the child order base, under, over.
            box.addChild(new MRow(box));
            box.addChild(accent);
    }
    
    private void parseAction(Box b, Token t) throws ParseException 
    {
        // \\href{url}{body} and \\statusline{text}{body} read the literal argument first. The
        // attributes are set and init() is called before the body is parsed into the MAction.
        if (t.name.equals("\\href") || t.name.equals("\\statusline"))
        {
            String name = t.name.equals("\\href") ? 
                getLiteralArg("\\href") :
                getLiteralArg("\\statusline");
            MAction box = new MAction(b);
            b.addChild(box);
            if (t.name.equals("\\href")) {
                box.setAttributeByKey((short) 4,"#0000ff");
                box.setAttributeByKey((short) 46,"link");
                box.setAttributeByKey((short) 72,name);
                box.setAttributeByKey((short) 70,name);
            }
            else {
                box.setAttributeByKey((short) 46,"statusline");
                box.setAttributeByKey((short) 70,name);
            }
            box.init();
            parseBraced(box);
        }
        else
        if (t.name.equals("\\bghilight") || t.name.equals("\\fghilight"))
        {
            // \\bghilight{colour}{body} and \\fghilight{colour}{body} store the colour under
            // different keys, then parse the body after init().
            MAction box = new MAction(b);
            b.addChild(box);
            String bgc = t.name.equals("\\bghilight") ? 
                getLiteralArg("\\bghilight") :
                getLiteralArg("\\fghilight");
            box.setAttributeByKey((short) 46,"highlight");
            if (t.name.equals("\\bghilight")) {
                box.setAttributeByKey((short) 69,bgc);
            }
            else {
                box.setAttributeByKey((short) 68,bgc);
            }
            box.init();
            parseBraced(box);
        }
        else
        if (t.name.equals("\\toggle"))
        {
            // \\toggle{first}{second}{a}{b} parses both bodies before reading the two literal
            // arguments, and calls init() only at the end.
            MAction box = new MAction(b);
            b.addChild(box);
            box.setAttributeByKey((short) 46,"toggle");
            parseBraced(box);
            parseBraced(box);
            box.setAttributeByKey((short) 70,getLiteralArg("\\toggle"));
            box.setAttributeByKey((short) 71,getLiteralArg("\\toggle"));
            box.init();
        }
    }
    
    /**
     * For \\mathop{name} the name comes from the literal argument. Other commands drop the
     * backslash, so "\\sin" gives an MI "sin". The MI is followed by an MO "&ApplyFunction;", and
     * both are added as siblings in b.
     */
    private void parseLoglike(Box b, Token t) throws ParseException 
    {
        String name = null;
        if (t.name.equals("\\mathop")) {
            name = getLiteralArg("\\mathop");
        }
        else {
            name = t.name.substring(1);
        }
        MI box = new MI(b);
        box.addData(name);
        b.addChild(box);
        MO af = new MO(b);
        af.addData("&ApplyFunction;");
        b.addChild(af);
    }
    
    private void parseDelim(Box b, Token t) 
    {
        MO box = new MO(b);
        // Attribute key 7 is set to "false", so the MO differs from the one parseOp would build
        // for the same token.
        box.setAttributeByKey((short) 7,"false");
        box.addData(get_XML_string(t));
        b.addChild(box);
    }
    
    /**
     * Only "^", "_" and "'" are handled. Any other token in this group is consumed and adds
     * nothing.
     */
    private void parseSpecial(Box b, Token t) throws ParseException
    {
        if (t.name.equals("^")) {
            parseSup(b);
        }
        else
        if (t.name.equals("_")) {
            parseSub(b);
        }
        else
        if (t.name.equals("'"))
        {
            // A run of primes attaches to the previous sibling as one MSup whose MO holds one
            // "&prime;" per quote, so "f''" gives f with "&prime;&prime;".
            Box base = b.removeChild();
            MSup ms = new MSup(b);
            b.addChild(ms); ms.addChild(base); base.setParent(ms);
            Box prime = null;
            
            // On the first pass t is the "'" already read. Each pass appends one "&prime;" and
            // reads the next token. The loop stops at the first non-prime token or when the input
            // runs out.
            for (prime = new MO(ms); t.name.equals("'");t = lexer.nextToken())  {
                prime.addData("&prime;");
                if (!lexer.hasMoreTokens()) {
                    break;
                }
            }
            // The token that ended the run is pushed back, so "f'x" leaves x to be parsed next. If
            // the input ended on a prime, nothing is pushed back.
            if (!t.name.equals("'")) 
            {
                lexer.pushBack();
            }
            ms.addChild(prime);
            return;
        }
    }
    
    /**
     * Dispatches by exact command name. A name not listed here is consumed and adds nothing.
     */
    private void parseSchema(Box b, Token t) throws ParseException 
    {
        if (t.name.equals("\\frac") || t.name.equals("\\binom"))
        {
            parseFrac(b,t.name.equals("\\frac"));
        }
        else
        if (t.name.equals("\\sqrt"))
        {
            parseSqrt(b);
        }
        else
        if (t.name.equals("\\root"))
        {
            parseRoot(b);
        }
        else
        if (t.name.equals("\\left") || t.name.equals("\\floatleft"))
        {
            parseLeft(b,t);
        }
        else
        if (t.name.equals("\\text"))
        {
            parseText(b);
        }
        else
        if (t.name.equals("\\overset") || t.name.equals("\\underset"))
        {
            parseOverUnder(b,t.name.equals("\\overset"));
        }
        else
        if (t.name.equals("\\overbrace") || t.name.equals("\\underbrace"))
        {
            parseOverUnderBrace(b,t.name.equals("\\overbrace"));
        }
        else
        if (t.name.equals("\\overline") || t.name.equals("\\underline"))
        {
            parseOverUnderLine(b,t.name.equals("\\overline"));
        }
        else
        if (t.name.equals("\\tensor"))
        {
            parseTensor(b);
        }
        else
        if (t.name.equals("\\multiscripts"))
        {
            parseMultiscripts(b);
        }
    }
    
    /**
     * The syntax is \\array{ [\\arrayopts{...}] rows }. parseArrayRow parses each row and pushes
     * back a closing "}", and that "}" is consumed here to end the array.
     */
    private void parseArray(Box b, Token t) throws ParseException 
    {
        if (t.name.equals("\\array") || t.name.equals("\\mtable")) 
        {
            MTable a = new MTable(b);
            b.addChild(a);
            strip_first_brace(Messages.getString("while parsing \\array"));
            t = safeGetToken(Messages.getString("missing }; unexpected EOF"));

            // Options are recognised only as the first token after the opening brace.
            if (t.name.equals("\\arrayopts")) 
            {
                parseArrayOpts(a,0);
                t = safeGetToken(Messages.getString("missing }; unexpected EOF"));
            }
            while (!t.name.equals("}")) 
            {
                lexer.pushBack();
                parseArrayRow(a);
                t = safeGetToken(Messages.getString("missing }; unexpected EOF"));
            }
        }
        else
        {
            throw new ParseException(Messages.getString("array command out of context"),lexer);
        }
    }
    
    
    /**
     * The base is whatever child b received last, and a missing base throws. An MSubsup, or an
     * MUnderover whose innermost base is a movable-limits operator, has its superscript slot
     * checked first. If that slot is an empty MRow, the new superscript fills it in place, so
     * "x_1^2" gives MSubsup(x, 1, 2). Otherwise the slot is restored and the whole node becomes
     * the base of a new script node.
     */
    private void parseSup(Box b) throws ParseException
    {
        Box prev = b.removeChild();
        if (prev == null) throw new ParseException(Messages.getString("no base for ^"),lexer);
        String tmp = prev.getClass().getName();
        Box tmp_base = null;
        boolean mlc = false;
        
        //  Drill down through any child nodes to test for
        //  movable_limits, e.g. the self-sized versions of arrows.
        if (tmp.equals("welmefen.schema.MUnderover")) {
            // checkBase decides how far the walk goes down first children to reach the operator
            // tested for movable limits.
            for(tmp_base = prev.getChild(0); BoxUtilities.checkBase(tmp_base,true);
                tmp_base = tmp_base.getChild(0))
            {
            }
            mlc = movable_limits_check(tmp_base);
        }
        if (tmp.equals("welmefen.schema.MSubsup") || mlc)
        {
            Box prevsup = prev.removeChild();
            if (prevsup.getClass().getName().equals("welmefen.schema.MRow") &&
                    prevsup.getChild(0) == null) 
            {
                parseSingleScript(prev);
                b.addChild(prev);
                return;
            }
            // The superscript slot was already filled, as in "x^2^3", so it is put back and the
            // node is wrapped below.
            prev.addChild(prevsup);
        }
        Box newscript = null;
        
        //  Drill down through any child nodes to test for
        //  movable_limits, e.g. the self-sized versions of arrows.
        for(tmp_base = prev; BoxUtilities.checkBase(tmp_base,true);
            tmp_base = tmp_base.getChild(0))
        {
        }
        if (movable_limits_check(tmp_base)) { 
            newscript = new MUnderover(b);
        }
        else {
            // A new node has the children base, empty sub MRow, superscript, so "x^2" gives
            // MSubsup(x, MRow(), 2).
            newscript = new MSubsup(b);
        }
        newscript.addChild(prev);
        newscript.addChild(new MRow(newscript));
        parseSingleScript(newscript);
        b.addChild(newscript);
   }
    
    /**
     * Mirrors parseSup for the subscript slot. Both slots are removed, superscript first, because
     * it is the last child. If the sub slot is an empty MRow, the subscript is parsed into it and
     * the superscript is appended again, so "x^2_1" gives MSubsup(x, 1, 2).
     */
    private void parseSub(Box b) throws ParseException
    {
        Box prev = b.removeChild();
        if (prev == null) throw new ParseException(Messages.getString("no base for _"),lexer);
        String tmp = prev.getClass().getName();
        Box tmp_base = null;
        boolean mlc = false;

        //  Drill down through any child nodes to test for
        //  movable_limits, e.g. the self-sized versions of arrows.
        if (tmp.equals("welmefen.schema.MUnderover")) {
            for(tmp_base = prev.getChild(0); BoxUtilities.checkBase(tmp_base,true);
                tmp_base = tmp_base.getChild(0))
            {
            }
            mlc = movable_limits_check(tmp_base);
        }
        if (tmp.equals("welmefen.schema.MSubsup") || mlc)
        {
            Box prevsup = prev.removeChild();
            Box prevsub = prev.removeChild();
            
            if (prevsub.getClass().getName().equals("welmefen.schema.MRow") &&
                    prevsub.getChild(0) == null) 
            {
                parseSingleScript(prev);
                prev.addChild(prevsup);
                b.addChild(prev);
                return;
            }
            // Both slots are restored in their original order, sub before sup, before the node is
            // wrapped.
            prev.addChild(prevsub);
            prev.addChild(prevsup);
        }
        Box newscript = null;
        
        //  Drill down through any child nodes to test for
        //  movable_limits, e.g. the self-sized versions of arrows.
        for(tmp_base = prev; BoxUtilities.checkBase(tmp_base,true);
            tmp_base = tmp_base.getChild(0))
        {
        }
        if (movable_limits_check(tmp_base)) { 
            newscript = new MUnderover(b);
        }
        else {
            newscript = new MSubsup(b);
        }

        newscript.addChild(prev);
        // For a new node the subscript is parsed before the empty superscript MRow is added, which
        // keeps the order base, sub, sup.
        parseSingleScript(newscript);
        newscript.addChild(new MRow(newscript));
        b.addChild(newscript);
    }
    
    /**
     * A script argument is either a braced group or one token of type 2, 4 or 8 parsed by
     * parseEntity. Any other token throws, so other constructs used as a script need braces.
     */
    private void parseSingleScript(Box b) throws ParseException
    {
        Token t = safeGetToken(Messages.getString("script missing; unexpected EOF"));
        if (t.type == 8192) 
        {
            lexer.pushBack();
            parseBraced(b);
        }
        else
        if (t.type == 2 || t.type == 4 || t.type == 8)
        {
            lexer.pushBack();
            parseEntity(b);
        }
        else
        {
            throw new ParseException(Messages.getString("missing {; expression must be wrapped in braces"), lexer);
        }
    }
    
    /**
     * The numerator and denominator are each read by parseSingleScript, in that order. \\binom
     * differs only by setting key 24 to "0".
     */
    private void parseFrac(Box b, boolean frac) throws ParseException
    {
        MFrac box = new MFrac(b);
        if (!frac)
        {
            box.setAttributeByKey((short) 24,"0");
        }
        b.addChild(box);
        parseSingleScript(box);
        parseSingleScript(box);
    }
    
    private void parseSqrt(Box b) throws ParseException
    {
        MSqrt box = new MSqrt(b);
        b.addChild(box);
        parseSingleScript(box);
    }
    
    /**
     * The syntax is \\root{index}{radicand}. The index group is parsed, removed, and appended
     * again after the radicand, so the MRoot children are radicand then index.
     */
    private void parseRoot(Box b) throws ParseException
    {
        MRoot box = new MRoot(b);
        b.addChild(box);
        parseBraced(box);
        Box tmp = box.removeChild();
        parseBraced(box);
        box.addChild(tmp);
    }
    
    /**
     * A new MRow holds the whole group. If the next token has type 256 it becomes the opening MO,
     * and \\floatleft also sets key 8 to "false". Otherwise the token is pushed back and there is
     * no opening delimiter. Input that ends before \\right simply ends the sequence, with no
     * error.
     */
    private void parseLeft(Box b, Token ft) throws ParseException
    {
        boolean floating = ft.name.equals("\\floatleft");
        
        Token t = safeGetToken(Messages.getString("delimiter missing; unexpected EOF"));
        MRow row = new MRow(b);
        b.addChild(row);
        if (t.type ==  256) 
        {
            MO box = new MO(row);
            row.addChild(box);
            if (floating)
            {
                box.setAttributeByKey((short) 8,"false");
            }
            box.addData(get_XML_string(t));
        }
        else
        {
            lexer.pushBack();
        }
        // parseSequence appends its own MRow inside row, and parseRight adds the closing MO to
        // that inner row.
        parseSequence(row, RIGHT);
        // The inner row is the last child of row. Its children are copied up one level, so
        // "\\left( x \\right)" yields MRow(MO "(", MI x, MO ")").
        Box wrapper = row.removeChild();
        for (int i = 0;i < wrapper.getNumChildren();i ++)
        {
            Box tmp = wrapper.getChild(i);
            row.addChild(tmp);
        }
    }
    
    /**
     * Reads the token after \\right. A type-256 token becomes the closing MO, with key 8 set to
     * "false" for \\floatright. Any other token is pushed back and no MO is added. At end of input
     * the method returns silently.
     */
    private void parseRight(Box b, Token ft) 
    {
        boolean floating = ft.name.equals("\\floatright");        
        Token t = null;
        if (!lexer.hasMoreTokens()) {
            return;
        }
        t = lexer.nextToken();
        if (t.type !=  256) 
        {
            lexer.pushBack();
            return;
        }
        MO box = new MO(b);
        b.addChild(box);
        if (floating)
        {
            box.setAttributeByKey((short) 8,"false");
        }
        box.addData(get_XML_string(t));
    }
    
    /**
     * Text between the braces is appended to the current MText through get_XML_string. A "$"
     * switches to math: an MRow is parsed up to the next "$", and then a new MText is started. For
     * example, "\\text{if $x>0$ then}" adds MText, MRow and MText as siblings in b. Only the first
     * token comes from nextToken, and later ones come from nextTextToken.
     */
    private void parseText(Box b) throws ParseException
    {
        strip_first_brace(Messages.getString("while parsing \\text" ));
        Token t = safeGetToken(Messages.getString("missing }; unexpected EOF"));
        MText text = new MText(b);
        b.addChild(text);
        
        while (! t.name.equals("}"))
        {
            if (! t.name.equals("$")) {
                text.addData(get_XML_string(t));
            }
            else {
                MRow row = new MRow(b);
                b.addChild(row);
                parseSequence(row,DOLLAR);
                text = new MText(b);
                b.addChild(text);
            }
            
            if (!lexer.hasMoreTokens()) {
               throw new ParseException(Messages.getString("missing }; unexpected EOF"),lexer);
            }
            t = lexer.nextTextToken(); 
        }
    }
    
    private void parseOverUnder(Box b,boolean is_over) throws ParseException
    {
        Box over = null, under = null;
        
        MUnderover mou = new MUnderover(b);
        b.addChild(mou);

        parseBraced(mou);  // Base
        
        if (is_over) {
            over = mou.removeChild();
            over = (over == null) ? new MRow(mou) : over;
            under = new MRow(mou);
        }
        else {
            under = mou.removeChild();
            under = (under == null) ? new MRow(mou) : under;
            over = new MRow(mou);
        }

        parseBraced(mou);  // Over or Under

        Box base;
        // The walk descends first children through nested MRows to the innermost base node. If
        // that node is an MO, key 12 is set to "false".
        for (base = mou.getChild(0); base.getClass().getName().equals("welmefen.schema.MRow"); base = base.getChild(0))
            ;

        if (base instanceof MO) {
            base.setAttributeByKey((short) 12,"false");
        }
        
        // Appending under and then over gives the child order base, under, over.
        mou.addChild(under);
        mou.addChild(over);
    }

    /**
     * The brace MO is created with key 7 set to "true". Its entity depends on the direction, and
     * the opposite slot gets an empty MRow. Only the single braced group is parsed, and it becomes
     * the base.
     */
    private void parseOverUnderBrace(Box b,boolean is_over) throws ParseException
    {
        Box over = null, under = null;
        
        MUnderover mou = new MUnderover(b);
        b.addChild(mou);

        if (is_over) {
            over = new MO(mou); ((MO)over).setAttributeByKey((short) 7,"true");
            over.addData("&cub;"); // curly (caret) up brace
            under = new MRow(mou);
        }
        else {
            under = new MO(mou); ((MO)under).setAttributeByKey((short) 7,"true");
            under.addData("&clb;"); // curly (unterscript) lower brace
            over = new MRow(mou);
        }
        
        parseBraced(mou);  // Base
        mou.addChild(under);
        mou.addChild(over);
    }

    /**
     * Same layout as parseOverUnderBrace, but with a "&bar;" MO in the chosen slot.
     */
    private void parseOverUnderLine(Box b,boolean is_over) throws ParseException
    {
        Box over = null, under = null;
        
        MUnderover mou = new MUnderover(b);
        b.addChild(mou);

        if (is_over) {
            over = new MO(mou); 
            over.addData("&bar;");
            under = new MRow(mou);
        }
        else {
            under = new MO(mou); 
            under.addData("&bar;");
            over = new MRow(mou);
        }
        
        parseBraced(mou);  // Base
        mou.addChild(under);
        mou.addChild(over);
    }

    /**
     * The syntax is \\tensor{base}{scripts}. The base is parsed first so that it becomes child 0,
     * and the script pairs follow.
     */
    private void parseTensor(Box b) throws ParseException
    {
        MMultiscripts mm = new MMultiscripts(b);
        b.addChild(mm);

        parseBraced(mm); // Base
        parseTensorArguments(mm);
    }
    
    /**
     * The syntax is \\multiscripts{prescripts}{base}{postscripts}. Prescripts come first in the
     * source but must follow the base, the postscripts and the postscripts_done() marker. They are
     * therefore parsed into a temporary Box and moved into mm afterwards, with each child
     * reparented to mm.
     */
    private void parseMultiscripts(Box b) throws ParseException
    {
        MMultiscripts mm = new MMultiscripts(b);
        b.addChild(mm);

        Box tmp = new Box(b);
        parseTensorArguments(tmp);
        parseBraced(mm); // Base
        parseTensorArguments(mm);
        mm.postscripts_done();
        for (int i = 0; i < tmp.children.size(); ++i)
        {
            mm.addChild(tmp.getChild(i));
            tmp.getChild(i).setParent(mm);
        }
    }
    
    /**
     * Appends scripts to m as (subscript, superscript) pairs and uses null_box for a blank slot.
     * last_was_sup means the next script starts a new pair, and skipped_sub means the current
     * pair's sub slot holds a blank because "^" came first. Examples: "{^j_i}" gives i, j.
     * "{_i_k}" gives i, blank, k, blank. "{^j}" gives blank, j. An empty argument throws, because
     * the first token must be "^" or "_".
     */
    private void parseTensorArguments(Box m) throws ParseException
    {
        strip_first_brace(Messages.getString("while parsing \\tensor or \\multiscripts"));
        Token t = safeGetToken(Messages.getString("missing }; unexpected EOF in \\tensor or \\multiscripts."));
        boolean last_was_sup = true;
        boolean skipped_sub = false;
        Box tmpSuperscript;
        Box null_box = new Box(m);

        while (true) {
            if (t.name.equals("^")) {
                if (last_was_sup) {
                    m.addChild(null_box);
                    parseSingleScript(m);
                    last_was_sup = true;
                    skipped_sub = true;
                }
                else {
                    parseSingleScript(m);
                    last_was_sup = true;
                }
            }
            else
            if (t.name.equals("_")) {
                // If the current pair began with "^", its blank sub slot and the superscript are
                // removed, the subscript is parsed into the slot, and the superscript is restored.
                if (last_was_sup) { // Encountered first subscript
                    if (skipped_sub) {
                        tmpSuperscript = null;
                        tmpSuperscript = m.removeChild();
                        m.removeChild(); // This is the null box holding the blank value for the skipped subscript
                        parseSingleScript(m);
                        m.addChild(tmpSuperscript);
                        last_was_sup = true;
                        skipped_sub = false;
                    }
                    else {
                        parseSingleScript(m);
                        last_was_sup = false;
                        skipped_sub = false;
                    }
                }
                else { // Encountered second (or later) subscript
                    m.addChild(null_box);
                    parseSingleScript(m);
                    last_was_sup = false;
                    skipped_sub = false;
                }
            }
            else { // We are not passed script type characters, invalid syntax
                throw new ParseException (Messages.getString("Only ^ and _ are allowed in tensor arguments."),lexer);
            }

            t = safeGetToken(Messages.getString("missing }; unexpected EOF in \\tensor or \\multiscripts."));
            if (t.name.equals("}")) { 
                // A trailing subscript needs a blank superscript to complete its pair.
                if (!last_was_sup) { // Last script was a subscript
                    m.addChild(null_box);
                }
                break; 
            }
        }
    }
    
    /**
     * Reads an optional \\rowopts, then cells until "\\\\" or "}". A "\\\\" is consumed and ends
     * the row. A "}" is pushed back so that parseArray can see the end of the array.
     */
    private void parseArrayRow(Box b) throws ParseException
    {
        MTr r = new MTr(b);
        b.addChild(r);
        Token t = safeGetToken(Messages.getString("missing }; unexpected EOF"));

        if (t.name.equals("\\rowopts"))
        {
            parseArrayOpts(r,1);
            t = safeGetToken(Messages.getString("premature end of array row; unexpected EOF"));
        }

        // Each cell ends at "&" (consumed), or at "\\\\" or "}" (pushed back), so the next token
        // read here decides whether the row goes on.
        while (!t.name.equals("}") && !t.name.equals("\\\\"))
        {
            lexer.pushBack();
            parseArrayCell(r);
            t = safeGetToken(Messages.getString("missing }; unexpected EOF"));
        }
        if (t.name.equals("}")) {                  // premature close of array
            lexer.pushBack();
        }

        // fill in empty rows
        if (r.getNumChildren() == 0) {
            MTd cell = new MTd(r);
            MI  phantom = new MI(cell);
            phantom.addData(" ");
            cell.addChild(phantom); 
            r.addChild(cell);
        }

    }
    
    /**
     * \\cellopts is recognised only as the first token of a cell. The cell content then goes into
     * an MRow that parseSequence appends to the cell.
     */
    private void parseArrayCell(Box row) throws ParseException
    {
        MTd cell = new MTd(row);
        row.addChild(cell);
        Token t = safeGetToken(Messages.getString("missing }; unexpected EOF"));
        if (t.name.equals("\\cellopts")) 
        {
            parseArrayOpts(cell,2);
        }
        else
        {
            lexer.pushBack();
        }
        parseSequence(cell,AMPERSAND|BACKSLASH|BRACE);
    }
    
    /**
     * The type argument is 0 for the array, 1 for a row and 2 for a cell, matching the three
     * callers. Options come as \\name{value} pairs until "}". Each value is read as a literal
     * argument before the name is examined.
     */
    private void parseArrayOpts(Box b,int type) throws ParseException
    {
        strip_first_brace(Messages.getString("while parsing \\arrayopts"));
        Token t = safeGetToken(Messages.getString("missing }; unexpected EOF"));
        while (!t.name.equals("}"))
        {
            String value = getLiteralArg(Messages.getString("array/row/cell option"));
            ArrayOpt opt;
            if (t.name.equals("\\padding"))
            {
                // \\padding{p} expands to three options. For example, p = 1 sets row spacing "1",
                // column spacing "0.8" and frame spacing "0.4 0.5". A value that is not numeric
                // makes Float.valueOf throw a NumberFormatException rather than a ParseException.
                opt = parseOption("\\rowspacing",value,type);
                b.setAttributeByKey(opt.index,opt.value);
                Float v = Float.valueOf(value);
                float colSpace = 0.8f * v.floatValue();
                float frameHoriz = 0.4f * v.floatValue();
                float frameVert = 0.5f * v.floatValue();
                opt = parseOption("\\columnspacing",String.valueOf(colSpace),type);
                b.setAttributeByKey(opt.index,opt.value);
                opt = parseOption("\\framespacing",String.valueOf(frameHoriz)+" "+String.valueOf(frameVert),type);
                b.setAttributeByKey(opt.index,opt.value);
            }
            else
            if (t.name.equals("\\collayout")) {
               System.err.println(Messages.getString("WARNING: \\arrayopt{\\collayout} is now divided between the array options \\colalign and \\collines."));
               String cols = "";
               String lines = "";
               // Tokens starting with 's' or 'd' are lines, and every other token is a column
               // alignment. "none" is recorded between two adjacent columns, and a line token
               // counts only after a column. For example, "l s c c" gives collines "s none " and
               // colalign "l c c ".
               StringTokenizer st = new StringTokenizer(value);
               boolean thereIsALine = true;
               while (st.hasMoreTokens()) {
                  String tk = st.nextToken();
                  if (tk.charAt(0)=='s' || tk.charAt(0)=='d') {
                     if (!thereIsALine) {
                        lines += tk + ' ';
                        thereIsALine = true;
                     }   
                  }
                  else {
                     if (!thereIsALine) lines += "none ";
                     cols += tk + ' ';
                     thereIsALine = false;
                  }   
               }   
               // Column lines are set only when at least one separator was recorded.
               if (!lines.equals("")) {
                   opt = parseOption("\\collines",lines,type);
                   b.setAttributeByKey(opt.index,opt.value);
               }   
               opt = parseOption("\\colalign",cols,type);
               b.setAttributeByKey(opt.index,opt.value);
            }
            else if (t.name.equals("\\underline")) {
                // The value has already been read and is dropped, so the option has no effect.
                System.err.println(Messages.getString("WARNING: \\rowopt{\\underline} is no longer supported."));
                System.err.println(Messages.getString("Use \\arrayopt{\\rowlines{}}"));
            } else if (( type == 1) && t.name.equals("\\align")) {
                System.err.println(Messages.getString("WARNING: \\rowopt{\\align} is now implemented as \\rowopt{\\rowalign}"));
                // Only row options (type 1) get this mapping. For other types \\align reaches the
                // generic branch below.
                opt = parseOption("\\rowalign",value,type);
                b.setAttributeByKey(opt.index,opt.value);
            } else {
                opt = parseOption(t.name,value,type);
                b.setAttributeByKey(opt.index,opt.value);
            }
            t = safeGetToken(Messages.getString("missing }; unexpected EOF"));
        }
    }
    
    /**
     * Any exception from the ArrayOpt constructor, such as an unknown name or a bad value, is
     * turned into a ParseException tied to the lexer position.
     */
    private ArrayOpt parseOption(String name, String value, int type) throws ParseException
    {
        try
        {
            return new ArrayOpt(name,value,type);
        }
        catch (Exception e)
        {
            throw new ParseException(Messages.getString("invalid array/row/cell option value"), lexer);
        }
    }
    
    /**
     * Escaped single characters map as listed; an unknown one is reported on standard output and
     * its character kept. Longer commands become an entity of the same name, so "\\alpha" gives
     * "&alpha;". "<" and ">" are escaped for XML.
     */
    private String get_XML_string(Token t) {
        if (t.name.charAt(0) == '\\') {
            if (t.name.length() == 2) {
                char c = t.name.charAt(1);
                if (c == '{') return "{";
                if (c == '}') return "}";
                if (c == '#') return "#";
                if (c == '$') return "$";
                if (c == '%') return "%";
                if (c == '_') return "_";
                if (c == '&') return "&amp;";
                if (c == '=') return "&bar;"; 
                if (c == '.') return "&dot;"; 
                if (c == '"') return "&ddot;"; 
                if (c == '^') return "&Hat;";
                if (c == '~') return "&tilde;";
                if (c == '|') return "&Verbar;";
                System.out.println(Messages.getString("illegal escape sequence:") + t.name);
                return String.valueOf(c);
            }
            else {
                return "&" + t.name.substring(1) + ";";
            }
        }
        else {
            if (t.name.equals("<")) return "&lt;";
            if (t.name.equals(">")) return "&gt;";
            return t.name;
        }
    }
    
    /**
     * Consumes the next token and requires it to be exactly "{". End of input and a wrong token
     * both give the same message, with s appended for context.
     */
    private void strip_first_brace(String s) throws ParseException
    {
        Token t = null;
        if (!lexer.hasMoreTokens()) {
            throw new ParseException(Messages.getString("missing {; unexpected EOF") + " "+s,lexer);
        }
        
        t = lexer.nextToken();
        if (!t.name.equals("{")) {
            throw new ParseException(Messages.getString("missing {; unexpected EOF") + " "+s,lexer);
        }
    }

    /**
     * Checks hasMoreTokens first, so callers get a ParseException with msg instead of reading past
     * the end.
     */
    private Token safeGetToken(String msg) throws ParseException {
        if (!lexer.hasMoreTokens()) {
            throw new ParseException(msg,lexer);
        }
        return lexer.nextToken();
    }
    
    /**
     * Same check as safeGetToken, but reads with nextTextToken. getLiteralArg uses it for every
     * token after the first.
     */
    private Token safeGetTextToken(String msg) throws ParseException {
        if (!lexer.hasMoreTokens()) {
            throw new ParseException(msg,lexer);
        }
        return lexer.nextTextToken();
    }

    /**
     * Reads "{...}" and joins the token names with nothing between them. Each newline token
     * becomes one space, and an empty "{}" returns "". msg is filled into the error messages for a
     * missing brace.
     */
    private String getLiteralArg(String msg) throws ParseException {
        String name = "";

        strip_first_brace(Messages.getString("missing { after {0}",msg));

        Token s = safeGetToken(Messages.getString("missing } after {0}; unexpected EOF", msg));
        name = "";
        while (!s.name.equals("}"))
        {   
            if (s.name.equals("\n")) 
                name += " ";
            else
                name += s.name;
            s = safeGetTextToken(Messages.getString("missing }; unexpected EOF parsing {0} argument", msg));
        }
        return name;
    }

    private String convertFont(String s){
        // Uppercase letters go through Box.fixRunHoles for the active font;
        // lowercase letters are shifted by a fixed offset in Fraktur only.
        int low_offset = (convertToFraktur) ? 61369 : 0;
        StringBuffer sb = new StringBuffer();
        for (int i=0; i < s.length(); i++) {
            // fixRunHoles is passed 0 for calligraphic, 1 for Fraktur and 2 for blackboard. The
            // flags are tested in that order, so calligraphic wins if flags are nested.
            if (Character.isUpperCase(s.charAt(i))) {
                if (convertToCal) {
                   sb.append(Box.fixRunHoles(s.charAt(i),0));
                }
                else if (convertToFraktur) {
                   sb.append(Box.fixRunHoles(s.charAt(i),1));
                }
                else if (convertToBbb) {
                    sb.append(Box.fixRunHoles(s.charAt(i),2));
                }
                else {
                   sb.append(s.charAt(i));
                }
            }
            else {
                // Digits, punctuation and non-Fraktur lowercase letters are copied unchanged.
                if (convertToFraktur && Character.isLowerCase(s.charAt(i))) {
                     sb.append((char)(s.charAt(i)+low_offset));
                }
                else {    
                   sb.append(s.charAt(i));
                }
            }
        }
        return sb.toString();
    }  

    /**
     * Each uppercase letter, and in Fraktur each lowercase one, becomes an entity: "A" gives
     * "&Afr;", "&Ascr;" or "&Aopf;".
     */
    private String convertFontName(String s){
        String fontname;
        // The entity suffix includes its ";", so each converted letter becomes a complete entity.
        if (convertToFraktur) {
            fontname = "fr;";
        }
        else if (convertToCal) {
           fontname = "scr;";
        }
        else if (convertToBbb) {
           fontname = "opf;";
        }
        else {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i=0; i < s.length(); i++) {
            if (Character.isUpperCase(s.charAt(i)) ||
                (convertToFraktur && Character.isLowerCase(s.charAt(i)))) {
                sb.append("&"+s.charAt(i)+fontname);
            }
            else {
                // Other characters are copied as they are, so in Fraktur "A1" gives "&Afr;1".
                sb.append((char)s.charAt(i));
            }
        }
        return sb.toString();
    }  
    
    /**
     * Returns true only for an MO whose UData has movescripts set in OperatorDictionary. parseSup
     * and parseSub use this to choose MUnderover over MSubsup.
     */
    private boolean movable_limits_check(Box b) {
        if (b instanceof MO) {
            OperatorProperty op = OperatorDictionary.lookUp(b.getUData());
            if (op.movescripts) return true;
        }
        return false;
    }
    
}

/*
 * Classifies a single math-input token into an integer category code held in type. The
 * (String,int) constructor either fixes the code to 4 when the caller passes 2, or drops the
 * name's first character and looks the rest up in a chain of static keyword tables. If no table
 * matches, it falls back to the shared entity-name and operator dictionaries. The LexToken
 * constructor classifies by the first character alone. The static initializer fills the keyword
 * tables once, they are only read afterwards, and only their keys are used.
 */
package welmefen.parser.webtex;

import java.util.Hashtable;

import welmefen.constants.EntityNames;
import welmefen.constants.OperatorDictionary;

public class Token implements TokenTypes 
{
    /**
     * Raw token text as received; on the escape path it still includes the leading character that
     * set_esc_type drops before lookup.
     */
    String name = null;
    /**
     * Category code; stays 0 when set_esc_type finds the name in no table and the entity lookup
     * returns 0xfffd.
     */
    int type = 0;
    public Token (String _name,int _ttype)
    {
        name = _name;
        // A caller type of 2 sets code 4 without looking at the name. Any other value sends the
        // name through the escape-word tables, so the name must then be at least one character
        // long or substring(1) throws.
        if (_ttype == 2)
            type = 4;
        else
            set_esc_type(_name);

    }
    /**
     * Builds a token from a lexer token, copying its name and classifying it by the name's first
     * character only.
     */
    public Token (LexToken _elt)
    {
	name = _elt.name;
	set_ascii_type(_elt.name);
    }
    /**
     * Debug text: the name, two spaces, then type= and the code; a name x with code 2 prints as x
     * type=2.
     */
    public String toString()
    {
        return name + "  type=" + type;
    }
    /**
     * Tables are tested in a fixed order and the first hit wins, which decides keys held in more
     * than one table: arg is in op and loglike and gets 8, underline is in schema and array and
     * gets 1024. eg is tested before loglike although its code is larger.
     */
    private void set_esc_type(String escname)
    {
        String key;
        // Drops only the first character, so a name made of one escape character followed by alpha
        // is looked up as alpha.
        key = escname.substring(1);
        if (font.containsKey(key))
            type = 1;
        else if (symbol.containsKey(key))
            type = 2;
        else if (op.containsKey(key))
            type = 8;
        else if (space.containsKey(key))
            type = 16;
        else if (accents.containsKey(key))
            type = 32;
        else if (action.containsKey(key))
            type = 64;
        else if (eg.containsKey(key))
            type = 16384;
        else if (loglike.containsKey(key))
            type = 128;
        else if (delim.containsKey(key))
            type = 256;
        else if (schema.containsKey(key))
            type = 1024;
        else if (array.containsKey(key))
            type = 2048;
	else
	{
	    // Names found in no keyword table fall back to the entity-name table, which maps the key
	    // to one character; 0xfffd is the result this code treats as not found.
	    char ch = EntityNames.get(key);
	
	    // A found character that the operator dictionary knows becomes an operator (8), any other
	    // found character a symbol (2). A key that is not found leaves type unchanged, which is 0
	    // for a new token.
	    if (OperatorDictionary.simpleLookUp(ch) != null)
		type = 8;
	    else if (ch != (char) 0xfffd)
		type = 2;
	}
    }
    /**
     * Classifies a plain token by its first character; later characters are ignored and an empty
     * key throws from charAt. Codes match the escape path where they overlap: 8 for operator
     * punctuation, 256 for delimiters, 2 as the default symbol.
     */
    private void set_ascii_type (String _key)
    {
	char ch = _key.charAt(0);
	switch (ch)
	    {
	    // A space token gets its own code 4096, apart from the escaped spacing commands, which get
	    // 16.
	    case ' ':
		type = 4096;
		break;
	    // Script marks and both quote characters share code 512.
	    case '^':
	    case '_':
	    case '"':
	    case '\'':
		type = 512;
		break;
	    case ',':
	    case '/':
	    case '+':
	    case '-':
	    case '=':
	    case '<':
	    case '>':
	    case ';':
	    case ':':
		type = 8;
		break;
	    case '[':
	    case ']':
	    case '(':
	    case ')':
	    case '|':
		type = 256;
		break;
	    // An opening brace alone gets 8192; the closing brace is grouped separately below.
	    case '{':
		type = 8192;
		break;
	    // Closing brace, ampersand and dollar share code 16384 with the escaped words in the eg
	    // table.
	    case '}':
	    case '&':
	    case '$':
		type = 16384;
		break;
	    // Letters, digits and any character not listed above fall through to symbol code 2.
	    default:
		type = 2;
	    }
    }
    /**
     * Keyword tables used as sets: every value is the empty string and only containsKey is
     * consulted. Keys are escape-word names without their leading character. The constructor
     * numbers are initial capacities, not limits.
     */
    static Hashtable font = new Hashtable(20);
    static Hashtable symbol = new Hashtable(65);
    static Hashtable op = new Hashtable(150);
    static Hashtable space = new Hashtable(15);
    static Hashtable accents=new Hashtable(15);
    static Hashtable action=new Hashtable(5);
    static Hashtable eg=new Hashtable(5);
    static Hashtable loglike=new Hashtable(35);
    static Hashtable delim=new Hashtable(10);
    static Hashtable schema=new Hashtable(15);
    static Hashtable array=new Hashtable(15);
    
    /**
     * Runs once when the class is loaded, before any constructor can call set_esc_type, so every
     * table is filled by the first lookup. Putting a key twice, as with oint or otimes, just
     * stores the same empty value again.
     */
    static
	{
	    font.put("mathrm","");
	    font.put("mathbf","");
	    font.put("mathfr","");
	    font.put("mathsf","");
	    font.put("mathit","");
	    font.put("mathbb","");
	    font.put("mathcal","");
	    font.put("mathtt","");
	    font.put("fontcolor","");
	    font.put("displaystyle","");
	    font.put("textstyle","");
	    font.put("textsize","");
	    font.put("scriptsize","");
	    font.put("scriptscriptsize","");
	    
	    symbol.put("alpha","");
	    symbol.put("beta","");
	    symbol.put("delta","");
	    symbol.put("gamma","");
	    symbol.put("epsilon","");
	    symbol.put("theta","");
	    symbol.put("lambda","");
	    symbol.put("pi","");
	    symbol.put("phi","");
	    symbol.put("psi","");
	    symbol.put("zeta","");
	    symbol.put("eta","");
	    symbol.put("kappa","");
	    symbol.put("mu","");
	    symbol.put("nu","");
	    symbol.put("xi","");
	    symbol.put("omicron","");
	    symbol.put("rho","");
	    symbol.put("sigma","");
	    symbol.put("tau","");
	    symbol.put("chi","");
	    symbol.put("omega","");
	    symbol.put("upsilon","");
	    symbol.put("iota","");
	    symbol.put("varepsilon","");
	    symbol.put("vartheta","");
	    symbol.put("varphi","");
	    symbol.put("varpi","");
	    symbol.put("varrho","");
	    
	    symbol.put("Alpha","");
	    symbol.put("Beta","");
	    symbol.put("Delta","");
	    symbol.put("Gamma","");
	    symbol.put("Epsilon","");
	    symbol.put("Theta","");
	    symbol.put("Lambda","");
	    symbol.put("Pi","");
	    symbol.put("Phi","");
	    symbol.put("Psi","");
	    symbol.put("Zeta","");
	    symbol.put("Eta","");
	    symbol.put("Iota","");
	    symbol.put("Kappa","");
	    symbol.put("Mu","");
	    symbol.put("Nu","");
	    symbol.put("Xi","");
	    symbol.put("Omicron","");
	    symbol.put("Rho","");
	    symbol.put("Sigma","");
	    symbol.put("Tau","");
	    symbol.put("Chi","");
	    symbol.put("Omega","");
	    symbol.put("Upsilon","");
	    
	    symbol.put("infty","");
	    symbol.put("emptyset","");
	    symbol.put("hbar","");
	    symbol.put("imath","");
	    symbol.put("jmath","");
	    symbol.put("aleph","");
	    symbol.put("wp","");
	    
	    // Arrow words are classed as operators (8), together with the relations, binary operators
	    // and large operators that follow.
	    op.put("leftarrow","");
	    op.put("Leftarrow","");
	    op.put("rightarrow","");
	    op.put("to","");
	    op.put("Rightarrow","");
	    op.put("implies","");
	    op.put("Leftrightarrow","");
	    op.put("leftrightarrow","");
	    op.put("iff","");
	    op.put("Longleftrightarrow","");
	    op.put("mapsto","");
	    op.put("longleftarrow","");
	    op.put("llarrow","");
	    op.put("longrightarrow","");
	    op.put("lrarrow","");
	    op.put("hookrightarrow","");
	    op.put("hookleftarrow","");
	    op.put("hkarrow","");
	    op.put("uparrow","");
	    op.put("Uparrow","");
	    op.put("downarrow","");
	    op.put("Downarrow","");
	    op.put("updownarrow","");
	    op.put("Updownarrow","");
	    op.put("nearrow","");
	    op.put("searrow","");
	    op.put("nwarrow","");
	    op.put("swarrow","");
	    
	    op.put("ngeq","");
	    op.put("nleq","");
	    op.put("nless","");
	    op.put("ngtr","");
	    op.put("nsupseteq","");
	    op.put("nsupset","");
	    op.put("nsubseteq","");
	    op.put("nsubset","");
	    op.put("nexists","");
	    op.put("nparallel","");
	    op.put("nmid","");
	    op.put("ni","");
	    op.put("neg","");
	    op.put("ncong","");
	    op.put("notin","");
	    
	    op.put("gg","");
	    op.put("ll","");
	    op.put("gt","");
	    op.put("lt","");
	    op.put("leq","");
	    op.put("geq","");
	    op.put("subset","");
	    op.put("subseteq","");
	    op.put("in","");
	    op.put("supset","");
	    op.put("supseteq","");
	    op.put("cdot","");
	    op.put("centerdot","");	    
	    op.put("ldots","");
	    op.put("vdots","");
	    op.put("cdots","");
	    op.put("ddots","");
	    op.put("prime","");	    

	    // These names go into op as well, so they classify as 8, not 2.
	    op.put("ell","");
	    op.put("sharp","");
	    op.put("flat","");
	    op.put("natural","");
	    
	    op.put("therefore","");
	    op.put("because","");
	    op.put("qed","");
	    op.put("spl","");
	    
	    op.put("div","");
	    op.put("circ","");
	    op.put("backslash","");
	    op.put("setmn","");
	    op.put("smallsetminus","");
	    op.put("partial","");
	    op.put("equiv","");
	    op.put("parallel","");
	    op.put("sim","");
	    op.put("approx","");
	    op.put("cong","");
	    op.put("neq","");
	    op.put("perp","");
	    
	    op.put("top","");
	    op.put("bot","");
	    op.put("mid","");	    
	    op.put("angle","");
	    op.put("nabla","");
	    op.put("pm","");
	    op.put("simeq","");
	    op.put("forall","");
	    op.put("exists","");
	    op.put("Im","");
	    op.put("Re","");
	    // arg is also listed in loglike, but op is tested first, so it classifies as 8.
	    op.put("arg","");
            op.put("propto","");
	    
	    op.put("rtimes","");
	    op.put("ltimes","");
	    op.put("amalg","");
	    op.put("prec","");
	    op.put("preceq","");
	    op.put("nprec","");
	    op.put("npreceq","");
	    op.put("succ","");
	    op.put("succeq","");
	    op.put("nsucc","");
	    op.put("nsucceq","");	    
	    op.put("triangleleft","");
	    op.put("triangleright","");	    
	    op.put("coprod","");
	    op.put("prod","");
	    op.put("int","");
	    op.put("sum","");
	    op.put("oint","");
	    op.put("otimes","");
	    op.put("oplus","");
	    op.put("wedge","");
	    op.put("cup","");
	    op.put("cap","");
	    op.put("oint","");
	    op.put("otimes","");
	    op.put("oplus","");
	    op.put("times","");
	    op.put("iint","");
	    op.put("iiint","");
	    
	    op.put("bigotimes","");
	    op.put("bigoplus","");
	    op.put("bigcup","");
	    op.put("bigcap","");
	    op.put("bigwedge","");
	    op.put("bigcoprod","");
	    op.put("bigprod","");
	    op.put("bigoint","");
	    op.put("bigtriangleup","");
	    op.put("bigtriangledown","");	    

	    op.put("vee","");
	    op.put("bullet","");
	    op.put("square","");
	    op.put("Box","");
            op.put("VecLap","");

	    space.put("thinsp","");
	    space.put("medsp","");
	    space.put("thicksp","");
	    space.put("negsp","");
	    // Single-punctuation spacing keys; a two-character name ending in a comma is looked up as
	    // the comma alone.
	    space.put(",","");
	    space.put("!","");
	    space.put(":","");
	    space.put(";","");	    
	    space.put("quad","");
	    space.put("llap","");
	    space.put("rlap","");	    
	    space.put("ulap","");
	    space.put("dlap","");
	    space.put("rule","");	    
	    space.put("space","");
	    space.put("mspace","");
	    space.put("phantom","");

            // Single-character accent keys; none of them appears in op, so a two-character name
            // ending in = gets accent code 32.
            accents.put("\"","");
            accents.put("^","");
            accents.put("~","");
            accents.put("=","");
            accents.put(".","");
            accents.put("bar","");
            accents.put("tilde","");
            accents.put("hat","");
            accents.put("check","");
            accents.put("vec","");
            accents.put("dot","");
            accents.put("ddot","");
            accents.put("widebar","");
            accents.put("widetilde","");
            accents.put("widehat","");
            accents.put("widecheck","");
            accents.put("widevec","");
            accents.put("widedot","");
            accents.put("wideddot","");
            
            action.put("href","");
            action.put("statusline","");
            action.put("fghilight","");
            action.put("bghilight","");
            action.put("toggle","");
            
            // Holds the backslash key: a name made of two backslashes is looked up as one
            // backslash and gets 16384.
            eg.put("\\","");
            eg.put("right","");
            eg.put("floatright","");
            
	    // Function-name words get 128 unless a table tested earlier holds the same key, as op does
	    // for arg.
	    loglike.put("arccos","");
	    loglike.put("arcsin","");
	    loglike.put("arctan","");
	    loglike.put("arg","");
	    loglike.put("cos","");
	    loglike.put("cosh","");
	    loglike.put("cot","");
	    loglike.put("coth","");
	    loglike.put("csc","");
	    loglike.put("deg","");
	    loglike.put("det","");
	    loglike.put("dim","");
	    loglike.put("exp","");
	    loglike.put("gcd","");
	    loglike.put("hom","");
	    loglike.put("inf","");
	    loglike.put("ker","");
	    loglike.put("lg","");
	    loglike.put("lim","");
	    loglike.put("liminf","");
	    loglike.put("limsup","");
	    loglike.put("ln","");
	    loglike.put("log","");
	    loglike.put("max","");
	    loglike.put("min","");
	    loglike.put("Pr","");
	    loglike.put("sec","");
	    loglike.put("sin","");
	    loglike.put("sinh","");
	    loglike.put("sup","");
	    loglike.put("tan","");
	    loglike.put("tanh","");
	    loglike.put("mathop","");

            delim.put("lfloor","");
            delim.put("rfloor","");
            delim.put("lceil","");
            delim.put("rceil","");
            delim.put("{","");
            delim.put("}","");
            delim.put("langle","");
            delim.put("rangle","");
            delim.put("|","");

            // underline here wins over its entry in the array table, since schema is tested first.
            schema.put("sqrt","");
            schema.put("root","");
            schema.put("frac","");
            schema.put("binom","");
            schema.put("overbrace","");
            schema.put("underbrace","");
            schema.put("underline","");
            schema.put("overline","");
            schema.put("overset","");
            schema.put("underset","");
            schema.put("floatleft","");	    
            schema.put("left","");
            schema.put("text","");
            schema.put("tensor","");
            schema.put("multiscripts","");
            
            // Table and layout words get 2048; underline below never yields this code because
            // schema matches it earlier.
            array.put("array","");
            array.put("mtable","");
            array.put("arrayopts","");
            array.put("rowopts","");
            array.put("cellopts","");
            array.put("collayout","");
            array.put("align","");
            array.put("padding","");
            array.put("equalrows","");
            array.put("equalcols","");
            array.put("underline","");
            array.put("rowspan","");
            array.put("colspan","");
            array.put("rowalign","");
            array.put("colalign","");
	}
}

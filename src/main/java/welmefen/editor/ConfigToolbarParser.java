/*
 * Turns toolbar configuration markup into toolbar buttons. A static table maps '#' keys to markup:
 * whole toolbars wrapped in <tb>, or fragments pulled in by <incl name='...'/>. Both buildToolbar
 * overloads expand every include, walk the text with the mathml Tokenizer, create buttons through
 * parseBtn and nesting levels through parseSub, then store the expanded text on the target. One
 * overload fills a single ConfigToolbar and rejects <row> and <tab>; the other asks its target for
 * a separate ConfigToolbar per row or tab. Two instance stacks, shared by these calls, track open
 * tags and each level's size, inset and column settings, while computeToolbarWidth estimates a
 * bar's pixel width from the same markup without building anything.
 */
package welmefen.editor;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

import welmefen.parser.mathml.ParseException;
import welmefen.parser.mathml.Token;
import welmefen.parser.mathml.Tokenizer;
import welmefen.resources.Messages;

/**
 * The dictionary and its two static lookups need no instance, but building and width estimation
 * do, because the parse stacks are instance fields.
 */
public class ConfigToolbarParser {

	/**
	 * Holds one LevelInfo per open nesting level. buildToolbar pushes a base entry, parseSub
	 * pushes one for each <tb> or <sub> start tag, and the matching end tag pops it. parseBtn
	 * reads the top entry to size a new button and to decide whether it starts a child list. Every
	 * buildToolbar call on one object works on these same stacks, and nothing here empties them
	 * between calls.
	 */
	private Stack<LevelInfo> infoStack = new Stack<LevelInfo>();
	/**
	 * Names of the open btn, sub, tb, row and tab elements. Each start tag pushes its name, and
	 * the end tag pops it and must name the same element. Tags inside a button's contents (MathML,
	 * insertas) are never pushed, so their end tags are not checked against this stack. At end of
	 * input a non-empty stack is reported as a missing end tag for the element on top.
	 */
	private Stack<String> startTagStack = new Stack<String>();

	/**
	 * Column count used when a level has no cols attribute (LevelInfo starts with it) and when a
	 * cols value does not parse as an integer.
	 */
	private static int DEFAULT_NUM_COLUMNS = 4;

	/**
	 * Maps each '#'-prefixed name to a markup string. The static initializer fills it once, and
	 * getToolbarDefinition, hasDictionaryEntry and include expansion read it. Keys for complete
	 * toolbars hold their own <tb> element. Fragment keys hold bare button lists, which are either
	 * spliced in through <incl> or wrapped by getToolbarDefinition. A Hashtable lookup rejects a
	 * null key with a NullPointerException.
	 */
	private static Hashtable<String, String> dictionary = new Hashtable<String, String>(180);

	/**
	 * Toolbar type that will be built, new layout: palettes
	 */
	public static final int PALETTES_TOOLBAR = 1;
	/**
	 * Toolbar type that will be built, new layout: tabbed
	 */
	public static final int TABBED_TOOLBAR = 2;

	static {
		// Localized text is fetched once here and spliced into cue='...' attributes of the
		// standard layouts. parseBtn reads a quoted value up to the next matching quote character,
		// so the cue holds the text only as far as that point.
		String ACCENT_AND_COMBINING_TEMPLATES = Messages.getString("Accent and combining mark templates");
		String GREEK_CHARACTERS = Messages.getString("Greek characters");
		// A complete toolbar, wrapped in <tb>. A <btn> followed by <sub> becomes a button that
		// owns a palette of child buttons. The accent entry nests three more palette buttons
		// inside its own <sub>, giving three levels. The size and cols of each <sub> set the size
		// and column count of the buttons inside it. The <incl name='...'/> tags are replaced from
		// this same table before parsing, and <sep/> adds a separator.
		dictionary.put("#mathflow_standard",
				// *******************************************************************************************
				// REMINDER: if you modify this configuration, plase make sure
				// you update '#mathflow_standard_onerow'
				// which is very close to this string.
				// *******************************************************************************************
				"<tb>" + "<btn>LAYOUTPALETTE</btn><sub cols='3'><incl name='#layout'/></sub>" + "<btn cue='"
						+ ACCENT_AND_COMBINING_TEMPLATES + "'>ACCENTPALETTE</btn>" + "<sub>"
						+ "<btn>ACCENTPALETTE</btn><sub size='s' cols='6'><incl name='#accents'/></sub>"
						+ "<btn>COMMONCOMBININGPALETTE</btn><sub  size='s' cols='4'><incl name='#combiningCommon'/></sub>"
						+ "<btn>OTHERCOMBININGPALETTE</btn><sub  size='s' cols='7'><incl name='#combiningOther'/></sub>"
						+ "</sub>"

						+ "<btn>FENCEPALETTE</btn><sub><incl name='#fences'/></sub>"
						+ "<btn>TRIGPALETTE</btn><sub size='w' cols='3'><incl name='#trig'/></sub>"
						+ "<btn>CALCPALETTE</btn><sub cols='3'><incl name='#calculus'/></sub>"
						+ "<btn>MATRIXPALETTE</btn><sub><incl name='#matrix'/></sub><sep/>"
						+ "<btn>ARROWPALETTE</btn><sub size='s' cols='5'>"
						+ "<btn>rarr</btn><btn>larr</btn><btn>rArr</btn><btn>lArr</btn><btn>uarr</btn>"
						+ "<btn>darr</btn><btn>harr</btn><btn>hArr</btn><btn>varr</btn><btn>searr</btn>"
						+ "<btn>swarr</btn><btn>nwarr</btn><btn>nearr</btn><btn>rarrhk</btn><btn>larrhk</btn>"
						+ "<btn>map</btn><btn>rharu</btn><btn>lharu</btn><btn>harrw</btn><btn>zigrarr</btn>"
						+ "<btn>nlArr</btn><btn>nhArr</btn><btn>nrArr</btn><btn>uArr</btn><btn>dArr</btn>"
						+ "<btn>vArr</btn><btn>hellip</btn><btn>vellip</btn><btn>ctdot</btn><btn>dtdot</btn>"
						+ "</sub>" + "<btn>OPERATORPALETTE</btn><sub size='s' cols='6'>"
						+ "<btn>plus</btn><btn>minus</btn><btn>times</btn><btn>divide</btn>"
						+ "<btn>deg</btn><btn>sdot</btn><btn>plusmn</btn>"
						+ "<btn>oplus</btn><btn>otimes</btn><btn>par</btn><btn>npar</btn>"
						+ "<btn>compfn</btn><btn>perp</btn>" + "<btn>prop</btn><btn>nmid</btn><btn>wreath</btn>"
						+ "<btn>fork</btn><btn>mumap</btn><btn>plusdo</btn>"
						+ "<btn>flat</btn><btn>natur</btn><btn>sharp</btn>" + "<btn>utrif</btn><btn>utri</btn>"
						+ "<btn>rtrif</btn><btn>rtri</btn>" + "<btn>dtrif</btn><btn>dtri</btn>"
						+ "<btn>ltrif</btn><btn>ltri</btn>" + "<btn>squ</btn><btn>squf</btn>"
						+ "<btn>plusb</btn><btn>minusb</btn>" + "<btn>timesb</btn><btn>sdotb</btn>"
						+ "<btn>ominus</btn><btn>osol</btn>" + "<btn>odot</btn><btn>bull</btn>" + "</sub>"
						+ "<btn>RELATIONPALETTE</btn><sub size='s' cols='6'>"
						+ "<btn>lt</btn><btn>gt</btn><btn>le</btn><btn>ge</btn><btn>nlt</btn>"
						+ "<btn>ngt</btn><btn>nle</btn><btn>nge</btn><btn>lne</btn><btn>gne</btn>"
						+ "<btn>equals</btn><btn>equiv</btn><btn>cong</btn><btn>ap</btn>"
						+ "<btn>sim</btn><btn>neq</btn><btn>nequiv</btn><btn>ncong</btn><btn>nap</btn>"
						+ "<btn>nsim</btn><btn>nlE</btn><btn>ngE</btn><btn>ltdot</btn><btn>gtdot</btn>"
						+ "<btn>Lt</btn><btn>Gt</btn><btn>Ll</btn><btn>Gg</btn><btn>pr</btn><btn>sc</btn>"
						+ "<btn>npr</btn><btn>nsc</btn><btn>npre</btn><btn>nsce</btn><btn>prE</btn><btn>sccue</btn>"
						+ "<btn>simeq</btn><btn>nsimeq</btn><btn>simne</btn><btn>asymp</btn><btn>NotCupCap</btn><btn>cire</btn>"
						+ "<btn>wedgeq</btn><btn>veeeq</btn><btn>trie</btn><btn>nrtrie</btn><btn>equest</btn><btn>ltrie</btn>"
						+ "<btn>rtrie</btn><btn>ltimes</btn><btn>rtimes</btn><btn>nltri</btn><btn>nrtri</btn><btn>nltrie</btn>"

						+ "</sub>" + "<btn>SETTHEORYPALETTE</btn><sub size='s'><incl name='#settheory'/></sub>"
						+ "<btn>LOGICPALETTE</btn><sub size='s' cols='3'>" + "<incl name='#logic'/>"
						+ "<incl name='#dashes'/>"

						+ "<btn>there4</btn><btn>becaus</btn>" + "</sub>"

						+ "<btn cue='" + GREEK_CHARACTERS + "'>LCGREEKPALETTE</btn>" + "<sub>"
						+ "<btn>LCGREEKPALETTE</btn><sub size='s'><incl name='#greek'/></sub>"
						+ "<btn>UCGREEKPALETTE</btn><sub size='s' inset='6'><incl name='#Greek'/></sub>" + "</sub>"

						+ "<btn>VARIANTPALETTE</btn><sub><incl name='#variants'/></sub>"
						+ "<btn>INVISIBLECHARSPALETTE</btn><sub size='ws' cols='2'><incl name='#invisiblechars'/></sub>"

						+ "</tb>"

		);
		// One-row variant of the entry above. Besides small palette differences, it ends with a
		// separator, the TOOLBOX palette, and the CHECKSYNTAX and HELP buttons, all inside the
		// same <tb>.
		dictionary.put("#mathflow_standard_onerow",
				// *******************************************************************************************
				// REMINDER: if you modify this configuration, plase make sure
				// you update '#mathflow_standard'
				// which is very close to this string.
				// *******************************************************************************************
				"<tb>" + "<btn>LAYOUTPALETTE</btn><sub cols='3'><incl name='#layout'/></sub>" + "<btn cue='"
						+ ACCENT_AND_COMBINING_TEMPLATES + "'>ACCENTPALETTE</btn>" + "<sub>"
						+ "<btn>ACCENTPALETTE</btn><sub size='s' cols='5'><incl name='#accents'/></sub>"
						+ "<btn>COMMONCOMBININGPALETTE</btn><sub  size='s' cols='4'><incl name='#combiningCommon'/></sub>"
						+ "<btn>OTHERCOMBININGPALETTE</btn><sub  size='s' cols='7'><incl name='#combiningOther'/></sub>"
						+ "</sub>" + "<btn>FENCEPALETTE</btn><sub><incl name='#fences'/></sub>"
						+ "<btn>TRIGPALETTE</btn><sub size='w' cols='3'><incl name='#trig'/></sub>"
						+ "<btn>CALCPALETTE</btn><sub cols='3'><incl name='#calculus'/></sub>"
						+ "<btn>MATRIXPALETTE</btn><sub><incl name='#matrix'/></sub><sep/>" + "<btn>ARROWPALETTE</btn>"
						+ "<sub size='s' cols='5'>"
						+ "<btn>rarr</btn><btn>larr</btn><btn>rArr</btn><btn>lArr</btn><btn>uarr</btn>"
						+ "<btn>darr</btn><btn>harr</btn><btn>hArr</btn><btn>varr</btn><btn>searr</btn>"
						+ "<btn>swarr</btn><btn>nwarr</btn><btn>nearr</btn><btn>rarrhk</btn><btn>larrhk</btn>"
						+ "<btn>map</btn><btn>rharu</btn><btn>lharu</btn><btn>harrw</btn><btn>zigrarr</btn>"
						+ "<btn>nlArr</btn><btn>nhArr</btn><btn>nrArr</btn><btn>uArr</btn><btn>dArr</btn>"
						+ "<btn>vArr</btn><btn>hellip</btn><btn>vellip</btn><btn>ctdot</btn><btn>dtdot</btn>"
						+ "</sub>" + "<btn>OPERATORPALETTE</btn><sub size='s' cols='6'>"
						+ "<btn>plus</btn><btn>minus</btn><btn>times</btn><btn>divide</btn>"
						+ "<btn>sdot</btn><btn>plusmn</btn>"
						+ "<btn>oplus</btn><btn>otimes</btn><btn>par</btn><btn>npar</btn>"
						+ "<btn>compfn</btn><btn>perp</btn>" + "<btn>prop</btn><btn>nmid</btn><btn>wreath</btn>"
						+ "<btn>fork</btn><btn>mumap</btn><btn>plusdo</btn>"
						+ "<btn>flat</btn><btn>natur</btn><btn>sharp</btn>" + "<btn>utrif</btn><btn>utri</btn>"
						+ "<btn>rtrif</btn><btn>rtri</btn>" + "<btn>dtrif</btn><btn>dtri</btn>"
						+ "<btn>ltrif</btn><btn>ltri</btn>" + "<btn>squ</btn><btn>squf</btn>"
						+ "<btn>plusb</btn><btn>minusb</btn>" + "<btn>timesb</btn><btn>sdotb</btn>"
						+ "<btn>oplus</btn><btn>ominus</btn>" + "<btn>otimes</btn><btn>osol</btn>"
						+ "<btn>odot</btn><btn>bull</btn>" + "<btn>sdot</btn>" + "</sub>"
						+ "<btn>RELATIONPALETTE</btn><sub size='s' cols='6'>"
						+ "<btn>lt</btn><btn>gt</btn><btn>le</btn><btn>ge</btn><btn>nlt</btn>"
						+ "<btn>ngt</btn><btn>nle</btn><btn>nge</btn><btn>lne</btn><btn>gne</btn>"
						+ "<btn>equals</btn><btn>equiv</btn><btn>cong</btn><btn>ap</btn>"
						+ "<btn>sim</btn><btn>neq</btn><btn>nequiv</btn><btn>ncong</btn><btn>nap</btn>"
						+ "<btn>nsim</btn><btn>nlE</btn><btn>ngE</btn><btn>ltdot</btn><btn>gtdot</btn>"
						+ "<btn>Lt</btn><btn>Gt</btn><btn>Ll</btn><btn>Gg</btn><btn>pr</btn><btn>sc</btn>"
						+ "<btn>npr</btn><btn>nsc</btn><btn>npre</btn><btn>nsce</btn><btn>prE</btn><btn>sccue</btn>"
						+ "<btn>simeq</btn><btn>nsimeq</btn><btn>simne</btn><btn>asymp</btn><btn>NotCupCap</btn><btn>cire</btn>"
						+ "<btn>wedgeq</btn><btn>veeeq</btn><btn>trie</btn><btn>nrtrie</btn><btn>equest</btn><btn>ltrie</btn>"
						+ "<btn>rtrie</btn><btn>ltimes</btn><btn>rtimes</btn><btn>nltri</btn><btn>nrtri</btn><btn>nltrie</btn>"
						+ "</sub>" + "<btn>SETTHEORYPALETTE</btn><sub size='s'><incl name='#settheory'/></sub>"
						+ "<btn>LOGICPALETTE</btn><sub size='s' cols='3'>" + "<incl name='#logic'/>"
						+ "<incl name='#dashes'/>"

						+ "<btn>there4</btn><btn>becaus</btn>" + "</sub>"

						+ "<btn cue='" + GREEK_CHARACTERS + "'>LCGREEKPALETTE</btn>" + "<sub>"
						+ "<btn>LCGREEKPALETTE</btn><sub size='s'><incl name='#greek'/></sub>"
						+ "<btn>UCGREEKPALETTE</btn><sub size='s' inset='6'><incl name='#Greek'/></sub>" + "</sub>"
						+ "<btn>VARIANTPALETTE</btn><sub><incl name='#variants'/></sub>"
						+ "<btn>INVISIBLECHARSPALETTE</btn><sub size='ws' cols='2'><incl name='#invisiblechars'/></sub><sep/>"
						+ "<btn>TOOLBOX</btn><sub cols='3'><incl name='#toolbox'/></sub>" + "<btn>CHECKSYNTAX</btn>"
						+ "<btn>HELP</btn>" + "</tb>");
		// Splits the bar into two <row> elements. Only parseNewToolbar accepts <row>, and it gives
		// each row its own ConfigToolbar; parseToolbar throws an unknown tag error when it reaches
		// one.
		dictionary.put("#mathflow_standard_tworow",
				// *******************************************************************************************
				// REMINDER: if you modify this configuration, plase make sure
				// you update '#mathflow_standard_onerow'
				// which is very close to this string.
				// *******************************************************************************************
				"<tb><row>" + "<btn>LAYOUTPALETTE</btn><sub cols='3'><incl name='#layout'/></sub>"

						+ "<btn cue='" + ACCENT_AND_COMBINING_TEMPLATES + "'>ACCENTPALETTE</btn>" + "<sub>"
						+ "<btn>ACCENTPALETTE</btn><sub size='s' cols='6'><incl name='#accents'/></sub>"
						+ "<btn>COMMONCOMBININGPALETTE</btn><sub  size='s' cols='4'><incl name='#combiningCommon'/></sub>"
						+ "<btn>OTHERCOMBININGPALETTE</btn><sub  size='s' cols='7'><incl name='#combiningOther'/></sub>"
						+ "</sub>" + "<btn>FENCEPALETTE</btn><sub><incl name='#fences'/></sub>"
						+ "<btn>TRIGPALETTE</btn><sub size='w' cols='3'><incl name='#trig'/></sub>"
						+ "<btn>CALCPALETTE</btn><sub cols='3'><incl name='#calculus'/></sub>"
						+ "<btn>MATRIXPALETTE</btn><sub><incl name='#matrix'/></sub><sep/>" + "<btn>ARROWPALETTE</btn>"
						+ "<sub size='s' cols='5'>"
						+ "<btn>rarr</btn><btn>larr</btn><btn>rArr</btn><btn>lArr</btn><btn>uarr</btn>"
						+ "<btn>darr</btn><btn>harr</btn><btn>hArr</btn><btn>varr</btn><btn>searr</btn>"
						+ "<btn>swarr</btn><btn>nwarr</btn><btn>nearr</btn><btn>rarrhk</btn><btn>larrhk</btn>"
						+ "<btn>map</btn><btn>rharu</btn><btn>lharu</btn><btn>harrw</btn><btn>zigrarr</btn>"
						+ "<btn>nlArr</btn><btn>nhArr</btn><btn>nrArr</btn><btn>uArr</btn><btn>dArr</btn>"
						+ "<btn>vArr</btn><btn>hellip</btn><btn>vellip</btn><btn>ctdot</btn><btn>dtdot</btn>"
						+ "</sub>" + "<btn>OPERATORPALETTE</btn><sub size='s' cols='6'>"
						+ "<btn>plus</btn><btn>minus</btn><btn>times</btn><btn>divide</btn><btn>deg</btn><btn>sdot</btn><btn>plusmn</btn>"
						+ "<btn>oplus</btn><btn>otimes</btn><btn>par</btn><btn>npar</btn>"
						+ "<btn>compfn</btn><btn>perp</btn>" + "<btn>prop</btn><btn>nmid</btn><btn>wreath</btn>"
						+ "<btn>fork</btn><btn>mumap</btn><btn>plusdo</btn>"
						+ "<btn>flat</btn><btn>natur</btn><btn>sharp</btn>" + "<btn>utrif</btn><btn>utri</btn>"
						+ "<btn>rtrif</btn><btn>rtri</btn>" + "<btn>dtrif</btn><btn>dtri</btn>"
						+ "<btn>ltrif</btn><btn>ltri</btn>" + "<btn>squ</btn><btn>squf</btn>"
						+ "<btn>plusb</btn><btn>minusb</btn>" + "<btn>timesb</btn><btn>sdotb</btn>"
						+ "<btn>ominus</btn><btn>osol</btn>" + "<btn>odot</btn><btn>bull</btn>" + "</sub>"
						+ "<btn>RELATIONPALETTE</btn><sub size='s' cols='6'>"
						+ "<btn>lt</btn><btn>gt</btn><btn>le</btn><btn>ge</btn><btn>nlt</btn>"
						+ "<btn>ngt</btn><btn>nle</btn><btn>nge</btn><btn>lne</btn><btn>gne</btn>"
						+ "<btn>equals</btn><btn>equiv</btn><btn>cong</btn><btn>ap</btn>"
						+ "<btn>sim</btn><btn>neq</btn><btn>nequiv</btn><btn>ncong</btn><btn>nap</btn>"
						+ "<btn>nsim</btn><btn>nlE</btn><btn>ngE</btn><btn>ltdot</btn><btn>gtdot</btn>"
						+ "<btn>Lt</btn><btn>Gt</btn><btn>Ll</btn><btn>Gg</btn><btn>pr</btn><btn>sc</btn>"
						+ "<btn>npr</btn><btn>nsc</btn><btn>npre</btn><btn>nsce</btn><btn>prE</btn><btn>sccue</btn>"
						+ "<btn>simeq</btn><btn>nsimeq</btn><btn>simne</btn><btn>asymp</btn><btn>NotCupCap</btn><btn>cire</btn>"
						+ "<btn>wedgeq</btn><btn>veeeq</btn><btn>trie</btn><btn>nrtrie</btn><btn>equest</btn><btn>ltrie</btn>"
						+ "<btn>rtrie</btn><btn>ltimes</btn><btn>rtimes</btn><btn>nltri</btn><btn>nrtri</btn><btn>nltrie</btn>"
						+ "</sub>" + "<btn>SETTHEORYPALETTE</btn><sub size='s'><incl name='#settheory'/></sub>"
						+ "<btn>LOGICPALETTE</btn><sub size='s' cols='3'>" + "<incl name='#logic'/>"
						+ "<incl name='#dashes'/>" + "<btn>there4</btn><btn>becaus</btn>" + "</sub>"

						+ "<btn cue='" + GREEK_CHARACTERS + "'>LCGREEKPALETTE</btn>" + "<sub>"
						+ "<btn>LCGREEKPALETTE</btn><sub size='s'><incl name='#greek'/></sub>"
						+ "<btn>UCGREEKPALETTE</btn><sub size='s' inset='6'><incl name='#Greek'/></sub>" + "</sub>"
						+ "<btn>VARIANTPALETTE</btn><sub><incl name='#variants'/></sub>"
						+ "<btn>INVISIBLECHARSPALETTE</btn><sub size='ws' cols='2'><incl name='#invisiblechars'/></sub>"
						+ "</row><row>" + "<btn>DOTPALETTE</btn><sub><incl name='#dots'/></sub>"
						+ "<btn>VARIANTPALETTE</btn><sub><incl name='#variants'/></sub>"
						+ "<btn>EXARRPALETTE</btn><sub><incl name='#exarr'/></sub>"
						+ "<btn>EQUIVPALETTE</btn><sub cols='5'><incl name='#equiv'/></sub>"
						+ "<btn>EXRELPALETTE</btn><sub><incl name='#exrel'/></sub>"
						+ "<btn>EXOPPALETTE</btn><sub cols='3'><incl name='#exop'/></sub>"
						+ "<btn>TRIANGLEPALETTE</btn><sub><incl name='#triangles'/></sub>"
						+ "<btn>BOXPALETTE</btn><sub><incl name='#boxes'/></sub>"
						+ "<btn>DASHPALETTE</btn><sub><incl name='#dashes'/></sub>" + "</row>" + "</tb>");
		// Tabbed layout. Under parseNewToolbar each <tab name='...'> becomes its own
		// ConfigToolbar, named with the localized text. Buttons carry whole <math> elements as
		// contents, so the parser uses the same MathML for display and for insertion; no button
		// here has an <insertas> part. The last two tabs hold no buttons but still produce
		// toolbars, because the toolbar is created on the start tag.
		dictionary.put("#mathflow_standard_tab",
				"<tb>" + "<tab name='" + Messages.getString("Algebra") + "'>"
						+ "<btn type='mathml'><math><msqrt><mrow><msup><mi>a</mi><mn>2</mn></msup><mo>+</mo><msup><mi>b</mi><mn>2</mn></msup></mrow></msqrt></math></btn>"
						+ "<btn type='mathml'><math><munder><mi>lim</mi><mrow><mi>x</mi><mo>&rarr;</mo><mi>&infin;</mi></mrow></munder></math></btn>"
						+ "<btn type='mathml'><math><msqrt><mrow><msup><mi>b</mi><mn>2</mn></msup><mo>&minus;</mo><mrow><mn>4</mn><mo>&InvisibleTimes;</mo><mi>a</mi><mo>&InvisibleTimes;</mo><mi>c</mi></mrow></mrow></msqrt></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mrow><mrow><mo>&minus;</mo><mi>b</mi></mrow><mo>&plusmn;</mo><msqrt><mrow><msup><mi>b</mi><mn>2</mn></msup><mo>&minus;</mo><mrow><mn>4</mn><mo>&InvisibleTimes;</mo><mi>a</mi><mo>&InvisibleTimes;</mo><mi>c</mi></mrow></mrow></msqrt></mrow><mrow><mn>2</mn><mo>&InvisibleTimes;</mo><mi>a</mi></mrow></mfrac></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mrow><mi>n</mi><mo>!</mo></mrow><mrow><mi>r</mi><mo>!</mo><mrow><mo>(</mo><mrow><mi>n</mi><mo>&minus;</mo><mi>r</mi></mrow><mo>)</mo></mrow><mo>!</mo></mrow></mfrac></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mn>1</mn><mn>2</mn></mfrac></math></btn>" + "</tab>"
						+ "<tab name='" + Messages.getString("Derivs") + "'>"
						+ "<btn type='mathml'><math><mfrac><mrow><mo>&DifferentialD;</mo><mi>y</mi></mrow><mrow><mo>&DifferentialD;</mo><mi>x</mi></mrow></mfrac></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mrow><mo>&Delta;</mo><mi>y</mi></mrow><mrow><mo>&Delta;</mo><mi>x</mi></mrow></mfrac></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mrow><mo>&delta;</mo><mi>y</mi></mrow><mrow><mo>&delta;</mo><mi>x</mi></mrow></mfrac></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mrow><msup><mo>&part;</mo><mn>2</mn></msup><mi mathvariant='normal'>&Omega;</mi></mrow><mrow><mo>&part;</mo><msup><mi>u</mi><mn>2</mn></msup></mrow></mfrac></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mrow><msup><mo>&part;</mo><mn>2</mn></msup><mi mathvariant='normal'>&Omega;</mi></mrow><mrow><mo>&part;</mo><msup><mi>v</mi><mn>2</mn></msup></mrow></mfrac></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mrow><msup><mo>&part;</mo><mn>2</mn></msup><mi mathvariant='normal'>&Omega;</mi></mrow><mrow><mo>&part;</mo><mi>u</mi><mo>&part;</mo><mi>v</mi></mrow></mfrac></math></btn>"
						+ "<btn type='mathml'><math><munder><mi>lim</mi><mrow><mrow><mo>&delta;</mo><mi>x</mi></mrow><mo>&rarr;</mo><mn>0</mn></mrow></munder></math></btn>"
						+ "</tab>" + "<tab name='" + Messages.getString("Statistics") + "'>"
						+ "<btn type='mathml'><math><mstyle displaystyle='true'><mrow><munderover><mo>&sum;</mo><mrow><mi>i</mi><mo>=</mo><mn>1</mn></mrow><mi>n</mi></munderover><msub><mi>X</mi><mi>i</mi></msub></mrow></mstyle></math></btn>"
						+ "<btn type='mathml'><math><mstyle displaystyle='true'><mrow><munderover><mo>&sum;</mo><mrow><mi>i</mi><mo>=</mo><mn>1</mn></mrow><mi>n</mi></munderover><msubsup><mi>X</mi><mi>i</mi><mn>2</mn></msubsup></mrow></mstyle></math></btn>"
						+ "<btn type='mathml'><math><mstyle displaystyle='true'><mrow><munderover><mo>&sum;</mo><mrow><mi>i</mi><mo>=</mo><mn>1</mn></mrow><mi>n</mi></munderover><mrow><msub><mi>X</mi><mi>i</mi></msub><mo>&InvisibleTimes;</mo><msub><mi>Y</mi><mi>i</mi></msub></mrow></mrow></mstyle></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mn>1</mn><mi>n</mi></mfrac></math></btn>"
						+ "<btn type='mathml'><math><mstyle displaystyle='true'><mrow><munderover><mo>&sum;</mo><mrow><mi>i</mi><mo>=</mo><mn>1</mn></mrow><mi>n</mi></munderover><msup><mrow><mo>(</mo><mrow><msub><mi>X</mi><mi>i</mi></msub><mo>&minus;</mo><mover><mi>X</mi><mo>&macr;</mo></mover></mrow><mo>)</mo></mrow><mn>2</mn></msup></mrow></mstyle></math></btn>"
						+ "<btn type='mathml'><math><mrow><msub><mrow><mi>X</mi></mrow><mrow><mn>1</mn></mrow></msub><mo>,</mo><mo>&mldr;</mo><mo>,</mo><msub><mrow><mi>X</mi></mrow><mrow><mi>n</mi></mrow></msub></mrow></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mrow><mi>x</mi><mo>&minus;</mo><mi>&mu;</mi></mrow><mi>&sigma;</mi></mfrac></math></btn>"
						+ "</tab>" + "<tab name='" + Messages.getString("Matrices") + "'>"
						+ "<btn type='mathml'><math><mrow><mo>(</mo><mrow><mtable><mtr><mtd><msub><mi>a</mi><mn>11</mn></msub></mtd><mtd><msub><mi>a</mi><mn>12</mn></msub></mtd></mtr><mtr><mtd><msub><mi>a</mi><mn>21</mn></msub></mtd><mtd><msub><mi>a</mi><mn>22</mn></msub></mtd></mtr></mtable></mrow><mo>)</mo></mrow></math></btn>"
						+ "<btn type='mathml'><math><mrow><mo>(</mo><mrow><mtable><mtr><mtd><msub><mi>a</mi><mn>11</mn></msub></mtd><mtd><msub><mi>a</mi><mn>12</mn></msub></mtd><mtd><msub><mi>a</mi><mn>13</mn></msub></mtd></mtr><mtr><mtd><msub><mi>a</mi><mn>21</mn></msub></mtd><mtd><msub><mi>a</mi><mn>22</mn></msub></mtd><mtd><msub><mi>a</mi><mn>23</mn></msub></mtd></mtr><mtr><mtd><msub><mi>a</mi><mn>31</mn></msub></mtd><mtd><msub><mi>a</mi><mn>32</mn></msub></mtd><mtd><msub><mi>a</mi><mn>33</mn></msub></mtd></mtr></mtable></mrow><mo>)</mo></mrow></math></btn>"
						+ "<btn type='mathml'><math><mrow><mo>(</mo><mrow><mtable><mtr><mtd><msub><mi>a</mi><mn>11</mn></msub></mtd><mtd><mo>&mldr;</mo></mtd><mtd><msub><mi>a</mi><mrow><mn>1</mn><mo>&InvisibleTimes;</mo><mi>n</mi></mrow></msub></mtd></mtr><mtr><mtd><mo>&vellip;</mo></mtd><mtd><mo>&dtdot;</mo></mtd><mtd><mo>&vellip;</mo></mtd></mtr><mtr><mtd><msub><mi>a</mi><mrow><mi>m</mi><mo>&InvisibleTimes;</mo><mn>1</mn></mrow></msub></mtd><mtd><mo>&ctdot;</mo></mtd><mtd><msub><mi>a</mi><mrow><mi>m</mi><mo>&InvisibleTimes;</mo><mi>n</mi></mrow></msub></mtd></mtr></mtable></mrow><mo>)</mo></mrow></math></btn>"
						+ "<btn type='mathml'><math><mrow><mo>(</mo><mrow><mtable><mtr><mtd><mn>1</mn></mtd><mtd><mn>0</mn></mtd></mtr><mtr><mtd><mn>0</mn></mtd><mtd><mn>1</mn></mtd></mtr></mtable></mrow><mo>)</mo></mrow></math></btn>"
						+ "<btn type='mathml'><math><mrow><mo>(</mo><mrow><mtable><mtr><mtd><msub><mi>a</mi><mn>1</mn></msub></mtd><mtd><template></template></mtd><mtd><mn>0</mn></mtd></mtr><mtr><mtd><template></template></mtd><mtd><mo>&dtdot;</mo></mtd><mtd><template></template></mtd></mtr><mtr><mtd><mn>0</mn></mtd><mtd><template></template></mtd><mtd><msub><mi>a</mi><mi>n</mi></msub></mtd></mtr></mtable></mrow><mo>)</mo></mrow></math></btn>"
						+ "</tab>" + "<tab name='" + Messages.getString("Sets") + "'>"
						+ "<btn type='mathml'><math><mstyle displaystyle='true'><mrow><munderover><mo>&cup;</mo><mrow><mi>i</mi><mo>=</mo><mn>1</mn></mrow><mi>n</mi></munderover><msub><mi>X</mi><mi>i</mi></msub></mrow></mstyle></math></btn>"
						+ "<btn type='mathml'><math><mstyle displaystyle='true'><mrow><munderover><mo>&cap;</mo><mrow><mi>i</mi><mo>=</mo><mn>1</mn></mrow><mi>n</mi></munderover><msub><mi>X</mi><mi>i</mi></msub></mrow></mstyle></math></btn>"
						+ "</tab>" + "<tab name='" + Messages.getString("Trig") + "'>"
						+ "<btn type='mathml'><math><mrow><msup><mo>cos</mo><mn>-1</mn></msup><mi>&theta;</mi></mrow></math></btn>"
						+ "<btn type='mathml'><math><mrow><msup><mo>sin</mo><mn>-1</mn></msup><mi>&theta;</mi></mrow></math></btn>"
						+ "<btn type='mathml'><math><mrow><mi>arcsin</mi><mo>&ApplyFunction;</mo><mi>&theta;</mi></mrow></math></btn>"
						+ "<btn type='mathml'><math><msup><mi>e</mi><mrow><mi>&ImaginaryI;</mi><mo>&InvisibleTimes;</mo><mi>&theta;</mi></mrow></msup></math></btn>"
						+ "<btn type='mathml'><math><mfrac><mi>Opposite</mi><mi>Hypotenuse</mi></mfrac></math></btn>"
						+ "<btn type='mathml'><math><mrow><mo>(</mo><mrow><mfrac><mi>&pi;</mi><mn>2</mn></mfrac><mo>&minus;</mo><mi>&theta;</mi></mrow><mo>)</mo></mrow></math></btn>"
						+ "</tab>" + "<tab name='" + Messages.getString("Geometry") + "'>"
						+ "<btn type='mathml'><math><mover accent='true'><mrow><mi>A</mi><mi>B</mi></mrow><mo>&rarr;</mo></mover></math></btn>"
						+ "<btn type='mathml'><math><mover accent='true'><mrow><mi>A</mi><mi>B</mi></mrow><mo>&harr;</mo></mover></math></btn>"
						+ "<btn type='mathml'><math><mover accent='true'><mrow><mi>A</mi><mi>B</mi><mi>C</mi></mrow><mo stretchy='true'>&#x2322;</mo></mover></math></btn>"
						+ "<btn type='mathml'><math><mrow><mo>&xutri;</mo><mrow><mi>A</mi><mi>B</mi><mi>C</mi></mrow></mrow></math></btn>"
						+ "</tab>" + "<tab name='" + Messages.getString("Tab 8") + "'>" + "</tab>" + "<tab name='"
						+ Messages.getString("Tab 9") + "'>" + "</tab>" + "</tb>"

		);
		// The Source view toolbar, and the only entry here that uses FORMAT and REDO. The parse
		// error raised after determineCommandID names these two as reserved for Source view
		// buttons.
		dictionary.put("#sourceview_basic",
				// Default toolbar contents for Source view.
				"<tb><btn>CUT</btn><btn>COPY</btn><btn>PASTE</btn><btn>UNDO</btn><btn>REDO</btn>"
						+ "<btn>FORMAT</btn><btn cue='" + Messages.getString("Validate")
						+ "'>CHECKSYNTAX</btn><btn>HELP</btn></tb>");

		// These are the strings for built-in <incl ...> symbols.
		dictionary.put("#standard",
				"<btn>LAYOUTPALETTE</btn><sub cols='3'><incl name='#layout'/></sub>" + "<btn>ACCENTPALETTE</btn>"
						+ "<sub cols='6'><incl name='#accents'/></sub>"

						+ "<btn>FENCEPALETTE</btn><sub><incl name='#fences'/></sub>"
						+ "<btn>TRIGPALETTE</btn><sub size='w' cols='3'><incl name='#trig'/></sub>"
						+ "<btn>CALCPALETTE</btn><sub cols='3'><incl name='#calculus'/></sub>"
						+ "<btn>MATRIXPALETTE</btn><sub><incl name='#matrix'/></sub><sep/>"
						+ "<btn>ARROWPALETTE</btn><sub size='s' cols='3'><incl name='#arrows'/></sub>"
						+ "<btn>OPERATORPALETTE</btn><sub size='s'><incl name='#operators'/></sub>"
						+ "<btn>RELATIONPALETTE</btn><sub size='s'><incl name='#relations'/></sub>"
						+ "<btn>SETTHEORYPALETTE</btn><sub size='s'><incl name='#settheory'/></sub>"
						+ "<btn>LOGICPALETTE</btn><sub size='s' cols='3'><incl name='#logic'/></sub>"
						+ "<btn>LCGREEKPALETTE</btn><sub size='s'><incl name='#greek'/></sub>"
						+ "<btn>UCGREEKPALETTE</btn><sub size='s' inset='6'><incl name='#Greek'/></sub>"
						+ "<btn>INVISIBLECHARSPALETTE</btn><sub size='ws' cols='2'><incl name='#invisiblechars'/></sub>" + "");

		// A fragment with no <tb>, which getToolbarDefinition wraps in <tb>...</tb>. Compared with
		// '#standard', it uses five accent columns and appends a separator, the TOOLBOX palette,
		// CHECKSYNTAX and HELP.
		dictionary
				.put("#standard_onerow", "<btn>LAYOUTPALETTE</btn><sub cols='3'><incl name='#layout'/></sub>"
						+ "<btn>ACCENTPALETTE</btn><sub cols='5'><incl name='#accents'/></sub>"

						+ "<btn>FENCEPALETTE</btn><sub><incl name='#fences'/></sub>"
						+ "<btn>TRIGPALETTE</btn><sub size='w' cols='3'><incl name='#trig'/></sub>"
						+ "<btn>CALCPALETTE</btn><sub cols='3'><incl name='#calculus'/></sub>"
						+ "<btn>MATRIXPALETTE</btn><sub><incl name='#matrix'/></sub><sep/>"
						+ "<btn>ARROWPALETTE</btn><sub size='s' cols='3'><incl name='#arrows'/></sub>"
						+ "<btn>OPERATORPALETTE</btn><sub size='s'><incl name='#operators'/></sub>"
						+ "<btn>RELATIONPALETTE</btn><sub size='s'><incl name='#relations'/></sub>"
						+ "<btn>SETTHEORYPALETTE</btn><sub size='s'><incl name='#settheory'/></sub>"
						+ "<btn>LOGICPALETTE</btn><sub size='s' cols='3'><incl name='#logic'/></sub>"
						+ "<btn>LCGREEKPALETTE</btn><sub size='s'><incl name='#greek'/></sub>"
						+ "<btn>UCGREEKPALETTE</btn><sub size='s' inset='6'><incl name='#Greek'/></sub>"
						+ "<btn>INVISIBLECHARSPALETTE</btn><sub size='ws' cols='2'><incl name='#invisiblechars'/></sub>"

						+ "<sep/><btn>TOOLBOX</btn><sub cols='3'><incl name='#toolbox'/></sub><btn>CHECKSYNTAX</btn><btn>HELP</btn>");
		// Same as '#standard_onerow' without HELP. getToolbarDefinition does not list this key, so
		// it returns this text without a <tb> wrapper.
		dictionary.put("#standard_nohelp_onerow", "<btn>LAYOUTPALETTE</btn><sub cols='3'><incl name='#layout'/></sub>"
				+ "<btn>ACCENTPALETTE</btn><sub cols='5'><incl name='#accents'/></sub>"

				+ "<btn>FENCEPALETTE</btn><sub><incl name='#fences'/></sub>"
				+ "<btn>TRIGPALETTE</btn><sub size='w' cols='3'><incl name='#trig'/></sub>"
				+ "<btn>CALCPALETTE</btn><sub cols='3'><incl name='#calculus'/></sub>"
				+ "<btn>MATRIXPALETTE</btn><sub><incl name='#matrix'/></sub><sep/>"
				+ "<btn>ARROWPALETTE</btn><sub size='s' cols='3'><incl name='#arrows'/></sub>"
				+ "<btn>OPERATORPALETTE</btn><sub size='s'><incl name='#operators'/></sub>"
				+ "<btn>RELATIONPALETTE</btn><sub size='s'><incl name='#relations'/></sub>"
				+ "<btn>SETTHEORYPALETTE</btn><sub size='s'><incl name='#settheory'/></sub>"
				+ "<btn>LOGICPALETTE</btn><sub size='s' cols='3'><incl name='#logic'/></sub>"
				+ "<btn>LCGREEKPALETTE</btn><sub size='s'><incl name='#greek'/></sub>"
				+ "<btn>UCGREEKPALETTE</btn><sub size='s' inset='6'><incl name='#Greek'/></sub>"
				+ "<btn>INVISIBLECHARSPALETTE</btn><sub size='ws' cols='2'><incl name='#invisiblechars'/></sub>"

				+ "<sep/><btn>TOOLBOX</btn><sub cols='3'><incl name='#toolbox'/></sub><btn>CHECKSYNTAX</btn>");
		// A short fragment: five direct template buttons, a separator, then three small palettes
		// whose buttons come from other fragments through <incl>.
		dictionary.put("#basic",
				"<btn>FRAC</btn><btn>SQRT</btn><btn>SUB</btn><btn>SUP</btn>"
						+ "<btn>SUBSUP</btn><sep/>" + "<btn>SYMBOLPALETTE</btn><sub size='s'><incl name='#mixedsym'/></sub>"
						+ "<btn>RELATIONPALETTE</btn><sub cols='2' size='s'><incl name='#basicrelns'/></sub>"
						+ "<btn>OPERATORPALETTE</btn><sub cols='3' size='s'><incl name='#basicops'/></sub>" + "");
		dictionary.put("#basic_onerow",
				"<btn>FRAC</btn><btn>SQRT</btn><btn>SUB</btn><btn>SUP</btn>"
						+ "<btn>SUBSUP</btn><sep/>" + "<btn>SYMBOLPALETTE</btn><sub size='s'><incl name='#mixedsym'/></sub>"
						+ "<btn>RELATIONPALETTE</btn><sub cols='2' size='s'><incl name='#basicrelns'/></sub>"
						+ "<btn>OPERATORPALETTE</btn><sub cols='3' size='s'><incl name='#basicops'/></sub>"
						+ "<sep/><btn>TOOLBOX</btn><sub cols='3' size='s'><incl name='#toolbox'/></sub><btn>HELP</btn>");
		dictionary.put("#extrasymbols", "<btn>LAYOUTPALETTE</btn><sub cols='3'><incl name='#layout'/></sub>"
				+ "<btn>ACCENTPALETTE</btn><sub cols='6'><incl name='#accents'/></sub>"

				+ "<btn>FENCEPALETTE</btn><sub><incl name='#fences'/></sub><sep/>"
				+ "<btn>DOTPALETTE</btn><sub><incl name='#dots'/></sub>"
				+ "<btn>VARIANTPALETTE</btn><sub><incl name='#variants'/></sub>"
				+ "<btn>EXARRPALETTE</btn><sub><incl name='#exarr'/></sub>"
				+ "<btn>EQUIVPALETTE</btn><sub cols='5'><incl name='#equiv'/></sub>"
				+ "<btn>EXRELPALETTE</btn><sub><incl name='#exrel'/></sub>"
				+ "<btn>EXOPPALETTE</btn><sub cols='3'><incl name='#exop'/></sub>"

				+ "<btn>TRIANGLEPALETTE</btn><sub><incl name='#triangles'/></sub>"
				+ "<btn>BOXPALETTE</btn><sub><incl name='#boxes'/></sub>"
				+ "<btn>DASHPALETTE</btn><sub><incl name='#dashes'/></sub><sep/>");
		dictionary.put("#extrasymbols_onerow", "<btn>LAYOUTPALETTE</btn><sub cols='3'><incl name='#layout'/></sub>"
				+ "<btn>ACCENTPALETTE</btn><sub cols='5'><incl name='#accents'/></sub>"

				+ "<btn>FENCEPALETTE</btn><sub><incl name='#fences'/></sub><sep/>"
				+ "<btn>DOTPALETTE</btn><sub><incl name='#dots'/></sub>"
				+ "<btn>VARIANTPALETTE</btn><sub><incl name='#variants'/></sub>"
				+ "<btn>EXARRPALETTE</btn><sub><incl name='#exarr'/></sub>"
				+ "<btn>EQUIVPALETTE</btn><sub cols='5'><incl name='#equiv'/></sub>"
				+ "<btn>EXRELPALETTE</btn><sub><incl name='#exrel'/></sub>"
				+ "<btn>EXOPPALETTE</btn><sub cols='3'><incl name='#exop'/></sub>"

				+ "<btn>TRIANGLEPALETTE</btn><sub><incl name='#triangles'/></sub>"
				+ "<btn>BOXPALETTE</btn><sub><incl name='#boxes'/></sub>"
				+ "<btn>DASHPALETTE</btn><sub><incl name='#dashes'/></sub><sep/>"

				+ "<btn>TOOLBOX</btn><sub cols='3'><incl name='#toolbox'/></sub><btn>CHECKSYNTAX</btn><btn>HELP</btn>");
		// getToolbarDefinition wraps this fragment in <tb size='s'>, so its direct buttons take
		// the small size, and computeToolbarWidth counts each one at 28 pixels. No <sub> follows
		// its LCGREEKPALETTE button, so no child buttons are created for it.
		dictionary.put("#websafe",
				"<btn>FRAC</btn><btn>SQRT</btn><btn>ROOT</btn>" + "<btn>SUB</btn><btn>SUP</btn>"
						+ "<btn>SUM</btn><btn>PROD</btn>" + "<btn>DEFINT</btn><btn>MATRIX2X2</btn>"
						+ "<btn>PARENS</btn><sep/>" + "<btn>LCGREEKPALETTE</btn>" + "");
		dictionary.put("#websafe_onerow", "<btn>FRAC</btn><btn>SQRT</btn><btn>ROOT</btn>"
				+ "<btn>SUB</btn><btn>SUP</btn>" + "<btn>SUM</btn><btn>PROD</btn>"
				+ "<btn>DEFINT</btn><btn>MATRIX2X2</btn>" + "<btn>PARENS</btn><sep/>"
				+ "<btn>CUT</btn><btn>COPY</btn><btn>PASTE</btn><btn>UNDO</btn>" + "<btn>BIGGER</btn><btn>SMALLER</btn>"
				+ "<sep/>" + "<btn>LCGREEKPALETTE</btn><btn>HELP</btn>");
		// Most entries from here on are plain button lists pulled in through <incl>. Button
		// contents that do not start with <math are passed to setLabel as written.
		dictionary.put("#dots", "<btn>hellip</btn><btn>vellip</btn><btn>ctdot</btn>"
				+ "<btn>dtdot</btn><btn>bull</btn><btn>there4</btn>" + "<btn>becaus</btn><btn>sdot</btn>" + "");
		dictionary.put("#variants", "<btn>imath</btn><btn>jmath</btn>" + "<btn>epsiv</btn><btn>sigmav</btn>"
				+ "<btn>thetav</btn><btn>phi</btn>" + "<btn>piv</btn><btn>Gammad</btn>"
				+ "<btn>kappav</btn><btn>rhov</btn>" + "<btn>plankv</btn><btn>image</btn>"
				+ "<btn>real</btn><btn>ell</btn>" + "<btn>weierp</btn><btn>aleph</btn>" + "");
		dictionary.put("#exarr", "<btn>harrw</btn><btn>zigrarr</btn>"
				+ "<btn>nlArr</btn><btn>nhArr</btn><btn>nrArr</btn>" + "<btn>uArr</btn><btn>dArr</btn><btn>vArr</btn>" + "");
		dictionary.put("#equiv",
				"<btn>simeq</btn><btn>nsimeq</btn><btn>simne</btn>"
						+ "<btn>asymp</btn><btn>NotCupCap</btn><btn>cire</btn>" + "<btn>wedgeq</btn><btn>veeeq</btn>"
						+ "<btn>trie</btn><btn>equest</btn>" + "");
		dictionary.put("#exrel",
				"<btn>nlE</btn><btn>ngE</btn><btn>ltdot</btn><btn>gtdot</btn>" + "<btn>Lt</btn><btn>Gt</btn>"
						+ "<btn>Ll</btn><btn>Gg</btn>" + "<btn>pr</btn><btn>sc</btn>"
						+ "<btn>npr</btn><btn>nsc</btn>" + "<btn>npre</btn><btn>nsce</btn>"
						+ "<btn>pre</btn><btn>sce</btn>" + "");
		dictionary.put("#exop", "<btn>prop</btn><btn>nmid</btn>" + "<btn>wreath</btn><btn>fork</btn>"
				+ "<btn>mumap</btn><btn>plusdo</btn>" + "<btn>flat</btn><btn>natur</btn><btn>sharp</btn>" + "");
		dictionary.put("#triangles",
				"<btn>ltrie</btn><btn>rtrie</btn><btn>ltimes</btn>" + "<btn>rtimes</btn>"
						+ "<btn>nltri</btn><btn>nrtri</btn>" + "<btn>nltrie</btn><btn>nrtrie</btn>"
						+ "<btn>utrif</btn><btn>utri</btn><btn>rtrif</btn><btn>rtri</btn>"
						+ "<btn>dtrif</btn><btn>dtri</btn><btn>ltrif</btn><btn>ltri</btn>" + "");
		dictionary.put("#boxes",
				"<btn>squ</btn><btn>squf</btn>" + "<btn>plusb</btn><btn>minusb</btn>"
						+ "<btn>timesb</btn><btn>sdotb</btn>" + "<btn>oplus</btn><btn>ominus</btn>"
						+ "<btn>otimes</btn><btn>osol</btn>" + "<btn>odot</btn><btn>bull</btn>" + "");
		dictionary.put("#dashes",
				"<btn>vdash</btn><btn>dashv</btn><btn>top</btn><btn>bottom</btn>" + "<btn>nvdash</btn><btn>lthree</btn>"
						+ "<btn>rthree</btn><btn>vDash</btn>" + "<btn>Vdash</btn><btn>nvDash</btn>"
						+ "<btn>nVdash</btn><btn>nVDash</btn>" + "<btn>ulcorn</btn><btn>urcorn</btn>"
						+ "<btn>dlcorn</btn><btn>drcorn</btn>" + "");

		// The omicron button's contents are a '#x' character reference instead of a name, with a
		// localized cue. The sigma button also carries type='mi', which parseBtn passes to
		// setType.
		dictionary.put("#greek",
				"<btn>alpha</btn><btn>beta</btn><btn>gamma</btn>"
						+ "<btn>delta</btn><btn>epsi</btn><btn>zeta</btn>" + "<btn>eta</btn><btn>theta</btn><btn>iota</btn>"
						+ "<btn>kappa</btn><btn>lambda</btn><btn>mu</btn>" + "<btn>nu</btn><btn>xi</btn><btn cue='"
						+ Messages.getString("greek small letter omicron") + "'>#x03bf</btn><btn>pi</btn>"
						+ "<btn>rho</btn><btn type='mi'>sigma</btn><btn>tau</btn><btn>upsilon</btn>"
						+ "<btn>phiv</btn><btn>chi</btn><btn>psi</btn><btn>omega</btn>" + "");
		dictionary.put("#Greek",
				"<btn>Gamma</btn><btn>Delta</btn><btn>Theta</btn><btn>Lambda</btn>"
						+ "<btn>Xi</btn><btn>Pi</btn><btn>amalg</btn><btn>Sigma</btn>" + "<btn>Upsilon</btn><btn>Phi</btn>"
						+ "<btn>Psi</btn><btn>Omega</btn>" + "");
		dictionary.put("#arrows",
				"<btn>rarr</btn><btn>larr</btn><btn>rArr</btn><btn>lArr</btn><btn>uarr</btn>"
						+ "<btn>darr</btn><btn>harr</btn><btn>hArr</btn><btn>varr</btn><btn>searr</btn>"
						+ "<btn>swarr</btn><btn>nwarr</btn><btn>nearr</btn><btn>rarrhk</btn><btn>larrhk</btn>"
						+ "<btn>map</btn><btn>rharu</btn><btn>lharu</btn>" + "");
		dictionary.put("#mixedsym",
				"<btn>alpha</btn><btn>gamma</btn><btn>epsi</btn>" + "<btn>pi</btn><btn>phi</btn><btn>theta</btn>"
						+ "<btn>emptyset</btn><btn>infin</btn>" + "");
		dictionary.put("#operators",
				"<btn>plus</btn><btn>minus</btn><btn>times</btn><btn>divide</btn>"
						+ "<btn>sdot</btn><btn>plusmn</btn>" + "<btn>oplus</btn><btn>otimes</btn>"
						+ "<btn>par</btn><btn>npar</btn>" + "<btn>compfn</btn><btn>perp</btn>" + "");
		dictionary.put("#basicops",
				"<btn>plus</btn><btn>minus</btn><btn>times</btn>" + "<btn>divide</btn><btn>plusmn</btn>"
						+ "<btn>compfn</btn>" + "");
		dictionary.put("#relations",
				"<btn>lt</btn><btn>gt</btn><btn>le</btn><btn>ge</btn>" + "<btn>nlt</btn><btn>ngt</btn>"
						+ "<btn>nle</btn><btn>nge</btn>" + "<btn>lne</btn><btn>gne</btn>"
						+ "<btn>equals</btn><btn>equiv</btn><btn>cong</btn>" + "<btn>ap</btn><btn>sim</btn>"
						+ "<btn>ne</btn><btn>nequiv</btn>" + "<btn>ncong</btn><btn>nap</btn><btn>nsim</btn>" + "");
		dictionary.put("#basicrelns",
				"<btn>lt</btn><btn>gt</btn><btn>le</btn><btn>ge</btn>" + "<btn>nlt</btn><btn>ngt</btn>" + "");
		dictionary
				.put("#mixedops",
						"<btn>plus</btn><btn>minus</btn><btn>times</btn><btn>divide</btn>"
								+ "<btn>lt</btn><btn>gt</btn><btn>leq</btn><btn>geq</btn>" + "<btn>cup</btn><btn>cap</btn>"
								+ "<btn>in</btn><btn>subset</btn>"
								+ "<btn>compfn</btn><btn>plusmn</btn><btn>perp</btn><btn>ABSBARS</btn>" + "");
		dictionary.put("#settheory",
				"<btn>cup</btn><btn>cap</btn><btn>sub</btn><btn>sube</btn>" + "<btn>nsub</btn><btn>nsube</btn>"
						+ "<btn>isin</btn><btn>notin</btn>" + "<btn>nsupe</btn><btn>nsup</btn>" + "<btn>setmn</btn>"
						+ "<btn>ssetmn</btn><btn>empty</btn><btn>Zopf</btn>" + "<btn>Ropf</btn><btn>Copf</btn>" + "");
		dictionary.put("#logic",
				"<btn>forall</btn><btn>exist</btn><btn>nexists</btn><btn>not</btn>" + "<btn>or</btn><btn>and</btn>" + "");
		dictionary.put("#toolbox",
				"<btn>CUT</btn><btn>COPY</btn><btn>PASTE</btn><btn>UNDO</btn><btn>BIGGER</btn><btn>SMALLER</btn>"
						+ "<btn>BOLD</btn><btn>ITALIC</btn>" + "");
		dictionary.put("#fences", "<btn>PARENS</btn><btn>BRACKETS</btn><btn>BRACES</btn><btn>ANGLES</btn>"
				+ "<btn>ABSBARS</btn><btn>CEILS</btn><btn>FLOORS</btn><btn>NORMBARS</btn>" + "");
		dictionary.put("#accents",
				"<btn>BAR</btn><btn>CUB</btn><btn>RAY</btn><btn>VEC</btn>" + "<btn>LINE</btn><btn>PRIME</btn>"
						+ "<btn>UBAR</btn><btn>CLB</btn>" + "<btn>DOT</btn><btn>DDOT</btn>" + "<btn>TILDE</btn><btn>HAT</btn>"
						+ "");
		// Mixes command names with three symbol buttons whose cues are localized strings.
		dictionary
				.put("#trig",
						"<btn>SIN</btn><btn>COS</btn><btn>TAN</btn><btn>SEC</btn><btn>CSC</btn><btn>COT</btn><btn>ARCSIN</btn><btn>ARCCOS</btn><btn>ARCTAN</btn><btn cue='"
								+ Messages.getString("Angle") + "'>ang</btn>" + "<btn cue='" + Messages.getString("Measured angle")
								+ "'>angmsd</btn>" + "<btn cue='" + Messages.getString("Spherical angle") + "'>angsph</btn>");
		dictionary.put("#matrix", "<btn>MATRIX1X2</btn><btn>MATRIX2X1</btn>"
				+ "<btn>MATRIX2X2</btn><btn>MATRIX3X3</btn>" + "");
		dictionary.put("#calculus", "<btn>LIMIT</btn><btn>DDX</btn><btn>DELDELX</btn>"
				+ "<btn>INDEFINT</btn><btn>DEFINT</btn>"
				+ "<btn>SUM</btn><btn>LOWSUM</btn><btn>PROD</btn><btn>LOWPROD</btn>" + "<btn>DIV</btn><btn>GRAD</btn><btn>CURL</btn>"
				+ "<btn cue='" + Messages.getString("Contour integral") + "'>conint</btn>" + "<btn cue='"
				+ Messages.getString("Double integral") + "'>Int</btn>" + "<btn cue='"
				+ Messages.getString("Triple integral") + "'>tint</btn>" + "<btn cue='"
				+ Messages.getString("Differential") + "'>DifferentialD</btn>" + "<btn cue='"
				+ Messages.getString("Partial differential") + "'>part</btn>" + "<btn cue='"
				+ Messages.getString("Infinity") + "'>infin</btn>");

		dictionary.put("#intcalc",
				"<btn>INDEFINT</btn><btn>DEFINT</btn>" + "<btn>SUM</btn><btn>LOWSUM</btn><btn>PROD</btn><btn>LOWPROD</btn>"
						+ "");
		dictionary.put("#diffcalc", "<btn>DDX</btn><btn>DELDELX</btn>" + "<btn>LIMIT</btn><btn>PRIME</btn>"
				+ "<btn>DOT</btn><btn>DDOT</btn>" + "");
		dictionary.put("#veccalc", "<btn>VEC</btn><btn>times</btn>" + "<btn>sdot</btn><btn>DIV</btn>"
				+ "<btn>GRAD</btn><btn>CURL</btn>" + "");
		// Three long-division buttons hold MathML directly. The first two pair a display form,
		// built with &template; placeholders, with an <insertas> element. The parser collects the
		// <insertas> contents separately and uses them as the inserted MathML instead of the
		// display. The third button has no <insertas>, so its displayed sample is also what gets
		// inserted.
		dictionary.put("#layout",
				"<btn>SUB</btn><btn>SUP</btn>" + "<btn>SUBSUP</btn>" + "<btn>PRESUB</btn><btn>PRESUP</btn>"
						+ "<btn>PRESUBSUP</btn>" + "<btn>UNDER</btn><btn>OVER</btn>"
						+ "<btn>UNDEROVER</btn><btn>FRAC</btn>" + "<btn>SQRT</btn><btn>ROOT</btn><btn cue='"
						+ Messages.getString("Long division 1")
						+ "'><math><mi>&template;</mi><menclose notation='longdiv'><mi>&template;</mi></menclose></math><insertas><math><template/><menclose notation='longdiv'><template/></menclose></math></insertas></btn>"
						+ "<btn cue='"
						+ Messages.getString("Long division 2")
						+ "'><math><mrow><mi>&template;</mi><mtable groupalign='{right}' align='baseline 2' rowspacing='0.0ex'><mtr><mtd><maligngroup/><mrow><mi>&shorttemplate;</mi></mrow><malignmark/></mtd></mtr><mtr><mtd><maligngroup/><menclose notation='longdiv'><mrow><mi>&template;</mi></mrow><malignmark/></menclose></mtd></mtr></mtable></mrow></math><insertas><math><mrow><template/><mtable groupalign='{right}' align='baseline 2' rowspacing='0.0ex'><mtr><mtd><maligngroup/><mrow><template/></mrow><malignmark/></mtd></mtr><mtr><mtd><maligngroup/><menclose notation='longdiv'><mrow><template/></mrow><malignmark/></menclose></mtd></mtr></mtable></mrow></math></insertas></btn>"
						+ "<btn cue='"
						+ Messages.getString("Long division 3")
						+ "'><math><mrow><mn>123</mn><mtable columnalign='right' align='baseline 2' rowspacing='0.0ex'><mtr><mtd><mrow><mn>123</mn></mrow></mtd></mtr><mtr><mtd><menclose notation='longdiv'><mrow><mn>12345</mn></mrow></menclose></mtd></mtr><mtr><mtd><munder><mrow><mn>123</mn></mrow><mo>&UnderBar;</mo></munder><mphantom><mn>45</mn></mphantom></mtd></mtr><mtr><mtd><mrow><mn>123</mn></mrow></mtd></mtr></mtable></mrow></math></btn>"
						+ "<btn>MAKEMROW</btn><btn>MAKEMSTYLE</btn><btn>MAKEMTEXT</btn>");
		dictionary.put("#invisiblechars",
				"<btn>THINSPACE</btn><btn>THINNEGSPACE</btn>" + "<btn>INVISIBLETIMES</btn><btn>APPLYFUNCTION</btn>" + "");
		dictionary.put("#combiningCommon",
				"<btn>SHORTSLASH</btn><btn>LONGSLASH</btn>" + "<btn>SHORTVLINE</btn><btn>LONGVLINE</btn>"
						+ "<btn>SHORTSTROKE</btn><btn>LONGSTROKE</btn>" + "<btn>REVERSESLASH</btn><btn>DOUBLEVLINE</btn>" + "");
		// Most buttons here carry a '#x' character reference with a localized cue. The <math>
		// buttons near the end display a plain letter, but their <insertas> part inserts an <mi>
		// holding a different character reference.
		dictionary.put("#combiningOther",
				"<btn cue='"
						+ Messages.getString("Combining grave accent")
						+ "'>#x0300</btn><btn cue='"
						+ Messages.getString("Combining acute accent")
						+ "'>#x0301</btn><btn cue='"
						+ Messages.getString("Combining tilde") + "'>#x0303</btn><btn cue='"
						+ Messages.getString("Combining breve") + "'>#x0306</btn>" + "<btn cue='"
						+ Messages.getString("Combining hook above") + "'>#x0309</btn>" + "<btn cue='"
						+ Messages.getString("Combining ring above") + "'>#x030A</btn>" + "<btn cue='"
						+ Messages.getString("Combining double acute accent") + "'>#x030B</btn>" + "<btn cue='"
						+ Messages.getString("Combining caron") + "'>#x030C</btn>" + "<btn cue='"
						+ Messages.getString("Combining vertical line above") + "'>#x030D</btn>" + "<btn cue='"
						+ Messages.getString("Combining double vertical line above") + "'>#x030E</btn>" + "<btn cue='"
						+ Messages.getString("Combining double grave accent") + "'>#x030F</btn>" + "<btn cue='"
						+ Messages.getString("Combining candrabindu") + "'>#x0310</btn>" + "<btn cue='"
						+ Messages.getString("Combining inverted breve") + "'>#x0311</btn>" + "<btn cue='"
						+ Messages.getString("Combining turned comma above") + "'>#x0312</btn>" + "<btn cue='"
						+ Messages.getString("Combining comma above") + "'>#x0313</btn>" + "<btn cue='"
						+ Messages.getString("Combining reversed comma above") + "'>#x0314</btn>" + "<btn cue='"
						+ Messages.getString("Combining grave accent below") + "'>#x0316</btn>" + "<btn cue='"
						+ Messages.getString("Combining acute accent below") + "'>#x0317</btn>" + "<btn cue='"
						+ Messages.getString("Combining left tack below") + "'>#x0318</btn>" + "<btn cue='"
						+ Messages.getString("Combining right tack below") + "'>#x0319</btn>" + "<btn cue='"
						+ Messages.getString("Combining left angle above") + "'>#x031A</btn>" + "<btn cue='"
						+ Messages.getString("Combining left half ring below") + "'>#x031C</btn>" + "<btn cue='"
						+ Messages.getString("Combining up tack below") + "'>#x031D</btn>" + "<btn cue='"
						+ Messages.getString("Combining down tack below") + "'>#x031E</btn>" + "<btn cue='"
						+ Messages.getString("Combining plus sign below") + "'>#x031F</btn>" + "<btn cue='"
						+ Messages.getString("Combining minus sign below") + "'>#x0320</btn>" + "<btn cue='"
						+ Messages.getString("Combining palatalized hook below") + "'>#x0321</btn>" + "<btn cue='"
						+ Messages.getString("Combining retroflex hook below") + "'>#x0322</btn>" + "<btn cue='"
						+ Messages.getString("Combining dot below") + "'>#x0323</btn>" + "<btn cue='"
						+ Messages.getString("Combining diaeresis below") + "'>#x0324</btn>" + "<btn cue='"
						+ Messages.getString("Combining ring below") + "'>#x0325</btn>" + "<btn cue='"
						+ Messages.getString("Combining comma below") + "'>#x0326</btn>" + "<btn cue='"
						+ Messages.getString("Combining cedilla") + "'>#x0327</btn>" + "<btn cue='"
						+ Messages.getString("Combining ogonek") + "'>#x0328</btn>" + "<btn cue='"
						+ Messages.getString("Combining vertical line below") + "'>#x0329</btn>" + "<btn cue='"
						+ Messages.getString("Combining bridge below") + "'>#x032A</btn>" + "<btn cue='"
						+ Messages.getString("Combining inverted double arch below") + "'>#x032B</btn>" + "<btn cue='"
						+ Messages.getString("Combining caron below") + "'>#x032C</btn>" + "<btn cue='"
						+ Messages.getString("Combining circumflex accent below") + "'>#x032D</btn>" + "<btn cue='"
						+ Messages.getString("Combining breve below") + "'>#x032E</btn>" + "<btn cue='"
						+ Messages.getString("Combining inverted breve below") + "'>#x032F</btn>" + "<btn cue='"
						+ Messages.getString("Combining tilde below") + "'>#x0330</btn>" + "<btn cue='"
						+ Messages.getString("Combining macron below") + "'>#x0331</btn>" + "<btn cue='"
						+ Messages.getString("Combining low line") + "'>#x0332</btn>" + "<btn cue='"
						+ Messages.getString("Combining double low line") + "'>#x0333</btn>" + "<btn cue='"
						+ Messages.getString("Combining tilde overlay") + "'>#x0334</btn>" + "<btn cue='"
						+ Messages.getString("Combining right half ring below") + "'>#x0339</btn>" + "<btn cue='"
						+ Messages.getString("Combining inverted bridge below") + "'>#x033A</btn>" + "<btn cue='"
						+ Messages.getString("Combining square below") + "'>#x033B</btn>" + "<btn cue='"
						+ Messages.getString("Combining seagull below") + "'>#x033C</btn>" + "<btn cue='"
						+ Messages.getString("Combining x above") + "'>#x033D</btn>" + "<btn cue='"
						+ Messages.getString("Combining vertical tilde") + "'>#x033E</btn>" + "<btn cue='"
						+ Messages.getString("Combining double overline") + "'>#x033F</btn>" + "<btn cue='"
						+ Messages.getString("Combining grave tone mark") + "'>#x0340</btn>" + "<btn cue='"
						+ Messages.getString("Combining acute tone mark") + "'>#x0341</btn>" + "<btn cue='"
						+ Messages.getString("Combining greek koronis") + "'>#x0343</btn>" + "<btn cue='"
						+ Messages.getString("Combining greek dialytika tonos") + "'>#x0344</btn>" + "<btn cue='"
						+ Messages.getString("Combining greek ypogegrammeni") + "'>#x0345</btn>" + "<btn cue='"
						+ Messages.getString("Combining bridge above") + "'>#x0346</btn>" + "<btn cue='"
						+ Messages.getString("Combining equals sign below") + "'>#x0347</btn>" + "<btn cue='"
						+ Messages.getString("Combining double vertical line below") + "'>#x0348</btn>" + "<btn cue='"
						+ Messages.getString("Combining left angle below") + "'>#x0349</btn>" + "<btn cue='"
						+ Messages.getString("Combining not tilde above") + "'>#x034A</btn>" + "<btn cue='"
						+ Messages.getString("Combining homothetic above") + "'>#x034B</btn>" + "<btn cue='"
						+ Messages.getString("Combining almost equal to above") + "'>#x034C</btn>" + "<btn cue='"
						+ Messages.getString("Combining left right arrow below") + "'>#x034D</btn>" + "<btn cue='"
						+ Messages.getString("Combining upwards arrow below") + "'>#x034E</btn>" + "<btn cue='"
						+ Messages.getString("Combining right arrowhead above") + "'>#x0350</btn>" + "<btn cue='"
						+ Messages.getString("Combining left half ring above") + "'>#x0351</btn>" + "<btn cue='"
						+ Messages.getString("Combining x below") + "'>#x0353</btn>" + "<btn cue='"
						+ Messages.getString("Combining left arrowhead below") + "'>#x0354</btn>" + "<btn cue='"
						+ Messages.getString("Combining right arrowhead below") + "'>#x0355</btn>" + "<btn cue='"
						+ Messages.getString("Combining right half ring above") + "'>#x0357</btn>" + "<btn cue='"
						+ Messages.getString("Combining double tilde") + "'>#x0360</btn>" + "<btn cue='"
						+ Messages.getString("Combining double inverted breve") + "'>#x0361</btn>" + "<btn cue='"
						+ Messages.getString("Combining double rightwards arrow below") + "'>#x0362</btn>" + "<btn cue='"
						+ Messages.getString("Combining latin small letter a")
						+ "'><math><mi mathvariant=\"normal\">a</mi></math><insertas><math><mi>&#x0363;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter e")
						+ "'><math><mi mathvariant=\"normal\">e</mi></math><insertas><math><mi>&#x0364;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter i")
						+ "'><math><mi mathvariant=\"normal\">i</mi></math><insertas><math><mi>&#x0365;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter o")
						+ "'><math><mi mathvariant=\"normal\">o</mi></math><insertas><math><mi>&#x0366;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter u")
						+ "'><math><mi mathvariant=\"normal\">u</mi></math><insertas><math><mi>&#x0367;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter c")
						+ "'><math><mi mathvariant=\"normal\">c</mi></math><insertas><math><mi>&#x0368;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter d")
						+ "'><math><mi mathvariant=\"normal\">d</mi></math><insertas><math><mi>&#x0369;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter h")
						+ "'><math><mi mathvariant=\"normal\">h</mi></math><insertas><math><mi>&#x036A;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter m")
						+ "'><math><mi mathvariant=\"normal\">m</mi></math><insertas><math><mi>&#x036B;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter r")
						+ "'><math><mi mathvariant=\"normal\">r</mi></math><insertas><math><mi>&#x036C;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter t")
						+ "'><math><mi mathvariant=\"normal\">t</mi></math><insertas><math><mi>&#x036D;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter v")
						+ "'><math><mi mathvariant=\"normal\">v</mi></math><insertas><math><mi>&#x036E;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining latin small letter x")
						+ "'><math><mi mathvariant=\"normal\">x</mi></math><insertas><math><mi>&#x036F;</mi></math></insertas></btn>"
						+ "<btn cue='" + Messages.getString("Combining left harpoon above") + "'>#x20D0</btn>" + "<btn cue='"
						+ Messages.getString("Combining anticlockwise arrow above") + "'>#x20D4</btn>" + "<btn cue='"
						+ Messages.getString("Combining clockwise arrow above") + "'>#x20D5</btn>" + "<btn cue='"
						+ Messages.getString("Combining left arrow above") + "'>#x20D6</btn>" + "<btn cue='"
						+ Messages.getString("Combining ring overlay") + "'>#x20D8</btn>" + "<btn cue='"
						+ Messages.getString("Combining clockwise ring overlay") + "'>#x20D9</btn>" + "<btn cue='"
						+ Messages.getString("Combining anticlockwise ring overlay") + "'>#x20DA</btn>" + "<btn cue='"
						+ Messages.getString("Combining three dots above") + "'>#x20DB</btn>" + "<btn cue='"
						+ Messages.getString("Combining four dots above") + "'>#x20DC</btn>" + "<btn cue='"
						+ Messages.getString("Combining enclosing circle") + "'>#x20DD</btn>" + "<btn cue='"
						+ Messages.getString("Combining enclosing square") + "'>#x20DE</btn>" + "<btn cue='"
						+ Messages.getString("Combining enclosing diamond") + "'>#x20DF</btn>" + "<btn cue='"
						+ Messages.getString("Combining enclosing circle backslash") + "'>#x20E0</btn>" + "<btn cue='"
						+ Messages.getString("Combining enclosing screen") + "'>#x20E2</btn>" + "<btn cue='"
						+ Messages.getString("Combining enclosing keycap") + "'>#x20E3</btn>" + "<btn cue='"
						+ Messages.getString("Combining enclosing upward pointing triangle") + "'>#x20E4</btn>" + "<btn cue='"
						+ Messages.getString("Combining annuity symbol") + "'>#x20E7</btn>" + "<btn cue='"
						+ Messages.getString("Combining triple underdot") + "'>#x20E8</btn>" + "<btn cue='"
						+ Messages.getString("Combining wide bridge above") + "'>#x20E9</btn>" + "<btn cue='"
						+ Messages.getString("Combining leftwards arrow overlay") + "'>#x20EA</btn>" + "");
	} // static

	/**
	 * Reports whether the key exists. If it does, getToolbarDefinition returns non-null text for
	 * it.
	 */
	public static boolean hasDictionaryEntry(String key) {
		return dictionary.containsKey(key);
	}

	/**
	 * Looks the key up, then wraps it if needed. The six fragment keys listed below get
	 * <tb>...</tb>, and the two websafe keys get <tb size='s'> so their buttons are small. Every
	 * other key, complete toolbars included, is returned as stored. An unknown key returns null.
	 * For example, '#basic' returns '<tb><btn>FRAC</btn>...</tb>'.
	 */
	public static String getToolbarDefinition(String key) {
		String configString = dictionary.get(key);
		if (key.equals("#standard") || key.equals("#standard_onerow") || key.equals("#basic")
				|| key.equals("#basic_onerow") || key.equals("#extrasymbols") || key.equals("#extrasymbols_onerow")) {
			// All keys in this list exist in the table, so the wrap never concatenates a null
			// value.
			configString = "<tb>" + configString + "</tb>";
		} else if (key.equals("#websafe") || key.equals("#websafe_onerow")) {
			configString = "<tb size='s'>" + configString + "</tb>";
		}
		return configString;
	}

	/**
	 * Estimates a bar's width in pixels from its markup without building it. Each <btn> on the bar
	 * adds the button width for the <tb> size, each <sep/> adds 4, and 2 is added at the end;
	 * buttons inside a <sub> palette are skipped. Example: "<tb
	 * size='s'><btn>FRAC</btn><btn>SQRT</btn><sep/></tb>" gives 28 + 28 + 4 + 2 = 62.
	 */
	public int computeToolbarWidth(String tbcfg) {
		// Includes are expanded first so that buttons coming from fragments are counted too.
		tbcfg = expandAllIncludes(tbcfg);
		// Splitting on '<' and '>' yields tag bodies and text in turn, e.g. 'btn', 'FRAC', '/btn'.
		// Attributes stay inside their tag token, as in "sub cols='3'".
		StringTokenizer tok = new StringTokenizer(tbcfg, "<>");

		int width = 0;
		// Only a <tb> size of s, w or ws changes this value. Any other size, or none, keeps 40 for
		// every counted button.
		int btnWidth = 40; // default button width
		String tt;
		// The previous token, used to tell a palette start tag apart from button text that happens
		// to start with 'sub'.
		String prev = "";
		// ignore stays true while any <sub> is open. subDepth counts nested palettes, so closing
		// an inner palette does not resume counting.
		boolean ignore = false;
		int subDepth = 0;

		try {

			while (tok.hasMoreTokens()) {
				tt = tok.nextToken();

				// Only the first '=' in the <tb> token is examined, so size is honoured only when
				// it is the tag's first attribute; the text before that '=' must end with 'size'.
				if (tt.startsWith("tb") && !ignore) {
					int n = tt.indexOf("=");
					if (n >= 0) {
						String t = tt.substring(0, n);
						t = t.trim();
						if (t.endsWith("size")) {
							// For example, the text "'s'" after '=' becomes s through stripQuotes.
							String val = stripQuotes(tt.substring(n + 1));

							// Sizes the bar builder also knows, such as l, fall through here and
							// leave the 40-pixel default in place.
							if (val.trim().length() > 0) {
								if (val.equals("s"))
									btnWidth = 28;
								else if (val.equals("w"))
									btnWidth = 60;
								else if (val.equals("ws"))
									btnWidth = 45;
							}
						}
					}
				} else if (tt.startsWith("btn") && !ignore) {
					// Counted only outside palettes. The closing '/btn' token does not start with
					// 'btn', so each button is counted once.
					width += btnWidth;
				} else if (tt.startsWith("sub") && !prev.startsWith("btn")) {
					// Buttons inside a palette are not drawn on the bar itself, so they are not
					// counted until the matching </sub>.
					subDepth++;
					// Set-theory button texts such as 'sub' or 'sube' come straight after a 'btn'
					// token, which is why the previous token is checked. A real palette tag comes
					// after '/btn' instead. This branch does not test ignore, so nested palettes
					// raise the depth.
					ignore = true;
				} else if (tt.equals("/sub")) {
					subDepth--;
					// In the accent palette, for example, depth goes 1, 2, 1, 2, 1, 2, 1, 0 as its
					// three inner palettes open and close, and counting resumes only at 0.
					ignore = subDepth > 0;
				} else if (tt.equals("sep/")) {
					// This branch does not test ignore, so a separator inside a palette also adds
					// 4.
					width += 4;
				}
				prev = tt;
			}
			// A constant 2 is added once, after all tokens have been read.
			width += 2;
		} catch (Exception e) {
			width = 0; // tricks caller to use the default width
		}
		return width;
	}

	/**
	 * Builds a single-bar toolbar into root. The expanded spec is parsed into buttons, then root
	 * makes its images and packs. The expanded text is stored with setConfiguration only if no
	 * error occurred, and the method returns true on success. A ParseException is rethrown to the
	 * caller, while any other exception is printed and becomes a false result.
	 */
	public boolean buildToolbar(String spec, ConfigToolbar root) throws ParseException {
		boolean hasError = false;

		// start by expanding all <incl ...> definitions...
		spec = expandAllIncludes(spec);

		// The base level has an empty size, an empty inset, default columns and newlevel false.
		// The <tb> start tag pushes another level above it, and </tb> pops only that one, so after
		// a complete parse this base entry stays on infoStack.
		LevelInfo lvlInfo = new LevelInfo();
		infoStack.push(lvlInfo);

		try {
			// parseToolbar returns false whenever it finishes, so errors reach this method only as
			// exceptions.
			hasError = parseToolbar(spec, root);
			root.makeImages();
			root.pack();
		} catch (ParseException pe) {
			hasError = true;
			throw pe;
		} catch (Exception e) {
			hasError = true;
			// This also covers the EmptyStackException thrown when an end tag arrives with no open
			// element, and a NullPointerException from a button call.
			e.printStackTrace();
		}

		// What gets stored is the include-expanded text, not the caller's original string.
		if (!hasError)
			root.setConfiguration(spec);

		return !hasError;
	}

	/**
	 * Follows the same sequence as the other overload, but the markup may contain <row> and <tab>,
	 * and each one asks root for a separate ConfigToolbar. root.pack() runs here without the
	 * makeImages step of the single-bar version.
	 */
	public boolean buildToolbar(String spec, MathFlowToolbarInterface root, int toolbarType) throws ParseException {
		boolean hasError = false;

		// start by expanding all <incl ...> definitions...
		spec = expandAllIncludes(spec);

		LevelInfo lvlInfo = new LevelInfo();
		infoStack.push(lvlInfo);

		try {
			hasError = parseNewToolbar(spec, root, toolbarType);
			root.pack();
		} catch (ParseException pe) {
			hasError = true;
			throw pe;
		} catch (Exception e) {
			hasError = true;
			e.printStackTrace();
		}

		if (!hasError)
			root.setConfiguration(spec);

		return !hasError;
	}

	/**
	 * Walks the tokens once, switching on each token's type: end of input, '<' opening a start or
	 * end tag, or anything else, which counts as button text. Button contents go into displayData
	 * until <insertas> switches collection to insertData. At </btn> the contents are applied to
	 * the button that parseBtn created. Outside a button only btn, sub, tb and sep are accepted,
	 * so <row> or <tab> raise an unknown tag error.
	 */
	private boolean parseToolbar(String tbString, ConfigToolbar tb) throws ParseException {

		StringReader sr = new StringReader(tbString);
		try {
			Tokenizer st = new Tokenizer(sr);
			ConfigButton prevButton = null;

			boolean done = false;
			boolean inBtn = false;
			boolean insertDetected = false;

			String displayData = "";
			String insertData = "";

			while (!done) {
				// Separator tokens are requested as well, so text between tags, spaces included,
				// can be copied into button contents; the trimming at </btn> relies on those
				// spaces arriving.
				Token t = st.nextTokenOrSep();
				switch (t.ttype) {
				case -1: // end of input
					// Reaching end of input with an element still open is an error that names the
					// innermost one. In a normal parse, </tb> stops the loop before this point.
					if (!startTagStack.empty()) {
						String tname = startTagStack.peek();
						throw new ParseException(
					              Messages.getString("Toolbar config error: missing end tag for {0}", "<" + tname + ">"), st);
					}
					done = true;
					break;

				case '<':
					t = st.nextToken();
					// A '/' right after '<' marks an end tag. Its name token must be of type -3,
					// the same kind the attribute readers require at the start of a name.
					if (t.ttype == '/') // tag end
					{
						t = st.nextToken();
						String tagname = t.sval.toLowerCase();
						if (t.ttype != -3)
							throw new ParseException(
									Messages.getString("Toolbar config error: malformed end tag {0}", "</" + tagname + ">"), st);

						// Outside a button, or at its end, the end tag has to
						// match the last open start tag.
						if (!inBtn || tagname.equals("btn")) {
							// Inside a button only </btn> is matched, because the MathML and
							// insertas tags in its contents were never pushed. For example,
							// '<btn><math><mi>a</mi></math></btn>' pops just 'btn'. An end tag
							// with nothing open makes Stack.pop throw EmptyStackException.
							String st_name = startTagStack.pop();

							if (!st_name.equals(t.sval.toLowerCase()))
								throw new ParseException(
									      Messages.getString("Toolbar config error: missing end tag for {0}", "<" + st_name + ">"), st);
						}

						t = st.nextToken();
						// Every end tag must be followed directly by '>'; no other token may come
						// between the name and '>'.
						if (t.ttype != '>')
							throw new ParseException(
									Messages.getString("Toolbar config error: missing closing '>' for {0}", "</" + tagname + ">"),
									st);

						if (tagname.equals("btn")) {
							// A button without contents is an error.
							if (displayData.length() == 0)
								throw new ParseException(
										Messages.getString("Toolbar config error: missing contents for {0}", "<btn>"), st);
							else {
								// Get rid of spaces around button contents
								if (displayData.length() > 1 && displayData.charAt(0) == ' ')
									displayData = displayData.substring(1);

								// Only one space is removed from each end, and only when more than
								// one character remains. So ' FRAC ' becomes 'FRAC', '  FRAC'
								// keeps one leading space, and a lone ' ' counts as contents and
								// is kept.
								if (displayData.length() > 1 && displayData.charAt(displayData.length() - 1) == ' ')
									displayData = displayData.substring(0, displayData.length() - 1);

								if (insertData.length() > 1 && insertData.charAt(0) == ' ')
									insertData = insertData.substring(1);

								if (insertData.length() > 1 && insertData.charAt(insertData.length() - 1) == ' ')
									insertData = insertData.substring(0, insertData.length() - 1);

								// Contents starting with <math, in any letter case, are MathML.
								// The same text is set for display and for insertion, and a
								// non-empty <insertas> part then replaces the insertion form. Any
								// other contents, such as 'FRAC' or 'alpha', become the label.
								if (displayData.toLowerCase().startsWith("<math")) {
									prevButton.setDisplayMathML(displayData);
									prevButton.setInsertMathML(displayData);

									if (insertData.length() > 0)
										prevButton.setInsertMathML(insertData);
								} else
									prevButton.setLabel(displayData);

								// determineCommandID runs only after the label or MathML has been
								// set, and a false result becomes the error about FORMAT and REDO.
								boolean isValid = prevButton.determineCommandID();
								if (!isValid)
									throw new ParseException(
											Messages.getString("FORMAT and REDO are reserved keywords for Source view toolbar buttons only."),
											st);

								// The buffers are reset so the next button's contents start empty.
								displayData = "";
								insertData = "";
								inBtn = false;
							}
						} else if (tagname.equals("sub") || tagname.equals("tb")) {
							// Closing a palette moves prevButton back to its parent's level, so
							// the button after </sub> is not added inside the palette. In
							// '<btn>A</btn><sub><btn>B</btn></sub><btn>C</btn>', C is added as a
							// sibling of the button returned by B's getParentButton.
							if (prevButton != null)
								prevButton = prevButton.getParentButton();

							// Pops the LevelInfo that parseSub pushed for this element. </tb> also
							// ends the loop, so any text after it is never read.
							infoStack.pop();
							if (tagname.equals("tb"))
								done = true;
						} else if (inBtn) {
							if (tagname.equals("insertas"))
								insertDetected = false;
							else {
								if (insertDetected)
									insertData = insertData + "</" + tagname + ">";
								else
									displayData = displayData + "</" + tagname + ">";
							}

						}
					} // end tag
					else // start tag
					{
						String tagname = t.sval.toLowerCase();
						if (tagname.equals("btn")) {
							// parseBtn reads the attributes up to '>' and returns the new button,
							// which later buttons are placed relative to.
							prevButton = parseBtn(st, prevButton, tb);
							inBtn = true;
							startTagStack.push(tagname);
						} else if (tagname.equals("sub") || tagname.equals("tb")) {
							// parseSub reads size, inset and cols and pushes a LevelInfo with
							// newlevel set, so the next button becomes a child of prevButton.
							parseSub(st, tagname);
							startTagStack.push(tagname);
						} else if (tagname.equals("sep")) {
							// The separator must be written '<sep/>'. The '>' after the '/' is
							// read later as an ordinary token and dropped, because it falls
							// outside a button.
							t = st.nextToken();
							if (t.ttype == '/') // ended tag
								tb.addSeparator();
							else
								throw new ParseException(Messages.getString("Toolbar config error: malformed empty element for {0}", "<sep>"),
										st);
						} else
						// Still start tag
						{
							// Any other start tag is allowed only as button contents. <insertas>
							// takes no attributes, since '>' must follow its name directly. Other
							// tags are copied as '<name', and their attributes and closing '>'
							// then arrive as text tokens through the default case.
							if (inBtn) {
								if (tagname.equals("insertas")) {
									insertDetected = true;
									t = st.nextToken();
									if (t.ttype != '>')
										throw new ParseException(
												Messages.getString("Toolbar config error: missing closing '>' for {0}", "<insertas>"),
												st);
								} else {
									if (insertDetected)
										insertData = insertData + "<" + t.sval;
									else
										displayData = displayData + "<" + t.sval;
								}
							} else
								throw new ParseException(
										Messages.getString("Toolbar config error: unknown tag name {0}", "<" + tagname + ">"), st);
						}
					}
					break;

				default:
					// Text outside a button, such as the '>' that closes <sep/> or a <tb>, <sub>
					// or <tab> tag, is ignored.
					if (inBtn) {
						if (insertDetected)
							insertData = insertData + t.sval;
						else
							displayData = displayData + t.sval;
					}
					break;
				}
			} // while
		} finally {
			// Make sure the reader is closed.
			sr.close();
		}

		// This is the only return, and it yields false; errors leave the method only as
		// exceptions.
		return false;
	}

	/**
	 * Performs the same tag walk as parseToolbar, but places buttons in a current ConfigToolbar
	 * obtained from tb. <row> and <tab name='...'> open a new toolbar. Their end tags forget both
	 * the toolbar and the last button, so the next button starts a fresh toolbar. Buttons outside
	 * any row or tab, as in the one-row layouts, go into a toolbar created on demand with an empty
	 * name.
	 */
	private boolean parseNewToolbar(String tbString, MathFlowToolbarInterface tb, int toolbarType)
			throws ParseException {

		Tokenizer st = new Tokenizer(new StringReader(tbString));
		ConfigButton prevButton = null;
		ConfigToolbar prevToolbar = null;
		boolean done = false;
		boolean inBtn = false;
		boolean insertDetected = false;

		String displayData = "";
		String insertData = "";

		while (!done) {
			Token t = st.nextTokenOrSep();
			switch (t.ttype) {
			case -1: // end of input
				if (!startTagStack.empty()) {
					String tname = startTagStack.peek();
					throw new ParseException(
				          Messages.getString("Toolbar config error: missing end tag for {0}", "<" + tname + ">"), st);
				}
				done = true;
				break;

			case '<':
				t = st.nextToken();
				if (t.ttype == '/') // tag end
				{
					t = st.nextToken();
					String tagname = t.sval.toLowerCase();
					if (t.ttype != -3)
						throw new ParseException(
								Messages.getString("Toolbar config error: malformed end tag {0}", "</" + tagname + ">"), st);

					// Outside a button, or at its end, the end tag has to
					// match the last open start tag.
					if (!inBtn || tagname.equals("btn")) {
						// As in parseToolbar, only </btn> is matched inside a button, because tags
						// in the contents were never pushed; </row> and </tab> are matched here as
						// well.
						String st_name = startTagStack.pop();

						if (!st_name.equals(t.sval.toLowerCase()))
							throw new ParseException(
							          Messages.getString("Toolbar config error: missing end tag for {0}", "<" + st_name + ">"), st);
					}

					t = st.nextToken();
					if (t.ttype != '>')
						throw new ParseException(
								Messages.getString("Toolbar config error: missing closing '>' for {0}", "</" + tagname + ">"), st);

					if (tagname.equals("btn")) {
						// A button without contents is an error.
						if (displayData.length() == 0)
							throw new ParseException(
									Messages.getString("Toolbar config error: missing contents for {0}", "<btn>"), st);
						else {
							// Get rid of spaces around button contents
							if (displayData.length() > 1 && displayData.charAt(0) == ' ')
								displayData = displayData.substring(1);

							if (displayData.length() > 1 && displayData.charAt(displayData.length() - 1) == ' ')
								displayData = displayData.substring(0, displayData.length() - 1);

							if (insertData.length() > 1 && insertData.charAt(0) == ' ')
								insertData = insertData.substring(1);

							if (insertData.length() > 1 && insertData.charAt(insertData.length() - 1) == ' ')
								insertData = insertData.substring(0, insertData.length() - 1);

							if (displayData.toLowerCase().startsWith("<math")) {
								prevButton.setDisplayMathML(displayData);
								prevButton.setInsertMathML(displayData);

								if (insertData.length() > 0)
									prevButton.setInsertMathML(insertData);
							} else
								prevButton.setLabel(displayData);

							boolean isValid = prevButton.determineCommandID();
							if (!isValid)
								throw new ParseException(
										Messages.getString("FORMAT and REDO are reserved keywords for Source view toolbar buttons only."), st);

							displayData = "";
							insertData = "";
							inBtn = false;
						}
					} else if (tagname.equals("sub") || tagname.equals("tb")) {
						if (prevButton != null)
							prevButton = prevButton.getParentButton();

						// Only <sub> and <tb> pushed a LevelInfo, so only their end tags pop one.
						infoStack.pop();
						if (tagname.equals("tb"))
							done = true;
					} else if (tagname.equals("row") || tagname.equals("tab")) {
						// Row and tab end tags leave infoStack alone, since no LevelInfo was
						// pushed for them. Clearing prevButton makes the first button of the next
						// toolbar take parseBtn's first-button path.
						prevButton = null;
						prevToolbar = null;
					} else if (inBtn) {
						if (tagname.equals("insertas"))
							insertDetected = false;
						else {
							if (insertDetected)
								insertData = insertData + "</" + tagname + ">";
							else
								displayData = displayData + "</" + tagname + ">";
						}

					}
				} // end tag
				else // start tag
				{
					String tagname = t.sval.toLowerCase();
					if (tagname.equals("row")) {
						// Each row gets an unnamed toolbar from tb, and the following buttons are
						// added to it until </row>.
						prevToolbar = tb.createConfigToolbar("");
						startTagStack.push(tagname);
					} else if (tagname.equals("tab")) {
						// The first token after 'tab' must be the name attribute, and any other
						// attribute name is an error. Tokens after the value, including further
						// attributes, reach the main loop as ignored text.
						t = st.nextToken();
						String attname = t.sval.toLowerCase();

						if (attname.equals("name")) {
							t = st.nextToken();
							String attValue = "";

							if (t.ttype != '=') {
								throw new ParseException(
										Messages.getString("Toolbar config error: invalid parameter for {0}", "<tab>"), st);
							}

							int matching;
							t = st.nextToken();
							// A quoted value such as name='Tab 8' is collected token by token up
							// to the matching quote, keeping the space. The closing '>' of the tag
							// is left for the main loop, which ignores it.
							if (t.ttype == '\'' || t.ttype == '"') {
								matching = t.ttype;
								t = st.nextTokenOrSep(); // get next token
															// *literally* to
															// deal with value
															// that are tokens
															// (e.g., binop)
								for (; (t.ttype != -1) && (t.ttype != matching); t = st
										.nextTokenOrSep()) {
									attValue = attValue + t.sval;
								}
							} else {
								// An unquoted value runs until end of input, a token of type -2,
								// or a '>', which is pushed back for the main loop. A '>' with
								// nothing collected yet means the value is missing.
								for (; (t.ttype != -1) && (t.ttype != -2); t = st
										.nextTokenOrSep()) {
									if (t.ttype == '>') {
										if ("".equals(attValue)) {
											throw new ParseException(
													Messages.getString("Toolbar config error: missing parameter value in {0}",
															"<tab>"), st);
										} else {
											st.pushBack();
											break;
										}
									}

									attValue = attValue + t.sval;
								}
							}
							// Running out of input while reading the value is reported as a
							// runaway value.
							if (t.ttype == -1) {
								throw new ParseException(
										Messages.getString("Toolbar config error: runaway parameter value in {0}", "<tab>"), st);
							}
							// The collected value becomes the toolbar's name, e.g. the localized
							// 'Algebra' text for the first tab.
							prevToolbar = tb.createConfigToolbar(attValue);
							startTagStack.push(tagname);
						} else {
							throw new ParseException(
									Messages.getString("Toolbar config error: missing parameter name in {0}", "<tab>"), st);
						}
					} else if (tagname.equals("btn")) {
						// A button with no open row or tab gets a toolbar of its own. Later
						// buttons share that toolbar until a row or tab end tag clears it.
						if (prevToolbar == null)
							prevToolbar = tb.createConfigToolbar("");

						// The current toolbar is passed as parseBtn's root, so its fixed button
						// size and image-centering settings apply.
						prevButton = parseBtn(st, prevButton, prevToolbar);
						inBtn = true;
						startTagStack.push(tagname);
					} else if (tagname.equals("sub") || tagname.equals("tb")) {
						parseSub(st, tagname);
						startTagStack.push(tagname);
					} else if (tagname.equals("sep")) {
						t = st.nextToken();
						// The separator goes to the current toolbar, the one the preceding buttons
						// were added to.
						if (t.ttype == '/') // ended tag
							prevToolbar.addSeparator();
						else
							throw new ParseException(Messages.getString("Toolbar config error: malformed empty element for {0}", "<sep>"),
									st);
					} else {
						if (inBtn) {
							if (tagname.equals("insertas")) {
								insertDetected = true;
								t = st.nextToken();
								if (t.ttype != '>')
									throw new ParseException(
											Messages.getString("Toolbar config error: missing closing '>' for {0}", "<insertas>"),
											st);
							} else {
								if (insertDetected)
									insertData = insertData + "<" + t.sval;
								else
									displayData = displayData + "<" + t.sval;
							}
						} else
							throw new ParseException(
									Messages.getString("Toolbar config error: unknown tag name {0}", "<" + tagname + ">"), st);
					}
				}
				break;

			default:
				if (inBtn) {
					if (insertDetected)
						insertData = insertData + t.sval;
					else
						displayData = displayData + t.sval;
				}
				break;
			}
		} // while

		return false;
	} // parse

	/**
	 * Reads a <btn> start tag's attributes and creates the button. Each pass of the outer loop
	 * reads one name=value pair, and the inner loop joins tokens into the name until '=' or '>'.
	 * Only type, cue and imagesrc are kept; names are compared in lower case, and other attributes
	 * are read and dropped. On '>' the button is created from the top LevelInfo and returned,
	 * leaving the tag's contents to the caller.
	 */
	public ConfigButton parseBtn(Tokenizer st, ConfigButton prevButton, ConfigToolbar root) throws ParseException {
		Token t;
		LevelInfo lvlInfo;
		String attName, attValue;
		boolean done = false;
		String type = "";
		String cue = "";
		String imagesrc = "";

		while (!done) {
			t = null;
			done = false;
			attName = "";
			attValue = "";

			do {
				t = st.nextToken();
				// '=' ends the name; a '=' with no name before it is an error.
				if (t.ttype == '=') {
					if (attName.length() > 0) {

						break;
					} else
						throw new ParseException(Messages.getString("Toolbar config error: missing parameter name in {0}", "<btn>"), st);
				} else if (t.ttype == -1)
					throw new ParseException(Messages.getString("Toolbar config error: unexpected EOF (malformed {0} tag?)", "<btn>"),
							st);
				else if (t.ttype == '>') {
					// A '>' after a name with no '=', as in '<btn cue>', is an error. A '>' with
					// no pending name closes the tag.
					if (attName.length() > 0) {
						throw new ParseException(Messages.getString("Toolbar config error: missing '=' in parameter of {0}", "<btn>"),
								st);
					} else {
						done = true;
						break;
					}
				} else {
					// The first token of a name must be of type -3. Later tokens are appended, so
					// a name spanning several tokens is joined into one.
					if (attName.length() == 0) {
						if (t.ttype != -3)
							throw new ParseException(
									Messages.getString("Toolbar config error: parameter name of {0} must start with words", "<btn>"),
									st);
					}

					attName += t.sval;
				}

			} while (true);

			if (done) {
				// The level on top of infoStack decides placement and size. With no previous
				// button, this is root's first button. On a level just opened by <sub>, it becomes
				// a child of prevButton, which also receives the level's column count. Otherwise
				// it is added as a sibling of prevButton.
				lvlInfo = infoStack.peek();
				if (prevButton == null)
					prevButton = root.addButton("");
				else if (lvlInfo.newlevel) {
					// Example: after LAYOUTPALETTE and "<sub cols='3'>", the first button inside
					// sets three columns on LAYOUTPALETTE and is added as its child. newlevel is
					// cleared below, so the next button inside becomes a sibling.
					prevButton.setNumberColumns(lvlInfo.cols);
					prevButton = prevButton.addButton("");
				} else
					prevButton = prevButton.addSibling("");

				// The fixed size applies only when root has both a fixed height and a fixed width
				// above zero, and it then overrides the level's size attribute.
				if (root.getFixedButtonHeight() > 0 && root.getFixedButtonWidth() > 0) {
					// override whatever was set as a button size and
					// use fixed size instead
					prevButton.setHeight(root.getFixedButtonHeight());
					prevButton.setWidth(root.getFixedButtonWidth());
				} else {
					// Level sizes in pixels, height by width: s gives 25 by 28, ws 25 by 45, l 45
					// by 50, and w sets only the width, to 60. Any other value, empty included,
					// sets nothing here. The widths for s, w and ws match those used in
					// computeToolbarWidth.
					if (lvlInfo.size.equals("s")) {
						prevButton.setHeight(25);
						prevButton.setWidth(28);
					} else if (lvlInfo.size.equals("w")) {
						prevButton.setWidth(60);
					} else if (lvlInfo.size.equals("ws")) {
						prevButton.setHeight(25);
						prevButton.setWidth(45);
					} else if (lvlInfo.size.equals("l")) {
						prevButton.setHeight(45);
						prevButton.setWidth(50);
					}
				}

				// An inset that is not an integer, e.g. 'x', is skipped without error and setInset
				// is not called.
				if (!lvlInfo.inset.equals("")) {
					int inset = 2;
					try {
						inset = Integer.parseInt(lvlInfo.inset);
						prevButton.setInset(inset);
					} catch (NumberFormatException nfe) {
					}

				}

				// Empty attribute values are not applied, so cue='' behaves like having no cue at
				// all.
				if (type.length() > 0)
					prevButton.setType(type);

				if (cue.length() > 0)
					prevButton.setCue(cue);

				if (imagesrc.length() > 0)
					prevButton.setImageIconURL(imagesrc);

				// if button image is centered in its container then
				// treat this button as if it had an image
				if (root.isButtonImageCentered())
					prevButton.setTreatAsImage(true);

				// The LevelInfo here is the object on infoStack, so clearing newlevel lasts until
				// the level is popped, and later buttons on this level become siblings.
				lvlInfo.newlevel = false;
				return prevButton;
			}

			// Names are lowercased, so CUE and cue are treated alike.
			attName = attName.toLowerCase();

			// Get the Attribute Value
			t = st.nextToken();
			// A quoted value is read with nextTokenOrSep up to the matching quote character. It
			// may therefore contain spaces and characters that are tokens on their own, and a
			// double quote inside an apostrophe-quoted value is kept.
			if (t.ttype == '\'' || t.ttype == '"') {
				int matching = t.ttype;
				t = st.nextTokenOrSep(); // get next token *literally* to deal
											// with values that are tokens
											// (e.g., binop)
				for (; (t.ttype != -1) && (t.ttype != matching); t = st.nextTokenOrSep()) {
					attValue = attValue + t.sval;
				}
			} else {
				for (; (t.ttype != -1) && (t.ttype != -2); t = st.nextTokenOrSep()) {
					if (t.ttype == '>') {
						if ("".equals(attValue)) {
							throw new ParseException(
									Messages.getString("Toolbar config error: missing parameter value in {0}", "<btn>"), st);
						} else {
							// The '>' is pushed back so the next pass of the outer loop sees it
							// and ends the tag.
							st.pushBack();
							break;
						}
					}

					attValue = attValue + t.sval;
				}
			}
			// End of input before the value is closed, as in "<btn cue='abc" with no closing
			// quote, is reported as a runaway value.
			if (t.ttype == -1) {
				throw new ParseException(Messages.getString("Toolbar config error: runaway parameter value in {0}", "<btn>"), st);
			}

			if (attName.equals("type"))
				type = attValue;
			else if (attName.equals("cue"))
				cue = attValue;
			else if (attName.equals("imagesrc"))
				imagesrc = attValue;

		} // while

		return prevButton;
	}

	/**
	 * Reads the attributes of a <sub> or <tb> start tag into a new LevelInfo and pushes it when
	 * '>' is reached. size and inset are stored as written, and cols goes through
	 * getNumberColumnsOption; other attributes are dropped. tagname is used only in the error
	 * messages.
	 */
	public void parseSub(Tokenizer st, String tagname) throws ParseException {
		Token t;
		LevelInfo lvlInfo;
		String attName, attValue;
		boolean done = false;

		lvlInfo = new LevelInfo();
		// newlevel makes parseBtn put the next button one level deeper, as a child of the button
		// before this tag. At a leading <tb> there is no previous button, so parseBtn takes its
		// first-button path, and only size, inset and cols matter.
		lvlInfo.newlevel = true;

		while (!done) {
			t = null;
			done = false;
			attName = "";
			attValue = "";

			do {
				t = st.nextToken();
				if (t.ttype == '=') {
					if (attName.length() > 0)
						break;
					else
						throw new ParseException(
								Messages.getString("Toolbar config error: missing parameter name in {0}", "<" + tagname + ">"), st);
				}

				else if (t.ttype == -1)
					throw new ParseException(
							Messages.getString("Toolbar config error: unexpected EOF (malformed {0} tag?)", "<" + tagname + ">"), st);
				else if (t.ttype == '>') {
					if (attName.length() > 0) {
						throw new ParseException(
								Messages.getString("Toolbar config error: missing '=' in parameter of {0}", "<" + tagname + ">"), st);
					} else {
						done = true;
						break;
					}
				} else {
					if (attName.length() == 0) {
						if (t.ttype != -3)
							throw new ParseException(
									Messages.getString("Toolbar config error: parameter name of {0} must start with words",
											"<" + tagname + ">"), st);

					}
					attName += t.sval;
				}
			} while (!done);

			if (done) {
				// The LevelInfo is pushed only after the whole tag has been read, so an error in
				// the attributes leaves infoStack unchanged.
				infoStack.push(lvlInfo);
				break;
			}

			attName = attName.toLowerCase();

			// Get the Attribute Value
			t = st.nextToken();
			if (t.ttype == '\'' || t.ttype == '"') {
				int matching = t.ttype;
				t = st.nextTokenOrSep(); // get next token *literally* to deal
											// with values that are tokens
											// (e.g., binop)
				for (; (t.ttype != -1) && (t.ttype != matching); t = st.nextTokenOrSep()) {
					attValue = attValue + t.sval;
				}
			} else {
				for (; (t.ttype != -1) && (t.ttype != -2); t = st.nextTokenOrSep()) {
					if (t.ttype == '>') {
						if ("".equals(attValue)) {
							throw new ParseException(
									Messages.getString("Toolbar config error: missing parameter value in {0}", "<" + tagname + ">"),
									st);
						} else {
							// The '>' is pushed back so the attribute loop sees it on its next
							// pass and finishes the tag.
							st.pushBack();
							break;
						}
					}

					attValue = attValue + t.sval;
				}
			}
			if (t.ttype == -1) {
				throw new ParseException(
						Messages.getString("Toolbar config error: runaway parameter value in {0}", "<" + tagname + ">"), st);
			}

			// For example, "<sub size='s' cols='6'>" leaves size 's', inset empty and cols 6.
			if (attName.equals("size"))
				lvlInfo.size = attValue;
			else if (attName.equals("inset"))
				lvlInfo.inset = attValue;
			else if (attName.equals("cols"))
				lvlInfo.cols = getNumberColumnsOption(attValue);

		} // while
	}

	/**
	 * Parses cols as a decimal integer. Text that does not parse, such as 'x' or an empty value,
	 * gives DEFAULT_NUM_COLUMNS. Zero and negative numbers are returned as parsed.
	 */
	private int getNumberColumnsOption(String option) {
		int ncols;
		try {
			ncols = Integer.valueOf(option);
		} catch (NumberFormatException e) {
			ncols = DEFAULT_NUM_COLUMNS;
		}

		return ncols;
	}

	/**
	 * Applies expandIncludes until a pass changes nothing or ten passes have run. Each pass
	 * replaces the includes in its input, so includes brought in by a fragment are expanded on the
	 * next pass. A layout whose fragments contain no further includes takes two passes, the second
	 * confirming nothing changed. The cap ends the loop for a fragment that includes itself; any
	 * <incl> tags still present outside a button are then rejected by the parsers as unknown tags.
	 */
	private String expandAllIncludes(String in) {

		String old, tmp;
		old = "";
		tmp = in;

		int runaway_count = 0;

		// old starts empty, so non-empty input always gets at least one pass; empty input is
		// returned at once.
		while (!old.equals(tmp) && (runaway_count < 10)) {
			old = tmp;
			tmp = expandIncludes(tmp);

			runaway_count++;
		}
		return tmp;
	}

	/**
	 * Replaces each '<incl' tag with the dictionary text for its name in one left-to-right pass,
	 * copying the text between tags unchanged. The name runs from just after the first '='
	 * following '<incl' to the character before the next '>', which drops the '/' of the
	 * self-closing form. So "<incl name='#logic'/>" yields "'#logic'" and then #logic. An unknown
	 * name expands to an empty string.
	 */
	private String expandIncludes(String in) {
		int from, to;
		String out, name;

		out = "";

		// Find first "<incl"
		name = "";
		from = 0;

		// The first occurrence is handled before the loop, and the loop repeats the same steps for
		// each later one.
		to = in.indexOf("<incl");
		if (to != -1) {
			out = in.substring(from, to);

			try {
				int idx1 = in.indexOf("=", to + 1);
				int idx2 = in.indexOf(">", idx1 + 1);

				// When the '=' or '>' search finds nothing, these bounds can fall outside the
				// text; the resulting exception keeps the tag as written.
				name = in.substring(idx1 + 1, idx2 - 1);
				name = stripQuotes(name);

				// append value corresponding to name
				out = out + getLabelString(name);
				// Continuing just past the '>' removes the whole tag from the output.
				from = idx2 + 1; // discard just found "<incl .../>
			} catch (StringIndexOutOfBoundsException siob) {
				// malformed "<incl"; so it stays as is...
				from = to;
			}

			// Find next "<incl" occurrences if any.
			to = in.indexOf("<incl", from + 1);
			// The next search starts at from + 1. After a malformed tag, from points at its '<',
			// so the search starts beyond it and does not find the same tag again.
			while (to != -1) {
				// append first part
				out = out + in.substring(from, to);

				try {
					int idx1 = in.indexOf("=", to + 1);
					int idx2 = in.indexOf(">", idx1 + 1);

					name = in.substring(idx1 + 1, idx2 - 1);
					name = stripQuotes(name);

					// append value corresponding to name
					out = out + getLabelString(name);
					from = idx2 + 1; // discard just found
										// "<incl .../>
				} catch (StringIndexOutOfBoundsException siob) {
					// malformed "<incl"; so it stays
					// as is...
					from = to;
				}
				to = in.indexOf("<incl", from + 1);
			}
			// append last part
			out = out + in.substring(from);

			// The text after the last tag was appended just above, so the output holds all of the
			// input outside the replaced tags.
			return out;
		} else
			return in;
	}

	/**
	 * An unknown name gives an empty string, so an include with an unknown name simply disappears
	 * from the text.
	 */
	private String getLabelString(String label) {

		String out = dictionary.get(label);

		return (out == null) ? "" : out;
	}

	/**
	 * Trims, then removes one quote character from each end independently, of either kind; a null
	 * argument is returned as is. For example, "'s'" gives s, "'#layout" gives #layout, and a lone
	 * "'" gives an empty string.
	 */
	private String stripQuotes(String s) {
		if (s == null)
			return s;

		s = s.trim();
		if (s.length() > 0) {
			char c = s.charAt(0);
			if (c == '"' || c == '\'') {
				s = s.substring(1);
			}

			if (s.length() > 0) {
				c = s.charAt(s.length() - 1);
				if (c == '"' || c == '\'')
					s = s.substring(0, s.length() - 1);
			}
		}
		return s;
	}

	// ==============================================
	// Private Class - LevelInfo
	// To store the size and the inset of a level.
	// ==============================================
	private class LevelInfo {

		/**
		 * The level's size attribute. parseBtn acts on s, w, ws and l, and an empty value means
		 * the level sets no size.
		 */
		String size;
		/**
		 * The inset attribute kept as text; parseBtn applies it only if it parses as an integer.
		 */
		String inset;
		/**
		 * Column count given to the parent button when the level's first child is added.
		 */
		int cols;
		/**
		 * True from parseSub until the level's first button is created. The base entry pushed by
		 * buildToolbar starts out false.
		 */
		boolean newlevel;

		LevelInfo() {
			size = "";
			inset = "";
			cols = DEFAULT_NUM_COLUMNS;
			newlevel = false;
		} // LevelInfo()
	} // LevelInfo
}

package welmefen.eval;

import java.util.Hashtable;

import javax.swing.JApplet;

import welmefen.app.Equation;
import welmefen.app.Handler;
import welmefen.constants.EntityNames;
import welmefen.constants.TNormalizationException;
import welmefen.fonts.FontBroker;
import welmefen.parser.mathml.MathMLDictionary;
import welmefen.parser.mathml.P2CConverter;
import welmefen.parser.mathml.P2CConverterException;
import welmefen.parser.mathml.ParseException;
import welmefen.parser.mathml.mathml;
import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.Normalizer;
import welmefen.util.HeadlessErrorHandler;
import welmefen.util.OutputHandler;
import welmefen.util.VersionInfo;

/**
 * Parses one MathML expression and evaluates it numerically in a single free variable; any other
 * name must be bound with bindVariable.
 */
public class Evaluator {

  // the message returned by canEvaluate(),
  // or a description of the problem the evaluator encountered
  private String errorMsg;
  
  // the name of the free variable
  private String var;

  // the MathML string for evaluation
  private String mml;
  
  /**
   * eq.markupRoot is the tree evaluation walks; setMathMLJ and getInequalityType replace it.
   */
  private Equation eq;		// the Equation object holding
				// the MathML expression

  private mathml parser;		// the MathML parser
  
  // hashtable holding values of the variables
  private Hashtable<String, Double> boundVars; 

 // whether or not to print error messages to console
  private boolean printErrors;

  private Handler handler;

  public Evaluator(Handler h)
    {
	handler = h;

	init();
   }

  /**
   * the "empty" constructor -- present because we can't require
   * that the user always supply the handler from which
   * initial params are read
   */
  public Evaluator() 
  {
    JApplet tmp = new JApplet();
    
    handler = new Handler();
    handler.setParameters(tmp);

    init();
  }

  private void init() {
    mml  = ""; // default MathML value -- useful for converter
    errorMsg = "";
    var = null;

    // initial size is 10 elements, which is reasonable
    // since variables will be defined by the user,
    // so there probably won't be too many  
    boundVars = new Hashtable<String, Double>(10); 
   
    // esatablish a new Equation object.
    eq = new Equation(handler);

    // create a MathML parser
    parser = new mathml();
    parser.init(handler);

    // This is required to make the execution of
    // MathML parsing possible.
    FontBroker.initialize(true);

    // Errors only go to errorMsg unless setPrintErrors(true) is called.
    printErrors = false;
  }

  /**
   * set the MathML for the evaluator to parse
   */
  public boolean setMathML(String mmls) 
  {
    // The exception is swallowed; the reason stays available from getError().
    try {
	setMathMLJ(mmls);
    } catch (Exception e) {
      return false;
    }

    return true;
  }
  
  /**
   * more specific version of setMathML, serves mostly internal purpose
   * throws exceptions
   */
  public void setMathMLJ(String mmls) throws Exception {
    
    // some machinery to undo the changes to eq.markup in case the MathML string
    // just submitted is incorrect
    ContentBox safemarkup=null;
    // updateMML installs a fresh ContentBox before parsing, so the old tree has to be copied first
    // to be put back when parsing fails.
    if (eq.markupRoot != null)
      safemarkup = (ContentBox) eq.markupRoot.getCopy(); // clone
   
    try { 
      updateMML(mmls);
    } catch (Exception e) {
      // restore the previous content markup
      if (safemarkup != null) eq.markupRoot = safemarkup; // restore
      // errorMsg is set before rethrowing so callers of setMathML can still read the reason.
      handleError(Messages.getString("Error setting MathML:") + e.getMessage());
      // The updates below are skipped, so the previous mml, var and bindings stay in place.
      throw e;
    }
    
    // update MathML
    mml = mmls;
    
    // change in the MathML means we need to change the variable
    // and kill all the other bound variables
    var = null; 
    // Bindings are dropped on every successful parse, so bindVariable has to be called again
    // afterwards.
    boundVars.clear();

    errorMsg = "";

  }

  /**
   * parse the new MathML
   */
  private void updateMML(String mmls) throws ParseException, TNormalizationException, P2CConverterException
  {
    // Both roots are replaced first, so parsing, layout, normalization and conversion all act on
    // new trees; the converter writes into eq.markupRoot last.
    eq.setRoot( new Box( eq ), 
		new ContentBox( eq ) );

    // parse the MathML string into the semantic tree
    parser.parse( mmls, 
		  null,
		  eq.markupRoot,
		  new HeadlessErrorHandler() );
    
    eq.initBG();
    eq.initFG();

    // layout the MathML
    eq.root.layout();
    
    // normalize the MathML
    Normalizer.normalize( eq.root );

    // transform the MathML   
    P2CConverter.convert( eq.root, eq.markupRoot );

  }
  
  /**
   * get the Equation's MathML
   */
  public String getMathML() 
  {
    return mml;
  }


    /**
     * returns the content MathML corresponding to the equation
     * in the evaluator
     */
    public String getContentMathML() 
    {
	// Returns null, not "", when nothing has been parsed into markupRoot.
	if (eq.markupRoot != null) {
	    // prepare the channels for getting the MathML
	    StringBuffer sb = new StringBuffer();
	    OutputHandler oh = new OutputHandler( sb );

	    eq.markupRoot.print("", oh);

	    // no errors
	    errorMsg="";
	    return sb.toString();
	} 
	else {
	    handleError(Messages.getString("Error getting content: empty"));
	    return null;
	}
    }

    /**
     * get the Equation object holding the expression
     */
    public Equation getMathMLDocument() 
    {
	return eq;
    }

    /**
     * Public method to determine whether we've got an inequality such as 
     * f(x)=something, or f(x)&gt;something, or f(x)&lt;something, or f(x)&ge;something, 
     * or f(x)&le;something
     * Strips the function down to its last apply in the MathML
     */
    public int getInequalityType( ){
	// Side effect: on a recognised relation eq.markupRoot is replaced by its third child, so later
	// evaluation and a second call see only that operand.
	int frelational;
	
	// The descent runs on a copy, so a failed match leaves eq.markupRoot unchanged.
	ContentBox tmproot = (ContentBox) eq.markupRoot.getCopy();
	String name        = tmproot.name;

	// Dive down until we have a non-null node name
	// or until leaves are reached.
	for( ; name == null && tmproot.hasChildNodes()
		 ; tmproot = (ContentBox) tmproot.getChild(0), name = tmproot.name );

	if( name != null && name.equals( "apply" ) ) //$NON-NLS-1$
	  {

	    // check for existence of an inequality sign and the function
	    // (=the thing we want to plot) on the right side
	    // The child should be relation
	    ContentBox child=(ContentBox)tmproot.getChild(0);
	    
	    // The first child of the apply is the relation operator.
	    frelational=MathMLDictionary.getKeyword(child.name);

	    // keyword codes of the accepted relations
	    if ( frelational == 101 ||
		 frelational == 103 ||
		 frelational == 105 ||
		 frelational == 102 ||
		 frelational == 104 ) {
	      // look at the 3rd box only
	      eq.markupRoot=(ContentBox)tmproot.getChild(2);
	      return frelational;
	    }
	  }
	
	// Printed to the console whatever printErrors says.
	System.out.print( Messages.getString("The formula is not in the required form:") + " y (=|<|>|..) f(x)." );     //$NON-NLS-1$  //$NON-NLS-2$
	System.out.println( Messages.getString("We'll assume it is a function") );             //$NON-NLS-1$
	// The fallback returns 101, the same as the first accepted code, and leaves the tree
	// unchanged.
	return 101;
    }



  /**
   * bind a variable bvar (given as a string with name) to a value val
   */
  public void bindVariable(String bvar, double val) 
  {
    // A rejected name or a NaN value leaves existing bindings untouched; infinities are accepted.
    if (bvar == null || bvar.length()==0) {
      handleError(Messages.getString("Error setting variable name: empty string"));
      return;
    }

    if (Double.isNaN(val)) {
      handleError(Messages.getString("Error setting variable {0} value: not a number", bvar));
      return;
    }

    // lookup the name
    if (bvar.charAt(0)=='&' && bvar.charAt(bvar.length()-1)==
	';') {
      // A name written as &name; is looked up in EntityNames by its inner part and stored under
      // the string form of that result.
      String tmp = bvar.substring(1, bvar.length()-1);
      bvar = "" + EntityNames.get(tmp);
    }

    // Binding the same name again overwrites the earlier value.
    boundVars.put( bvar, new Double(val) );
    errorMsg = "";
  }
  
  /**
   * unbind a variable bvar
   */
  public void unbindVariable(String bvar) 
  {
    // not throwing an error if there's no such var
    boundVars.remove(bvar);
  }
  
  
  /**
   * checks whether the Equation can be evaluated and returns a boolean;
   * to check whether the terminal nodes are ApplyNodes, CiNodes, CnNodes, etc,
   * we just need to apply it to the numvalue '1'.
   */
  public boolean canEvaluate() 
  {
    try {
      // Evaluating at 1.0 also fixes var to the first unbound ci met. A NaN there fails the check:
      // ln(x - 2) at x = 1 gives log(-1).
      ev(eq.markupRoot, 1.0);
    } catch (Exception e) {
      // var is cleared so the next attempt finds the free variable again.
      var = null;
      handleError(Messages.getString("Error evaluating:") + e.getMessage());
      return false;
    }
   
    // NO ERRORS
    errorMsg="";
    return true;
  }
  
  /**
   * returns an error message
   */
  public String getError() {
    return errorMsg;
  }
  
  
  /**
   * Properly formatted version string, taken from
   * welmefen.util.VersionInfo class.
   */
  public String getVersion( ) 
  {
    return VersionInfo.getVersion();
  }
  
  /**
   * evaluate the Equation at the point s
   */
  public double evalAt(double s) 
  {
    // NaN is returned when evaluation throws; the reason goes through handleError and stays in
    // getError() until the next success.
    double out = Double.NaN;

    try {
      out = evalAtJ(s);
      errorMsg="";
    } catch (Exception e) {
      handleError(Messages.getString("Error evaluating:") + e.getMessage());
    }
    
    return out;
  }

  /**
   * evaluate the formula and return the result as a double;
   * method implemented to track the exception type as well
   * as the offending expression (for inserting variable bindings)
   */
  public double evalAtJ(double s) throws Exception 
  {
    double out = Double.NaN;
    try {
      out = ev(eq.markupRoot, s);
    } catch (Exception e) {
      // Clearing var lets the next evaluation pick the free variable again.
      var = null;
      throw e;
    } 
    
    return out;
  }
  
  /**
   * evaluate the value as double, given an evaluation point s.
   * We evaluate the function by evaluating its parameters by
   * themselves, and then applying the function:
   * Apply(root)
   * --Function(child0)
   * --Param1(child1)...
   */
  private double ev(ContentBox root, double s) throws EvaluationException, NumberFormatException 
  {
    double t=0;
    String name=root.name;
   
    // An unnamed node with exactly one child is passed through to that child; none means an empty
    // equation, and more than one is unsupported.
    if( name == null )
      {
	if( root.getNumChildren() != 1 )
	  {
	    if( root.getNumChildren() == 0 )
	      {
		throw new EvaluationException( Messages.getString("The equation is empty") );    //$NON-NLS-1$
	      }
	    throw new EvaluationException(Messages.getString("Content construct not supported in evaluator"));
	  }
	else
	  {
	    t = ev( (ContentBox) root.getChild(0), s );
	  }
      }
    else if (name.equals("exponentiale")) 
      t = Math.E;
    else if (name.equals("pi"))
      t = Math.PI;
    else if (name.equals("ci")) 
      t = evCI(root,s);
    else if (name.equals("cn")) 
      t = evCN(root,s);
    else if (name.equals("apply"))
      t = evApply(root,s);
    else
      throw new EvaluationException(Messages.getString("Content construct not supported in evaluator"));
    
    return t;
  }
  
  /* evaluate ci */
  double evCI(ContentBox ci, double s) throws EvaluationException 
  {
    // The names pi and e are constants even if bound; after them come the free variable, then the
    // bindings.
    String cidata=ci.getUData();
    if (cidata==null || cidata.length()==0) 
      throw new EvaluationException(Messages.getString("Encountered empty CI:") + cidata);
    else if (cidata.equals("pi"))
      return Math.PI;
    else if (cidata.equals("e"))
      return Math.E;
    else if (cidata.equals(var)) 
      return s;
    
    // check if variable s is among the bound variables
    
    Object dout = boundVars.get(cidata); // unwrap later 
    if (dout != null) return ((Double)dout).doubleValue();
    else {
      // The first unbound name becomes the free variable. Example: for x*y with nothing bound, x
      // becomes the variable and y throws; with y bound to 2 first, the result is 2*s.
      if (var == null) {
	var = cidata;
	return s;
      } else {
	throw new EvaluationException(Messages.getString("More than one variable, {0} and {1}, encountered", new String[]{var, cidata}));
      }
    }
  }
  
  /* evaluate cn */
  double evCN(ContentBox cn, double s) throws EvaluationException, NumberFormatException {
    // Lower-casing lets "PI" and "E" match the constants; anything else must parse with
    // Double.valueOf, or a NumberFormatException propagates.
    String cndata=cn.getUData().toLowerCase();
    if (cndata==null || cndata.length()==0) 
      throw new EvaluationException(Messages.getString("Encountered empty CN"));
    else if (cndata.equals("pi"))
      return Math.PI;
    else if (cndata.equals("e"))
      return Math.E;
      
    double out = Double.valueOf(cndata).doubleValue();
     
    return out;
  }
  
  /* evaluate apply; the cases are the keyword codes of the functions */
  double evApply(ContentBox ap, double s) throws NumberFormatException, EvaluationException  {
    double t=0; // store the variable on the stack
    
    // Child 0 is the operator, and its keyword code selects the case; operands are children 1
    // onwards.
    ContentBox f = (ContentBox)ap.getChild(0);
    int fname=MathMLDictionary.getKeyword(f.name);
    switch (fname) 
      {
	// trigonometry
      case 137: // sin
	t = Math.sin(ev((ContentBox)ap.getChild(1),s));
	break;
      case 138: // cos
	t = Math.cos(ev((ContentBox)ap.getChild(1),s));
	break;
      case 139: // tan
	t = Math.tan(ev((ContentBox)ap.getChild(1),s));
	break;
      case 140: // sec
	t = Math.cos(ev((ContentBox)ap.getChild(1),s));
	t = 1/t;
	break;
      // 1/0 yields Infinity, not NaN, so csc at 0 passes the NaN check below.
      case 141: // csc
	t = Math.sin(ev((ContentBox)ap.getChild(1),s));
	t = 1/t;
	break;
      case 142: // cot
	t = Math.tan(ev((ContentBox)ap.getChild(1),s));
	t = 1/t;
	break;
	
      case 149: // arcsin
	t = Math.asin(ev((ContentBox)ap.getChild(1),s));
	break;
      case 150: // arccos
	t = Math.acos(ev((ContentBox)ap.getChild(1),s));
	break;
      case 151: // arctan
	t = Math.atan(ev((ContentBox)ap.getChild(1),s));
	break;
	
      case 143: // sinh
	t = ev((ContentBox)ap.getChild(1),s);
	t = 0.5 * (Math.exp(t) - Math.exp(-t));
	break;
      case 144: // cosh
	t = ev((ContentBox)ap.getChild(1),s);
	t = 0.5 * (Math.exp(t) + Math.exp(-t));
	break;
      case 145: // tanh
	t = ev((ContentBox)ap.getChild(1),s);
	t = Math.tanh(t);
	break;

	// arithmetic
      case 122: // plus
	// With no operands, plus yields 0 and times yields 1.
	t=0.0;
	for (int i=1; i<ap.children.size(); i++) {
	  t+=ev((ContentBox)ap.getChild(i),s);
	}
	break;
      case 123: // times
	t=1.0;
	for (int i=1; i<ap.children.size(); i++) {
	  t*=ev((ContentBox)ap.getChild(i),s);
	}
	break;
      case 119: // minus
	// Two children means unary negation; otherwise only children 1 and 2 are used.
	if (ap.getNumChildren()==2) {
	  // same thing as (-) operator (which we don't have)
	  t = -1 * ev((ContentBox)ap.getChild(1),s);
	} else {
	  // 3 children -- regular subtraction
	  t = ev((ContentBox)ap.getChild(1),s) - ev((ContentBox)ap.getChild(2),s);
	}
	break;
      case 118: // divide
	// 0/0 yields NaN and is rejected below; a nonzero value over 0 yields an infinity and passes.
	t = ev((ContentBox)ap.getChild(1),s) / ev((ContentBox)ap.getChild(2),s);
	break;
      case 127: // root
	// A degree child holds the degree as its own first child. Example: degree 3 over 8 gives
	// pow(8, 1/3), about 2.
	if (((ContentBox)ap.getChild(1)).name.equals("degree")) {
	  t = Math.pow (ev((ContentBox)ap.getChild(2),s), 
			1/ev((ContentBox)ap.getChild(1).getChild(0), s));
	} else {
	  // without a degree, assume it is a square root
	  t = Math.sqrt( ev((ContentBox)ap.getChild(1),s) );
	}
	break;
      case 120: // power
	t = Math.pow (ev((ContentBox)ap.getChild(1),s), 
		      ev((ContentBox)ap.getChild(2),s));
	break;
      case 192: // abs
	t = Math.abs( ev((ContentBox)ap.getChild(1),s) );
	break;

	// logarithms and exponential function
      case 128: // ln
	t = Math.log( ev((ContentBox)ap.getChild(1),s) );
	break;
      case 129: // log
	// logbase holds the base as its first child. Without it, log of 100 is ln(100)/ln(10), about
	// 2.
	if (((ContentBox)ap.getChild(1)).name.equals("logbase")) {
	  t = Math.log( ev((ContentBox)ap.getChild(2),s) )/
	    Math.log(ev((ContentBox)ap.getChild(1).getChild(0), s));
	} else {
		// without a logbase, assume log base 10
		t = Math.log( ev((ContentBox)ap.getChild(1),s) )/Math.log(10.0);
	}
	break;
      case 115: // exp
	t = Math.exp( ev((ContentBox)ap.getChild(1),s) );
	break;

      default:
	throw new EvaluationException(Messages.getString("Function not implemented in evaluator"));
      }
    
    // Any NaN result, such as ln or sqrt of a negative number, becomes an exception of type NaN;
    // infinities are returned as they are.
    if (Double.isNaN(t)) {
      throw new EvaluationException(Messages.getString("NaN when evaluating {0} at {1}", new String[]{f.name, s + ""}), Double.NaN);
    }
    return t;
  }

  /**
   * handles errors
   */
  private void handleError(String msg) {
    errorMsg = msg;
  
    if (printErrors) {
      // print errors to console
      System.out.println(errorMsg);
    }

  }
  

  /**
   * Non-static inner class, so it needs an enclosing Evaluator; type is -1 for plain failures and
   * NaN for NaN results.
   */
  public class EvaluationException extends Exception {

    private static final long serialVersionUID = 1L;
    private double type;

    public EvaluationException( String msg ) {
      super( msg );
      type = -1;
    }
    
    public EvaluationException( String msg, double type ) {
      super(msg);
      this.type = type;
    }

    public double getType() 
    {
      return type;
    }
  }

  public void setPrintErrors(boolean print) {
    printErrors=print;
  }

  /**
  * testing function 
  */
  public static void main(String[] argv ) 
  {
   // Manual check: parses a sample expression with the no-argument constructor and prints any
   // failure message.
   String mathml=
       "<mml:math xmlns:mml='http://www.w3.org/1998/Math/MathML' overflow='scroll'>"+
       "<mml:mrow>"+
       "<mml:msub><mml:mi>e</mml:mi><mml:mi>ij</mml:mi></mml:msub>"+
       "<mml:mo>=</mml:mo>"+
       "<mml:mrow>"+
       "<mml:mo>|</mml:mo>"+
       "<mml:mrow>"+
       "<mml:mtable>"+
       "<mml:mtr>"+
         "<mml:mtd columnalign='center'><mml:msub><mml:mi>e</mml:mi><mml:mn>11</mml:mn></mml:msub></mml:mtd>"+
         "<mml:mtd columnalign='center'><mml:msub><mml:mi>e</mml:mi><mml:mn>12</mml:mn></mml:msub></mml:mtd>"+
         "<mml:mtd columnalign='center'><mml:msub><mml:mi>e</mml:mi><mml:mn>13</mml:mn></mml:msub></mml:mtd>"+
       "</mml:mtr>"+
       "<mml:mtr>"+
         "<mml:mtd columnalign='center'><mml:msub><mml:mi>e</mml:mi><mml:mn>21</mml:mn></mml:msub></mml:mtd>"+
         "<mml:mtd columnalign='center'><mml:msub><mml:mi>e</mml:mi><mml:mn>22</mml:mn></mml:msub></mml:mtd>"+
         "<mml:mtd columnalign='center'><mml:msub><mml:mi>e</mml:mi><mml:mn>23</mml:mn></mml:msub></mml:mtd>"+
       "</mml:mtr>"+
       "<mml:mtr>"+
         "<mml:mtd columnalign='center'><mml:msub><mml:mi>e</mml:mi><mml:mn>31</mml:mn></mml:msub></mml:mtd>"+
         "<mml:mtd columnalign='center'><mml:msub><mml:mi>e</mml:mi><mml:mn>32</mml:mn></mml:msub></mml:mtd>"+
         "<mml:mtd columnalign='center'><mml:msub><mml:mi>e</mml:mi><mml:mn>33</mml:mn></mml:msub></mml:mtd>"+
       "</mml:mtr>"+
       "</mml:mtable>"+
       "</mml:mrow>"+
       "<mml:mo>|</mml:mo>"+
       "</mml:mrow>"+
       "</mml:mrow>"+
       "</mml:math>"+
       "";

    try {
      Evaluator meval = new Evaluator();
      
      meval.setMathMLJ(mathml);
      
    } catch (Exception e) {
      System.out.println(e.getMessage());
    } 
    
  }
  
}

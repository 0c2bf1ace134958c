package welmefen.eval;

import java.util.Random;

import javax.swing.JApplet;

import welmefen.app.Handler;
import welmefen.resources.Messages;
import welmefen.util.VersionInfo;

/**
 * This class acts as a front for comparing MathML strings.
 * It currently has 3 methods for comparison: as a string, as
 * content MathML, and as a function.  
 */
public class Comparator {

    /**
     * Each Evaluator parses one side; both share one Handler and stay quiet, so reporting is left
     * to handleError here.
     */
    private Evaluator eval1;
    private Evaluator eval2;

    // The MathML markup being compared
    private String mml1;
    private String mml2;

    // the message returned by canCompare...(),
    // or a description of the problem the evaluator encountered
    private String errorMsg; 

    // Whether or not to print error messages to console
    private boolean printErrors;

    // number of points to evaluate the two expressions in a range 
    // and compare them for equality
    private final static int NEVALPTS = 100; 

    // tolerance for the absolute difference between the evaluations 
    private final static double EVALTOL = 1.0E-14;

    /**
     * Shared by all instances; each instance draws its own points once in init().
     */
    private final static Random rand = new Random();

    // the points on which to evaluate
    private double[] evalpts; 

    public Comparator(Handler h) {
	init(h);
    }

    /**
     * the "empty" constructor -- present because we can't require
     * that the user always supply the handler from which
     * initial params are read
     */
    public Comparator() {
	// Without a Handler, a throwaway JApplet supplies default parameters.
	JApplet tmp = new JApplet();

	Handler h = new Handler();
	h.setParameters(tmp);

	init(h);
    }

    private void init(Handler h) {
	eval1 = new Evaluator(h);
	eval1.setPrintErrors(false);

	eval2 = new Evaluator(h);
	eval2.setPrintErrors(false);

	errorMsg = "";
	
	printErrors = true;

	evalpts = new double[NEVALPTS];

	// generate the evaluation points
	for (int i=0; i<evalpts.length; i++) {
	    // Points lie in [0, 1) and stay fixed for this instance, so compareAsFunction tests
	    // agreement only there; functions that agree on that interval compare equal.
	    evalpts[i] = rand.nextDouble();
	}
    }


    /**
     * set the MathML for the comparator to use
     * @param mmls1, mmls2 MathML strings to compare
     */
    public void setMathML(String mmls1, String mmls2) 
    {
	mml1 = mmls1;
	mml2 = mmls2;
    }

    /**
     * checks whether the Comparator will be able to compare two MathML
     * strings at each/some of the levels.
     * Returns true only if it can work at all cases, false otherwise.
     */
    public boolean canCompare() 
    {
	// Each level re-runs the ones below it, so both strings are parsed several times; evaluation
	// stops at the first failure and leaves its message in errorMsg.
	return canCompareAsString() && canCompareAsContent() && canCompareAsFunction();
    }

    /**
     * checks whether the Comparator will be able to compare two MathML
     * strings through a string comparison
     */
    public boolean canCompareAsString() 
    {
	// check only to see if we actually have something to compare
	if ("".equals(mml1) || "".equals(mml2)) {
	    // Only empty strings are rejected at this level.
	    handleError(Messages.getString("Error comparing: empty MathML string"));
	    return false;
	} 

	errorMsg="";
	return true;
    }

    /**
     * checks whether the Comparator will be able to compare two MathML
     *  strings at the level of content.
     */
    public boolean canCompareAsContent() 
    {

	// first check that we can compare the strings at all -- 
	// in effect, check for non-emptyness
	if (canCompareAsString() == false)
	    return false;


	// The return value of setMathML is not used; failure shows up in getError(), which the
	// evaluator clears on success. Re-parsing also drops each evaluator's free variable and
	// bindings.
	eval1.setMathML(mml1);
	if (!eval1.getError().equals("")) {
	    handleError(Messages.getString("Expression")+" 1 - "+eval1.getError());
	    return false;
	}

	eval2.setMathML(mml2);
	if (!eval2.getError().equals("")) {
	    handleError(Messages.getString("Expression")+" 2 - "+eval2.getError());
	    return false;
	}
 
	// NO ERRORS!
	errorMsg="";
	return true;
    }


    /**
     * checks whether the Comparator will be able to compare two MathML
     *  strings at the level of function.
     */
    public boolean canCompareAsFunction() {

	// first check content
	if (canCompareAsContent() == false)
	    return false;

	// canEvaluate evaluates at 1.0 and so fixes each evaluator's free variable, which evalAt in
	// compareAsFunction relies on.
	if (eval1.canEvaluate() == false) {
	    handleError(Messages.getString("Expression")+" 1 - "+eval1.getError());
	    return false;
	}

	if (eval2.canEvaluate() == false) {
	    handleError(Messages.getString("Expression")+" 2 - "+eval2.getError());
	    return false;
	}

	// NO ERRORS!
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
     * check whether the two equations are equivalent at the level of MathML 
     * strings
     */
    public boolean compareAsString() 
    {
	// Only leading and trailing whitespace is ignored; inner whitespace must match exactly.
	if (canCompareAsString()) {
	    // compare now

	    // careful not to implement this as "==", since Strings are objects
	    return mml1.trim().equals(mml2.trim());
	}
	return false;
    }
	
    /**
     * check whether the two equations are equivalent at the level of 
     * content MathML 
     */
    public boolean compareAsContent() {
	if (canCompareAsContent()) {
	    // compare now

	    // careful not to implement this as "==", since Strings are objects
	    return eval1.getContentMathML().trim().equals(eval2.getContentMathML().trim());
	}
	return false;
    }


    /**
     * check whether the two equations represent the same function
     */
    public boolean compareAsFunction() {
	// check the comparability first
	if (canCompareAsFunction()==false)
	    return false;

	// compare now
	for(int i=0; i<evalpts.length; i++) {
	    // The difference is absolute, not relative: values near 1e6 one ulp apart already differ
	    // by about 1.2e-10, far above 1e-14.
	    double v1 = eval1.evalAt(evalpts[i]);
	    double v2 = eval2.evalAt(evalpts[i]);
	    if (Double.isNaN(v1) != Double.isNaN(v2)
		|| Math.abs( v1-v2 ) > EVALTOL )
		return false;
	}

	return true;
    }

    /**
     * handles errors
     */
    private void handleError(String msg) {
	errorMsg = msg;

	if (printErrors)
	    System.out.println(errorMsg);
    }
    
    public void setPrintErrors(boolean print) {
	printErrors = print;
    }


}

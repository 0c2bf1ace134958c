package welmefen.grapher;

import welmefen.app.Handler;
import welmefen.eval.Evaluator;

/**
 * Subclass of GrapherObject, used to get
 * functionality out of Evaluator class.
 **/

public abstract class GrapherMathMLObject extends GrapherObject {
    
    Evaluator eval;

    public GrapherMathMLObject(String mml, Handler h) throws Exception {
	eval = new Evaluator(h);
	eval.setMathMLJ(mml); 
    }
    
    /**
     * Leaves eval null. setEval must be called before setMathML, getMathML or any recompute.
     */
    public GrapherMathMLObject() {
    }
    
    /** Sets the MathML to evaluate and recomputes the object **/
    public void setMathML(String mml) throws Exception {
	eval.setMathMLJ(mml);
	// Flags are set before recompute. recompute clears only the data flag, so the next paint still
	// rebuilds drawing data.
	setNeedsUpdate(true);
	recompute();
    }

    /** Allows external setting of Evaluator **/
    public void setEval(Evaluator aeval) {
	eval = aeval;
    }

    /** Returns the string representation of this original
        piece of mathml corresponding to the eval field. **/
    public String getMathML() {
	return eval.getMathML();
    }
}

package com.telberen.mathflow.sdk.eval;

import welmefen.app.Equation;

/**
 * API for MathFlow math evaluation engine.
 * May be used to evaluate MathML strings as either content math or
 * ordinary expressions.
 */
public class Evaluator
{
   /**
    * The Evaluator class is a facade that hides the underlying implementation
    * details to give the invoker a simple interface.  Every call is delegated
    * to the underlying welmefen evaluator.
    */
   public Evaluator() {
      // Each Evaluator owns its own welmefen evaluator, so the loaded expression and any bound
      // variables belong to this instance alone.
      myEvaluator = new welmefen.eval.Evaluator();
   }

   /**
    * Set the given MathML string to be evaluated.
    * @param mmls Must be either presentation or content MathML.
    * @return True if succesful, false otherwise.
    */
   public boolean setMathML(String mmls) {
      return myEvaluator.setMathML(mmls);
   }

   /**
    * Same input as setMathML, but this variant declares a checked Exception instead of returning a
    * boolean, so callers must catch it.
    */
   public void setMathMLJ(String mmls) throws Exception {
      myEvaluator.setMathMLJ(mmls);
   }

   /**
    * Get the current MathML string corresponding to the loaded expression.
    * @return The MathML string loaded with setMathML(), translated to presentation
    * markup if necessary.
    */
   public String getMathML() {
      return myEvaluator.getMathML();
   }

   /**
    * Get the current content MathML string corresponding to the loaded expression.
    * @return The MathML string loaded with setMathML() or a presentation-to-content
    * translation thereof.
    */
   public String getContentMathML() {
      return myEvaluator.getContentMathML();
   }

   /**
    * Returns the welmefen Equation type directly, so callers of this method depend on the welmefen
    * package.
    */
   public Equation getMathMLDocument() {
      return myEvaluator.getMathMLDocument();
   }

   public int getInequalityType() {
      return myEvaluator.getInequalityType();
   }

   /**
    * Forwarded unchanged. The binding lives in the underlying evaluator of this instance, not in
    * this facade.
    */
   public void bindVariable(String bvar, double val) {
      myEvaluator.bindVariable(bvar, val);
   }

   public void unbindVariable(String bvar) {
      myEvaluator.unbindVariable(bvar);
   }

   /**
    * Test to see if an expression is available to be evaluated.
    * @return True if the Evaluator has a MathML string loaded, false otherwise.
    */
   public boolean canEvaluate() {
      return myEvaluator.canEvaluate();
   }

   public String getError() {
      return myEvaluator.getError();
   }

   public String getVersion() {
      return myEvaluator.getVersion();
   }

   /**
    * Evaluate the loaded MathML expression at the given value.
    * @param s The value at which to evaluate the expression.
    * @return The value of the expression at the given value of s.
    */
   public double evalAt(double s) {
      return myEvaluator.evalAt(s);
   }

   /**
    * Same as evalAt, except that it declares a checked Exception, so callers must handle it.
    */
   public double evalAtJ(double s) throws Exception {
      return myEvaluator.evalAtJ(s);
   }

   public void setPrintErrors(boolean print) {
      myEvaluator.setPrintErrors(print);
   }

   private welmefen.eval.Evaluator myEvaluator;
}

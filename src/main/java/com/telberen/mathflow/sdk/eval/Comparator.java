/*
 * Gives SDK callers a MathML comparison that keeps one welmefen comparator per instance and
 * forwards each call to it unchanged. setMathML loads the pair, and the can* checks, compare*
 * results and error text then come from that comparator.
 */
package com.telberen.mathflow.sdk.eval;

/**
 * Facade over welmefen.eval.Comparator. Every method delegates, so the can* and compare* results
 * refer to the pair most recently given to setMathML.
 */
public class Comparator
{
	public Comparator()
	{
		// The underlying comparator is created here, and the field below is the only reference the
		// facade keeps to it.
		myComparator = new welmefen.eval.Comparator();
	}

	/**
	 * Call this before any can* or compare* method, because those act on whatever pair was loaded
	 * last.
	 */
	public void setMathML(String mmls1, String mmls2)
	{
		myComparator.setMathML(mmls1, mmls2);
	}

	public boolean canCompare()
	{
		return myComparator.canCompare();
	}

	public boolean canCompareAsString()
	{
		return myComparator.canCompareAsString();
	}

	public boolean canCompareAsContent()
	{
		return myComparator.canCompareAsContent();
	}

	public boolean canCompareAsFunction()
	{
		return myComparator.canCompareAsFunction();
	}

	public String getError()
	{
		return myComparator.getError();
	}

	public String getVersion()
	{
		return myComparator.getVersion();
	}

	public boolean compareAsString()
	{
		return myComparator.compareAsString();
	}

	public boolean compareAsContent()
	{
		return myComparator.compareAsContent();
	}

	public boolean compareAsFunction()
	{
		return myComparator.compareAsFunction();
	}

	/**
	 * The flag is forwarded as given, and the underlying comparator decides what printing errors
	 * means.
	 */
	public void setPrintErrors(boolean print)
	{
		myComparator.setPrintErrors(print);
	}

	private welmefen.eval.Comparator myComparator;
}

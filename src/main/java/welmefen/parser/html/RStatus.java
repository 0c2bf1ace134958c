/*
 * Packs a success flag, a module number and a code into one long, in the layout ToHRESULT returns,
 * with the module stored offset by four.
 */
package welmefen.parser.html;

// Return status


public class RStatus
{
  public static final RStatus Ok      = new RStatus(true, 0, 0);
  public static final RStatus Failure = new RStatus(false, 0, 0);

  /**
   * The int literal 0x80000000 is negative, so failure values widen to a negative long, which
   * IsSuccess tests for.
   */
  private final long rscFailure = 0x80000000;
  private final long rscSuccess = 0x00000000;

  RStatus(long stat) {mStat = stat;}

  RStatus(boolean success) 
  {
    mStat = success ? rscSuccess : rscFailure;
  }

  RStatus(
    boolean success,
    int     mod,
    int     code)
  {
    // The code fills the low 7 bits and module+4 the next 9, so Ok is (0+4)<<7 = 512 and Module()
    // gives 0 back.
    mStat = 
      (success ? rscSuccess : rscFailure) +
      (((mod + 4) << 7) + code);
  }

  boolean equals(RStatus r)
  {
    return r.mStat == mStat ? true : false;
  }

  boolean notEquals(RStatus r)
  {
    return r.mStat != mStat ? true : false;
  }

  boolean IsSuccess()
  {
    return mStat >= 0 ? true : false;
  }

  int Code()
  {
    return (int)(mStat & ((1 << 7) - 1));
  }

  int Module()
  {
    return (int)(((mStat >> 7) & ((1 << 9) - 1)) - 4);
  }

  long ToHRESULT()
  {
    return mStat;
  }

  private long  mStat;
};

/*
 * Java side of the native least-squares fitter "FIT" (src/main/c/FIT.c, built as libFIT.so).
 *
 * A subclass supplies the model by declaring
 *
 *   private int CallBackTheory(int dataSite, int parNum, double[] par, int funcNum,
 *                              double[] aTime, double[] aTheory)
 *
 * The native side looks the method up on the object's own class first and then on its
 * superclasses, so it may be declared private in any class of the hierarchy. For every evaluation
 * it is called with dataSite = 0, funcNum = 0, parNum = the number of parameters, par = a copy of
 * the trial parameters, aTime = the aX array given to Run (passed through untouched, may be null)
 * and aTheory = an array of aN zeros that the callback must fill (adding into it is fine, since it
 * is zeroed before every call). A non-zero return value stops the fit; the best parameters found
 * so far are still written back.
 *
 * The fit is a bounded Levenberg-Marquardt minimisation of
 *   X2 = sum over i of ((aY[i] - theory[i]) / aError[i])^2
 * with forward-difference derivatives. Its settings are the rows of Options, read by index, so a
 * subclass that replaces Options must keep the rows below in the same order.
 */
package Algorithms;

public class FitCppInterface extends OptionsSet {

  /**
   * Max Iter  - largest number of Levenberg-Marquardt iterations (one derivative matrix each);
   *             0 only evaluates the start point.
   * Max X2    - X2 ceiling: a start point above it is not fitted, a trial step above it is
   *             rejected; 0 or less means no ceiling.
   * Stop X2   - an accepted step is small when it lowers X2 by less than this fraction of X2.
   * Stop Pars - a step is also small when every parameter moves by less than
   *             Stop Pars*(|p| + Stop Pars). Two small accepted steps in a row, or a rejected
   *             step that is small in this sense, end the fit.
   * Max L     - the fit ends when lambda has to grow beyond this value.
   * Init L    - starting lambda (0 starts with a pure Gauss-Newton step).
   * Decr L    - lambda is multiplied by this after an accepted step and divided by it after a
   *             rejected one (a lambda of 0 becomes 0.001 on the first rejection).
   * Delta     - forward-difference step for parameters whose aStep entry is 0 (or aStep null):
   *             Delta*max(|p|, 1.5e-8), or Delta when p is 0.
   * The native side reads these by position; values out of range fall back to the defaults.
   */
  private Object[][] Opt={   { "Title","Value","Default","ToShowUp","Begin","End","Step" } ,
    { "Max Iter"  ,Integer.valueOf(100),Integer.valueOf(100),Boolean.TRUE,Integer.valueOf(1),Integer.valueOf(10000),Integer.valueOf(100) },
    { "Max X2"    ,Double.valueOf(1e20),Double.valueOf(1e20),Boolean.TRUE,Double.valueOf(0),null,Double.valueOf(100) },
    { "Stop X2"   ,Double.valueOf(1e-5),Double.valueOf(1e-5),Boolean.TRUE,Double.valueOf(0),Double.valueOf(1),Double.valueOf(0.0001) },
    { "Stop Pars" ,Double.valueOf(1e-5),Double.valueOf(1e-5),Boolean.TRUE,Double.valueOf(0),Double.valueOf(1),Double.valueOf(0.0001) },
    { "Max L"     ,Double.valueOf(1e20),Double.valueOf(1e20),Boolean.TRUE,Double.valueOf(1),Double.valueOf(1e20),Double.valueOf(100) },
    { "Init L"    ,Double.valueOf(0)   ,Double.valueOf(0)   ,Boolean.TRUE,Double.valueOf(0),Double.valueOf(10),Double.valueOf(0.1) },
    { "Decr L"    ,Double.valueOf(0.1) ,Double.valueOf(0.1) ,Boolean.TRUE,Double.valueOf(0),Double.valueOf(1),Double.valueOf(0.01) },
    { "Delta"     ,Double.valueOf(0.05),Double.valueOf(0.05),Boolean.TRUE,Double.valueOf(0),Double.valueOf(1),Double.valueOf(0.01) }
        };

  public String getClassName() { return getClass().getName();}
  public String getPageName() { return "Fit Options";}

  static {
    System.loadLibrary("FIT");
  }

  public FitCppInterface()  {
    Height=300;
    Options=Opt;
  }

  private native double Run(double[] aX, double[] aY, double[] aError,
                            double[] aTheory, double[] aResiduals, int aN,
                            int[] aFixed, double[] aCovar,
                            double[] aPar, double[] aParError,
                            double[] aLow, double[] aHigh, double[] aStep, int aNpar,
                            double[] options);

  /**
   * Fits aNpar parameters to the first aN points of aY and returns the final X2.
   *
   * @param aX         passed unchanged to CallBackTheory as its aTime argument; may be null
   * @param aY         measured values (points that are NaN or infinite are left out of X2)
   * @param aError     standard error of each point; null, or an entry that is not positive,
   *                   gives that point weight 1
   * @param aTheory    out: theory at the fitted parameters (aN entries)
   * @param aResiduals out: weighted residuals (aY - theory)/aError (aN entries; 0 for left-out
   *                   points)
   * @param aN         number of points
   * @param aFixed     optional: a non-zero entry holds that parameter at its start value
   * @param aCovar     optional out: covariance matrix, aNpar*aNpar row-major, the inverse of the
   *                   weighted normal matrix at the result (rows of held parameters are 0)
   * @param aPar       in: start values, out: fitted values (each clamped to its bounds)
   * @param aParError  optional out: sqrt of the covariance diagonal (NaN if it is singular)
   * @param aLow       optional lower bounds (null means unbounded)
   * @param aHigh      optional upper bounds (null means unbounded)
   * @param aStep      optional absolute derivative steps; null, or an entry of 0, uses Delta.
   *                   aLow, aHigh, aStep are the 2nd, 3rd and 4th arrays that
   *                   BaseLink.getParameters fills (LBB, UBB, SYY)
   * @param aNpar      number of parameters
   * @throws IllegalArgumentException for arrays that are too short or bounds with low > high;
   *         an exception thrown by CallBackTheory ends the fit and propagates unchanged
   */
  public double Run(double[] aX, double[] aY, double[] aError,
                    double[] aTheory, double[] aResiduals, int aN,
                    int[] aFixed, double[] aCovar,
                    double[] aPar, double[] aParError,
                    double[] aLow, double[] aHigh, double[] aStep, int aNpar) {
    return Run(aX, aY, aError, aTheory, aResiduals, aN,
               aFixed, aCovar, aPar, aParError,
               aLow, aHigh, aStep, aNpar,
               getOptionsDouble());
  }
}

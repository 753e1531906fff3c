/*
 * Declares the option table for a native MEM routine and bridges Java calls to it. The public Run
 * reorders its arguments and appends the current option values from getOptionsDouble before
 * calling the native Run. InterCallBack copies the iteration number into both optional progress
 * bars and returns 1 once isStopped is set, else 0; Stop_actionPerformed sets that flag and
 * StopFinished_actionPerformed clears it.
 */
package Algorithms;

import javax.swing.JProgressBar;

public class MemCppInterface extends OptionsSet  {
  public boolean isStopped=false;
  public JProgressBar progressBar=null;
  public JProgressBar progressBatchBar=null;


  /**
   * Row 0 names the columns indexed by OptionsSet's i_Opt constants; each later row is one option,
   * and its position fixes its slot in the array sent to native code, e.g. "Aim" is row 7 and
   * lands at index 6.
   */
  private Object[][] Opt={   { "Title","Value","Default","ToShowUp","Begin","End","Step" } ,
    { "Stage I: Convergence Rate"    ,new Double(0.5),new Double (0.5),new Boolean(true),new Double (0),new Double (1),new Double (0.05) },
    { "Stage I: Iterations"     ,new Integer(50),new Integer(50),new Boolean(true),new Integer(0),null,new Integer(10) },
    { "Stage II: Convergence Rate " ,new Double(0.3),new Double (0.3),new Boolean(true),new Double (0),new Double (1),new Double (0.05) } ,
    { "Stage II: Iterations"    ,new Integer(200),new Integer(200),new Boolean(true),new Integer(0),null,new Integer(10) },
    { "Stage III: Convergence Rate" ,new Double(0.2),new Double (0.2),new Boolean(true),new Double (0),new Double (1),new Double (0.05) } ,
    { "Stage III: Iterations"   ,new Integer(500),new Integer(500),new Boolean(true),new Integer(0),null,new Integer(10) },

    { "Aim"           ,new Double (1.0),new Double (1.0),new Boolean(true),new Double (0),null,new Double (0.05) },
    { "Tolerance"        ,new Double(0.1),new Double (0.1),new Boolean(true),new Double (0),null,new Double (0.10) },
    { "Icfwid"           ,new Integer(0),new Integer(0),new Boolean(true),new Integer(0),null,new Integer(1) },
    { "Criterion"       ,new Integer(4),new Integer(4),new Boolean(true),new Integer(1),new Integer(4),new Integer(1) },
    { "Entropy"        ,new Integer(2),new Integer(2),new Boolean(true),new Integer(1),new Integer(4),new Integer(1) },
    { "Noise"          ,new Integer(1),new Integer(1),new Boolean(true),new Integer(1),new Integer(2),new Integer(1) }
        };

  public String getClassName() { return getClass().getName();}
  public String getPageName() { return "MEM Options";}

  static {
    // Runs once when the class is initialized; if the library cannot be loaded,
    // UnsatisfiedLinkError is thrown and the class cannot be used.
    System.loadLibrary("MEM");
  }

  public static int
            _Exponential=0,
            _Deconvolution=1,
            _External=2;

  /**
   * Options refers to this instance's own Opt array, so edits made through OptionsSet change Opt.
   */
  public MemCppInterface()  {
   Height=360;
    Options=Opt;
  }
  private native void Run(int insize, double[] yvector
                         ,int outsize,double[] rvector
                         ,int ExpOrLinearPF,double[] options);
  public void Run(int ExpOrLinearPF, double[] yvector
                 ,int insize,double[] rvector
                 ,int outsize) {
    // The options array has one slot more than there are options, with the last slot left at 0.
    Run(insize,yvector,
        outsize,rvector,
        ExpOrLinearPF,
        getOptionsDouble());
  }
  private int CallBackOpus(int i,double[] yvector,int j,double[] rvector) { return 0;}
  private int CallBackTropus(int i,double[] rvector,int j,double[] yvector) { return 0;}
  private int InterCallBack(int CurrentIteration) {
    if (progressBar!=null)      progressBar.setValue(CurrentIteration);
    if (progressBatchBar!=null) progressBatchBar.setValue(CurrentIteration);
    // isStopped stays true until StopFinished_actionPerformed clears it, so every later call
    // returns 1 until then.
    if (isStopped) return 1; else return 0;
  }
  public void Stop_actionPerformed() {
    isStopped=true;
  }
  public void StopFinished_actionPerformed() {
    isStopped=false;
  }
}

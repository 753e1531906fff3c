/*
 * Holds the settings for one link between two sampled signals and builds the columns a caller fits
 * to data: a kernel convolved with the source signal (optionally a second-order kernel over the
 * product with the target signal) and, for self links, a background. The instance built with only
 * a BaseFS is the editing panel with kernel, background and times tables. The six-argument
 * constructor copies that panel's table arrays and widget states into a per-link instance, turns
 * time-table fractions into characteristic times, and lists rate assignments as numbered trials.
 * getNumberParameters, getParameters, getTheory and setLinks must walk the parameter vector in the
 * same order: first-order kernel terms, then second-order kernel terms, then background terms.
 */
package Model.NETI.Processor;

import Algorithms.MTable.MyTable;
import Algorithms.MTable.MyTablePanel;
import Algorithms.Universal;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

@SuppressWarnings("serial")
public class BaseLink extends JPanel {
/**
 * Source of the sampled data: Time holds the sample times, TimeSteps their count, and Noisy the
 * values of NumberNodes signals stored one block of TimeSteps after another.
 */
private BaseFS baseFS = null;
/**
 * Template panel whose tables and widget states the per-link constructor copies; it stays null in
 * the panel instance.
 */
private BaseLink baseLink = null;

private static String s_SelfRegulation = "SelfRegulation";
private boolean _SelfRegulation = true;

private static String s_AutoTerms = "AutoTerms";
private boolean _AutoTerms = false;

private static String s_AutoTimes = "AutoTimes";
private boolean _AutoTimes = false;

/**
 * Codes compared with _KernelOrder; only _2_Order makes setNewKernel and getTheory build and use
 * the MatSecond columns.
 */
private int _1_Order = 0;
private int _2_Order = 1;
private static String s_KernelOrder = "KernelOrder";
private int _KernelOrder = _1_Order;  //0-1Order, 1-2order

/**
 * These codes equal the positions in DefModels, so a combo box index is stored directly in
 * _DefModel.
 */
private int _DefModelExp = 0;
private int _DefModelInv = 1;
private int _DefModelPoly = 2;
private int _DefModelDiff = 3;
private static String s_DefModel = "DefModel";
private int _DefModel = _DefModelExp;

/**
 * Column indices into rows of the kernel and background arrays; row 0 of each array holds column
 * names and every later row holds one term.
 */
private int _LMExp = 0;    //use for matrix arrays
private int _LMInv = 1;
private int _LMPoly = 2;

/**
 * One default kernel term: exponent weight 1, no inverse factor, polynomial power 0.
 */
private Object[][] DefKernelTableArray =  //default array for the kernel table
{{"Exponent", "Inverse", "Polynom"},                      
 {new Double(1.),  new Double(0.),   new Double(0.) }};

/**
 * One term whose only nonzero entry is in the polynomial column; the per-link constructor uses it
 * when the model is Differential.
 */
private Object[][] DifKernelTableArray =  //array for _DefModelDiff
{{"Exponent", "Inverse", "Polynom"},                      
 {new Double(0.),  new Double(0.),   new Double(1.) }};

/**
 * Term rows used by a per-link instance, taken from the template kernel table or
 * DifKernelTableArray; changeComplexity reads only the first _KernelTerms numeric rows.
 */
public Object[][] kernelTableArray = null; //real model table array
public  MyTable kernelTable = new MyTable(DefKernelTableArray,0,-1);

private Object[][] DefBackTableArray =  //default array for the background table
{{"Exponent", "Inverse", "Polynom"},                      
 {new Double(0.),  new Double(0.),   new Double(0.) }};

private Object[][] DifBackTableArray =  //array for DefModelDiff
{{"Exponent", "Inverse", "Polynom"},                      
 {new Double(0.),  new Double(0.),   new Double(1.) }};

private Object[][] backTableArray = null;
private MyTable backTable = new MyTable(DefBackTableArray,1,-1);

/**
 * Column indices of the times table and also the first index into ChTimes.
 */
private int _TTExp = 0;    //0-Exp, 1-Inverse
private int _TTInv = 1;
/**
 * Entries are fractions of the last sample time; 0.5 with a last time of 20 gives a characteristic
 * time of 10.
 */
private Object[][] DefTimesTableArray =    //default array for the times table
{{"Exponent", "Inverse"},
 {new Double(.5), new Double(.5)}};

public Object[][] timesTableArray = null;   

public MyTable timesTable = new MyTable(DefTimesTableArray,0,-1);
/**
 * Indexed [column][row]: ChTimes[_TTExp] supplies exponential rates and ChTimes[_TTInv] inverse
 * rates, one value per times-table row.
 */
private double[][] ChTimes = null;    //karakteristic times

/**
 * Number of leading kernel rows in use; every Kernel weight and rate array has this length.
 */
private int _KernelTerms = 0;    //Number terms in kernel
private double[] KernelPolyWeights = null; //weights for polynom model
private double[] KernelExpWeights = null; //weights for exponenta model
private double[] KernelInvWeights = null; //weights for inverse model
private double[] KernelExpRates = null; //exponenta rates
private double[] KernelInvRates = null; //inverse rates
/**
 * Each element is an int[] of ascending times-table row indices, one per term with a nonzero
 * exponent weight (the Inv vectors do the same for inverse weights).
 */
private Vector KernelExpTrials = new Vector();
private Vector KernelInvTrials = new Vector();

private int _BackTerms = 0;    //Number terms in background
private double[] BackPolyWeights = null; //weights for polynom model
private double[] BackExpWeights = null; //weights for exponenta model
private double[] BackInvWeights = null; //weights for inverse model
private double[] BackExpRates = null; //exponenta rates
private double[] BackInvRates = null; //inverse rates
private Vector BackExpTrials = new Vector();
private Vector BackInvTrials = new Vector();

/**
 * Offsets added directly to Noisy indices by Convol and ConvolDifferential; nNodeTo is read only
 * for the second-order columns.
 */
private int nNodeFrom;
private int nNodeTo;
/**
 * Combined trial index that setNewKernel splits into an exponential and an inverse trial.
 */
private int nKernelTrial;
/**
 * Background terms are built, counted and fitted only when this is true.
 */
private boolean isSelf = false;

/**
 * Stored term after term: term j at sample i sits at j*TimeSteps+i; the Differential model uses a
 * single column of TimeSteps values.
 */
private double[] MatFirst = null;
private double[] MatSecond = null;
/**
 * Background columns in the same term-major layout as MatFirst.
 */
private double[] Background = null;

/**
 * Sum of absolute fitted kernel parameters, set by setLinks and reset to 0 by changeComplexity.
 */
public double LinkStrength = 0;
/**
 * When positive, the per-link constructor starts with kernel terms and changeComplexity refuses to
 * drop the last term.
 */
public double TrueLink = 0;

private BorderLayout borderLayoutMain = new BorderLayout();

private JPanel jPanelTables = new JPanel();
private BorderLayout borderLayoutTables = new BorderLayout();
private JTabbedPane jTabbedPaneTables = new JTabbedPane();

private JPanel jPanelKernelTablePanel = new JPanel();
private BorderLayout borderLayoutKernelTablePanel = new BorderLayout();
private JPanel jPanelBackTablePanel = new JPanel();
private BorderLayout borderLayoutBackTablePanel = new BorderLayout();
private JPanel jPanelTimesTablePanel = new JPanel();
private BorderLayout borderLayoutTimesTablePanel = new BorderLayout();

private MyTablePanel kernelTablePanel = new MyTablePanel(kernelTable);
private JPanel jPanelControlKernel = new JPanel();
private GridLayout gridlayoutControlKernel = new GridLayout();
private JCheckBox jCheckBoxSelfRegulation = new JCheckBox();
private JCheckBox jCheckBoxAutoTerms = new JCheckBox();
/**
 * Order must match the _DefModel codes.
 */
private String[] DefModels = {"Exponent", "Inverse",
                              "Polynom", "Differential"};

private JComboBox jComboBoxDefModels = new JComboBox(DefModels);
private MyTablePanel backTablePanel = new MyTablePanel(backTable);
private MyTablePanel timesTablePanel = new MyTablePanel(timesTable);
private JPanel jPanelControlTimes = new JPanel();
private GridLayout gridlayoutControlTimes = new GridLayout();
private JCheckBox jCheckBoxAutoTimes = new JCheckBox();
private JButton jButtonAutoTimes = new JButton();
private JPanel jPanelKernelOrder = new JPanel();
private GridLayout gridLayoutKernelOrder = new GridLayout();
private JLabel jLabelKernelOrder = new JLabel();
private String[] strKernelOrder = {"1-Order", "2-Order"};
private JComboBox jComboBoxKernelOrder = new JComboBox(strKernelOrder);


/**
 * Full runtime class name, used inside every key in SetDefaultMap.
 */
public String getClassName()
  {
  return getClass().getName(); 
  }
  

//####################################################################### Constructor
//                                                                         Constructor
//                                                                         Constructor                                                            
public BaseLink(BaseFS baseFS)
  {this.baseFS = baseFS;
  // Only this constructor lays out the widgets; an exception from jbInit is printed and the panel
  // may stay partly built.
  try
    {jbInit();
    }
  catch(Exception e)
    {e.printStackTrace();
    }
  }
  
//###################################################################### JBuilder
//                                                                       JBuilder
//                                                                       JBuilder
//                                                                       JBuilder
//                                                                       JBuilder
//                                                                       JBuilder
private void jbInit() throws Exception
  {
  // Builds three tabs; only the kernel tab has a control strip, and the model combo box is the
  // only control added to it.
  this.setLayout(borderLayoutMain);

  this.add(jPanelTables, BorderLayout.CENTER);

  jPanelTables.setLayout(borderLayoutTables);
  jPanelTables.add(jTabbedPaneTables, BorderLayout.CENTER);
  jTabbedPaneTables.add(jPanelKernelTablePanel, "Kernel");
  jTabbedPaneTables.add(jPanelBackTablePanel, "Background");
  jTabbedPaneTables.add(jPanelTimesTablePanel, "Times");

  jPanelKernelTablePanel.setLayout(borderLayoutKernelTablePanel);
  jPanelKernelTablePanel.add(kernelTablePanel,BorderLayout.CENTER);
  jPanelKernelTablePanel.add(jPanelControlKernel, BorderLayout.SOUTH);
  
  jPanelBackTablePanel.setLayout(borderLayoutBackTablePanel);
  jPanelBackTablePanel.add(backTablePanel,BorderLayout.CENTER);

  jPanelTimesTablePanel.setLayout(borderLayoutTimesTablePanel);
  jPanelTimesTablePanel.add(timesTablePanel,BorderLayout.CENTER);

  jPanelControlKernel.setLayout(gridlayoutControlKernel);

  jPanelControlKernel.add(jComboBoxDefModels, null);
  // The index is set before the listener is attached, so SelectDefModel does not run during
  // construction.
  jComboBoxDefModels.setSelectedIndex(_DefModel);
  jComboBoxDefModels.addActionListener(
    new ActionListener() 
      {public void actionPerformed(ActionEvent e) 
        {SelectDefModel();
        }
      });
  }   

//################################################### DefaultMap
//
public void SetDefaultMap(String ClassName,
                              TreeMap<String, String> DefaultMap) throws Exception
  {
  // Each table keeps its defaults under ClassName, this class name and a table suffix; the scalar
  // settings below are looked up with their current field value passed as the default argument.
  kernelTable.SetDefaultMap(ClassName+getClassName()+"kernelTable",
                            DefaultMap);
  backTable.SetDefaultMap(ClassName+getClassName()+"BackTable",
                          DefaultMap);
  timesTable.SetDefaultMap(ClassName+getClassName()+"TimesTable",
                           DefaultMap);
//-----
  _SelfRegulation = Universal.MapValue(DefaultMap,ClassName,
                                       getClassName(),s_SelfRegulation,
                                       _SelfRegulation);
  _AutoTerms = Universal.MapValue(DefaultMap,ClassName,
                                       getClassName(),s_AutoTerms,
                                       _AutoTerms);
  _AutoTimes = Universal.MapValue(DefaultMap,ClassName,
                                       getClassName(),s_AutoTimes,
                                       _AutoTimes);
  _KernelOrder = Universal.MapValue(DefaultMap,ClassName,
                                       getClassName(),s_KernelOrder,
                                       _KernelOrder);
  _DefModel = Universal.MapValue(DefaultMap,ClassName,
                                       getClassName(),s_DefModel,
                                       _DefModel);

  }

//################################################### set Fields
//
public void setInFields() throws Exception
  {
  // Pushes the stored settings into the tables and widgets; setUpFields goes the other way.
  kernelTable.setInFields();
  backTable.setInFields();
  timesTable.setInFields();
//-----
  jCheckBoxSelfRegulation.setSelected(_SelfRegulation);
  jCheckBoxAutoTerms.setSelected(_AutoTerms);
  jCheckBoxAutoTimes.setSelected(_AutoTimes);
  jComboBoxKernelOrder.setSelectedIndex(_KernelOrder);
  }
  
//################################################### set Fields
//
public void setUpFields() throws Exception
  {
  // Reads the edited widget states back into the fields; _DefModel is set by SelectDefModel, not
  // here.
  kernelTable.setUpFields();
  backTable.setUpFields();
  timesTable.setUpFields();
//-----
  _SelfRegulation = jCheckBoxSelfRegulation.isSelected();
  _AutoTerms = jCheckBoxAutoTerms.isSelected();
  _AutoTimes = jCheckBoxAutoTimes.isSelected();
  _KernelOrder=jComboBoxKernelOrder.getSelectedIndex();
  }
  
//################################################### write to BinStream
//
public void writeBinData(ObjectOutputStream oos)
                           throws Exception
  {
  // Stream order is three tables, then the self-regulation, auto-terms and auto-times flags and
  // the kernel order; readBinData reads in this order, so both must change together.
  kernelTable.writeBinData(oos);
  backTable.writeBinData(oos);
  timesTable.writeBinData(oos);
  oos.writeObject(new Boolean(_SelfRegulation)); 
  oos.writeObject(new Boolean(_AutoTerms)); 
  oos.writeObject(new Boolean(_AutoTimes)); 
  oos.writeObject(new Integer(_KernelOrder)); 
  }

//################################################### read from BinStream
//
public void readBinData(ObjectInputStream ois)
                          throws Exception
  {
  // A stream written in a different order fails here with a ClassCastException.
  kernelTable.readBinData(ois);
  backTable.readBinData(ois);
  timesTable.readBinData(ois);
  _SelfRegulation = ((Boolean)ois.readObject()).booleanValue(); 
  _AutoTerms = ((Boolean)ois.readObject()).booleanValue(); 
  _AutoTimes = ((Boolean)ois.readObject()).booleanValue(); 
  _KernelOrder = ((Integer)ois.readObject()).intValue(); 
  }

//################################################### set Control Enabled
//
public void setControlEnabled(boolean Mode)
  {
  // Switches every editing control at once; SelectDefModel calls it with true after a model
  // change.
  jCheckBoxSelfRegulation.setEnabled(Mode);
  kernelTable.setControlEnabled(Mode);
  kernelTablePanel.setControlEnabled(Mode);
  backTable.setControlEnabled(Mode);
  backTablePanel.setControlEnabled(Mode);
  timesTable.setControlEnabled(Mode);
  timesTablePanel.setControlEnabled(Mode);
  jCheckBoxAutoTerms.setEnabled(Mode);
  jCheckBoxAutoTimes.setEnabled(Mode);
  jButtonAutoTimes.setEnabled(Mode);
  jComboBoxKernelOrder.setEnabled(Mode);
  }

//################################################### Select Model
//
private void SelectDefModel()
  {
  // For every model except Differential, all numeric kernel cells are zeroed, then one column is
  // refilled in the array returned by getTableArray.
  _DefModel = jComboBoxDefModels.getSelectedIndex();
  if(_DefModel != _DefModelDiff)
    {Object[][] LM = kernelTable.getTableArray();
    for(int i=0; i<LM.length-1; i++)
      {for(int k=0; k<LM[0].length; k++)  
         {LM[i+1][k] = new Double(0.);
         }
      }
  //for "Exp" and "Inv" model
    if(_DefModel == _DefModelExp)
      {for(int i=0; i<LM.length-1; i++)
        {LM[i+1][_LMExp] = new Double(1.);
        }
      }
    // Exponent and Inverse put weight 1 in their column of every row; Polynomial below gives row i
    // the power i, so the rows read 0, 1, 2, and so on.
    if(_DefModel == _DefModelInv)
      {for(int i=0; i<LM.length-1; i++)
        {LM[i+1][_LMInv] = new Double(1.);
        }
      }
  //for "Poly" model
    if(_DefModel == _DefModelPoly)
      {for(int i=0; i<LM.length-1; i++)
        {LM[i+1][_LMPoly] = new Double(i);
        }
      }
    kernelTable.repaint();
    
    }
  setControlEnabled(true);
  // Differential hides the kernel table, auto-terms box, background table and times panels,
  // because the per-link constructor then uses the fixed Dif arrays instead of these tables.
  boolean VisibleMode = _DefModel != _DefModelDiff;

  kernelTablePanel.setVisible(VisibleMode);
  jCheckBoxAutoTerms.setVisible(VisibleMode);

  backTablePanel.setVisible(VisibleMode);
  
  timesTablePanel.setVisible(VisibleMode);
  jPanelControlTimes.setVisible(VisibleMode);
  }
  
//################################################### null Data
//
public void nullData()
  {ChTimes = null;  
  // Drops all computed arrays; the trial vectors are emptied and then set to null, so no method
  // that reads them (changeComplexity, the trial counters, setNewKernel, setBackgroundTrial) may
  // run afterwards.
  _KernelTerms = 0;  
  KernelInvRates = null;  
  KernelExpRates = null;  
  KernelInvWeights = null;  
  KernelExpWeights = null;  
  KernelPolyWeights = null;  
  _BackTerms = 0;    
  BackInvRates = null;  
  BackExpRates = null;  
  BackInvWeights = null;  
  BackExpWeights = null;  
  BackPolyWeights = null;  
//-----
  if(KernelExpTrials != null)
    {KernelExpTrials.clear();
    KernelExpTrials = null;  
    }

  if(KernelInvTrials != null)
    {KernelInvTrials.clear();
    KernelInvTrials = null;  
    }

  if(BackExpTrials != null)
    {BackExpTrials.clear();
    BackExpTrials = null; 
    }

  if(BackInvTrials != null)
    {BackInvTrials.clear();
    BackInvTrials = null; 
    }
  Background = null;
  MatSecond = null;
  MatFirst = null;
  }

//################################################### destroy Frame
//
public void destroyFrame()
  {
  // Releases the data held by the three tables.
  kernelTable.nullData();
  backTable.nullData();
  timesTable.nullData();
  }
  
//################################################### Model is Correct?
//
public boolean isModelCorrect()
  {if(_DefModel == _DefModelDiff)
    {return true;
    }
  // Each nonzero exponent or inverse weight needs its own times-table row, since a trial picks
  // distinct rows. With two times rows and three kernel rows carrying a nonzero exponent weight,
  // no trial exists and this returns false. All rows are counted, not only those in use.
  Object[][] KM = kernelTable.getTableArray();
  Object[][] BM = backTable.getTableArray();
  Object[][] TM = timesTable.getTableArray();
  boolean mc = true;
  int NumTimeTerms = TM.length-1;

  int BackExpTerms = 0;
  int BackInvTerms = 0;
  for(int i=0; i<BM.length-1; i++)
    {if(((Double)BM[i+1][_LMExp]).doubleValue() != 0)
      {BackExpTerms++;
      }
    if(((Double)BM[i+1][_LMInv]).doubleValue() != 0)
      {BackInvTerms++;
      }
    }

  if(BackExpTerms > NumTimeTerms ||
     BackInvTerms > NumTimeTerms) 
     {mc = false; }

  int KernelInvTerms = 0;
  int KernelExpTerms = 0;
  for(int i=0; i<KM.length-1; i++)
    {if(((Double)KM[i+1][_LMExp]).doubleValue() != 0)
      {KernelExpTerms++;
      }
    if(((Double)KM[i+1][_LMInv]).doubleValue() != 0)
      {KernelInvTerms++;
      }
    }

  if(KernelExpTerms > NumTimeTerms ||
     KernelInvTerms > NumTimeTerms) 
     {mc = false; }
  return mc;
  }

//################################################### Auto Init
//
public void AutoInit()
  {TimeScalesAutomatic(false);
  }

//################################################### is Differential
//
public boolean isDiffernetial()
  {return (_DefModel == _DefModelDiff);
  }

//################################################### Constructor BaseLink
//
//               BaseLink  BaseLink    BaseLink
//               BaseLink    
public BaseLink(BaseFS baseFS,
                BaseLink baseLink,
                boolean isSelf,
                int nNodeFrom,
                int nNodeTo,
                double TrueLink)
  {this.baseFS = baseFS;
  // This constructor does not call jbInit, so the widgets of a per-link instance only hold states
  // copied from the template, which changeComplexity reads later.
  this.baseLink = baseLink;
  this.isSelf = isSelf;
  this.nNodeFrom = nNodeFrom;
  this.nNodeTo = nNodeTo;
  this.TrueLink = TrueLink;
  // The assignment inside the call stores the template's model setting, which SetDefaultMap and
  // SelectDefModel keep, in _DefModel as well.
  jComboBoxDefModels.setSelectedIndex(_DefModel = 
                 baseLink._DefModel);
  
  jCheckBoxSelfRegulation.setSelected(baseLink.jCheckBoxSelfRegulation.isSelected());
  // Differential ignores the template tables and uses the fixed one-term arrays with auto-terms
  // and auto-times switched off.
  if(_DefModel == _DefModelDiff)
    {kernelTableArray = DifKernelTableArray;
    backTableArray = DifBackTableArray;
    timesTableArray = DefTimesTableArray; 
    jCheckBoxAutoTerms.setSelected(false);
    jCheckBoxAutoTimes.setSelected(false);
    }
  else
    {kernelTableArray = baseLink.kernelTable.getTableArray();
    // Other models take the template's current table arrays and its auto-terms, auto-times and
    // kernel-order widget states.
    backTableArray = baseLink.backTable.getTableArray();
    timesTableArray = baseLink.timesTable.getTableArray(); 

    jCheckBoxAutoTerms.setSelected(baseLink.jCheckBoxAutoTerms.isSelected());
    jCheckBoxAutoTimes.setSelected(baseLink.jCheckBoxAutoTimes.isSelected());
    jComboBoxKernelOrder.setSelectedIndex(_KernelOrder = 
                 baseLink.jComboBoxKernelOrder.getSelectedIndex());
    }
  // ChTimes[i][k] is times row k, column i, scaled by the last sample time; 0.25 with a last time
  // of 40 gives 10.
  ChTimes = new double[timesTableArray[0].length][timesTableArray.length-1];
  for(int i=0; i<timesTableArray[0].length; i++)
    {for(int k=0; k<timesTableArray.length-1; k++)
       {ChTimes[i][k] = ((Double)timesTableArray[k+1][i]).doubleValue()*
                              baseFS.Time[baseFS.TimeSteps-1];
       }
    }
  
  // A self link uses every background row as a term and counts how many carry nonzero exponent and
  // inverse weights.
  if(isSelf)     //Self regulation
    {_BackTerms = backTableArray.length-1;    //number base terms
    BackPolyWeights = new double[_BackTerms];
    BackExpWeights  = new double[_BackTerms];
    BackInvWeights  = new double[_BackTerms];
    BackExpRates    = new double[_BackTerms];
    BackInvRates    = new double[_BackTerms];
    int BackCountExpTerms = 0;
    int BackCountInvTerms = 0;
    for(int k=0; k<_BackTerms; k++)
      {BackPolyWeights[k] = ((Double)backTableArray[k+1][_LMPoly]).doubleValue();
      if((BackExpWeights[k] = ((Double)backTableArray[k+1][_LMExp]).doubleValue()) != 0)
        {BackCountExpTerms++;
        }
      if((BackInvWeights[k] = ((Double)backTableArray[k+1][_LMInv]).doubleValue()) != 0)
        {BackCountInvTerms++;
        }
      }

  //make BackExpTrials-vector
    BackExpTrials.clear();
    // Background trials are built even when a count is 0; recNumberTrials then adds one empty
    // trial, so getBackNumberTrials is at least 1 and setBackgroundTrial still finds a trial 0.
    recNumberTrials(timesTableArray.length-1,BackExpTrials,new int[BackCountExpTerms],
                    0,0,BackCountExpTerms);

  //make BackInvTrials-vector
    BackInvTrials.clear();
    recNumberTrials(timesTableArray.length-1,BackInvTrials,new int[BackCountInvTerms],
                    0,0,BackCountInvTerms);
    }

  // The kernel starts with no terms; zero-length arrays keep setNewKernel valid if no term is
  // added.
  _KernelTerms = 0;    //number kernel terms
          
  KernelPolyWeights = new double[_KernelTerms];
  KernelExpWeights  = new double[_KernelTerms];
  KernelInvWeights  = new double[_KernelTerms];
  KernelExpRates    = new double[_KernelTerms];
  KernelInvRates    = new double[_KernelTerms];

  // A known link starts with one term, or with all kernel rows when auto-terms is off.
  if(TrueLink>0) 
    {changeComplexity(1);     //Add one term
    }
  // Builds the kernel columns for trial nKernelTrial, which is 0 here.
  setNewKernel();
  }

//################################################### Complexity Up
//
//out True - Change Complexity is success
//    False- Change Complexity is unsuccess
public boolean changeComplexity(int AddTerm)
  {if(isSelf && !jCheckBoxSelfRegulation.isSelected())    //Self-regulation is denied
    {return false;
    }
  
  // With auto-terms on, terms change one at a time; with it off, the count jumps between 0 and all
  // rows. For three kernel rows: on gives 0, 1, 2, 3; off gives 0 then 3. Adding fails at the row
  // count; removing fails at 0, or at 1 when TrueLink is positive.
  if(AddTerm>0)     //Add Term
    {if(_KernelTerms >= kernelTableArray.length-1) 
       {return false;    //complexity Cannot be greated
       }
    if(jCheckBoxAutoTerms.isSelected())
      {_KernelTerms++;
      }
    else
      {_KernelTerms = kernelTableArray.length-1;
      }
    }
  else              //Delete Term
    {if((_KernelTerms == 0) || 
          (TrueLink>0 && _KernelTerms==1)) 
       {return false;    //complexity Cannot be less
       }
    if(jCheckBoxAutoTerms.isSelected())
      {_KernelTerms--;
      }
    else
      {_KernelTerms = 0;
      }
    }

  // Weights are rebuilt from the first _KernelTerms rows, counting the terms that need an
  // exponential or inverse rate.
  KernelPolyWeights = new double[_KernelTerms];
  KernelExpWeights  = new double[_KernelTerms];
  KernelInvWeights  = new double[_KernelTerms];
  KernelExpRates    = new double[_KernelTerms];
  KernelInvRates    = new double[_KernelTerms];

  int KernelCountExpTerms = 0;
  int KernelCountInvTerms = 0;
  for(int k=0; k<_KernelTerms; k++)
    {KernelPolyWeights[k] = ((Double)kernelTableArray[k+1][_LMPoly]).doubleValue();
    if((KernelExpWeights[k] = ((Double)kernelTableArray[k+1][_LMExp]).doubleValue()) != 0)
      {KernelCountExpTerms++;
      }
    if((KernelInvWeights[k] = ((Double)kernelTableArray[k+1][_LMInv]).doubleValue()) != 0)
      {KernelCountInvTerms++;
      }
    }
    
  //make KernelExpTrials-vector
    KernelExpTrials.clear();
    // Unlike the background, the kernel vectors stay empty when no term needs a rate;
    // getKernelNumberTrials counts an empty vector as one trial.
    if(KernelCountExpTerms > 0)
      {recNumberTrials(timesTableArray.length-1,KernelExpTrials,
                     new int[KernelCountExpTerms],0,0,KernelCountExpTerms);
      }
  //make KernelInvTrials-vector
    KernelInvTrials.clear();
    if(KernelCountInvTerms > 0)
      {recNumberTrials(timesTableArray.length-1,KernelInvTrials,
                     new int[KernelCountInvTerms],0,0,KernelCountInvTerms);
      }
    // MatFirst is not rebuilt here and nKernelTrial is kept; a caller must follow with
    // setKernelTrial using an index below getKernelNumberTrials.
    LinkStrength = 0;     //Initialization
    return true;
  }

//################################################### get Kernel Number Trials
//
//
public int getKernelNumberTrials()
  {return Math.max(KernelExpTrials.size(),1)*
          Math.max(KernelInvTrials.size(),1);
  }

//################################################### get Kernel Trial
//
//
public int getKernelTrial()
  {return nKernelTrial;
  }

//################################################### set Kernel Trial
//
//
public void setKernelTrial(int Trial)
  {nKernelTrial = Trial;
  // The valid range is 0 to getKernelNumberTrials()-1; each call rebuilds the convolution columns
  // at once.
  setNewKernel();   // define new kernel
  }

//################################################### set New Kernel
//
//
private void setNewKernel()
  {MatFirst = new double[_KernelTerms*baseFS.TimeSteps];
  // Column entries for sample 0 stay 0, because Convol writes only samples 1 and up.
  Arrays.fill(MatFirst,0);     //Initialization

  // Differential: a single column of left-point rectangle steps of the source signal, plus one
  // over the source-target product for second order.
  if(_DefModel == _DefModelDiff)
    {MatFirst = new double[baseFS.TimeSteps];
    ConvolDifferential(MatFirst,nNodeFrom,-1);
    if(_KernelOrder == _2_Order)
      {MatSecond = new double[baseFS.TimeSteps];
      ConvolDifferential(MatSecond,nNodeFrom,nNodeTo);
      }
    }
  else
    {int NumberInvTrials = Math.max(KernelInvTrials.size(),1);
    // The exponential trial changes slowest: with 2 exponential and 3 inverse trials there are 6
    // in all, and trial 4 gives exponential trial 1 and inverse trial 1.
    int nKernelExpTrial = nKernelTrial/NumberInvTrials;
    int nKernelInvTrial = nKernelTrial%NumberInvTrials;

    // Rates are reset first, so terms with zero weight keep rate 0.
    Arrays.fill(KernelExpRates,0);   //Initialization
    Arrays.fill(KernelInvRates,0);
    if(!KernelExpTrials.isEmpty())
      {defineExpRates(ChTimes[_TTExp],KernelExpTrials,nKernelExpTrial,
                               KernelExpRates,KernelExpWeights,_KernelTerms);
      }
    if(!KernelInvTrials.isEmpty())
      {defineExpRates(ChTimes[_TTInv],KernelInvTrials,nKernelInvTrial,
                               KernelInvRates,KernelInvWeights,_KernelTerms);
      }
  //make convolution
    Convol(MatFirst,nNodeFrom,-1);
    // Second-order columns convolve the kernel with the product of source and target signals.
    if(_KernelOrder == _2_Order)
      {MatSecond = new double[_KernelTerms*baseFS.TimeSteps];
      Arrays.fill(MatSecond,0);     //Initialization
      Convol(MatSecond,nNodeFrom,nNodeTo);
      }
    }
  }

//################################################### get Background Number Trials
//
//
public int getBackNumberTrials()
  {return Math.max(BackExpTrials.size(),1)*
          Math.max(BackInvTrials.size(),1);
  }

//################################################### set Background Trial
//
//
public void setBackgroundTrial(int Trial)
  {if(isSelf)     //make Background
    {if(_DefModel == _DefModelDiff)
      {Background = new double[baseFS.TimeSteps*2];
      // Two blocks of TimeSteps values: block 0 is 1 at sample 0 and 0 elsewhere, block 1 holds
      // the step widths Time[k]-Time[k-1].
      BackgroundDifferential();
      }
    else
      {int NumberInvTrials = Math.max(BackInvTrials.size(),1);
      // Same decoding as in setNewKernel, with the background trial counts.
      int nBackExpTrials = Trial/NumberInvTrials;
      int nBackInvTrials = Trial%NumberInvTrials;

      Arrays.fill(BackExpRates,0);   //Initialization
      Arrays.fill(BackInvRates,0);
      if(!BackExpTrials.isEmpty())
        {defineExpRates(ChTimes[_TTExp],BackExpTrials,nBackExpTrials,
                             BackExpRates,BackExpWeights,_BackTerms);
        }
      if(!BackInvTrials.isEmpty())
        {defineExpRates(ChTimes[_TTInv],BackInvTrials,nBackInvTrials,
                             BackInvRates,BackInvWeights,_BackTerms);
        }
      // One column per background row, filled by Background().
      Background = new double[baseFS.TimeSteps*_BackTerms];
      Background();
      }
    }
  }

//################################################### make Trials Rec
//
private void recNumberTrials(int n, Vector Trials,
                             int[] Trial, int i, int k,
                             int LTrial)
  {if(i == LTrial)
    {int[] TempTrial = new int[LTrial];
    // Lists every ascending choice of LTrial distinct indices from 0 to n-1, with i the position
    // being filled and k the smallest index allowed there. The shared Trial buffer keeps changing,
    // so each finished choice is copied. With n=3 and LTrial=2 it adds {0,1}, {0,2} and {1,2};
    // LTrial=0 adds one empty trial and LTrial>n adds none.
    System.arraycopy(Trial,0,TempTrial,0,LTrial);
    Trials.add(TempTrial);
    }
  else
    {for(int j=k; j<n; j++)
       {Trial[i] = j;
       // The next position may only use indices above j, which keeps every choice ascending and
       // without repeats.
       recNumberTrials(n, Trials, Trial, i+1, j+1,LTrial);
       }
    }
  }

//################################################### define Exp Rates
//
private void defineExpRates(double[] ChTimes, Vector lTrials,
                            int nTrial, double[] ERates, 
                            double[] EWeights, int NumberBTerms)
  {int iBT = 0;    //base term index
  // The iBT-th term with a nonzero weight gets rate 1/ChTimes of the iBT-th chosen row; other
  // terms keep their rate. Weights {1,0,2}, trial {0,2} and ChTimes {10,4,2} give rate 0.1 for
  // term 0 and 0.5 for term 2.
  int[] lTrial = (int[])lTrials.get(nTrial);
  for(int k=0; k<NumberBTerms; k++)
     {if(EWeights[k] != 0)
       {ERates[k] = 1/ChTimes[lTrial[iBT++]];
       }
     }
   }
   
//################################################### get Number Parameters
//
public int getNumberParameters()
  {int NumberParameters = _KernelTerms;
  // Two kernel terms with second order and one background term on a self link give 2+2+1 = 5.
  if(_KernelOrder == _2_Order)
    {NumberParameters += _KernelTerms;
    }
  
  if(isSelf)     //Self regulation
    {NumberParameters += _BackTerms;
    }
  return NumberParameters;
  }

//################################################### get Parameters
//
public int getParameters(double[] Param, 
                         double[] LBB, double[] UBB,
                         double[] SYY, 
                         int nParam)
  {int nP = getNumberParameters();
  // Fills this link's slice from nParam with start value 0, unbounded limits and SYY 0, and
  // returns the offset where the next link's slice begins.
  Arrays.fill(Param,nParam,nParam+nP,0);
  Arrays.fill(LBB,nParam,nParam+nP,-Double.MAX_VALUE);
  Arrays.fill(UBB,nParam,nParam+nP,Double.MAX_VALUE);
  Arrays.fill(SYY,nParam,nParam+nP,0);
  return nParam+nP;
  }

//################################################### set Links
//
public int setLinks(double[] Param, int nParam)
  {LinkStrength = 0;
  // Only kernel parameters add to LinkStrength; background parameters are skipped but still
  // consumed, so the returned offset matches getTheory.
  for(int i=0; i<_KernelTerms; i++)
    {LinkStrength += Math.abs(Param[nParam++]);
    }
  if(_KernelOrder == _2_Order)
    {for(int i=0; i<_KernelTerms; i++)
       {LinkStrength += Math.abs(Param[nParam++]);
       }
    }
  if(isSelf)     //Self regulation
    {nParam += _BackTerms;
    }
  return nParam;
  }

//################################################### get Theory
//
public int getTheory(double[] MatAll, double[] Param, int nParam)
  {double S = 0;
  // MatAll[k] gains the sum over terms j of Param[nParam+j]*MatFirst[j*TimeSteps+k]; MatFirst and
  // Background must have been built by setKernelTrial or the constructor and by
  // setBackgroundTrial.
  if(_KernelTerms>0)     //Kernel regulation
    {for(int k=0; k<baseFS.TimeSteps; k++)
       {S = 0;
       int nM = k;
       for(int j=0; j<_KernelTerms; j++, nM+=baseFS.TimeSteps)
         {S+=Param[nParam+j]*MatFirst[nM];
         }
       MatAll[k] += S;
       }
    nParam += _KernelTerms;
    // Second-order parameters follow the first-order ones in the same term order.
    if(_KernelOrder == _2_Order)     //Quadratic 
      {for(int k=0; k<baseFS.TimeSteps; k++)
         {S = 0;
         int nM = k;
         for(int j=0; j<_KernelTerms; j++, nM+=baseFS.TimeSteps)
           {S+=Param[nParam+j]*MatSecond[nM];
           }
         MatAll[k] += S;
         }
      nParam += _KernelTerms;
      }
    }
  // Background parameters come last in this link's slice.
  if(isSelf)     //Self regulation
    {for(int k=0; k<baseFS.TimeSteps; k++)
       {S = 0;
       int nM = k;
       for(int j=0; j<_BackTerms; j++, nM+=baseFS.TimeSteps)
         {S+=Param[nParam+j]*Background[nM];
         }
       MatAll[k] += S;
       }
    nParam += _BackTerms;
    // MatFirst[k] is the step width times Noisy[nNodeFrom+k-1], so dividing by the width adds the
    // previous source value with a fixed coefficient of 1; sample 0 has no previous value and is
    // skipped.
    if(_DefModel == _DefModelDiff)     //Differential model
      {for(int k=1; k<baseFS.TimeSteps; k++)
         {MatAll[k] += MatFirst[k]/(baseFS.Time[k] - baseFS.Time[k-1]);
         }
      }
    }
  return nParam;
  }

//#################################################################### Convol
//                                                                     Convol
//                                                                     Convol
private void Convol(double[] Res, int nNode1, int nNode2)
  {double dt;
  // For every term and every sample i, the kernel is evaluated at each lag back to sample 0, so
  // the cost grows with terms times TimeSteps squared; sol is reused for each i.
  double[] sol = new double[baseFS.TimeSteps];
  int nS2 = 0;
  for(int j=0; j<_KernelTerms; j++, nS2+=baseFS.TimeSteps)
    {for(int i=1; i<baseFS.TimeSteps; i++)
       {for(int k=i; k>=0; k--)
          {dt = baseFS.Time[i] - baseFS.Time[k];
          // Kernel value: dt to the polynomial power, times exp(-(dt*rate)^weight), times
          // 1/(1+(dt*rate)^weight); a factor with zero weight is skipped. With a positive power
          // the lag-0 value is 0.
          double Expr = 1;
          if(KernelPolyWeights[j] != 0)
             {Expr *= Math.pow(dt,KernelPolyWeights[j]);
             }
           if(KernelExpWeights[j] != 0)
             {Expr *= Math.exp(-Math.pow((dt*KernelExpRates[j]),KernelExpWeights[j]));
             }
           if(KernelInvWeights[j] != 0)
             {Expr *= 1./(1 + Math.pow((dt*KernelInvRates[j]),KernelInvWeights[j]));
             }
           // The kernel is weighted by the source value at sample k, and also by the target value
           // when nNode2 is not -1.
           sol[k] = Expr*baseFS.Noisy[nNode1+k]*
                (nNode2>-1? baseFS.Noisy[nNode2+k] : 1);
          }
       double S = 0; 
       // Trapezoid rule from sample 0 to i: with times 0, 1, 2 and i=2 the result is
       // 0.5*((sol2+sol1)*1 + (sol1+sol0)*1).
       for(int k=i; k>=1; k--)
         {S += (sol[k] + sol[k-1])*
            (baseFS.Time[k] - baseFS.Time[k-1]);
         }
       Res[nS2+i] = S*.5;
       }
    }
  }
  
//#################################################################### ConvolDifferential
//                                                                     ConvolDifferential
//                                                                     ConvolDifferential
private void ConvolDifferential(double[] Res, int nNode1, int nNode2)
  {Res[0] = 0;
  // Sample 0 has no earlier step and stays 0.
  for(int i=1; i<baseFS.TimeSteps; i++)
    {double A1 = baseFS.Noisy[nNode1+i-1];
    double A2 = (nNode2>-1? baseFS.Noisy[nNode2+i-1] : 1);
    
    // Left-point step: times 0, 0.5, 1.5 and source values 2, 4 give Res[1] = 0.5*2 = 1 and Res[2]
    // = 1*4 = 4.
    Res[i] = (baseFS.Time[i] - baseFS.Time[i-1])*A1*A2;
    }
  }
  
//#################################################################### Background
//                                                                     Background
//                                                                     Background
private void Background()
  {int index = 0;
  // The update sets index back to the new i after each sample, so term k lands at k*TimeSteps+i.
  for(int i=0; i<baseFS.TimeSteps; i++, index=i)
     {for(int k=0; k<_BackTerms; k++, index+=baseFS.TimeSteps)
       {double PTime = baseFS.Time[i];
       // Same shape as the Convol kernel, but taken at the absolute sample time instead of a lag.
       Background[index] = 1;
       if(BackPolyWeights[k] != 0)
         {Background[index] *= Math.pow(PTime,BackPolyWeights[k]);
         }
       if(BackExpWeights[k] != 0)
         {double Expr = (PTime*BackExpRates[k]);
         Background[index] *= Math.exp(-Math.pow(Expr,BackExpWeights[k]));
         }
       if(BackInvWeights[k] != 0)
         {double Invr = (PTime*BackInvRates[k]);
         Background[index] *= 1./(1 + Math.pow(Invr,BackInvWeights[k]));
         }
       }
     }
  }

//#################################################################### BackgroundDifferential
//                                                                     BackgroundDifferential
//                                                                     BackgroundDifferential
private void BackgroundDifferential()
  {Arrays.fill(Background,0);
  // Only block 0 starts at 1 (sample 0); block 1 gets the step widths.
  Background[0] = 1;
  for(int k=1; k<baseFS.TimeSteps; k++)
     {Background[baseFS.TimeSteps+k] = baseFS.Time[k] - baseFS.Time[k-1];
     }
  }

//#################################################################### TimeScalesAutomatic
//                                                                     TimeScalesAutomatic
//                                                                     TimeScalesAutomatic
private void TimeScalesAutomatic(boolean isAutomatic)
  {if(jCheckBoxAutoTimes.isSelected() ||                //Auto times checkbox
           (isAutomatic && baseFS.Time != null))        //Auto
    {Object[][] tA = timesTable.getTableArray();
    // Runs when the auto-times box is checked, or on an automatic request when sample times exist;
    // AutoInit passes false, so the box alone decides there.
    Vector Ts = new Vector();
    TimeScalesAutomatic(Ts,tA.length-1);
    
    // The helper returns one scale per row; row i of every column receives scale i divided by the
    // last sample time, so the exponential and inverse columns end up equal.
    for(int k=0; k<tA[0].length; k++)
      {for(int i=0; i<tA.length-1; i++)
        {tA[i+1][k] = Double.valueOf(Universal.outDouble(((Double)Ts.get(i)).doubleValue()/
                                       baseFS.Time[baseFS.TimeSteps-1],3));
        }
      }
    timesTable.repaint();
    }
  }

//#################################################################### TimeScalesAutomatic
//                                                                     TimeScalesAutomatic
//                                                                     TimeScalesAutomatic
private void TimeScalesAutomatic(Vector Ts, int NumberTimeScales)
  {double OscilsThreshold = 0.1;
  // Per signal, finds the duration of its longest clearly monotonic stretch; signals that are zero
  // or nearly flat get 0.9 of the total time. The shortest duration is then divided by the median
  // crossing count plus one.
  int Nodes = baseFS.NumberNodes;
  int TimeSteps = baseFS.TimeSteps;
  // Stretches not longer than 10% of the samples are not recorded as a duration.
  int MinStableBufferLength = (int)Math.round(OscilsThreshold*TimeSteps);
  double ErrorAverage = 0.1;  //10 procent

  double times[] = new double[Nodes];
  double minimums[] = new double[Nodes];
  double Data[] = new double[TimeSteps];
  double TData[] = new double[TimeSteps];
  int iNode = 0;
  int iTime = 0;
  int iM = 0; //index minimums array
  int iT = 0; //index times array
  while(iNode<Nodes)    //cycle over nodes
    {Data[0] = baseFS.Noisy[iTime];
    // The endpoints are copied unchanged; every inner point becomes the median of itself and its
    // two neighbours.
    Data[TimeSteps-1] = baseFS.Noisy[iTime+TimeSteps-1];
    for(int i=1; i<TimeSteps-1; i++)    //preprocessing (med3())
      {TData[0] = baseFS.Noisy[iTime+i-1];
      TData[1] = baseFS.Noisy[iTime+i];
      TData[2] = baseFS.Noisy[iTime+i+1];
      Arrays.sort(TData,0,3);
      Data[i] = TData[1];
      }
    // A sorted copy gives the median, quartiles and extremes of the filtered signal.
    System.arraycopy(Data,0,TData,0,TimeSteps);
    Arrays.sort(TData,0,TimeSteps);
    // A zero median counts as no signal and records 0.9 of the last time.
    if(TData[TimeSteps/2] == 0)
      {times[iT++] = baseFS.Time[TimeSteps-1]*.9;
      }
    else    //Signal existed
      {double minimum = (TData[0] + TData[TimeSteps-1])/2;
      // The level halfway between minimum and maximum; if the interquartile range is at most 10%
      // of that level, the signal is treated as flat.
      if(((TData[(TimeSteps*3)/4]-
           TData[TimeSteps/4])/minimum) <=
                  ErrorAverage)
        {times[iT++] = baseFS.Time[TimeSteps-1]*.9;
        }
      else    //Average
        {minimums[iM] = 0;
        
      //count crossings of the mid-range level by the preprocessed signal
        for(int i=1; i<TimeSteps; i++)
          {
          // Counts steps that cross the halfway level in either direction.
          if((Data[i]>=minimum && Data[i-1]<minimum) ||
             (Data[i]<=minimum && Data[i-1]>minimum))  
            {minimums[iM] += 1;
            }
          }
        iM++;
      
      //search the longest monotonic segment
        int begIndex = 0;
        int endIndex = 0;
        int LMP = 0;
        int nLMP = 0;

        double MinAmpl = 0;
        // nLMP is 1 during a rising run, -1 during a falling or flat run and 0 before the first
        // step; LMP is where the current run starts. When the direction flips at i, the run
        // LMP..i-1 is judged and a new run starts at i.
        for(int i=1; i<TimeSteps; i++)
          {if(Data[i] > Data[i-1])    //rising step
             {if(nLMP < 0)    //previous segment was falling
                {int nMBL = i - LMP;   //Length Monolite descending
                System.arraycopy(Data,LMP,TData,0,nMBL);
                Arrays.sort(TData,0,nMBL);
                double Ampl = (TData[(nMBL*3)/4] - 
                               TData[nMBL/4])
                              /TData[nMBL/2];
                // A run replaces the best one if its interquartile range over its median exceeds
                // 10% and it is at least as long.
                if((Ampl>ErrorAverage) &&
                   (((nMBL-1)>=(endIndex-begIndex)) ||
                   ((nMBL-1)==(endIndex-begIndex) && MinAmpl<Ampl)))
                  {begIndex = LMP;
                  endIndex = i-1;
                  MinAmpl = Ampl;
                  }
                LMP = i;
                }
             nLMP = 1;
             }
          else    //falling or flat step
             {if(nLMP > 0)    //previous segment was rising
                {int nMBL = i - LMP;   //Length Monolite increasing
                System.arraycopy(Data,LMP,TData,0,nMBL);
                Arrays.sort(TData,0,nMBL);
                double Ampl = (TData[(nMBL*3)/4] - 
                               TData[nMBL/4])/TData[nMBL/2];
                if((Ampl>ErrorAverage) && 
                   ((nMBL-1)>=(endIndex-begIndex) ||
                    ((nMBL-1)==(endIndex-begIndex) && MinAmpl<Ampl)))
                   {begIndex = LMP;
                   endIndex = i-1;
                   MinAmpl = Ampl;
                   }
                LMP = i;
                }
              nLMP = -1;
             }
          }
    //process the last segment
       int nMBL = TimeSteps - LMP;   //Length of the last monotonic segment
        // The run still open at the end is judged the same way and may end at the last sample.
        System.arraycopy(Data,LMP,TData,0,nMBL);
        Arrays.sort(TData,0,nMBL);
        double Ampl = (TData[(nMBL*3)/4] - 
                       TData[nMBL/4])/TData[nMBL/2];
        // The relative difference |2(a-b)/(a+b)| trims the best run: the forward pass moves the
        // start to just before the first point differing by at least 10% from the start value, and
        // the backward pass moves the end likewise.
        if((Ampl>ErrorAverage) &&
            (((nMBL-1) == (endIndex-begIndex) && MinAmpl<Ampl) ||
              (nMBL-1)>=(endIndex-begIndex)))
           {begIndex = LMP;
           endIndex = TimeSteps-1;
           MinAmpl = Ampl;
           }
    //---------
        for(int i=begIndex+1; i<=endIndex; i++)
          {double Err = Math.abs(2*(Data[i] - Data[begIndex])/
                             (Data[i] + Data[begIndex]));
          if(Err >= OscilsThreshold)
            {begIndex = i-1;
            break;
            }
          }
  
        for(int i=endIndex-1; i>=begIndex; i--)
          {double Err = Math.abs(2*(Data[i] - Data[endIndex])/
                             (Data[i] + Data[endIndex]));
          if(Err >= OscilsThreshold)
            {endIndex = i+1;
            break;
            }
          }
    //---------
        if(MinAmpl <= ErrorAverage)
          {times[iT++] = baseFS.Time[TimeSteps-1]*.9;
          }
        else if(endIndex-begIndex > MinStableBufferLength)
          {times[iT++] = baseFS.Time[endIndex] - 
                                 baseFS.Time[begIndex];
          }
        }
      }
    // Moves to the next signal's block of TimeSteps values in Noisy.
    iNode++;
    iTime += TimeSteps;
    }

  // Only the first iT times and iM counts are sorted; if no time was recorded, times[0] stays 0
  // and so does the first scale.
  Arrays.sort(times,0,iT);
  Arrays.sort(minimums,0,iM);
  Ts.clear();    //Initialization

  // First scale: shortest duration over (median crossing count + 1), divisor at least 1; a
  // duration of 8 with median 3 gives 2. The last scale is always 0.9 of the last sample time, and
  // the scales between are evenly spaced: 2, 5 and 8 for three scales and a last time of 8/0.9.
  double FirstScale = times[0]/Math.max(1,minimums[iM/2]+1);
  double LastScale = baseFS.Time[TimeSteps-1]*.9;
  for(int i=0; i<NumberTimeScales; i++)
    {Ts.add(new Double(FirstScale + (LastScale-FirstScale)*i/Math.max(1,NumberTimeScales-1)));
    }
  }

//###################################################################################
//###################################################################################
//################################################################### End of
//              Class BaseLink                          End of
//              Class BaseLink                          End of
}

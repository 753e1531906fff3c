/*
 * Concrete MEM analysis that adds Amplitude and Weight inputs to the analysis panel. When run, it
 * builds a synthetic test signal, passes it to MEO in deconvolution mode and hands the result to
 * SignalHistogram. The two values travel from the settings map to the fields, into the text fields
 * through setInFields, and back through setUpFields. The base run thread calls setUpFields just
 * before RunMem.
 */
package Model.Mem;

import Algorithms.MemCppInterface;
import Algorithms.Universal;

import Model.SignalHistogram;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.BufferedWriter;
import java.util.Random;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MemDeconvolution extends BaseMem
{
   //------------------------------------------------------------------------------
   //------  GLOBAL  FIELDS
   //------------------------------------------------------------------------------
   
   private String s_Amplitude = "Amplitude"; private double _Amplitude = 0.0001;
   /**
    * These defaults hold until a settings map or the text fields supply new values; Amplitude
    * seeds the result array in RunMem.
    */
   private String s_Weight = "Weight"; private double _Weight = -1.;
   
   public String getClassName() {return (this.getClass().getName());}
   
   private JPanel jPanelControl = new JPanel();
   private GridLayout gridLayoutControl = new GridLayout();
   private JPanel jPanelAmplitude = new JPanel();
   private GridLayout gridLayoutAmplitude = new GridLayout();
   private JLabel jLabelAmplitude = new JLabel();
   private JTextField jTextFieldAmplitude = new JTextField();
   private JPanel jPanelWeight = new JPanel();
   private GridLayout gridLayoutWeight = new GridLayout();
   private JLabel jLabelWeight = new JLabel();
   private JTextField jTextFieldWeight = new JTextField();  
   
   //------------------------------------------------------------------------------
   //------  METHODS
   //------------------------------------------------------------------------------
   
   public MemDeconvolution()
   {  try
   {  jbInitThis();
   } catch (Exception e)
   {  e.printStackTrace();}
   }
   
   /**
    * Builds two stacked rows, each a label beside its text field, at the top of the analysis
    * panel.
    */
   private void jbInitThis() throws Exception
   {  jPanelAnalys.add(jPanelControl, BorderLayout.NORTH);
      jPanelControl.setLayout(gridLayoutControl);
      gridLayoutControl.setRows(2);
      jPanelControl.add(jPanelAmplitude, null);
      jPanelControl.add(jPanelWeight, null);
      jPanelAmplitude.setLayout(gridLayoutAmplitude);
      gridLayoutAmplitude.setColumns(2);
      jPanelAmplitude.add(jLabelAmplitude, null);
      jPanelAmplitude.add(jTextFieldAmplitude, null);
      jLabelAmplitude.setText(s_Amplitude);
      jLabelAmplitude.setHorizontalAlignment(SwingConstants.CENTER);
      jPanelWeight.setLayout(gridLayoutWeight);
      gridLayoutWeight.setColumns(2);
      jPanelWeight.add(jLabelWeight, null);
      jPanelWeight.add(jTextFieldWeight, null);
      jLabelWeight.setText(s_Weight);
      jLabelWeight.setHorizontalAlignment(SwingConstants.CENTER);
      
   }
   
   //------------------------------------------------------------------------------
   //------  IO methods
   //------------------------------------------------------------------------------
   
   public void SetDefaultMap(String MainSectionName, TreeMap<String, String> map) throws Exception
   {   super.SetDefaultMap(MainSectionName, map);
   // Each value is looked up by section, class name and key, with the current value passed as the
   // last argument.
   _Amplitude = Universal.MapValue(map, MainSectionName, getClassName(), s_Amplitude, _Amplitude);
   _Weight = Universal.MapValue(map, MainSectionName, getClassName(), s_Weight, _Weight);
   }
   
   public void setInFields() throws Exception
   {  super.setInFields();
   jTextFieldAmplitude.setText(String.valueOf(_Amplitude));
   jTextFieldWeight.setText(String.valueOf(_Weight));
   }
   
   public void setUpFields() throws Exception
   {  super.setUpFields();
   // Text that is not a number makes new Double throw NumberFormatException, which ends the run
   // with "Processing failed".
   _Amplitude = new Double(jTextFieldAmplitude.getText()).doubleValue();
   _Weight = new Double(jTextFieldWeight.getText()).doubleValue();
   }
   
   //------------------------------------------------------------------------------
   //------  PROCESSING methods
   //------------------------------------------------------------------------------
   
   protected void RunMem() throws Exception
   {  int nPnt = 20; double amplitude = 0.001;
// The seed is fixed, so every run adds the same noise.
Random gen = new Random(111L);
   double[] dat = new double[5*nPnt];
   
   // First block: decay exp(-0.1 i) plus noise with standard deviation 0.001; i = 10 gives about
   // 0.368.
   for (int i = 0; i < nPnt; i++)
      dat[i] = Math.exp(-0.1*i) + amplitude*gen.nextGaussian();
   // Second block: the same decay delayed by 10 samples and zero before it, so dat[30] holds about
   // 1.
   for (int i = 0; i < nPnt; i++)
      dat[i+nPnt] = (i < 10 ? 0. : Math.exp(-0.1*(i - 10))) + amplitude*gen.nextGaussian();
   // The third block is constant at the noise level 0.001; dat entries from index 60 up stay zero.
   for (int i = 0; i < nPnt; i++) dat[i+2*nPnt] = amplitude;
   
   double[] res = new double[2*nPnt];
   
   // Only the first half of res is seeded with _Amplitude before the call, and that half is read
   // back afterwards as the result.
   for (int i = 0; i < nPnt; i++) res[i] = _Amplitude;
   MEO.Run(MemCppInterface._Deconvolution, dat, nPnt, res, nPnt);
   // Each value is copied to the second half before its slot is overwritten with its index. This
   // gives x = 0..19 in res[0..19] and y in res[20..39]; for example, res[3] moves to res[23] and
   // res[3] becomes 3.
   for (int i = 0; i < nPnt; i++) {res[i+nPnt] = res[i]; res[i] = i;}
   
   SignalHistogram.run (res, nPnt);
   
   }
   
   public void saveResults(BufferedWriter output) throws Exception
   {}
   
}

/*
 * The base panel of a simulator: the model controls of the subclass go into jPanel1, the data view
 * BD (set by the subclass) into jPanelData beside them, and below the model controls the noise
 * that is added to the simulated data: its type (constant, proportional to the value or to its
 * square root), its noise-to-signal ratio and the seed of the generator (-1 keeps the generator's
 * own seed). The noise and the data view take part in the settings cycle. SF is the simulator's
 * window; RunSimulate and StopSimulate start and stop a run, FromSimulator sends the simulated data
 * on and ToSimulator prepares the simulator before its window opens.
 */
package Simulator;

import Algorithms.MainFrame;
import Algorithms.Universal;
import Algorithms.Panels.BasePanel;

import Data.BaseData;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public abstract class Simulator_2 extends BasePanel
{
   private static String s_Seed="Seed";protected int _Seed=-1;
   /**
    * 0 constant, 1 proportional to the value, 2 proportional to its square root: the order of
    * NoiseTypes.
    */
   private static String s_NoiseType="NoiseType";protected int _NoiseType=0;
   private static String s_NoiseToSignal="NoiseToSignal";protected double _NoiseToSignal=0.1;

   public BaseData BD=null;
   public SimMainFrame SF=null;
   /**
    * Progress of a run; the subclass replaces its contents (BorderLayout), the frame shows it.
    */
   protected JPanel StatusBar=new JPanel(new BorderLayout());

   protected JPanel jPanel1=new JPanel(new BorderLayout());
   protected JPanel jPanelData=new JPanel(new BorderLayout());
   private JSplitPane jSplitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,jPanel1,jPanelData);
   private JPanel jPanelNoise=new JPanel(new GridLayout(1,3));
   private JLabel jLabelNoiseType=new JLabel("Noise",SwingConstants.CENTER);
   private String[] NoiseTypes={"Constant","Proportional","Sqrt"};
   protected JComboBox jComboBoxNoiseType=new JComboBox(NoiseTypes);
   private JLabel jLabelNoiseToSignal=new JLabel("Noise/Signal",SwingConstants.CENTER);
   protected JTextField jTextFieldNoiseToSignal=new JTextField();
   private JLabel jLabelSeed=new JLabel("Seed",SwingConstants.CENTER);
   private SpinnerNumberModel snmSeed=new SpinnerNumberModel(new Integer(_Seed),new Integer(-1),null,new Integer(1));
   private JSpinner jSpinnerSeed=new JSpinner(snmSeed);

   public Simulator_2()
   {
     try{jbInit();}catch(Exception e){e.printStackTrace();}
   }

   private void jbInit() throws Exception
   {
     setLayout(new BorderLayout());
     add(jSplitPane,BorderLayout.CENTER);
     jSplitPane.setOneTouchExpandable(true);jSplitPane.setResizeWeight(0.5);
     jPanel1.add(jPanelNoise,BorderLayout.SOUTH);
     JLabel[] labels={jLabelNoiseType,jLabelNoiseToSignal,jLabelSeed};
     java.awt.Component[] fields={jComboBoxNoiseType,jTextFieldNoiseToSignal,jSpinnerSeed};
     for(int i=0;i<labels.length;i++)
     {
       JPanel p=new JPanel(new GridLayout(1,2));
       p.add(labels[i]);p.add(fields[i]);
       jPanelNoise.add(p);
     }
     jTextFieldNoiseToSignal.setText(String.valueOf(_NoiseToSignal));
     StatusBar.add(new JLabel(" "),BorderLayout.WEST);
   }

   public abstract void RunSimulate();
   public abstract void StopSimulate();
   /**
    * Sends the simulated data on; here only refuses when there is none.
    */
   public void FromSimulator() throws Exception
   {
     if(BD==null || !BD.isDataReady)throw new Exception("No simulated data");
   }
   public void ToSimulator() throws Exception{}

   /**
    * The data view BD tells the simulator when its data opens and closes; without data nothing can
    * be sent.
    */
   public void openData(){}
   public void closeData(){if(SF!=null)SF.isReadyToSend=false;}

   public void SetDefaultMap(String sSection,TreeMap<String,String> MapFields) throws Exception
   {
     BD.SetDefaultMap(sSection+getClassName(),MapFields);
     _Seed=Universal.MapValue(MapFields,sSection,getClassName(),s_Seed,_Seed);
     _NoiseType=Universal.MapValue(MapFields,sSection,getClassName(),s_NoiseType,_NoiseType);
     _NoiseToSignal=Universal.MapValue(MapFields,sSection,getClassName(),s_NoiseToSignal,_NoiseToSignal);
   }
   public void setInFields() throws Exception
   {
     BD.setInFields();
     snmSeed.setValue(new Integer(_Seed));
     jComboBoxNoiseType.setSelectedIndex(_NoiseType);
     jTextFieldNoiseToSignal.setText(String.valueOf(_NoiseToSignal));
   }
   /**
    * A ratio that is not a number keeps the previous one.
    */
   public void setUpFields() throws Exception
   {
     BD.setUpFields();
     _Seed=((Integer)snmSeed.getValue()).intValue();
     _NoiseType=jComboBoxNoiseType.getSelectedIndex();
     try{_NoiseToSignal=Double.parseDouble(jTextFieldNoiseToSignal.getText().trim());}
     catch(NumberFormatException e){jTextFieldNoiseToSignal.setText(String.valueOf(_NoiseToSignal));}
   }
   public void writeBinData(ObjectOutputStream oos) throws Exception
   {
     BD.writeBinData(oos);
     oos.writeObject(new Integer(_Seed));
     oos.writeObject(new Integer(_NoiseType));
     oos.writeObject(new Double(_NoiseToSignal));
   }
   public void readBinData(ObjectInputStream ois) throws Exception
   {
     BD.readBinData(ois);
     _Seed=((Integer)ois.readObject()).intValue();
     _NoiseType=((Integer)ois.readObject()).intValue();
     _NoiseToSignal=((Double)ois.readObject()).doubleValue();
   }

   public void FillInMenuOptions(JMenu jMenu){BD.FillInMenuOptions(jMenu);}
   public void FillInStatusBar(JPanel jStatusBar){jStatusBar.add(StatusBar,BorderLayout.CENTER);}

   public void setControlEnabled()
   {
     boolean isRunning=((MainFrame)getTopLevelAncestor()).getRunning();
     jLabelNoiseType.setEnabled(!isRunning);jComboBoxNoiseType.setEnabled(!isRunning);
     jLabelNoiseToSignal.setEnabled(!isRunning);jTextFieldNoiseToSignal.setEnabled(!isRunning);
     jLabelSeed.setEnabled(!isRunning);jSpinnerSeed.setEnabled(!isRunning);
     BD.setControlEnabled();
   }
   public void destroyFrame(){BD.destroyFrame();}
}

/*
 * The chooser of the Statistics that a model uses: a combo of the available kinds and the setting
 * that keeps the choice.
 */
package Algorithms.Statistics;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

import javax.swing.JComboBox;

import Algorithms.Universal;
import Algorithms.Panels.BasePanel;

public class PIStatistics extends BasePanel
{
   /**
    * One prototype per kind, listed in the combo by getName; the prototypes themselves are never
    * handed out.
    */
   private static final Statistics[] s_Types={new StatisticsNormal(),new StatisticsNormalWeighted()};
   private static final String s_Type="Statistics";
   /**
    * Index of the chosen kind in s_Types: 0 is the normal model, 1 the weighted one.
    */
   private int _Type=0;

   public JComboBox jComboBox=new JComboBox(s_Types);

   public PIStatistics()
   {
      try{jbInit();}
      catch(Exception e){e.printStackTrace();}
   }

   private void jbInit() throws Exception
   {
      setLayout(new BorderLayout());
      add(jComboBox,BorderLayout.CENTER);
   }

   public void addComboBoxActionListener(ActionListener l){jComboBox.addActionListener(l);}

   /** A new instance of the chosen kind */
   public Statistics getStatistics() throws Exception
   {
      // A fresh object of the selected prototype's class, built through its no-argument
      // constructor, so each caller gets its own.
      return((Statistics)jComboBox.getSelectedItem().getClass().getDeclaredConstructor().newInstance());
   }

   public void SetDefaultMap(String sSection,TreeMap<String,String> MapFields) throws Exception
   {
      // Reads key section|class|Statistics; a missing key stores the current _Type, and a
      // non-integer value keeps it.
      _Type=Universal.MapValue(MapFields,sSection,getClassName(),s_Type,_Type);
   }
   /**
    * Copies the kept index into the combo; runs after SetDefaultMap and readBinData have set
    * _Type.
    */
   public void setInFields() throws Exception{jComboBox.setSelectedIndex(_Type);}
   public void setUpFields() throws Exception{_Type=jComboBox.getSelectedIndex();}
   public void writeBinData(ObjectOutputStream oos) throws Exception{oos.writeObject(new Integer(_Type));}
   /**
    * Must read exactly the one Integer that writeBinData writes.
    */
   public void readBinData(ObjectInputStream ois) throws Exception{_Type=((Integer)ois.readObject()).intValue();}
}

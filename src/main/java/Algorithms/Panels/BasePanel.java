/*
 * The panel that every program part extends: the settings cycle (SetDefaultMap or readBinData,
 * setInFields, setUpFields, writeBinData), the menus, toolbars and status bars that it fills in for
 * its frame, the save on exit and the enabling of its controls. Everything here does nothing.
 */
package Algorithms.Panels;

import java.awt.Component;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class BasePanel extends JPanel
{
   public String getClassName(){return(getClass().getName());}

   public void SetDefaultMap(String sSection,TreeMap<String,String> MapFields) throws Exception{}
   public void setInFields() throws Exception{}
   public void setUpFields() throws Exception{}
   public void writeBinData(ObjectOutputStream oos) throws Exception{}
   public void readBinData(ObjectInputStream ois) throws Exception{}

   public void FillInMenuFile(JMenu jMenu){}
   public void FillInMenuLoad(JMenu jMenu){}
   public void FillInMenuSave(JMenu jMenu){}
   public void FillInMenuRun(JMenu jMenu){}
   public void FillInMenuOptions(JMenu jMenu){}
   public void FillInBatchMenuOptions(JMenu jMenu){}
   public void FillInMenuHelp(JMenu jMenu){}
   public void FillInToolBar(JToolBar jToolBar){}
   public void FillInBatchToolBar(JToolBar jToolBar){}
   public void FillInStatusBar(JPanel jStatusBar){}
   public void FillInBatchStatusBar(JPanel jStatusBar){}

   /**
    * Adds the components that ask what to save when the program closes; DoSaveOnExit saves it and
    * returns null or the error text.
    */
   public void FillInSaveOnExit(ArrayList<Component> componentsArray){}
   public String DoSaveOnExit(){return(null);}

   public AboutBox getAboutBox(){return(null);}
   public void setControlEnabled(){}
   public void destroyFrame(){}
}

/*
 * The data panel of a program: Load and Save menu items and a Load button, the data options
 * (Options, when the subclass has them) and the data file name as settings, and the import and
 * export overloads that the subclasses fill: from and to a file, an object and a binary stream.
 * writeBinData keeps the loaded data with the settings, so that it comes back at the next start.
 */
package Data;

import Algorithms.MainFrame;
import Algorithms.OptionsSet;
import Algorithms.Universal;
import Algorithms.Panels.BasePanel;
import Algorithms.Panels.OptionsDialog;
import Algorithms.Panels.OptionsPanelTable;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class BaseData extends BasePanel
{
   public boolean isDataReady=false;
   private String s_FileName="DataFileName";protected String _FileName="";
   /**
    * The data options that the Data Options dialog edits; null when there are none.
    */
   public OptionsSet Options=null;

   private JMenuItem jMenuItemLoad=new JMenuItem();
   private JButton jButtonLoad=new JButton();
   private JMenuItem jMenuItemSave=new JMenuItem();
   private JMenuItem jMenuItemOptions=new JMenuItem();

   public BaseData()
   {
     ImageIcon EmptyIcon=new ImageIcon(Model.BaseModel.class.getResource("Empty.png"));
     jMenuItemLoad.setText("Load Data ...");jMenuItemLoad.setIcon(EmptyIcon);
     jMenuItemLoad.setAccelerator(KeyStroke.getKeyStroke("control L"));
     jMenuItemLoad.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){Load_actionPerformed();}});
     jButtonLoad.setText("Load");jButtonLoad.setToolTipText("Load Data ...");
     jButtonLoad.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){Load_actionPerformed();}});
     jMenuItemSave.setText("Save Data ...");jMenuItemSave.setIcon(EmptyIcon);
     jMenuItemSave.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){Save_actionPerformed();}});
     jMenuItemOptions.setText("Data Options");jMenuItemOptions.setIcon(EmptyIcon);
     jMenuItemOptions.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){Options_actionPerformed();}});
   }

   public void SetDefaultMap(String sSection,TreeMap<String,String> MapFields) throws Exception
   {
     _FileName=Universal.MapValue(MapFields,sSection,getClassName(),s_FileName,_FileName);
     if(Options!=null)Options.SetDefaultMap(sSection,MapFields);
   }

   /**
    * The file name, the options, and the data itself when it is loaded; readBinData reads the same
    * and marks the data ready, leaving openData to the model once its own state is read.
    */
   public void writeBinData(ObjectOutputStream oos) throws Exception
   {
     oos.writeObject(_FileName);
     if(Options!=null)Options.writeBinData(oos);
     oos.writeObject(new Boolean(isDataReady));
     if(isDataReady)exportData(oos);
   }
   public void readBinData(ObjectInputStream ois) throws Exception
   {
     _FileName=(String)ois.readObject();
     if(Options!=null)Options.readBinData(ois);
     if((Boolean)ois.readObject())
     {
       importData(ois);
       isDataReady=true;
     }
   }

   public void importData(ObjectInputStream is) throws Exception{}
   public void exportData(ObjectOutputStream os) throws Exception{}
   /**
    * Subclasses read the file after this; a source file becomes the data file of the program.
    */
   public void importData(String fileName,boolean isSourceData) throws Exception
   {
     closeData();
     if(isSourceData)_FileName=fileName;
   }
   public void exportData(String fileName,boolean isDestinationData) throws Exception
   {
     if(isDestinationData)_FileName=fileName;
   }
   public void importData(Object dataObjectFrom) throws Exception
   {
     closeData();
   }

   public void openData(){isDataReady=true;repaint();}
   public void closeData(){isDataReady=false;}

   /**
    * The data file name, picked in a file dialog when ShowDlg is true (null when cancelled); a
    * picked name becomes the data file name.
    */
   public String getLoadFileName(boolean ShowDlg)
   {
     if(!ShowDlg)return(_FileName);
     String fileName=Universal.selectFileName(this,_FileName,null,FileDialog.LOAD,true,true);
     if(fileName!=null)_FileName=fileName;
     return(fileName);
   }
   public void setFileName(String fileName){_FileName=fileName;}
   public String[] getBatchFileNames(JFrame Owner,String Title){return(null);}

   public void FillInMenuLoad(JMenu jMenu){jMenu.add(jMenuItemLoad);}
   public void FillInMenuSave(JMenu jMenu){if(jMenu.getItemCount()>0)jMenu.addSeparator();jMenu.add(jMenuItemSave);}
   public void FillInMenuOptions(JMenu jMenu){if(Options!=null)jMenu.add(jMenuItemOptions);}
   public void FillInToolBar(JToolBar jToolBar){jToolBar.add(jButtonLoad);}

   public void setControlEnabled()
   {
     boolean isRunning=((MainFrame)getTopLevelAncestor()).getRunning();
     jMenuItemLoad.setEnabled(!isRunning);jButtonLoad.setEnabled(!isRunning);
     jMenuItemSave.setEnabled(!isRunning && isDataReady);
     jMenuItemOptions.setEnabled(!isRunning);
   }

   void Load_actionPerformed(){LoadData_actionPerformed(true);}

   /**
    * Loads the data file in a background thread, the frame running meanwhile: the one picked in a
    * file dialog when ShowDlg is true, otherwise the current data file name.
    */
   public void LoadData_actionPerformed(boolean ShowDlg)
   {
     final String fileName=getLoadFileName(ShowDlg);
     if(fileName==null || fileName.length()==0)return;
     final MainFrame frame=(MainFrame)getTopLevelAncestor();
     new Thread(){public void run()
     {
       frame.setRunning(true);
       try{importData(fileName,true);}
       catch(Exception e){JOptionPane.showMessageDialog(frame," * Data File "+fileName+" can not be loaded.\n"+e,"Warning",JOptionPane.WARNING_MESSAGE);}
       frame.setRunning(false);
     }}.start();
   }

   void Save_actionPerformed()
   {
     String fileName=Universal.selectFileName(this,_FileName,null,FileDialog.SAVE,true,true);
     if(fileName==null)return;
     try{exportData(fileName,true);}
     catch(Exception e){JOptionPane.showMessageDialog(this," * Data File "+fileName+" can not be saved.\n"+e,"Warning",JOptionPane.WARNING_MESSAGE);}
   }

   void Options_actionPerformed()
   {
     OptionsDialog dlg=new OptionsDialog();
     dlg.addOptionPanel(new OptionsPanelTable(Options.Options,"Data"));
     dlg.setSize(new Dimension(400,Options.Height));
     dlg.setTitle("Data Options");dlg.setDefaultButtons();
     dlg.setLocationRelativeTo(this);dlg.setVisible(true);
   }
}

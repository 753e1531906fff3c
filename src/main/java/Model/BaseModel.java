/*
 * A base Swing panel for analysis modules that splits its area into an analysis pane above a data
 * pane, adds a Save Analysis menu item, toolbar button and batch toggle to the host frame, and
 * keeps its own settings. Settings move in a cycle: SetDefaultMap or readBinData load the
 * underscore fields, setInFields pushes them into the controls, and setUpFields pulls the controls
 * back before they are written. A save first resolves a file name through getSaveFileName, then
 * ExportAnalysis runs RunExportAnalysis, which calls the overridable SaveAnalysis. ReadyToPaintRes
 * gates every save path.
 */
package Model;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Panels.BasePanel;
import Algorithms.Panels.OptionsDialog;
import Algorithms.Universal;

import Data.BaseData;

import Main.AppMainFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

public class BaseModel extends BasePanel
{
   /**
    * While false, setControlEnabled disables the save button and menu item, and each export path
    * returns without saving.
    */
   public boolean ReadyToPaintRes=false;

   public String getClassName(){return(getClass().getName());};
   
   /**
    * Each s_ string is the key under which the matching underscore field is looked up in the
    * settings map; the underscore field holds the current value and starts at its default.
    * _FileDir is the last directory picked in a file dialog, kept with its trailing backslash and
    * put in front of default file names.
    */
   private String s_FileDir="AnalysisDir";protected String _FileDir="";
   private String s_AnalysisFileName="AnalysisFileName";protected String _AnalysisFileName="";
   private String s_isCheckBoxSelectAnalysisFileNameOnExit="isCheckBoxSelectAnalysisFileNameOnExit";protected boolean _isCheckBoxSelectAnalysisFileNameOnExit=true;
   /**
    * Divider position of the split pane in pixels, 300 until settings say otherwise.
    */
   private static String s_jSplitData="jSplitData";protected int _jSplitData=300;

   JMenuItem  jMenuItemSetBatch=new JMenuItem();
   JButton    jButtonSetBatch=new JButton();
   JSplitPane jSplitData=new JSplitPane();
   BorderLayout borderLayout1 = new BorderLayout();
   protected JPanel jPanelAnalys=new JPanel();
   BorderLayout borderLayout2 = new BorderLayout();
   protected JPanel jPanelData=new JPanel();
   BorderLayout borderLayout3 = new BorderLayout();
   private ImageIcon EmptyIcon,SaveAnalysisIcon;

   private JMenuItem  jMenuItemSaveAnalysis=new JMenuItem();
   private JButton    jButtonSaveAnalysis=new JButton();
   protected JToggleButton jToggleButtonBatchSaveAnalysis=new JToggleButton();
   private String s_jToggleButtonBatchSaveAnalysis="jToggleButtonBatchSaveAnalysis";
   /**
    * Stored state of the batch save toggle, moved to and from the control by setInFields and
    * setUpFields.
    */
   private boolean _jToggleButtonBatchSaveAnalysis=false;

   JButton jButtonSelectAnalysisFileNameOnExit=new JButton();
   JCheckBox jCheckBoxSelectAnalysisFileNameOnExit=new JCheckBox();

   public BaseModel()
   {
     // Any exception from jbInit is swallowed, so the steps after the failing one are skipped.
     try{jbInit();}catch(Exception e){};
   }

   private void jbInit() throws Exception
   {
     EmptyIcon=new ImageIcon(BaseModel.class.getResource("Empty.png"));
     SaveAnalysisIcon=new ImageIcon(BaseModel.class.getResource("Save.png"));

     jMenuItemSetBatch.setText("Set Batch Options");
     jMenuItemSetBatch.setIcon(EmptyIcon);
     jMenuItemSetBatch.addActionListener(new java.awt.event.ActionListener()
      {public void actionPerformed(ActionEvent e)
         {jMenuItemSetBatch_actionPerformed(e);}});

     jMenuItemSaveAnalysis.setIcon(SaveAnalysisIcon);
     jMenuItemSaveAnalysis.setText("Save Analysis ...");
     // Ctrl+S triggers the same save as the toolbar button.
     jMenuItemSaveAnalysis.setAccelerator(KeyStroke.getKeyStroke("control S"));
     jMenuItemSaveAnalysis.addActionListener(new java.awt.event.ActionListener()
      {public void actionPerformed(ActionEvent e)
        {jMenuItemSaveAnalysis_actionPerformed(e);}});

//jToolBar
     jButtonSaveAnalysis.setIcon(SaveAnalysisIcon);
     jButtonSaveAnalysis.setToolTipText("Save Analysis ...");
     jButtonSaveAnalysis.addActionListener(new java.awt.event.ActionListener()
      {public void actionPerformed(ActionEvent e)
        {jButtonSaveAnalysis_actionPerformed(e);}});
     // The toggle has no listener here; its state is only stored and restored as a setting.
     jToggleButtonBatchSaveAnalysis.setToolTipText("Save Analysis");
     jToggleButtonBatchSaveAnalysis.setText("SA");
     jToggleButtonBatchSaveAnalysis.setForeground(Color.blue);
     jToggleButtonBatchSaveAnalysis.setFont(new Font(null,Font.BOLD,11));

     jButtonSelectAnalysisFileNameOnExit.setText("Analysis File ...");
     jButtonSelectAnalysisFileNameOnExit.addActionListener(new java.awt.event.ActionListener()
      {public void actionPerformed(ActionEvent e)
        {jButtonSelectAnalysisFileNameOnExit_actionPerformed(e);}});
     jPanelAnalys.setLayout(borderLayout2);
     // A zero minimum size lets the divider collapse either pane completely.
     jPanelAnalys.setMinimumSize(new Dimension(0,0));
     jPanelData.setLayout(borderLayout3);
     jPanelData.setMinimumSize(new Dimension(0,0));
     setLayout(borderLayout1);
     add(jSplitData,BorderLayout.CENTER);
     jSplitData.add(jPanelAnalys,"top");
     jSplitData.add(jPanelData,"bottom");
     // At construction this is still the default of 300, because settings are loaded later;
     // setInFields applies the loaded value.
     jSplitData.setDividerLocation(_jSplitData);
   }

   public AboutBox getAboutBox(){return(new AboutBox());}

   public BaseData getBaseData(){return(null);}
   public BaseGlobal getBaseGlobal(){return(null);}

   /**
    * Each value is looked up by section, runtime class name and key, with the current field passed
    * as the default. Only the checkbox is pushed to its control here; the divider and toggle wait
    * for setInFields.
    */
   public void SetDefaultMap(String sSection,TreeMap<String,String>MapFields) throws Exception
   {
     _FileDir=Universal.MapValue(MapFields,sSection,getClassName(),s_FileDir,_FileDir);
     _jSplitData=Universal.MapValue(MapFields,sSection,getClassName(),s_jSplitData,_jSplitData);
     _AnalysisFileName=Universal.MapValue(MapFields,sSection,getClassName(),s_AnalysisFileName,_AnalysisFileName);
     _jToggleButtonBatchSaveAnalysis=Universal.MapValue(MapFields,sSection,getClassName(),s_jToggleButtonBatchSaveAnalysis,_jToggleButtonBatchSaveAnalysis);
     _isCheckBoxSelectAnalysisFileNameOnExit=Universal.MapValue(MapFields,sSection,getClassName(),s_isCheckBoxSelectAnalysisFileNameOnExit,_isCheckBoxSelectAnalysisFileNameOnExit);
     jCheckBoxSelectAnalysisFileNameOnExit.setSelected(_isCheckBoxSelectAnalysisFileNameOnExit);
   }

   public void setInFields() throws Exception
   {
     jSplitData.setDividerLocation(_jSplitData);
     jToggleButtonBatchSaveAnalysis.setSelected(_jToggleButtonBatchSaveAnalysis);
     jCheckBoxSelectAnalysisFileNameOnExit.setSelected(_isCheckBoxSelectAnalysisFileNameOnExit);
   }

   public void setUpFields() throws Exception
   {
     // Call this before writeBinData so the user's changes to the divider, toggle and checkbox are
     // captured.
     _jSplitData=jSplitData.getDividerLocation();
     _jToggleButtonBatchSaveAnalysis=jToggleButtonBatchSaveAnalysis.isSelected();
     _isCheckBoxSelectAnalysisFileNameOnExit=jCheckBoxSelectAnalysisFileNameOnExit.isSelected();
   }

   /**
    * Writes five objects whose order and types must match readBinData exactly; adding a field
    * means changing both methods.
    */
   public void writeBinData(ObjectOutputStream oos)throws Exception 
   {
      oos.writeObject((_FileDir));
      oos.writeObject(new Integer(_jSplitData));
      oos.writeObject(new Boolean(_jToggleButtonBatchSaveAnalysis));
      oos.writeObject(_AnalysisFileName);
      oos.writeObject(new Boolean(_isCheckBoxSelectAnalysisFileNameOnExit));
   }

   public void readBinData(ObjectInputStream ois) throws Exception
   {
      // Reads back in the order writeBinData wrote; the casts unbox the Integer and Boolean
      // values.
      _FileDir=(String)ois.readObject();
      _jSplitData=(Integer)ois.readObject();
      _jToggleButtonBatchSaveAnalysis=(Boolean)ois.readObject();
      _AnalysisFileName=(String)ois.readObject();
      _isCheckBoxSelectAnalysisFileNameOnExit=(Boolean)ois.readObject();
   }

   public void FillInSaveOnExit(ArrayList<Component>componentsArray)
   {
      // The on-exit row with the file picker and checkbox is offered only when there are results
      // to save.
      if(ReadyToPaintRes)
      {
         JPanel jPanelAnalysisFile=new JPanel(new GridLayout(1,2,1,1));
         jCheckBoxSelectAnalysisFileNameOnExit.setHorizontalAlignment(JLabel.CENTER);
         jPanelAnalysisFile.add(jButtonSelectAnalysisFileNameOnExit);
         jPanelAnalysisFile.add(jCheckBoxSelectAnalysisFileNameOnExit);
         componentsArray.add(jPanelAnalysisFile);
      }
   }

   public String DoSaveOnExit()
   {
      String Message=null;
      // Saves synchronously with AppClosing true, so no dialog or cursor change happens; returns
      // null on success or the error text.
      if(ReadyToPaintRes && jCheckBoxSelectAnalysisFileNameOnExit.isSelected())Message=ExportAnalysis(true,Message);
      return(Message);
   }

   public void FillInMenuFile(JMenu jMenu)
   {
      // The separator is added only when the menu already has items, so the menu never starts with
      // one.
      if(jMenu.getItemCount()>0)jMenu.addSeparator();
      jMenu.add(jMenuItemSetBatch);
   }
   public void FillInMenuSave(JMenu jMenu)
   {
     if(jMenu.getItemCount()>0)jMenu.addSeparator();
     jMenu.add(jMenuItemSaveAnalysis);
   }
   public void FillInMenuLoad(JMenu jMenu){}
   public void FillInMenuRun(JMenu jMenu){}
   public void FillInMenuOptions(JMenu jMenu){}
   public void FillInBatchMenuOptions(JMenu jMenu){}
   public void FillInMenuHelp(JMenu jMenu){}

   public void FillInToolBar(JToolBar jToolBar)
   {
     if(jToolBar.getComponentCount()>0)jToolBar.addSeparator();
     jToolBar.add(jButtonSaveAnalysis);
   }
   public void FillInBatchToolBar(JToolBar jToolBar){jToolBar.add(jToggleButtonBatchSaveAnalysis);}
   public void FillInStatusBar(JPanel JBatchStatusBar){}
   public void FillInBatchStatusBar(JPanel JBatchStatusBar){}

   public int FillInOptionDialog(OptionsDialog dlg,int iPage){return(0);}
   public void NullFrameLoaded(){}

   public void setControlEnabled()
   {
     // The top-level window must be a MainFrame for this cast. While it is running, batch settings
     // and saving are disabled; saving also needs results.
     boolean Run=((MainFrame)getTopLevelAncestor()).getRunning();
     jMenuItemSetBatch.setEnabled(!Run);
     jButtonSaveAnalysis.setEnabled(!Run && ReadyToPaintRes);
     jMenuItemSaveAnalysis.setEnabled(!Run && ReadyToPaintRes);
     jToggleButtonBatchSaveAnalysis.setEnabled(!Run);
   }
   public void openData()
   {
     // Sets the default result name without a dialog, in the last used directory.
     _AnalysisFileName=getSaveFileName(getDataFileName(),"_res",".txt",null,false);
   }

   public void closeData(){}
   public void destroyFrame(){closeData();}

   private void jMenuItemSetBatch_actionPerformed(ActionEvent e)
   {
     // The top-level window must be an AppMainFrame here.
     AppMainFrame AMF=(AppMainFrame)getTopLevelAncestor();
     AppMainFrame.BF.NullFrame.SetMap(AMF.GetMap(null));
   }

   public boolean isReadyForGlobal(){return(false);}
   public  void BatchStopAnalysis(){};
   public  String BatchRunAnalysis(JProgressBar Bar) throws Exception{return(null);}
   public  String BatchExportAnalysis()throws Exception
   {
      String Message=null;
      if(ReadyToPaintRes)
      {
        // Unlike getSaveFileName, this name ignores _FileDir and is built straight from the data
        // file name.
        _AnalysisFileName=Universal.addSuffixToFileName(getDataFileName(),"_res",".txt");
        Message=ExportAnalysis(true,Message);
      }
      else Message=" * Not ready to Save Results.\n";
      return(Message);
   }

   void jMenuItemSaveAnalysis_actionPerformed(ActionEvent e)
   {
     // A null name means the dialog was cancelled; otherwise the save runs on a background thread.
     if(ReadyToPaintRes && SelectAnalysisFileName()!=null)ExportAnalysis(false,null);
   }

   void jButtonSaveAnalysis_actionPerformed(ActionEvent e)
   {
     if(ReadyToPaintRes && SelectAnalysisFileName()!=null)ExportAnalysis(false,null);
   }

   void jButtonSelectAnalysisFileNameOnExit_actionPerformed(ActionEvent e)
   {
      // Only records the chosen name for the on-exit save; nothing is written here.
      SelectAnalysisFileName();
   }

   /**
    * Shows directories and files whose extension equals "txt" exactly; files without an extension
    * are hidden.
    */
   private class ResFileFilter extends FileFilter 
   {
     public boolean accept(File f) 
     {
       if(f.isDirectory())return(true);
       String extension=Universal.getExtension(f);
       if(extension!=null)
       {
         return(extension.equals("txt"));
       }
       return false;
     }

     public String getDescription(){return("txt");}
   }

   protected String getDataFileName(){return("");}
   protected String SelectAnalysisFileName()
   {
     String fileName=getSaveFileName(getDataFileName(),"_res",".txt",new ResFileFilter(),true);
     // A cancelled dialog leaves _AnalysisFileName unchanged and returns null.
     if(fileName!=null)_AnalysisFileName=fileName;
     return(fileName);
   }

   public String getSaveFileName(String sFileName, String sSuffix, String extension, FileFilter FF, boolean ShowDlg){return(getSaveFileName(sFileName,sSuffix, extension, FF,ShowDlg,FileDialog.SAVE));}
   /**
    * Differs from getSaveFileName only in opening the dialog in FileDialog.LOAD mode.
    */
   public String getLoadFileName(String sFileName, String sSuffix, String extension, FileFilter FF, boolean ShowDlg){return(getSaveFileName(sFileName,sSuffix, extension, FF,ShowDlg,FileDialog.LOAD));}
   // Builds the default name in the last used directory; with ShowDlg the user picks the file and that directory is remembered
   private String getSaveFileName(String sFileName, String sSuffix, String extension, FileFilter FF,boolean ShowDlg,int LoadSave)
   {
   String sName=sFileName;
   // Only backslash separators are recognized; a remembered directory takes the place of the
   // file's own, and without one the name keeps its own directory.
   int index=sName.lastIndexOf("\\");
     if(!_FileDir.equals(""))sName=_FileDir+sName.substring(index+1);
   // For sFileName "C:\data\run1.dat" and _FileDir "D:\out\", the name passed on is "D:\out\run1.dat", to
   // which Universal.addSuffixToFileName adds sSuffix and extension.
   String FullName=Universal.addSuffixToFileName(sName,sSuffix,extension);

     if(ShowDlg)
     {
       String S=Universal.selectFileName(this,FullName,FF,LoadSave,true,true);
       if(S!=null)
       {
         int iSlach=S.lastIndexOf("\\");
         // The directory is kept with its trailing backslash, so "D:\out\run1_res.txt" stores
         // "D:\out\". A cancelled dialog returns null and leaves _FileDir unchanged.
         if(iSlach>-1)_FileDir=S.substring(0,iSlach+1);
         FullName=S;
       }
       else FullName=null;
     }

     return(FullName);
   }

   // Saves synchronously when the application is closing or in batch mode, otherwise in a background thread
   private String ExportAnalysis(boolean AppClosing,String Message)
   {
     // The background branch returns Message unchanged; a failure there is reported in a dialog
     // from that thread instead of the return value.
     if(AppClosing)Message=RunExportAnalysis(true,Message);
     else new Thread(new ExportAnalysis(Message)).start();
     return(Message);
   }

   /**
    * Runnable that carries the incoming message into the background export.
    */
   class ExportAnalysis implements Runnable
   {
      String Message="";
      public ExportAnalysis(String sMessage){Message=sMessage;}
      public void run(){Message=RunExportAnalysis(false,Message);};
   }

   private String RunExportAnalysis(boolean AppClosing, String Message)
   {
     if(ReadyToPaintRes)
     {
       // Around an interactive save the frame shows a wait cursor and is marked running, which
       // setControlEnabled reads to disable controls.
       if(!AppClosing)getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
       if(!AppClosing)((MainFrame)getTopLevelAncestor()).setRunning(true);
       try{SaveAnalysis(_AnalysisFileName);}
       catch(Exception e){Message=" * Results File "+_AnalysisFileName+" can not be saved.\n";if(!AppClosing)JOptionPane.showMessageDialog(null,Message,"Warning",JOptionPane.WARNING_MESSAGE);}
       // Reached after a failed save too, since the catch absorbs the exception, so the cursor and
       // running flag are always restored.
       if(!AppClosing)((MainFrame)getTopLevelAncestor()).setRunning(false);
       if(!AppClosing)getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
     }
     return(Message);
   }
   /**
    * Hook that writes the results to FullName; it does nothing here, so saving from this class
    * alone writes no file.
    */
   protected void SaveAnalysis(String FullName)throws Exception{}
}

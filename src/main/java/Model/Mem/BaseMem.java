/*
 * Base panel for MEM analyses. It places a data table in the data panel and adds Run and Options
 * commands to the menus and toolbar. Settings, binary save and load, save-on-exit and menu
 * building are passed to the table, the superclass and MEO in fixed orders. Run starts a worker
 * thread that disables the controls, reads the edited fields, calls the overridable RunMem hook
 * and reports the elapsed seconds.
 */
package Model.Mem;

import Algorithms.MainFrame;
import Algorithms.MemCppInterface;
import Algorithms.Panels.AboutBox;
import Algorithms.Panels.OptionsDialog;
import Algorithms.Panels.OptionsPanelTable;

import Data.BaseData;

import Main.AppMainFrame;

import Model.BaseGlobal;
import Model.BaseModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.jfree.ui.RefineryUtilities;

public class BaseMem extends BaseModel
{
   //------------------------------------------------------------------------------
   //------  GLOBAL  FIELDS
   //------------------------------------------------------------------------------
   
   protected ThisDataTableAffy Data = new ThisDataTableAffy(this);
   /**
    * Holds the option set edited in the options dialog and the height of that dialog; its state is
    * also written to and read from the binary file.
    */
   protected MemCppInterface MEO = new MemCppInterface();
   
   private JLabel processLabel = new JLabel("No Data");
   
   private ImageIcon EmptyIcon, RunMemIcon;
   
   public String getClassName() {return (this.getClass().getName());}
   
   //------------------------------------------------------------------------------
   //------  METHODS
   //------------------------------------------------------------------------------
   
   public BaseMem()
   {  try
   {  jbInitThis();
   } catch (Exception e)
   {  e.printStackTrace();}
   }
   
   /**
    * Icons are looked up relative to the Model.BaseModel class, so Empty.png and Run.png must sit
    * beside that class; any exception here is only printed by the constructor.
    */
   private void jbInitThis() throws Exception
   {  EmptyIcon = new ImageIcon(Model.BaseModel.class.getResource("Empty.png"));
      RunMemIcon = new ImageIcon(Model.BaseModel.class.getResource("Run.png"));
      
      jMenuItemOptions.setText("Analysis Options"); jMenuItemOptions.setIcon(EmptyIcon);
      jMenuItemOptions.setAccelerator(KeyStroke.getKeyStroke("alt O"));
      jMenuItemOptions.addActionListener(
         new ActionListener()
            { public void actionPerformed(ActionEvent e) { jMenuItemOptions_actionPerformed(e);}}); 
      
      jMenuItemRunMem.setIcon(RunMemIcon); jMenuItemRunMem.setText("Run MEM"); 
      jMenuItemRunMem.setAccelerator(KeyStroke.getKeyStroke("F5"));
      jMenuItemRunMem.addActionListener(
         new ActionListener()
            { public void actionPerformed(ActionEvent e) { jMenuItemRunMem_actionPerformed(e);}}); 
      
      jButtonRunMem.setIcon(RunMemIcon); jButtonRunMem.setToolTipText("Run MEM");
      jButtonRunMem.addActionListener(
       new ActionListener()
            { public void actionPerformed(ActionEvent e) { jButtonRunMem_actionPerformed(e);}});
      // Stop hands on to MEO, whose native run ends at its next iteration.
      jButtonStopMem.setIcon(new ImageIcon(Model.BaseModel.class.getResource("Stop.png"))); jButtonStopMem.setToolTipText("Stop MEM");
      jButtonStopMem.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { MEO.Stop_actionPerformed();}});
      
      jPanelData.add(Data, BorderLayout.CENTER);
      processLabel.setBorder(BorderFactory.createLoweredBevelBorder()); processLabel.setText("Experiment Loaded");
   }
   
   public AboutBox getAboutBox() {return(new AboutMemBox());}

   //------------------------------------------------------------------------------
   //------  SET & GET methods
   //------------------------------------------------------------------------------
   
   public BaseData getBaseData() {return(Data);}

   /**
    * This model has no global settings object, so callers receive null.
    */
   public BaseGlobal getBaseGlobal() {return(null);}
   
   //------------------------------------------------------------------------------
   //------  IO methods
   //------------------------------------------------------------------------------
   
   public void SetDefaultMap(String MainSectionName, TreeMap<String, String> map) throws Exception
   {   Data.SetDefaultMap(MainSectionName+getClassName(), map);
   // Data and MEO read their settings under the section name with the runtime class name appended,
   // and there is no separator: "Main" becomes "MainModel.Mem.MemDeconvolution" for the subclass.
   // The superclass uses the plain section name.
   super.SetDefaultMap(MainSectionName, map);
   MEO.SetDefaultMap(MainSectionName+getClassName(), map);
   }
   
   public void setInFields() throws Exception
   {  Data.setInFields(); super.setInFields(); }
   
   public void setUpFields() throws Exception
   {  Data.setUpFields(); super.setUpFields(); }
   
   //------------------------------------------------------------------------------
   
   public void writeBinData(ObjectOutputStream binFile) throws Exception
   {  Data.writeBinData(binFile); super.writeBinData(binFile); MEO.writeBinData(binFile);}
   
   /**
    * Reads in the order that writeBinData writes: table, superclass, MEO. A change to one order
    * must be copied into the other, or the stream is misread. Open data is closed first so that
    * the loaded state replaces it.
    */
   public void readBinData(ObjectInputStream binFile) throws Exception
   {  closeData();
   Data.readBinData(binFile); super.readBinData(binFile); MEO.readBinData(binFile);}
   
   public void FillInSaveOnExit(ArrayList<Component> cp)
   {  Data.FillInSaveOnExit(cp); super.FillInSaveOnExit(cp);}   
   
   /**
    * Joins the two messages with no separator. The result is null only when both are null; "A" and
    * "B" give "AB".
    */
   public String DoSaveOnExit()
   {  String msg1 = Data.DoSaveOnExit(), msg2 = super.DoSaveOnExit();
   if (msg2 != null) {if (msg1 == null) msg1 = msg2; else msg1 += msg2;}
   return(msg1);
   }
   
   //------------------------------------------------------------------------------
   //------  VISUALIZATION methods
   //------------------------------------------------------------------------------
   
   public void FillInMenuFile(JMenu menu)
   {  Data.FillInMenuFile(menu); super.FillInMenuFile(menu);}
   
   public void FillInMenuSave(JMenu menu)
   {  Data.FillInMenuSave(menu); super.FillInMenuSave(menu);}
   
   public void FillInMenuLoad(JMenu menu)
   {  Data.FillInMenuLoad(menu); super.FillInMenuLoad(menu);}
   
   /**
    * A separator goes in only when the table or the superclass already added items, so an
    * otherwise empty Run menu starts directly with Run MEM.
    */
   public void FillInMenuRun(JMenu menu)
   { Data.FillInMenuRun(menu); super.FillInMenuRun(menu);
   if (menu.getItemCount() > 0) menu.addSeparator(); menu.add(jMenuItemRunMem);
   }
   
   public void FillInMenuOptions(JMenu menu)
   {  Data.FillInMenuOptions(menu); super.FillInMenuOptions(menu);
   if (menu.getItemCount() > 0) menu.addSeparator(); menu.add(jMenuItemOptions);
   }
   
   /**
    * The batch menu gets no MEM entries, and neither does the batch toolbar below.
    */
   public void FillInBatchMenuOptions(JMenu menu)
   {
   }
   
   /**
    * Unlike the other menus, the superclass fills Help before the table does.
    */
   public void FillInMenuHelp(JMenu menu)
   {  super.FillInMenuHelp(menu); Data.FillInMenuHelp(menu);}
   
   public void FillInToolBar(JToolBar bar)
   {  Data.FillInToolBar(bar); super.FillInToolBar(bar);
   if (bar.getComponentCount() > 0) bar.addSeparator(); bar.add(jButtonRunMem); bar.add(jButtonStopMem);
   }
   
   public void FillInBatchToolBar(JToolBar bar)
   {
   }
   
   public void FillInStatusBar(JPanel statusBar)
   {  Data.FillInStatusBar(statusBar); super.FillInStatusBar(statusBar);
   statusBar.add(processLabel, BorderLayout.CENTER);}
   
   //------------------------------------------------------------------------------
   
   public void setControlEnabled()
   {  if (Data != null && Data.isDataReady) Data.setControlEnabled();
   super.setControlEnabled();
   // The top-level ancestor must be a MainFrame; before the panel sits in one, this cast or the
   // call fails.
   boolean isRunning = ((MainFrame)getTopLevelAncestor()).getRunning();
   
   // While a run is in progress, Options and both Run commands are disabled, so a second run or an
   // option edit cannot start.
   jMenuItemOptions.setEnabled(!isRunning);
   jMenuItemRunMem.setEnabled(!isRunning); jButtonRunMem.setEnabled(!isRunning); jButtonStopMem.setEnabled(isRunning);
   }
   
   //------------------------------------------------------------------------------
   //------  PROCESSING methods
   //------------------------------------------------------------------------------
   
   public void openData() { super.openData();}
   
   public void closeData() {super.closeData();}
   
   public void destroyFrame() {super.destroyFrame();}
   
   //------------------------------------------------------------------

   JMenuItem jMenuItemRunMem = new JMenuItem(); JButton jButtonRunMem = new JButton(); JButton jButtonStopMem = new JButton();
   /**
    * The menu item and the toolbar button each start a fresh worker thread, so the run stays off
    * the event thread.
    */
   void jMenuItemRunMem_actionPerformed(ActionEvent e)
   {  (new RunMem()).start();}
   void jButtonRunMem_actionPerformed(ActionEvent e)
   {  (new RunMem()).start();}
   
   /**
    * Hook for the computation. It is empty here, so a plain BaseMem run only updates the fields
    * and reports the time.
    */
   protected void RunMem() throws Exception
   {
   }
   
   /**
    * The worker thread shares its name with the hook method. Inside run, RunMem() calls the outer
    * instance's method, which dispatches to a subclass override.
    */
   class RunMem extends Thread
   {   RunMem() { }
   
   public void run()
   {  try
   {  ((AppMainFrame)getTopLevelAncestor()).setRunning(true, true, false);
   processLabel.setText("Run MEM: ");
   // setUpFields copies the edited text into the fields before the hook runs; a parse error there
   // lands in the catch below.
   Date start = new Date(); setUpFields();
   RunMem();
   // Converts millisecond timestamps to seconds: 1500 ms shows "Run MEM: 1.5 s".
   Date end = new Date(); processLabel.setText("Run MEM: " +
      String.valueOf((end.getTime() - start.getTime())/1000.0) + " s");
   // Results are flagged ready only when the hook finished without an exception.
   ReadyToPaintRes = true;
   } catch (Exception ex)
   {  processLabel.setText("Processing failed"); }
   MEO.StopFinished_actionPerformed();
   ((AppMainFrame)getTopLevelAncestor()).setRunning(false, true, false);
   }
   }
   
   //------------------------------------------------------------------
   
   JMenuItem jMenuItemOptions = new JMenuItem();

   void jMenuItemOptions_actionPerformed(ActionEvent e)
   {   OptionsDialog dlg = new OptionsDialog(); dlg.addOptionPanel(new OptionsPanelTable(MEO.Options, "MEM"));
   // The dialog edits MEO.Options through a table panel. Its width is fixed at 400, its height
   // comes from MEO.Height, and resizing is turned off.
   dlg.setSize(new Dimension(400, MEO.Height)); dlg.setResizable(false);
   dlg.setTitle("MEM" + " Options"); dlg.setDefaultButtons();
   RefineryUtilities.centerFrameOnScreen(dlg); dlg.setVisible(true); }      
   
}

/*
 * The main window of every program: it hosts one program panel and builds the File, Load, Save,
 * Run, Options and Help menus, the toolbars and the status bar from what the panel fills in. The
 * settings are read at the start (defaults through SetDefaultMap, then the settings file through
 * readBinData, then setInFields) and written on exit (setUpFields, writeBinData) after the panel's
 * save on exit. The program's AboutBox gives the title and icon, and shows while it loads.
 * main takes the program's name: MEM, Outliers, NETI or LOTO.
 */
package Main;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Panels.BasePanel;

import Model.LOTO.Data.DataLOTO;
import Model.Mem.PIMem;
import Model.NETI.AboutLOTOBox;
import Model.NETI.NETI_NETI;
import Model.Outliers.PIOutliers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class AppMainFrame extends MainFrame
{
   /**
    * The batch frame: NullFrame is a hidden frame of the same program that holds the settings of
    * batch runs (File / Set Batch Options copies the current ones into it).
    */
   public static class BatchFrame{public AppMainFrame NullFrame=null;}
   public static BatchFrame BF=new BatchFrame();

   private BasePanel Panel;
   private AboutBox About;
   private String sSection;

   private JMenuBar jMenuBar=new JMenuBar();
   private JMenu jMenuFile=new JMenu("File");
   private JMenu jMenuLoad=new JMenu("Load");
   private JMenu jMenuSave=new JMenu("Save");
   private JMenu jMenuRun=new JMenu("Run");
   private JMenu jMenuOptions=new JMenu("Options");
   private JMenu jMenuBatchOptions=new JMenu("Batch Options");
   private JMenu jMenuHelp=new JMenu("Help");
   private JMenuItem jMenuItemExit=new JMenuItem("Exit");
   private JMenuItem jMenuItemAbout=new JMenuItem("About");
   private JPanel jPanelToolBars=new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
   private JToolBar jToolBar=new JToolBar();
   private JToolBar jToolBarBatch=new JToolBar();
   private JPanel jPanelStatusBar=new JPanel(new FlowLayout(FlowLayout.LEFT));

   public AppMainFrame(BasePanel panel,AboutBox about)
   {
     Panel=panel;
     About=(about!=null ? about : panel.getAboutBox());
     sSection=About.getAppTitle();
     Panels.add(Panel);
     setTitle(About.getAppTitle());
     if(About.getAppIcon()!=null)setIconImage(About.getAppIcon().getImage());
     setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
     addWindowListener(new WindowAdapter(){public void windowClosing(WindowEvent e){DoExit();}});
     jMenuItemExit.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){DoExit();}});
     jMenuItemAbout.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){panelAbout().ShowBox(AppMainFrame.this,AboutBox._FrameAbout);}});
     setJMenuBar(jMenuBar);
     jToolBar.setFloatable(false);jToolBarBatch.setFloatable(false);
     getContentPane().add(jPanelToolBars,BorderLayout.NORTH);
     getContentPane().add(Panel,BorderLayout.CENTER);
     getContentPane().add(jPanelStatusBar,BorderLayout.SOUTH);
     setSize(new Dimension(1000,750));
   }

   private AboutBox panelAbout(){AboutBox about=Panel.getAboutBox();return(about!=null ? about : About);}

   /**
    * The file the settings are kept in between runs, in the user's home directory.
    */
   public File getSettingsFile(){return(new File(System.getProperty("user.home"),"."+sSection+".settings"));}

   /**
    * Defaults first, then the settings file when there is one (the settings map, then the panel's
    * data), then into the controls.
    */
   @SuppressWarnings("unchecked")
   public void LoadSettings()
   {
     try
     {
       Panel.SetDefaultMap(sSection,new TreeMap<String,String>());
       if(getSettingsFile().exists())
       {
         ObjectInputStream ois=new ObjectInputStream(new FileInputStream(getSettingsFile()));
         try{Panel.SetDefaultMap(sSection,(TreeMap<String,String>)ois.readObject());Panel.readBinData(ois);}finally{ois.close();}
       }
     }
     catch(Exception e){e.printStackTrace();}
     try{Panel.setInFields();}catch(Exception e){e.printStackTrace();}
   }

   public void SaveSettings() throws Exception
   {
     Panel.setUpFields();
     TreeMap<String,String> map=new TreeMap<String,String>();
     Panel.SetDefaultMap(sSection,map);
     ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(getSettingsFile()));
     try{oos.writeObject(map);Panel.writeBinData(oos);}finally{oos.close();}
   }

   /**
    * The current settings as a map: keys that the map lacks take the panel's present values.
    */
   public TreeMap<String,String> GetMap(TreeMap<String,String> map)
   {
     if(map==null)map=new TreeMap<String,String>();
     try{Panel.setUpFields();Panel.SetDefaultMap(sSection,map);}catch(Exception e){e.printStackTrace();}
     return(map);
   }
   public void SetMap(TreeMap<String,String> map)
   {
     try{Panel.SetDefaultMap(sSection,map);Panel.setInFields();}catch(Exception e){e.printStackTrace();}
   }

   /**
    * (Re)builds the menus, toolbars and status bar from the panel, as after a change of model.
    */
   public void MakeUpMenus()
   {
     jMenuBar.removeAll();jToolBar.removeAll();jToolBarBatch.removeAll();jPanelToolBars.removeAll();jPanelStatusBar.removeAll();
     JMenu[] menus={jMenuFile,jMenuLoad,jMenuSave,jMenuRun,jMenuOptions,jMenuBatchOptions,jMenuHelp};
     for(JMenu menu:menus)menu.removeAll();
     Panel.FillInMenuFile(jMenuFile);
     if(jMenuFile.getItemCount()>0)jMenuFile.addSeparator();
     jMenuFile.add(jMenuItemExit);
     Panel.FillInMenuLoad(jMenuLoad);
     Panel.FillInMenuSave(jMenuSave);
     Panel.FillInMenuRun(jMenuRun);
     Panel.FillInMenuOptions(jMenuOptions);
     Panel.FillInBatchMenuOptions(jMenuBatchOptions);
     if(jMenuBatchOptions.getItemCount()>0)
     {
       if(jMenuOptions.getItemCount()>0)jMenuOptions.addSeparator();
       jMenuOptions.add(jMenuBatchOptions);
     }
     Panel.FillInMenuHelp(jMenuHelp);
     if(jMenuHelp.getItemCount()>0)jMenuHelp.addSeparator();
     jMenuHelp.add(jMenuItemAbout);
     for(JMenu menu:menus)if(menu!=jMenuBatchOptions && menu.getItemCount()>0)jMenuBar.add(menu);
     Panel.FillInToolBar(jToolBar);
     jPanelToolBars.add(jToolBar);
     Panel.FillInBatchToolBar(jToolBarBatch);
     if(jToolBarBatch.getComponentCount()>0)jPanelToolBars.add(jToolBarBatch);
     Panel.FillInStatusBar(jPanelStatusBar);
     Panel.FillInBatchStatusBar(jPanelStatusBar);
     jMenuBar.revalidate();jPanelToolBars.revalidate();jPanelStatusBar.revalidate();
     repaint();
     setControl();
   }

   /**
    * Marks the frame running or idle, with the wait cursor while running if asked, and lets the
    * panels update their controls.
    */
   public void setRunning(boolean isRunning,boolean isWaitCursor,boolean isBatch)
   {
     setCursor(Cursor.getPredefinedCursor(isRunning && isWaitCursor ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
     setRunning(isRunning);
   }

   /**
    * Offers the panel's save-on-exit choices, saves what they say, writes the settings and ends
    * the program.
    */
   public void DoExit()
   {
     ArrayList<Component> components=new ArrayList<Component>();
     Panel.FillInSaveOnExit(components);
     if(!components.isEmpty())
     {
       int answer=JOptionPane.showConfirmDialog(this,components.toArray(),"Save on Exit",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
       if(answer!=JOptionPane.OK_OPTION)return;
       String Message=Panel.DoSaveOnExit();
       if(Message!=null)JOptionPane.showMessageDialog(this,Message,"Warning",JOptionPane.WARNING_MESSAGE);
     }
     try{SaveSettings();}catch(Exception e){e.printStackTrace();}
     Panel.destroyFrame();
     dispose();
     System.exit(0);
   }

   public static BasePanel createPanel(String program)
   {
     if(program.equals("MEM"))return(new PIMem());
     if(program.equals("Outliers"))return(new PIOutliers());
     if(program.equals("NETI"))return(new NETI_NETI());
     if(program.equals("LOTO"))return(new DataLOTO());
     throw new IllegalArgumentException("Unknown program "+program+"; known: MEM, Outliers, NETI, LOTO");
   }
   public static AboutBox createAboutBox(String program)
   {
     return(program.equals("LOTO") ? new AboutLOTOBox() : null);
   }

   /**
    * Opens the frame of one program on its settings, with the hidden batch frame beside it.
    */
   public static AppMainFrame Start(String program)
   {
     AppMainFrame frame=new AppMainFrame(createPanel(program),createAboutBox(program));
     AboutBox splash=frame.panelAbout();
     splash.ShowBox(null,AboutBox._FrameLoading);
     frame.LoadSettings();
     frame.MakeUpMenus();
     BF.NullFrame=new AppMainFrame(createPanel(program),createAboutBox(program));
     BF.NullFrame.SetMap(frame.GetMap(null));
     frame.setLocationRelativeTo(null);
     frame.setVisible(true);
     splash.dispose();
     return(frame);
   }

   public static void main(final String[] args)
   {
     SwingUtilities.invokeLater(new Runnable(){public void run(){Start(args.length>0 ? args[0] : "MEM");}});
   }
}

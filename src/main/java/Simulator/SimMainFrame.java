/*
 * The simulator's own window around a Simulator_2 panel: File, Run, Options and Help menus and a
 * toolbar built, as in the main window, from what the panel fills in, plus Simulate, Stop and Send
 * of its own, and the panel's status bar. Simulate reads the settings from the controls and starts
 * a run; Stop works only while the run may be stopped (isStoppable, cleared while the owner is
 * busy); Send passes the simulated data to the owner once a run has produced it (isReadyToSend).
 * The settings calls go to the panel. Closing the window only hides it.
 */
package Simulator;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class SimMainFrame extends MainFrame
{
   /**
    * Cleared by the panel's closeData when its data view closes; Send is enabled only while this
    * holds and no run is going on, and a change shows only at the next setControl.
    */
   public boolean isReadyToSend=false;
   /**
    * Public so the owner can clear it while busy; Stop is enabled only while a run is going on and
    * this holds.
    */
   public boolean isStoppable=true;

   private Simulator_2 Panel;

   private JMenuBar jMenuBar=new JMenuBar();
   private JMenu jMenuFile=new JMenu("File");
   private JMenu jMenuRun=new JMenu("Run");
   private JMenu jMenuOptions=new JMenu("Options");
   private JMenu jMenuHelp=new JMenu("Help");
   private JMenuItem jMenuItemClose=new JMenuItem("Close");
   private JMenuItem jMenuItemAbout=new JMenuItem("About");
   private JMenuItem jMenuItemRun=new JMenuItem("Simulate");
   private JMenuItem jMenuItemStop=new JMenuItem("Stop");
   private JMenuItem jMenuItemSend=new JMenuItem("Send Data");
   private JButton jButtonRun=new JButton();
   private JButton jButtonStop=new JButton();
   private JButton jButtonSend=new JButton("Send");
   private JToolBar jToolBar=new JToolBar();
   private JPanel jPanelStatusBar=new JPanel(new BorderLayout());

   public SimMainFrame(Simulator_2 panel)
   {
     // The panel learns its window through SF before the menus are built, so its calls back, such
     // as closeData clearing isReadyToSend, reach this frame.
     Panel=panel;
     Panel.SF=this;
     Panels.add(Panel);
     try{jbInit();}catch(Exception e){e.printStackTrace();}
   }

   private void jbInit() throws Exception
   {
     // Title and icon come from the panel's about box when it has one; otherwise the frame keeps
     // its defaults.
     AboutBox about=Panel.getAboutBox();
     if(about!=null){setTitle(about.getAppTitle());if(about.getAppIcon()!=null)setIconImage(about.getAppIcon().getImage());}
     ImageIcon EmptyIcon=new ImageIcon(Model.BaseModel.class.getResource("Empty.png"));
     ImageIcon RunIcon=new ImageIcon(Model.BaseModel.class.getResource("Run.png"));
     ImageIcon StopIcon=new ImageIcon(Model.BaseModel.class.getResource("Stop.png"));
     jMenuItemRun.setIcon(RunIcon);jMenuItemRun.setAccelerator(KeyStroke.getKeyStroke("F9"));
     jMenuItemStop.setIcon(StopIcon);
     jMenuItemSend.setIcon(EmptyIcon);
     jButtonRun.setIcon(RunIcon);jButtonRun.setToolTipText("Simulate");
     jButtonStop.setIcon(StopIcon);jButtonStop.setToolTipText("Stop");
     jButtonSend.setToolTipText("Send the simulated data");
     // One listener is shared by the menu item and the toolbar button, so both run exactly the
     // same code.
     addAction(new AbstractButton[]{jMenuItemRun,jButtonRun},new ActionListener(){public void actionPerformed(ActionEvent e){Run_actionPerformed();}});
     addAction(new AbstractButton[]{jMenuItemStop,jButtonStop},new ActionListener(){public void actionPerformed(ActionEvent e){Panel.StopSimulate();}});
     addAction(new AbstractButton[]{jMenuItemSend,jButtonSend},new ActionListener(){public void actionPerformed(ActionEvent e){Send_actionPerformed();}});
     // Closing only hides the window; the panel, its data and its settings stay as they are.
     addAction(new AbstractButton[]{jMenuItemClose},new ActionListener(){public void actionPerformed(ActionEvent e){setVisible(false);}});
     addAction(new AbstractButton[]{jMenuItemAbout},new ActionListener(){public void actionPerformed(ActionEvent e){Panel.getAboutBox().ShowBox(SimMainFrame.this,AboutBox._FrameAbout);}});

     // The panel's own items come first; a separator is added only when the panel added any, so a
     // bare menu does not start with a separator.
     Panel.FillInMenuFile(jMenuFile);
     if(jMenuFile.getItemCount()>0)jMenuFile.addSeparator();
     jMenuFile.add(jMenuItemClose);
     Panel.FillInMenuRun(jMenuRun);
     if(jMenuRun.getItemCount()>0)jMenuRun.addSeparator();
     jMenuRun.add(jMenuItemRun);jMenuRun.add(jMenuItemStop);jMenuRun.addSeparator();jMenuRun.add(jMenuItemSend);
     Panel.FillInMenuOptions(jMenuOptions);
     Panel.FillInMenuHelp(jMenuHelp);
     if(jMenuHelp.getItemCount()>0)jMenuHelp.addSeparator();
     jMenuHelp.add(jMenuItemAbout);
     // Only menus that ended up with items go onto the bar; Options holds only what the panel
     // filled in and may be left off.
     for(JMenu menu:new JMenu[]{jMenuFile,jMenuRun,jMenuOptions,jMenuHelp})if(menu.getItemCount()>0)jMenuBar.add(menu);
     setJMenuBar(jMenuBar);
     jToolBar.setFloatable(false);
     Panel.FillInToolBar(jToolBar);
     jToolBar.add(jButtonRun);jToolBar.add(jButtonStop);jToolBar.addSeparator();jToolBar.add(jButtonSend);
     Panel.FillInStatusBar(jPanelStatusBar);

     getContentPane().add(jToolBar,BorderLayout.NORTH);
     getContentPane().add(Panel,BorderLayout.CENTER);
     getContentPane().add(jPanelStatusBar,BorderLayout.SOUTH);
     setSize(new Dimension(1000,650));
     // Called last so the controls start in the right state: with no run going, Simulate is on,
     // Stop is off and Send is off until isReadyToSend is set.
     setControl();
   }

   private static void addAction(AbstractButton[] buttons,ActionListener al){for(AbstractButton b:buttons)b.addActionListener(al);}

   /**
    * The window's own controls follow the run state, the stop permission and the data to send;
    * then the panel's.
    */
   public void setControl()
   {
     // Running: Simulate off, Stop on only if isStoppable, Send off; idle: Simulate on, Stop off,
     // Send on only if isReadyToSend.
     boolean isRunning=getRunning();
     jMenuItemRun.setEnabled(!isRunning);jButtonRun.setEnabled(!isRunning);
     jMenuItemStop.setEnabled(isRunning && isStoppable);jButtonStop.setEnabled(isRunning && isStoppable);
     jMenuItemSend.setEnabled(!isRunning && isReadyToSend);jButtonSend.setEnabled(!isRunning && isReadyToSend);
     super.setControl();
   }
   /**
    * Routes to setControl so a caller of either method updates the window's controls and the
    * panel's alike.
    */
   public void setControlEnabled(){setControl();}

   public void SetDefaultMap(String sSection,TreeMap<String,String> MapFields) throws Exception{Panel.SetDefaultMap(sSection,MapFields);}
   public void setInFields() throws Exception{Panel.setInFields();}
   public void setUpFields() throws Exception{Panel.setUpFields();}
   public void writeBinData(ObjectOutputStream oos) throws Exception{Panel.writeBinData(oos);}
   public void readBinData(ObjectInputStream ois) throws Exception{Panel.readBinData(ois);}
   public void destroyFrame(){Panel.destroyFrame();}

   void Run_actionPerformed()
   {
     // Settings are read from the controls first; if that throws, a warning is shown and no run
     // starts, so a run never uses settings half read.
     try{Panel.setUpFields();}
     catch(Exception e){JOptionPane.showMessageDialog(this," * Settings can not be read.\n"+e,"Warning",JOptionPane.WARNING_MESSAGE);return;}
     Panel.RunSimulate();
   }

   void Send_actionPerformed()
   {
     // The base FromSimulator throws when the data view has no data ready, so that case ends in
     // this warning with the exception's text.
     try{Panel.FromSimulator();}
     catch(Exception e){JOptionPane.showMessageDialog(this," * Simulated data can not be sent.\n"+e,"Warning",JOptionPane.WARNING_MESSAGE);}
   }
}

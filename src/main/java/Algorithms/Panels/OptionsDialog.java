/*
 * A modal dialog of option pages, one tab each. With the default buttons, OK writes every page's
 * edits back into its options and Cancel drops them.
 */
package Algorithms.Panels;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class OptionsDialog extends JDialog
{
   private JTabbedPane jTabbedPane=new JTabbedPane();
   private ArrayList<OptionsPanelTable> Pages=new ArrayList<OptionsPanelTable>();
   private JPanel jPanelButtons=new JPanel();
   private JButton jButtonOK=new JButton("OK");
   private JButton jButtonCancel=new JButton("Cancel");
   private JButton jButtonDefault=new JButton("Default");

   public OptionsDialog()
   {
     setModal(true);
     getContentPane().add(jTabbedPane,BorderLayout.CENTER);
     jButtonOK.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){jButtonOK_actionPerformed();}});
     jButtonCancel.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){dispose();}});
     jButtonDefault.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){jButtonDefault_actionPerformed();}});
   }

   public void addOptionPanel(OptionsPanelTable page)
   {
     Pages.add(page);
     jTabbedPane.addTab(page.getName(),page);
   }

   public void setDefaultButtons()
   {
     jPanelButtons.add(jButtonOK);
     jPanelButtons.add(jButtonDefault);
     jPanelButtons.add(jButtonCancel);
     getContentPane().add(jPanelButtons,BorderLayout.SOUTH);
   }

   void jButtonOK_actionPerformed()
   {
     for(OptionsPanelTable page:Pages)page.applyOptions();
     dispose();
   }

   /**
    * Puts the defaults of the page shown into its table; OK keeps them.
    */
   void jButtonDefault_actionPerformed()
   {
     if(jTabbedPane.getSelectedIndex()>=0)Pages.get(jTabbedPane.getSelectedIndex()).setDefaults();
   }
}

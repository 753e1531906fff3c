/*
 * A MyTable in a scroll pane with buttons that add and remove rows.
 */
package Algorithms.MTable;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The table stays owned by its caller, and the buttons only forward to the table's own row
 * methods.
 */
public class MyTablePanel extends JPanel
{
   private MyTable Table;
   private JButton jButtonIncr=new JButton("+");
   private JButton jButtonDecr=new JButton("-");

   public MyTablePanel(MyTable table)
   {
     Table=table;
     setLayout(new BorderLayout());
     add(new JScrollPane(Table),BorderLayout.CENTER);
     // The two-row grid stacks "+" above "-" at the same size.
     JPanel jPanelButtons=new JPanel(new GridLayout(2,1));
     jPanelButtons.add(jButtonIncr);jPanelButtons.add(jButtonDecr);
     JPanel jPanelEast=new JPanel(new BorderLayout());
     // NORTH keeps the buttons at the top of the east side, so they do not stretch to the table's
     // height.
     jPanelEast.add(jPanelButtons,BorderLayout.NORTH);
     add(jPanelEast,BorderLayout.EAST);
     // IncrRowsManual and DecrRowsManual keep the row count within the table's MinRows and
     // MaxRows, so the buttons never need to check it.
     jButtonIncr.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){Table.IncrRowsManual();}});
     jButtonDecr.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){Table.DecrRowsManual();}});
   }

   public void setControlEnabled(boolean Mode)
   {
     // Only the two buttons change here; the table's own enabled state is left as it is.
     jButtonIncr.setEnabled(Mode);jButtonDecr.setEnabled(Mode);
   }
}

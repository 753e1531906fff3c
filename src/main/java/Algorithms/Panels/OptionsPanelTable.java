/*
 * Edits the rows of an OptionsSet's table (Title, Value, Default, ToShowUp, Begin, End, Step): the
 * rows marked ToShowUp are listed with their value and default; a number is edited in a spinner
 * bounded by Begin and End (null: no bound) and moved by Step, a Boolean with a check box and a
 * String as text. The edits stay in the panel until applyOptions writes them back.
 */
package Algorithms.Panels;

import Algorithms.OptionsSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class OptionsPanelTable extends JPanel
{
   private Object[][] Options;
   /**
    * Positions in Options of the rows shown, and their edited values.
    */
   private ArrayList<Integer> Rows=new ArrayList<Integer>();
   private Object[] Values;
   private JTable jTable;

   public OptionsPanelTable(Object[][] options,String sPageName)
   {
     Options=options;
     setName(sPageName);
     for(int i=1;i<Options.length;i++)
       if(!(Options[i][OptionsSet.i_OptToShowUp] instanceof Boolean) || ((Boolean)Options[i][OptionsSet.i_OptToShowUp]).booleanValue())Rows.add(i);
     Values=new Object[Rows.size()];
     for(int k=0;k<Values.length;k++)Values[k]=Options[Rows.get(k)][OptionsSet.i_OptValue];

     jTable=new JTable(new AbstractTableModel()
     {
       public int getRowCount(){return(Values.length);}
       public int getColumnCount(){return(3);}
       public String getColumnName(int col){return((String)Options[0][col]);}
       public boolean isCellEditable(int row,int col){return(col==OptionsSet.i_OptValue);}
       public Object getValueAt(int row,int col){return(col==OptionsSet.i_OptValue ? Values[row] : Options[Rows.get(row)][col]);}
       public void setValueAt(Object value,int row,int col){Values[row]=value;fireTableCellUpdated(row,col);}
     })
     {
       public TableCellEditor getCellEditor(int row,int col)
       {
         Object value=Values[row];
         if(col!=OptionsSet.i_OptValue)return(super.getCellEditor(row,col));
         if(value instanceof Boolean)return(new DefaultCellEditor(new JCheckBox()));
         if(value instanceof Number)return(new SpinnerEditor(Options[Rows.get(row)]));
         return(super.getCellEditor(row,col));
       }
       public TableCellRenderer getCellRenderer(int row,int col)
       {
         Object value=getValueAt(row,col);
         return(value instanceof Boolean ? getDefaultRenderer(Boolean.class) : super.getCellRenderer(row,col));
       }
     };
     jTable.getColumnModel().getColumn(OptionsSet.i_OptTitle).setPreferredWidth(200);
     setLayout(new BorderLayout());
     add(new JScrollPane(jTable),BorderLayout.CENTER);
   }

   public void applyOptions()
   {
     if(jTable.isEditing())jTable.getCellEditor().stopCellEditing();
     for(int k=0;k<Values.length;k++)Options[Rows.get(k)][OptionsSet.i_OptValue]=Values[k];
   }

   public void setDefaults()
   {
     if(jTable.isEditing())jTable.getCellEditor().cancelCellEditing();
     for(int k=0;k<Values.length;k++)Values[k]=Options[Rows.get(k)][OptionsSet.i_OptDefValue];
     jTable.repaint();
   }

   /**
    * A spinner over the row's Begin, End and Step, giving back a value of the row's own type.
    */
   class SpinnerEditor extends AbstractCellEditor implements TableCellEditor
   {
     private JSpinner jSpinner;
     private boolean isInteger;

     SpinnerEditor(Object[] row)
     {
       isInteger=row[OptionsSet.i_OptValue] instanceof Integer;
       Number step=(Number)row[OptionsSet.i_OptEditorStep];
       SpinnerNumberModel snm=isInteger
         ? new SpinnerNumberModel((Number)row[OptionsSet.i_OptValue],(Integer)row[OptionsSet.i_OptEditorBegin],(Integer)row[OptionsSet.i_OptEditorEnd],Integer.valueOf(step==null ? 1 : step.intValue()))
         : new SpinnerNumberModel(Double.valueOf(((Number)row[OptionsSet.i_OptValue]).doubleValue()),(Double)row[OptionsSet.i_OptEditorBegin],(Double)row[OptionsSet.i_OptEditorEnd],Double.valueOf(step==null ? 1.0 : step.doubleValue()));
       jSpinner=new JSpinner(snm);
     }
     public Component getTableCellEditorComponent(JTable table,Object value,boolean isSelected,int row,int column)
     {
       jSpinner.setValue(value);
       return(jSpinner);
     }
     public Object getCellEditorValue()
     {
       try{jSpinner.commitEdit();}catch(java.text.ParseException e){}
       Number n=(Number)jSpinner.getValue();
       return(isInteger ? (Object)Integer.valueOf(n.intValue()) : (Object)Double.valueOf(n.doubleValue()));
     }
   }
}

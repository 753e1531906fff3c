/*
 * A table editing an Object[][] array whose row 0 holds the column titles and the other rows the
 * data. getTableArray hands out the array itself: callers change its cells and repaint. The number
 * of data rows stays between MinRows and MaxRows (-1: no limit); new rows copy the first row of the
 * default array. Columns given a list in setComboBoxList are edited with a combo box. The array is
 * kept as settings, cell by cell, and in the binary settings file.
 */
package Algorithms.MTable;

import Algorithms.Universal;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class MyTable extends JTable
{
   private Object[][] TableArray;
   private Object[] DefaultRow;
   private int MinRows,MaxRows;
   private String[][] ComboBoxList=null;

   private AbstractTableModel Model=new AbstractTableModel()
   {
     public int getRowCount(){return(TableArray.length-1);}
     public int getColumnCount(){return(TableArray[0].length);}
     public String getColumnName(int col){return(String.valueOf(TableArray[0][col]));}
     public Class<?> getColumnClass(int col){return(DefaultRow[col]==null ? Object.class : DefaultRow[col].getClass());}
     public boolean isCellEditable(int row,int col){return(true);}
     public Object getValueAt(int row,int col){return(TableArray[row+1][col]);}
     public void setValueAt(Object value,int row,int col)
     {
       TableArray[row+1][col]=value;
       setValueAtTableArray(value,row+1,col);
     }
   };

   public MyTable(Object[][] array,int MinRows,int MaxRows)
   {
     this(array,MinRows,MaxRows,null);
   }
   public MyTable(Object[][] array,int MinRows,int MaxRows,String[][] ComboBoxList)
   {
     TableArray=copyArray(array);
     DefaultRow=(array.length>1 ? array[1].clone() : new Object[array[0].length]);
     this.MinRows=MinRows;this.MaxRows=MaxRows;
     this.ComboBoxList=ComboBoxList;
     setModel(Model);
     getTableHeader().setReorderingAllowed(false);
   }

   private static Object[][] copyArray(Object[][] array)
   {
     Object[][] copy=new Object[array.length][];
     for(int i=0;i<array.length;i++)copy[i]=array[i].clone();
     return(copy);
   }

   /**
    * Called after the user has edited a cell; row counts the title row.
    */
   protected void setValueAtTableArray(Object o,int row,int col){}

   public Object[][] getTableArray(){return(TableArray);}

   public void setRowsCount(int nRows)
   {
     Object[][] array=new Object[nRows+1][];
     for(int i=0;i<=nRows;i++)array[i]=(i<TableArray.length ? TableArray[i] : DefaultRow.clone());
     TableArray=array;
     Model.fireTableStructureChanged();
   }

   public void IncrRowsManual()
   {
     if(MaxRows<0 || TableArray.length-1<MaxRows)setRowsCount(TableArray.length);
   }
   /**
    * Removes the selected row, or the last one when none is selected.
    */
   public void DecrRowsManual()
   {
     int nRows=TableArray.length-1;
     if(nRows<=MinRows || nRows==0)return;
     int row=getSelectedRow();
     if(row<0)row=nRows-1;
     if(isEditing())getCellEditor().cancelCellEditing();
     Object[][] array=new Object[nRows][];
     for(int i=0,k=0;i<=nRows;i++)if(i!=row+1)array[k++]=TableArray[i];
     TableArray=array;
     Model.fireTableStructureChanged();
   }

   public void nullData()
   {
     TableArray=new Object[][]{TableArray[0]};
     Model.fireTableStructureChanged();
   }

   public void setComboBoxList(String[][] list){ComboBoxList=list;}
   public TableCellEditor getCellEditor(int row,int col)
   {
     if(ComboBoxList!=null && col<ComboBoxList.length && ComboBoxList[col]!=null)return(new DefaultCellEditor(new JComboBox(ComboBoxList[col])));
     return(super.getCellEditor(row,col));
   }

   public void setControlEnabled(boolean Mode){setEnabled(Mode);}

   /**
    * The row count and every cell, each read as the type of its column in the default row.
    */
   public void SetDefaultMap(String sSection,TreeMap<String,String> map) throws Exception
   {
     String sClass=getClass().getName();
     int nRows=Universal.MapValue(map,sSection,sClass,"Rows",TableArray.length-1);
     if(nRows!=TableArray.length-1)setRowsCount(nRows);
     for(int i=1;i<TableArray.length;i++)
       for(int j=0;j<TableArray[i].length;j++)
       {
         Object o=TableArray[i][j];String key=i+","+j;
         if(o instanceof Boolean)TableArray[i][j]=Universal.MapValue(map,sSection,sClass,key,((Boolean)o).booleanValue());
         else if(o instanceof Double)TableArray[i][j]=Universal.MapValue(map,sSection,sClass,key,((Double)o).doubleValue());
         else if(o instanceof Integer)TableArray[i][j]=Universal.MapValue(map,sSection,sClass,key,((Integer)o).intValue());
         else if(o!=null)TableArray[i][j]=Universal.MapValue(map,sSection,sClass,key,o.toString());
       }
     Model.fireTableDataChanged();
   }
   public void setInFields() throws Exception{Model.fireTableDataChanged();}
   public void setUpFields() throws Exception{if(isEditing())getCellEditor().stopCellEditing();}
   public void writeBinData(ObjectOutputStream oos) throws Exception{oos.writeObject(TableArray);}
   public void readBinData(ObjectInputStream ois) throws Exception
   {
     TableArray=(Object[][])ois.readObject();
     Model.fireTableStructureChanged();
   }
}

/*
 * Table subclass that hands its events and cell queries to an OutliersGlobal. Opening and closing
 * run the base table's handling first and then notify it. Row selection passes the inherited
 * SelectedRow, while filtering, cell values and cell colours are answered entirely by it.
 */
package Model.Outliers;

import Data.DataTableAffy;

import java.awt.Color;

class ThisDataTableAffy extends DataTableAffy
{
   OutliersGlobal adaptee;
   
   public ThisDataTableAffy(OutliersGlobal e)
   {
      super();
      adaptee=e;
   }

   public void openData()
   {
      super.openData();
      adaptee.openData();
   }

   public void closeData()
   {
      super.closeData();
      adaptee.closeData();
   }

   public void RowSelected(int row)
   {
      adaptee.RowSelected(SelectedRow);
   }

   public void ApplyFilterOnRows(boolean[]rows)
   {
      adaptee.ApplyFilterOnRows(rows);
   }
   
   public Object CellValue(int row,int column)
   {
      return adaptee.CellValue(row,column);
   }

   public Color CellColor(int row,int col,Color C)
   {
      return adaptee.CellColor(row,col,C);
   }
   
   public String CellColour(int row,int col)
   {
      return adaptee.CellColour(row,col);
   }
}

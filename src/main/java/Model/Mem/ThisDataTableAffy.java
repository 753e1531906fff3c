/*
 * Data table that lets its base class do all the work and then tells the owning BaseMem when data
 * is opened or closed. The row, filter and cell overrides only delegate to the base.
 */
package Model.Mem;

import Data.DataTableAffy;

import java.awt.Color;

class ThisDataTableAffy extends DataTableAffy {
  BaseMem adaptee;
  
  public ThisDataTableAffy(BaseMem aAdaptee) {
    adaptee = aAdaptee;
  }
 
  /**
   * The base is closed first, so the owner reacts to a table that has already changed state.
   */
  public void closeData() {
    super.closeData();
    adaptee.closeData();
  }

  public void openData() {
    super.openData();
    adaptee.openData();
  }

  public void RowSelected(int row) {
    super.RowSelected(row);
  }

  public void ApplyFilterOnRows(boolean index[]) {
    super.ApplyFilterOnRows(index);
  }
  
   public Object CellValue(int row, int col) {
    return super.CellValue(row, col);
  }
  
  public Color CellColor(int row, int col, Color Default) {
    return super.CellColor(row, col, Default);
  }

  public String CellColour(int row, int col) {
    return super.CellColour(row, col);
  }
 
  
 }

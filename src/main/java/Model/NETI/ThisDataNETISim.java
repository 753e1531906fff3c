/*
 * Data view inside the simulator that passes the simulator its import file name and its open,
 * close, select, delete and merge events. It runs the base handling first each time, so the
 * simulator sees the updated table.
 */
package Model.NETI;

import Model.NETI.Data.DataNETI;

class ThisDataNETISim extends DataNETI {
  private ThisSimulatorNETINetwork adaptee;

  public String  getClassName()         { return getClass().getName(); }

  public ThisDataNETISim(ThisSimulatorNETINetwork aAdaptee) {
    adaptee = aAdaptee;
  }
 
  /**
   * The file name is passed on only after a successful import, since an exception stops the call.
   * A file loaded as the source data (the Data button or Load) also gets the structure for its rows,
   * as a run on a file does after its own import.
   */
  public void importData(String FileName, boolean isChange) throws Exception {
    super.importData(FileName, isChange);
    adaptee.setFileData(FileName);
    if (isChange) adaptee.importStructure();
  }
  
  public void openData() {
    super.openData();
    adaptee.openData();
  }
  
  public void closeData() {
    super.closeData();
    adaptee.closeData();
  }

  protected void RowSelected(int row) {
    super.RowSelected(row);
    adaptee.RowSelected(row);
  }
  
  protected void RowsDeleted(boolean[] Selected) {
    super.RowsDeleted(Selected);
    adaptee.RowsDeleted(Selected);
  }
  
  protected void RowsMerged(boolean[] Selected) {
    super.RowsMerged(Selected);
    adaptee.RowsMerged(Selected);
  }
  
  
 }

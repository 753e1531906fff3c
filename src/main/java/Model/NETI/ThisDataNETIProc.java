/*
 * Data view that reports open, close and row-selection events to its owning NETI_NETI after the
 * base handling. Around each kinetics chart, it lets the owner edit the dataset first and collect
 * the finished chart afterwards.
 */
package Model.NETI;

import Model.NETI.Data.DataNETI;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeriesCollection;

class ThisDataNETIProc extends DataNETI {
  private NETI_NETI adaptee;

  public String  getClassName()         { return getClass().getName(); }

  public ThisDataNETIProc(NETI_NETI aAdaptee) {
    adaptee = aAdaptee;
  }
 
  /**
   * The order matters: modifyPlot runs before the chart is built so that its changes to the
   * dataset appear in it, and addPlot runs after, once the chart exists.
   */
  protected ChartPanel Kinetics(int Index, ChartPanel OldChartPanel, String ChartTitle, String XLabel, XYSeriesCollection dataset, boolean NameSeria) {
    adaptee.modifyPlot(Index, dataset);
    ChartPanel cp = super.Kinetics(Index, OldChartPanel, ChartTitle, XLabel, dataset, NameSeria);
    adaptee.addPlot(Index, cp);
    return cp;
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
 
 }

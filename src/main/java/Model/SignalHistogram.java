/*
 * Shows one XY series as a JFreeChart line chart in its own window. The constructor takes x values
 * from the first nLength entries of x and y values from the next nLength, so x needs at least
 * 2*nLength entries. run builds, sizes, centres and shows the frame; newHist later replaces the y
 * values in place.
 */
package Model;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RefineryUtilities;

public class SignalHistogram  extends JFrame 
{
  XYSeries series1 = new XYSeries("Random 1");

  public void newHist(double data[])
  {
    // Value i replaces the y of point i; data must not be longer than the series.
    for(int i=0;i<data.length;i++)
      series1.updateByIndex(i,new Double(data[i]));
    repaint();
  }


  public SignalHistogram(double x[],int nLength)
  {

  // With nLength 3 and x {0,1,2,5,7,9}, the points are (0,5), (1,7) and (2,9).
  for(int i=0;i<nLength;i++)
  series1.add(x[i],x[i+nLength]);

  XYSeriesCollection dataset = new XYSeriesCollection(series1);
  JFreeChart chart=ChartFactory.createXYLineChart("Area XY Chart Demo","Time","Value",dataset,PlotOrientation.VERTICAL,true,true,false);


  XYPlot plot=chart.getXYPlot();
  plot.setOutlinePaint(Color.black);
  plot.setForegroundAlpha(0.65f);

  ValueAxis domain=plot.getDomainAxis();
  domain.setTickMarkPaint(Color.black);
  // Zero margins make the axis start and end exactly at the first and last x values.
  domain.setLowerMargin(0.0);
  domain.setUpperMargin(0.0);

  plot.getRangeAxis().setTickMarkPaint(Color.black);

  ChartPanel chartPanel=new ChartPanel(chart);
  chartPanel.setPreferredSize(new java.awt.Dimension(500,270));
      setContentPane(chartPanel); 
   
  }

  public static SignalHistogram run(double x[],int nLength) 
  {
    SignalHistogram demo=new SignalHistogram(x,nLength);
    demo.pack();
    RefineryUtilities.centerFrameOnScreen(demo);
    demo.setVisible(true);
    return demo;
  }
}

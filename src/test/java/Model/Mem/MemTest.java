/*
 * Drives the MEM program end to end. Each test builds a frame with open(), which writes a 60-point
 * decay to a temporary tab-separated file, picks the model type in the first combo box and imports
 * the file. run() then presses Run and polls until results are ready. The static panel and frame
 * hold what the latest open() built, and the status helper reads that frame. Results are checked
 * through the saved analysis, the status label, the settings map and the newest chart's dataset.
 */
package Model.Mem;

import static org.junit.jupiter.api.Assertions.*;

import Main.AppMainFrame;
import Model.SignalHistogram;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

/** The MEM jobs, run from MEM's frame as a user runs them, through the native library. */
public class MemTest
{
  /**
   * Set by each open() and replaced by the next; run, status and the tests reach the panel and
   * frame through slot 0.
   */
  static PIMem[] panel=new PIMem[1];
  static AppMainFrame[] frame=new AppMainFrame[1];

  /** MEM's frame with one decay exp(-2t) loaded, t = 0, 0.05, ... 2.95, and the model of the given type */
  static BaseMem open(int type) throws Exception
  {
    // The header pairs each time column with its SE column, the second row gives each pair's time
    // twice, and the data row holds each value with a fixed SE of 0.001.
    StringBuilder head=new StringBuilder("Gene\tIndex"),index=new StringBuilder("\tSE"),row=new StringBuilder("decay\t1");
    for(int i=0;i<60;i++)
    {
      // For example i=20 gives t=1.0 and a value of exp(-2), about 0.135.
      double t=0.05*i;
      head.append("\tt"+i+"\tSE t"+i);index.append("\t"+t+"\t"+t);row.append("\t"+Math.exp(-2*t)+"\t0.001");
    }
    File f=File.createTempFile("decay",".txt");
    Files.writeString(f.toPath(),head+"\n"+index+"\n"+row+"\n");
    // Built and typed on the event thread and waited for, so getModel below already returns the
    // model of the chosen type.
    SwingUtilities.invokeAndWait(()->{
      panel[0]=new PIMem();
      frame[0]=new AppMainFrame(panel[0],null);
      frame[0].LoadSettings();frame[0].MakeUpMenus();
      combo(panel[0]).setSelectedIndex(type);
    });
    BaseMem m=(BaseMem)panel[0].getModel();
    m.Data.importData(f.getPath(),true);
    return(m);
  }

  static JComboBox combo(Container c){return((JComboBox)find(c,child->child instanceof JComboBox));}

  static void run(BaseMem m) throws Exception
  {
    // Cleared first so a flag left from an earlier run cannot end the wait at once.
    m.ReadyToPaintRes=false;
    SwingUtilities.invokeAndWait(()->m.jButtonRunMem.doClick());
    // Polls every 50 ms for at most 1200 rounds, about a minute; the result flag and the frame's
    // idle state must both hold, or the assertion fails.
    for(int i=0;i<1200 && !(m.ReadyToPaintRes && !frame[0].getRunning());i++) Thread.sleep(50);
    assertTrue(m.ReadyToPaintRes && !frame[0].getRunning());
  }

  /** The chart of the newest result window */
  static XYDataset lastChart()
  {
    SignalHistogram last=null;
    // Keeps the last SignalHistogram in Frame.getFrames order, so at least one result window must
    // be open.
    for(Frame w:Frame.getFrames()) if(w instanceof SignalHistogram) last=(SignalHistogram)w;
    return(((ChartPanel)last.getContentPane()).getChart().getXYPlot().getDataset());
  }

  @Test
  void singleDecayGivesASpectrumPeakedAtItsRate() throws Exception
  {
    BaseMem m=open(0);
    run(m);
    File out=File.createTempFile("analysis",".txt");
    ((MemExponential)m).SaveAnalysis(out.getPath());
    List<String> lines=Files.readAllLines(out.toPath());
    assertEquals("Time\tNoisy\tWeight\tTheory\tResiduals\tFreq\tSpectrum",lines.get(0));
    double best=0,rate=0,chi2=0;
    for(String l:lines.subList(1,lines.size()))
    {
      String[] c=l.split("\t");
      // Rows with an empty Time cell carry only spectrum values; only timed rows are checked
      // against the theory and add their squared residual.
      if(c[0].length()>0) assertEquals(Double.parseDouble(c[1]),Double.parseDouble(c[3]),0.01);
      if(c[0].length()>0) chi2+=Math.pow(Double.parseDouble(c[4]),2);
      double freq=Double.parseDouble(c[5]),amp=Double.parseDouble(c[6]);
      // Keeps the frequency of the highest amplitude, skipping non-positive frequencies; on ties
      // the first stays.
      if(freq>0 && amp>best){best=amp;rate=freq;}
    }
    // Compared on a log scale: a tolerance of 0.25 accepts a peak from about 1.12 to 3.56 around
    // the true rate 2.
    assertEquals(Math.log10(2),Math.log10(rate),0.25);
    // the fit ends at the aim, one per point, within the tolerance
    assertEquals(60,chi2,6);
    // with no folder picked yet, the default result name stays beside its data
    assertEquals("C:\\data\\run1_res.txt",m.getSaveFileName("C:\\data\\run1.dat","_res",".txt",null,false));
  }

  /** The first component in c that passes the test */
  static Component find(Container c,java.util.function.Predicate<Component> test)
  {
    for(Component child:c.getComponents())
    {
      // Pre-order and depth first: a matching container is returned before its children are
      // searched; null when nothing matches.
      if(test.test(child)) return(child);
      Component found=(child instanceof Container ? find((Container)child,test) : null);
      if(found!=null) return(found);
    }
    return(null);
  }
  static JLabel status(String start){return((JLabel)find(frame[0].getContentPane(),c->c instanceof JLabel && ((JLabel)c).getText().startsWith(start)));}

  @Test
  void theStatusBarTellsTheRunAndTheSettingsOutliveARestartAndASwitchOfModel() throws Exception
  {
    BaseMem m=open(0);
    try
    {
      SwingUtilities.invokeAndWait(()->{
        TreeMap<String,String> map=frame[0].GetMap(null);
        // Keys are matched by their suffix after the bar; every other entry keeps its value.
        map.replaceAll((k,v)->k.endsWith("|Number of Rates") ? "60" : k.endsWith("|RateMax") ? "10000" : v);
        frame[0].SetMap(map);
      });
      run(m);
      assertTrue(status("Run MEM: ").getText().matches("Run MEM: [0-9.]+ s"));
      SwingUtilities.invokeAndWait(()->{try{frame[0].SaveSettings();}catch(Exception e){throw new RuntimeException(e);}});

      // A second frame that loads the file just saved, so the values must come back from disk.
      BaseMem again=open(0);
      TreeMap<String,String> map=frame[0].GetMap(null);
      assertEquals("60",map.get(map.keySet().stream().filter(k->k.endsWith("|Number of Rates")).findFirst().get()));
      // Set as 10000, RateMax comes back as 10000.0.
      assertEquals("10000.0",map.get(map.keySet().stream().filter(k->k.endsWith("|RateMax")).findFirst().get()));
      // a rate count that is no number fails the run, and the status bar says so
      JTextField rates=(JTextField)find(again,c->c instanceof JTextField && ((JTextField)c).getText().equals("60"));
      rates.setText("abc");
      again.ReadyToPaintRes=false;
      SwingUtilities.invokeAndWait(()->again.jButtonRunMem.doClick());
      // Gives the run time to start before the loop below polls the running state, which it does
      // for at most 5 s.
      Thread.sleep(300);
      for(int i=0;i<100 && frame[0].getRunning();i++) Thread.sleep(50);
      assertNotNull(status("Processing failed"));
      rates.setText("60");

      // an edited Default SE goes on with the data to the deconvolution model; the MEM options,
      // kept for each type of model, come back with the exponential one
      again.Data.Options.Options[1][1]=0.05;
      again.MEO.Options[6][1]=600;
      SwingUtilities.invokeAndWait(()->combo(panel[0]).setSelectedIndex(1));
      assertEquals(0.05,((BaseMem)panel[0].getModel()).Data.Options.Options[1][1]);
      SwingUtilities.invokeAndWait(()->combo(panel[0]).setSelectedIndex(0));
      BaseMem back=(BaseMem)panel[0].getModel();
      assertEquals(0.05,back.Data.Options.Options[1][1]);
      assertEquals(600,back.MEO.Options[6][1]);
    }
    finally{frame[0].getSettingsFile().delete();}
  }

  @Test
  void deconvolutionFindsTheDelay() throws Exception
  {
    run(open(1));
    // the signal is the response delayed by 10 points
    XYDataset d=lastChart();
    int best=0;
    // Index of the highest Y in the first series; the earliest wins on ties.
    for(int i=0;i<d.getItemCount(0);i++) if(d.getYValue(0,i)>d.getYValue(0,best)) best=i;
    assertEquals(10,d.getXValue(0,best),1);
  }

  @Test
  void stopEndsARunAndTheControlsComeBack() throws Exception
  {
    BaseMem m=open(0);
    // These two option values must keep the run going past the 500 ms wait, so that the next check
    // sees it running with Stop enabled.
    m.MEO.Options[2][1]=1000000;
    m.MEO.Options[8][1]=0.0;
    SwingUtilities.invokeAndWait(()->m.jButtonRunMem.doClick());
    Thread.sleep(500);
    assertTrue(frame[0].getRunning() && m.jButtonStopMem.isEnabled());
    SwingUtilities.invokeAndWait(()->m.jButtonStopMem.doClick());
    for(int i=0;i<100 && frame[0].getRunning();i++) Thread.sleep(50);
    assertFalse(frame[0].getRunning());
    assertTrue(m.jButtonRunMem.isEnabled());
    // The stop flag is cleared again once the run has ended.
    assertFalse(m.MEO.isStopped);
  }
}

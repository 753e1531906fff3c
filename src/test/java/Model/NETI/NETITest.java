package Model.NETI;

import static org.junit.jupiter.api.Assertions.*;

import Main.AppMainFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

/** NETI's inference through its native fitter, run from the frame the start opens for NETI. */
public class NETITest
{
  static NETI_NETI neti;
  static AppMainFrame frame;
  static final int N=41;

  /** g0 = 2+sin(t/2); g1 = 1 + 0.3 times g0 convolved with exp(-dt/10), the model's own trapezoid */
  static String data()
  {
    double[] t=new double[N],x0=new double[N];
    StringBuilder b=new StringBuilder("Gene\tIndex"),g0=new StringBuilder("\ng0\t0"),g1=new StringBuilder("\ng1\t1");
    for(int i=0;i<N;i++){t[i]=0.5*i;x0[i]=2+Math.sin(0.5*t[i]);b.append("\tt"+i);}
    b.append("\n\t");
    for(int i=0;i<N;i++)
    {
      double s=0;
      for(int k=i;k>=1;k--)s+=(Math.exp(-(t[i]-t[k])/10)*x0[k]+Math.exp(-(t[i]-t[k-1])/10)*x0[k-1])*(t[k]-t[k-1]);
      b.append("\t"+t[i]);g0.append("\t"+x0[i]);g1.append("\t"+(1+0.3*s*.5));
    }
    return(b.append(g0).append(g1).append("\n").toString());
  }

  static void idle() throws Exception
  {
    Thread.sleep(300);
    while(frame.getRunning())Thread.sleep(50);
    SwingUtilities.invokeAndWait(()->{});
  }

  /** Settings as key, value pairs, through the program's settings map */
  static void set(String... kv) throws Exception
  {
    SwingUtilities.invokeAndWait(()->{
      TreeMap<String,String> map=frame.GetMap(null);
      for(int i=0;i<kv.length;i+=2){String key="|"+kv[i],value=kv[i+1];map.replaceAll((k,v)->k.endsWith(key) ? value : v);}
      frame.SetMap(map);
    });
  }

  static File open(boolean fresh) throws Exception
  {
    SwingUtilities.invokeAndWait(()->{
      neti=(NETI_NETI)AppMainFrame.createPanel("NETI");
      frame=new AppMainFrame(neti,AppMainFrame.createAboutBox("NETI"));
      if(fresh)frame.getSettingsFile().delete();
      frame.LoadSettings();frame.MakeUpMenus();
    });
    File f=File.createTempFile("neti",".txt");
    Files.writeString(f.toPath(),data());
    neti.Data.setFileName(f.getPath());
    SwingUtilities.invokeAndWait(()->neti.Data.LoadData_actionPerformed(false));
    idle();
    SwingUtilities.invokeAndWait(()->neti.jButtonInitNETI_actionPerformed(null));
    idle();
    return(f);
  }

  @Test
  void aStepFindsTheDrivingLinkAndTheAnalysisIsSaved() throws Exception
  {
    File f=open(true);
    assertArrayEquals(new double[4],neti.baseFS.getLinks());
    SwingUtilities.invokeAndWait(()->neti.jButtonStepNETI_actionPerformed(null));
    idle();
    // g1 is the worse fitted node; its link from g0 is found with the simulated weight
    double[] links=neti.baseFS.getLinks();
    assertEquals(0.3,links[1*2+0],1e-6);
    assertEquals(0,links[0*2+1]);
    // Show Fit adds the node's theory to its chart
    XYSeriesCollection c=new XYSeriesCollection();
    neti.modifyPlot(1,c);
    assertEquals("Theory",c.getSeries(0).getKey());
    double[] me=neti.Data.getMEasVector();
    for(int i=0;i<N;i++)assertEquals(me[N+i],c.getSeries(0).getY(i).doubleValue(),1e-6);

    SwingUtilities.invokeAndWait(()->neti.jButtonRunNETI_actionPerformed(null));
    idle();
    assertEquals(0.3,neti.baseFS.getLinks()[2],1e-6);
    File res=new File(f.getPath().replace(".txt","_res.txt"));
    neti.SaveAnalysis(res.getPath());
    try{assertTrue(Files.readString(res.toPath()).contains("g0 : g1\t*"));}
    finally{res.delete();}
  }

  /** Init, then a step, with the template's settings as they are */
  static void initAndStep() throws Exception
  {
    SwingUtilities.invokeAndWait(()->neti.jButtonInitNETI_actionPerformed(null));
    idle();
    SwingUtilities.invokeAndWait(()->neti.jButtonStepNETI_actionPerformed(null));
    idle();
  }

  @Test
  void theTemplatesKernelOrderAndAutomaticTimesReachTheLinks() throws Exception
  {
    open(true);
    // second order: the link found gets a first- and a second-order weight, beside the two backgrounds
    set("KernelOrder","1");
    initAndStep();
    assertEquals(4,neti.baseFS.getNumberParameters());
    // automatic times on three rows: evenly spaced scales up to 0.9 of the last time
    SwingUtilities.invokeAndWait(()->neti.baseFS.baseLink.timesTable.setRowsCount(3));
    set("KernelOrder","0","AutoTimes","true");
    initAndStep();
    Object[][] times=neti.baseFS.baseLink.timesTable.getTableArray();
    assertEquals(0.9,(Double)times[3][0]);
    assertEquals(((Double)times[1][0]+0.9)/2,(Double)times[2][0],1e-3);
    assertEquals(3,neti.baseFS.getNumberParameters());
  }

  @Test
  void theFitKeepsItsBoundsAndItsOptionsOutliveARestart() throws Exception
  {
    try
    {
      open(true);
      SwingUtilities.invokeAndWait(()->neti.jButtonStepNETI_actionPerformed(null));
      idle();
      // g1's last fit: its link from g0, then its background; the weight held below its best 0.3
      double[] me=neti.Data.getMEasVector(),y=new double[N],theory=new double[N],res=new double[N];
      System.arraycopy(me,N,y,0,N);
      double[] par={0,0},low={-1e300,-1e300},high={0.1,1e300},step={0,0};
      double x2=neti.baseFS.Run(y,y,null,theory,res,N,null,null,par,null,low,high,step,2);
      assertEquals(0.1,par[0],1e-12);
      assertTrue(x2>1e-3);

      neti.baseFS.Options[1][1]=Integer.valueOf(7);
      frame.SaveSettings();
      open(false);
      assertEquals(7,neti.baseFS.Options[1][1]);
      JMenu options=null;
      for(int i=0;i<frame.getJMenuBar().getMenuCount();i++) if(frame.getJMenuBar().getMenu(i).getText().equals("Options")) options=frame.getJMenuBar().getMenu(i);
      assertEquals("Analysis Options",options.getItem(options.getItemCount()-1).getText());
    }
    finally{frame.getSettingsFile().delete();}
  }

  @Test
  void theSimulatorCyclesAreScoredAndSavedOnExit() throws Exception
  {
    File res=File.createTempFile("cycles",".txt");
    try
    {
      open(true);
      set("NumberNodes","3","TimeSteps","200","TimeStep","0.01","CutTimeSteps","10","RandomNetworkProbability","0.3","Seed","7","Sim Cycles","2");
      SwingUtilities.invokeAndWait(()->neti.jButtonSimCycle_actionPerformed(null));
      idle();
      // the exit save, to the file picked for it, runs on the event thread and writes the table per number of links
      set("AnalysisFileName",res.getPath());
      String[] message={""};
      SwingUtilities.invokeAndWait(()->message[0]=neti.DoSaveOnExit());
      assertNull(message[0]);
      assertTrue(Files.readString(res.toPath()).startsWith("Links\tx2\tx2 L"));
    }
    finally{frame.getSettingsFile().delete();res.delete();}
  }
}

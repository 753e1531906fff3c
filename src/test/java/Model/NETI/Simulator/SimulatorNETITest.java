package Model.NETI.Simulator;

import static org.junit.jupiter.api.Assertions.*;

import Data.DataTableAffy;
import Data.OptionsDataTableAffy;
import Main.AppMainFrame;
import Model.NETI.NETI_NETI;
import Model.NETI.SBML;
import Simulator.SimMainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** NETI's simulator, in its own window inside the NETI program as the user opens it. */
public class SimulatorNETITest
{
  static AppMainFrame[] frame=new AppMainFrame[1];
  static NETI_NETI[] neti=new NETI_NETI[1];

  /** The NETI program, with the settings file of an earlier start unless fresh; its simulator */
  static SimulatorNETI open(boolean fresh) throws Exception
  {
    SwingUtilities.invokeAndWait(()->{
      neti[0]=new NETI_NETI();
      frame[0]=new AppMainFrame(neti[0],null);
      if(fresh) frame[0].getSettingsFile().delete();
      frame[0].LoadSettings();frame[0].MakeUpMenus();
    });
    SimMainFrame sf=null;
    for(Frame w:Frame.getFrames()) if(w instanceof SimMainFrame) sf=(SimMainFrame)w;
    return((SimulatorNETI)sf.getContentPane().getComponent(1));
  }

  /** Settings of the simulator as key, value pairs, through the program's settings map */
  static void set(String... kv) throws Exception
  {
    SwingUtilities.invokeAndWait(()->{
      TreeMap<String,String> map=frame[0].GetMap(null);
      for(int i=0;i<kv.length;i+=2)
      {
        String key="ThisSimulatorNETINetwork|"+kv[i],value=kv[i+1];
        map.replaceAll((k,v)->k.endsWith(key) ? value : v);
      }
      frame[0].SetMap(map);
    });
  }

  /** Reads the controls and simulates, as the simulator's Simulate does, but in this thread */
  static double[][] run(SimulatorNETI s) throws Exception
  {
    SwingUtilities.invokeAndWait(()->{try{s.setUpFields();}catch(Exception e){throw new RuntimeException(e);}s.runSimulate();});
    assertTrue(s.SF.isReadyToSend);
    return(((DataTableAffy)s.BD).getMEasMatrix());
  }

  static SimulatorNETI model(int seed) throws Exception
  {
    SimulatorNETI s=open(true);
    set("InputModel","1","NumberNodes","5","TimeSteps","200","TimeStep","0.01","CutTimeSteps","10",
        "RandomNetworkProbability","0.2","Seed",""+seed);
    return(s);
  }

  @Test
  void aSeededModelGivesFiniteTimeCoursesAgainAndGoesToNETI() throws Exception
  {
    SimulatorNETI s=model(7);
    double[][] me=run(s);
    // 5 genes; the 400 value and SE columns in blocks of 40 keep one time from each block after the first
    assertEquals(5,me.length);
    double[] t=((DataTableAffy)s.BD).getMETable().getColumnsIndexes(null);
    assertEquals(9,t.length);
    for(int j=0;j<t.length;j++) assertTrue(t[j]>(j==0 ? 0 : t[j-1]) && t[j]<2);
    for(double[] row:me)
    {
      assertEquals(9,row.length);
      for(double v:row) assertTrue(Double.isFinite(v));
    }
    double[] rates=s.Rates.clone();
    assertEquals(25,rates.length);
    assertArrayEquals(me,run(s));
    assertArrayEquals(rates,s.Rates);

    // Send: NETI takes the table and the true links
    SwingUtilities.invokeAndWait(()->{try{s.FromSimulator();}catch(Exception e){throw new RuntimeException(e);}});
    assertTrue(neti[0].isFromSimulator);
    assertArrayEquals(me,((DataTableAffy)neti[0].getBaseData()).getMEasMatrix());
    assertSame(s.Rates,neti[0].getSimulatedRates());
    assertFalse(java.util.Arrays.deepEquals(me,run(model(8))));
  }

  @Test
  void aRestartBringsBackOnlyStoredData() throws Exception
  {
    try
    {
      SimulatorNETI s=open(true);
      frame[0].SaveSettings();
      s=open(false);
      assertFalse(s.BD.isDataReady || s.SF.isReadyToSend);
      assertThrows(Exception.class,s::FromSimulator);

      s=model(7);
      double[][] me=run(s);
      frame[0].SaveSettings();
      s=open(false);
      assertTrue(s.BD.isDataReady && s.SF.isReadyToSend);
      assertArrayEquals(me,((DataTableAffy)s.BD).getMEasMatrix());
    }
    finally{frame[0].getSettingsFile().delete();}
  }

  @Test
  void aDataFileTakesItsStructureFromAText() throws Exception
  {
    File dir=Files.createTempDirectory("neti").toFile(),data=new File(dir,"data.txt"),links=new File(dir,"links.txt");
    Files.writeString(data.toPath(),"Gene\tIndex\tt0\tt1\tt2\tt3\n\t\t0\t1\t2\t3\ng0\t0\t1\t2\t3\t4\ng1\t1\t4\t3\t2\t1\ng2\t2\t1\t1\t1\t1\n");
    // one "source target" pair a line, as the structure export writes it; unknown names are passed over
    Files.writeString(links.toPath(),"g0 g1\ng2 g0\ng0 x\n");
    SimulatorNETI s=open(true);
    set("InputModel","0","FileData",data.getPath(),"ImportStructure",links.getPath(),"StructureFormat","1");
    assertEquals(3,run(s).length);
    double[] expected=new double[9];
    expected[1*3+0]=expected[0*3+2]=1;
    assertArrayEquals(expected,s.Rates);

    // a file of four rows loaded as the Data button does (without its file dialog) takes the structure for
    // its rows, so Pre-Process deletes the flat row g3 from the links as from the table
    Files.writeString(data.toPath(),"Gene\tIndex\tt0\tt1\tt2\tt3\n\t\t0\t1\t2\t3\ng0\t0\t1\t2\t3\t4\ng1\t1\t4\t3\t2\t1\ng2\t2\t1\t3\t1\t3\ng3\t3\t1\t1\t1\t1\n");
    s.BD.setFileName(data.getPath());
    SwingUtilities.invokeAndWait(()->s.BD.LoadData_actionPerformed(false));
    for(int i=0;i<200 && !(((DataTableAffy)s.BD).getMETable().getRowsCount()==4 && !s.SF.getRunning());i++) Thread.sleep(50);
    s.BD.Options.Options[OptionsDataTableAffy.i_DeleteConst][1]=0.5;
    SwingUtilities.invokeAndWait(()->button(s.BD,"Pre-Process").doClick());
    assertEquals(3,((DataTableAffy)s.BD).getMETable().getRowsCount());
    assertArrayEquals(expected,s.Rates);
  }

  /** The first button with this text inside c */
  static AbstractButton button(Container c,String text)
  {
    for(Component child:c.getComponents())
    {
      if(child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))return((AbstractButton)child);
      if(child instanceof Container){AbstractButton b=button((Container)child,text);if(b!=null)return(b);}
    }
    return(null);
  }

  @Test
  void sbmlGivesReactantsAndProductsOfEachReaction() throws Exception
  {
    File dir=Files.createTempDirectory("sbml").toFile(),model=new File(dir,"model.xml"),other=new File(dir,"other.xml");
    Files.writeString(model.toPath(),"<?xml version=\"1.0\"?>\n<sbml xmlns=\"http://www.sbml.org/sbml/level2\" level=\"2\" version=\"1\"><model><listOfReactions>"
      +"<reaction id=\"r1\"><listOfReactants><speciesReference species=\"A\"/><speciesReference species=\"B\"/></listOfReactants>"
      +"<listOfProducts><speciesReference species=\"C\"/></listOfProducts></reaction>"
      +"<reaction id=\"r2\"><listOfReactants><speciesReference species=\"C\"/></listOfReactants>"
      +"<listOfProducts><speciesReference species=\"A\"/></listOfProducts></reaction>"
      +"</listOfReactions></model></sbml>\n");
    assertEquals(List.of(List.of("A","B"),List.of("C"),List.of("C"),List.of("A")),SBML.reactionSpecies(model.getPath()));
    Files.writeString(other.toPath(),"<html><body/></html>");
    assertNull(SBML.reactionSpecies(other.getPath()));
    assertNull(SBML.reactionSpecies(new File(dir,"missing.xml").getPath()));
  }
}

package Model.Outliers;

import static org.junit.jupiter.api.Assertions.*;

import Algorithms.RTools.RStatistica;
import Algorithms.Statistics.Statistics;
import Main.AppMainFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;

/** The outlier analysis of the Outliers program, run from its frame as a user runs it. */
public class OutliersTest
{
  static OutliersGlobal[] model=new OutliersGlobal[1];
  static AppMainFrame[] frame=new AppMainFrame[1];

  /** 30 rows of four replicates in one group, each row spread alike; planted {row, column, value[, SE]} */
  static String table(double[][] planted)
  {
    StringBuilder sb=new StringBuilder("Gene\tIndex\tr1\tSE r1\tr2\tSE r2\tr3\tSE r3\tr4\tSE r4\n\tSE\t1\t1\t1\t1\t1\t1\t1\t1\n");
    for(int i=0;i<30;i++)
    {
      sb.append("g"+i+"\t"+i);
      double d=1+0.1*(i%3);
      for(int j=0;j<4;j++)
      {
        double v=10+i+(j%2==0 ? -d : d),se=0.1;
        for(double[] p:planted) if(p[0]==i && p[1]==j) {v=p[2];if(p.length>3)se=p[3];}
        sb.append("\t"+v+"\t"+se);
      }
      sb.append("\n");
    }
    return(sb.toString());
  }

  static void waitIdle(java.util.function.BooleanSupplier done) throws Exception
  {
    for(int i=0;i<600 && !(done.getAsBoolean() && !frame[0].getRunning());i++) Thread.sleep(50);
    assertTrue(done.getAsBoolean() && !frame[0].getRunning());
  }

  /** Loads the table in the Outliers frame and runs the analysis to its end */
  static OutliersGlobal run(String table) throws Exception{return(run(table,-1));}

  /** The same, with the Statistics combo set to the given entry first (none if negative) */
  static OutliersGlobal run(String table,int statistics) throws Exception
  {
    File f=File.createTempFile("outliers",".txt");
    Files.writeString(f.toPath(),table);
    SwingUtilities.invokeAndWait(()->{
      PIOutliers panel=new PIOutliers();
      frame[0]=new AppMainFrame(panel,null);
      frame[0].LoadSettings();frame[0].MakeUpMenus();
      model[0]=(OutliersGlobal)panel.getModel();
      if(statistics>=0) statisticsCombo(model[0]).setSelectedIndex(statistics);
    });
    OutliersGlobal m=model[0];
    m.Data.importData(f.getPath(),true);
    waitIdle(()->m.isInitialized);
    SwingUtilities.invokeAndWait(()->m.jButtonRunOutliers.doClick());
    waitIdle(()->m.ReadyToPaintRes);
    return(m);
  }

  @Test
  void plantedValuesAreFoundAndSaved() throws Exception
  {
    OutliersGlobal m=run(table(new double[][]{{5,2,40},{17,0,-20}}));
    // each record: step, row, replicate, p value, mean, variance
    boolean r5=false,r17=false;
    for(double[] o:m.OutliersList)
    {
      if(o[1]==5 && o[2]==2) r5=true;
      if(o[1]==17 && o[2]==0) r17=true;
      assertTrue(o[3]<0.05);
    }
    assertTrue(r5 && r17);
    assertEquals(2,m.OutliersList.size());
    Component status=find(frame[0].getContentPane(),c->c instanceof JLabel && ((JLabel)c).getText().startsWith("Run Outliers"));
    assertTrue(((JLabel)status).getText().matches("Run Outliers: [0-9.]+ s"));

    File out=File.createTempFile("analysis",".txt");
    m.SaveAnalysis(out.getPath());
    assertTrue(out.length()>0);
    // a write that fails reaches the save's caller
    BufferedWriter closed=new BufferedWriter(new FileWriter(out));
    closed.close();
    assertThrows(IOException.class,()->m.Data.writeDT(closed,m.OutliersList,m.Data.getMETable().getColumnsIndexes(null)));
  }

  /** The first component in c that passes the test */
  static Component find(Container c,java.util.function.Predicate<Component> test)
  {
    for(Component child:c.getComponents())
    {
      if(test.test(child)) return(child);
      Component found=(child instanceof Container ? find((Container)child,test) : null);
      if(found!=null) return(found);
    }
    return(null);
  }

  static JComboBox statisticsCombo(Container c)
  {
    return((JComboBox)find(c,child->child instanceof JComboBox && ((JComboBox)child).getItemAt(0) instanceof Statistics));
  }

  @Test
  void weightedStatisticsDiscountAnUncertainValueAndTheChoiceIsKept() throws Exception
  {
    String t=table(new double[][]{{5,2,40,100}});
    assertEquals(1,run(t).OutliersList.size());
    assertTrue(run(t,1).OutliersList.isEmpty());
    frame[0].SaveSettings();
    SwingUtilities.invokeAndWait(()->{
      PIOutliers again=new PIOutliers();
      AppMainFrame frame2=new AppMainFrame(again,null);
      frame2.LoadSettings();
      assertEquals(1,statisticsCombo(again).getSelectedIndex());
    });
    frame[0].getSettingsFile().delete();
  }

  @Test
  void aSecondLoadShowsItsGroupsAndGenesAndARestartBringsBackTheFilteredAnalysis() throws Exception
  {
    OutliersGlobal m=run(table(new double[][]{{17,0,-20}}));
    // a second file in the same frame, r3 and r4 in group 2
    File f=File.createTempFile("outliers",".txt");
    Files.writeString(f.toPath(),table(new double[][]{{5,1,40},{17,0,-20}}).replace("\tSE\t1\t1\t1\t1\t1\t1\t1\t1","\tSE\t1\t1\t1\t1\t2\t2\t2\t2"));
    m.isInitialized=false;
    m.Data.importData(f.getPath(),true);
    waitIdle(()->m.isInitialized);
    SwingUtilities.invokeAndWait(()->m.jButtonRunOutliers.doClick());
    waitIdle(()->m.ReadyToPaintRes);
    // in a group of two both values of g5 and of g17 are flagged
    assertEquals(4,m.OutliersList.size());
    // row 1 of the value table holds each column's group, the SE columns' too
    JTable values=(JTable)find(m.Data,c->c instanceof JTable);
    assertEquals(1,values.getValueAt(1,2+2));
    assertEquals(2,values.getValueAt(1,2+5));
    // picking g5 draws its values in the Results tab
    SwingUtilities.invokeAndWait(()->values.setRowSelectionInterval(2+5,2+5));
    ChartPanel chart=(ChartPanel)((Container)m.jTabbedPane1.getComponent(m.jTabbedPane1.getComponentCount()-1)).getComponent(0);
    assertEquals("g5",chart.getChart().getTitle().getText());

    // only the genes with outliers shown, then exit and start again
    SwingUtilities.invokeAndWait(()->m.jComboBoxFilter.setSelectedIndex(1));
    frame[0].SaveSettings();
    SwingUtilities.invokeAndWait(()->{
      PIOutliers again=new PIOutliers();
      frame[0]=new AppMainFrame(again,null);
      frame[0].LoadSettings();frame[0].MakeUpMenus();
      model[0]=(OutliersGlobal)again.getModel();
    });
    OutliersGlobal m2=model[0];
    frame[0].getSettingsFile().delete();
    assertTrue(m2.ReadyToPaintRes && !frame[0].getRunning());
    assertEquals(4,m2.OutliersList.size());
    assertEquals(1,m2.jTabbedPane1.indexOfTab("Group 2")-m2.jTabbedPane1.indexOfTab("Group 1"));
    JTable shown=(JTable)find(m2.Data,c->c instanceof JTable);
    assertEquals(4,shown.getRowCount());
    assertEquals("g5",shown.getValueAt(2,0));
    assertEquals(Color.red,m2.CellColor(0,1,Color.white));
    assertEquals(Color.green,m2.CellColor(1,0,Color.white));
  }

  @Test
  void evenRowsGiveNoOutliers() throws Exception
  {
    assertTrue(run(table(new double[0][])).OutliersList.isEmpty());
    // r4 alone in group 2, so no row there has a variance; a low value there is not an outlier
    assertTrue(run(table(new double[][]{{4,3,-1}}).replace("\tSE\t1\t1\t1\t1\t1\t1\t1\t1","\tSE\t1\t1\t1\t1\t1\t1\t2\t2")).OutliersList.isEmpty());
  }

  @Test
  void theTabsAreRebuiltOnTheEventThread() throws Exception
  {
    OutliersGlobal m=run(table(new double[0][]));
    boolean[] offEdt={false};
    m.jTabbedPane1.addContainerListener(new java.awt.event.ContainerAdapter(){
      public void componentAdded(java.awt.event.ContainerEvent e){offEdt[0]|=!SwingUtilities.isEventDispatchThread();}
    });
    m.isInitialized=false;
    SwingUtilities.invokeAndWait(()->m.jButtonInitOutliers.doClick());
    waitIdle(()->m.isInitialized);
    assertEquals(2,m.jTabbedPane1.getTabCount());
    assertFalse(offEdt[0]);
  }

  @Test
  void pfGivesTheFDistribution()
  {
    // F(2,10): P[X<=4.102821] = 0.95; the upper tail and its logarithm
    assertEquals(0.95,RStatistica.pf(4.102821,2,10,true,false),1e-6);
    assertEquals(0.05,RStatistica.pf(4.102821,2,10,false,false),1e-6);
    assertEquals(Math.log(0.05),RStatistica.pf(4.102821,2,10,false,true),1e-5);
    assertEquals(1.0,RStatistica.pf(0,2,10,false,false));
  }
}

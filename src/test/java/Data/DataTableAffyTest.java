/*
 * Tests MEM's data panel end to end inside a real AppMainFrame. Each test builds a new frame with
 * loadMem, which writes the table to a temporary file and loads it the way the Load menu does,
 * then waits for the loading thread to finish. Tests then change the panel's option array directly
 * and press Pre-Process, click cells of the plot table, or save the settings and build a second
 * frame to see what comes back. find searches the component tree depth first, and click sends a
 * synthetic mouse click to one table cell.
 */
package Data;

import static org.junit.jupiter.api.Assertions.*;

import Algorithms.DataTable;
import Algorithms.MainFrame;
import Main.AppMainFrame;
import Model.Mem.PIMem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Loading and pre-processing a table in the data panel of MEM, as the program joins them. */
public class DataTableAffyTest
{
  /**
   * The second row is the index row: the time values 0, 1, 2 stand under each value column and its
   * SE column. Each SE is a tenth of its value except in flat, g2 is twice g1, and flat is nearly
   * constant.
   */
  static final String TABLE=
      "Gene\tIndex\tt0\tSE t0\tt1\tSE t1\tt2\tSE t2\n"
     +"\tSE\t0\t0\t1\t1\t2\t2\n"
     +"g1\t1\t8\t0.8\t4\t0.4\t2\t0.2\n"
     +"g2\t2\t16\t1.6\t8\t0.8\t4\t0.4\n"
     +"flat\t3\t5\t0.1\t5\t0.1\t5.01\t0.1\n"
     +"g3\t4\t1\t0.1\t2\t0.2\t4\t0.4\n";

  /**
   * One-element arrays so the lambdas given to invokeAndWait can assign them, since a lambda can
   * capture only effectively final locals.
   */
  static DataTableAffy[] data=new DataTableAffy[1];
  static PIMem[] panel=new PIMem[1];

  /** MEM's frame with its data panel; the table loaded through the data panel's file import. */
  static DataTableAffy loadMem(String table) throws Exception
  {
    File f=File.createTempFile("table",".txt");
    Files.writeString(f.toPath(),table);
    SwingUtilities.invokeAndWait(()->{
      panel[0]=new PIMem();
      AppMainFrame frame=new AppMainFrame(panel[0],null);
      frame.LoadSettings();frame.MakeUpMenus();
      data[0]=(DataTableAffy)panel[0].getModel().getBaseData();
    });
    // as the Load menu does: a loading thread with the frame set running
    data[0].setFileName(f.getPath());
    SwingUtilities.invokeAndWait(()->data[0].LoadData_actionPerformed(false));
    MainFrame frame=(MainFrame)SwingUtilities.getWindowAncestor(data[0]);
    // Polls at most 200 times 50 ms, about 10 s, until the data is ready and the frame no longer
    // runs; a timeout returns anyway and the asserts then fail.
    for(int i=0;i<200 && !(data[0].isDataReady && !frame.getRunning());i++) Thread.sleep(50);
    return(data[0]);
  }

  static AbstractButton findButton(Container c,String text)
  {
    return((AbstractButton)find(c,child->child instanceof AbstractButton && text.equals(((AbstractButton)child).getText())));
  }

  /** The first component in c that passes the test */
  static Component find(Container c,Predicate<Component> test)
  {
    // Preorder: a matching container is returned before anything inside it is looked at.
    for(Component child:c.getComponents())
    {
      if(test.test(child))return(child);
      Component found=(child instanceof Container ? find((Container)child,test) : null);
      if(found!=null)return(found);
    }
    return(null);
  }

  @Test
  void loadReadsValuesAndErrors() throws Exception
  {
    DataTableAffy d=loadMem(TABLE);
    assertTrue(d.isDataReady);
    assertEquals(4,d.getMETable().getRowsCount());
    assertArrayEquals(new double[]{16,8,4},d.getMEasMatrix()[1]);
    assertArrayEquals(new double[]{1.6,0.8,0.4},d.getSEasMatrix()[1]);
    // The column indexes come from the index row, one per value column.
    assertArrayEquals(new double[]{0,1,2},d.getMETable().getColumnsIndexes(null));
  }

  @Test
  void loadWithoutSEColumnsAddsDefaultErrors() throws Exception
  {
    DataTableAffy d=loadMem("Gene\tIndex\tt0\tt1\n\t\t0\t1\ng1\t1\t3\t4\n");
    assertArrayEquals(new double[]{3,4},d.getMEasMatrix()[0]);
    assertArrayEquals(new double[]{0.1,0.1},d.getSEasMatrix()[0]);
    // Value and SE columns alternate, so the fourth column of the data table is the added SE t1.
    assertEquals("SE t1",d.getDataTable().getColumnName(3));
  }

  @Test
  void preProcessFollowsItsOptions() throws Exception
  {
    DataTableAffy d=loadMem(TABLE);
    Object[][] o=d.Options.Options;
    o[OptionsDataTableAffy.i_Log2Transform][1]=true;
    o[OptionsDataTableAffy.i_MaxPolishIters][1]=0;
    o[OptionsDataTableAffy.i_DeleteConst][1]=0.5;
    o[OptionsDataTableAffy.i_MergeSimilar][1]=0.05;
    SwingUtilities.invokeAndWait(()->findButton(d,"Pre-Process").doClick());
    DataTable t=d.getDataTable();
    // log2 of 8,4,2; the flat row is deleted; g2 (a multiple of g1) merges into g1
    assertEquals(2,t.getRowsCount());
    assertEquals("g1",t.getRowName(0));
    assertEquals("g3",t.getRowName(1));
    // log2 of 8, 4, 2 is 3, 2, 1; an error is scaled by the slope 1/(x ln 2) of log2, so 0.8 at
    // x=8 becomes about 0.144.
    assertArrayEquals(new double[]{3,2,1},d.getMEasMatrix()[0],1e-12);
    assertEquals(0.8/(8*Math.log(2)),d.getSEasMatrix()[0][0],1e-12);
  }

  @Test
  void polishCentersRows() throws Exception
  {
    DataTableAffy d=loadMem(TABLE);
    d.Options.Options[OptionsDataTableAffy.i_CenterRows][1]=true;
    SwingUtilities.invokeAndWait(()->findButton(d,"Pre-Process").doClick());
    // g2 = 16, 8, 4 less its mean 28/3
    assertArrayEquals(new double[]{20.0/3,-4.0/3,-16.0/3},d.getMEasMatrix()[1],1e-12);
  }

  @Test
  void aClickOnThePlotSelectsItsChartAndAnEmptyCellNothing() throws Exception
  {
    DataTableAffy d=loadMem(TABLE);
    // four charts in three columns: cell (0,1) is chart 1, cell (1,2) is empty
    SwingUtilities.invokeAndWait(()->((JComboBox)find(d,c->c instanceof JComboBox)).setSelectedIndex(1));
    // The data table has more columns, so the first table with three columns is the plot.
    JTable plot=(JTable)find(d,c->c instanceof JTable && ((JTable)c).getColumnCount()==3);
    // Both clicks run in one event-thread task; the second, on the empty cell, must leave chart 1
    // selected.
    SwingUtilities.invokeAndWait(()->{click(plot,0,1);click(plot,1,2);});
    assertEquals(1,d.getSelectedRow());
  }

  static void click(JTable t,int row,int column)
  {
    Rectangle r=t.getCellRect(row,column,false);
    // A single MOUSE_CLICKED one pixel inside the cell's top left corner; dispatchEvent delivers
    // it to the table's listeners at once.
    t.dispatchEvent(new MouseEvent(t,MouseEvent.MOUSE_CLICKED,0,0,r.x+1,r.y+1,1,false));
  }

  @Test
  void settingsAndDataSurviveRestart() throws Exception
  {
    DataTableAffy d=loadMem(TABLE);
    // Changed from its default before saving, so the restart shows a stored value rather than the
    // default.
    d.Options.Options[OptionsDataTableAffy.i_DefaultNoise][1]=0.25;
    AppMainFrame frame=(AppMainFrame)SwingUtilities.getWindowAncestor(d);
    frame.SaveSettings();
    SwingUtilities.invokeAndWait(()->{
      PIMem again=new PIMem();
      AppMainFrame frame2=new AppMainFrame(again,null);
      frame2.LoadSettings();
      data[0]=(DataTableAffy)again.getModel().getBaseData();
    });
    // The second frame is given no file to load, so the data seen here comes from the saved
    // settings alone.
    assertEquals(0.25,data[0].Options.Options[OptionsDataTableAffy.i_DefaultNoise][1]);
    assertArrayEquals(new double[]{16,8,4},data[0].getMEasMatrix()[1]);
    // Deleted so frames of later tests do not load this test's settings.
    frame.getSettingsFile().delete();
  }
}

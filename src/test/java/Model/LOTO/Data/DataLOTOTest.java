package Model.LOTO.Data;

import static org.junit.jupiter.api.Assertions.*;

import Main.AppMainFrame;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The LOTO jobs, run from the frame the start opens for LOTO, as a user runs them. */
public class DataLOTOTest
{
  /** Three draws of four numbers out of 6, newest first; the row index column holds the order 1 or 2 */
  static final String DRAWS="Draw\tOrder\tn1\tn2\tn3\tn4\n\t6\t1\t2\t3\t4\n"
    +"d3\t1\t3\t4\t5\t6\nd2\t2\t1\t2\t3\t4\nd1\t1\t1\t2\t5\t6\n";

  static DataLOTO panel;
  static AppMainFrame frame;

  static DataLOTO open(String draws) throws Exception
  {
    SwingUtilities.invokeAndWait(()->{
      panel=(DataLOTO)AppMainFrame.createPanel("LOTO");
      frame=new AppMainFrame(panel,AppMainFrame.createAboutBox("LOTO"));
      frame.LoadSettings();frame.MakeUpMenus();
    });
    if(draws!=null)
    {
      File f=File.createTempFile("draws",".txt");
      Files.writeString(f.toPath(),draws);
      panel.importData(f.getPath(),true);
    }
    return(panel);
  }

  static <T> List<T> all(Container c,Class<T> type,List<T> found)
  {
    for(Component child:c.getComponents())
    {
      if(type.isInstance(child)) found.add(type.cast(child));
      else if(child instanceof Container) all((Container)child,type,found);
    }
    return(found);
  }
  /** Start, End, Deep, Result and Font spinners in the order of the control strip */
  static JSpinner spinner(int k){return(all(panel,JSpinner.class,new ArrayList<JSpinner>()).get(k));}
  static JTable table(int k){return(all(panel,JTable.class,new ArrayList<JTable>()).get(k));}
  static AbstractButton button(String text)
  {
    for(AbstractButton b:all(panel,AbstractButton.class,new ArrayList<AbstractButton>())) if(text.equals(b.getText())) return(b);
    return(null);
  }

  /** What the given action prints */
  static String printed(Runnable action) throws Exception
  {
    PrintStream out=System.out;
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes,true));
    try{SwingUtilities.invokeAndWait(action);}finally{System.setOut(out);}
    return(bytes.toString());
  }

  @Test
  void delaysFollowTheDelayTypeAndSurviveARestart() throws Exception
  {
    open(DRAWS);
    JTable delays=table(1);
    assertEquals(3,spinner(1).getValue());
    assertEquals(4,table(0).getColumnCount());
    SwingUtilities.invokeAndWait(()->all(panel,JComboBox.class,new ArrayList<JComboBox>()).get(0).setSelectedIndex(1));
    // "* -> *": 2 at times 1 and 2, 3 at times 2 and 3; 6 (times 1, 3) is never followed by 5 (times 1, 3)
    assertEquals(2,delays.getValueAt(2,3));
    assertEquals(1,delays.getValueAt(1,2));
    assertEquals("",delays.getValueAt(6,5));
    // "1 -> 2": only the step from order 1 (time 1) to order 2 (time 2) counts
    SwingUtilities.invokeAndWait(()->all(panel,JComboBox.class,new ArrayList<JComboBox>()).get(0).setSelectedIndex(2));
    assertEquals(1,delays.getValueAt(2,3));
    // a window of the two oldest draws and a larger font
    SwingUtilities.invokeAndWait(()->{spinner(1).setValue(2);spinner(4).setValue(14);});
    assertEquals(3,table(0).getColumnCount());
    assertEquals(15,table(0).getRowHeight());
    // Save Data keeps the draws open, and the exit after it stores them
    File saved=File.createTempFile("saved",".txt");
    panel.exportData(saved.getPath(),true);
    assertTrue(panel.isDataReady);
    assertEquals(1,delays.getValueAt(2,3));
    SwingUtilities.invokeAndWait(()->{try{frame.SaveSettings();}catch(Exception e){throw new RuntimeException(e);}});

    open(null);
    assertTrue(panel.isDataReady);
    assertEquals(2,spinner(1).getValue());
    assertEquals(14,spinner(4).getValue());
    assertEquals(2,all(panel,JComboBox.class,new ArrayList<JComboBox>()).get(0).getSelectedIndex());
    assertEquals(1,table(1).getValueAt(2,3));
    assertEquals(3,table(0).getColumnCount());
    panel.importData(saved.getPath(),true);
    assertEquals(1,table(1).getValueAt(2,3));
    new File(frame.getSettingsFile().getPath()).delete();
  }

  @Test
  void singleGuessRanksTheNumbersThatFollowTheLastDraw() throws Exception
  {
    open(DRAWS);
    SwingUtilities.invokeAndWait(()->{
      all(panel,JComboBox.class,new ArrayList<JComboBox>()).get(0).setSelectedIndex(1);
      spinner(1).setValue(2);spinner(2).setValue(1);spinner(3).setValue(2);
    });
    // the window's last draw 1 2 3 4 follows 1 2 5 6; 1 and 2 lead most often to 4, 3 and 4 to 6,
    // and the newest draw 3 4 5 6 holds both, which Gain scores 6 for two hits of two
    String out=printed(()->button("Single").doClick());
    assertTrue(out.contains("4; 6; "),out);
    assertTrue(out.contains("Gain = 6"),out);
  }

  @Test
  void exploreSlidesAFiftyLineWindowAndRestoresTheTables() throws Exception
  {
    Random random=new Random(3);
    StringBuilder draws=new StringBuilder("Draw\tOrder\tn1\tn2\tn3\n\t10\t1\t2\t3\n");
    for(int i=0;i<60;i++) draws.append("d"+i+"\t"+(1+i%2)+"\t"+(1+random.nextInt(10))+"\t"+(1+random.nextInt(10))+"\t"+(1+random.nextInt(10))+"\n");
    open(draws.toString());
    SwingUtilities.invokeAndWait(()->all(panel,JComboBox.class,new ArrayList<JComboBox>()).get(0).setSelectedIndex(4));
    String out=printed(()->button("Explore").doClick());
    for(int end=50;end<60;end+=2) assertTrue(out.contains("\n"+end+"\t"),out);
    assertTrue(out.contains("Gain = "),out);
    assertTrue(panel.isDataReady);
    assertEquals(61,table(0).getColumnCount());
  }

  @Test
  void aHeaderThatIsNoNumberFailsTheLoad() throws Exception
  {
    open(null);
    File f=File.createTempFile("draws",".txt");
    Files.writeString(f.toPath(),DRAWS.replace("\t6\t1","\tsix\t1"));
    assertThrows(Exception.class,()->panel.importData(f.getPath(),true));
    assertFalse(panel.isDataReady);
  }
}

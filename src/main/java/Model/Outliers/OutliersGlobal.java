/*
 * Runs an iterative, per-group outlier elimination over a measurement matrix and its
 * standard-error matrix, and shows progress, per-group histograms and per-row charts in a Swing
 * panel. openData sizes the state and starts an InitOutliers thread. That thread reads the
 * sample-to-group table into CI, derives the levels, resets Flags to column indices or _BadData
 * and builds one tab per group. Run and Step threads then hand each unfinished, non-excluded group
 * to the OutliersGlobalSpecial panel while CI masks every other column to -1, and restore CI
 * afterwards. The shared Flags matrix is what the table colouring, the row filter, prepareData and
 * the row chart read back. Editing the grouping clears isInitialized, so Init must run again
 * before Run or Step are enabled.
 */
package Model.Outliers;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Universal;

import Data.BaseData;

import Main.AppMainFrame;

import Model.BaseGlobal;
import Model.BaseModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Swing panel for the outlier model; it owns the state arrays below, builds its widgets in
 * jbInitThis and forwards most framework hooks first to Data and then to the superclass.
 */
public class OutliersGlobal extends BaseOutliers {
  public String getClassName() {return this.getClass().getName();}
  /**
   * Negative codes stored in Flags, or for _TempOut only used as a chart series tag; being
   * negative, they never collide with the non-negative column indices that mark a kept cell.
   */
  public static short _TempOut   = -1; // "TempOut";
  public static short _OutlierUp   = -2; // "Up";
  public static short _OutlierDown = -3; // "Down";
  public static short _SingleWide = -10; // "SingleWide";
  public static short _BadData = -100; // "BadData";

  /**
   * Entries of the filter combo box; the selected index is _FilterType, and ApplyFilterOnRows
   * relies on this order (0 none, 1 up or down, 2 up, 3 down, 4 neither).
   */
  private String[] s_FilterTypes = {"No Filter","Up or Down at least once","Up at least once","Down at least once","Neither Up nor Down"};
  /**
   * Each s_ string is the settings key under which SetDefaultMap looks up the int beside it; the
   * ints are the values used until a stored value or setUpFields replaces them.
   */
  private String s_FilterType = "Filter";private int _FilterType = 0;
  private String s_jSplitPane1 = "jSplitPane1"; private int _jSplitPane1 = 200;
  private String s_jSplitPane2 = "jSplitPane2"; private int _jSplitPane2 = 100;
  private String s_GroupingColumnWidth = "GroupingColumnWidth"; private int _GroupingColumnWidth = 100;

  /**
   * Pass counter; only InitOutliers resets it, so Step and Run calls keep counting from where the
   * last one stopped, and the _MaxIters limit applies to the total.
   */
  private int NIteration;
  private int NRow;
  private int NCol;
  /**
   * Number of group levels: the count of non-negative entries in IndexLevels[0], set by
   * InitOutliers.
   */
  private int Levels;
  /**
   * Cleared by InitOutliers, written out by SaveAnalysis together with CI, and persisted whole in
   * the binary state.
   */
  public ArrayList<double[]> OutliersList = new ArrayList<double[]>();
  /**
   * One entry per level: true once a filter pass on that group eliminated nothing.
   */
  private boolean[] isIterationFinished = null;
  /**
   * One running total per level of what ApplyFilter reported as eliminated, printed in the log.
   */
  private double[] TotalMissCurr = null;
  /**
   * Rows by columns; a value >= 0 is the column whose measurement the cell uses (InitOutliers sets
   * each valid cell to its own column), a negative value is a code above; prepareData drops every
   * negative cell, while RowSelected still averages _SingleWide cells.
   */
  private short[][] Flags = null; // column index, or one of _OutlierUp,_OutlierDown,_SingleWide,_BadData
  /**
   * As used here, IndexLevels[0][j] for j < Levels is a column whose CI value names level j, and
   * IndexLevels[1][i] is the level index of column i; both come from Universal.getIndexLevels.
   */
  public double[][] IndexLevels = null; //first row: index in IG, if <0 - no "in group"; second - group number in CI
  /**
   * Group number per column; -1 excludes a column, and the run methods overwrite it for the
   * duration of a group's pass, so it is only stable between those calls.
   */
  private double[]  CI = null; // grouping index
  /**
   * Group numbers as read from the data table in openData, restored by the Defaults button.
   */
  private double[]  DefaultCI = null;
  private String[]  Samples = null; // Names of Samples
  /**
   * Maps a displayed, filtered row to a data row; ApplyFilterOnRows packs the kept row numbers at
   * its front.
   */
  private int[] RowIndex = null;
  public  ThisDataTableAffy Data = new ThisDataTableAffy(this);
  // Class for Data Input and Basic Analysis

  private int _IQTitle = 0;
  /**
   * Column positions inside IndexGroups: sample name and editable group number.
   */
  private int _IQGroup = 1;
  /**
   * Backing array of the grouping table: row 0 holds the headers and row i+1 holds the name and
   * Integer group of sample i, so data indices are offset by one.
   */
  private Object[][] IndexGroups = {{"Sample","Group"}};

  /**
   * Set by the Stop actions on the event thread and read by the Run thread, hence volatile;
   * RunOutliers checks and clears it only after a full pass over the groups.
   */
  private volatile boolean isStopped = false;
  /**
   * isDataReady enables Init; isInitialized enables Run and Step and is cleared whenever the
   * grouping changes.
   */
  public boolean isDataReady = false;
  public boolean isInitialized = false;
  private ImageIcon RunOutliersIcon;
  private ImageIcon StepOutliersIcon;
  private ImageIcon InitOutliersIcon;
  private ImageIcon StopOutliersIcon;
  /**
   * Panel that performs the filtering (ApplyFilter, Apply), draws group histograms and holds
   * options such as _MaxIters.
   */
  private OutliersGlobalSpecial jPanelOutliersGlobalSpecial = new OutliersGlobalSpecial(this);
  // Class for UI Settings and Methods

  private StyledDocument TextPaneLog;

  private javax.swing.JLabel processLabel = new javax.swing.JLabel("No Data");

  JMenuItem jMenuItemRunOutliers = new JMenuItem();
  JButton   jButtonRunOutliers = new JButton();
  JMenuItem jMenuItemStepOutliers = new JMenuItem();
  JButton   jButtonStepOutliers = new JButton();
  JMenuItem jMenuItemInitOutliers = new JMenuItem();
  JButton   jButtonInitOutliers = new JButton();
  JMenuItem jMenuItemStopOutliers = new JMenuItem();
  JButton   jButtonStopOutliers = new JButton();

  JPanel jPanel2 = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  JSplitPane jSplitPane2 = new JSplitPane();
  JTable jTableGrouping = new JTable();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout4 = new BorderLayout();
  JSplitPane jSplitPane1 = new JSplitPane();
  BorderLayout borderLayout5 = new BorderLayout();
  JScrollPane jScrollPane1 = new JScrollPane();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel jPanel9 = new JPanel();
  JPanel jPanel5 = new JPanel();
  BorderLayout borderLayout6 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  private JPanel jPanel4 = new JPanel();
  private JButton jButtonToSingleLevel = new JButton();
  private JButton jButtonRestoreDefaults = new JButton();
  private JPanel jPanel6 = new JPanel();
  private BorderLayout borderLayout7 = new BorderLayout();
  JPanel jPanel7 = new JPanel();
  BorderLayout borderLayout8 = new BorderLayout();
  JScrollPane jScrollPane2 = new JScrollPane();
  JTextPane jTextPaneLog = new JTextPane();
  JPanel jPanel8 = new JPanel();
  GridLayout gridLayout2 = new GridLayout();
  JLabel jLabelFilter = new JLabel();
  GridLayout gridLayout1 = new GridLayout();
  JButton jButtonAllToExclude = new JButton();
  JTabbedPane jTabbedPane1 = new JTabbedPane();
  JComboBox jComboBoxFilter = new JComboBox(s_FilterTypes);
  private JPanel jPanel10 = new JPanel();
  private BorderLayout borderLayout9 = new BorderLayout();

  /**
   * Builds the UI; any exception is only printed, leaving the panel partly built.
   */
  public OutliersGlobal() {
    try {
      jbInitThis();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates icons, menu items and buttons for Init (F3), Step (F4), Run (F5) and Stop, lays out
   * the panels, and clears the ready flags so neither Init, Run nor Step is enabled before data is
   * opened.
   */
  private void jbInitThis() throws Exception {
    // Icons are resolved relative to BaseModel's package, not this class's.
    InitOutliersIcon = new ImageIcon(BaseModel.class.getResource("Run3.png"));
    RunOutliersIcon = new ImageIcon(BaseModel.class.getResource("Run.png"));
    StepOutliersIcon = new ImageIcon(BaseModel.class.getResource("RunStep.png"));
    StopOutliersIcon = new ImageIcon(BaseModel.class.getResource("Stop.png"));
    jMenuItemInitOutliers.setIcon(InitOutliersIcon);
    jMenuItemInitOutliers.setText("Init Outliers");
    jMenuItemInitOutliers.setAccelerator(KeyStroke.getKeyStroke("F3"));
    jMenuItemInitOutliers.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemInitOutliers_actionPerformed(e);
      }
    });
    jButtonInitOutliers.setIcon(InitOutliersIcon);
    jButtonInitOutliers.setToolTipText("Init Outliers");
    jButtonInitOutliers.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonInitOutliers_actionPerformed(e);
      }
    });

    jMenuItemRunOutliers.setIcon(RunOutliersIcon);
    jMenuItemRunOutliers.setText("Run Outliers");
    jMenuItemRunOutliers.setAccelerator(KeyStroke.getKeyStroke("F5"));
    jMenuItemRunOutliers.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemRunOutliers_actionPerformed(e);
      }
    });
    jButtonRunOutliers.setIcon(RunOutliersIcon);
    jButtonRunOutliers.setToolTipText("Run Outliers");
    jButtonRunOutliers.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonRunOutliers_actionPerformed(e);
      }
    });

    jMenuItemStepOutliers.setIcon(StepOutliersIcon);
    jMenuItemStepOutliers.setText("Step Outliers");
    jMenuItemStepOutliers.setAccelerator(KeyStroke.getKeyStroke("F4"));
    jMenuItemStepOutliers.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemStepOutliers_actionPerformed(e);
      }
    });
    jButtonStepOutliers.setIcon(StepOutliersIcon);
    jButtonStepOutliers.setToolTipText("Step Outliers");
    jButtonStepOutliers.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonStepOutliers_actionPerformed(e);
      }
    });

    jMenuItemStopOutliers.setIcon(StopOutliersIcon);
    jMenuItemStopOutliers.setText("Stop Outliers");
    jMenuItemStopOutliers.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemStopOutliers_actionPerformed(e);
      }
    });
    jButtonStopOutliers.setIcon(StopOutliersIcon);
    jButtonStopOutliers.setToolTipText("Stop Outliers");
    jButtonStopOutliers.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonStopOutliers_actionPerformed(e);
      }
    });

    // Layout those components
    this.jPanel2.setLayout(borderLayout3);
    jTableGrouping.setRowHeight(20);
    jPanel1.setLayout(borderLayout2);
    jPanel1.setBorder(BorderFactory.createLoweredBevelBorder());
    jPanel1.setPreferredSize(new Dimension(454, 100));
    jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jPanel9.setLayout(borderLayout5);
    jPanel5.setLayout(borderLayout6);
    jPanel3.setLayout(borderLayout4);
    jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jPanel9.setBorder(BorderFactory.createLoweredBevelBorder());
    jButtonToSingleLevel.setMinimumSize(new Dimension(75, 25));
    jButtonToSingleLevel.setPreferredSize(new Dimension(75, 15));
    jButtonToSingleLevel.setMnemonic('0');
    jButtonToSingleLevel.setText("To Single Level");
    jButtonToSingleLevel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonToSingleLevel_actionPerformed(e);
      }
    });
    jButtonRestoreDefaults.setMinimumSize(new Dimension(75, 25));
    jButtonRestoreDefaults.setPreferredSize(new Dimension(75, 15));
    jButtonRestoreDefaults.setMnemonic('0');
    jButtonRestoreDefaults.setText("Defaults");
    jButtonRestoreDefaults.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonRestoreDefaults_actionPerformed(e);
      }
    });
    jPanel4.setLayout(gridLayout1);
    jPanel6.setLayout(borderLayout7);
    jPanel7.setLayout(borderLayout8);
    jPanel8.setLayout(gridLayout2);
    jLabelFilter.setHorizontalAlignment(0);
    jLabelFilter.setText("Filter");
    jPanel4.setMinimumSize(new Dimension(0, 0));
    jPanel4.setPreferredSize(new Dimension(197, 15));
    jButtonAllToExclude.setText("All to Exclude");
    jButtonAllToExclude.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonAllToExclude_actionPerformed(e);
      }
    });
    jComboBoxFilter.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jComboBoxFilter_actionPerformed(e);
      }
    });
    jPanel10.setLayout(borderLayout9);
    // Nesting: jSplitPane2 splits the grouping table and its buttons (top) from jSplitPane1, which
    // splits the group tabs (top) from the filter box and log (bottom).
    this.jPanel2.add(jSplitPane2,  BorderLayout.CENTER);
    jSplitPane1.add(jPanel9, JSplitPane.TOP);
    jPanel9.add(jTabbedPane1,   BorderLayout.CENTER);
    jSplitPane1.add(jPanel5, JSplitPane.BOTTOM);
    jPanel5.add(jPanel7,   BorderLayout.CENTER);
    jSplitPane2.add(jPanel1, JSplitPane.TOP);
    jPanel1.add(jPanel4, BorderLayout.SOUTH);
    jPanel4.add(jButtonRestoreDefaults, null);
    jPanel4.add(jButtonToSingleLevel, null);
    jPanel4.add(jButtonAllToExclude, null);
    jPanel1.add(jPanel6,  BorderLayout.CENTER);
    jSplitPane2.add(jPanel3,  JSplitPane.BOTTOM);
    jPanel3.add(jSplitPane1,  BorderLayout.CENTER);
    this.jScrollPane1.getViewport().add(jTableGrouping, null);
    jPanel6.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane2.getViewport().add(jTextPaneLog, null);
    jPanel8.add(jLabelFilter, null);
    jPanel8.add(jComboBoxFilter, null);
    jPanel5.add(jPanel8, BorderLayout.NORTH);
    jPanel7.add(jScrollPane2, BorderLayout.CENTER);
    jSplitPane1.setDividerLocation(200);
    jPanel10.add(jPanel2, BorderLayout.CENTER);
    // The special panel sits below everything else in jPanel10, which is what goes into the
    // analysis tile.
    jPanel10.add(jPanelOutliersGlobalSpecial, BorderLayout.SOUTH);
    jPanel10.setMinimumSize(new Dimension(0, 0));

    // Place the common UI to tiles
    processLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    jPanelAnalys.add(jPanel10, BorderLayout.CENTER);
    jPanelData.add(Data, BorderLayout.CENTER);

    // The styles must be added here because the run methods fetch "underline" and "italic" from
    // this document by name.
    TextPaneLog = jTextPaneLog.getStyledDocument();
    addStylesToDocument(TextPaneLog);
    ReadyToPaintRes = false;
    isDataReady     = false;
    isInitialized   = false;
  }//jbInitThis

  /**
   * Registers named styles on the log document; regular derives from the default style, italic,
   * bold, small and large from regular, and underline directly from the default.
   */
  private void addStylesToDocument(StyledDocument doc) {
    //Initialize some styles.
    Style def = StyleContext.getDefaultStyleContext().
                    getStyle(StyleContext.DEFAULT_STYLE);
    Style regular = doc.addStyle("regular", def);
    // Set after regular is created; it still applies to regular, which resolves attributes it
    // lacks through its parent, the default style.
    StyleConstants.setFontFamily(def, "SansSerif");
    Style s = doc.addStyle("italic", regular);
    StyleConstants.setItalic(s, true);
    s = doc.addStyle("bold", regular);
    StyleConstants.setBold(s, true);
    s = doc.addStyle("underline", def);
    StyleConstants.setUnderline(s, true);
    s = doc.addStyle("small", regular);
    StyleConstants.setFontSize(s, 10);
    s = doc.addStyle("large", regular);
    StyleConstants.setFontSize(s, 16);
  }

  public BaseData getBaseData() {
    return Data;
  }
  public AboutBox getAboutBox() {
    return new AboutOutliersBox();
  }
  public BaseGlobal getBaseGlobal() {
    // This model supplies no BaseGlobal; callers receive null.
    return null;
  }

  /**
   * Loads saved settings: Data under the root name extended by this class name, this class's own
   * values through Universal.MapValue with the current values passed in, and the special panel
   * under the extended name.
   */
  public void SetDefaultMap(String RootName, TreeMap<String, String> DefaultMap) throws Exception {
    Data.SetDefaultMap(RootName + getClassName(), DefaultMap);
    super.SetDefaultMap(RootName, DefaultMap);
    _FilterType = Universal.MapValue(DefaultMap, RootName , getClassName(),s_FilterType,  _FilterType);
    _jSplitPane1 = Universal.MapValue(DefaultMap, RootName, getClassName(),s_jSplitPane1, _jSplitPane1);
    _jSplitPane2 = Universal.MapValue(DefaultMap, RootName, getClassName(),s_jSplitPane2, _jSplitPane2);
    jPanelOutliersGlobalSpecial.SetDefaultMap(RootName + getClassName(), DefaultMap);
    _GroupingColumnWidth = Universal.MapValue(DefaultMap, RootName, getClassName(),s_GroupingColumnWidth, _GroupingColumnWidth);
  }

  /**
   * Pushes the stored settings into the widgets; setUpFields is the reverse, so the two must cover
   * the same fields.
   */
  public void setInFields() throws Exception {
    Data.setInFields();
    super.setInFields();
    jComboBoxFilter.setSelectedIndex(_FilterType);
    jSplitPane1.setDividerLocation(_jSplitPane1);
    jSplitPane2.setDividerLocation(_jSplitPane2);
    jPanelOutliersGlobalSpecial.setInFields();
  }//setInFields

  /**
   * Reads widget state back into the stored fields before they are saved.
   */
  public void setUpFields() throws Exception {
    Data.setUpFields();
    super.setUpFields();
    _FilterType   = jComboBoxFilter.getSelectedIndex();
    _jSplitPane1  = jSplitPane1.getDividerLocation();
    _jSplitPane2  = jSplitPane2.getDividerLocation();
    jPanelOutliersGlobalSpecial.setUpFields();
    // The width is read only once the grouping table has been built with its two columns; before
    // that the table has none and getColumn would throw.
    if (jTableGrouping.getColumnCount() == 2) {
      _GroupingColumnWidth = jTableGrouping.getColumnModel().getColumn(_IQGroup).getPreferredWidth();
    }
  }//setUpFields

  /**
   * Writes the state in a fixed sequence that readBinData must mirror: settings, ready flags,
   * sizes, arrays, the log document and the grouping, then Data and the special panel. A new field
   * has to go at the same position in both methods.
   */
  public void writeBinData(ObjectOutputStream os) throws Exception {
    super.writeBinData(os);

    os.writeObject(new Integer(_FilterType));
    os.writeObject(new Integer(_jSplitPane1));
    os.writeObject(new Integer(_jSplitPane2));
    os.writeObject(new Integer(_GroupingColumnWidth));

    os.writeObject(new Boolean(ReadyToPaintRes));
    os.writeObject(new Boolean(isDataReady));
    os.writeObject(new Boolean(isInitialized));

    os.writeObject(new Integer(NIteration));
    os.writeObject(new Integer(NRow));
    os.writeObject(new Integer(NCol));
    os.writeObject(new Integer(Levels));

    os.writeObject(OutliersList);
    // The whole styled log document is serialized, so log text and styles are restored together.
    os.writeObject(TextPaneLog);
    os.writeObject(isIterationFinished);
    os.writeObject(TotalMissCurr);
    os.writeObject(Flags);
    os.writeObject(IndexLevels);
    os.writeObject(CI);
    os.writeObject(DefaultCI);
    os.writeObject(Samples);
    os.writeObject(RowIndex);
    os.writeObject(IndexGroups);
    Data.writeBinData(os);
    jPanelOutliersGlobalSpecial.writeBinData(os);
  }//writeBinData
  /**
   * Reads the sequence written by writeBinData; each cast unboxes the Integer or Boolean written
   * there, so reading out of order fails with ClassCastException.
   */
  public void readBinData(ObjectInputStream is) throws Exception {
    super.readBinData(is);

    _FilterType = (Integer)is.readObject();
    _jSplitPane1 = (Integer)is.readObject();
    _jSplitPane2 = (Integer)is.readObject();
    _GroupingColumnWidth = (Integer)is.readObject();

    ReadyToPaintRes = (Boolean)is.readObject();
    isDataReady = (Boolean)is.readObject();
    isInitialized = (Boolean)is.readObject();

    NIteration = (Integer)is.readObject();
    NRow = (Integer)is.readObject();
    NCol = (Integer)is.readObject();
    Levels= (Integer)is.readObject();

    OutliersList = (ArrayList)is.readObject();
    TextPaneLog = (StyledDocument)is.readObject();
    // The restored document replaces the pane's own, so later log lines go into it.
    jTextPaneLog.setStyledDocument(TextPaneLog);
    isIterationFinished = (boolean[])is.readObject();
    TotalMissCurr = (double[])is.readObject();
    Flags = (short[][])is.readObject();
    IndexLevels = (double[][])is.readObject();
    CI = (double[])is.readObject();
    DefaultCI = (double[])is.readObject();
    Samples = (String[])is.readObject();
    RowIndex = (int[])is.readObject();
    IndexGroups = (Object[][])is.readObject();
    // read after the state above, so that the value table is built with the restored filter
    Data.readBinData(is);
    jPanelOutliersGlobalSpecial.readBinData(is);
    // With the arrays restored, the special panel is re-seeded with the measurements, and the
    // group tabs and grouping table are rebuilt from the restored CI, IndexLevels, Levels and
    // IndexGroups without rerunning the iteration.
    jPanelOutliersGlobalSpecial.InitData(Data.getMEasMatrix());
    InitOutliersPanel();
    makeUpGroupingTable();
  }//readBinData

  public void FillInSaveOnExit(ArrayList<Component> cl)
  {
    Data.FillInSaveOnExit(cl);
    super.FillInSaveOnExit(cl);
  }
  /**
   * Joins the exit messages of Data and the superclass; the result is null only when both are
   * null.
   */
  public String DoSaveOnExit()
  {
    String res1 = Data.DoSaveOnExit();
    String res2 = super.DoSaveOnExit();
    if (res2 != null)
      if (res1 == null) {res1 = res2;} else {res1 += res2;}
    return res1;
  }
  // Set up menu and toolbar
  public void FillInMenuFile  (JMenu   jM) {
    Data.FillInMenuFile(jM);
    super.FillInMenuFile(jM);
  }//FillInMenuFile
  public void FillInMenuSave  (JMenu   jM) {
    Data.FillInMenuSave(jM);
    super.FillInMenuSave(jM);
  }//FillInMenuSave
  public void FillInMenuLoad  (JMenu   jM) {
    Data.FillInMenuLoad(jM);
    super.FillInMenuLoad(jM);
  }//FillInMenuLoad
  public void FillInMenuRun   (JMenu   jM) {
    Data.FillInMenuRun(jM);
    // The separator appears only when Data added items before it.
    if (jM.getItemCount() > 0) jM.addSeparator();
    super.FillInMenuRun(jM);
    jM.add(jMenuItemInitOutliers);
    jM.add(jMenuItemRunOutliers);
    jM.add(jMenuItemStepOutliers);
    jM.add(jMenuItemStopOutliers);
  }//FillInMenuRun
  public void FillInMenuOptions(JMenu jM) {
    Data.FillInMenuOptions(jM);
    super.FillInMenuOptions(jM);
  }//FillInMenuOptions
    public void FillInBatchMenuOptions(JMenu jM) {
    Data.FillInBatchMenuOptions(jM);
    super.FillInBatchMenuOptions(jM);
  }//FillInBatchMenuOptions
  public void FillInMenuHelp  (JMenu   jM) {
    Data.FillInMenuHelp(jM);
    super.FillInMenuHelp(jM);
  }//FillInMenuHelp
  public void FillInToolBar (JToolBar jT) {
    Data.FillInToolBar(jT);
    super.FillInToolBar(jT);
    // The separator appears only when Data or the superclass placed buttons first.
    if (jT.getComponentCount() > 0) jT.addSeparator();
    jT.add(jButtonInitOutliers);
    jT.add(jButtonRunOutliers);
    jT.add(jButtonStepOutliers);
    jT.add(jButtonStopOutliers);
  }//FillInToolBar
  public void FillInBatchToolBar(JToolBar jT) {
    Data.FillInBatchToolBar(jT);
    super.FillInBatchToolBar(jT);
  }
  /**
   * The process label fills the centre of the status bar and shows the timing or failure of the
   * last worker thread.
   */
  public void FillInStatusBar(JPanel jP) {
    Data.FillInStatusBar(jP);
    super.FillInStatusBar(jP);
    jP.add(processLabel, BorderLayout.CENTER);
  }
  /**
   * Enables actions from the frame's running state and the ready flags: Init needs isDataReady,
   * Run and Step need isInitialized, Stop works only while running, and the grouping table and its
   * buttons are locked during a run so CI cannot change under a thread.
   */
  public void setControlEnabled() {
    if ((Data != null) && Data.isDataReady) Data.setControlEnabled();
    super.setControlEnabled();
    if (jPanelOutliersGlobalSpecial != null) jPanelOutliersGlobalSpecial.setControlEnabled();
    // The top-level ancestor must be a MainFrame, or this cast fails.
    boolean Running = ((MainFrame)this.getTopLevelAncestor()).getRunning();
    jMenuItemRunOutliers.setEnabled(!Running && isInitialized);
    jButtonRunOutliers.setEnabled(!Running && isInitialized);
    jMenuItemStepOutliers.setEnabled(!Running && isInitialized);
    jButtonStepOutliers.setEnabled(!Running && isInitialized);
    jMenuItemInitOutliers.setEnabled(!Running && isDataReady);
    jButtonInitOutliers.setEnabled(!Running && isDataReady);
    jMenuItemStopOutliers.setEnabled(Running);
    jButtonStopOutliers.setEnabled(Running);
    jTableGrouping.setEnabled(!Running);
    jButtonToSingleLevel.setEnabled(!Running);
    jButtonAllToExclude.setEnabled(!Running);
    jButtonRestoreDefaults.setEnabled(!Running);
  }
  /**
   * Sizes the state from the loaded table, seeds CI and DefaultCI with the table's column indexes
   * and builds IndexGroups, then marks data ready and starts InitOutliers, so an Init runs
   * automatically after every open.
   */
  public void openData() {
    super.openData();
    NRow = Data.getMETable().getRowsCount();
    NCol = Data.getMETable().getColumnsCount();
    // A new short array holds zeros, so every cell points at column 0 until InitOutliers sets the
    // real flags.
    Flags = new short[NRow][NCol];
    RowIndex = new int[NRow];
    // Identity mapping until a row filter is applied.
    for (int i = 0; i < NRow; i++) RowIndex[i] = i;
    Samples = Data.getMETable().getColumnsNames(null);
    CI = Data.getMETable().getColumnsIndexes(null);
    DefaultCI = new double[CI.length];
    // One extra row for the header; for 3 samples this is a 4 by 2 array.
    IndexGroups = new Object[Samples.length+1][2];
    IndexGroups[0][0] = "Sample";
    IndexGroups[0][1] = "Group";
    for (int i = 0; i < CI.length; i++) {
      IndexGroups[i+1][0] = Samples[i];
      // Group numbers are stored as Integer because the table's column class, the spinner and
      // InitOutliers all work with Integer.
      IndexGroups[i+1][1] = new Integer((int)(CI[i]));
      DefaultCI[i] = CI[i];
    }

    // The table model is replaced on the event thread, and the wait puts the table in place before
    // data is marked ready; exceptions from the wait are ignored.
    try {
      if (SwingUtilities.isEventDispatchThread()) {
        makeUpGroupingTable();
      }
      else {SwingUtilities.invokeAndWait(new Runnable() {public void run() {makeUpGroupingTable();}});}
    }
    catch(Exception ex) {}
    isDataReady = true;
    new InitOutliers().start();
  }//openData
  /**
   * Drops all per-data state and empties the tabs, the log and the special panel; Flags and CI
   * become null, so table callbacks such as CellColor must not run until data is opened again.
   */
  public void closeData() {
    super.closeData();
    OutliersList = new ArrayList<double[]>();
    isIterationFinished = null;
    TotalMissCurr = null;
    Flags = null;
    NRow = 0;
    IndexLevels = null;
    CI = null;
    DefaultCI = null;
    Samples = null;
    RowIndex = null;
    // Removing Existed Tabs
    for(int i = 0; i < jTabbedPane1.getComponentCount(); i++) {
      // Every tab and each child placed in it must be a JPanel, or this cast fails.
      JPanel TabbedPane = (JPanel)jTabbedPane1.getComponent(i);
      for(int j = 0; j < TabbedPane.getComponentCount(); j++) {
        JPanel now = (JPanel)(TabbedPane.getComponent(j));
        now.removeAll();
      }//for
      TabbedPane.removeAll();
    }//for
    jTabbedPane1.removeAll();
    // selectAll followed by cut empties the log document; cut also places the old text on the
    // clipboard.
    jTextPaneLog.selectAll();
    jTextPaneLog.cut();
    jPanelOutliersGlobalSpecial.nullData();
  }//closeData
  public void destroyFrame() {
    super.destroyFrame();
  }

  protected String getDataFileName() {
    return Data.getLoadFileName(false);
  }
  /**
   * Writes the analysis as text through Data.writeDT, passing the outlier list and the current
   * group numbers.
   */
  protected void SaveAnalysis(String FName) throws Exception {
    File fout = new File(FName);
    BufferedWriter bw  = new BufferedWriter(new FileWriter(fout));
    Data.writeDT(bw,OutliersList,CI);
    bw.close();
  }

  // Model Specific Methods
  private void makeUpGroupingTable() {
    // Rebuilds the grouping table over IndexGroups; openData and readBinData call it after
    // IndexGroups has been replaced.
    jPanel6.removeAll();
    jPanel6.add(jScrollPane1,   BorderLayout.CENTER);
    // The model reads and writes IndexGroups directly, so the buttons below can change the array
    // and only need updateUI to show it.
    jTableGrouping.setModel(new AbstractTableModel() {
      public int getColumnCount() {return IndexGroups[0].length;}
      public int getRowCount() {return IndexGroups.length - 1;}
      public String getColumnName(int column){return String.valueOf(IndexGroups[0][column]);}
      public Object getValueAt(int row, int column) {return IndexGroups[row + 1][column];}
      // The column class is taken from the first data row, so the group column renders and edits
      // as Integer.
      public Class getColumnClass(int columnIndex) {return getValueAt(0,columnIndex).getClass();}
      // Only the group number is editable; sample names are fixed.
      public boolean isCellEditable(int row,int column) {return (column == _IQGroup);}
      // Writing a cell fires an update, which reaches jTableModel_changeAdapter and so invalidates
      // the initialization.
      public void setValueAt(Object value,int row,int column) {
        IndexGroups[row+1][column] = value;
        this.fireTableCellUpdated(row,column);
      }//setValueAt
    });

    TableColumn Column = jTableGrouping.getColumnModel().getColumn(_IQGroup);
    // The spinner editor keeps group numbers at -1 or above.
    Column.setCellEditor(new JSpinnerEditor((_IQGroup)));
    Column.setMinWidth(0); Column.setMaxWidth(Short.MAX_VALUE);
    Column.setPreferredWidth(_GroupingColumnWidth);
    // A new listener is attached to each new model, since the model is replaced on every rebuild.
    jTableGrouping.getModel().addTableModelListener(new jTableModel_changeAdapter(this));
    jTableGrouping.updateUI();
  }
  /**
   * Forwards any grouping table change to IndexesChanged.
   */
  class jTableModel_changeAdapter implements TableModelListener {
    OutliersGlobal adaptee;
    jTableModel_changeAdapter(OutliersGlobal adaptee) {this.adaptee = adaptee;}
    public void tableChanged(TableModelEvent e) {adaptee.IndexesChanged();}
  }
  /**
   * Puts each sample back into the group read in openData; e.g. DefaultCI {1,1,2} restores groups
   * 1, 1, 2.
   */
  void jButtonRestoreDefaults_actionPerformed(ActionEvent e) {
    for (int i = 0; i < CI.length; i++) {
      IndexGroups[i+1][_IQGroup] = new Integer(((int)DefaultCI[i]));
    }
    // These loops write IndexGroups without firing model events, so updateUI and an explicit
    // IndexesChanged call stand in for them.
    jTableGrouping.updateUI();
    IndexesChanged();
  }
  /**
   * Group 0 for every sample, so all columns fall into a single level.
   */
  void jButtonToSingleLevel_actionPerformed(ActionEvent e) {
    for (int i = 0; i < CI.length; i++) {
      IndexGroups[i+1][_IQGroup] = new Integer(0);
    }
    jTableGrouping.updateUI();
    IndexesChanged();
  }
  /**
   * Group -1 for every sample; -1 is the value the run methods skip, so no group is processed.
   */
  void jButtonAllToExclude_actionPerformed(ActionEvent e) {
    for (int i = 0; i < CI.length; i++) {
      IndexGroups[i+1][_IQGroup] = new Integer(-1);
    }
    jTableGrouping.updateUI();
    IndexesChanged();
  }
  /**
   * Any grouping change invalidates the run: Run and Step stay disabled until Init reads the new
   * groups into CI.
   */
  private void IndexesChanged() {
    isInitialized = false;
    ReadyToPaintRes = false;
    ((AppMainFrame)this.getTopLevelAncestor()).setControl();
    Data.repaint();
  }

  /**
   * Table editor that shows a spinner for the group column.
   */
  class JSpinnerEditor extends AbstractCellEditor implements TableCellEditor,ActionListener {
    int ColumnNumber;
    /**
     * Minimum -1 (excluded), no maximum, step 1; values are Integer, matching what InitOutliers
     * casts to.
     */
    SpinnerNumberModel snm = new SpinnerNumberModel(new Integer(0),new Integer(-1),null,new Integer(1));
    JSpinner jSpinner = new JSpinner(snm);

    public JSpinnerEditor(int ColumnNumber) {
      this.ColumnNumber = ColumnNumber;
    }
    public void actionPerformed(ActionEvent e) {}
    public Object getCellEditorValue() {
      return jSpinner.getValue();
    }
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,int row,int column) {
      // Starts from the stored value; the row is shifted by one to skip the header row of
      // IndexGroups.
      jSpinner.setValue(IndexGroups[row + 1][ColumnNumber]);
      return jSpinner;
    }
  }

  /**
   * Background thread for Run: marks the frame as running for the duration and times the run in
   * the status label. On success it sets isInitialized and ReadyToPaintRes; on any exception it
   * only shows a failure text, and setRunning(false) is reached either way.
   */
  class RunOutliers extends Thread {
    public void run() {
      try {
        ((AppMainFrame)(OutliersGlobal.this.getTopLevelAncestor())).setRunning(true,true,false);
        processLabel.setText("Run Outliers: ");
        Date start = new Date();
        RunOutliers();
        Date stop = new Date();
        processLabel.setText("Run Outliers: "+String.valueOf((double)(stop.getTime()-start.getTime())/(double)1000)+" s");
        isInitialized   = true;
        ReadyToPaintRes = true;
      }//try
      catch(Exception e) {
        processLabel.setText("Processing failed");
      }//catch
      ((AppMainFrame)(OutliersGlobal.this.getTopLevelAncestor())).setRunning(false,true,false);
    }//run
  }//RunOutliers
  void jMenuItemRunOutliers_actionPerformed(ActionEvent e) {
    (new RunOutliers()).start();
  }
  void jButtonRunOutliers_actionPerformed(ActionEvent e) {
    (new RunOutliers()).start();
  }
  /**
   * Repeats filter passes over the groups until every non-excluded group has had a pass with no
   * eliminations, Stop is pressed, or NIteration reaches _MaxIters. It then recomputes and redraws
   * each group's histogram in its tab. SaveCI holds the real group numbers so CI can be masked per
   * group and put back.
   */
  private void RunOutliers() throws Exception {
    double[] SaveCI = new double[NCol];
    for (int i = 0; i < NCol; i++) SaveCI[i] = CI[i];
    while (true) {
      // Becomes false if any level is neither excluded (group -1) nor finished, so true means
      // nothing is left to filter.
      boolean IsOutliersFound = true;
      for (int i = 0; i < Levels; i++) {
        if (((int)CI[(int)IndexLevels[0][i]] != -1) && !isIterationFinished[i]) IsOutliersFound = false;
      }//for i
      if (IsOutliersFound) break;
      // Run a Single Iteration
      TextPaneLog.insertString(TextPaneLog.getLength(),"Iteration "+String.valueOf(++NIteration)+"\n",TextPaneLog.getStyle("underline"));
      for (int j = 0; j < Levels; j++) {
        if (((int)CI[(int)IndexLevels[0][j]] == -1) || isIterationFinished[j]) continue;
        for (int i = 0; i < NCol; i++) {
          // Masks every column outside level j to -1 so the special panel only sees this group's
          // columns; e.g. with CI {1,1,2} and IndexLevels[1] {0,0,1}, level 0 gives CI {1,1,-1}.
          CI[i] = (j == IndexLevels[1][i] ? CI[i] : -1);
        }
        // Looking for Extremals
        double OutliersIteration = jPanelOutliersGlobalSpecial.ApplyFilter(NIteration,Data.getMEasMatrix(),Data.getSEasMatrix(),Flags,CI);
        TotalMissCurr[j] += OutliersIteration;
        // A pass that eliminates nothing finishes this group; later passes skip it.
        isIterationFinished[j] = (OutliersIteration == 0);
        for (int i = 0; i < NCol; i++) {
          // Columns of level j keep their current CI value and all others get their saved value
          // back, undoing the mask.
          CI[i] = (j == IndexLevels[1][i] ? CI[i] : SaveCI[i]);
        }
        // The group label is read after the restore, from the column named by IndexLevels[0][j].
        TextPaneLog.insertString(TextPaneLog.getLength(),"\tEliminated in group "+String.valueOf((int)CI[(int)IndexLevels[0][j]])+": "+String.valueOf(OutliersIteration)+" (Total: "+String.valueOf(TotalMissCurr[j])+")\n",TextPaneLog.getStyle("italic"));
      }//for j
      // Stop is honoured only between full passes, and the flag is cleared so the next run does
      // not stop at once.
      if (isStopped) {isStopped = false; break;}
      // The limit compares the cumulative NIteration, so after Steps or an earlier Run fewer
      // passes remain.
      if (NIteration >= jPanelOutliersGlobalSpecial._MaxIters) break;
    }//while
    for (int i = 0; i < NCol; i++) CI[i] = SaveCI[i];
    // Second phase: each non-excluded group is recomputed with Apply under the same mask and its
    // histogram redrawn in the tab titled after its group number.
    for (int j = 0; j < Levels; j++) {
      if ((int)CI[(int)IndexLevels[0][j]] == -1) continue;
        for (int i = 0; i < NCol; i++) {
          CI[i] = (j == IndexLevels[1][i] ? CI[i] : -1);
        }
        // Looking for Extremals
        jPanelOutliersGlobalSpecial.Apply(Data.getMEasMatrix(),Data.getSEasMatrix(),Flags,CI);
        // The title must match the one given in InitOutliersPanel; if no tab has it, indexOfTab
        // returns -1, getComponent throws and the thread reports a failure.
        JPanel TabbedPane = (JPanel)jTabbedPane1.getComponent(jTabbedPane1.indexOfTab("Group "+String.valueOf((int)CI[(int)IndexLevels[0][j]])));
        jPanelOutliersGlobalSpecial.SignalHistogram(TabbedPane,CI);
        for (int i = 0; i < NCol; i++) {
          CI[i] = (j == IndexLevels[1][i] ? CI[i] : SaveCI[i]);
        }
    }//for j
    // Leaves CI equal to the saved group numbers.
    for (int i = 0; i < NCol; i++) CI[i] = SaveCI[i];
  }

  /**
   * Same wrapper as the Run thread, for a single pass.
   */
  class StepOutliers extends Thread {
    public void run() {
      try {
        ((AppMainFrame)(OutliersGlobal.this.getTopLevelAncestor())).setRunning(true,true,false);
        processLabel.setText("Step Outliers: ");
        Date start = new Date();
        StepOutliers();
        Date stop = new Date();
        processLabel.setText("Step Outliers: "+String.valueOf((double)(stop.getTime()-start.getTime())/(double)1000)+" s");
        isInitialized   = true;
        ReadyToPaintRes = true;
      }//try
      catch(Exception e) {
        processLabel.setText("Processing failed");
      }//catch
      ((AppMainFrame)(OutliersGlobal.this.getTopLevelAncestor())).setRunning(false,true,false);
    }//run
  }//StepOutliers
  void jMenuItemStepOutliers_actionPerformed(ActionEvent e) {
    (new StepOutliers()).start();
  }
  void jButtonStepOutliers_actionPerformed(ActionEvent e) {
    (new StepOutliers()).start();
  }
  /**
   * Runs exactly one filter pass over the unfinished, non-excluded groups and redraws each
   * processed group's histogram right after its filter, instead of in a second phase.
   */
  private void StepOutliers() throws Exception {
    // Run a Single Iteration
    boolean IsOutliersFound = true;
    // Unlike RunOutliers, this check looks only at isIterationFinished.
    for (int i = 0; i < Levels; i++) {
      if (!isIterationFinished[i]) IsOutliersFound = false;
    }//for i
    // When every level is finished, nothing is logged and NIteration does not advance.
    if (IsOutliersFound) return;
    TextPaneLog.insertString(TextPaneLog.getLength(),"Iteration "+String.valueOf(++NIteration)+"\n",TextPaneLog.getStyle("underline"));
    double[] SaveCI = new double[NCol];
    for (int i = 0; i < NCol; i++) SaveCI[i] = CI[i];
    for (int j = 0; j < Levels; j++) {
      if (((int)CI[(int)IndexLevels[0][j]] == -1) || isIterationFinished[j]) continue;
      for (int i = 0; i < NCol; i++) {
        CI[i] = (j == IndexLevels[1][i] ? CI[i] : -1);
      }
      // Looking for Extremals
      double OutliersIteration = jPanelOutliersGlobalSpecial.ApplyFilter(NIteration,Data.getMEasMatrix(),Data.getSEasMatrix(),Flags,CI);
      TotalMissCurr[j] += OutliersIteration;
      isIterationFinished[j] = (OutliersIteration == 0);
      TextPaneLog.insertString(TextPaneLog.getLength(),"\tEliminated in group "+String.valueOf((int)CI[(int)IndexLevels[0][j]])+": "+String.valueOf(OutliersIteration)+" (Total: "+String.valueOf(TotalMissCurr[j])+")\n",TextPaneLog.getStyle("italic"));
      JPanel TabbedPane = (JPanel)jTabbedPane1.getComponent(jTabbedPane1.indexOfTab("Group "+String.valueOf((int)CI[(int)IndexLevels[0][j]])));
      jPanelOutliersGlobalSpecial.SignalHistogram(TabbedPane,CI);
      for (int i = 0; i < NCol; i++) {
        CI[i] = (j == IndexLevels[1][i] ? CI[i] : SaveCI[i]);
      }
    }//for j
    for (int i = 0; i < NCol; i++) CI[i] = SaveCI[i];
  }//StepOutliers

  /**
   * Wrapper thread for Init; unlike Run and Step it leaves ReadyToPaintRes false, since no filter
   * pass has produced results yet.
   */
  class InitOutliers extends Thread {
    public void run() {
      try {
        ((AppMainFrame)(OutliersGlobal.this.getTopLevelAncestor())).setRunning(true,true,false);
        processLabel.setText("Init Outliers: ");
        Date start = new Date();
        InitOutliers();
        Date stop = new Date();
        processLabel.setText("Init Outliers: "+String.valueOf((double)(stop.getTime()-start.getTime())/(double)1000)+" s");
        isInitialized = true;
        ReadyToPaintRes = false;
      }//try
      catch(Exception e) {
        processLabel.setText("Processing failed");
      }//catch
      ((AppMainFrame)(OutliersGlobal.this.getTopLevelAncestor())).setRunning(false,true,false);
    }//run
  }//InitOutliers
  void jMenuItemInitOutliers_actionPerformed(ActionEvent e) {
    (new InitOutliers()).start();
  }
  void jButtonInitOutliers_actionPerformed(ActionEvent e) {
    (new InitOutliers()).start();
  }
  /**
   * Resets the filtering state from the current grouping: CI from the table, the levels, Flags,
   * counters and totals. It then rebuilds the log and group tabs on the event thread.
   */
  private void InitOutliers() throws Exception {    
    for (int i = 0; i < CI.length; i++) {
      // Each cell must hold an Integer, as the table and spinner store it.
      CI[i] = ((Integer)IndexGroups[i+1][_IQGroup]).intValue();
    }
    // IndexLevels and Levels derive from the edited CI, so the grouping at Init time defines the
    // groups for later runs.
    IndexLevels = Universal.getIndexLevels(CI);
    Levels = 0;
    // Counts the entries of IndexLevels[0] that are non-negative.
    for (int i = 0; i < NCol; i++) {
      if ( IndexLevels[0][i] >= 0) Levels++;
    }
    for (int i = 0; i < NRow; i++) {
      for (int j = 0; j < NCol; j++) {
        // A cell keeps its own column index only if both its measurement and its SE are numbers;
        // e.g. Meas[5][2] = NaN makes Flags[5][2] = _BadData.
        Flags[i][j] = (!Double.isNaN(Data.getMEasMatrix()[i][j]) && !Double.isNaN(Data.getSEasMatrix()[i][j]) ? (short)(j) : _BadData);
      }
    }
    // Counters and per-level arrays are recreated at the new Levels size, so earlier eliminations
    // are forgotten.
    NIteration = 0;
    OutliersList.clear();
    TotalMissCurr = new double[Levels];
    isIterationFinished = new boolean[Levels];
    Arrays.fill(TotalMissCurr,0.0);
    Arrays.fill(isIterationFinished,false);
    jPanelOutliersGlobalSpecial.InitData(Data.getMEasMatrix());
    // The log and the tabs are rebuilt on the event thread
    SwingUtilities.invokeAndWait(new Runnable() {public void run() {
      jTextPaneLog.selectAll();
      jTextPaneLog.cut();
      // Removing Existed Tabs
      jTabbedPane1.removeAll();

      // A Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait rethrows
      // them to this thread inside an InvocationTargetException, and the thread reports failure.
      try {InitOutliersPanel();} catch(Exception ex) {throw new RuntimeException(ex);}
    }});
  }//InitOutliers

  /**
   * Creates one tab per non-excluded level, in level order, after computing that group with Apply
   * under the same per-group mask of CI. A final empty Results tab follows, which the row chart
   * fills.
   */
  private void InitOutliersPanel() throws Exception {
    // Cleared again here because readBinData calls this without InitOutliers.
    jTabbedPane1.removeAll();

    double[] SaveCI = new double[NCol];
    for (int i = 0; i < NCol; i++) SaveCI[i] = CI[i];
    for (int j = 0; j < Levels; j++) {
      if ((int)CI[(int)IndexLevels[0][j]] == -1) continue;
        for (int i = 0; i < NCol; i++) {
          CI[i] = (j == IndexLevels[1][i] ? CI[i] : -1);
        }
        // Looking for Extremals
        jPanelOutliersGlobalSpecial.Apply(Data.getMEasMatrix(),Data.getSEasMatrix(),Flags,CI);
        JPanel ThisTabbedPane = new JPanel(new BorderLayout());
        jPanelOutliersGlobalSpecial.SignalHistogram(ThisTabbedPane,CI);
        // Tab titles are "Group " plus the group number; RunOutliers and StepOutliers find tabs by
        // this exact text.
        jTabbedPane1.add(ThisTabbedPane,"Group "+String.valueOf((int)CI[(int)IndexLevels[0][j]]));
        for (int i = 0; i < NCol; i++) {
          CI[i] = (j == IndexLevels[1][i] ? CI[i] : SaveCI[i]);
        }
    }//for j
    // Added last, so SignalHistogram below finds it as the last component.
    jTabbedPane1.add(new JPanel(new BorderLayout()),"Results");
  }
  
  /**
   * Only sets the flag; RunOutliers reads it after its current pass.
   */
  void jMenuItemStopOutliers_actionPerformed(ActionEvent e) {
    isStopped = true;
  }
  void jButtonStopOutliers_actionPerformed(ActionEvent e) {
    isStopped = true;
  }
  /**
   * Fills paint data for data row i. For each column j a negative flag sets newCI[j] = -1 so the
   * column is left out; otherwise newCI[j] takes CI[j] and Exprs[j] gets the value from the
   * flagged column and the square of its SE. E.g. Flags[i][3] = 3, Meas 2.0, SE 0.5 gives Exprs[3]
   * = {2.0, 0.25}.
   */
  public void prepareData(double[][] Exprs,short[][] Flags,double[][] Meas,double[][] SE,double[] newCI,int i,double[] CI) {
    int ncol = newCI.length;
    // Preparing the data for paint
    short Flag;
    for (int j = 0; j < ncol; j++) {
      Flag = Flags[i][j];
      if (Flag < 0) {
        newCI[j] = -1;
        continue;
      }
      newCI[j] = CI[j];
      Exprs[j][0] = Meas[i][(int)Flag];
      Exprs[j][1] = SE[i][(int)Flag] * SE[i][(int)Flag];
    }
  }
  // Specific functions of this Analysis Block
  void jComboBoxFilter_actionPerformed(ActionEvent e) {
    // Only stores the choice; it takes effect the next time ApplyFilterOnRows runs.
    _FilterType = jComboBoxFilter.getSelectedIndex();
  }
  /**
   * Marks in n which of the NRow data rows pass the selected filter and writes the passing row
   * numbers, in order, to the front of RowIndex; entries past the last passing row keep old
   * values, and n needs at least NRow entries. With a filter index outside 0 to 4, n[i] is left as
   * given.
   */
  public void ApplyFilterOnRows(boolean[] n) {
    int counter = 0;
    for (int i = 0; i < NRow; i++) {
      if (_FilterType == 0) {
        n[i] = true;
      }
      else if (_FilterType == 1) {
        n[i] = false;
        for (int j = 0; j < NCol; j++) {
          if ((Flags[i][j] == _OutlierUp)||(Flags[i][j] == _OutlierDown)) {
            n[i] = true;
            break;
          }
        }
      }
      else if (_FilterType == 2) {
        n[i] = false;
        for (int j = 0; j < NCol; j++) {
          if (Flags[i][j] == _OutlierUp) {
            n[i] = true;
            break;
          }
        }
      }
      else if (_FilterType == 3) {
        n[i] = false;
        for (int j = 0; j < NCol; j++) {
          if (Flags[i][j] == _OutlierDown) {
            n[i] = true;
            break;
          }
        }
      }
      else if (_FilterType == 4) {
        n[i] = true;
        for (int j = 0; j < NCol; j++) {
          if ((Flags[i][j] == _OutlierUp)||(Flags[i][j] == _OutlierDown)) {
            n[i] = false;
            break;
          }
        }
      }//else if
      // E.g. with filter 2 and up-outliers only in rows 1 and 4, RowIndex starts 1, 4.
      if (n[i]) RowIndex[counter++] = i;
    }//for i
  }//ApplyFilterOnRows

  /**
   * Only table row 1 has a value: the group number of sample col/2, since each sample takes two
   * table columns; e.g. columns 4 and 5 both show CI[2].
   */
  public Object CellValue(int row, int col) {
    return (row == 1 ? new Integer((int)(CI[col/2])) : null);
  }
  /**
   * Colour of a displayed cell: the row goes through RowIndex, the column indexes Flags directly,
   * and cells without a code use the caller's UpColor.
   */
  public Color CellColor(int row,int col,Color UpColor) {
    int i = RowIndex[row];
    if      (Flags[i][col] == _OutlierDown) return Color.green;
    else if (Flags[i][col] == _OutlierUp) return Color.red;
    else if (Flags[i][col] == _SingleWide) return Color.gray;
    else if (Flags[i][col] == _BadData) return Color.lightGray;
    else return UpColor;
  }
  /**
   * Text code of a flag, indexed by data row directly without RowIndex: -1 down, 1 up, -50 single
   * wide, -100 bad data, empty otherwise.
   */
  public String CellColour(int row,int col) {
    if      (Flags[(row)][(col)] == _OutlierDown) return "-1";
    else if (Flags[(row)][(col)]  == _OutlierUp) return "1";
    else if (Flags[(row)][(col)]  == _SingleWide) return "-50";
    else if (Flags[(row)][(col)]  == _BadData) return "-100";
    else return "";
  }
  /**
   * Shows the chart for a clicked table row; rows 0 and 1 are not data rows, and rows from 2 on
   * map through RowIndex, so the rows must have been filtered first.
   */
  public void RowSelected(int idx) {
    if (idx < 2) return;
    idx = RowIndex[(idx-2)];
    int lena = 0;
    // Number of non-excluded levels, which is the number of x positions on the chart.
    for (int i = 0; i < Levels; i++) {
      if ((int)CI[(int)IndexLevels[0][i]] != -1) lena++;
    }
    double[] Xval = new double[lena];
    double[] ZXval = new double[lena];
    double[][] Val = new double[lena][];
    double[][] SE = new double[lena][];
    double[][] Flag = new double[lena][];
    int k = 0;
    for (int i = 0; i < Levels; i++) {
      if ((int)CI[(int)IndexLevels[0][i]] != -1) {
        // The x position of each level is its group number.
        Xval[k++] = CI[(int)IndexLevels[0][i]];
      }
    }
    k = 0;
    // Collect needed Information
    for (int j = 0; j < Levels; j++) {
      if ((int)CI[(int)IndexLevels[0][j]] == -1) continue;
      int lenb = 0;
      for (int i = 0; i < NCol; i++) {
        // Columns of level j, taken in column order.
        if (j == IndexLevels[1][i]) lenb++;
      }
      Val[k]  = new double[lenb];
      SE[k]   = new double[lenb];
      Flag[k] = new double[lenb];
      int l = 0;
      for (int i = 0; i < NCol; i++) {
        if (j == IndexLevels[1][i]) {
          Val[k][l]  = Data.getMEasMatrix()[idx][i];
          SE[k][l]   = Data.getSEasMatrix()[idx][i];
          Flag[k][l] = (double)Flags[idx][i];
          l++;
        }
      }
      ZXval[k] = 0;
      int sz = 0;
      // Mean of the cells still in play, those with a column index or _SingleWide; e.g. values 1,
      // 2, 9 flagged 0, 1, _OutlierUp average to 1.5. If none qualify the mean is NaN and no mean
      // point is drawn.
      for (int i = 0; i < Val[k].length; i++) {
        if (Flag[k][i] >=0 ) {ZXval[k] += Val[k][i]; sz++;}
        if (Flag[k][i] == _SingleWide) {ZXval[k] += Val[k][i]; sz++;}
      }
      if (sz > 0) ZXval[k] /= ((double)(sz));
      else ZXval[k]=Double.NaN;
      k++;
    }//for j
    // The row's name becomes the chart title.
    SignalHistogram(Xval,ZXval,Val,SE,Flag,String.valueOf(Data.getMETable().getRowName(idx)));
  }//RowSelected
  /**
   * Builds an XY chart of one row: one series per usable cell, drawn as a marker with an SE bar,
   * plus one point per group for the mean, coloured by flag, and shows it in the last tab.
   */
  private void SignalHistogram(double[] xval,double[] ZXval,double[][] exprs,double[][] SE,double[][] Flag,String tit) {
    int[] I;
    I = new int[xval.length];
    XYSeriesCollection xyCollection = new XYSeriesCollection();
    Universal.index_Array(xval,I,xval.length);
    ArrayList<Integer> SerieProp = new ArrayList<Integer>();
    for (int i = 0; i < xval.length; i++) { // by Grouping Factor
      int ip = I[i];
      for (int j = 0; j < exprs[ip].length; j++) { // by Samples
        // _BadData cells get no series.
        if (Flag[ip][j] != _BadData) {
          XYSeries serie = new XYSeries(xyCollection.getSeriesCount());
          // Zero SE gives a single point; otherwise three points at the same x (value - SE, value,
          // value + SE), which the line renderer draws as a vertical bar.
          if (SE[ip][j] == 0) {
            serie.add(xval[ip],exprs[ip][j]);
          }
          else {
            serie.add(xval[ip],exprs[ip][j] - SE[ip][j]);
            serie.add(xval[ip],exprs[ip][j]);
            serie.add(xval[ip],exprs[ip][j] + SE[ip][j]);
          }
          xyCollection.addSeries(serie);
          // SerieProp runs parallel to the series index and keeps each series' flag for colouring.
          SerieProp.add(new Integer((int)Flag[ip][j]));
        }
      } // for j Samples
    }//for i Grouping Factor
    // Generate additionally serie for ZXval (Temp Extremals)
    for (int i = 0; i < xval.length; i++) { // by Grouping Factor
      int ip = I[i];
      if (!Double.isNaN(ZXval[ip])) {
        XYSeries serie = new XYSeries(xyCollection.getSeriesCount());
        serie.add(xval[ip],ZXval[ip]);
        xyCollection.addSeries(serie);
        SerieProp.add(new Integer((int)_TempOut));
      }
    }//for i Grouping Factor
    JFreeChart chart = ChartFactory.createXYLineChart(
        tit,                      // chart title
        "Group",                  // domain axis label
        "Data", // range axis label
        xyCollection,             // data
        PlotOrientation.VERTICAL,
        false,                     // include legend
        true,                     // tooltips
        false                     // urls
    );
    Font newFont=new Font(null,Font.BOLD,14);
    chart.getTitle().setFont(newFont);

    // The renderer resizes each item's shape before drawing: a one-point series gets a 4 by 4
    // square, and a three-point series shows a square only on its middle point, with zero-size
    // shapes at the bar ends.
    StandardXYItemRenderer dmsr = new StandardXYItemRenderer() {
      public void drawItem(Graphics2D g2,
                           XYItemRendererState state,
                           Rectangle2D dataArea,
                           PlotRenderingInfo info,
                           XYPlot plot,
                           ValueAxis domainAxis,
                           ValueAxis rangeAxis,
                           XYDataset dataset,
                           int series,
                           int item,
                           CrosshairState crosshairState,
                           int pass) {
        int xl = dataset.getItemCount(series);
        // This changes the shape object the renderer holds for the series; the cast works because
        // every series is given a Rectangle2D.Double below.
        if (xl == 1) {((Rectangle2D.Double)(this.getItemShape(series,item))).setRect(new Rectangle2D.Double(-2,-2,4,4));}
        else if (xl == 3) {
          if (item == 0) {((Rectangle2D.Double)(this.getItemShape(series,item))).setRect(new Rectangle2D.Double(0,0,0,0));}
          if (item == 1) {((Rectangle2D.Double)(this.getItemShape(series,item))).setRect(new Rectangle2D.Double(-2,-2,4,4));}
          if (item == 2) {((Rectangle2D.Double)(this.getItemShape(series,item))).setRect(new Rectangle2D.Double(0,0,0,0));}
        }
        super.drawItem(g2,state,dataArea,info,plot,domainAxis,rangeAxis,dataset,series,item,crosshairState,pass);
      }//drawItem
    };
    dmsr.setBaseShapesVisible(true);
    dmsr.setShapesFilled(true);
    for (int i = 0; i < xyCollection.getSeriesCount(); i++) {
      int p = SerieProp.get(i).intValue();
      // Black for kept cells, red up, green down, gray single wide, blue for the group mean.
      if (p >= 0)           dmsr.setSeriesPaint(i,Color.black);
      if (p == _OutlierUp ) dmsr.setSeriesPaint(i,Color.red);
      if (p == _OutlierDown )       dmsr.setSeriesPaint(i,Color.green);
      if (p == _SingleWide ) dmsr.setSeriesPaint(i,Color.gray);
      if (p == _TempOut) dmsr.setSeriesPaint(i,Color.blue);
      // A fresh rectangle per series, so resizing one series' shape in drawItem leaves the others
      // alone.
      Rectangle2D shape = new Rectangle2D.Double(-1.0,-1.0,2.0,2.0);
      dmsr.setSeriesShape(i,shape);
    }
    XYPlot plot = (XYPlot)chart.getPlot();
    plot.setRenderer(dmsr);
    // One group: centre the axis on it with half-width 0.5 for x = 0 or |x|/2 otherwise; e.g. x =
    // 4 gives 2 to 6.
    if (xval.length == 1) {
      double XC;
      if (xval[0] == 0) XC = 0.5; else XC = Math.abs(xval[0])/(double)2;
      plot.getDomainAxis().setLowerBound(xval[0]-XC);
      plot.getDomainAxis().setUpperBound(xval[0]+XC);
    }
    if (xval.length > 1) plot.getDomainAxis().setLowerBound(xval[I[0]]-(xval[I[1]]-xval[I[0]])/(double)2);
    if (xval.length > 1) plot.getDomainAxis().setUpperBound(xval[I[xval.length-1]]+(xval[I[xval.length-1]]-xval[I[xval.length-2]])/(double)2);
    ValueAxis XAXIS = plot.getDomainAxis();
    // Integer ticks, since x values are group numbers.
    XAXIS.setStandardTickUnits(NumberAxis.createIntegerTickUnits(Locale.US));
    // The last tab is the Results tab added by InitOutliersPanel; its previous chart is removed
    // before the new one is added.
    JPanel TabbedPane = (JPanel)jTabbedPane1.getComponent(jTabbedPane1.getComponentCount()-1);
    TabbedPane.removeAll();
    ChartPanel HistPanel = new ChartPanel(chart);
    TabbedPane.add(HistPanel, BorderLayout.CENTER);
    HistPanel.updateUI();
  }//SignalHistogram 
}//main class

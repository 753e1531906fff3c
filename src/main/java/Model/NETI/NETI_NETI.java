/*
 * Runs an iterative network-inference fit on the loaded data table and wires it into the
 * application's menus, toolbar, status bar and settings storage. A RunNETI worker thread calls
 * InitNETI once and then StepNETI repeatedly; each step hands the fit to baseFS and the loop stops
 * when x2 reaches the target, the iteration cap is hit, or Stop sets isStopped. While the
 * simulator window is open, the inferred links are scored against the simulated rates as
 * TP/FP/TN/FN counts plus a permutation Z-score of PPV. Cycle mode repeats simulate–infer–score
 * runs, and SaveAnalysis writes either per-link-count statistics or a per-pair listing. Settings
 * move from the property map to fields, from fields to widgets, back from widgets, and to a binary
 * stream in one fixed order.
 */
package Model.NETI;

import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Panels.OptionsDialog;
import Algorithms.Panels.OptionsPanelTable;
import Algorithms.Universal;

import Data.BaseData;

import Main.AppMainFrame;

import Model.BaseGlobal;
import Model.BaseModel;
import Model.NETI.Processor.BaseFS;
import Model.NETI.Processor.ModelTemplate;
import Model.NETI.Processor.UserLinks;

import Simulator.SimMainFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RefineryUtilities;

/**
 * Owns one inference session: the data panel, simulator, fit engine, prior-link editor, template
 * selector and network graph are created here, and every lifecycle call (settings, menus, save and
 * load) is forwarded to them in the sequences below.
 */
public class NETI_NETI extends BaseModel {

  /**
   * Indices into the six-element array returned by CountLinks; _PPV holds TP/(TP+FP) and _Z_PPV
   * holds the permutation Z-score from RandomEdgeAssignement.
   */
  private int _TP = 0, _FP = 1, _TN = 2, _FN = 3,
      _PPV = 4, _Z_PPV=5; // positive predictive value

	// one-sided Student t quantiles used for the confidence bounds, indexed by sample count - 1
	private double [] qt = {6.3100, 2.9200, 2.3500, 2.1300, 2.0200, 1.9400, 1.9000, 1.8600, 1.8300, 1.8100, 
		         1.8000, 1.7800, 1.7700, 1.7600, 1.7500, 1.7500, 1.7400, 1.7300, 1.7300, 1.7300, 
		         1.7200, 1.7200, 1.7100, 1.7100, 1.7100, 1.7100, 1.7000, 1.7000, 1.7000, 1.7000, 
		         1.6900, 1.6800, 1.6800, 1.6800};

  /**
   * Count of StepNETI calls since the last InitNETI, compared against _MaxIterNumber and written
   * to the log.
   */
  private int Iter; 

  /**
   * Latest positive fit value from baseFS (set first by InitNETI), compared with _TargetChi2 to
   * decide whether to keep stepping and logged as x2.
   */
  private double FinalAim;

  /**
   * Accumulators across all runs of a cycle, with one entry per distinct inferred-link count per
   * run; they are null unless the latest worker run was a cycle, and that null test selects the
   * output format in SaveAnalysis.
   */
  private Vector <Double> GlNLinks = null, GlCH = null, GlPPV = null, GlSe = null;
  /**
   * Per-run tables keyed by inferred-link count TP+FP; the four vectors are parallel and share one
   * index per entry.
   */
  private Vector <Double> LcNLinks = null, LcCH = null, LcPPV = null, LcSe = null;

  /**
   * Template indices chosen by AutoModel during a cycle, at most one per run; it stays null
   * outside CycleNETI, so choices are recorded only there.
   */
  private Vector <Integer> BestModels = null;

  /**
   * Row names of the data table, cached in openData and used to label pairs in the per-pair
   * output.
   */
  private String[] NodeNames = null;

  protected ThisDataNETIProc Data = new ThisDataNETIProc(this);

  private ThisSimulatorNETINetwork Simulator = new ThisSimulatorNETINetwork(this);
  private SimMainFrame jFrameSim = new SimMainFrame(Simulator);

  protected BaseFS baseFS = new BaseFS(); 
  protected UserLinks userLinks = new UserLinks(this);
  private ModelTemplate modelTemplate = new ModelTemplate();

  private NETIReversePanelNetwork jPanelNetwork = new NETIReversePanelNetwork(this);

  /**
   * Each s_ string is the property-map key for the default that follows it; the first two also
   * serve as the spinner labels.
   */
  private static String s_MaxIterNumber = "Iters";
  /**
   * Upper bound on Iter; AutoModel temporarily overwrites it as a shrinking cap and restores it
   * afterward.
   */
  private int _MaxIterNumber = 100;
  private static String s_TargetChi2 = "Target";
  /**
   * Fit value at or below which stepping stops.
   */
  private double _TargetChi2 = 1.2;
  private static String s_EdgeDepth = "Edges";
  /**
   * Passed to baseFS.StepNETI on every step; its spinner allows only 0 and 1.
   */
  private int _EdgeDepth = 0;
  private static String s_SimCycles = "Sim Cycles";
  /**
   * Number of simulate-and-infer runs in cycle mode.
   */
  private int _SimCycles = 100;
  private static String s_Permuts = "Permuts";
  /**
   * Number of random edge placements used for the PPV Z-score; the spinner keeps it at 1 or more.
   */
  private int _Permuts = 1000;

  private String s_jCheckBoxUserLinksInAutoModel = "jCheckBoxUserLinksInAutoModel";
  private boolean _jCheckBoxUserLinksInAutoModel = false;
  private String s_jCheckBoxUserLinksInInference = "jCheckBoxUserLinksInInference";
  private boolean _jCheckBoxUserLinksInInference = false;

  private static String s_SplitPaneMain = "SplitPaneMain";
  /**
   * Divider positions in pixels, saved so the layout is restored.
   */
  private int _SplitPaneMain = 310;
  private static String s_SplitPaneLog_Net = "SplitPaneLog_Net";
  private int _SplitPaneLog_Net = 250;


  /**
   * Status-bar label showing the current phase and free memory.
   */
  private JLabel processBar = new JLabel("No Data");

  /**
   * ReadyToInit is set once data is opened and enables Init and Stop; ReadyToContinue is set by
   * InitNETI and enables Step, Run and the fit toggle.
   */
  public boolean ReadyToInit = false;
  public boolean ReadyToContinue = false;
  /**
   * Set from the UI by Stop, polled between steps in Run mode and between runs in cycle mode, and
   * cleared when the worker finishes.
   */
  public boolean isStopped = false;
  /**
   * True for the whole of CycleNETI; it suppresses fit plotting in modifyPlot and addPlot.
   */
  public boolean isCycling = false;
  /**
   * True while AutoModel runs trial fits, so InitNETI neither re-enters AutoModel nor passes user
   * links to baseFS.
   */
  public boolean isAutoModel = false;
  public boolean isFromSimulator = false;

  private ImageIcon EmptyIcon = new ImageIcon(BaseModel.class.getResource("Empty.png"));
  private ImageIcon StopIcon = new ImageIcon(BaseModel.class.getResource("Stop.png"));
  private ImageIcon InitNETIIcon = new ImageIcon(BaseModel.class.getResource("Run3.png"));
  private ImageIcon StepNETIIcon = new ImageIcon(BaseModel.class.getResource("RunStep.png"));
  private ImageIcon RunNETIIcon = new ImageIcon(BaseModel.class.getResource("Run.png"));

  private JMenuItem jMenuItemOptions = new JMenuItem();
  private JMenuItem jMenuItemSimulator = new JMenuItem();
  private JMenuItem jMenuItemStop = new JMenuItem();
  private JButton jButtonStop = new JButton();
  private JMenuItem jMenuItemInitNETI = new JMenuItem();
  private JButton jButtonInitNETI = new JButton();
  private JMenuItem jMenuItemStepNETI = new JMenuItem();
  private JButton jButtonStepNETI = new JButton();
  private JMenuItem jMenuItemRunNETI = new JMenuItem();
  private JButton jButtonRunNETI = new JButton();

  private JPanel jPanelMain = new JPanel();
  private BorderLayout borderLayoutMain = new BorderLayout();
  private JSplitPane jSplitPaneMain = new JSplitPane();
  private JPanel jPanelControl = new JPanel();
  private BorderLayout borderLayoutContol = new BorderLayout();
  private JPanel jPanelLog_Net = new JPanel();
  private BorderLayout borderLayoutLog_Net = new BorderLayout();
  private JSplitPane jSplitPaneLog_Net = new JSplitPane();
  private JPanel jPanelLog = new JPanel();
  private BorderLayout borderLayoutLog = new BorderLayout();
  private JTextArea jTextLog = new JTextArea();
  private JScrollPane jScrollPaneLog = new JScrollPane();

  private JPanel jPanelFit = new JPanel();
  private GridLayout gridLayoutFit = new GridLayout();
  private JTabbedPane jTabbedPaneContol = new JTabbedPane();
  private JPanel jPanelMaxIterNumber = new JPanel();
  private GridLayout gridLayoutMaxIterNumber = new GridLayout();
  private JLabel jLabelMaxIterNumber = new JLabel();
  private SpinnerNumberModel snmMaxIterNumber = 
    new SpinnerNumberModel(new Integer(_MaxIterNumber), new Integer(0), null, new Integer(1));
  private JSpinner jSpinnerMaxIterNumber = new JSpinner(snmMaxIterNumber);
  private JPanel jPanelTargetChi2 = new JPanel();
  private GridLayout gridLayoutTargetChi2 = new GridLayout();
  private JLabel jLabelTargetChi2 = new JLabel();
  private SpinnerNumberModel snmTargetChi2 = 
    new SpinnerNumberModel(new Double(_TargetChi2), new Double(0), null, new Double(0.1));
  private JSpinner jSpinnerTargetChi2 = new JSpinner(snmTargetChi2);
  private JPanel jPanelEdgeDepth = new JPanel();
  private GridLayout gridLayoutEdgeDepth = new GridLayout();
  private JLabel jLabelEdgeDepth = new JLabel();
  private SpinnerNumberModel snmEdgeDepth = 
    new SpinnerNumberModel(new Integer(_EdgeDepth), new Integer(0), new Integer(1), new Integer(1));
  private JSpinner jSpinnerEdgeDepth = new JSpinner(snmEdgeDepth);

  private JPanel jPanelPriorInfo = new JPanel();
  private BorderLayout borderLayoutPriorInfo = new BorderLayout();
  private JTabbedPane jTabbedPanePriorInfo = new JTabbedPane();
  private JPanel jPanelUseLinks = new JPanel();
  private GridLayout gridLayoutUseLinks = new GridLayout();
  private JCheckBox jCheckBoxUserLinksInAutoModel = new JCheckBox();
  private JCheckBox jCheckBoxUserLinksInInference = new JCheckBox();

  private JPanel jPanelSimControl = new JPanel();
  private GridLayout gridLayoutSimControl = new GridLayout();
  private JPanel jPanelSimCycleControl = new JPanel();
  private GridLayout gridLayoutSimCycleControl = new GridLayout();
  private JButton jButtonSimCycle = new JButton();
  private SpinnerNumberModel snmSimCycles = 
    new SpinnerNumberModel(new Integer(_SimCycles), new Integer(1), null, new Integer(10));
  private JSpinner jSpinnerSimCycles = new JSpinner(snmSimCycles);

  private JPanel jPanelPermutControl = new JPanel();
  private GridLayout gridLayoutPermutControl = new GridLayout();
  private JLabel jLabelPermut = new JLabel();
  private SpinnerNumberModel snmPermuts = 
    new SpinnerNumberModel(new Integer(_Permuts), new Integer(1), null, new Integer(100));
  private JSpinner jSpinnerPermuts = new JSpinner(snmPermuts);

    private ImageIcon ShowFitIcon;
    private ImageIcon ShowFitPressedIcon;
    private ImageIcon ShowFitDisabledIcon;
    protected JToggleButton jToggleButtonShowFit = new JToggleButton();

    private String s_jToggleButtonShowFit = "jToggleButtonShowFit";
    /**
     * Whether fit plots are drawn; read by modifyPlot and addPlot.
     */
    protected boolean _jToggleButtonShowFit = true;
  
  /**
   * Builds the UI; an exception during construction is only printed, so the object can come back
   * partly built.
   */
  public NETI_NETI() {
    try {
       jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public String getClassName() { return this.getClass().getName(); }

  /**
   * Wires each menu item and toolbar button to its handler, then lays out the analysis page: a
   * vertical split with fit controls and tabs on top and the network graph over the log below,
   * plus a simulator control strip at the bottom that stays hidden until the simulator window is
   * shown.
   */
  private void jbInit() throws Exception {

    processBar.setBorder(BorderFactory.createLoweredBevelBorder());

    jMenuItemOptions.setText("Analysis Options");
    jMenuItemOptions.setIcon(EmptyIcon);
    jMenuItemOptions.setAccelerator(KeyStroke.getKeyStroke("alt A"));
    jMenuItemOptions.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemOptions_actionPerformed(e);
      }
    });

    jMenuItemSimulator.setText("Simulator");
    jMenuItemSimulator.setIcon(EmptyIcon);
    jMenuItemSimulator.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemSimulator_actionPerformed(e);
      }
    });

    jMenuItemStop.setIcon(StopIcon);
    jMenuItemStop.setText("Stop");
    jMenuItemStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemStop_actionPerformed(e);
      }
    });

    jButtonStop.setIcon(StopIcon);
    jButtonStop.setToolTipText("Stop");
    jButtonStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonStop_actionPerformed(e);
      }
    });

    jMenuItemInitNETI.setIcon(InitNETIIcon);
    jMenuItemInitNETI.setText("Init");
    jMenuItemInitNETI.setAccelerator(KeyStroke.getKeyStroke("F3"));
    jMenuItemInitNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemInitNETI_actionPerformed(e);
      }
    });

    jButtonInitNETI.setIcon(InitNETIIcon);
    jButtonInitNETI.setToolTipText("Init");
    jButtonInitNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonInitNETI_actionPerformed(e);
      }
    });

    jMenuItemStepNETI.setIcon(StepNETIIcon);
    jMenuItemStepNETI.setText("Step");
    jMenuItemStepNETI.setAccelerator(KeyStroke.getKeyStroke("F4"));
    jMenuItemStepNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemStepNETI_actionPerformed(e);
      }
    });

    jButtonStepNETI.setIcon(StepNETIIcon);
    jButtonStepNETI.setToolTipText("Step");
    jButtonStepNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonStepNETI_actionPerformed(e);
      }
    });

    jMenuItemRunNETI.setIcon(RunNETIIcon);
    jMenuItemRunNETI.setText("Run");
    jMenuItemRunNETI.setAccelerator(KeyStroke.getKeyStroke("F5"));
    jMenuItemRunNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemRunNETI_actionPerformed(e);
      }
    });

    jButtonRunNETI.setIcon(RunNETIIcon);
    jButtonRunNETI.setToolTipText("Run");
    jButtonRunNETI.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonRunNETI_actionPerformed(e);
      }
    });



    // jPanelAnalys and jPanelData come from BaseModel; the analysis layout and the data view are
    // placed into them.
    jPanelAnalys.add(jPanelMain, BorderLayout.CENTER);
    jPanelData.add(Data, BorderLayout.CENTER);

    jPanelMain.setLayout(borderLayoutMain);
    jPanelMain.setMinimumSize(new Dimension(0, 0));
    jPanelMain.add(jSplitPaneMain, BorderLayout.CENTER);
    jPanelMain.add(jPanelSimControl, BorderLayout.SOUTH);

    jSplitPaneMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPaneMain.setDividerSize(2);
    jSplitPaneMain.add(jPanelControl, JSplitPane.TOP);
    jSplitPaneMain.add(jPanelLog_Net, JSplitPane.BOTTOM);
    jSplitPaneMain.setDividerLocation(_SplitPaneMain);

    jPanelLog_Net.setLayout(borderLayoutLog_Net);
    jPanelLog_Net.add(jSplitPaneLog_Net, BorderLayout.CENTER);

    jSplitPaneLog_Net.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPaneLog_Net.setDividerSize(2);
    jSplitPaneLog_Net.add(jPanelLog, JSplitPane.BOTTOM);
    // The network graph takes the upper part and the log the lower part of this split.
    jSplitPaneLog_Net.add(jPanelNetwork, JSplitPane.TOP);
    jSplitPaneLog_Net.setDividerLocation(_SplitPaneLog_Net);

    jPanelLog.setLayout(borderLayoutLog);
    jPanelLog.add(jScrollPaneLog, BorderLayout.CENTER);
    jScrollPaneLog.getViewport().add(jTextLog, null);
    jTextLog.setText("");

    jPanelControl.setLayout(borderLayoutContol);
    jPanelControl.add(jPanelFit, BorderLayout.NORTH);
    jPanelControl.add(jTabbedPaneContol, BorderLayout.CENTER);
    // The Model tab shows the fit engine's own panel, and the Prior tab holds the user-link editor
    // and the template selector.
    jTabbedPaneContol.add(baseFS.jPanelMain, "Model");
    jTabbedPaneContol.add(jPanelPriorInfo, "Prior");

    jPanelFit.setLayout(gridLayoutFit);
    jPanelFit.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
        Color.white, new Color(165, 163, 151)), "Fit"));
    gridLayoutFit.setRows(1);
    jPanelFit.add(jPanelMaxIterNumber);
    jPanelFit.add(jPanelTargetChi2);
    
    jPanelMaxIterNumber.setLayout(gridLayoutMaxIterNumber);
    jLabelMaxIterNumber.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelMaxIterNumber.setText(s_MaxIterNumber);
    jPanelMaxIterNumber.add(jLabelMaxIterNumber);
    jPanelMaxIterNumber.add(jSpinnerMaxIterNumber);
    jPanelTargetChi2.setLayout(gridLayoutTargetChi2);
    jLabelTargetChi2.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelTargetChi2.setText(s_TargetChi2);
    jPanelTargetChi2.add(jLabelTargetChi2);
    jPanelTargetChi2.add(jSpinnerTargetChi2);

    jPanelPriorInfo.setLayout(borderLayoutPriorInfo);
    jPanelPriorInfo.add(jTabbedPanePriorInfo, BorderLayout.CENTER);
    jTabbedPanePriorInfo.add(userLinks, "Links");
    jTabbedPanePriorInfo.add(modelTemplate, "Template");
    jPanelPriorInfo.add(jPanelUseLinks, BorderLayout.SOUTH);
    jPanelUseLinks.setLayout(gridLayoutUseLinks);
    jPanelUseLinks.add(jCheckBoxUserLinksInInference);
    jCheckBoxUserLinksInInference.setText("in Inference");
    jPanelUseLinks.add(jCheckBoxUserLinksInAutoModel);
    jCheckBoxUserLinksInAutoModel.setText("in Auto Model");

    jPanelSimControl.setLayout(gridLayoutSimControl);
    gridLayoutSimControl.setColumns(2);
    jPanelSimControl.add(jPanelSimCycleControl);
    jPanelSimControl.add(jPanelPermutControl);
    // Hidden until the simulator window is shown; see the component listener below.
    jPanelSimControl.setVisible(false);


    jPanelSimCycleControl.setLayout(gridLayoutSimCycleControl);
    gridLayoutSimCycleControl.setColumns(2);
    jPanelSimCycleControl.add(jButtonSimCycle);
    jPanelSimCycleControl.add(jSpinnerSimCycles);
    // The simulator controls start disabled and are enabled by the listener on the simulator
    // window.
    jButtonSimCycle.setEnabled(false);
    jButtonSimCycle.setText("Runs");
    jButtonSimCycle.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButtonSimCycle_actionPerformed(e);
      }
    });
    jSpinnerSimCycles.setEnabled(false);

    
    jPanelPermutControl.setLayout(gridLayoutPermutControl);
    gridLayoutPermutControl.setColumns(2);
    jPanelPermutControl.add(jLabelPermut);
    jPanelPermutControl.add(jSpinnerPermuts);
    jSpinnerPermuts.setEnabled(false);
    jLabelPermut.setText("Permuts");
    jLabelPermut.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelPermut.setEnabled(false);


    jToggleButtonShowFit.setToolTipText("Show/Hide Fit");
    ShowFitIcon = new ImageIcon(NETI_NETI.class.getResource("ShowFit.png"));
    jToggleButtonShowFit.setIcon(ShowFitIcon);
    ShowFitPressedIcon = new ImageIcon(NETI_NETI.class.getResource("ShowFitPressed.png"));
    ShowFitDisabledIcon = new ImageIcon(NETI_NETI.class.getResource("ShowFitDisabled.png"));
    jToggleButtonShowFit.setDisabledIcon(ShowFitDisabledIcon);
    jToggleButtonShowFit.setSelectedIcon(ShowFitPressedIcon);

    jToggleButtonShowFit.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Stores the new state before repainting, because modifyPlot and addPlot read the field
        // and not the button.
        _jToggleButtonShowFit= jToggleButtonShowFit.isSelected();
        Data.repaint();
      }
    });


    // Showing or hiding the simulator window switches the simulator strip on or off;
    // setControlEnabled then applies the processing-state rules on top.
    jFrameSim.addComponentListener(new java.awt.event.ComponentAdapter() {
      public void componentShown(ComponentEvent e) {
        jButtonSimCycle.setEnabled(true);
        jSpinnerSimCycles.setEnabled(true);
        jLabelPermut.setEnabled(true);
        jSpinnerPermuts.setEnabled(true);
        jPanelSimControl.setVisible(true);
        setControlEnabled();
      }
      public void componentHidden(ComponentEvent e) {
        jButtonSimCycle.setEnabled(false);
        jSpinnerSimCycles.setEnabled(false);
        jLabelPermut.setEnabled(false);
        jSpinnerPermuts.setEnabled(false);
        jPanelSimControl.setVisible(false);
        setControlEnabled();
      }
    });


  }

  @Override
  public AboutBox getAboutBox() { return new AboutNETIBox(); }

  @Override
  public BaseData getBaseData() { return Data; }

  @Override
  public BaseGlobal getBaseGlobal() { return null; }

  /**
   * Child components get key plus class name as their prefix so their entries stay apart from this
   * class's; each field here is read through Universal.MapValue with its current value as the
   * fallback, and userLinks is loaded last.
   */
  @Override
  public void SetDefaultMap(String key, TreeMap<String, String> PropMap) throws Exception { 
    Data.SetDefaultMap(key + getClassName(), PropMap);
    super.SetDefaultMap(key, PropMap);
    jFrameSim.SetDefaultMap(key + getClassName(), PropMap);
    baseFS.SetDefaultMap(key + getClassName(), PropMap);
    modelTemplate.SetDefaultMap(key + getClassName(), PropMap);
    jPanelNetwork.SetDefaultMap(key + getClassName(), PropMap);

    _MaxIterNumber = Universal.MapValue(PropMap, key, getClassName(), s_MaxIterNumber, _MaxIterNumber);
    _TargetChi2 = Universal.MapValue(PropMap, key, getClassName(), s_TargetChi2, _TargetChi2);
    _EdgeDepth = Universal.MapValue(PropMap, key, getClassName(), s_EdgeDepth, _EdgeDepth);
    _jCheckBoxUserLinksInAutoModel = 
      Universal.MapValue(PropMap, key, getClassName(), s_jCheckBoxUserLinksInAutoModel, _jCheckBoxUserLinksInAutoModel);
    _jCheckBoxUserLinksInInference = 
      Universal.MapValue(PropMap, key, getClassName(), s_jCheckBoxUserLinksInInference, _jCheckBoxUserLinksInInference);
    _SimCycles = Universal.MapValue(PropMap, key, getClassName(), s_SimCycles, _SimCycles);
    _Permuts = Universal.MapValue(PropMap, key, getClassName(), s_Permuts, _Permuts);
    _SplitPaneMain = Universal.MapValue(PropMap, key, getClassName(), s_SplitPaneMain, _SplitPaneMain);
    _SplitPaneLog_Net = Universal.MapValue(PropMap, key, getClassName(), s_SplitPaneLog_Net, _SplitPaneLog_Net);
    _jToggleButtonShowFit = Universal.MapValue(PropMap, key, getClassName(), s_jToggleButtonShowFit, _jToggleButtonShowFit);

    userLinks.SetDefaultMap(key + getClassName(), PropMap);
  }

  @Override
  public void setInFields() throws Exception {
    // Pushes the stored fields into the widgets, visiting components in the same order as
    // SetDefaultMap.
    Data.setInFields();
    super.setInFields();
    jFrameSim.setInFields();
    baseFS.setInFields();
    modelTemplate.setInFields();
    jPanelNetwork.setInFields();

    jSpinnerMaxIterNumber.setValue(new Integer(_MaxIterNumber));
    jSpinnerTargetChi2.setValue(new Double(_TargetChi2));
    jSpinnerEdgeDepth.setValue(new Integer(_EdgeDepth));
    jCheckBoxUserLinksInAutoModel.setSelected(_jCheckBoxUserLinksInAutoModel);
    jCheckBoxUserLinksInInference.setSelected(_jCheckBoxUserLinksInInference);
    jSpinnerSimCycles.setValue(new Integer(_SimCycles));
    jSpinnerPermuts.setValue(new Integer(_Permuts));
    jSplitPaneMain.setDividerLocation(_SplitPaneMain);
    jSplitPaneLog_Net.setDividerLocation(_SplitPaneLog_Net);
    jToggleButtonShowFit.setSelected(_jToggleButtonShowFit);

    userLinks.setInFields();
  }

  @Override
  public void setUpFields() throws Exception {
    Data.setUpFields();
    super.setUpFields();
    jFrameSim.setUpFields();
    baseFS.setUpFields();
    modelTemplate.setUpFields();
    jPanelNetwork.setUpFields();

    _MaxIterNumber = ((Integer)snmMaxIterNumber.getValue()).intValue();
    _TargetChi2 = ((Double)snmTargetChi2.getValue()).doubleValue();
    _EdgeDepth = ((Integer)snmEdgeDepth.getValue()).intValue();
    _jCheckBoxUserLinksInAutoModel = jCheckBoxUserLinksInAutoModel.isSelected();
    _jCheckBoxUserLinksInInference = jCheckBoxUserLinksInInference.isSelected();
    _SimCycles = ((Integer)snmSimCycles.getValue()).intValue();
    _Permuts = ((Integer)snmPermuts.getValue()).intValue();
    _SplitPaneMain = jSplitPaneMain.getDividerLocation();
    _SplitPaneLog_Net = jSplitPaneLog_Net.getDividerLocation();
    _jToggleButtonShowFit= jToggleButtonShowFit.isSelected();

    userLinks.setUpFields();
  }

  /**
   * The write order here must match readBinData exactly: child components, then the base class,
   * then the flags and settings as boxed objects.
   */
  public void writeBinData(ObjectOutputStream of) throws Exception {
    Data.writeBinData(of);
    jFrameSim.writeBinData(of);
    baseFS.writeBinData(of);
    userLinks.writeBinData(of);
    modelTemplate.writeBinData(of);
    jPanelNetwork.writeBinData(of);

    super.writeBinData(of);

    of.writeObject(new Boolean(ReadyToPaintRes));
    of.writeObject(new Boolean(ReadyToInit));
    of.writeObject(new Boolean(ReadyToContinue));
    of.writeObject(new Integer(_MaxIterNumber));
    of.writeObject(new Double(_TargetChi2));
    of.writeObject(new Integer(_EdgeDepth));
    of.writeObject(new Boolean(_jCheckBoxUserLinksInAutoModel));
    of.writeObject(new Boolean(_jCheckBoxUserLinksInInference));
    of.writeObject(new Integer(_SimCycles));
    of.writeObject(new Integer(_Permuts));
    of.writeObject(new Integer(_SplitPaneMain));
    of.writeObject(new Integer(_SplitPaneLog_Net));
    of.writeObject(new Boolean(_jToggleButtonShowFit));
  }

  /**
   * Reads in the order writeBinData wrote, then reopens the data panel once all state is restored.
   */
  public void readBinData(ObjectInputStream oi) throws Exception {
    Data.readBinData(oi);
    jFrameSim.readBinData(oi);
    baseFS.readBinData(oi);
    userLinks.readBinData(oi);
    modelTemplate.readBinData(oi);
    jPanelNetwork.readBinData(oi);

    super.readBinData(oi);

    ReadyToPaintRes = ((Boolean)oi.readObject()).booleanValue();
    ReadyToInit = ((Boolean)oi.readObject()).booleanValue();
    ReadyToContinue = ((Boolean)oi.readObject()).booleanValue();
    _MaxIterNumber = ((Integer)oi.readObject()).intValue();
    _TargetChi2 = ((Double)oi.readObject()).doubleValue();
    _EdgeDepth = ((Integer)oi.readObject()).intValue();
    _jCheckBoxUserLinksInAutoModel = ((Boolean)oi.readObject()).booleanValue();
    _jCheckBoxUserLinksInInference = ((Boolean)oi.readObject()).booleanValue();
    _SimCycles = ((Integer)oi.readObject()).intValue();
    _Permuts = ((Integer)oi.readObject()).intValue();
    _SplitPaneMain = ((Integer)oi.readObject()).intValue();
    _SplitPaneLog_Net = ((Integer)oi.readObject()).intValue();
    _jToggleButtonShowFit = ((Boolean)oi.readObject()).booleanValue();

    Data.openData();
  }
  
	public void FillInSaveOnExit(ArrayList<Component> Save) {
	  Data.FillInSaveOnExit(Save);
	  super.FillInSaveOnExit(Save);
	}

	/**
	 * Joins the save-on-exit messages of the data panel and the base class, data first; returns
	 * null only when both are null.
	 */
	public String DoSaveOnExit() {
	  String dataSave;
	  String analysisSave;
    dataSave = Data.DoSaveOnExit();
    analysisSave = super.DoSaveOnExit();
    // The else belongs to the inner if, so a non-null analysis message replaces a null data
    // message or is appended to it.
    if (analysisSave != null)
      if (dataSave == null) dataSave = analysisSave;
      else dataSave += analysisSave;
    return dataSave;
	}

	@Override
  public void FillInMenuFile(JMenu jMenu) { 
    Data.FillInMenuFile(jMenu);
    super.FillInMenuFile(jMenu);
  }

  @Override
  public void FillInMenuSave(JMenu jMenu) { 
    Data.FillInMenuSave(jMenu);
    super.FillInMenuSave(jMenu);
  }

  @Override
  public void FillInMenuLoad(JMenu jMenu) { 
    Data.FillInMenuLoad(jMenu);
    super.FillInMenuLoad(jMenu);
  }

  @Override
  public void FillInMenuRun(JMenu jMenu) { 
    Data.FillInMenuRun(jMenu);
    super.FillInMenuRun(jMenu);

    if (jMenu.getItemCount() > 0) jMenu.addSeparator();
    jMenu.add(jMenuItemStop);
    jMenu.add(jMenuItemInitNETI);
    jMenu.add(jMenuItemStepNETI);
    jMenu.add(jMenuItemRunNETI);

    jMenu.addSeparator();
    jMenu.add(jMenuItemSimulator);
  }

  @Override
  public void FillInMenuOptions(JMenu jMenu) { 
    Data.FillInMenuOptions(jMenu);
    super.FillInMenuOptions(jMenu);
    if (jMenu.getItemCount() > 0) jMenu.addSeparator();
    jMenu.add(jMenuItemOptions);
  }

  @Override
  public void FillInBatchMenuOptions(JMenu jMenu) { 
    Data.FillInBatchMenuOptions(jMenu);
    super.FillInBatchMenuOptions(jMenu);
  }

  @Override
  public void FillInMenuHelp(JMenu jMenu) { 
    super.FillInMenuHelp(jMenu);
    Data.FillInMenuHelp(jMenu);
  }

  @Override
  public void FillInToolBar(JToolBar jToolBar) { 
    Data.FillInToolBar(jToolBar);
    super.FillInToolBar(jToolBar);

    if (jToolBar.getComponentCount() > 0) jToolBar.addSeparator();
    jToolBar.add(jButtonStop);
    jToolBar.add(jButtonInitNETI);
    jToolBar.add(jButtonStepNETI);
    jToolBar.add(jButtonRunNETI);

    jToolBar.addSeparator();
    jToolBar.add(jToggleButtonShowFit);
  }

  @Override
  public void FillInBatchToolBar(JToolBar jToolBar) { 
    Data.FillInBatchToolBar(jToolBar);
    super.FillInBatchToolBar(jToolBar);
  }

  @Override
  public void FillInStatusBar(JPanel jPanel) { 
    Data.FillInStatusBar(jPanel);
    super.FillInStatusBar(jPanel);
    jPanel.add(processBar, BorderLayout.CENTER);
  }

  @Override
  public void setControlEnabled() {
    super.setControlEnabled();

    boolean isProcessing = ((MainFrame) this.getTopLevelAncestor()).getRunning();

    jMenuItemOptions.setEnabled(!isProcessing);
    jMenuItemSimulator.setEnabled(!isProcessing);

    jMenuItemStop.setEnabled(ReadyToInit && isProcessing);
    jButtonStop.setEnabled(ReadyToInit && isProcessing);

    jMenuItemInitNETI.setEnabled(ReadyToInit && !isProcessing);
    jButtonInitNETI.setEnabled(ReadyToInit && !isProcessing);
    jMenuItemStepNETI.setEnabled(ReadyToContinue && !isProcessing);
    jButtonStepNETI.setEnabled(ReadyToContinue && !isProcessing);
    jMenuItemRunNETI.setEnabled(ReadyToContinue && !isProcessing);
    jButtonRunNETI.setEnabled(ReadyToContinue && !isProcessing);

    jLabelMaxIterNumber.setEnabled(!isProcessing);
    jSpinnerMaxIterNumber.setEnabled(!isProcessing);
    jLabelTargetChi2.setEnabled(!isProcessing);
    jSpinnerTargetChi2.setEnabled(!isProcessing);
    jLabelEdgeDepth.setEnabled(!isProcessing);
    jSpinnerEdgeDepth.setEnabled(!isProcessing);
    jCheckBoxUserLinksInAutoModel.setEnabled(!isProcessing);
    jCheckBoxUserLinksInInference.setEnabled(!isProcessing);

    jButtonSimCycle.setEnabled(!isProcessing);
    jSpinnerSimCycles.setEnabled(!isProcessing);
    jLabelPermut.setEnabled(!isProcessing);
    jSpinnerPermuts.setEnabled(!isProcessing);
    jToggleButtonShowFit.setEnabled(ReadyToContinue && !isProcessing);

    // userLinks receives the processing flag itself, while baseFS and modelTemplate receive its
    // negation.
    userLinks.setControlEnabled(isProcessing);
    baseFS.setControlEnabled(!isProcessing);
    modelTemplate.setControlEnabled(!isProcessing);

    if (Data != null) Data.setControlEnabled();
    // Tells the simulator window whether a run is active and whether it may be stopped.
    jFrameSim.isStoppable = !isProcessing;
    jFrameSim.setRunning(isProcessing);
  }

  @Override
  public void openData() {
    super.openData();
    ReadyToInit = true;
    ReadyToContinue = false;
    isFromSimulator = false;
    baseFS.openData(Data);
    userLinks.setNames(NodeNames = Data.getDataTable().getRowsNames(null));
    makeUpNetworkGraph();
    processBar.setText("\nMemory: " + String.valueOf(Runtime.getRuntime().freeMemory()) + "\n");
  }

  @Override
  public void closeData() {
    super.closeData();
    baseFS.nullData();
    userLinks.nullData();
    modelTemplate.nullData();

    jPanelNetwork.nullData();

    NodeNames = null;
  }

  @Override
  public void destroyFrame() {
    super.destroyFrame();
      
    if (GlNLinks != null) {GlNLinks.clear(); GlNLinks = null;}
    if (GlCH != null) {GlCH.clear(); GlCH = null;}
    if (GlPPV != null) {GlPPV.clear(); GlPPV = null;}
    if (GlSe != null) {GlSe.clear(); GlSe = null;}

    if (LcNLinks != null) {LcNLinks.clear(); LcNLinks = null;}
    if (LcCH != null) {LcCH.clear(); LcCH = null;}
    if (LcPPV != null) {LcPPV.clear(); LcPPV = null;}
    if (LcSe != null) {LcSe.clear(); LcSe = null;}
	
    if (BestModels != null) {BestModels.clear(); BestModels = null;}

    if (Data != null) {Data.destroyFrame(); Data = null;}
    if (jFrameSim != null) {
      jFrameSim.setVisible(false);
      jFrameSim.destroyFrame(); 
      jFrameSim.dispose();
    }
    baseFS.destroyFrame();
    userLinks.destroyFrame();
    modelTemplate.destroyFrame();
  }

  /**
   * One random source, taken from the simulator, serves AutoModel tie breaks and
   * RandomEdgeAssignement alike.
   */
  public Random getRC() { return Simulator.getRC(); }

  /**
   * Moves the caret to the end of the log so the scroll pane keeps the newest lines in view.
   */
  private void appendTextLog(String text) {
    jTextLog.append(text);
    jTextLog.setCaretPosition(jTextLog.getDocument().getLength());
  }

  /**
   * Opens a fixed-width options dialog over baseFS.Options, with the height supplied by baseFS.
   */
  void jMenuItemOptions_actionPerformed(ActionEvent e) {
    OptionsDialog AFOD = new OptionsDialog();
    AFOD.addOptionPanel(new OptionsPanelTable(baseFS.Options, baseFS.getPageName()));
    AFOD.setSize(new Dimension(400, baseFS.Height));
    AFOD.setResizable(false);
    AFOD.setTitle("Analysis Options");
    AFOD.setDefaultButtons();
    RefineryUtilities.centerFrameOnScreen(AFOD);
    AFOD.setVisible(true);
  }

  /**
   * A failure in ToSimulator is swallowed, so the window still opens, placed 80 pixels right and
   * down from this component.
   */
  void jMenuItemSimulator_actionPerformed(ActionEvent e) {
    try {
      Simulator.ToSimulator();
    }
    catch (Exception ex) {}
    Point pt = this.getLocation();
    jFrameSim.setLocation(pt.x + 80, pt.y + 80);
    jFrameSim.setVisible(true);
  }

  /**
   * Flattened N×N rate matrix from the simulator, indexed i*N+j as in CountLinks.
   */
  public double [] getSimulatedRates() {
     return Simulator.Rates;
  }

  /**
   * Flattened N×N link values from the fit engine; a nonzero entry counts as an inferred link.
   */
  public double [] getInferredRates() {
     return baseFS.getLinks();
  }

  public boolean isSimulatorVisible() {
    return jFrameSim.isVisible();
  }

  void jMenuItemStop_actionPerformed(ActionEvent e) {
      Stop_actionPerformed();
  }

  void jButtonStop_actionPerformed(ActionEvent e) {
      Stop_actionPerformed();
  }

  /**
   * Only raises the flag; running loops see it at their next check, so the current step finishes
   * first.
   */
  protected void Stop_actionPerformed() {
    isStopped = true;
  }

  /**
   * Called by the worker when it ends, so the next run does not start already stopped.
   */
  protected void StopFinished_actionPerformed() {
    isStopped = false;
  }

  /**
   * RunNETI action codes: 0 Init, 1 Step, 2 Run to completion, 3 simulation cycle.
   */
  void jMenuItemInitNETI_actionPerformed(ActionEvent e) {
    (new RunNETI(0)).start();
  }

  void jButtonInitNETI_actionPerformed(ActionEvent e) {
    // The button disables itself at once; setControlEnabled re-enables it once the run state
    // changes.
    jButtonInitNETI.setEnabled(false);
    (new RunNETI(0)).start();
  }

  void jMenuItemStepNETI_actionPerformed(ActionEvent e) {
    (new RunNETI(1)).start();
  }

  void jButtonStepNETI_actionPerformed(ActionEvent e) {
    jButtonStepNETI.setEnabled(false);
    (new RunNETI(1)).start();
  }

  void jMenuItemRunNETI_actionPerformed(ActionEvent e) {
    (new RunNETI(2)).start();
  }

  void jButtonRunNETI_actionPerformed(ActionEvent e) {
    jButtonRunNETI.setEnabled(false);
    (new RunNETI(2)).start();
  }

  void jButtonSimCycle_actionPerformed(ActionEvent e) {
    (new RunNETI(3)).start();
  }

  // Tries every a-priori model template and keeps the one that recovers the most user links earliest
  private void AutoModel() {
    // Runs only when the "in Auto Model" box is ticked; it reads the checkbox directly rather than
    // the stored field.
    if (!jCheckBoxUserLinksInAutoModel.isSelected()) return;
    // A negative trial count means no templates are available, so the current template is kept.
    int NTrials = modelTemplate.startAprioryTrials();
    if (NTrials < 0) return;

    // initL is the first iteration at which a trial is scored; incrL is how far that checkpoint
    // moves past the best iteration when trials tie.
    int initL = modelTemplate.getInitL();
    int incrL = modelTemplate.getIncrL();

    // The user's cap is saved because _MaxIterNumber serves as a shrinking cap during the search
    // and is restored afterward.
    int buf_MaxIterNumber = _MaxIterNumber;

    float []chArray = new float[NTrials];
    float []iterArray = new float[NTrials];

    Arrays.fill(chArray, 0);
    // Per-trial state: -1 means eliminated; otherwise the value is the iteration at which the
    // trial first recovered a user link, or the cap if it never did.
    Arrays.fill(iterArray, _MaxIterNumber);

    processBar.setText("\nModel Selection ... \n");

    isAutoModel = true;
    int nl = initL;
    int nBest = 0;
    do {
      // Each round resets the cap to one above the user's limit and marks every surviving trial as
      // unscored at that cap.
      _MaxIterNumber = buf_MaxIterNumber + 1;
      for (int i = 0; i < NTrials; i++)
        if (iterArray[i] > -1) iterArray[i] = _MaxIterNumber;

      for (int i = 0; i < NTrials; i++) {
        if (iterArray[i] > -1) {
          // Applies template i, then runs an Init and steps; with isAutoModel set, InitNETI
          // neither recurses nor passes user links.
          modelTemplate.setAprioryTrial(baseFS.baseLink, i);
          try {
            InitNETI();
            int k = 0;
            while (StepNETI()) {
              k++;
              // From step nl onward, each step scores the share of nonzero inferred links that are
              // true user links (for example 3 of 12 gives 0.25, and no inferred link gives 0); the
              // first nonzero score records Iter and ends the trial.
              if (k >= nl) {
                double [] rates = getInferredRates();
                float vL = 0;
                for (int ii = 0; ii < rates.length; ii++) if (rates[ii] != 0) vL++;
                chArray[i] = (vL > 0) ? userLinks.CountTrueUserLinks()/vL : 0; 
                if (chArray[i] != 0) { iterArray[i] = Iter; break; }
              }
            }
            // A trial that reached the target before the checkpoint is still scored, and its
            // iteration is raised to at least nl.
            if (FinalAim <= _TargetChi2) {
              double [] rates = getInferredRates();
              float vL = 0;
              for (int ii = 0; ii < rates.length; ii++) if (rates[ii] != 0) vL++;
              chArray[i] = (vL > 0) ? userLinks.CountTrueUserLinks()/vL : 0; 
              if (chArray[i] != 0) iterArray[i] = (Iter < nl) ? nl : Iter;
            }
            // Lowers the cap to one above the best iteration so far, so later trials in this round
            // step no further; for example, a trial scored at 7 makes the cap 8.
            if (iterArray[i] < _MaxIterNumber) _MaxIterNumber = (int) iterArray[i] + 1;
          }
          catch (Exception ex) { iterArray[i] = _MaxIterNumber; chArray[i] = 0; }
        }
      }

      // Only trials scored at the final cap minus one (the earliest) survive; if none scored, the
      // cap minus one is the user limit, no trial matches, and nBest becomes 0.
      for (int i = 0; i < NTrials; i++)
        iterArray[i] = (iterArray[i] == _MaxIterNumber - 1) ? 0 : -1;
      nBest = 0;
      for (int i = 0; i < NTrials; i++) if (iterArray[i] > -1) nBest++;

      // A single survivor, or none, ends the search.
      if (nBest <= 1) break;

      // Among the survivors, keep only those with the highest score; exact ties remain.
      float chTmp = 0;
      for (int i=0; i < NTrials; i++)
        if (iterArray[i] > -1 && chArray[i] > chTmp) chTmp = chArray[i];
      for (int i=0; i < NTrials; i++) 
        iterArray[i] = (iterArray[i] > -1 && chArray[i] == chTmp) ? 0 : -1;

      nBest = 0;
      for (int i = 0; i < NTrials; i++) if (iterArray[i] > -1) nBest++;

      // Ties move the checkpoint to the best iteration plus incrL (best 7, incrL 5 gives 12); the
      // loop repeats while that stays within the user's cap.
      if (nBest > 1) nl = _MaxIterNumber + incrL - 1;
    }
    while (nBest > 1 && nl <= buf_MaxIterNumber);

    isAutoModel = false;
    _MaxIterNumber = buf_MaxIterNumber;

    int sel=0;
    if (nBest == 1) {
      for (int i = 0; i < NTrials; i++) 
        if (iterArray[i] > -1) {sel = i; break; }
    }
    else {
      // Ties are broken at random among the survivors; with no survivor the index is drawn over
      // all trials, the mapping loop finds no match, and the raw index is used.
      sel = getRC().nextInt((nBest == 0) ? NTrials : nBest);
      for (int i = 0, j = 0; i < NTrials; i++) 
        if (iterArray[i] > -1) {
          if (j == sel) { sel = i; break; }
          j++;
        }
    }
    // Applies the chosen template for the real fit and records the choice when a cycle is
    // collecting them.
    modelTemplate.setAprioryTrial(baseFS.baseLink, sel);

    if (BestModels != null) BestModels.add(Integer.valueOf(sel));
  }

  /**
   * Repeats _SimCycles times: simulate, load the simulated data, optionally draw random prior
   * links, fit to convergence while scoring every step, then merge the run's per-link-count table
   * into the global vectors read by SaveAnalysisROC.
   */
  private void CycleNETI() throws Exception {

    GlNLinks = new Vector <Double>(); 
    GlCH = new Vector <Double>(); 
    GlPPV = new Vector <Double>(); 
    GlSe = new Vector <Double>(); 

    LcNLinks = new Vector <Double>(); 
    LcCH = new Vector <Double>(); 
    LcPPV = new Vector <Double>(); 
    LcSe = new Vector <Double>(); 

    BestModels = new Vector <Integer>();

    isCycling = true;
    setControlEnabled();

    for (int i=0; i < _SimCycles; i++ ) {
      // The per-run tables are cleared so each run contributes at most one entry per link count.
      LcNLinks.clear(); LcCH.clear(); LcPPV.clear(); LcSe.clear();
      appendTextLog("\nRun " + String.valueOf(i) + ": "); 

      Simulator.runSimulate();
      Simulator.fromSimulator();
      // Fresh random user links are drawn for each run whenever prior links are used in inference
      // or in template selection.
      if (_jCheckBoxUserLinksInInference || _jCheckBoxUserLinksInAutoModel) userLinks.generateRandomLinks();
      InitNETI();
      while (StepNETI()) FinCycleNETI(); 
      FinCycleNETI();
      appendTextLog("Iters = " + String.valueOf(Iter) + "; x2 = " + Universal.outDouble(FinalAim,3) + ";\n");

      // BestModels grows only when AutoModel ran; a size of i+1 means this run added its choice.
      if (BestModels != null && i + 1 == BestModels.size()) appendTextLog("Selected : " + BestModels.get(i) + "\n");

      GlNLinks.addAll(LcNLinks);
      GlCH.addAll(LcCH);
      GlPPV.addAll(LcPPV);
      GlSe.addAll(LcSe);

      // Stop is honoured only between runs, never inside a fit.
      if (isStopped) break;
    }

    isCycling = false;
    setControlEnabled();

    if (BestModels.size() > 0) {
      String ssBest = "";
      for (int i = 0; i < BestModels.size(); i++) ssBest += String.valueOf(BestModels.get(i)) + "\t";
      appendTextLog("\nAll Selected : \n" + ssBest + "\n");
    }
  }
 
  /**
   * Mode 0 initialises, mode 1 takes one step, mode 2 steps until StepNETI returns false or Stop
   * is pressed; FinGoNETI refreshes after each loop step and once at the end in every mode.
   */
  private void GoNETI(int mode) throws Exception {
    if (mode == 0) InitNETI();
    else if (mode == 1) StepNETI();
    else if (mode == 2)
      while (StepNETI() && !isStopped)
        FinGoNETI();
    FinGoNETI();
  }

  public void InitNETI() throws Exception {
    // Template selection runs first unless this call comes from inside a selection trial.
    if (!isAutoModel) AutoModel();

    Iter = 0;
    // User links are passed to the fit engine only when "in Inference" is set and no selection
    // trial is running; otherwise null is passed.
    FinalAim = baseFS.InitNETI((_jCheckBoxUserLinksInInference && !isAutoModel) ? userLinks.getTrueUserLinks() : null);
    ReadyToContinue = true;
  }

  public boolean StepNETI() throws Exception {
    // Returns true to continue only when the step produced a positive value still above the
    // target; with target 1.2, a step giving 1.5 continues, 1.1 stops, and 0 stops while keeping
    // the previous FinalAim; at the cap it returns false without stepping.
    if (Iter < _MaxIterNumber) {
      Iter++;
      double tmpCH = baseFS.StepNETI(_EdgeDepth);
      if (tmpCH > 0) FinalAim = tmpCH;
      return (tmpCH > 0 && FinalAim > _TargetChi2);
    }
    return false;
  }

  private void FinGoNETI() throws Exception {
    // Refreshes the data view, graph and log; scoring against the simulator happens only while its
    // window is open and its rate matrix has the same length as the inferred one.
    Data.repaint();
    makeUpNetworkGraph();

    appendTextLog("\n" + String.valueOf(Iter) + ": x2 = " + Universal.outDouble(FinalAim,3) + "; ");
    appendTextLog("NP = " + String.valueOf(baseFS.getNumberParameters()) + ";\n");

    if (jFrameSim.isVisible()) {
      double [] sR = Simulator.Rates;
      double [] iR = baseFS.getLinks();
      double [] mU = (_jCheckBoxUserLinksInInference || _jCheckBoxUserLinksInAutoModel) ? userLinks.getTrueUserLinks() : null;

      if (sR != null && sR.length == iR.length) {
        double [] Counts = CountLinks(baseFS.NumberNodes, iR, sR, mU);
        appendTextLog("TP="+String.valueOf(Counts[_TP])+"; " + "FP="+String.valueOf(Counts[_FP])+"; ");
        appendTextLog("TN="+String.valueOf(Counts[_TN])+"; " + "FN="+String.valueOf(Counts[_FN])+";\n");
		appendTextLog("Z_PPV = "+Universal.outDouble(Counts[_Z_PPV],2)+";\n");
		// Se is TP/(TP+FN), the share of simulated links that were recovered.
		appendTextLog("Se = "+Universal.outDouble(Counts[_TP]/(Counts[_TP]+Counts[_FN]),2)+";\n");
      }
    }
  }

  private void FinCycleNETI() throws Exception {
    // Scores the current inferred links against the simulated ones and files the result in the
    // per-run tables; nothing is scored when no simulation has produced rates.
    double [] sR = Simulator.Rates;
    double [] iR = baseFS.getLinks();
    double [] mU = (_jCheckBoxUserLinksInInference || _jCheckBoxUserLinksInAutoModel) ? userLinks.getTrueUserLinks() : null;

    if (sR != null) {
      double [] Counts = CountLinks(baseFS.NumberNodes, iR, sR, mU);
	  CycleLinkStatistics(Counts);
    }
  }

  // Compares inferred against simulated links, skipping links given a priori
  private double [] CountLinks(int N, double [] iR, double [] sR, double [] mU) {
    // Cells where mU is nonzero are excluded from all four counts; cell (i,j) sits at i*N+j, so
    // with N=3 the cell (1,2) is index 5.
    double [] Counts = new double [6];
    Arrays.fill(Counts, 0.0);
    for (int i = 0; i < N; i++)
      for (int j = 0; j < N; j++) {
        if (mU == null || mU[i*N+j] == 0) {
          if (iR[i*N+j] != 0 && sR[i*N+j] != 0) Counts[_TP]++;
          if (iR[i*N+j] != 0 && sR[i*N+j] == 0) Counts[_FP]++;
          if (iR[i*N+j] == 0 && sR[i*N+j] == 0) Counts[_TN]++;
          if (iR[i*N+j] == 0 && sR[i*N+j] != 0) Counts[_FN]++;
        }
      }
    // PPV and its Z-score are computed only when at least one link was inferred; otherwise both
    // stay 0.
    if (Counts[_TP] + Counts[_FP] > 0) {
      Counts[_PPV] = Counts[_TP]/(Counts[_TP]+Counts[_FP]);
	  Counts[_Z_PPV] = RandomEdgeAssignement(_Permuts, N, sR, mU, Counts[_TP], Counts[_FP]);
    }
    return Counts;
  }

/**
 * Keys the per-run tables by inferred-link count TP+FP, and a later step with the same count
 * overwrites the earlier entry; steps giving 4, 6 and 6 links leave two entries, the one for 6
 * taken from the third step. Steps with nothing inferred or nothing to find are skipped, and the
 * PPV vector stores Z_PPV.
 */
private void CycleLinkStatistics(double [] Counts) {
  double TP = Counts[_TP];
  double FP = Counts[_FP];
  double FN = Counts[_FN];
  double Z_PPV = Counts[_Z_PPV];
  if (TP+FP > 0 && TP+FN > 0) {
    int i;
    if (!LcNLinks.contains(new Double(TP+FP))) {
      LcNLinks.add(new Double(TP+FP));
      LcCH.add(new Double(FinalAim));
      LcPPV.add(new Double(Z_PPV));
      LcSe.add(new Double(TP/(TP+FN)));
    }
    else {
      i = LcNLinks.indexOf(new Double(TP+FP));
      LcNLinks.setElementAt(new Double(TP+FP), i);
	  LcCH.setElementAt(new Double(FinalAim), i);
	  LcPPV.setElementAt(new Double(Z_PPV), i);
  	  LcSe.setElementAt(new Double(TP/(TP+FN)), i);
    }
  }
}

  /**
   * Builds the N×N adjacency and colour arrays for the graph in three passes, each overriding the
   * last: inferred links black, user links blue, cells in both red.
   */
  public void makeUpNetworkGraph() {
    double [] link = userLinks.getTrueUserLinks();
    double [] tmpLinks = baseFS.getLinks();
    String [] j_Nodes = Data.getDataTable().getRowsNames(null);
    
    // The size comes from the row names, so both link arrays must be at least that long.
    double [] j_Matrix = new double[j_Nodes.length * j_Nodes.length];
    Color [] j_Color = new Color[j_Nodes.length * j_Nodes.length];
    
    Arrays.fill(j_Matrix, 0.0);
    Arrays.fill(j_Color, null);
    
    // black: inferred, blue: user links, red: both
    if (tmpLinks != null) {
      for (int i = 0; i < j_Matrix.length; i++)
        if (tmpLinks[i]!=0) { j_Matrix[i]=1; j_Color[i]=Color.black; }
    }
    if (link != null) {
      for (int i = 0; i < j_Matrix.length; i++)
        if (link[i]!=0) { j_Matrix[i]=1; j_Color[i]=Color.blue; }
    }
    if (link != null && tmpLinks != null) {
      for (int i = 0; i < j_Matrix.length; i++)
        if (link[i]!=0 && tmpLinks[i]!=0) { j_Matrix[i]=1; j_Color[i]=Color.red; }
    }

    jPanelNetwork.setNetwork(j_Nodes, j_Matrix, j_Color);
  }

  /**
   * Fit plots are drawn only outside cycle mode and while the Show Fit toggle is on.
   */
  public void modifyPlot(int Mode, XYSeriesCollection j_Data) {
    if(!isCycling && _jToggleButtonShowFit) baseFS.modifyPlot(Mode, j_Data);
  }

  public void addPlot(int Mode, ChartPanel j_ChartPanel) {
    if(!isCycling && _jToggleButtonShowFit) baseFS.addPlot(Mode, j_ChartPanel);
  }

  @Override
  protected void SaveAnalysis(String fileName) throws Exception {
    BufferedWriter BW = new BufferedWriter(new FileWriter(new File(fileName)));
    try {
      if (GlNLinks != null) SaveAnalysisROC(BW);
      else SaveAnalysis(BW, fileName);
    } finally { BW.close(); }
  }

  // Writes mean and confidence bounds of x2, Z_PPV and Se per number of inferred links
  private void SaveAnalysisROC(BufferedWriter BW) throws Exception {
    // Link counts are bucketed 0 to 199; larger counts are ignored.
    int diap = 200;

    double [] ns = new double[diap];
    double [] nchi = new double[diap];
    double [] nchie = new double[diap];

    double [] nchi2 = new double[diap];
    double [] nchie2 = new double[diap];

    double [] nppv = new double[diap];
    double [] nppve = new double[diap];

    double [] nppv2 = new double[diap];
    double [] nppve2 = new double[diap];

    double [] nse = new double[diap];
    double [] nsee = new double[diap];

    double [] nse2 = new double[diap];
    double [] nsee2 = new double[diap];

    Arrays.fill(nchi, 0.0);
    Arrays.fill(nchie, 0);

    Arrays.fill(nchi2, 0.0);
    Arrays.fill(nchie2, 0);

    Arrays.fill(nppv, 0);
    Arrays.fill(nppve, 0);

    Arrays.fill(nppv2, 0);
    Arrays.fill(nppve2, 0);

    Arrays.fill(nse, 0);
    Arrays.fill(nsee, 0);

    Arrays.fill(nse2, 0);
    Arrays.fill(nsee2, 0);
    
    // Per bucket: sample count, sum and sum of squares; at this stage nchie2, nppve2 and nsee2
    // hold sums of squares.
    for (int i = 0; i < GlNLinks.size(); i++) { 
      int h = GlNLinks.get(i).intValue();
      if (h >= 0 && h < diap) {
        ns[h]++;
        nchi[h]+=GlCH.get(i).doubleValue();
        nchie2[h]+=GlCH.get(i).doubleValue()*GlCH.get(i).doubleValue();
        nppv[h]+=GlPPV.get(i).doubleValue();
        nppve2[h]+=GlPPV.get(i).doubleValue()*GlPPV.get(i).doubleValue();
        nse[h]+=GlSe.get(i).doubleValue();
        nsee2[h]+=GlSe.get(i).doubleValue()*GlSe.get(i).doubleValue();
      }
    }

    String SR = "Links\tx2\tx2 L\tx2 R\tZ_PPV\tZ_PPV L\tZ_PPV R\tSe\tSe L\tSe R\t\n";
    BW.write(SR, 0, SR.length());
    for (int i = 0; i < diap; i++ ) {
	  SR = "";
      SR = SR + String.valueOf(i)+"\t";
      if (ns[i] > 0) {
        nchi[i]=nchi[i]/ns[i];
        // Standard error is sqrt(|E[x²] − mean²|)/sqrt(n), where abs guards against small negative
        // rounding. The bounds are mean ± se·t, with t = qt[n−1] below 34 samples and 1.66 from
        // there on; for n=4, mean 0.5 and se 0.1 give 0.287 and 0.713. Columns go mean, lower
        // (nchi2), upper (nchie2).
        nchie[i]=Math.sqrt(Math.abs(nchie2[i]/ns[i]-nchi[i]*nchi[i]))/Math.sqrt(ns[i]);
        nchie2[i]=(ns[i] >= qt.length) ? nchi[i]+nchie[i]*1.66 : nchi[i]+nchie[i]*qt[(int)ns[i]-1];
        nchi2[i]=(ns[i] >= qt.length) ? nchi[i]-nchie[i]*1.66 : nchi[i]-nchie[i]*qt[(int)ns[i]-1];

		SR = SR + String.valueOf(nchi[i])+"\t"+String.valueOf(nchi2[i])+"\t"+String.valueOf(nchie2[i])+"\t";

		nppv[i]=nppv[i]/ns[i];
        nppve[i]=Math.sqrt(Math.abs(nppve2[i]/ns[i] - nppv[i]*nppv[i]))/Math.sqrt(ns[i]);
        nppve2[i]=(ns[i] >= qt.length) ? nppv[i]+nppve[i]*1.66 : nppv[i]+nppve[i]*qt[(int)ns[i]-1];
        nppv2[i]=(ns[i] >= qt.length) ? nppv[i]-nppve[i]*1.66 : nppv[i]-nppve[i]*qt[(int)ns[i]-1];

		SR = SR + String.valueOf(nppv[i])+"\t"+String.valueOf(nppv2[i])+"\t"+String.valueOf(nppve2[i])+"\t";

		nse[i]=nse[i]/ns[i];
        nsee[i]=Math.sqrt(Math.abs(nsee2[i]/ns[i] - nse[i]*nse[i]))/Math.sqrt(ns[i]);
        nsee2[i]=(ns[i] >= qt.length) ? nse[i]+nsee[i]*1.66 : nse[i]+nsee[i]*qt[(int)ns[i]-1];
        nse2[i]=(ns[i] >= qt.length) ? nse[i]-nsee[i]*1.66 : nse[i]-nsee[i]*qt[(int)ns[i]-1];

		SR = SR + String.valueOf(nse[i])+"\t"+String.valueOf(nse2[i])+"\t"+String.valueOf(nsee2[i])+"\t";

	  }
	  else SR = SR + "\t\t\t\t\t\t\t\t\t\t";

	  SR += "\n";
      BW.write(SR, 0, SR.length());
    }

	SR = "";
	int NN_PPV = -1;
	double d_PPV = 0;
	double d_Err = 0;
	double d_Ln = 0;
	// Averages the Z_PPV means of the first 20 non-empty buckets (the smallest link counts) and
	// reports the root mean square of their standard errors; with fewer than 20 such buckets the
	// text stays empty.
	for (int i = 0; i < diap; i++) { 
	  if (ns[i] > 0 ) {
	    d_PPV += nppv[i];
		d_Err += nppve[i]*nppve[i];
		if (++d_Ln == 20) {
		  SR += Universal.outDouble(d_PPV/d_Ln, 3) + " +- " + Universal.outDouble(Math.sqrt(d_Err/d_Ln), 3);
		  break;
		}
	  }
	}
    appendTextLog("Z_PPV(20 Links)\t" + SR + "\n");

	SR = "";
    d_PPV = 0;
	d_Err = 0;
	d_Ln = 0;
	// Same average over the first 20 non-empty buckets, for sensitivity.
	for (int i = 0; i < diap; i++) { 
	  if (ns[i] > 0 ) {
	    d_PPV += nse[i];
		d_Err += nsee[i]*nsee[i];
		if (++d_Ln == 20) {
		  SR += Universal.outDouble(d_PPV/d_Ln, 3) + " +- " + Universal.outDouble(Math.sqrt(d_Err/d_Ln), 3);
		  break;
		}
	  }
	}
    appendTextLog("Se(20 Links)\t" + SR + "\n");
	  
  }

  /**
   * Writes one line per unordered node pair (j before i), starred when either direction is
   * nonzero; link[i*N+j]=0.4 and link[j*N+i]=0 give v=0.2 and a star.
   */
  private void SaveAnalysis(BufferedWriter BW, String fileName) throws Exception {
    BW.write("\t" + fileName);
    BW.newLine();
    int N = baseFS.NumberNodes;
    double [] link = baseFS.getLinks();
    for (int i = 0; i < this.NodeNames.length; i++) 
      for (int j = 0; j < i; j++) { 
        double v = (Math.abs(link[i*N+j]) + Math.abs(link[j*N+i]))/2;
	    BW.write(NodeNames[j] + " : " + NodeNames[i]);
		BW.write("\t");
        BW.write(v != 0 ? "*" : ""); BW.newLine();
      }
  }

  // Z-score of the observed PPV against PPVs of randomly placed edges
  private double RandomEdgeAssignement(int Permuts, int N_, double [] sR, double [] aP, double v00, double v10) {
    // Places TP+FP distinct random edges on cells not blocked by priors, counts how many hit
    // simulated links, and takes the PPV for each permutation. The result is (observed −
    // mean)/standard error of the mean PPV, with an error of 0 replaced by 1; observed 0.6, mean
    // 0.2 and error 0.05 give 8.
    int v00v10 = (int)(v00+v10);
    if (v00v10 == 0 || Permuts == 0) return 0;
    boolean [] RandomMap = new boolean[N_ * N_];
    Random RC = getRC();
    double mv = 0, mv2 = 0;
    double err, ppv;
    int v00_, v10_;
    int RandNums = 0;
    for (int i = 0; i < N_*N_; i++)
	  if (sR[i] != 0 && (aP == null || aP[i] == 0)) RandNums++;	
	for (int n = 0; n < Permuts; n++) {
	  Arrays.fill(RandomMap, false);
	  RandNums = 0;
      // a-priori links are blocked so random edges land elsewhere
      for (int h = 0; h < N_*N_; h++)
	    RandomMap[h] = aP != null && aP[h] != 0;
	  // Enough free cells always exist, because TP+FP were counted over the same non-prior cells;
	  // draws may include the diagonal, as CountLinks does.
	  while (RandNums < v00v10) {
	    int r = RC.nextInt(N_);
	    int c = RC.nextInt(N_);
	    if (!RandomMap[r*N_+c]) {
	      RandomMap[r*N_+c] = true;
	      RandNums++;
	    }
	  }
	    v00_ = 0; v10_ = 0;
		for (int i = 0; i < N_; i++)
	      for (int j = 0; j < N_; j++)
		    if (RandomMap[i*N_+j] && (aP == null || aP[i*N_+j] == 0)) {
			  if (sR[i*N_+j] != 0) v00_++;
		  	  if (sR[i*N_+j] == 0) v10_++;
		    }
	    ppv = v00_/(double)(v00_+v10_);
	    mv += ppv; mv2 += ppv*ppv;
	}
	mv /= Permuts;
	err = Math.sqrt(Math.abs(mv2/Permuts - mv*mv))/Math.sqrt(Permuts);
	if (err == 0) err = 1;
	return (v00/(v00+v10)-mv)/err;
  }

  /**
   * Keeps the graph's selected node and the data table's selected row in step, in both directions.
   */
  protected void NodeSelected() {
    Data.setSelectedRow(jPanelNetwork.getSelectedNode());
  }

  protected void RowSelected(int r) {
    jPanelNetwork.setSelectedNode(r);
  }

  /**
   * Worker thread for one action: it marks the frame as running, clears all statistics vectors,
   * copies the widgets into the fields, dispatches on the action code, and on success sets
   * ReadyToPaintRes. On failure only the status text changes; either way it clears the stop flag
   * and marks the frame idle.
   */
  class RunNETI extends Thread {
    private int Action = -1;
    /**
     * The top-level ancestor is taken when the thread object is created, which happens in the UI
     * handler.
     */
    private AppMainFrame AMF = (AppMainFrame)getTopLevelAncestor();

    RunNETI(int A) { Action = A;}

    public void run() { 

      AMF.setRunning(true, true, false);
      try {
        GlNLinks = GlCH = GlPPV = GlSe = LcNLinks = LcCH = LcPPV = LcSe = null;
        processBar.setText("NETI: ");
        NETI_NETI.this.setUpFields();
        processBar.setText("\nMemory: " + String.valueOf(Runtime.getRuntime().freeMemory()) + "\n");
        if (Action == 0) GoNETI(0);
        else if (Action == 1) GoNETI(1);
        else if (Action == 2) GoNETI(2);
        else if (Action == 3) CycleNETI();
        processBar.setText("\nMemory: " + String.valueOf(Runtime.getRuntime().freeMemory()) + "\n");
        ReadyToPaintRes = true;
      }
      catch (Exception ex) {
        isCycling = false;
        processBar.setText("Processing failed");
      }
      StopFinished_actionPerformed();
      AMF.setRunning(false, true, false);
    }
  }


}

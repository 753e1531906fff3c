/*
 * Produces time-course data for a network of nodes, either by loading a data file together with an
 * optional link-structure file, or by building a random or scale-free network and running kinetics
 * on it. Settings live in the underscore fields. SetDefaultMap, setInFields, setUpFields,
 * writeBinData and readBinData move those fields between the settings map, the widgets and a
 * binary stream. A run goes RunSimulate, then a background RunSimulation thread, then runSimulate,
 * then runFile or runModel. Both paths add Gaussian noise, keep a subset of time columns through
 * rejectTimeTrace, hand the table to BD and redraw the graph from Rates. Rates is a flattened n by
 * n link matrix indexed target * n + source, and the row-delete and row-merge handlers resize it
 * to match the table.
 */
package Model.NETI.Simulator;

import Algorithms.DataTable;
import Algorithms.MainFrame;
import Algorithms.Panels.AboutBox;
import Algorithms.Universal;

import Data.DataTableAffy;

import Model.BaseModel;
import Model.NETI.AboutSimNETIBox;
import Model.NETI.SBML;

import Simulator.SimMainFrame;
import Simulator.Simulator_2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class SimulatorNETI extends Simulator_2 {
    /**
     * Each static s_ string is the key passed to Universal.MapValue for the field declared just
     * after it.
     */
    private static String s_InputModel = "InputModel";
    /**
     * Index of the selected input tab: 0 is "File" and runs runFile; any other value runs
     * runModel.
     */
    private int _InputModel = 0;
    private static String s_CutTimeSteps = "CutTimeSteps";
    /**
     * Requested number of output times; rejectTimeTrace divides the table's column count by it to
     * get the block width.
     */
    private int _CutTimeSteps = 20;
    private static String s_FileData = "FileData";
    private String _FileData = "";
    private static String s_ImportStructure = "ImportStructure";
    private String _ImportStructure = "";
    /**
     * Format codes compared against the two radio buttons; only TXT is ever written by the export
     * path.
     */
    private int _StructureFormatXML = 0;
    private int _StructureFormatTXT = 1;
    private static String s_StructureFormat = "StructureFormat";
    private int _StructureFormat = _StructureFormatXML;

    private static String s_NumberNodes = "NumberNodes";
    private int _NumberNodes = 20;
    private static String s_TimeSteps = "TimeSteps";
    /**
     * Length of the simulated time grid; Decay and Error each hold _NumberNodes * _TimeSteps
     * values.
     */
    private int _TimeSteps = 1000;
    private static String s_TimeStep = "TimeStep";
    private double _TimeStep = 0.01;

    /**
     * Codes that match the order of the Random and Scale-Free tabs; runModel builds no links for
     * any other value, so Rates stays all zero.
     */
    private int _NetworkStructureRandom = 0;
    private int _NetworkStructureScaleFree = 1;
    private int _NetworkStructureFile = 2;
    private static String s_NetworkStructure = "Network Structure";
    private int _NetworkStructure = _NetworkStructureRandom;
    private static String s_RandomNetworkProbability = "RandomNetworkProbability";
    /**
     * Chance that any single matrix entry becomes a link in RandomNetwork.
     */
    private double _RandomNetworkProbability = 5.0 / 100;
    private static String s_ScaleFreeNetworkGamma = "ScaleFreeNetworkGamma";
    /**
     * ScaleFreeNetwork turns this into a redirect probability of 1 / (gamma - 1); for example, 2.5
     * gives about 0.667.
     */
    private double _ScaleFreeNetworkGamma = 2.5;

    private static String s_KineticsModel = "KineticsModel";
    /**
     * Index into KineticsModels, passed unchanged to Kinetics.NetworkKinetics.
     */
    private int _KineticsModel = 0;
    private static String s_KineticsRateRange = "KineticsRateRange";
    private double _KineticsRateRange = 1.0;
    private static String s_OverflowLimit = "OverflowLimit";
    /**
     * runModel keeps re-running the kinetics while the largest absolute Decay value is at or above
     * this limit.
     */
    private double _OverflowLimit = 100.0;

    /**
     * Set by StopSimulate and checked only inside runModel's overflow retry loop.
     */
    private boolean isStopped = false;
    /**
     * Single generator behind every random step: links, kinetics structure, noise and column
     * picking. setUpFields reseeds it unless _Seed is -1.
     */
    private java.util.Random RC = new java.util.Random();

    private Kinetics kinetics = null;

    /**
     * Decay and Error are node-major: the value for node i at step t is at i * _TimeSteps + t,
     * which is the order sendToSimulator reads them in.
     */
    public double Decay[] = null;
    public double Error[] = null;
    public double Time[] = null;
    /**
     * Flattened link matrix whose side equals the node count; it is null until a structure is
     * built or imported.
     */
    public double Rates[] = null;
    public double Initials[] = null;

    private SimulatorTablePanelNetwork jPanelNetwork =
            new SimulatorTablePanelNetwork(this);

    private ImageIcon EmptyIcon =
            new ImageIcon(BaseModel.class.getResource("Empty.png"));
    private JMenuItem jMenuItemImportStructure = new JMenuItem();
    private JMenuItem jMenuItemExportStructure = new JMenuItem();

    private JPanel jPanelMain = new JPanel();
    private BorderLayout borderLayoutMain = new BorderLayout();
    private JPanel jPanelControl = new JPanel();
    private BorderLayout borderLayoutControl = new BorderLayout();

    private JPanel jPanelOutputControl = new JPanel();
    private GridLayout gridLayoutOutputControl = new GridLayout();
    private JPanel jPanelCutTimeSteps = new JPanel();
    private GridLayout gridLayoutCutTimeSteps = new GridLayout();
    private JLabel jLabelCutTimeSteps = new JLabel();
    /**
     * Count spinners have a lower bound of 1 and no upper bound, so a cut of 0 can never reach the
     * division in rejectTimeTrace.
     */
    private SpinnerNumberModel snmCutTimeSteps =
            new SpinnerNumberModel(new Integer(_CutTimeSteps), new Integer(1), null, new Integer(1));
    private JSpinner jSpinnerCutTimeSteps = new JSpinner(snmCutTimeSteps);

    private JTabbedPane jTabbedPaneInputModel = new JTabbedPane();
    private JPanel jPanelFile = new JPanel();
    private BorderLayout borderLayoutFile = new BorderLayout();
    private JPanel jPanelSimulate = new JPanel();
    private BorderLayout borderLayoutSimulate = new BorderLayout();

    private JPanel jPanelFileSpec = new JPanel();
    private GridLayout gridLayoutFileSpec = new GridLayout();

    private JPanel jPanelFileData = new JPanel();
    private GridLayout gridLayoutFileData = new GridLayout();
    private JTextField jTextFieldFileData = new JTextField();
    private JButton jButtonFileData = new JButton();

    private JPanel jPanelImportStructure = new JPanel();
    private GridLayout gridLayoutImportStructure = new GridLayout();
    private JTextField jTextFieldImportStructure = new JTextField();
    private JButton jButtonImportStructure = new JButton();

    private JPanel jPanelStructureFormat = new JPanel();
    private GridLayout gridLayoutStructureFormat = new GridLayout();
    private JRadioButton jRadioButtonStructureFormatXML = new JRadioButton();
    private JRadioButton jRadioButtonStructureFormatTXT = new JRadioButton();
    private ButtonGroup buttonGroupStructureFormat = new ButtonGroup();

    private JPanel jPanelSimNetwork = new JPanel();
    private GridLayout gridLayoutSimNetwork = new GridLayout();
    private JPanel jPanelSimParameters = new JPanel();
    private GridLayout gridLayoutSimParameters = new GridLayout();

    private JPanel jPanelKinetics = new JPanel();
    private GridLayout gridLayoutKinetics = new GridLayout();
    private TitledBorder titledBorderKinetics = new TitledBorder(
            BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)), " Kinetics ");
    private JPanel jPanelNetworkStructure = new JPanel();
    private BorderLayout borderLayoutNetworkStructure = new BorderLayout();
    private JTabbedPane jTabbedPaneNetworkStructure = new JTabbedPane();
    private TitledBorder titledBorderNetworkStructure = new TitledBorder(
            BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)), " Network Structure ");
    private JPanel jPaneEmpty = new JPanel();

    private JPanel jPanelNumberNodes = new JPanel();
    private GridLayout gridLayoutNumberNodes = new GridLayout();
    private JLabel jLabelNumberNodes = new JLabel();
    private SpinnerNumberModel snmNumberNodes =
            new SpinnerNumberModel(new Integer(_NumberNodes), new Integer(1), null, new Integer(1));
    private JSpinner jSpinnerNumberNodes = new JSpinner(snmNumberNodes);

    private JPanel jPanelTimeSteps = new JPanel();
    private GridLayout gridLayoutTimeSteps = new GridLayout();
    private JLabel jLabelTimeSteps = new JLabel();
    private SpinnerNumberModel snmTimeSteps =
            new SpinnerNumberModel(new Integer(_TimeSteps), new Integer(1), null, new Integer(1));
    private JSpinner jSpinnerTimeSteps = new JSpinner(snmTimeSteps);

    private JPanel jPanelTimeStep = new JPanel();
    private GridLayout gridLayoutTimeStep = new GridLayout();
    private JLabel jLabelTimeStep = new JLabel();
    /**
     * Time step is limited to 0..1. A value of 0 gives a time grid where every entry is 0.0.
     */
    private SpinnerNumberModel snmTimeStep =
            new SpinnerNumberModel(new Double(_TimeStep), new Double(0.0), new Double(1.0), new Double(0.05));
    private JSpinner jSpinnerTimeStep = new JSpinner(snmTimeStep);

    private JPanel jPanelKineticsModel = new JPanel();
    private GridLayout gridLayoutKineticsModel = new GridLayout();
    private JLabel jLabelKineticsModel = new JLabel();
    /**
     * Item order defines the _KineticsModel index saved and restored by setInFields and
     * setUpFields.
     */
    private String KineticsModels[] = {"First", "Second"};
    private JComboBox jComboBoxKineticsModel = new JComboBox(KineticsModels);
    private JPanel jPanelKineticsRateRange = new JPanel();
    private GridLayout gridLayoutKineticsRateRange = new GridLayout();
    private JLabel jLabelKineticsRateRange = new JLabel();
    private SpinnerNumberModel snmKineticsRateRange =
            new SpinnerNumberModel(new Double(_KineticsRateRange), new Double(0.0), null, new Double(0.1));
    private JSpinner jSpinnerKineticsRateRange = new JSpinner(snmKineticsRateRange);
    private JPanel jPanelOverflowLimit = new JPanel();
    private GridLayout gridLayoutOverflowLimit = new GridLayout();
    private JLabel jLabelOverflowLimit = new JLabel();
    private SpinnerNumberModel snmOverflowLimit =
            new SpinnerNumberModel(new Double(_OverflowLimit), new Double(0.0), null, new Double(10.));
    private JSpinner jSpinnerOverflowLimit = new JSpinner(snmOverflowLimit);

    private JPanel jPanelRandomNetworkProbability = new JPanel();
    private GridLayout gridLayoutRandomNetworkProbability = new GridLayout();
    private JLabel jLabelRandomNetworkProbability = new JLabel();
    /**
     * Probability spinner is limited to 0..1, the valid range for comparison with nextDouble.
     */
    private SpinnerNumberModel snmRandomNetworkProbability =
            new SpinnerNumberModel(new Double(_RandomNetworkProbability), new Double(0.0), new Double(1.0), new Double(0.05));
    private JSpinner jSpinnerRandomNetworkProbability = new JSpinner(snmRandomNetworkProbability);
    private JPanel jPanelScaleFreeNetworkGamma = new JPanel();
    private GridLayout gridLayoutScaleFreeNetworkGamma = new GridLayout();
    private JLabel jLabelScaleFreeNetworkGamma = new JLabel();
    /**
     * The lower bound of 2.0 keeps 1 / (gamma - 1) at or below 1, so the redirect probability in
     * ScaleFreeNetwork stays valid.
     */
    private SpinnerNumberModel snmScaleFreeNetworkGamma =
            new SpinnerNumberModel(new Double(_ScaleFreeNetworkGamma), new Double(2.0), null, new Double(0.1));
    private JSpinner jSpinnerScaleFreeNetworkGamma = new JSpinner(snmScaleFreeNetworkGamma);

    /**
     * The result is passed to every Universal.MapValue lookup and appended to the network panel's
     * prefix, so it changes whenever the package or class name changes.
     */
    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    /**
     * Any exception from building the widgets is printed and otherwise ignored, which leaves a
     * partly built panel.
     */
    public SimulatorNETI() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the two structure menu items (Ctrl+U load, Ctrl+Shift+U save) and the layout. It has
     * a File tab with data, structure and format rows, and a Simulate tab with the run parameters,
     * a Kinetics group and the network-structure tabs. Tab and combo order here define the integer
     * codes stored in the settings.
     */
    private void jbInit() throws Exception {
        jMenuItemImportStructure.setHorizontalAlignment(SwingConstants.LEADING);
        jMenuItemImportStructure.setIcon(EmptyIcon);
        jMenuItemImportStructure.setText("Load Structure ...");
        jMenuItemImportStructure.setAccelerator(KeyStroke.getKeyStroke("control U"));
        jMenuItemImportStructure.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemImportStructure_actionPerformed(e);
            }
        });
        jMenuItemExportStructure.setHorizontalAlignment(SwingConstants.LEADING);
        jMenuItemExportStructure.setIcon(EmptyIcon);
        jMenuItemExportStructure.setText("Save Structure ...");
        jMenuItemExportStructure.setAccelerator(KeyStroke.getKeyStroke("control shift U"));
        jMenuItemExportStructure.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemExportStructure_actionPerformed(e);
            }
        });

        // jPanel1 is inherited; this panel's whole layout sits in its centre.
        jPanel1.add(jPanelMain, BorderLayout.CENTER);

        jPanelMain.setBorder(BorderFactory.createEtchedBorder());
        jPanelMain.setPreferredSize(new Dimension(556, 458));
        jPanelMain.setLayout(borderLayoutMain);
        jPanelMain.add(jPanelControl, BorderLayout.NORTH);
        jPanelMain.add(jPanelNetwork, BorderLayout.CENTER);

        jPanelSimNetwork.setLayout(gridLayoutSimNetwork);

        jPanelControl.setBorder(BorderFactory.createEtchedBorder());
        jPanelControl.setLayout(borderLayoutControl);
        jPanelControl.add(jPanelOutputControl, BorderLayout.SOUTH);
        jPanelControl.add(jTabbedPaneInputModel, BorderLayout.CENTER);
        // Adding File before Simulate makes tab index 0 mean file input, which runSimulate relies
        // on.
        jTabbedPaneInputModel.add(jPanelFile, "File");
        jTabbedPaneInputModel.add(jPanelSimulate, "Simulate");

        jPanelOutputControl.setLayout(gridLayoutOutputControl);
        jPanelOutputControl.add(jPanelCutTimeSteps, null);
        jPanelCutTimeSteps.setLayout(gridLayoutCutTimeSteps);
        jLabelCutTimeSteps.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelCutTimeSteps.setText("Out Times");
        jPanelCutTimeSteps.add(jLabelCutTimeSteps, null);
        jPanelCutTimeSteps.add(jSpinnerCutTimeSteps, null);

        jPanelFile.setLayout(borderLayoutFile);
        jPanelFile.add(jPanelFileSpec, BorderLayout.NORTH);

        jPanelFileSpec.setLayout(gridLayoutFileSpec);
        gridLayoutFileSpec.setRows(3);
        jPanelFileSpec.add(jPanelFileData, null);
        jPanelFileSpec.add(jPanelImportStructure, null);
        jPanelFileSpec.add(jPanelStructureFormat, null);

        jPanelFileData.setLayout(gridLayoutFileData);
        jTextFieldFileData.setText(_FileData);
        jTextFieldFileData.setEditable(false);
        jButtonFileData.setText("Data");
        jButtonFileData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonFileData_actionPerformed(e);
            }
        });
        jPanelFileData.add(jButtonFileData, null);
        jPanelFileData.add(jTextFieldFileData, null);
        jPanelImportStructure.setLayout(gridLayoutImportStructure);
        jTextFieldImportStructure.setText(_ImportStructure);
        jTextFieldImportStructure.setEditable(false);
        jButtonImportStructure.setText("Structure");
        jButtonImportStructure.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonImportStructure_actionPerformed(e);
            }
        });
        jPanelImportStructure.add(jButtonImportStructure, null);
        jPanelImportStructure.add(jTextFieldImportStructure, null);

        jPanelStructureFormat.setLayout(gridLayoutStructureFormat);
        jPanelStructureFormat.setBorder(BorderFactory.createEtchedBorder());
        jRadioButtonStructureFormatXML.setText("XML");
        buttonGroupStructureFormat.add(jRadioButtonStructureFormatXML);
        jPanelStructureFormat.add(jRadioButtonStructureFormatXML, null);
        // The initial radio state mirrors the default format; setInFields repeats this after
        // settings are loaded.
        jRadioButtonStructureFormatXML.setSelected(_StructureFormat == _StructureFormatXML);

        jRadioButtonStructureFormatTXT.setText("TXT");
        jPanelStructureFormat.add(jRadioButtonStructureFormatTXT, null);
        buttonGroupStructureFormat.add(jRadioButtonStructureFormatTXT);
        jRadioButtonStructureFormatTXT.setSelected(_StructureFormat == _StructureFormatTXT);

        jPanelSimulate.setLayout(borderLayoutSimulate);
        jPanelSimulate.add(jPanelSimParameters, BorderLayout.NORTH);
        jPanelSimulate.add(jPanelSimNetwork, BorderLayout.CENTER);
        jPanelSimNetwork.add(jPanelKinetics, null);
        jPanelSimNetwork.add(jPanelNetworkStructure, null);
        jPanelSimParameters.setLayout(gridLayoutSimParameters);
        // With two rows and four components the grid has two columns: Nodes and an empty filler on
        // top, Time Steps and Time Step below.
        gridLayoutSimParameters.setRows(2);
        jPanelSimParameters.add(jPanelNumberNodes, null);
        jPanelSimParameters.add(jPaneEmpty, null);
        jPanelSimParameters.add(jPanelTimeSteps, null);
        jPanelSimParameters.add(jPanelTimeStep, null);

        jPanelKinetics.setLayout(gridLayoutKinetics);
        gridLayoutKinetics.setRows(3);
        jPanelKinetics.setBorder(titledBorderKinetics);
        jPanelKinetics.add(jPanelKineticsModel, null);
        jPanelKinetics.add(jPanelKineticsRateRange, null);
        jPanelKinetics.add(jPanelOverflowLimit, null);
        jPanelNetworkStructure.setLayout(borderLayoutNetworkStructure);
        jPanelNetworkStructure.setBorder(titledBorderNetworkStructure);
        jPanelNetworkStructure.add(jTabbedPaneNetworkStructure, BorderLayout.CENTER);
        // Random first and Scale-Free second gives the 0 and 1 codes that runModel compares
        // _NetworkStructure with.
        jTabbedPaneNetworkStructure.add(jPanelRandomNetworkProbability, "Random");
        jTabbedPaneNetworkStructure.add(jPanelScaleFreeNetworkGamma, "Scale-Free");

        jPanelNumberNodes.setLayout(gridLayoutNumberNodes);
        jLabelNumberNodes.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelNumberNodes.setText("Nodes");
        jPanelNumberNodes.add(jLabelNumberNodes, null);
        jPanelNumberNodes.add(jSpinnerNumberNodes, null);
        jPanelTimeSteps.setLayout(gridLayoutTimeSteps);
        jLabelTimeSteps.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelTimeSteps.setText("Time Steps");
        jPanelTimeSteps.add(jLabelTimeSteps);
        jPanelTimeSteps.add(jSpinnerTimeSteps);
        jPanelTimeStep.setLayout(gridLayoutTimeStep);
        jLabelTimeStep.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelTimeStep.setText("Time Step");
        jPanelTimeStep.add(jLabelTimeStep);
        jPanelTimeStep.add(jSpinnerTimeStep);

        jPanelKineticsModel.setLayout(gridLayoutKineticsModel);
        jLabelKineticsModel.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelKineticsModel.setText("Rate Law");
        jPanelKineticsModel.add(jLabelKineticsModel, null);
        jPanelKineticsModel.add(jComboBoxKineticsModel, null);
        jPanelKineticsRateRange.setLayout(gridLayoutKineticsRateRange);
        jLabelKineticsRateRange.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelKineticsRateRange.setText("Rate Range");
        jPanelKineticsRateRange.add(jLabelKineticsRateRange, null);
        jPanelKineticsRateRange.add(jSpinnerKineticsRateRange, null);
        jPanelOverflowLimit.setLayout(gridLayoutOverflowLimit);
        jLabelOverflowLimit.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelOverflowLimit.setText("Overflow");
        jPanelOverflowLimit.add(jLabelOverflowLimit, null);
        jPanelOverflowLimit.add(jSpinnerOverflowLimit, null);
        jPanelRandomNetworkProbability.setLayout(gridLayoutRandomNetworkProbability);
        jLabelRandomNetworkProbability.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelRandomNetworkProbability.setText("p Link");
        jPanelRandomNetworkProbability.add(jLabelRandomNetworkProbability, null);
        jPanelRandomNetworkProbability.add(jSpinnerRandomNetworkProbability, null);
        jPanelScaleFreeNetworkGamma.setLayout(gridLayoutScaleFreeNetworkGamma);
        jLabelScaleFreeNetworkGamma.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelScaleFreeNetworkGamma.setText("Gamma");
        jPanelScaleFreeNetworkGamma.add(jLabelScaleFreeNetworkGamma, null);
        jPanelScaleFreeNetworkGamma.add(jSpinnerScaleFreeNetworkGamma, null);
    }

    @Override
    public void SetDefaultMap(String type, TreeMap<String, String> map)
            throws Exception {
        // Superclass and network panel settings are loaded first; the panel gets the type with the
        // class name appended.
        super.SetDefaultMap(type, map);
        jPanelNetwork.SetDefaultMap(type + getClassName(), map);

        // Each field is looked up under type, class name and its s_ key, with the current value
        // passed as the last argument.
        this._InputModel = Universal.MapValue(map, type, getClassName(), s_InputModel, _InputModel);
        this._CutTimeSteps = Universal.MapValue(map, type, getClassName(), s_CutTimeSteps, _CutTimeSteps);
        this._FileData = Universal.MapValue(map, type, getClassName(), s_FileData, _FileData);
        this._ImportStructure = Universal.MapValue(map, type, getClassName(), s_ImportStructure, _ImportStructure);
        this._StructureFormat = Universal.MapValue(map, type, getClassName(), s_StructureFormat, _StructureFormat);

        this._NumberNodes = Universal.MapValue(map, type, getClassName(), s_NumberNodes, _NumberNodes);
        this._TimeSteps = Universal.MapValue(map, type, getClassName(), s_TimeSteps, _TimeSteps);
        this._TimeStep = Universal.MapValue(map, type, getClassName(), s_TimeStep, _TimeStep);

        this._KineticsModel = Universal.MapValue(map, type, getClassName(), s_KineticsModel, _KineticsModel);
        this._KineticsRateRange = Universal.MapValue(map, type, getClassName(), s_KineticsRateRange, _KineticsRateRange);
        this._OverflowLimit = Universal.MapValue(map, type, getClassName(), s_OverflowLimit, _OverflowLimit);

        this._NetworkStructure = Universal.MapValue(map, type, getClassName(), s_NetworkStructure, _NetworkStructure);
        this._RandomNetworkProbability = Universal.MapValue(map, type, getClassName(), s_RandomNetworkProbability, _RandomNetworkProbability);
        this._ScaleFreeNetworkGamma = Universal.MapValue(map, type, getClassName(), s_ScaleFreeNetworkGamma, _ScaleFreeNetworkGamma);
    }

    @Override
    public void setInFields()
            throws Exception {
        // Pushes the fields into the widgets. An index outside the tabs or combo items makes
        // setSelectedIndex throw; for example, a stored _NetworkStructure of 2 has no third tab.
        super.setInFields();
        this.jPanelNetwork.setInFields();

        this.jTabbedPaneInputModel.setSelectedIndex(this._InputModel);
        this.snmCutTimeSteps.setValue(new Integer(this._CutTimeSteps));
        this.jTextFieldFileData.setText(this._FileData);
        this.jTextFieldImportStructure.setText(this._ImportStructure);
        this.jRadioButtonStructureFormatXML.setSelected(this._StructureFormat == _StructureFormatXML);
        this.jRadioButtonStructureFormatTXT.setSelected(this._StructureFormat == _StructureFormatTXT);

        this.snmNumberNodes.setValue(new Integer(this._NumberNodes));
        this.snmTimeSteps.setValue(new Integer(this._TimeSteps));
        this.snmTimeStep.setValue(new Double(this._TimeStep));

        this.jComboBoxKineticsModel.setSelectedIndex(this._KineticsModel);
        this.snmKineticsRateRange.setValue(new Double(this._KineticsRateRange));
        this.snmOverflowLimit.setValue(new Double(this._OverflowLimit));

        this.jTabbedPaneNetworkStructure.setSelectedIndex(this._NetworkStructure);
        this.snmRandomNetworkProbability.setValue(new Double(this._RandomNetworkProbability));
        this.snmScaleFreeNetworkGamma.setValue(new Double(this._ScaleFreeNetworkGamma));
    }

    @Override
    public void setUpFields()
            throws Exception {
        super.setUpFields();
        this.jPanelNetwork.setUpFields();

        // Inverse of setInFields: reads every widget back into its field before a run or save.
        this._InputModel = this.jTabbedPaneInputModel.getSelectedIndex();
        this._CutTimeSteps = ((Integer) this.snmCutTimeSteps.getValue()).intValue();
        this._FileData = this.jTextFieldFileData.getText();
        this._ImportStructure = this.jTextFieldImportStructure.getText();
        // Only the XML button is checked, so any state without XML selected is stored as TXT.
        this._StructureFormat = this.jRadioButtonStructureFormatXML.isSelected() ? _StructureFormatXML : _StructureFormatTXT;

        this._NumberNodes = ((Integer) this.snmNumberNodes.getValue()).intValue();
        this._TimeSteps = ((Integer) this.snmTimeSteps.getValue()).intValue();
        this._TimeStep = ((Double) this.snmTimeStep.getValue()).doubleValue();

        this._KineticsModel = this.jComboBoxKineticsModel.getSelectedIndex();
        this._KineticsRateRange = ((Double) this.snmKineticsRateRange.getValue()).doubleValue();
        this._OverflowLimit = ((Double) this.snmOverflowLimit.getValue()).doubleValue();

        this._NetworkStructure = this.jTabbedPaneNetworkStructure.getSelectedIndex();
        this._RandomNetworkProbability = ((Double) this.snmRandomNetworkProbability.getValue()).doubleValue();
        this._ScaleFreeNetworkGamma = ((Double) this.snmScaleFreeNetworkGamma.getValue()).doubleValue();

        // Reseeding on each read of the fields makes a run repeat exactly for a fixed seed.
        if (this._Seed != -1) {      // -1 keeps the generator's default seed
            this.RC.setSeed(this._Seed);
        }
    }

    @Override
    public void writeBinData(java.io.ObjectOutputStream stream)
            throws Exception {
        // Write order is superclass, Rates, network panel, then the fields in a fixed sequence;
        // readBinData must read in exactly this order.
        super.writeBinData(stream);
        stream.writeObject(this.Rates);

        this.jPanelNetwork.writeBinData(stream);

        stream.writeObject(new Integer(this._InputModel));
        stream.writeObject(new Integer(this._CutTimeSteps));
        stream.writeObject(this._FileData);
        stream.writeObject(this._ImportStructure);
        stream.writeObject(new Integer(this._StructureFormat));

        stream.writeObject(new Integer(this._NumberNodes));
        stream.writeObject(new Integer(this._TimeSteps));
        stream.writeObject(new Double(this._TimeStep));

        stream.writeObject(new Integer(this._KineticsModel));
        stream.writeObject(new Double(this._KineticsRateRange));
        stream.writeObject(new Double(this._OverflowLimit));

        stream.writeObject(new Integer(this._NetworkStructure));
        stream.writeObject(new Double(this._RandomNetworkProbability));
        stream.writeObject(new Double(this._ScaleFreeNetworkGamma));
    }

    @Override
    public void readBinData(java.io.ObjectInputStream stream)
            throws Exception {
        super.readBinData(stream);
        // Rates is read straight after the superclass data, mirroring writeBinData, and may be
        // null if it was null when saved.
        this.Rates = (double[]) stream.readObject();

        this.jPanelNetwork.readBinData(stream);

        this._InputModel = ((Integer) stream.readObject()).intValue();
        this._CutTimeSteps = ((Integer) stream.readObject()).intValue();
        this._FileData = (String) stream.readObject();
        this._ImportStructure = (String) stream.readObject();
        this._StructureFormat = ((Integer) stream.readObject()).intValue();

        this._NumberNodes = ((Integer) stream.readObject()).intValue();
        this._TimeSteps = ((Integer) stream.readObject()).intValue();
        this._TimeStep = ((Double) stream.readObject()).doubleValue();

        this._KineticsModel = ((Integer) stream.readObject()).intValue();
        this._KineticsRateRange = ((Double) stream.readObject()).doubleValue();
        this._OverflowLimit = ((Double) stream.readObject()).doubleValue();

        this._NetworkStructure = ((Integer) stream.readObject()).intValue();
        this._RandomNetworkProbability = ((Double) stream.readObject()).doubleValue();
        this._ScaleFreeNetworkGamma = ((Double) stream.readObject()).doubleValue();

        // Once all fields are restored, BD.openData is called again when data was stored.
        if (this.BD.isDataReady) this.BD.openData();
    }

    @Override
    public void setControlEnabled() {
        super.setControlEnabled();
        // isRun comes from the top-level MainFrame, so this must only be called once the panel is
        // inside such a frame.
        boolean isRun = ((MainFrame) this.getTopLevelAncestor()).getRunning();

        this.jLabelCutTimeSteps.setEnabled(!isRun);
        this.jSpinnerCutTimeSteps.setEnabled(!isRun);

        // Import needs BD.isDataReady because importStructure reads node names from the loaded
        // table. Export needs a non-null Rates.
        this.jMenuItemImportStructure.setEnabled(!isRun && this.BD.isDataReady);
        this.jMenuItemExportStructure.setEnabled(!isRun && this.Rates != null);

        this.jButtonFileData.setEnabled(!isRun);
        this.jTextFieldFileData.setEnabled(!isRun);
        this.jButtonImportStructure.setEnabled(!isRun && this.BD.isDataReady);
        this.jTextFieldImportStructure.setEnabled(!isRun);
        this.jRadioButtonStructureFormatXML.setEnabled(!isRun);
        this.jRadioButtonStructureFormatTXT.setEnabled(!isRun);

        this.jSpinnerNumberNodes.setEnabled(!isRun);
        this.jLabelNumberNodes.setEnabled(!isRun);
        this.jLabelTimeSteps.setEnabled(!isRun);
        this.jSpinnerTimeSteps.setEnabled(!isRun);
        this.jLabelTimeStep.setEnabled(!isRun);
        this.jSpinnerTimeStep.setEnabled(!isRun);

        this.jLabelKineticsModel.setEnabled(!isRun);
        this.jComboBoxKineticsModel.setEnabled(!isRun);
        this.jLabelKineticsRateRange.setEnabled(!isRun);
        this.jSpinnerKineticsRateRange.setEnabled(!isRun);
        this.jLabelOverflowLimit.setEnabled(!isRun);
        this.jSpinnerOverflowLimit.setEnabled(!isRun);

        this.jTabbedPaneNetworkStructure.setEnabled(!isRun);
        this.jLabelRandomNetworkProbability.setEnabled(!isRun);
        this.jSpinnerRandomNetworkProbability.setEnabled(!isRun);
        this.jLabelScaleFreeNetworkGamma.setEnabled(!isRun);
        this.jSpinnerScaleFreeNetworkGamma.setEnabled(!isRun);
    }


    @Override
    public void openData() {
        // SF is taken from the top-level ancestor before the superclass runs. Afterwards the frame
        // is marked ready to send and its controls are refreshed.
        SF = (SimMainFrame) this.getTopLevelAncestor();
        super.openData();
        SF.isReadyToSend = true;
        SF.setControlEnabled();
        this.repaint();
    }

    @Override
    public void closeData() {
        super.closeData();
    }

    @Override
    public AboutBox getAboutBox() {
        return new AboutSimNETIBox();
    }

    @Override
    public void FillInMenuFile(JMenu menuFile) {
        // A separator is added only when the menu already has items, so an empty menu does not
        // start with one.
        if(menuFile.getItemCount() > 0) menuFile.addSeparator();
        menuFile.add(this.jMenuItemImportStructure);
        menuFile.add(this.jMenuItemExportStructure);
        BD.FillInMenuLoad(menuFile);
        BD.FillInMenuSave(menuFile);

        // After BD adds its load and save items, the item second from the end is removed. The item
        // that is then second from the end gets the empty icon. With N items, index N - 2 is
        // removed and index N - 3 is given the icon.
        menuFile.remove(menuFile.getItemCount() - 2);
        menuFile.getItem(menuFile.getItemCount() - 2).setIcon(this.EmptyIcon);
    }

    private void makeUpNetworkGraph() {
        // No-op when no structure exists. Otherwise the graph uses the row names of BD's ME table
        // as node labels, so Rates must have the same side as that table.
        if (Rates != null) {
            this.jPanelNetwork.setNetwork(((DataTableAffy) BD).getMETable().getRowsNames(null), Rates, null);
        }
    }

    // -------------- Random Generator --------------

    public java.util.Random getRC() {
        // Shared so callers draw from the same seeded sequence as the simulation.
        return RC;
    }


    // -------------- Simulator = Flow --------------

    @Override
    public void FromSimulator()
            throws Exception {
        super.FromSimulator();
    }

    @Override
    public void ToSimulator()
            throws Exception {
        super.ToSimulator();
    }

    @Override
    public void StopSimulate() {
        // Only sets the flag. runModel sees it after a kinetics attempt overflows; runFile never
        // checks it.
        this.isStopped = true;
    }

    /**
     * Runs one simulation off the calling thread. Sending is blocked and the frame is marked
     * running for the duration. Because runSimulate catches its own exceptions, setRunning(false)
     * is reached even when a run fails.
     */
    class RunSimulation implements Runnable {
        public RunSimulation() {
        }

        public void run() {
            SimulatorNETI.this.SF.isReadyToSend = false;
            SimulatorNETI.this.SF.setRunning(true);
            SimulatorNETI.this.runSimulate();
            SimulatorNETI.this.SF.setRunning(false);
        }
    }

    @Override
    public void RunSimulate() {
        // A new thread per call; nothing here stops two runs from being started at once.
        new Thread(new RunSimulation()).start();
    }

    /**
     * Shows progress in the status bar, clears any earlier stop request and dispatches on
     * _InputModel. Success re-enables sending. Any exception, including bad noise text or index
     * errors from the network builders, ends in "Simulation failed" with sending disabled.
     */
    public void runSimulate() {
        try {
            this.StatusBar.removeAll();
            this.StatusBar.add(new JLabel("Simulation ..."), BorderLayout.WEST);
            this.StatusBar.updateUI();
            this.isStopped = false;

            if (this._InputModel == 0) {
                runFile();
            } else {
                runModel();
            }

            this.isStopped = false;
            this.StatusBar.removeAll();
            this.StatusBar.add(new JLabel("Simulation finished"), BorderLayout.WEST);
            this.StatusBar.updateUI();
            SF.isReadyToSend = true;
        } catch (Exception e) {
            this.StatusBar.removeAll();
            this.StatusBar.add(new JLabel("Simulation failed"), BorderLayout.WEST);
            this.StatusBar.updateUI();
            SF.isReadyToSend = false;
        }
    }

    private void runModel()
            throws Exception {

        // A fresh all-zero matrix is built on every run, so earlier imported or edited structure
        // is discarded.
        this.Rates = new double[_NumberNodes * _NumberNodes];
        if (this._NetworkStructure == this._NetworkStructureRandom) {
            RandomNetwork();
        } else if (this._NetworkStructure == this._NetworkStructureScaleFree) {
            ScaleFreeNetwork();
        }

        this.Decay = new double[_NumberNodes * _TimeSteps];
        this.Error = new double[_NumberNodes * _TimeSteps];
        this.Time = new double[_TimeSteps];
        this.Initials = new double[_NumberNodes];

        // Time is an even grid starting at 0. With dt 0.01 and 1000 steps the last entry is about
        // 9.99.
        Time[0] = 0.0;
        for (int t = 1; t < _TimeSteps; t++) {
            Time[t] = Time[t - 1] + _TimeStep;
        }
        // Every node starts at 1.0 on each run.
        for (int i = 0; i < _NumberNodes; i++) {
            Initials[i] = 1.0;
        }

        this.kinetics = new Kinetics();
        // Decay and Time are handed to the kinetics object once; the loop below then inspects
        // Decay after each NetworkKinetics call.
        this.kinetics.setData(Decay, Time);

        // Each attempt calls setStructure again with RC and restarts from Initials. The loop ends
        // when the largest absolute Decay value falls below the overflow limit, or on a stop
        // request. A stopped run still goes on to add noise and send its last result.
        do {
            this.kinetics.setStructure(Rates, _NumberNodes, _KineticsRateRange, RC);
            this.kinetics.setInitials(Initials);

            this.kinetics.NetworkKinetics(_KineticsModel);
            double maxd = 0.0;
            for (int i = 0; i < Decay.length; i++) {
                if (maxd < Math.abs(Decay[i])) {
                    maxd = Math.abs(Decay[i]);
                }
            }
            if (maxd < _OverflowLimit) break;

            if (this.isStopped) break;

            this.StatusBar.removeAll();
            this.StatusBar.add(new JLabel("* Overflow: " + String.valueOf(maxd)), BorderLayout.WEST);
            this.StatusBar.updateUI();
        } while (true);

        // Initials is refilled from the kinetics object after the final attempt.
        this.kinetics.getInitials(Initials);

        // Noise must come after the kinetics, because generateNoise both sets Error and perturbs
        // Decay in place before sendToSimulator copies them.
        generateNoise();
        sendToSimulator();
        makeUpNetworkGraph();
    }

    /**
     * Every entry, including the diagonal, is set to 1 independently with the given probability.
     * With 20 nodes and 0.05 that is about 20 links out of 400 entries.
     */
    private void RandomNetwork() {
        for (int i = 0; i < _NumberNodes * _NumberNodes; i++) {
            this.Rates[i] = RC.nextDouble() < _RandomNetworkProbability ? 1 : 0;
        }
    }

    /**
     * Grows a network one node at a time. Needs at least 2 nodes: with 1 node the seed link
     * indexes past the one-element array and the run fails.
     */
    private void ScaleFreeNetwork() {
        Arrays.fill(this.Rates, 0.0);
        // For example, gamma 2.5 gives p = 1 / 1.5, about 0.667; gamma 2.0 gives p = 1, so every
        // new node is redirected.
        double p = 1.0 / (_ScaleFreeNetworkGamma - 1);

        // Nodes 0 and 1 start linked in both directions so later nodes have something to attach
        // to.
        this.Rates[1 * _NumberNodes + 0] = 1;
        Rates[0 * _NumberNodes + 1] = 1;
        for (int n = 2; n < _NumberNodes; n++) {
            // r is a uniform pick among the existing nodes 0..n-1.
            int r = (int) (RC.nextDouble() * n);
            // With probability p the new node links to the first node that r's row points to,
            // instead of to r itself. If r's row is empty, rk stays r. Only row n is written, so
            // each new node gets exactly one outgoing entry.
            if (RC.nextDouble() < p) {
                int rk = r;
                for (int k = 0; k < n; k++) {
                    if (Rates[r * _NumberNodes + k] != 0.0) {
                        rk = k;
                        break;
                    }
                }
                this.Rates[n * _NumberNodes + rk] = 1;
            } else {
                this.Rates[n * _NumberNodes + r] = 1;
            }
        }
    }

    private void sendToSimulator()
            throws Exception {
        // The table has one row per node and two columns per time step: even columns hold values,
        // odd columns hold their errors.
        DataTable dt = DataTable.MakeDataTable(_NumberNodes, _TimeSteps * 2);
        dt.setTableHeader(1, 1, "SE");

        // Only even positions receive a time (rounded to 3 places); odd positions stay 0.0. For
        // step 2 with dt 0.01, t[4] = 0.02.
        double t[] = new double[_TimeSteps * 2];
        for (int i = 0; i < _TimeSteps; i++) {
            t[i * 2] = Double.valueOf(Universal.outDouble(Time[i], 3));
        }
        dt.setColumnsHeaders(dt.getColumnsNames(null), t, null);

        // kk walks Decay and Error in their node-major order, matching the nested row-then-step
        // loops.
        int kk = 0;
        for (int i = 0; i < _NumberNodes; i++) {
            for (int j = 0; j < _TimeSteps; j++, kk++) {
                dt.setData(i, 2 * j, Universal.outDouble(Decay[kk], 9));
                dt.setData(i, 2 * j + 1, Universal.outDouble(Error[kk], 9));
            }
        }

        // The table is thinned by rejectTimeTrace before it is passed to BD.importData.
        BD.importData(rejectTimeTrace(dt));
    }

    private void generateNoise() {
        // Noise settings are read directly from the superclass widgets rather than from saved
        // fields. Non-numeric text in the ratio field throws NumberFormatException, which
        // runSimulate reports as a failed run.
        this._NoiseType = this.jComboBoxNoiseType.getSelectedIndex();
        this._NoiseToSignal = Double.valueOf(this.jTextFieldNoiseToSignal.getText()).doubleValue();

        // Type 0 gives constant noise, type 1 noise proportional to |value|, type 2 noise
        // proportional to its square root. Any other index leaves se at 0 and adds no noise. For
        // example, value 4, type 2, ratio 0.1 gives Error 0.2 and Decay += N(0,1) * 0.2.
        for (int i = 0; i < Decay.length; i++) {
            double me = Math.abs(Decay[i]);
            double se = 0.0;
            switch (_NoiseType) {
                case 0:
                    se = 1.0;
                    break;
                case 1:
                    se = me;
                    break;        //em
                case 2:
                    se = Math.sqrt(me);
                    break;   //sqrt(em)
            }

            // Error is set from the value before it is perturbed, so it records the standard
            // deviation that was used.
            Error[i] = se * this._NoiseToSignal;
            Decay[i] += RC.nextGaussian() * Error[i];
        }
    }

    /**
     * Splits the columns into blocks of width k, the column count divided by _CutTimeSteps and
     * rounded up to an even number. One value/error pair is flagged per block in the array handed
     * to ShrinkDataTable. For 2000 columns and a cut of 20, k is 100 and j runs 100..1900,
     * flagging 19 pairs.
     */
    private DataTable rejectTimeTrace(DataTable dt) {
        int n = dt.getColumnsCount();
        int cut = n / this._CutTimeSteps;
        // Forcing k to be even keeps each block starting on a value column. A cut of 25 becomes k
        // = 26.
        int k = cut + cut % 2;

        boolean remove[] = new boolean[n];

        if (k >= 2) {
            Arrays.fill(remove, false);
            for (int j = k; j < n; j += k) {
                // l is drawn from 0..k-2. An odd draw is moved by one in a random direction, which
                // always gives an even l within 0..k-2. Since j is a multiple of an even k, j - l
                // is then an even value column and j - l + 1 is its error column.
                int l = RC.nextInt(k - 1);
                if (l % 2 != 0) {
                    l += RC.nextFloat() < 0.5 ? -1 : 1;
                    if (l >= k) l = k - 1;
                }
                remove[j - l + 1] = remove[j - l] = true;
            }
        } else {
            // When the table has fewer than about two columns per requested output time, every
            // column is flagged instead.
            Arrays.fill(remove, true);
        }
        return dt.ShrinkDataTable(null, remove);
    }

    private void runFile()
            throws Exception {
        // An empty data path returns quietly, and runSimulate still reports the run as finished.
        if (this._FileData.equals("")) return;
        BD.importData(this._FileData, false);

        // Values and errors are taken from the loaded table, given noise as in runModel, then
        // written back.
        this.Decay = ((DataTableAffy) BD).getMEasVector();
        this.Error = ((DataTableAffy) BD).getSEasVector();
        generateNoise();
        ((DataTableAffy) BD).setMEasVector(Decay);
        ((DataTableAffy) BD).setSEasVector(Error);

        // The noisy table is copied, thinned and imported again. The structure is loaded last
        // because importStructure takes its node names from the table now in BD.
        BD.importData(rejectTimeTrace(((DataTableAffy) BD).getDataTable().ShrinkDataTable(null, null)));
        importStructure();
    }

    private void jButtonFileData_actionPerformed(ActionEvent e) {
        // The current path is passed to BD first. The load only runs and the path is only stored
        // when BD.getLoadFileName(true) returns a name.
        this.BD.setFileName(this._FileData);
        if (this.BD.getLoadFileName(true) != null) {
            this.BD.LoadData_actionPerformed(false);
            setFileData(this.BD.getLoadFileName(false));
        }
    }

    public void setFileData(String fileData) {
        // Keeps the field and the text box in step with a single assignment.
        this.jTextFieldFileData.setText(this._FileData = fileData);
    }

    private void jMenuItemImportStructure_actionPerformed(ActionEvent e) {
        ImportStructure_actionPerformed();
    }

    private void jButtonImportStructure_actionPerformed(ActionEvent e) {
        ImportStructure_actionPerformed();
    }

    private void ImportStructure_actionPerformed() {
        // Cancelling the file choice leaves the current structure untouched.
        String fileName = Universal.selectFileName(this, this._FileData, null, java.awt.FileDialog.LOAD, true, true);
        if (fileName == null) return;

        this.jTextFieldImportStructure.setText(this._ImportStructure = fileName);
        // A .xml or .txt extension selects the matching format. Any other extension keeps the
        // previous choice, and the radio buttons are updated to match before loading.
        String ext = Universal.getExtension(this._ImportStructure);
        if (ext.equalsIgnoreCase("xml")) _StructureFormat = this._StructureFormatXML;
        if (ext.equalsIgnoreCase("txt")) _StructureFormat = this._StructureFormatTXT;
        this.jRadioButtonStructureFormatXML.setSelected(this._StructureFormat == _StructureFormatXML);
        this.jRadioButtonStructureFormatTXT.setSelected(this._StructureFormat == _StructureFormatTXT);

        importStructure();
    }

    public void importStructure() {
        // Rates is resized to the current row count and cleared, and the graph panel is emptied,
        // before anything is read. An empty path therefore leaves no links and an empty graph.
        String[] aktName = ((DataTableAffy) BD).getMETable().getRowsNames(null);
        int n = aktName.length;
        this.Rates = new double[n * n];

        Arrays.fill(Rates, 0.0);
        this.jPanelNetwork.nullData();

        if (this._ImportStructure.equals("")) return;
        try {
            // The format is taken from the radio buttons, which every caller in this class keeps
            // in step with _StructureFormat.
            if (this.jRadioButtonStructureFormatXML.isSelected()) {
                importStructureXML(this._ImportStructure, aktName, n);
            } else if (this.jRadioButtonStructureFormatTXT.isSelected()) {
                importStructureTXT(this._ImportStructure, aktName, n);
            }
        } catch (Exception e) {
            // Any failure, including parse errors thrown as runtime exceptions, is reported in a
            // dialog. The graph is still redrawn with whatever links were set before the failure.
            JOptionPane.showMessageDialog(null,
                    " Structure " + this._ImportStructure + " can not be loaded.\n",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        makeUpNetworkGraph();
    }

    /**
     * Each line holds a source name and a target name separated by spaces; extra tokens are
     * ignored. Names are matched against the table's row names, taking the first match. Lines with
     * an unknown name are skipped. With the source at row 3, the target at row 5 and n = 10, entry
     * 53 becomes 1.
     */
    private void importStructureTXT(String fileName, String[] aktName, int n)
            throws Exception {
        File fin = new File(fileName);

        try (BufferedReader in = new BufferedReader(new FileReader(fin))) {
            while (in.ready()) {
                StringTokenizer st = new StringTokenizer(in.readLine(), " ");
                // A line with fewer than two tokens throws NoSuchElementException, which is not
                // caught here and reaches importStructure's dialog.
                String s1 = st.nextToken();
                String s2 = st.nextToken();

                int i1 = -1;
                for (int k = 0; k < n; k++) {
                    if (aktName[k].equals(s1)) {
                        i1 = k;
                        break;
                    }
                }

                int i2 = -1;
                for (int k = 0; k < n; k++) {
                    if (aktName[k].equals(s2)) {
                        i2 = k;
                        break;
                    }
                }

                if (i1 >= 0 && i2 >= 0) {
                    this.Rates[i2 * n + i1] = 1;
                }
            }
        } catch (IOException e) {
            // IO and number errors are rethrown as a plain Exception, which the caller turns into
            // the error dialog.
            throw new Exception();
        } catch (NumberFormatException e) {
            throw new Exception();
        }
    }

    private void importStructureXML(String fileName, String[] aktName, int n)
            throws Exception {
        // A null result counts as a load failure. The list is read as alternating entries: an
        // input-name list at even indices and an output-name list at the following odd index.
        ArrayList<ArrayList<String>> reactions = SBML.reactionSpecies(fileName);
        if (reactions == null) throw new Exception();

        // An odd-length list makes get(r + 1) throw on the last pair, which ends in the caller's
        // dialog.
        for (int r = 0; r < reactions.size(); r += 2) {
            ArrayList<String> in = reactions.get(r + 0);
            ArrayList<String> out = reactions.get(r + 1);

            for (int i = 0; i < in.size(); i++) {
                int i1 = -1;
                // Unlike the TXT reader, this loop does not break, so a repeated row name resolves
                // to its last occurrence.
                for (int k = 0; k < n; k++) {
                    if (aktName[k].equals(in.get(i))) {
                        i1 = k;
                    }
                }

                for (int j = 0; j < out.size(); j++) {
                    int i2 = -1;
                    for (int k = 0; k < n; k++) {
                        if (aktName[k].equals(out.get(j))) {
                            i2 = k;
                        }
                    }

                    if (i1 >= 0 && i2 >= 0) {
                        // Every input and output pair found in the table is linked in both
                        // directions, so XML structures are always symmetric.
                        Rates[i2 * n + i1] = Rates[i1 * n + i2] = 1;
                    }
                }
            }
        }
    }

    private void jMenuItemExportStructure_actionPerformed(ActionEvent e) {
        ExportStructure_actionPerformed();
    }

    private void ExportStructure_actionPerformed() {
        // Cancelling the file choice writes nothing. Otherwise the saved file becomes the current
        // structure file and the format switches to TXT, the only format written.
        String fileName = Universal.selectFileName(this, this._FileData, null, java.awt.FileDialog.SAVE, true, true);
        if (fileName == null) return;

        this.jTextFieldImportStructure.setText(this._ImportStructure = fileName);
        this._StructureFormat = this._StructureFormatTXT;

        this.jRadioButtonStructureFormatXML.setSelected(this._StructureFormat == _StructureFormatXML);
        this.jRadioButtonStructureFormatTXT.setSelected(this._StructureFormat == _StructureFormatTXT);

        // The node count comes from BD's row names and must match the side of Rates, or indexing
        // goes past the array.
        String[] aktName = ((DataTableAffy) BD).getMETable().getRowsNames(null);
        try {
            exportStructureTXT(fileName, aktName, aktName.length);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                    " Structure " + this._ImportStructure + " can not be saved.\n",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes one "source target" line for each non-zero entry, taking source columns in order and
     * then targets. This is the layout importStructureTXT reads back. A null Rates produces an
     * empty file.
     */
    private void exportStructureTXT(String fileName, String[] aktName, int n)
            throws Exception {
        File fout = new File(fileName);

        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(fout));

            if (this.Rates != null) {
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        if (Rates[j * n + i] != 0.0) {
                            out.write(aktName[i] + " " + aktName[j]);
                            out.newLine();
                        }
                    }
                }
            }
            out.close();
        } catch (IOException e) {
            throw new Exception();
        } catch (NumberFormatException e) {
            throw new Exception();
        }
    }

    /**
     * Passes the node picked in the graph to the table as its selected row; RowSelected does the
     * reverse.
     */
    public void NodeSelected() {
        ((DataTableAffy) BD).setSelectedRow(this.jPanelNetwork.getSelectedNode());
    }

    public void RowSelected(int index) {
        this.jPanelNetwork.setSelectedNode(index);
    }

    /**
     * In not[], false marks a row that is deleted or merged; true rows are kept.
     */
    public void RowsDeleted(boolean not[]) {
        DeleteNodes(not);
    }

    public void RowsMerged(boolean not[]) {
        MergeNodes(not);
    }


    /**
     * Removes every node whose flag is false, working from the last index down so that lower
     * indices stay valid while entries are shifted. The array keeps stride n throughout, and the
     * top-left m by m block is copied out at the end. With n = 3 and node 1 removed, entries
     * (2,2), (2,0) and (0,2) move to (1,1), (1,0) and (0,1).
     */
    private void DeleteNodes(boolean not[]) {
        int m, n = not.length;

        m = n;
        for (int i = not.length - 1; i >= 0; i--) {
            if (!not[i]) {
                // The three shifts cover the parts of the matrix after the removed index: rows
                // below it move up in the columns before it, columns after it move left in the
                // rows above it, and the lower-right block moves diagonally up and left. The
                // top-left block before the index stays in place.
                for (int j = i; j < n - 1; j++) { //shift rows (state)
                    for (int k = 0; k < i; k++) {
                        Rates[j * n + k] = Rates[(j + 1) * n + k];
                    }
                }
                for (int j = 0; j < i; j++) { //shift cols (from)
                    for (int k = i; k < n - 1; k++) {
                        Rates[j * n + k] = Rates[j * n + k + 1];
                    }
                }
                for (int j = i; j < n - 1; j++) { //shift cols (to)
                    for (int k = i; k < n - 1; k++) {
                        Rates[j * n + k] = Rates[(j + 1) * n + k + 1];
                    }
                }
                m--;
            }
        }

        // Entry (i, j) is read with the old stride n and written with the new stride m, which
        // makes the result a dense m by m matrix.
        double[] tmp = new double[m * m];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < m; j++) {
                tmp[i * m + j] = Rates[i * n + j];
            }
        }

        Rates = tmp;
        makeUpNetworkGraph();
    }

    /**
     * The first flagged node p absorbs every later flagged node. Each later node's non-zero row
     * and column entries are copied onto p's row and column, and the node is then removed with the
     * same three shifts as DeleteNodes. Entries that are zero in the merged node never clear p's
     * links. With no flagged node, p stays -1 and the matrix is copied unchanged.
     */
    private void MergeNodes(boolean not[]) {
        int m, n = not.length;

        m = n;
        int p = -1;
        for (int i = 0; i < n; i++) {
            if (!not[i]) {
                p = i;
                break;
            }
        }

        if (p >= 0) {
            // Going from the last index down towards p means removing node i never moves p or any
            // flagged node still waiting to be merged.
            for (int i = n - 1; i > p; i--) {
                if (!not[i]) {
                    for (int k = 0; k < n; k++) { //copy row links onto the first merged node
                        // Entries in p's own column and row are skipped, so no link from p to
                        // itself is created through a merged node's link to p.
                        if (k != p && Rates[i * n + k] != 0.0) {
                            Rates[p * n + k] = Rates[i * n + k];
                        }
                    }
                    for (int k = 0; k < n; k++) { //copy column links onto the first merged node
                        if (k != p && Rates[k * n + i] != 0.0) {
                            Rates[k * n + p] = Rates[k * n + i];
                        }
                    }

                    for (int j = i; j < n - 1; j++) { //shift rows (state)
                        for (int k = 0; k < i; k++) {
                            Rates[j * n + k] = Rates[(j + 1) * n + k];
                        }
                    }
                    for (int j = 0; j < i; j++) { //shift cols (from)
                        for (int k = i; k < n - 1; k++) {
                            Rates[j * n + k] = Rates[j * n + k + 1];
                        }
                    }
                    for (int j = i; j < n - 1; j++) { //shift cols (to)
                        for (int k = i; k < n - 1; k++) {
                            Rates[j * n + k] = Rates[(j + 1) * n + k + 1];
                        }
                    }
                    m--;
                }
            }
        }

        double[] tmp = new double[m * m];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < m; j++) {
                tmp[i * m + j] = Rates[i * n + j];
            }
        }

        Rates = tmp;
        makeUpNetworkGraph();
    }

}

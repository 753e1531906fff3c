/*
 * Sets up an exponential-rate analysis over a logarithmic grid of rates, with an optional constant
 * background, and saves the result as a tab-separated table. Parameters move from a defaults map
 * into fields (SetDefaultMap), from the fields into text boxes (setInFields), and back again
 * (setUpFields). RunMem packs time, measured values and weights into A. It then builds the rate
 * grid and starting amplitudes in Spectrum, hands both to MEO.Run, rescales the amplitudes and
 * passes them to SignalHistogram. SaveAnalysis reads A and Spectrum as the latest RunMem left
 * them, so it must come after one.
 */
package Model.Mem;

import Algorithms.DataTable;
import Algorithms.MemCppInterface;
import Algorithms.Universal;

import Model.SignalHistogram;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MemExponential extends BaseMem {

  /**
   * Returns the runtime class name, so a subclass reads its settings from the defaults map under
   * its own name.
   */
  public String  getClassName()          { return getClass().getName(); }
  
  // **** all parameters
  // Analys parameters
  private double   Step                = 1;
  
  /**
   * Packed buffer of five blocks of NumberPoints each: time, measured values, weights, then two
   * blocks that SaveAnalysis writes under Theory and Residuals. RunMem itself fills only the first
   * three.
   */
  private double[] A;
  /**
   * The first NumberParameters entries are rates, with -1 marking the background slot. The next
   * NumberParameters entries are amplitudes.
   */
  private double[] Spectrum;
  private int      NumberPoints;
  /**
   * Equals _NumberRates, plus one when the background is enabled.
   */
  private int      NumberParameters;

  // Submit
  private String s_NumberRates        = "Number of Rates";
  /**
   * Each s_* label is both the UI text and the key used in the defaults map, so renaming a label
   * changes which setting is read.
   */
  private int    _NumberRates          = 100;

  private String s_RateMin            = "RateMin";
  private double _RateMin              = 1.E-3;

  private String s_RateMax            = "RateMax";
  private double _RateMax              = 1.E+8;

  private String s_Amplitude          = "Amplitude";
  private double _Amplitude            = 1.E-4;

  private String s_Background         = "Background";
  private boolean _Background           = true;
  
  private String s_Weight             = "Weight";
  /**
   * A value of exactly -1 makes RunMem use per-point values from Data.getSEasVector() instead of
   * this constant.
   */
  private double _Weight               = 1.E-3;

  // Control
  private JPanel jPanelControl            = new JPanel();
  /**
   * Three columns by two rows hold the six parameter sub-panels, in the order they are added.
   */
  private GridLayout gridLayoutControl    = new GridLayout();

  private JPanel jPanelNumberRates        = new JPanel();
  private GridLayout gridLayoutNumberRates = new GridLayout();
  private JLabel jLabelNumberRates        = new JLabel();
  private JTextField jTextFieldNumberRates = new JTextField();

  private JPanel jPanelRateMin            = new JPanel();
  private GridLayout gridLayoutRateMin    = new GridLayout();
  private JLabel jLabelRateMin            = new JLabel();
  private JTextField jTextFieldRateMin    = new JTextField();

  private JPanel jPanelRateMax            = new JPanel();
  private GridLayout gridLayoutRateMax    = new GridLayout();
  private JLabel jLabelRateMax            = new JLabel();
  private JTextField jTextFieldRateMax    = new JTextField();

  private JPanel jPanelAmplitude          = new JPanel();
  private GridLayout gridLayoutAmplitude  = new GridLayout();
  private JLabel jLabelAmplitude          = new JLabel();
  private JTextField jTextFieldAmplitude  = new JTextField();

  private JPanel jPanelWeight             = new JPanel();
  private GridLayout gridLayoutWeight     = new GridLayout();
  private JLabel jLabelWeight             = new JLabel();
  private JTextField jTextFieldWeight     = new JTextField();

  private JPanel jPanelBackground = new JPanel();
  private BorderLayout borderLayoutBackground = new BorderLayout();
  private JCheckBox jCheckBoxBackground = new JCheckBox();

  /**
   * Layout exceptions are printed, not rethrown, so a failed build still yields an object with a
   * partly populated panel.
   */
  public MemExponential() {
    try {
      jbInitThis();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInitThis() throws Exception {
    // The controls sit in the north of the inherited analysis panel.
    jPanelAnalys.add(jPanelControl, BorderLayout.NORTH);

    jPanelControl.setBorder(BorderFactory.createEtchedBorder());
    jPanelControl.setLayout(gridLayoutControl);
    gridLayoutControl.setColumns(3);
    gridLayoutControl.setRows(2);

    jPanelControl.add(jPanelNumberRates, null);
    jPanelControl.add(jPanelRateMin, null);
    jPanelControl.add(jPanelRateMax, null);
    jPanelControl.add(jPanelAmplitude, null);
    jPanelControl.add(jPanelWeight, null);

    jPanelControl.add(jPanelBackground, null);

    jPanelNumberRates.add(jLabelNumberRates, null);
    jPanelNumberRates.setLayout(gridLayoutNumberRates);
    gridLayoutNumberRates.setColumns(2);
    jPanelNumberRates.add(jTextFieldNumberRates, null);
    jLabelNumberRates.setText(s_NumberRates);
    jLabelNumberRates.setHorizontalAlignment(SwingConstants.CENTER);

    jPanelRateMin.setLayout(gridLayoutRateMin);
    gridLayoutRateMin.setColumns(2);
    jPanelRateMin.add(jLabelRateMin, null);
    jPanelRateMin.add(jTextFieldRateMin, null);
    jLabelRateMin.setText(s_RateMin);
    jLabelRateMin.setHorizontalAlignment(SwingConstants.CENTER);

    jPanelRateMax.setLayout(gridLayoutRateMax);
    gridLayoutRateMax.setColumns(2);
    jPanelRateMax.add(jLabelRateMax, null);
    jPanelRateMax.add(jTextFieldRateMax, null);
    jLabelRateMax.setText(s_RateMax);
    jLabelRateMax.setHorizontalAlignment(SwingConstants.CENTER);

    jPanelAmplitude.setLayout(gridLayoutAmplitude);
    gridLayoutAmplitude.setColumns(2);
    jPanelAmplitude.add(jLabelAmplitude, null);
    jPanelAmplitude.add(jTextFieldAmplitude, null);
    jLabelAmplitude.setText(s_Amplitude);
    jLabelAmplitude.setHorizontalAlignment(SwingConstants.CENTER);

    jPanelWeight.setLayout(gridLayoutWeight);
    gridLayoutWeight.setColumns(2);
    jPanelWeight.add(jLabelWeight, null);
    jPanelWeight.add(jTextFieldWeight, null);
    jLabelWeight.setText(s_Weight);
    jLabelWeight.setHorizontalAlignment(SwingConstants.CENTER);

    jCheckBoxBackground.setText(s_Background);
    jPanelBackground.setLayout(borderLayoutBackground);
    jPanelBackground.add(jCheckBoxBackground, BorderLayout.CENTER);
  }
  
  /**
   * Calls the base first, then reads each parameter keyed by prefix, class name and label, passing
   * the field's current value as the last argument.
   */
  public void SetDefaultMap(String LocalPrefix, TreeMap<String,String> DefaultMap) throws Exception {
    super.SetDefaultMap(LocalPrefix, DefaultMap);
    
    _NumberRates             = Universal.MapValue(DefaultMap, LocalPrefix, getClassName(), s_NumberRates, _NumberRates);
    _RateMin                 = Universal.MapValue(DefaultMap, LocalPrefix, getClassName(), s_RateMin, _RateMin);
    _RateMax                 = Universal.MapValue(DefaultMap, LocalPrefix, getClassName(), s_RateMax, _RateMax);
    _Amplitude               = Universal.MapValue(DefaultMap, LocalPrefix, getClassName(), s_Amplitude, _Amplitude);
    _Background              = Universal.MapValue(DefaultMap, LocalPrefix, getClassName(), s_Background, _Background);
    _Weight                  = Universal.MapValue(DefaultMap, LocalPrefix, getClassName(), s_Weight, _Weight);
  }

  @Override
  public void setInFields() throws Exception {
    // Base fields are filled before this class's six controls.
    super.setInFields();
    
    jTextFieldNumberRates.setText(String.valueOf(_NumberRates));
    jTextFieldRateMin.setText(String.valueOf(_RateMin));
    jTextFieldRateMax.setText(String.valueOf(_RateMax));
    jTextFieldAmplitude.setText(String.valueOf(_Amplitude));
    jTextFieldWeight.setText(String.valueOf(_Weight));
    jCheckBoxBackground.setSelected(_Background);
  }

  @Override
  public void setUpFields() throws Exception {
    // Parses the text fields back into the parameters. A malformed number throws
    // NumberFormatException, and any parameter parsed before the bad field keeps its new value.
    super.setUpFields();
    
    _NumberRates              = Integer.valueOf(jTextFieldNumberRates.getText());
    _RateMin                  = Double.valueOf(jTextFieldRateMin.getText());
    _RateMax                  = Double.valueOf(jTextFieldRateMax.getText());
    _Amplitude                = Double.valueOf(jTextFieldAmplitude.getText());
    _Weight                   = Double.valueOf(jTextFieldWeight.getText());
    _Background               = jCheckBoxBackground.isSelected();
  }

  @Override
  protected void RunMem() throws Exception {
    DataTable d = Data.getMETable();
    
    // The table's column count gives the number of points, and its column indexes are copied in as
    // the time block.
    NumberPoints = d.getColumnsCount();
    
    A = new double[NumberPoints*5];
    System.arraycopy(d.getColumnsIndexes(null),0,A, 0, NumberPoints); // #1 Time
    System.arraycopy(Data.getMEasVector(),0,A, NumberPoints, NumberPoints); // #2 FWM
    // With -1 the third block copies a vector from Data; otherwise every point gets the same
    // weight.
    if (_Weight!=-1)
      Arrays.fill(A, NumberPoints*2, NumberPoints*3, _Weight); // #3 WM = _Weight
    else
      System.arraycopy(Data.getSEasVector(),0,A, NumberPoints*2, NumberPoints); // #3 WM
    
    // For example, 100 rates with background give 101 parameters and a 202-slot Spectrum.
    NumberParameters = _NumberRates + (_Background ? 1 : 0);
    Spectrum = new double[NumberParameters*2];
    
    // Endpoints are set exactly rather than through exp/log, so rounding cannot move them. This
    // needs _NumberRates of at least 2 so that the two indexes differ.
    Spectrum[0] = _RateMin;
    Spectrum[_NumberRates-1] = _RateMax;
    if (_Background) {
      Spectrum[_NumberRates] = -1;
    }
    
    // Rates are spaced logarithmically between _RateMin and _RateMax
    double RateMin = Math.log(_RateMin);
    // Natural-log spacing. With 1e-3 to 1e8 and 100 rates, Step = ln(1e11)/99 ≈ 0.2558, so
    // Spectrum[1] ≈ 1e-3·e^0.2558 ≈ 1.29e-3. Both limits must be positive for the logs.
    Step = Math.log(_RateMax/_RateMin) / (_NumberRates-1);
    for(int i=1; i<_NumberRates-1; i++)
      Spectrum[i] = Math.exp(RateMin + i*Step);
    
    // Converts Step to decades: 0.2558/ln 10 ≈ 0.1111, that is, 11 decades over 99 intervals.
    Step /= Math.log(10.);

    // Every amplitude, the background's included, starts at _Amplitude.
    Arrays.fill(Spectrum, NumberParameters, NumberParameters*2, _Amplitude); // #2 FH = Spectrum
    
    // Receives the packed arrays with their counts. The code after this treats the second half of
    // Spectrum as the resulting amplitudes.
    MEO.Run(MemCppInterface._Exponential, A, NumberPoints, Spectrum, NumberParameters);

    // Dividing by the decade step gives each rate amplitude per decade, e.g. 0.01/0.1111 ≈ 0.09.
    // The loop stops at _NumberRates, so the background amplitude is not scaled.
    for(int i=0; i<_NumberRates; i++)
      Spectrum[NumberParameters+i] /= Step;
    
    // Passes the whole two-half array together with the parameter count.
    SignalHistogram.run(Spectrum, NumberParameters);
  }

  @Override
  protected void SaveAnalysis(String FileName) throws Exception {
    File f  = new File(FileName);

    // Replaces any existing file of that name.
    BufferedWriter o = new BufferedWriter(new FileWriter(f));
    
    String s = "Time" + "\t" + "Noisy" + "\t" + "Weight" + "\t" + "Theory" + "\t" + "Residuals" + "\t" + "Freq" + "\t" + "Spectrum" + "\n";
    o.write(s, 0, s.length());
    
    // Rows run to the longer of the two arrays. For example, 50 points and 101 parameters give 101
    // rows, and the last 51 carry only Freq and Spectrum.
    for(int i=0; i<Math.max(NumberPoints, NumberParameters); i++ ) {
      s = "";
      // Past the data points, four tabs stand in for the five empty data columns, and the leading
      // tab of Freq completes the alignment.
      if (i<NumberPoints) {
        // Block k of A starts at offset k·NumberPoints.
        s += Universal.outDouble(A[0*NumberPoints + i], 5);
        s += "\t" + Universal.outDouble(A[1*NumberPoints + i], 5);
        s += "\t" + Universal.outDouble(A[2*NumberPoints + i], 5);
        s += "\t" + Universal.outDouble(A[3*NumberPoints + i], 5);
        s += "\t" + Universal.outDouble(A[4*NumberPoints + i], 5);
      } else
        s += "\t\t\t\t";
      
      // Past the parameters, two tabs keep the row's column count.
      if (i<NumberParameters) {
        s += "\t" + Universal.outDouble(Spectrum[0*NumberParameters + i], 5);
        s += "\t" + Universal.outDouble(Spectrum[1*NumberParameters + i], 5);
      } else
        s += "\t\t";
      
      s += "\n";
      o.write(s, 0, s.length());
    }
    // Closing flushes the buffered text; without it the file can end short.
    o.close();
   }

}

/*
 * Finds outlier spots row by row in an intensity matrix and hosts the Swing controls for that
 * filter. InitData sizes the per-row buffers, and Apply computes each row's statistics and a first
 * grouping of rows. Each ApplyFilter call rebuilds statistics and groups, then tests every row's
 * variance against its group's pooled variance with an F test. In rows that pass, it marks in the
 * shared States array the columns whose exclusion gives the smallest recomputed statistic, and
 * logs each mark to MO.OutliersList. SignalHistogram plots row mean against variance from the same
 * buffers, so Apply or ApplyFilter must run first.
 */
package Model.Outliers;

import Algorithms.MainFrame;
import Algorithms.RTools.RStatistica;
import Algorithms.Statistics.PIStatistics;
import Algorithms.Statistics.Statistics;
import Algorithms.Statistics.StatisticsNormal;
import Algorithms.Universal;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The owner MO supplies prepareData, the state codes written into States, OutliersList and the
 * isInitialized flag; between nullData and InitData the panel holds no data buffers.
 */
public class OutliersGlobalSpecial extends JPanel {

    /**
     * Each s_ string is both the label shown beside its control and the key SetDefaultMap uses to
     * look the parameter up.
     */
    private String s_MaxIters="Iterations"; public int _MaxIters=100;
    private String s_CLevel="p Value"; private double _CLevel=0.05;
    /**
     * _RowsGroup has two roles: above 1 it is a fixed group length in rows, at or below 1 it is
     * the p threshold that closes a group in GroupSelection_pValue.
     */
    private String s_RowsGroup="Rows Group"; private double _RowsGroup=200;
    /**
     * The log flags only choose the axis type in SignalHistogram; its toggle buttons change them
     * and writeBinData stores them.
     */
    private String s_LogX="LogX"; private boolean _LogX=true;
    private String s_LogY="LogY"; private boolean _LogY=true;

    private OutliersGlobal MO=null;

	/**
	 * Number of counted rows a group must exceed before its first F test in GroupSelection_pValue,
	 * and the amount that count grows by after each test that does not close the group.
	 */
	private int _MinGroupSize=3;

	/** Index for filter step */
	public static int _OI=0;
	/** Index for row index */
	public static int _Oi=1;
	/** Index for column index */
	public static int _Oj=2;
	/** Index for p Value */
	public static int _Op=3;
	/** Index for Mean */
	public static int _OM=4;
	/** Index for Var */
	public static int _OV=5;
	

	/**
	 * Fixed by InitData; every loop uses these counts, so later calls must pass matrices of the
	 * same shape.
	 */
	private int NRow;
	private int NCol;

	/**
	 * One statistics vector per data row, taken from the last row of Stst's result and indexed by
	 * the StatisticsNormal constants.
	 */
	private double[][] Res=null;
	/**
	 * Holds each row's mean briefly as the ordering key for Universal.index_Array, then p values.
	 */
	private double[] pValues=null;
	/**
	 * Row order filled by Universal.index_Array; group boundaries are positions in this order, not
	 * row numbers.
	 */
	private int[] Ind=null;
	/**
	 * Ascending boundaries into Ind, starting at 0 and ending at NRow; group g spans positions
	 * Groups[g] up to but excluding Groups[g+1].
	 */
	private int[] Groups=null;

	/**
	 * Statistics implementation taken from the selector in InitData and used by every per-row
	 * calculation until nullData.
	 */
	private Statistics Stst=null;

    /*
        Panel components
    */
    SpinnerNumberModel snmMaxIters = new SpinnerNumberModel(new Integer(0),new Integer(0),null,new Integer(1));
    jSpinner_changeAdapter slaMaxIters=new jSpinner_changeAdapter(this);
    /**
     * The p value spinner is bounded to 0..1 with step 0.001; the iterations spinner has only a
     * lower bound of 0.
     */
    SpinnerNumberModel snm_pValue = new SpinnerNumberModel(new Double(0),new Double(0),new Double(1),new Double(0.001));
    jSpinner_changeAdapter sla_pValue=new jSpinner_changeAdapter(this);
    /**
     * Custom model so the group setting steps by 0.01 below 1 and by whole rows above it.
     */
    SpinnerGroupModel snmRowsGroup=new SpinnerGroupModel(_RowsGroup,0.01);
    jSpinner_changeAdapter slaRowsGroup=new jSpinner_changeAdapter(this);
    BorderLayout borderLayout1 = new BorderLayout();
    GridLayout gridLayout4 = new GridLayout();
    JPanel jPanel1 = new JPanel();
    JLabel jLabelMaxIters = new JLabel();
    GridLayout gridLayout3 = new GridLayout();
    JSpinner jSpinnerMaxIters = new JSpinner(snmMaxIters);
    JSpinner jSpinner_pValue = new JSpinner(snm_pValue);
    JPanel jPanel4 = new JPanel();
    GridLayout gridLayout5 = new GridLayout();
    JLabel jLabel_pValue = new JLabel();
    JPanel jPanel3 = new JPanel();
    JSpinner jSpinnerRowsGroup = new JSpinner(snmRowsGroup);
    GridLayout gridLayout2 = new GridLayout();
    JPanel jPanel2 = new JPanel();
    JLabel jLabelGrouping = new JLabel();
    JPanel jPanel5 = new JPanel();
    GridLayout gridLayout6 = new GridLayout();
    JLabel jLabelStatistics = new JLabel();
    PIStatistics jPanelStatistics = new PIStatistics();

    public String getClassName(){return this.getClass().getName();}

	/** Constructor */
    public OutliersGlobalSpecial(OutliersGlobal MO) {
        this.MO=MO;
        try {
            // Layout errors are printed, not rethrown, so construction always completes.
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /** Functional panel initialisations */
    private void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        jPanel1.setLayout(gridLayout5);
        jLabelMaxIters.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelMaxIters.setText(s_MaxIters);
        gridLayout3.setColumns(1);
        jPanel4.setLayout(gridLayout3);
        gridLayout5.setColumns(2);
        gridLayout5.setRows(2);
        jLabel_pValue.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel_pValue.setText(s_CLevel);
        jPanel3.setLayout(gridLayout4);
        jPanel2.setLayout(gridLayout2);
        jLabelGrouping.setText(s_RowsGroup);
        jLabelGrouping.setHorizontalAlignment(SwingConstants.CENTER);
        jPanel5.setLayout(gridLayout6);
        jLabelStatistics.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelStatistics.setText("Statistics");
        this.add(jPanel1, BorderLayout.NORTH);
        jPanel3.add(jLabelMaxIters, null);
        jPanel3.add(jSpinnerMaxIters, null);
        // jPanel1 is a 2 by 2 grid filled in this order: p value, iterations, grouping, statistics
        // choice.
        jPanel1.add(jPanel4, null);
        jPanel1.add(jPanel3, null);
        jPanel4.add(jLabel_pValue, null);
        jPanel4.add(jSpinner_pValue, null);
        jPanel1.add(jPanel2, null);
        jPanel2.add(jLabelGrouping, null);
        jPanel2.add(jSpinnerRowsGroup, null);
        jPanel1.add(jPanel5, null);
        jPanel5.add(jLabelStatistics, null);
        jPanel5.add(jPanelStatistics, null);
        // Listeners are added last; every later model change, including those made by setInFields,
        // goes through stateChange.
        snmMaxIters.addChangeListener(slaMaxIters);
        snm_pValue.addChangeListener(sla_pValue);
        snmRowsGroup.addChangeListener(slaRowsGroup);
        jPanelStatistics.addComboBoxActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jPanelStatistics_actionPerformed(e);
            }
        });
    }

  /**
   * Takes the proposed values from a map
   *
   * @param Section section name prefix
   * @param Map a structure containing default parameter values for this panel
   * @throws Exception externally detected error
   */
  public void SetDefaultMap(String Section, TreeMap<String,String> Map) throws Exception{
    // Each value is looked up by section, class name and label, with the current field value
    // passed as the last argument.
    _RowsGroup=Universal.MapValue(Map,Section,getClassName(),s_RowsGroup,_RowsGroup);
    _CLevel=Universal.MapValue(Map,Section,getClassName(),s_CLevel,_CLevel);
    _MaxIters=Universal.MapValue(Map,Section,getClassName(),s_MaxIters,_MaxIters);
    _LogX=Universal.MapValue(Map,Section,getClassName(),s_LogX,_LogX);
    _LogY=Universal.MapValue(Map,Section,getClassName(),s_LogY,_LogY);
    // The statistics panel reads its own entries under the section name extended by this class
    // name.
    jPanelStatistics.SetDefaultMap((Section + getClassName()), Map);
  }

  /**
   * Initialises GUI fields based on provided parameters
   */
  public void setInFields() throws Exception{
    // Setting a model to a different value fires its change listener, so loading parameters can
    // mark MO as needing re-initialisation.
    snmRowsGroup.setValue(new Double(_RowsGroup));
    snm_pValue.setValue(new Double(_CLevel));
    snmMaxIters.setValue(new Integer(_MaxIters));
    jPanelStatistics.setInFields();
  }

  /**
   * Sets internal parameters according to GUI fields
   */
  public void setUpFields() throws Exception{
    // The casts require the models to hold Double and Integer; SpinnerGroupModel stores only
    // Double.
    _RowsGroup=((Double)snmRowsGroup.getValue()).doubleValue();
    _CLevel=((Double)snm_pValue.getValue()).doubleValue();
    _MaxIters=((Integer)snmMaxIters.getValue()).intValue();
    jPanelStatistics.setUpFields();
  }

  /**
   * Writes / serialises panel values in binary form
   *
   * @param oos stream to write values to
   */
  public void writeBinData(ObjectOutputStream oos) throws Exception{
    // The write order must match the read order in readBinData, including the statistics panel's
    // data written last.
    oos.writeObject(new Double(_RowsGroup));
    oos.writeObject(new Double(_CLevel));
    oos.writeObject(new Integer(_MaxIters));
    oos.writeObject(new Boolean(_LogX));
    oos.writeObject(new Boolean(_LogY));
    jPanelStatistics.writeBinData(oos);
  }

  /**
   * Reads / deserialises panel values in binary form
   *
   * @param ois stream to read values from
   */
  public void readBinData(ObjectInputStream ois) throws Exception {
    _RowsGroup=((Double)ois.readObject()).doubleValue();
    _CLevel=((Double)ois.readObject()).doubleValue();
    _MaxIters=((Integer)ois.readObject()).intValue();
    _LogX=((Boolean)ois.readObject()).booleanValue();
    _LogY=((Boolean)ois.readObject()).booleanValue();
    jPanelStatistics.readBinData(ois);
    // Read values are pushed into the controls so the panel shows what was loaded.
    setInFields();
  }

	/** Enables / disables GUI controls depending on currently running threads*/
	public void setControlEnabled(){
		// The top-level ancestor must be a MainFrame; a panel not yet placed in one makes this
		// throw.
		boolean State=((MainFrame)getTopLevelAncestor()).getRunning();
		jSpinnerRowsGroup.setEnabled(!State);
		jSpinnerMaxIters.setEnabled(!State);
		jSpinner_pValue.setEnabled(!State);
    jPanelStatistics.jComboBox.setEnabled(!State);
	}
  
  /**
   * Method is used to initialise local fields with provided dataset structure
   *
   * @param Intensities spot intensity values
   * @throws Exception externally detected error
   */
  public void InitData(double[][] Intensities) throws Exception{
    // setUpFields runs first so the thresholds and chosen statistics match the controls when the
    // data arrive.
    setUpFields();
    Stst = jPanelStatistics.getStatistics();
  	
  	// Intensities needs at least one row; its first row fixes the column count.
  	NCol=Intensities[0].length;
  	// Res rows stay null here; Apply fills them.
  	Res=new double[NRow=Intensities.length][];
  	pValues=new double[NRow];
  	Ind=new int[NRow];
  	
  	// Groups stays null until Apply computes it, so SignalHistogram cannot run before Apply.
  	Groups=null;
  }
  
  /**
   * Clear local data structure
   */
  public void nullData(){
    // Releases the buffers and the statistics object; InitData must run again before Apply.
    Res=null;
  	Ind=null;
  	pValues=null;
    Groups=null;
    Stst = null;
  }
	
  /**
   * Calculates the variabilities of all lines (rows)
   * and groups the lines accordingly
   *
   * @param Intensities intensities for every spot field
   * @param StdDevs associated standard deviations
   * @param States spot states
   * @param Weights Columns selection parameter
   */
	public void Apply(double[][] Intensities, double[][] StdDevs, short[][] States, double[] Weights){
		for(int i=0;i<NRow;i++){
			// Each row's statistics depend on its current States through MO.prepareData.
			Res[i]=getVariabilityPerLine(i,Intensities,StdDevs,States,Weights);
			pValues[i]=Res[i][StatisticsNormal._Mean];
		}
		Universal.index_Array(pValues,Ind,NRow);
		// Resetting every p value to 1 keeps all rows at or above _CLevel until ApplyFilter
		// computes real ones; SignalHistogram right after Apply shows every row as a normal spot.
		java.util.Arrays.fill(pValues,1);
    Groups=(_RowsGroup>1 ? GroupSelectionFixedLength() : GroupSelection_pValue(Intensities,StdDevs,States,Weights));
	}
  
  /**
   * Estimates variabilities per groups and marks outliers
   * in lines with significant variability
   *
   * @param FilterStep number of the filtering step
   * @param Intensities intensities for every spot field
   * @param StdDevs associated standard deviations
   * @param States spot states
   * @param Weights Columns selection parameter
   * @throws Exception externally detected error
   * @return number of outlier values detected
   */
	public double ApplyFilter(int FilterStep, double[][] Intensities, double[][] StdDevs, short[][] States, double[] Weights) throws Exception{
		int Hits=0;
		// Statistics, order, groups and p values are rebuilt from States as they stand now, which
		// include the marks written by earlier steps.
		makeUppValues(Intensities,StdDevs,States,Weights);
		
		for(int i=0;i<NRow;i++) {
			if(pValues[i]<_CLevel) {
				int Reps=0;
				short ExRep=-1;
				// Reps counts columns selected by Weights whose state is not negative; ExRep ends
				// as the last such column.
				for(int k=0;k<NCol;k++) if(Weights[k]>=0 && States[i][k]>=0) { Reps++; ExRep=(short)k; }
			 	if(Reps>1) {
		 			// _Res keeps one leave-one-out result per usable column and null for the
		 			// others.
		 			double[][] _Res=new double[NCol][];
		 			double _Min=Double.MAX_VALUE; int _Fx=0;
		 			for (int k=0;k<NCol;k++) if(Weights[k]>=0 && States[i][k]>=0) {
		 				short _LK=States[i][k];
		 				// Each usable column is excluded alone and restored before the next, so
		 				// every result differs from the full row by exactly one column; marks are
		 				// written only after all columns are tried.
		 				States[i][k]=MO._TempOut;
		 				_Res[k]=getVariabilityPerLine(i,Intensities,StdDevs,States,Weights);
		 				States[i][k]=_LK;
						// Because the test is >=, ties also raise _Fx: _Var values NaN, 4, 3,
						// 3 give _Fx 3 and _Min 3.
						if(!Double.isNaN(_Res[k][StatisticsNormal._Var]) && _Min>=_Res[k][StatisticsNormal._Var]){ _Min=_Res[k][StatisticsNormal._Var]; _Fx++; }
		 			} else _Res[k]=null;
		 			//_Fx - flexibility of variability for lines from growth to minimal possible variability
		 			//_Min - minimal possible variance value when subtracting single values from the line
					if(_Fx==0){
						//let's assume that removal and no-removal has the same result,
						//so we must decide based on average level
						for(int k=0;k<NCol;k++) if(_Res[k]!=null){
		  					// Compares the full-row mean with the _Mean of the leave-one-out
		  					// result: greater gives _OutlierUp, otherwise _OutlierDown.
		  					States[i][k]=(Res[i][StatisticsNormal._Mean]>_Res[k][StatisticsNormal._Mean] ? MO._OutlierUp : MO._OutlierDown);
		  					// The record follows the _OI to _OV layout and stores the full row's
		  					// mean and variance from before the removal.
		  					double[] _Outlier={FilterStep,i,k,pValues[i],Res[i][StatisticsNormal._Mean],Res[i][StatisticsNormal._Var]};
		  					MO.OutliersList.add(_Outlier);
		  					Hits++;
						}
					}
					if(_Fx>0) {
						for(int k=0;k<NCol;k++) if(_Res[k]!=null){
							// Every column tied at the minimum is marked, so one row can yield
							// several hits in one step.
							if(_Min==_Res[k][StatisticsNormal._Var]) {
		  					States[i][k]=(Res[i][StatisticsNormal._Mean]>_Res[k][StatisticsNormal._Mean] ? MO._OutlierUp : MO._OutlierDown);
		  					double[] _Outlier={FilterStep,i,k,pValues[i],Res[i][StatisticsNormal._Mean],Res[i][StatisticsNormal._Var]};
		  					MO.OutliersList.add(_Outlier);
		  					Hits++;
							}
						}
					}
				} else if(Reps==1) {
		  		// A row with one usable value is marked _SingleWide outright; rows with none are
		  		// left unchanged.
		  		States[i][ExRep]=MO._SingleWide;
		  		double[] _Outlier={FilterStep,i,ExRep,pValues[i],Res[i][StatisticsNormal._Mean],Res[i][StatisticsNormal._Var]};
		  		MO.OutliersList.add(_Outlier);
		  		Hits++;
		  	}
			}
		}//end for on lines
		
		// Hits counts marked cells, returned as a double.
		return Hits;
	}		

  /**
   * The method returns variabilities for a single signal line
   *
   * @param I line (row) of synthetic signal
   * @param Intensities intensities for every spot field
   * @param StdDevs associated standard deviations
   * @param States spot states
   * @param Weights Columns selection parameter
   * @return statistics for input line
   */
	private double[] getVariabilityPerLine(int I, double[][] Intensities, double[][] StdDevs, short[][] States, double[] Weights){
		double[][] Prepared=new double[Intensities[0].length][2];
		double[] We=new double[Intensities[0].length];
		MO.prepareData(Prepared,States,Intensities,StdDevs,We,I,Weights);
		double[][] Stats=Stst.getStatistics(Prepared,We);
		return Stats[Stats.length-1];
	}
	
  /**
   * The method is used to initialise or reinitialise
   * fields regarding p Values
   *
   * @param Intensities intensities for every spot field
   * @param StdDevs associated standard deviations
   * @param States spot states
   * @param Weights Columns selection parameter
   */
	private void makeUppValues(double[][] Intensities, double[][] StdDevs, short[][] States, double[] Weights){
		// Repeats Apply's first pass on the current States so order and groups reflect earlier
		// marks.
		for(int i=0;i<NRow;i++){
			Res[i]=getVariabilityPerLine(i,Intensities,StdDevs,States,Weights);
			pValues[i]=Res[i][StatisticsNormal._Mean];
		}
		Universal.index_Array(pValues,Ind,NRow);
    Groups=(_RowsGroup>1 ? GroupSelectionFixedLength() : GroupSelection_pValue(Intensities,StdDevs,States,Weights));
		for(int jg=0;jg<Groups.length-1;jg++) {
			int Nvar=0;
			// Counts rows in the group with a finite variance.
			for (int i=Groups[jg];i<Groups[jg+1];i++) if(!Double.isNaN(Res[Ind[i]][StatisticsNormal._Var])) Nvar++;
			if(Nvar<2) // at least 2 variability values per group are required
				for (int i=Groups[jg];i<Groups[jg+1];i++) pValues[Ind[i]]=1;
			else {
				double Vmean=0;
				double df=0;
				//Mixed variance calculation
				for (int i=Groups[jg];i<Groups[jg+1];i++) {
					int index=Ind[i];
					if(!Double.isNaN(Res[index][StatisticsNormal._Var])){
						// Pooled variance is the df-weighted mean: variances 2 and 4 with df 1 and
						// 3 give (2+12)/4 = 3.5.
						Vmean+=Res[index][StatisticsNormal._Var]*Res[index][StatisticsNormal._Df];
						df+=Res[index][StatisticsNormal._Df];
					}
				}
				Vmean/=df;
				for (int i=Groups[jg];i<Groups[jg+1];i++) {
					int index=Ind[i];
					if(!Double.isNaN(Res[index][StatisticsNormal._Var])){
						// Each row's variance over the pooled variance is tested by RStatistica.pf
						// with the row's df and the group's total df; rows without a variance get
						// 1.
						pValues[index]=RStatistica.pf(Res[index][StatisticsNormal._Var]/Vmean,Res[index][StatisticsNormal._Df],df,false,false);
					}
					else pValues[index]=1;
				}
			}
		}
	}
	
  /**
   * Returns data groups based on fixed group size
   *
   * @return group indexes (start value, inclusive; end value, exclusive)
   */
	private int[] GroupSelectionFixedLength() {
		// Example: NRow 450, group 200 gives Rest 50 and length 2+1+1 = 4; the loop writes 0, 200,
		// 400 and the tail step writes 450.
		int Rest=NRow % (int)_RowsGroup;
		int[] Res=new int[NRow/(int)_RowsGroup+(Rest>0 ? 1 : 0)+1];
		int Li=0;
		// With no remainder, for example NRow 400, the loop alone writes 0, 200, 400, ending
		// exactly at NRow.
		for(int i=0;i<=NRow;i=(int)(i+_RowsGroup)) Res[Li++]=i;
		//Last group of reduced size
		if(Rest>0) Res[Li]=Res[Li-1]+Rest;
		return Res;
  }

  /**
   * Very compilated procedure used to simultaneously calculate the
   * group sizes and variabilities per groups
   *
   * @param Intensities all data intensities
   * @param StdDevs associated standard deviations
   * @param States spot states
   * @param Weights the specific columns selection array
   * @return group indexes (start value, inclusive; end value, exclusive)
   */
	private int[] GroupSelection_pValue(double[][] Intensities, double[][] StdDevs, short[][] States, double[] Weights){
		//The section arrays must be already prepared
	    int NRows=States.length;
	    // States must have at least one row.
	    int NCols=States[0].length;

	    int Frd,Sum_df,Group_Size,reqMin;
	    double LF;

	    double df=0;
	    double Vsum=0;
	    double Wsum=0;
	    double Avg=0;
	    double Wop=0.0d,Mop=0.0d,reps=0,Rop=0;

	    // s walks positions in Ind and is shared across groups; the first group starts at 0.
	    int s=0;
		LinkedList GroupStarts = new LinkedList();
	    GroupStarts.add(new Integer(s));

	    while(true){
	      Group_Size=0;
	      // All sums restart for each new group.
	      df=0;Vsum=0;Wsum=0;Avg=0;Wop=0;Mop=0;reps=0;Rop=0;
	      reqMin=_MinGroupSize;
		    for(;s<NRows;s++) {
		      int I=Ind[s];
			  for(int k=0;k<NCols;k++){
				short Sta=States[I][k];
		        if(Weights[k]>=0 && Sta>=0){
		          // Inverse-variance weight 1/sd^2, or 1 when the standard deviation is 0.
		          double Wi=(StdDevs[I][Sta]==0 ? 1.0d : (1.0d/(StdDevs[I][Sta]*StdDevs[I][Sta])));
		          Wop+=Wi*Intensities[I][Sta];
		          Wsum+=Wi;
		        }
		      }
		      //Mixed variance calculation
		      if(!Double.isNaN(Res[I][StatisticsNormal._Var])){
		        // Pooled variance sums, as in makeUppValues.
		        Vsum+=Res[I][StatisticsNormal._Var]*Res[I][StatisticsNormal._Df];
		        df+=Res[I][StatisticsNormal._Df];
		      }
		      if(!Double.isNaN(Res[I][StatisticsNormal._Mean])){
		        // With n the row's _Reps and m its mean, Rop collects n*m^2, reps collects n*m and
		        // Avg collects n.
		        Mop=Res[I][StatisticsNormal._Mean]*Res[I][StatisticsNormal._Reps];
		        Rop+=Res[I][StatisticsNormal._Mean]*Mop;
		        reps+=Mop;
		        Avg+=Res[I][StatisticsNormal._Reps];
		        Group_Size++;
		      }
		      // The first test comes when Group_Size reaches 4, and only if some pooled df exists.
		      if(Group_Size>reqMin && df>0){
		        double Wavg=Wop/Wsum;
		        // Rop-(2*reps-Avg*Wavg)*Wavg equals the sum of n*(m-Wavg)^2, so the statistic is
		        // that spread over Group_Size-1 divided by the pooled variance Vsum/df.
		        Frd=Group_Size-1;
		        Sum_df=Group_Size-1;
		        //F-score calculated on basis of the weighted average
		        LF=RStatistica.pf((Rop-(reps+reps-Avg*Wavg)*Wavg)*df/(Sum_df*Vsum),Frd,df,false,false);
		        // On break, s stays on the current row, which then opens the next group and is
		        // counted again there; otherwise the next test waits three more rows.
		        if(LF<_RowsGroup) break;
		        else reqMin+=_MinGroupSize;
		      }
		    }
		    // A tail of fewer than three rows is merged into the current group.
		    if(s>NRows-3) s=NRows;
		    GroupStarts.add(new Integer(s));
		    if(s>=NRows) break;
	    }

	    // The list always starts at 0 and ends at NRows.
	    int[] Res=new int[GroupStarts.size()];
	    Iterator It=GroupStarts.iterator();
	    for(int i=0;i<Res.length;i++) Res[i]=((Integer)It.next()).intValue();
	    return Res;
  }
  
  /**
   * Prepares signal histogram
   *
   * @param PanelFigure chart panel to take full handling
   * @param Weights the columns selection array
   */
	public void SignalHistogram(JPanel PanelFigure, double[] Weights){
		// Needs Ind from InitData and Groups, Res and pValues from Apply or ApplyFilter.
		int len=Ind.length;

	    XYSeriesCollection xyCollection = new XYSeriesCollection();
	    // Series indices stay -1 for empty series, so colours go only to series actually added.
	    int Series_Pos=-1;
	    int Series_Ind=-1;
	    int Series_Out=-1;
	    
	    
	    XYSeries xyseries = new XYSeries("Normal Spots");
	    int k=0;
	    for(int i=0;i<len;i++){
	    	double mn=Res[Ind[i]][StatisticsNormal._Mean];
	    	double vr=Res[Ind[i]][StatisticsNormal._Var];
	      // Only positive mean and variance are plotted, since both axes may be logarithmic; rows
	      // at or above _CLevel count as normal.
	      if(!Double.isNaN(vr) && mn>0 && vr>0 && pValues[Ind[i]]>=_CLevel){
	      	xyseries.add(mn,vr);
	      	k++;
	      }
	    }
	    if(k>0){
	      xyCollection.addSeries(xyseries);
	      Series_Ind=xyCollection.getSeriesCount()-1;
	    }

	    XYSeries xysRemoved = new XYSeries("Removed");
	    k=0;
	    for(int i=0;i<MO.OutliersList.size();i++){
	      // This local Res is one outlier record and hides the Res field inside the loop.
	      double[] Res=MO.OutliersList.get(i);
	      double mn=Res[_OM];
	      double vr=Res[_OV];
	      // Only records whose column is still selected by Weights are shown, at the row mean and
	      // variance stored at removal.
	      if(Weights[(int)Res[_Oj]]>=0 && !Double.isNaN(vr) && mn>0 && vr>0){
	      	xysRemoved.add(mn,vr);
	      	k++;
	      }
	    }
	    if(k>0){
	      xyCollection.addSeries(xysRemoved);
	      Series_Pos=xyCollection.getSeriesCount()-1;
	    }

	    XYSeries xysOut = new XYSeries("Outliers");
	    k=0;
	    for(int i=0;i<len;i++){
	    	double mn=Res[Ind[i]][StatisticsNormal._Mean];
	    	double vr=Res[Ind[i]][StatisticsNormal._Var];
	      // Rows below _CLevel are the current step's outlier rows.
	      if(!Double.isNaN(vr) && mn>0 && vr>0 && pValues[Ind[i]]<_CLevel){
	      	xysOut.add(mn,vr);
	      	k++;
	      }
	    }
	    if(k>0){
	      xyCollection.addSeries(xysOut);
	      Series_Out=xyCollection.getSeriesCount()-1;
	    }

	    JFreeChart jfreeChart = ChartFactory.createScatterPlot(
	      "Outlier Plot",
	      (_LogX ? "Log10(Intensity)" : "Intensity"),
	      (_LogY ? "Log10(Var)" : "Var"),
	      xyCollection,
	      PlotOrientation.VERTICAL,
	      true,
	      true,
	      false
	    );
	    final Font f=new Font(null,Font.BOLD,14);
	    jfreeChart.getTitle().setFont(f);

	    XYPlot plot =jfreeChart.getXYPlot();

	    //Grouping lines
	    k=0;
	    // One vertical marker per inner boundary, at the mean of the first row of each group after
	    // the first.
	    for(int i=1;i<Groups.length-1;i++){
	    	double avg=Res[Ind[Groups[i]]][StatisticsNormal._Mean];
	    	plot.addDomainMarker(new ValueMarker(avg,Color.blue,new BasicStroke(2)));
	    }
	    if(Series_Ind>=0){
	      // Normal spots are black, removed values red and outlier rows cyan, all as 2-pixel
	      // squares.
	      plot.getRenderer().setSeriesPaint(Series_Ind,Color.black);
	      plot.getRenderer().setSeriesShape(Series_Ind,new java.awt.geom.Rectangle2D.Double(-1,-1,2,2));
	    }
	    if(Series_Pos>=0){
	      plot.getRenderer().setSeriesPaint(Series_Pos,Color.red);
	      plot.getRenderer().setSeriesShape(Series_Pos,new java.awt.geom.Rectangle2D.Double(-1,-1,2,2));
	    }
	    if(Series_Out>=0){
	      plot.getRenderer().setSeriesPaint(Series_Out,Color.cyan);
	      plot.getRenderer().setSeriesShape(Series_Out,new java.awt.geom.Rectangle2D.Double(-1,-1,2,2));
	    }

	    // The axes follow the current flags; the labels passed to createScatterPlot are replaced
	    // here.
	    changeDomainAxis(jfreeChart);
	    changeRangeAxis(jfreeChart);

	    final JToggleButton jToggleButtonLogX = new JToggleButton("Log X");
    	jToggleButtonLogX.addActionListener(new ActionListener() {
        // The listener keeps the chart and updates the field, so the choice persists and is saved
        // by writeBinData.
        JFreeChart ichart=jfreeChart;
        public void actionPerformed(ActionEvent evt) {
    			_LogX=jToggleButtonLogX.isSelected();
          changeDomainAxis(ichart);
        }
    	});
	    // setSelected fires no ActionEvent, so it only syncs the button with the axis already set.
	    jToggleButtonLogX.setSelected(_LogX);

	    final JToggleButton jToggleButtonLogY = new JToggleButton("Log Y");
    	jToggleButtonLogY.addActionListener(new ActionListener() {
        JFreeChart ichart=jfreeChart;
        public void actionPerformed(ActionEvent evt) {
    			_LogY=jToggleButtonLogY.isSelected();
          changeRangeAxis(ichart);
        }
    	});
	    jToggleButtonLogY.setSelected(_LogY);
	    
	    JPanel switches=new JPanel(new GridLayout());
	    switches.add(jToggleButtonLogX);
	    switches.add(jToggleButtonLogY);
	    
	    // The previous chart is discarded; PanelFigure is expected to use BorderLayout.
	    PanelFigure.removeAll();
	    ChartPanel chartPanel = new ChartPanel(jfreeChart);
	    PanelFigure.add(chartPanel,BorderLayout.CENTER);
	    PanelFigure.add(switches,BorderLayout.SOUTH);
	    chartPanel.updateUI();
	    PanelFigure.updateUI();
		
		}
	
  /**
   * Corrects domain axis (abscissa) by switching to logarithmic scale
   *
   * @param chart chart to correct change scaling procedure
   */
	private void changeDomainAxis(JFreeChart chart){
    if(_LogX){
      // A new axis object is installed on every switch.
      chart.getXYPlot().setDomainAxis(new org.jfree.chart.axis.LogarithmicAxis("Log10(Intensity)"));
    } else{
      chart.getXYPlot().setDomainAxis(new org.jfree.chart.axis.NumberAxis("Intensity"));
    }
	}
	
  /**
   * Corrects range axis (ordinate) by switching to logarithmic scale
   *
   * @param chart chart to correct change scaling procedure
   */
	private void changeRangeAxis(JFreeChart chart){
    if(_LogY){
      chart.getXYPlot().setRangeAxis(new org.jfree.chart.axis.LogarithmicAxis("Log10(Var)"));
    } else{
      chart.getXYPlot().setRangeAxis(new org.jfree.chart.axis.NumberAxis("Var"));
    }
	}
	
  /**
   * Reacts on spinner value change
   */
	class jSpinner_changeAdapter implements ChangeListener {
    OutliersGlobalSpecial adaptee;
    jSpinner_changeAdapter(OutliersGlobalSpecial adaptee) {
      this.adaptee = adaptee;
    }
    /**
     * Any spinner change goes to the outer stateChange.
     */
    public void stateChanged(ChangeEvent e) {
      stateChange();
    }
  }

  /**
   * Post statistics change procedure
   */
  public void stateChange() {
    // MO may be null, so the invalidation is skipped then.
    if(MO!=null){
    	MO.isInitialized=false;
    	MO.setControlEnabled();
    }
  }

	/**
	 * Reacts on statistics change
	 */
	private void jPanelStatistics_actionPerformed(ActionEvent e) {
		try{
			// Only a different statistics class invalidates; before InitData or after nullData
			// Stst is null, the comparison throws, and nothing happens.
			if(!jPanelStatistics.getStatistics().getClass().equals(Stst.getClass())) stateChange();
		}catch(Exception ext){ }
	}
  
    /**
     * Special model for holding on group sizes
     */
    class SpinnerGroupModel extends SpinnerNumberModel
    {
        /**
         * The value is kept here, and getValue and setValue are overridden to use it instead of
         * the superclass value.
         */
        private Number value;
        private double StepBelowZero; // Step size

        public SpinnerGroupModel(double initValue, double StepBelowZero)
        {
        	defineValue(initValue);
        	this.StepBelowZero=StepBelowZero;
        }
        
        /**
         * Negative values are ignored and the previous value stays.
         */
        private void defineValue(double value){
            if(value>=1){
                this.value=new Double(value);
            }else if(value>=0){
					this.value=new Double(value);
            }
        }

        private Number incrValue(int direction)
        {
        	// Up: 200 gives 201, 0.5 gives 0.51, 0.995 gives 1, negatives give 0.
        	double Value=value.doubleValue();
            Double Res;
            if(direction > 0){
                if(Value>=1){
                    Res=new Double(Value+1);
                }else if(Value>=0 && Value+StepBelowZero>=1){
                    Res=new Double(1);
                }else if(Value>=0 && Value+StepBelowZero<1){
                    Res=new Double(Value+StepBelowZero);
                }else{
                    Res=new Double(0);
                }
            }else{
                // Down: 3.7 gives 2 because the fraction is truncated, 1.5 gives 1.49, 0.5 gives
                // 0.49, 0 or less gives 0.
                if(Value>=1 && Value-1>=1){
                    Res=new Double((int)Value-1);
                }else if(Value>=1 && Value-1<1){
                    Res=new Double(Value-StepBelowZero);
                }else if(Value>0){
                    Res=new Double(Value-StepBelowZero);
                }else{
                    Res=new Double(0);
                }
            }
        	return Res;
        }

        /**
         * JSpinner calls these for its arrow buttons and then passes the result to setValue.
         */
        public Object getNextValue(){
        	return incrValue(1);
        }

        public Object getPreviousValue(){
        	return incrValue(-1);
        }

        public Object getValue(){
        	return value;
        }

        public void setValue(Object value){
            // Null and non-Number values are ignored; any other Number must be a Double for the
            // cast below.
            if(value==null || !(value instanceof Number)) return;
            if(!value.equals(this.value)){
                defineValue(((Double)value).doubleValue());
                // Listeners fire only when the value actually changes.
                fireStateChanged();
            }
        }

    }

}

/*
 * Turns a DataTable whose cells hold whole numbers 1..GrillLength into two table views and a
 * simple ranking of numbers. makeUpDataTables reads the Start and End spinners and takes
 * GrillLength from the header text at (1,1). makeUpData then filters the rows, records at which
 * time step each number occurs (TimeTraces), and counts how often one number appears with or after
 * another under the selected delay type (Delays). Two Swing table models read these arrays on
 * demand, and one shared renderer colours the Delays grid from ColorHistDelays and the
 * Last_1/Last_2 flags. SingleGuess and ExploreGuesses rank numbers from the Delays rows of the
 * numbers in the first one or two rows of the window, and score each guess with the Gain table
 * against the rows just outside the window. Option values move through SetDefaultMap,
 * setInFields/setUpFields and a binary stream, where importData must read in exactly the order
 * exportData writes.
 */
package Model.LOTO.Data;

import Algorithms.DataTable;
import Algorithms.MainFrame;
import Algorithms.Universal;

import Data.BaseData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jfree.chart.ChartPanel;

/**
 * Besides the inherited state, the toMakeUpData flag ties the class together: the spinner and
 * combo listeners rebuild every array and table model only while it is true.
 */
public class DataLOTO extends BaseData
{
	/**
	 * Returns the runtime class name, so a subclass passes its own name as the options key in
	 * SetDefaultMap.
	 */
	@Override
	public String getClassName (){ return this.getClass().getName();}
	public DataLOTO()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Constructor
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// An exception while building the layout is printed and swallowed, so the constructor
		// still returns a panel that may be only partly built.
		try
		{
			jbInit();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	/**
	 * Places the control strip north and the tabbed tables in the centre. It attaches the
	 * listeners, which rebuild data only while toMakeUpData is true, and leaves the panel in the
	 * not-ready state.
	 */
	private void jbInit () throws Exception
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Initialize objects
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		Options = null;
		this.setLayout(borderLayout);
		this.add(jPanelControl, 	BorderLayout.NORTH);
		this.add(jPanelData, 		BorderLayout.CENTER);

		jPanelControl.setLayout(gridLayoutControl);
		// One row with the default of zero columns makes GridLayout split the strip evenly among
		// the eight control groups added below.
		gridLayoutControl.setRows(1);
		jPanelControl.add(jPanelBeginLine, null);
			jPanelBeginLine.setLayout(gridLayoutBeginLine);
			jPanelBeginLine.setBorder(BorderFactory.createEtchedBorder());
			jLabelBeginLine.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelBeginLine.setText("Start");
			jPanelBeginLine.add(jLabelBeginLine, null);
			jPanelBeginLine.add(jSpinnerBeginLine, null);
			// Any change of Start triggers a full rebuild of arrays and tables, including changes
			// made by code, unless toMakeUpData has been cleared first.
			snmBeginLine.addChangeListener(new ChangeListener(){public void stateChanged(ChangeEvent evt){if (toMakeUpData) {makeUpDataTables();}}});
		jPanelControl.add(jPanelEndLine, null);
			jPanelEndLine.setLayout(gridLayoutEndLine);
			jPanelEndLine.setBorder(BorderFactory.createEtchedBorder());
			jLabelEndLine.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelEndLine.setText("End");
			jPanelEndLine.add(jLabelEndLine, null);
			jPanelEndLine.add(jSpinnerEndLine, null);
			snmEndLine.addChangeListener(new ChangeListener(){public void stateChanged(ChangeEvent evt){if (toMakeUpData) {makeUpDataTables();}}});
		jPanelControl.add(jPanelDelayType, null);
			jPanelDelayType.setLayout(gridLayoutDelayType);
			jPanelDelayType.setBorder(BorderFactory.createEtchedBorder());
			jLabelDelayType.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelDelayType.setText("Delay");
			jPanelDelayType.add(jLabelDelayType, null);
			jPanelDelayType.add(jComboBoxDelayType, null);
			// A new delay type needs a full rebuild because makeUpData reads the combo index
			// itself to choose how Delays is counted.
			jComboBoxDelayType.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event){if (toMakeUpData) {makeUpDataTables();}}});
		jPanelControl.add(jPanelSelectedDeep, null);
			jPanelSelectedDeep.setLayout(gridLayoutSelectedDeep);
			jPanelSelectedDeep.setBorder(BorderFactory.createEtchedBorder());
			jLabelSelectedDeep.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelSelectedDeep.setText("Deep");
			jPanelSelectedDeep.add(jLabelSelectedDeep, null);
			// Deep, Most Often and Result have no listeners; their values are read only when
			// Single or Explore is pressed.
			jPanelSelectedDeep.add(jSpinnerSelectedDeep, null);
		jPanelControl.add(jCheckBoxMostOften, null);
			jCheckBoxMostOften.setBorder(BorderFactory.createEtchedBorder());
			jCheckBoxMostOften.setHorizontalAlignment(SwingConstants.CENTER);
			jCheckBoxMostOften.setText("Most Often");
		jPanelControl.add(jPanelResultLength, null);
			jPanelResultLength.setLayout(gridLayoutResultLength);
			jPanelResultLength.setBorder(BorderFactory.createEtchedBorder());
			jLabelResultLength.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelResultLength.setText("Result");
			jPanelResultLength.add(jLabelResultLength, null);
			jPanelResultLength.add(jSpinnerResultLength, null);
		jPanelControl.add(jPanelButton, null);
			jPanelButton.setLayout(gridLayoutButton);
			jPanelButton.setBorder(BorderFactory.createEtchedBorder());
			jPanelButton.add(jButtonSingleGuess, null);
				jButtonSingleGuess.setText("Single");
				// Both buttons run their work synchronously in the Swing action callback, so the
				// interface waits until ExploreGuesses has walked every window.
				jButtonSingleGuess.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event){SingleGuess();}});
			jPanelButton.add(jButtonExploreGuesses, null);
				jButtonExploreGuesses.setText("Explore");
				jButtonExploreGuesses.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent event){ExploreGuesses();}});
		jPanelControl.add(jPanelFontSize, null);
			jPanelFontSize.setLayout(gridLayoutFontSize);
			jPanelFontSize.setBorder(BorderFactory.createEtchedBorder());
			jLabelFontSize.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelFontSize.setText("Font");
			jPanelFontSize.add(jLabelFontSize, null);
			jPanelFontSize.add(jSpinnerFontSize, null);
			// A font change only re-measures the column widths; the renderer reads _FontSize for
			// every cell, so the repaint at the end of resizeTable shows the new size.
			snmFontSize.addChangeListener(new ChangeListener(){public void stateChanged(ChangeEvent e) {_FontSize = (int)snmFontSize.getValue();resizeTable(jTableValue);resizeTable(jTableDelays);}});

		jPanelData.setLayout(borderLayoutData);
		jPanelData.add(jTabbedPaneData, BorderLayout.CENTER);
			// _tabValue and _tabDelays are both the insertion positions here and the values the
			// renderer compares with getSelectedIndex, so they must stay in step with this order.
			jTabbedPaneData.add(jScrollPaneValue, "Time Trace", _tabValue);

			jTabbedPaneData.add(jScrollPaneDelays, "Delays", _tabDelays);
			jScrollPaneValue.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			jScrollPaneValue.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				jScrollPaneValue.getViewport().add(jTableValue, null);
				jTableValue.setColumnSelectionAllowed(true);
				jTableValue.setRowSelectionAllowed(true);
				// Both tables share this renderer class, and it picks its colouring by the
				// selected tab rather than by the table it is given.
				jTableValue.setDefaultRenderer(Object.class, new DataRenderer());
				// With AUTO_RESIZE_OFF each column keeps the preferred width set by resizeTable
				// instead of squeezing every time column into the viewport.
				jTableValue.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				// The header is removed because model row 0 and column 0 carry the labels.
				jTableValue.setTableHeader(null);

			jScrollPaneDelays.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			jScrollPaneDelays.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			jScrollPaneDelays.getViewport().add(jTableDelays, null);
			jTableDelays.setColumnSelectionAllowed(true);
			jTableDelays.setRowSelectionAllowed(true);
			jTableDelays.setDefaultRenderer(Object.class, new DataRenderer());
			jTableDelays.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jTableDelays.setTableHeader(null);

		// Until data is loaded the table models return blank strings and resizeTable returns at
		// once.
		isDataReady = false;
	}
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Configuration variables
//-----------------------------------------------------------------------------------------------------------------------------------------------
	private int[][] 	Gain 		=	{	{0,0,0,0,0,0,0,0,0,0,0},
											{0,0,0,0,0,0,0,0,0,0,0},
											{0,0,6,0,0,0,0,0,0,0,0},
											{0,0,2,10,0,0,0,0,0,0,0},
											{0,0,0,5,50,0,0,0,0,0,0},
											{0,0,0,2,10,100,0,0,0,0,0},
											{0,0,0,0,2,30,1000,0,0,0,0},
											{0,0,0,0,2,5,70,3000,0,0,0},
											{2,0,0,0,0,5,20,100,10000,0,0},
											{2,0,0,0,0,2,10,50,500,50000,0},
											{2,0,0,0,0,2,5,10,100,2500,200000}};
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Data
//-----------------------------------------------------------------------------------------------------------------------------------------------
	private boolean[] 	FilterRows 			= 	null;
	/**
	 * Masks passed to DT.getDataAsDoubleAsMatrix, where true keeps an entry. FilterColumns stays
	 * all true and is also reused by Correct.
	 */
	private boolean[] 	FilterColumns 		= 	null;
	private DataTable 	DT 					= 	new DataTable();
	private double[][] 	DataMatrix 			= 	null;							// From DT.getDataAsDoubleAsMatrix(FilterRows, FilterColumns)
	private int[][] 	TimeTraces 			= 	null;							// Indexes of events when they happened in time for each type of Grill
	/**
	 * Delays[a][b] holds a pair count for the numbers a+1 and b+1, with the rule set by
	 * _DelayType. It feeds the delays table, the colour map and Guesses.
	 */
	private int[][] 	Delays 				= 	null;							// Time delays between the grills
	/**
	 * After makeUpData, Index[v] is how often the value v+1 occurs in the window, which is also
	 * how many leading entries of TimeTraces[v] are filled.
	 */
	private int[] 		Index				=	null;							// Temporary index table
	private ChartPanel[] chartPanels		=	null;	
	private Color[][] 	ColorHistDelays 	= 	null;
	/**
	 * Last_1[v] is true when the value v+1 appears in DataMatrix row 0, and Last_2[v] when it
	 * appears in row 1. Both seed the guesses and colour the delays labels.
	 */
	private boolean[] 	Last_1 				= 	null;
	private boolean[] 	Last_2 				= 	null;
	private int 		GrillLength 		= 	0;								// Available values of Numbers
	/**
	 * Cell last pressed or released in the delays table, in table coordinates, so the label row
	 * and column are counted; -1 means none.
	 */
	private int 		SelectedRow			=	-1;
	private int			SelectedCol			=	-1;
	/**
	 * Cleared around changes the code itself makes to the controls, so the listeners do not
	 * rebuild once for each control.
	 */
	private boolean		toMakeUpData 		= 	true;
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Options names
//-----------------------------------------------------------------------------------------------------------------------------------------------
	private static String s_BeginLine 			= "BeginLine";
	/**
	 * Each s_ string is the map key for the _ field that follows it, and the _ field holds the
	 * current value.
	 */
	private int _BeginLine 						= 0;
	private static String s_EndLine 			= "EndLine";
	private int _EndLine 						= 0;
	private static String s_DelayType 			= "DelayType";
	private int _DelayType 						= 0;
	private static String s_SelectedDeep 		= "SelectedDeep";
	private int _SelectedDeep 					= 2;
	private static String s_MostOften			= "MostOften";
	private boolean _MostOften 					= true;
	private static String s_ResultLength 		= "ResultLength";
	private int _ResultLength 					= 10;
	private String s_FontSize 					= "FontSize";
	private int _FontSize 						= 10;
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Visual elements
//-----------------------------------------------------------------------------------------------------------------------------------------------
	private BorderLayout	borderLayout 			= new BorderLayout();
	private JPanel 			jPanelControl 			= new JPanel();
	private GridLayout 		gridLayoutControl 		= new GridLayout();
	private JPanel 			jPanelBeginLine 		= new JPanel();
	private GridLayout 		gridLayoutBeginLine 	= new GridLayout();
	private JLabel 			jLabelBeginLine 		= new JLabel();
	/**
	 * Start and End step by 2 from 0 and have no upper limit until makeUpDataTables(boolean) sets
	 * it to the row count of DT.
	 */
	private SpinnerNumberModel snmBeginLine 		= new SpinnerNumberModel(new Integer(_BeginLine), new Integer(0), null, new Integer(2));
	private JSpinner 		jSpinnerBeginLine 		= new JSpinner(snmBeginLine);
	private JPanel 			jPanelEndLine 			= new JPanel();
	private GridLayout 		gridLayoutEndLine 		= new GridLayout();
	private JLabel 			jLabelEndLine 			= new JLabel();
	private SpinnerNumberModel snmEndLine 			= new SpinnerNumberModel(new Integer(_EndLine), new Integer(0), null, new Integer(2));
	private JSpinner 		jSpinnerEndLine 		= new JSpinner(snmEndLine);
	private JPanel 			jPanelDelayType 		= new JPanel();
	private GridLayout 		gridLayoutDelayType 	= new GridLayout();
	private JLabel 			jLabelDelayType 		= new JLabel();
	/**
	 * An entry's position is the _DelayType value that selects a counting branch in makeUpData, so
	 * reordering the labels changes which rule each label runs.
	 */
	private String[] 		strDelayType 			= {"* == *", "* -> *", "1 -> 2", "2 -> 1", "*,* -> *", "1,2 -> 1", "2,1 -> 2", "1,2 -> 1,2", "2,1 -> 2,1"};
	private JComboBox 		jComboBoxDelayType 		= new JComboBox<String>(strDelayType);
	private JPanel 			jPanelSelectedDeep 		= new JPanel();
	private GridLayout 		gridLayoutSelectedDeep 	= new GridLayout();
	private JLabel 			jLabelSelectedDeep 		= new JLabel();
	private SpinnerNumberModel snmSelectedDeep 		= new SpinnerNumberModel(new Integer(_SelectedDeep), new Integer(0), null, new Integer(1));
	private JSpinner 		jSpinnerSelectedDeep 	= new JSpinner(snmSelectedDeep);
	private JCheckBox 		jCheckBoxMostOften 		= new JCheckBox();
	private JPanel 			jPanelResultLength 		= new JPanel();
	private GridLayout 		gridLayoutResultLength 	= new GridLayout();
	private JLabel 			jLabelResultLength 		= new JLabel();
	private SpinnerNumberModel snmResultLength 		= new SpinnerNumberModel(new Integer(_ResultLength), new Integer(0), null, new Integer(1));
	private JSpinner 		jSpinnerResultLength 	= new JSpinner(snmResultLength);
	private JPanel 			jPanelButton 			= new JPanel();
	private GridLayout 		gridLayoutButton 		= new GridLayout();
	private JButton 		jButtonSingleGuess 		= new JButton();
	private JButton 		jButtonExploreGuesses 	= new JButton();
	private JPanel 			jPanelFontSize 			= new JPanel();
	private GridLayout 		gridLayoutFontSize 		= new GridLayout();
	private JLabel 			jLabelFontSize 			= new JLabel();
	/**
	 * Font size starts at 1, so row heights are at least 2 pixels and Font always gets a positive
	 * size.
	 */
	private SpinnerNumberModel snmFontSize 			= new SpinnerNumberModel(new Integer(_FontSize), new Integer(1), null, new Integer(1));
	private JSpinner 		jSpinnerFontSize 		= new JSpinner(snmFontSize);

	private JPanel 			jPanelData 				= new JPanel();
	private BorderLayout 	borderLayoutData 		= new BorderLayout();
	protected JTabbedPane 	jTabbedPaneData 		= new JTabbedPane();
		private static int 	_tabValue 				= 0;
		private static int 	_tabDelays 				= 1;
		private static int 	_tabIntervals 			= 2;
			private JScrollPane jScrollPaneValue 	= new JScrollPane();
			private JTable 	jTableValue 			= new JTable();
			private JScrollPane jScrollPaneDelays 	= new JScrollPane();
			private JTable 	jTableDelays 			= new JTable();
//====================================================================================================================================================
	public void SetDefaultMap (String _Section, TreeMap<String,String> _Map) throws Exception
//----------------------------------------------------------------------------------------------------------------------------------------------------
// Set data from the Map
//----------------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Each option is looked up under this panel's class name, with the current field value
		// passed as the last argument.
		super.SetDefaultMap(_Section, _Map);
		_BeginLine	 	= (int) 	Universal.MapValue(_Map, _Section, this.getClassName(), s_BeginLine,		_BeginLine);
		_EndLine	 	= (int) 	Universal.MapValue(_Map, _Section, this.getClassName(), s_EndLine,			_EndLine);
		_DelayType	 	= (int) 	Universal.MapValue(_Map, _Section, this.getClassName(), s_DelayType,		_DelayType);
		_SelectedDeep	= (int) 	Universal.MapValue(_Map, _Section, this.getClassName(), s_SelectedDeep,		_SelectedDeep);
		_MostOften 		= (boolean)	Universal.MapValue(_Map, _Section, this.getClassName(), s_MostOften,		_MostOften);
		_ResultLength 	= (int) 	Universal.MapValue(_Map, _Section, this.getClassName(), s_ResultLength,		_ResultLength);
		_FontSize	 	= (int) 	Universal.MapValue(_Map, _Section, this.getClassName(), s_FontSize,			_FontSize);
	}
//====================================================================================================================================================
	public void setInFields () throws Exception
//----------------------------------------------------------------------------------------------------------------------------------------------------
//  Dump data into the interface
//----------------------------------------------------------------------------------------------------------------------------------------------------
	{
		super.setInFields();
		// Clearing the flag stops the seven setValue and setSelected calls below from each
		// starting a rebuild.
		toMakeUpData = false;
		snmBeginLine.setValue(new Integer( _BeginLine));
		snmEndLine.setValue(new Integer(_EndLine));
		jComboBoxDelayType.setSelectedIndex(_DelayType);
		snmSelectedDeep.setValue(new Integer( _SelectedDeep));
		jCheckBoxMostOften.setSelected(_MostOften);
		snmResultLength.setValue(new Integer( _ResultLength));
		snmFontSize.setValue(new Integer( _FontSize));
		// Listeners react again only after every control holds its stored value.
		toMakeUpData = true;
	}
//====================================================================================================================================================
	public void setUpFields () throws Exception
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Get data from the interface
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		super.setUpFields();
		// Spinner models return Integer objects, and the casts unbox them.
		_BeginLine 		= (int) 	snmBeginLine.getValue();
		_EndLine 		= (int)	 	snmEndLine.getValue();
		_DelayType 		= 			jComboBoxDelayType.getSelectedIndex();
		_SelectedDeep	= (int)		snmSelectedDeep.getValue();
		_MostOften		= 			jCheckBoxMostOften.isSelected();
		_ResultLength 	= (int) 	snmResultLength.getValue();
		_FontSize		= (int)	 	snmFontSize.getValue();
	}
//====================================================================================================================================================
	public void setControlEnabled()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// setControlEnabled
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		super.setControlEnabled();
		// Controls are usable only when data is ready and the main frame is not running. The cast
		// requires the top-level ancestor to be a MainFrame.
		boolean ToCheck = isDataReady && !((MainFrame)getTopLevelAncestor()).getRunning();
		jLabelBeginLine.setEnabled(ToCheck);
		jSpinnerBeginLine.setEnabled(ToCheck);
			
		jLabelEndLine.setEnabled(ToCheck);
		jSpinnerEndLine.setEnabled(ToCheck);

		jLabelDelayType.setEnabled(ToCheck);
		jComboBoxDelayType.setEnabled(ToCheck);

		jLabelSelectedDeep.setEnabled(ToCheck);
		jSpinnerSelectedDeep.setEnabled(ToCheck);

		jCheckBoxMostOften.setEnabled(ToCheck);
			
		jLabelResultLength.setEnabled(ToCheck);
		jSpinnerResultLength.setEnabled(ToCheck);

		jLabelFontSize.setEnabled(ToCheck);
		jSpinnerFontSize.setEnabled(ToCheck);
	}
//====================================================================================================================================================
// Data Manipulations
//====================================================================================================================================================
	public void openData()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Open data
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		super.openData();
	}
	public void closeData()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Close data
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		super.closeData();
	}
	public void importData(ObjectInputStream DataStream) throws Exception
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Load data from binary stream
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Seven option values are read in exactly the order exportData writes them, followed by
		// the table; reading them in another order would assign the wrong values or fail a cast.
		_BeginLine 		= (int) 	DataStream.readObject();
		_EndLine 		= (int) 	DataStream.readObject();
		_DelayType 		= (int) 	DataStream.readObject();
		_SelectedDeep 	= (int)		DataStream.readObject();
		_MostOften 		= (boolean)	DataStream.readObject();
		_ResultLength 	= (int)		DataStream.readObject();
		_FontSize		= (int)		DataStream.readObject();
		DT.importData(DataStream);
		// The values just read go into the controls first, because makeUpDataTables takes Start,
		// End and the delay type from them.
		setInFields();
		makeUpDataTables();
	}
//====================================================================================================================================================
	public void exportData(ObjectOutputStream DataStream) throws Exception
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Save data to binary stream
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Boxed Integer and Boolean objects are written so that importData's readObject casts can
		// unbox them in the same order.
		DataStream.writeObject(new Integer(_BeginLine));
		DataStream.writeObject(new Integer(_EndLine));
		DataStream.writeObject(new Integer(_DelayType));
		DataStream.writeObject(new Integer(_SelectedDeep));
		DataStream.writeObject(new Boolean(_MostOften));
		DataStream.writeObject(new Integer(_ResultLength));
		DataStream.writeObject(new Integer(_FontSize));
		DT.exportData(DataStream);
	}
//====================================================================================================================================================
	public void importData (String _FileName, boolean _SaveLastData) throws Exception
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Load data from file
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		super.importData(_FileName, _SaveLastData);
		// The not-ready state is set before DT changes, so the table models show blanks during the
		// rebuild.
		isDataReady = false;
		DT.importData(_FileName);
		makeUpDataTables(true);
		openData();
	}
//====================================================================================================================================================
	public void exportData (String _FileName, boolean _SaveLastData) throws Exception
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Export data to file
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		super.exportData(_FileName, _SaveLastData);
		// Writes only the table; the option values are saved only by the stream version of
		// exportData.
		DT.exportData(_FileName);
	}
//====================================================================================================================================================
	public void importData (Object _Data) throws Exception
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Load data from a DataTable object
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		super.importData(_Data);
		DataTable SourceDT = (DataTable) _Data;
		isDataReady = false;
		// DT becomes the table returned by ShrinkDataTable with no filters, not the object passed
		// in.
		DT = SourceDT.ShrinkDataTable(null, null);
		makeUpDataTables();
		openData();
		((MainFrame)getTopLevelAncestor()).setControl();
	}
//====================================================================================================================================================
// Others
//====================================================================================================================================================
	public String[] getBatchFileNames(JFrame _MainFrame, String _Message)
//----------------------------------------------------------------------------------------------------------------------------------------------------
// Return multiple source file names
//----------------------------------------------------------------------------------------------------------------------------------------------------
	{
		// The filter accepts every entry that is not a directory.
		return Universal.selectFileNames(_MainFrame, _Message, null, new FileFilter()
		{
			public boolean accept(File file) {return !file.isDirectory();}
		});
	}
//====================================================================================================================================================
	private void makeUpDataTables (boolean _isDataReady) throws Exception
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Prepare data Tables
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// The maxima and values are set with the flag cleared, so these four setValue calls do not
		// start four rebuilds; one rebuild follows.
		toMakeUpData = false;
			snmBeginLine.setMaximum(DT.getRowsCount());
			snmBeginLine.setValue(0);
			snmEndLine.setMaximum(DT.getRowsCount());
			snmEndLine.setValue(DT.getRowsCount());
		toMakeUpData = true;

		try
		{
			// The rebuild replaces Swing table models, so off the event thread it runs through
			// invokeAndWait and this thread waits for it. An exception from it goes on to the caller,
			// so a failed rebuild fails the load.
			if(!SwingUtilities.isEventDispatchThread())
			{
				SwingUtilities.invokeAndWait(new Runnable() {public void run() {makeUpDataTables();}});
			}
			else
			{
				makeUpDataTables();
			}
		}
		catch(java.lang.reflect.InvocationTargetException e){throw new Exception(e.getCause());}

		// The flag is set before the two resizes because resizeTable does nothing while data is
		// not ready.
		isDataReady = _isDataReady;
		resizeTable(jTableValue);
		resizeTable(jTableDelays);
	}
	/**
	 * Reads the window from the spinners, parses GrillLength from the header text at (1,1), which
	 * must be an integer string, and then rebuilds the data and both table models. This order
	 * matters because the models read arrays that makeUpData creates.
	 */
	private void makeUpDataTables ()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Make Data Tables
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		_BeginLine 		= (int) snmBeginLine.getValue();
		_EndLine 		= (int)	snmEndLine.getValue();

		GrillLength		= Integer.valueOf((String)DT.getTableHeader(1, 1));

		makeUpData();
		makeTimeTracesTable();
		makeTimeDelaysTable();
		repaint();
	}
//====================================================================================================================================================
	private void makeUpData ()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Make Data
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		int rowsCount = DT.getRowsCount();
		FilterRows = new boolean[rowsCount];
		Arrays.fill(FilterRows,true);
		// Both loops index from the end of the mask, so Start and End count rows backwards from
		// the last row. With 100 rows, Start 10 and End 60, the first loop drops indexes 99..90
		// and the second drops 39..0, leaving the fifty rows 40..89.
		for (int cr = 0; cr < _BeginLine; cr++) {FilterRows[rowsCount - cr - 1] = false;}
		for (int cr = _EndLine; cr < rowsCount; cr++) {FilterRows[rowsCount - cr - 1] = false;}

		int colCount = DT.getColumnsCount();
		FilterColumns = new boolean[colCount];
		Arrays.fill(FilterColumns,true);
		
		// Every cell must hold a whole number in 1..GrillLength, because each value minus 1 is
		// used as an array index below.
		DataMatrix = DT.getDataAsDoubleAsMatrix(FilterRows, FilterColumns);

		Index = new int[GrillLength];
		Arrays.fill(Index,0);
		for (int r = 0; r < DataMatrix.length; r++)
		{
			// First pass counts how often each value occurs; a value of 0 or above GrillLength
			// throws ArrayIndexOutOfBoundsException.
			for (int c = 0; c < DataMatrix[r].length; c++) {Index[(int)DataMatrix[r][c]-1]++;}
		}

		// The largest count sets the length of every trace row, so rows for rarer values end in
		// unused zeros.
		int maxIndex = Index[0];
		for (int c = 1; c < GrillLength; c++)
		{
			if (Index[c] > maxIndex ) {maxIndex = Index[c];}
		}

		TimeTraces = new int[GrillLength][maxIndex];
		for (int c = 0; c < GrillLength; c++) {Arrays.fill(TimeTraces[c],0,TimeTraces[c].length,0);}

		// Index is reset and reused as a write cursor per value; when the loop ends it again holds
		// each value's count.
		Arrays.fill(Index,0);
		// Walking from the last row to the first gives the last DataMatrix row time 1 and row 0
		// time DataMatrix.length, so each TimeTraces[v] is ascending. With 50 rows, a value in row
		// 47 gets time 3.
		for (int r = DataMatrix.length-1; r >= 0; r--)					//  Time Traces
		{
			for (int c = 0; c < DataMatrix[r].length; c++)
			{
				int index = (int)DataMatrix[r][c]-1;
				TimeTraces[index][Index[index]] = DataMatrix.length - r;
				Index[index]++;
			}
		}

// *****************************************************************************************************************************************************
// Get last numbers in the file Data
		Last_1 = new boolean[GrillLength];
		Last_2 = new boolean[GrillLength];
		
		Arrays.fill(Last_1,false);
		Arrays.fill(Last_2,false);
		// Row 0 has the largest time step and supplies Last_1, and row 1 supplies Last_2. A window
		// of fewer than two rows fails here.
		for (int c = 0; c < DataMatrix[0].length; c++) {Last_1[(int)DataMatrix[0][c]-1] = true;}
		for (int c = 0; c < DataMatrix[1].length; c++) {Last_2[(int)DataMatrix[1][c]-1] = true;}
// *****************************************************************************************************************************************************
//	Time Delays between 2 numbers
		Delays = new int[GrillLength][GrillLength];

// get delay type
		_DelayType = jComboBoxDelayType.getSelectedIndex();

		double[] rowsIndexes = DT.getRowsIndexes(FilterRows);
		int[]	 Order		 = new int[rowsIndexes.length];
		
		// Order is reversed so that Order[t-1] reads rowsIndexes at position length-t, the same
		// position as the DataMatrix row that was given time t.
		for (int k = 0; k < rowsIndexes.length; k++) {Order[k] = (int) rowsIndexes[rowsIndexes.length-k-1];}
			
// * = *
		if (_DelayType == 0)
		{
			// Type 0 counts, for each pair with Num2 < Num1, the time steps at which both numbers
			// occur. Only the lower triangle is filled; the diagonal and upper half stay zero.
			for (int Num1 = 0; Num1 < GrillLength; Num1++)
			{
				for (int Num2 = 0; Num2 < Num1; Num2++)			
				{
					int Sum= 0;
		
					// Each branch compares every occurrence of one number with every occurrence of
					// the other, about GrillLength² × count² comparisons per rebuild.
					for (int k1 = 0; k1 < Index[Num1]; k1++)	// for all values of Num1
					{
						for (int k2 = 0; k2 < Index[Num2]; k2++)// for all values of Num2
						{
							if (TimeTraces[Num1][k1] == TimeTraces[Num2][k2])
							{
								Sum++;
							}
						}
					}			
					Delays[Num1][Num2] = Sum;
				}
			}
		}
// * -> *
		else if (_DelayType == 1)
		{
			// Type 1 counts steps t where Num1 occurs at t and Num2 at t+1, one row nearer row 0.
			// If 5 occurs at times 3 and 9 and 8 at times 4 and 20, the count for (5, 8) is 1.
			for (int Num1 = 0; Num1 < GrillLength; Num1++)
			{
				for (int Num2 = 0; Num2 < GrillLength; Num2++)
				{
					int Sum= 0;

					for (int k1 = 0; k1 < Index[Num1]; k1++)	// for all values of Num1
					{
						for (int k2 = 0; k2 < Index[Num2]; k2++)// for all values of Num2
						{
							if (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 1)
							{
								Sum++;
							}
						}
					}
					Delays[Num1][Num2] = Sum;
				}
			}
		}
// 1 -> 2 by Order
		else if (_DelayType == 2)
		{
			// Type 2 uses the same one-step test but keeps only pairs whose earlier step has Order
			// value 1 and whose later step has Order value 2.
			for (int Num1 = 0; Num1 < GrillLength; Num1++)
			{
				for (int Num2 = 0; Num2 < GrillLength; Num2++)
				{
					int Sum= 0;

					for (int k1 = 0; k1 < Index[Num1]; k1++)	// for all values of Num1
					{
						for (int k2 = 0; k2 < Index[Num2]; k2++)// for all values of Num2
						{
							if (Order[TimeTraces[Num1][k1]-1] == 1) 
							{
								if (Order[TimeTraces[Num2][k2]-1] == 2) 
								{
									if (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 1)
									{
										Sum++;
									}
								}
							}
						}
					}
					Delays[Num1][Num2] = Sum;
				}
			}
		}
// 2 -> 1 by Order
		else if (_DelayType == 3)
		{
			// Same one-step test with the Order requirements swapped: 2 at the earlier step and 1
			// at the later one.
			for (int Num1 = 0; Num1 < GrillLength; Num1++)
			{
				for (int Num2 = 0; Num2 < GrillLength; Num2++)
				{
					int Sum= 0;

					for (int k1 = 0; k1 < Index[Num1]; k1++)	// for all values of Num1
					{
						for (int k2 = 0; k2 < Index[Num2]; k2++)// for all values of Num2
						{
							if (Order[TimeTraces[Num1][k1]-1] == 2) 
							{
								if (Order[TimeTraces[Num2][k2]-1] == 1) 
								{
									if (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 1)
									{
										Sum++;
									}
								}
							}
						}
					}
					Delays[Num1][Num2] = Sum;
				}
			}
		}
// *,* -> *
		else if (_DelayType == 4)
		{
			// Type 4 widens the gap, counting a pair when Num2 occurs one or two steps after Num1.
			for (int Num1 = 0; Num1 < GrillLength; Num1++)
			{
				for (int Num2 = 0; Num2 < GrillLength; Num2++)
				{
					int Sum= 0;

					for (int k1 = 0; k1 < Index[Num1]; k1++)	// for all values of Num1
					{
						for (int k2 = 0; k2 < Index[Num2]; k2++)// for all values of Num2
						{
							if ((TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 1) || (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 2))
							{
								Sum++;
							}
						}
					}
					Delays[Num1][Num2] = Sum;
				}
			}
		}
// 1,2 -> 1  by Order
		else if (_DelayType == 5)
		{
			// Type 5 uses the gap of one or two steps but counts only when the later step's Order
			// value is 1; the earlier step's Order value is not checked.
			for (int Num1 = 0; Num1 < GrillLength; Num1++)
			{
				for (int Num2 = 0; Num2 < GrillLength; Num2++)
				{
					int Sum= 0;

					for (int k1 = 0; k1 < Index[Num1]; k1++)	// for all values of Num1
					{
						for (int k2 = 0; k2 < Index[Num2]; k2++)// for all values of Num2
						{
							if (Order[TimeTraces[Num2][k2]-1] == 1) 
							{
								if ((TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 1) || (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 2))
								{
									Sum++;
								}
							}
						}
					}
					Delays[Num1][Num2] = Sum;
				}
			}
		}
// 2,1 -> 2  by Order
		else if (_DelayType == 6)
		{
			// As type 5, but the later step's Order value must be 2.
			for (int Num1 = 0; Num1 < GrillLength; Num1++)
			{
				for (int Num2 = 0; Num2 < GrillLength; Num2++)
				{
					int Sum= 0;

					for (int k1 = 0; k1 < Index[Num1]; k1++)	// for all values of Num1
					{
						for (int k2 = 0; k2 < Index[Num2]; k2++)// for all values of Num2
						{
							if (Order[TimeTraces[Num2][k2]-1] == 2) 
							{
								if ((TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 1) || (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 2))
								{
									Sum++;
								}
							}
						}
					}
					Delays[Num1][Num2] = Sum;
				}
			}
		}
// 1,2 -> 1,2 by Order
		else if (_DelayType == 7)
		{
			// Type 7 chooses the gap from the later step's Order value: one or two steps when it
			// is 1, and two or three steps when it is 2. A later step with any other Order value
			// adds nothing.
			for (int Num1 = 0; Num1 < GrillLength; Num1++)
			{
				for (int Num2 = 0; Num2 < GrillLength; Num2++)
				{
					int Sum= 0;

					for (int k1 = 0; k1 < Index[Num1]; k1++)	// for all values of Num1
					{
						for (int k2 = 0; k2 < Index[Num2]; k2++)// for all values of Num2
						{
							if (Order[TimeTraces[Num2][k2]-1] == 1) 
							{
								if ((TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 1) || (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 2))
								{
									Sum++;
								}
							}
							if (Order[TimeTraces[Num2][k2]-1] == 2) 
							{
								if ((TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 2) || (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 3))
								{
									Sum++;
								}
							}
						}
					}
					Delays[Num1][Num2] = Sum;
				}
			}
		}
// 2,1 -> 2,1 
		else if (_DelayType == 8)
		{
			// Type 8 reverses type 7's choice: gaps of two or three steps when the later step's
			// Order value is 1, and one or two steps when it is 2.
			for (int Num1 = 0; Num1 < GrillLength; Num1++)
			{
				for (int Num2 = 0; Num2 < GrillLength; Num2++)
				{
					int Sum= 0;

					for (int k1 = 0; k1 < Index[Num1]; k1++)	// for all values of Num1
					{
						for (int k2 = 0; k2 < Index[Num2]; k2++)// for all values of Num2
						{
							if (Order[TimeTraces[Num2][k2]-1] == 1) 
							{
								if ((TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 2) || (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 3))
								{
									Sum++;
								}
							}
							if (Order[TimeTraces[Num2][k2]-1] == 2) 
							{
								if ((TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 1) || (TimeTraces[Num1][k1] == TimeTraces[Num2][k2] - 2))
								{
									Sum++;
								}
							}
						}
					}
					Delays[Num1][Num2] = Sum;
				}
			}
		}
	}
//====================================================================================================================================================
	private void makeTimeTracesTable ()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Show Time Traces table
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Columns are time steps 1..DataMatrix.length plus the label column, and rows are numbers
		// 1..GrillLength plus the label row.
		final int ColCount	=	DataMatrix.length+1;
		final int RowCount	=	GrillLength+1;
				jTableValue.setModel(new AbstractTableModel()
				{
					public int getRowCount() {return RowCount;}
					public int getColumnCount() {return ColCount;}
					public Object getValueAt(int row, int column) 
					{
						Object Object_ = new String("");
						// isDataReady is checked on every read, so clearing it blanks the table
						// without replacing the model.
						if ( !isDataReady) 							{return Object_;}
						else if (column == 0 && row > 0)			{Object_ = new Integer(row);}
						else if (column > 0 && row == 0)			{Object_ = new Integer(column);}
						else if (column > 0 && row > 0)
						{
							// A body cell shows its row number when that number occurs at the
							// column's time step; if 7 occurs at time 3, cell (7, 3) shows 7. The
							// zero padding at the end of a trace never matches, because columns
							// start at 1.
							for (int k = 0; k < TimeTraces[row-1].length; k++)
							{
								if (TimeTraces[row-1][k] == column) {return new Integer(row);}
							}
						}
						return Object_;
					}
				});
		resizeTable(jTableValue);
	}
//====================================================================================================================================================
	private void makeTimeDelaysTable ()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Show Time Delays table
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// The minimum and maximum are taken over positive counts only; zero counts keep a white
		// background.
		int minDelay = Integer.MAX_VALUE;
		int maxDelay = 0;

		for (int r = 0; r < GrillLength; r++)
		{
			for (int c = 0; c < GrillLength; c++)
			{
				if (Delays[r][c] > 0)
				{
					if (Delays[r][c] > maxDelay) {maxDelay = Delays[r][c];}
					if (Delays[r][c] < minDelay) {minDelay = Delays[r][c];}
				}
			}
		}
	
		ColorHistDelays = new Color[GrillLength][GrillLength];
		for (int r = 0; r < GrillLength; r++)
		{
			for (int c = 0; c < GrillLength; c++)
			{
				ColorHistDelays[r][c] = Color.WHITE;
			}
		}

		for (int r = 0; r < GrillLength; r++)
		{
			for (int c = 0; c < GrillLength; c++)
			{
				if (Delays[r][c] > 0)
				{
					// Red rises and green falls with the count, each cut to steps of 25 up to 250.
					// With minimum 2 and maximum 12, a count of 7 gives 256×0.5/25 = 5.12,
					// truncated to 5, so R = G = 125; a count of 12 gives R 250 and G 0.
					int R = (int)(256.0*(Delays[r][c] - minDelay)/(maxDelay - minDelay)/25.0)*25;
					int G = (int)(256.0*(maxDelay - Delays[r][c])/(maxDelay - minDelay)/25.0)*25;
					ColorHistDelays[r][c] = new Color(R,G,0);
				}
			}
		}
		
		final int ColCount	=	GrillLength+1;
		final int RowCount	=	GrillLength+1;
				jTableDelays.setModel(new AbstractTableModel()
				{
					public int getRowCount() {return RowCount;}
					public int getColumnCount() {return ColCount;}
					public Object getValueAt(int row, int column)
					{
						Object Object_ = new String("");
						if ( !isDataReady) 						{return Object_;}
						else if (column == 0 && row > 0)		{Object_ = new Integer(row);}
						else if (column > 0 && row == 0)		{Object_ = new Integer(column);}
						else if (column > 0 && row > 0 && Delays[row - 1][column - 1] > 0)	{Object_ = new Integer(Delays[row - 1][column - 1]);}
						return Object_;
					}
				});
		jTableDelays.addMouseListener(
				 new MouseAdapter() 
				 {
					 public void mousePressed(MouseEvent e) 
					 {
					 	maybeSelected(e);
					 }
					 public void mouseReleased(MouseEvent e) 
					 {
						 maybeSelected(e);
					 }
					 private void maybeSelected(MouseEvent e) 
					 {
						 // Records the cell under the pointer on press and on release. rowAtPoint
						 // and columnAtPoint return -1 outside the grid, which removes the
						 // highlight.
						 SelectedRow = jTableDelays.rowAtPoint(new Point(e.getX(), e.getY()));
						 SelectedCol = jTableDelays.columnAtPoint(new Point(e.getX(), e.getY()));
						 repaint();
					 }
				}
		);

		resizeTable(jTableDelays);
	}
//====================================================================================================================================================
// Algorithms
//====================================================================================================================================================
	private void ExploreGuesses()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Explore Guesses
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// The three guess options are read from their controls here; _DelayType is refreshed from
		// the combo inside makeUpData.
		_ResultLength 	= (int) 		snmResultLength.getValue();
		_SelectedDeep	= (int)			snmSelectedDeep.getValue();
		_MostOften 		= 				jCheckBoxMostOften.isSelected();

		float 	MaxGain						= 0;
		
		float[] _Delays = new float[GrillLength];
		int[] _Indexes = new int[GrillLength];
		int[] _Guesses = new int[GrillLength];

		int BL0 = _BeginLine;
		int BL1 = BL0 + 2;

		int EL1 = _BeginLine + 50;
		int EL2 = _EndLine;
			
		// BL1 is BL0 + 2, so BestGain has a single column and MaxGainIndex stays 0. BestGain[0]
		// sums the gains scored on the first line after each window, and BestGain[1] those on the
		// second.
		float[][] BestGain 							= new float[2][(BL1-BL0)/2];

		printGuesses1 ("Delay=" + String.valueOf(_DelayType) + ", Deep=" + String.valueOf(_SelectedDeep) + ", Most Often=" + String.valueOf(_MostOften) + ", Length=" + String.valueOf(_ResultLength));

		// Clearing isDataReady blanks both tables and skips resizeTable while makeUpData rewrites
		// the shared arrays; the table models are not rebuilt inside the loop.
		isDataReady = false;
		Arrays.fill(BestGain[0],0);
		Arrays.fill(BestGain[1],0);
		_EndLine = EL1;	
		while(_EndLine < EL2)	// slide a 50-line window in steps of 2
		{
			// With Start 0 and End 60, the windows end at 50, 52, 54, 56 and 58, giving five
			// guesses; each window begins 50 lines below its end.
			_BeginLine = _EndLine - 50;
			int MaxGainIndex = 0;
		
			makeUpData();			
			// The scratch arrays are reused for every window: Guesses clears _Guesses itself and
			// overwrites _Delays and _Indexes.
			int[] Guesses = Guesses(_Delays, _Guesses, _Indexes, GrillLength);

			boolean[] isCorrect = Correct(1);
			if (isCorrect != null)
			{
				int Hits = 0;
				for (int k = 0; k < _ResultLength; k++) {if (Guesses[k] > 0 && isCorrect[Guesses[k]-1]) {Hits++;}}
				// Hits counts the guessed numbers present in the checked line, skipping zero
				// entries. Gain is indexed by result length and then by hits, so length 6 with 4
				// hits adds 2 and with 6 hits adds 1000; the table has rows for lengths 0 to 10.
				BestGain[0][MaxGainIndex] = BestGain[0][MaxGainIndex] + Gain[_ResultLength][Hits];
			}
		
			isCorrect = Correct(2);
			if (isCorrect != null)
			{
				int Hits = 0;
				for (int k = 0; k < _ResultLength; k++) {if (Guesses[k] > 0 && isCorrect[Guesses[k]-1]) {Hits++;}}
				BestGain[1][MaxGainIndex] = BestGain[1][MaxGainIndex] + Gain[_ResultLength][Hits];
			}
			// Prints the end line and each running sum divided by (_EndLine - EL1)/2, the number
			// of windows before this one.
			printGuesses1 (String.valueOf(_EndLine) + "\t" + String.valueOf(BestGain[0][0]/((_EndLine - EL1)/2)) + "\t" + String.valueOf(BestGain[1][0]/((_EndLine - EL1)/2)));
			_EndLine = _EndLine + 2;

		}
		
		for (int k = 0; k < BestGain[0].length; k++)
		{
			// Each final total is divided by EL2 - EL1, the span of end lines covered.
			BestGain[0][k] = BestGain[0][k]/ (EL2 - EL1);
			BestGain[1][k] = BestGain[1][k]/ (EL2 - EL1);
			if (MaxGain < BestGain[0][k])	{MaxGain = BestGain[0][k];}

			String str = "Begin=" + String.valueOf(BL0+2*k);
			
			printGuesses1 (str + "\t" + String.valueOf(BestGain[0][k]) + "\t");
		}
		printGuesses1 ("Gain = " + String.valueOf(MaxGain));
		isDataReady = true;

		// The loop left the arrays describing its last window, so the window is restored from the
		// spinners and everything is rebuilt.
		_BeginLine = (int) snmBeginLine.getValue();
		_EndLine = (int)	snmEndLine.getValue();
		
		makeUpDataTables();
	}
	private boolean[] Correct (int Line)
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Numbers of the given line after the end line, or null if there is no such line
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		int rowsCount = DT.getRowsCount();
		boolean[] RowsIndexes1 = new boolean[rowsCount];
		
		Arrays.fill(RowsIndexes1, false); 
		if (rowsCount < _EndLine + Line) return null;
		
		// rowsCount - _EndLine is the lowest index makeUpData keeps, so Line counts further down
		// from it.
		RowsIndexes1[rowsCount - _EndLine - Line] = true;

		double[][] DataMatrix1 = DT.getDataAsDoubleAsMatrix(RowsIndexes1, FilterColumns);
		boolean[] _Correct = new boolean[GrillLength];
		Arrays.fill(_Correct,false);
		
		for (int c = 0; c < DataMatrix1[0].length; c++)
		{
			// Values must be in 1..GrillLength, as makeUpData also requires.
			_Correct[(int)DataMatrix1[0][c]-1] = true;
		}
		return _Correct;
	}
//====================================================================================================================================================
	private void SingleGuess ()
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Get the single guess
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		String str;
		// Uses Delays, Last_1 and Last_2 from the last rebuild and re-reads only the three guess
		// options.
		_ResultLength 	= (int) 		snmResultLength.getValue();
		_SelectedDeep	= (int)			snmSelectedDeep.getValue();
		_MostOften 		= 				jCheckBoxMostOften.isSelected();

		float[] Delays = new float[GrillLength];
		int[] Indexes = new int[GrillLength];
		// The result has _ResultLength entries, and entries that could not be filled are 0.
		int[] Guesses = Guesses(Delays, new int[GrillLength], Indexes, GrillLength);

		printGuesses("Begin=" + String.valueOf(_BeginLine) + ", End=" + String.valueOf(_EndLine) + ", Delay=" + String.valueOf(_DelayType) + ", Deep=" + String.valueOf(_SelectedDeep) + ", Most Often=" + String.valueOf(_MostOften) + ", Length=" + String.valueOf(_ResultLength));
		str = "";
		for (int k = 0; k < Guesses.length; k++) {str = str + String.valueOf(Guesses[k]) + "; ";}
		printGuesses(str + "\n");

		// Only the first line after the window is scored; if there is no such line, no gain is
		// printed.
		boolean[] Correct_1 = Correct(1);
		if (Correct_1 != null)
		{
			int Hits = 0;
			for (int k = 0; k < _ResultLength; k++) {if (Guesses[k] > 0 && Correct_1[Guesses[k]-1]) {Hits++;}}
			printGuesses("Gain = " + String.valueOf(Gain[_ResultLength][Hits]));
		}
	}
//====================================================================================================================================================
	private int[] Guesses (float[] _Delays, int[] _Guesses, int[] _Indexes, int _GrillLength)
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Get Guesses
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// _Break marks every number picked at least once, and only marked numbers can enter the
		// result; _Guesses collects their scores.
		boolean[] _Break = new boolean[_GrillLength];
		Arrays.fill(_Break, false);
		Arrays.fill(_Guesses, 0);
		
		// Type 0 skips both picking loops, so nothing is marked and the result is all zeros.
		if (_DelayType > 0)
		{
			int Counter = 0;
			// For each number in Last_1, its Delays row is copied into _Delays and indexed. The
			// _SelectedDeep entries at the end of _Indexes (Most Often) or at its start add their
			// counts to the scores and are marked, so a number picked from several rows collects
			// all those counts.
			for (int Grill_0 = 0; Grill_0 < Last_1.length; Grill_0++)	// for the last number 
			{
				if (Last_1[Grill_0])
				{
					for (int Grill_1 = 0; Grill_1 < _GrillLength; Grill_1++)	// check all delays for the last number
					{
						_Delays[Grill_1] = Delays[Grill_0][Grill_1];
					}
					Universal.index_Array(_Delays, _Indexes, _GrillLength);
					if (_MostOften)
					{
						int i = 0;
						// _SelectedDeep must not exceed _GrillLength, or the index into _Indexes
						// leaves the array.
						while (i < _SelectedDeep)
						{
							// The score passes through the float _Delays and back to int, which is
							// exact for counts that fit in a float.
							_Guesses[_Indexes[_GrillLength-i-1]] = (int)(_Guesses[_Indexes[_GrillLength-i-1]] + _Delays[_Indexes[_GrillLength-i-1]]);
							_Break[_Indexes[_GrillLength-i-1]] = true;
							i++;
							Counter++;
						}
					}
					else
					{
						int i = 0;
						while (i < _SelectedDeep)
						{
							_Guesses[_Indexes[i]] = (int)(_Guesses[_Indexes[i]] + _Delays[_Indexes[i]]);
							_Break[_Indexes[i]] = true;
							i++;
							Counter++;
						}
					}
				}
			}
		}
		// Types 4 to 8 count gaps of more than one step, so the numbers of row 1 (Last_2) add
		// their Delays rows in the same way.
		if (_DelayType > 3)
		{
			int Counter = 0;
			for (int Grill_0 = 0; Grill_0 < Last_2.length; Grill_0++)	// for the next to last number 
			{
				if (Last_2[Grill_0])
				{
					for (int Grill_1 = 0; Grill_1 < _GrillLength; Grill_1++)	// check all delays for the next to last number
					{
						_Delays[Grill_1] = Delays[Grill_0][Grill_1];
					}
					Universal.index_Array(_Delays, _Indexes, _GrillLength);
					if (_MostOften)
					{
						int i = 0;
						while (i < _SelectedDeep)
						{
							_Guesses[_Indexes[_GrillLength-i-1]] = (int)(_Guesses[_Indexes[_GrillLength-i-1]] + _Delays[_Indexes[_GrillLength-i-1]]);
							_Break[_Indexes[_GrillLength-i-1]] = true;
							i++;
							Counter++;
						}
					}
					else
					{
						int i = 0;
						while (i < _SelectedDeep)
						{
							_Guesses[_Indexes[i]] = (int)(_Guesses[_Indexes[i]] + _Delays[_Indexes[i]]);
							_Break[_Indexes[i]] = true;
							i++;
							Counter++;
						}
					}
				}
			}
		}
		// The collected scores are indexed again, and the result is filled from the end of
		// _Indexes when Most Often is set, otherwise from the start. Unmarked numbers are skipped,
		// and each entry is stored as the value number index+1.
		for (int Grill = 0; Grill < _GrillLength; Grill++)
		{
			_Delays[Grill] = _Guesses[Grill];
		}
		Universal.index_Array(_Delays, _Indexes, _GrillLength);
		
		// If fewer numbers are marked than _ResultLength, the remaining entries stay 0, which both
		// callers skip with Guesses[k] > 0.
		int[] Result = new int[_ResultLength];
		int Counter = 0;

		for (int Grill_0 = 0; Grill_0 < _GrillLength; Grill_0++)
		{
			int index = _Indexes[Grill_0];
			if (_MostOften) index = _Indexes[_GrillLength-Grill_0-1];
			if (_Break[index])
			{
				Result[Counter] = index + 1;
				Counter++;
			}
			if (Counter == _ResultLength) {break;}
		}
		return Result;
	}
//====================================================================================================================================================
	protected void printGuesses (String str)
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Show the guesses
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		System.out.println(str);
	}
	
	/**
	 * Writes to standard output. ExploreGuesses reports through this method, SingleGuess through
	 * printGuesses; a subclass can override either.
	 */
	protected void printGuesses1 (String str)
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Additional function for the guesses shows
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		System.out.println(str);
	}
//====================================================================================================================================================
// Others
//====================================================================================================================================================
	private void resizeTable(final JTable _Table)
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Resize the table
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Nothing is measured while data is not ready, because the models then return only blanks.
		if ( !isDataReady) {return;}
		// Each row is one pixel taller than the font size.
		_Table.setRowHeight(_FontSize+1);
		Font TableFont = new Font("", java.awt.Font.PLAIN , _FontSize);
		int MaxWidth = 0;
		for (int r = 0; r < _Table.getRowCount(); r++)
		{
			for (int c = 0; c < _Table.getColumnCount(); c++)
			{
				int Width = 0;
				// Every cell's value is formatted and measured with the metrics of a plain font of
				// _FontSize, and the widest text sets one width for all columns. The cost grows
				// with rows × columns, which for the time trace table is (GrillLength+1) × (time
				// steps+1).
				if ((Width = _Table.getFontMetrics(TableFont).stringWidth(String.valueOf(_Table.getValueAt(r,c)))) >	MaxWidth)
				{
					MaxWidth = Width;
				}
			}
		}
		// Adds four pixels of padding, so widest text of 14 pixels gives columns 18 pixels wide.
		MaxWidth = MaxWidth + 4;
		for (int c = 0; c < _Table.getColumnCount(); c++)
		{
			TableColumn col = _Table.getColumnModel().getColumn(c);
			// Resetting the minimum and maximum keeps earlier limits from clamping the new
			// preferred width.
			col.setMinWidth(0);
			col.setMaxWidth(Integer.MAX_VALUE);
			col.setPreferredWidth(MaxWidth);
		}
		_Table.repaint();		
	}
//====================================================================================================================================================
	private class DataRenderer extends DefaultTableCellRenderer
//-----------------------------------------------------------------------------------------------------------------------------------------------
// Cell renderer for the table
//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		public 	Component 	getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		//-----------------------------------------------------------------------------------------------------------------------------------
		// Get the cell renderer
		//-----------------------------------------------------------------------------------------------------------------------------------
		{
			Component CellRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Body cells start as black on white, inverted when selected; the label row 0 and
			// column 0 are then switched to light grey.
			Color backgroundColor = isSelected ? Color.black : Color.white;
			Color foregroundColor = isSelected ? Color.white : Color.black;
			if (row == 0 || column == 0)
			{
				backgroundColor = isSelected ? Color.gray : Color.lightGray;
				// Extra label colouring applies only while the Delays tab is showing. Because the
				// Last_1 check runs after the Last_2 check, a number in both rows is drawn black.
				if (jTabbedPaneData.getSelectedIndex() == _tabDelays)
				{
					foregroundColor = Color.gray;
					if (column == 0 && row > 0)
					{
						if (Last_2[row - 1]) {foregroundColor = Color.blue;}
						if (Last_1[row - 1]) {foregroundColor = Color.black;}
					}
					// Only the label cells of the pressed row and column are highlighted.
					// SelectedRow and SelectedCol are in table coordinates, the same ones the
					// mouse listener stores.
					if (column == SelectedCol || row == SelectedRow)
					{
						backgroundColor = Color.black;
						foregroundColor = Color.white;
					}
				}
			}
			else
			{
				// On the Delays tab, body cells take the colour of their count, and their text
				// colour comes from the row number's Last flags. A selected cell reverses this,
				// drawing the count colour as text on black; the null check covers the time before
				// the first rebuild.
				if (ColorHistDelays != null && jTabbedPaneData.getSelectedIndex() == _tabDelays)
				{
					backgroundColor = isSelected ? Color.black : ColorHistDelays[row-1][column-1];
					foregroundColor = Color.gray;
					if (Last_2[row - 1]) {foregroundColor = Color.blue;}
					if (Last_1[row - 1]) {foregroundColor = Color.black;}
					if (isSelected) {foregroundColor = ColorHistDelays[row-1][column-1];}
				}
			}
			CellRenderer.setBackground(backgroundColor);
			CellRenderer.setForeground(foregroundColor);
			// Building the font for each cell keeps rendering in step with the Font spinner
			// without storing a font field.
			CellRenderer.setFont(new Font("", java.awt.Font.PLAIN , _FontSize));
            return CellRenderer;
		}
		
	}

}

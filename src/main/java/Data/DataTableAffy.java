/*
 * Holds a measurement table whose columns alternate between values (ME, even positions) and their
 * standard errors (SE, odd positions), and shows it either as a Swing table or as a grid of
 * per-row line charts. Data enters through the importData overloads or setDataTable; file and
 * object imports first fill or repair the SE columns with generateSE, then makeUpDataTable
 * rebuilds both table models on the event dispatch thread. Both views put two header rows before
 * the data, so SelectedRow is kept in display coordinates (data row + 2) and is shared by the
 * value table, the plot grid and the selection listener. The Pre-Process action runs an optional
 * log2 transform, iterative polishing, deletion of near-constant rows and merging of similar rows,
 * in that order, driven by LocalOpt options. Hooks such as ApplyFilterOnRows, CellValue,
 * CellColor, RowSelected, RowsDeleted and RowsMerged do nothing or return defaults here and can be
 * overridden.
 */
package Data;

import Algorithms.DataTable;
import Algorithms.Distance.DistancePearson;
import Algorithms.MainFrame;
import Algorithms.Universal;

import Model.Outliers.OutliersGlobalSpecial;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class DataTableAffy extends BaseData
{
	/**
	 * Uses the runtime class, so a subclass reads and writes its own keys in SetDefaultMap rather
	 * than this class's keys.
	 */
	public String getClassName()
	{
		return this.getClass().getName();
	}
	
// Persistent data
  // Data objects
	private DataTable DT = new DataTable();

  // Operational data objects
	private OptionsDataTableAffy LocalOpt = new OptionsDataTableAffy(); // Local options

	/**
	 * setInFields clears it around its own setValue call, so restoring a stored height does not go
	 * through the slider listener.
	 */
	private boolean toChangePlotRowHeight = true; // Flag to prevent automatic action of JSlider if its value is changed from program

  // Persistent defaults data
	private int		_ShowUpPanelTable	= 0;
	/**
	 * These two indexes match the order of ShowUpPanels, so the combo box index can be compared
	 * with them directly.
	 */
	private int		_ShowUpPanelPlot	= 1;
	//
	private String	s_ShowUpPanel		= "ShowUpPanel";
	/**
	 * Read by jComboBoxShowUpPanel_actionPerformed to decide whether the table scroll pane or the
	 * plot panel goes into jPanelData.
	 */
	private int		_ShowUpPanel		= _ShowUpPanelTable;
	//
	private String	s_SEShowUp			= "SEShowUp";
	/**
	 * When false, makeUpDataTable1 hides every odd DT column and DataRenderer steps through
	 * columns by 1 instead of 2.
	 */
	private boolean	_SEShowUp			= true;
	//
	private String	s_PlotColumnCount	= "PlotColumnCount";
	/**
	 * The spinner's minimum of 1 keeps this from being zero, which matters because the plot model
	 * divides by it.
	 */
	private int		_PlotColumnCount	= 3;
	//
	private String	s_PlotRowHeight		= "PlotRowHeight";
	/**
	 * Also the slider's initial maximum and value, so until ancestorResized raises the maximum a
	 * row cannot be set taller than 100.
	 */
	private int		_PlotRowHeight		= 100;
	
	// End persistent data / defaults

	// Other
	private int _ME = 0;
	/**
	 * Parity of a DT column index: with _ME = 0 and _SE = 1, columns 0, 2, 4 hold values and
	 * columns 1, 3, 5 hold their errors.
	 */
	private int _SE = 1;

	/**
	 * Starts at 0, which is a header row, so getSelectedRow returns -2 until something is
	 * selected.
	 */
	protected int SelectedRow; // currently selected row

	// Plot data
	private ChartPanel chartPanels[] = null; // ChartPanels to plot data

  // GUI components
	private BorderLayout borderLayout = new BorderLayout();
	private JPanel jPanel1 = new JPanel();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JPanel jPanelControl = new JPanel();
	private GridLayout gridLayoutControl = new GridLayout();
	/**
	 * Entry order must stay Table, Plot to match _ShowUpPanelTable and _ShowUpPanelPlot.
	 */
	private String[] ShowUpPanels	= { "Table", "Plot" };
	private JComboBox jComboBoxShowUpPanel = new JComboBox(ShowUpPanels);
	private JToggleButton jToggleButtonSE = new JToggleButton();
	private JButton jButtonPreProcessTable = new JButton();
	private JPanel jPanelData = new JPanel();
	private BorderLayout borderLayoutData = new BorderLayout();
	private JScrollPane jScrollPaneValue = new JScrollPane();
	private JTable jTableValue = new JTable();
	private JPanel jPanelPlot = new JPanel();
	private BorderLayout borderLayoutPlot = new BorderLayout();
	private JScrollPane jScrollPanePlot = new JScrollPane();
	private JTable jTablePlot = new JTable();
	private MouseAdapter plotMouseListener;
	private JPanel jPanelPlotColumnCount = new JPanel();
	private GridLayout gridLayoutPlotColumnCount = new GridLayout();
	private JLabel jLabelPlotColumnCount = new JLabel();
	/**
	 * Minimum 1, no maximum here; makeUpDataTable1 later caps it at the DT row count.
	 */
	private SpinnerNumberModel snmPlotColumnCount = new SpinnerNumberModel(new Integer(_PlotColumnCount), new Integer(1), null, new Integer(1));
	private JSpinner jSpinnerPlotColumnCount = new JSpinner(snmPlotColumnCount);
	/**
	 * Range 1 to _PlotRowHeight with the value at the top; the maximum later follows the scroll
	 * pane height.
	 */
	private JSlider jSliderPlotRowHeight = new JSlider(JSlider.VERTICAL, 1, _PlotRowHeight, _PlotRowHeight);

	/**
	 * An exception from jbInit is only printed, so the object is still created with whatever
	 * layout was finished.
	 */
	public DataTableAffy()
	{
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the layout and wires every listener; jPanelData stays empty until the combo box
	 * action adds the chosen view.
	 */
	private void jbInit() throws Exception
	{
		// Global layout
		setLayout(borderLayout);
		add(jPanel1, BorderLayout.NORTH);
		add(jPanelData, BorderLayout.CENTER);

		// Control panel
		jPanel1.setLayout(borderLayout1);
		jPanel1.add(jPanelControl, BorderLayout.WEST);

		jPanelControl.setBorder(BorderFactory.createEtchedBorder());
		jPanelControl.setLayout(gridLayoutControl);
		gridLayoutControl.setRows(1);
		jPanelControl.add(jComboBoxShowUpPanel, null);
		jPanelControl.add(new Label("   "), null);
		jPanelControl.add(jToggleButtonSE, null);
		jPanelControl.add(new Label("   "), null);
		jPanelControl.add(jPanelPlotColumnCount, null);
		jPanelControl.add(new Label("   "), null);
		jPanelControl.add(jButtonPreProcessTable, null);
		Options = LocalOpt;

		jComboBoxShowUpPanel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jComboBoxShowUpPanel_actionPerformed();
			}
		});

		// Stays disabled until setControlEnabled finds isDataReady true.
		jToggleButtonSE.setEnabled(false);
		jToggleButtonSE.setText("SE");
		jToggleButtonSE.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jToggleButtonSE_actionPerformed();
			}
		});
		
		jButtonPreProcessTable.setEnabled(false);
		jButtonPreProcessTable.setText("Pre-Process");
		jButtonPreProcessTable.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jButtonPreProcessTable_actionPerformed(e);
				}
			}
		);

		// Data panel
		jPanelData.setLayout(borderLayoutData);

		// Table panel
		jScrollPaneValue.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		jScrollPaneValue.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPaneValue.getViewport().add(jTableValue, null);

		// The listener turns table selections into SelectedRow; single selection means only one
		// row index ever needs tracking.
		jTableValue.getSelectionModel().addListSelectionListener(new DataTableAffy_ListSelectionListener(this));
		jTableValue.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTableValue.setDefaultRenderer(Object.class, new DataRenderer());
		jTableValue.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// No Swing header: the model's first two rows and columns carry the table and column
		// headers instead.
		jTableValue.setTableHeader(null);

		// Plot panel
		jPanelPlot.setLayout(borderLayoutPlot);
		jPanelPlot.add(jScrollPanePlot, BorderLayout.CENTER);

		// With no horizontal scrolling the plot columns share the viewport width, so the spinner
		// value sets each chart's width.
		jScrollPanePlot.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPanePlot.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPanePlot.getViewport().add(jTablePlot, null);

		jTablePlot.setDefaultRenderer(Object.class, new PlotRenderer());
		jTablePlot.setTableHeader(null);
		jTablePlot.addHierarchyBoundsListener(new HierarchyBoundsAdapter()
		{
			public void ancestorResized(HierarchyEvent e)
			{
				// Adjusting JSlider maximum to reflect the jScrollPanePlot bounds
				int jScrollPanePlotHeight = jScrollPanePlot.getHeight();
				// A height of 0 occurs before layout and is ignored so the maximum never drops
				// below the minimum of 1.
				if (jScrollPanePlotHeight > 0)
					jSliderPlotRowHeight.setMaximum(jScrollPanePlotHeight);
			}
		});

		jPanelPlotColumnCount.setLayout(gridLayoutPlotColumnCount);
		jLabelPlotColumnCount.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelPlotColumnCount.setText("Columns");
		jPanelPlotColumnCount.add(jLabelPlotColumnCount);
		jPanelPlotColumnCount.add(jSpinnerPlotColumnCount);
		
		// Any spinner change rebuilds the plot model, which reads the new column count from the
		// spinner.
		snmPlotColumnCount.addChangeListener
		(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					makeUpPlotTable();
				}
			}
		);

		jPanelPlot.add(jSliderPlotRowHeight, BorderLayout.WEST);
		jSliderPlotRowHeight.setBorder(BorderFactory.createLoweredBevelBorder());
		jSliderPlotRowHeight.addChangeListener
		(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if (!toChangePlotRowHeight) return; // Do nothing if a program just changed JSlider value
					
					// Ignores the stream of events while the knob is dragged and applies the
					// height once on release.
					if (!((JSlider)e.getSource()).getValueIsAdjusting())
					{
						_PlotRowHeight = jSliderPlotRowHeight.getValue();
						jTablePlot.setRowHeight(_PlotRowHeight);
					}
				}
			}
		);
	}

  
  // Functions
	public void SetDefaultMap(String AppName, TreeMap<String, String> to) throws Exception
	{                          
		super.SetDefaultMap(AppName, to);
		
		// Each of the four defaults is looked up under the application name, this runtime class
		// name and its key, with the current field passed in as well.
		_ShowUpPanel	= Universal.MapValue(to, AppName, getClassName(), s_ShowUpPanel, _ShowUpPanel);
		_SEShowUp		= Universal.MapValue(to, AppName, getClassName(), s_SEShowUp, _SEShowUp);
		_PlotColumnCount= Universal.MapValue(to, AppName, getClassName(), s_PlotColumnCount, _PlotColumnCount);
		_PlotRowHeight	= Universal.MapValue(to, AppName, getClassName(), s_PlotRowHeight, _PlotRowHeight);
	}

	/**
	 * Pushes the stored defaults into the controls; setUpFields does the reverse.
	 */
	public void setInFields() throws Exception
	{
		super.setInFields();
		
		jComboBoxShowUpPanel.setSelectedIndex(_ShowUpPanel);
		jToggleButtonSE.setSelected(_SEShowUp);
		snmPlotColumnCount.setValue(new Integer(_PlotColumnCount));

		toChangePlotRowHeight = false; // _PlotRowHeight already possibly set to the jSlider
		// setValue would clamp a value above the maximum, so the maximum is raised first: with
		// maximum 100 and a stored 150 it becomes 151 and the slider shows 150.
		if (_PlotRowHeight > jSliderPlotRowHeight.getMaximum())
			jSliderPlotRowHeight.setMaximum(_PlotRowHeight + 1);
		jSliderPlotRowHeight.setValue(_PlotRowHeight);
		toChangePlotRowHeight = true;
	}

	/**
	 * Copies the control states back into the fields before they are saved.
	 */
	public void setUpFields() throws Exception
	{
		super.setUpFields();
		
		_ShowUpPanel	= jComboBoxShowUpPanel.getSelectedIndex();
		_SEShowUp		= jToggleButtonSE.isSelected();
		_PlotColumnCount= ((Integer)snmPlotColumnCount.getValue()).intValue();
		_PlotRowHeight	= jSliderPlotRowHeight.getValue();
	}

	public void setControlEnabled()
	{
		super.setControlEnabled();
		// Every data control follows isDataReady from the base class.
		jToggleButtonSE.setEnabled(isDataReady);
		jSliderPlotRowHeight.setEnabled(isDataReady);
		jLabelPlotColumnCount.setEnabled(isDataReady);
		jSpinnerPlotColumnCount.setEnabled(isDataReady);
		
		// Requires this panel to sit inside a MainFrame; any other top-level ancestor makes the
		// cast throw.
		boolean isRunning = ((MainFrame)this.getTopLevelAncestor()).getRunning();
		jButtonPreProcessTable.setEnabled(isDataReady && !isRunning);
	}

	public void openData()
	{
		super.openData();
	}

	public void closeData()
	{
		// Dropped so the next makeUpDataTable1 allocates a fresh array sized for the new row
		// count.
		chartPanels = null;
		super.closeData();
	}

	/**
	 * Must read exactly what exportData(ObjectOutputStream) writes, in the same order: the base
	 * data, four defaults, then DT; unlike the other imports it does not call generateSE.
	 */
	public void importData(ObjectInputStream is) throws Exception
	{
		super.importData(is);
		
		// Persistent defaults data
		_ShowUpPanel	= ((Integer)	is.readObject()).intValue();
		_SEShowUp		= ((Boolean)	is.readObject()).booleanValue();
		_PlotColumnCount= ((Integer)	is.readObject()).intValue();
		_PlotRowHeight	= ((Integer)	is.readObject()).intValue();
		// End persistent defaults data

		// Data objects
		DT.importData(is);
		makeUpDataTable(); // make up new Table
	}

	public void exportData(ObjectOutputStream os) throws Exception
	{
		// Write order is a format contract with importData(ObjectInputStream); changing it breaks
		// reading of saved streams.
		super.exportData(os);

		// Persistent defaults data
		os.writeObject(new Integer(_ShowUpPanel));
		os.writeObject(new Boolean(_SEShowUp));
		os.writeObject(new Integer(_PlotColumnCount));
		os.writeObject(new Integer(_PlotRowHeight));
		// End persistent defaults data

		// Data objects
		DT.exportData(os);
	}

	public void importData(String fileName, boolean isSourceData) throws Exception
	{
		// A null name falls back to _FileName, so a reload uses the current file.
		if (fileName == null) fileName = _FileName;
		super.importData(fileName, isSourceData);
		
		// generateSE must run before makeUpDataTable so the built views already have interleaved
		// SE columns.
		DT.importData(fileName);
		generateSE();
		makeUpDataTable(); // make up new Table
		openData();
	}

	public void exportData(String fileName, boolean isDestinationData) throws Exception
	{
		super.exportData(fileName, isDestinationData);
		DT.exportData(fileName);
	}

	public void importData(Object dataObjectFrom) throws Exception
	{
		super.importData(dataObjectFrom);
		
		// The argument must be a DataTable or the cast throws; ShrinkDataTable with no masks keeps
		// all rows and columns.
		DT = ((DataTable)dataObjectFrom).ShrinkDataTable(null, null);
		generateSE();
		makeUpDataTable(); // make up new Table
		openData();
		((MainFrame)this.getTopLevelAncestor()).setControl(); // Called here to run setControlEnabled() for all objects (say for the _SEShowUp);
	}

	// Generate SE columns if none
	private void generateSE()
	{
		// A table counts as having SE columns when header cell (1, 1) contains "SE"; otherwise an
		// SE column is inserted after each value column, and if not, any non-positive SE is
		// replaced.
		int skip		 = 2;
		// The default noise option must hold a Double, as the cast on the next line requires.
		Object defaultSE = LocalOpt.Options[LocalOpt.i_DefaultNoise][LocalOpt.i_OptValue];
		double NewSE	 = ((Double)defaultSE).doubleValue();

		// String.valueOf turns a null header into "null", which has no "SE", so a missing header
		// also takes the extend branch.
		if (String.valueOf(DT.getTableHeader(1, 1)).indexOf("SE") == -1)
		{
			// Extend design, clearing SE values
			boolean [] toMask = new boolean[DT.getColumnsCount()*2];
			// Twice the current column count, with even positions marked: for 3 columns the mask
			// is T F T F T F, and the names and indexes of the marked positions are read from the
			// extended table.
			for (int i = 0; i< toMask.length; i++)
			{
				toMask[i] = (i % skip) == _ME;
			}
			DT = DT.ExtendDataTable(null, toMask);
			String [] columnsNames = DT.getColumnsNames(toMask);
			double [] columnsIndexes = DT.getColumnsIndexes(toMask);

			for (int i = 0; i< toMask.length; i++)
			{
				// The same array is flipped to mark odd positions, the SE columns that take the
				// prefixed names.
				toMask[i] = (i % skip) == _SE;
			}
			for (int i = 0; i< columnsNames.length; i++)
			{
				// Each SE column copies the name of the column at the matching even position, so
				// "t1" becomes "SE t1".
				columnsNames[i] = "SE " + columnsNames[i]; // Concatenate
			}

			for (int i = 0; i< DT.getRowsCount(); i++)
				for (int j = 0; j< DT.getColumnsCount(); j++)
					if (toMask[j])
					{
						// Every cell of every new SE column gets the default value.
						DT.setData(i, j, new Double(NewSE));
					}
			DT.setColumnsHeaders(columnsNames, columnsIndexes, toMask);
			// Marks the table so a later call takes the replace branch instead of extending again.
			DT.setTableHeader(1, 1, "SE");
		}		
		else // Replacing non-positive SE values by the default
		{
			// Only values <= 0 are replaced; NaN fails that comparison and stays NaN.
			boolean [] toMask = getFilterColumns(_SE);
			double[][] data = DT.getDataAsDoubleAsMatrix(null, toMask);

			for (int i = 0; i < data.length; i++)
				for (int j = 0; j < data[0].length; j++)
					if (data[i][j] <= 0) data[i][j] = NewSE;
					
			DT.setDataAsDoubleAsMatrix(data, null, toMask);
		}
	}

	// Column mask selecting either ME or SE columns
	private boolean [] getFilterColumns(int ME_SE_Type)
	{
		// Built over the current DT width: for 4 columns and _SE it is F T F T.
		int skip	 = 2;
		boolean[] toMask = new boolean[DT.getColumnsCount()];
		for (int i = 0; i < toMask.length; i++)
		{
			toMask[i] = (i % skip) == ME_SE_Type;
		}

		return toMask;
	}

	// Import from DT
	public void setDataTable(DataTable df)
	{
		DT = df.ShrinkDataTable(null, null); // make a shallow clone of df
	}

	// Export data from DT
	public DataTable getDataTable()
	{
		// Returns the field itself, so a caller's changes show up here after the next rebuild.
		return DT;
	}

	// Export only ME table from DT
	public DataTable getMETable()
	{
		boolean[] mask = getFilterColumns(_ME);
		// Keeps all rows and only the even (value) columns.
		return DT.ShrinkDataTable(null, mask);
	}

	// ME table data from DT as double [][]
	public double[][] getMEasMatrix()
	{
		boolean[] mask = getFilterColumns(_ME);
		return DT.getDataAsDoubleAsMatrix(null, mask);
	}

	// SE table data from DT as double [][]
	public double[][] getSEasMatrix()
	{
		boolean[] mask = getFilterColumns(_SE);
		return DT.getDataAsDoubleAsMatrix(null, mask);
	}

	// ME table data from DT as double []
	public double[] getMEasVector()
	{
		boolean[] mask = getFilterColumns(_ME);
		return DT.getDataAsDoubleAsVector(null, mask);
	}

	// SE table data from DT as double []
	public double[] getSEasVector()
	{
		boolean[] mask = getFilterColumns(_SE);
		return DT.getDataAsDoubleAsVector(null, mask);
	}

	// Set ME table data in DT from double [][]
	public void setMEasMatrix(double[][] dd)
	{
		boolean[] mask = getFilterColumns(_ME);
		// The matrix is written back only into the value columns; the error columns stay as they
		// were.
		DT.setDataAsDoubleAsMatrix(dd, null, mask);
	}

	// Set SE table data in DT from double [][]
	public void setSEasMatrix(double[][] dd)
	{
		boolean[] mask = getFilterColumns(_SE);
		DT.setDataAsDoubleAsMatrix(dd, null, mask);
	}

	// Set ME table data in DT from double []
	public void setMEasVector(double[] dd)
	{
		boolean[] mask = getFilterColumns(_ME);
		DT.setDataAsDoubleAsVector(dd, null, mask);
	}

	// Set SE table data in DT from double []
	public void setSEasVector(double[] dd)
	{
		boolean[] mask = getFilterColumns(_SE);
		DT.setDataAsDoubleAsVector(dd, null, mask);
	}

  // Set/Get selected row
  // Here we must take into account two extra rows for Table headers
	public void setSelectedRow(int SelectedRow)
	{
		// Stored in display coordinates; a negative argument is stored but, since it gives a value
		// of 1 or less, no row is selected.
		this.SelectedRow = SelectedRow + 2;
		if (this.SelectedRow > 1)
			jTableValue.setRowSelectionInterval(this.SelectedRow, this.SelectedRow);
	}

  // Again, here we must take into account two extra rows for Table headers
	public int getSelectedRow()
	{
		// Reverses the +2 in setSelectedRow, giving the DT row index.
		return SelectedRow - 2;
	}

	//
	// ActionPerformed procs of the program
	//

	// Procedure to show Panel .
	void jComboBoxShowUpPanel_actionPerformed()
	{
		// Clears the current view first; an index other than the two known ones leaves the data
		// area empty.
		jPanelData.removeAll();
		_ShowUpPanel = jComboBoxShowUpPanel.getSelectedIndex();
		if (_ShowUpPanel == _ShowUpPanelTable)
			jPanelData.add(jScrollPaneValue, BorderLayout.CENTER);
		else if (_ShowUpPanel == _ShowUpPanelPlot)
			jPanelData.add(jPanelPlot, BorderLayout.CENTER);
		// Refreshes the panel so the swapped child is laid out and painted at once.
		jPanelData.updateUI();
	}

	// Procedure to show/hide SE
	void jToggleButtonSE_actionPerformed()
	{
		_SEShowUp = jToggleButtonSE.isSelected();
		// Rebuilding sets a new model and clears the selection, so the index is saved first; the
		// row count does not change, so it stays valid.
		int si = jTableValue.getSelectedRow();
		try
		{
			// Any exception from the rebuild is swallowed and the toggle still takes effect.
			makeUpDataTable();
		}
		catch (Exception ex)
		{ }
		if (si >= 0) // to restore selected before makeUpDataTable()
			jTableValue.setRowSelectionInterval(si, si);
	}

	// Procedure to make up the table DT
	private void makeUpDataTable() throws Exception
	{
		// Run makeUpDataTable1() on the event dispatch thread when called from some other thread
		if (!SwingUtilities.isEventDispatchThread())
		{
			// invokeAndWait blocks the caller until the models exist, so code after
			// makeUpDataTable, such as openData, sees the new table.
			SwingUtilities.invokeAndWait
			           (
				           new Runnable() 
				           {
					           public void run() 
					           {
						           makeUpDataTable1();
					           }
				           }
				       );
		}
		else
		{
			makeUpDataTable1();
		}

		repaint();
	}

	private void makeUpDataTable1()
	{
		// Columns come in pairs, value then error.
		final int skip = 2;
		// Filtering rows
		final boolean[] rowMask = new boolean[DT.getRowsCount()];
		for (int j = 0; j< DT.getRowsCount(); j++)
			rowMask[j] = true;
		// All rows start visible; the hook may clear entries, and the default does nothing.
		ApplyFilterOnRows(rowMask);

		// Filtering columns
		final boolean[] columnMask = new boolean[DT.getColumnsCount()];
		for (int j= 0; j< DT.getColumnsCount(); j++)
		{
			// With SE hidden only even columns stay: 6 DT columns give 3 visible ones.
			columnMask[j] = _SEShowUp || ((j % skip) == _ME);
		}

		int TRowCount = 0;
		for (int i= 0; i< DT.getRowsCount(); i++)
		{
			if (rowMask[i])
				TRowCount++;
		}
		final int RowCount = TRowCount + 2; // Taking into account two extra rows for Table headers

		int TColCount = 0;
		for (int j= 0; j< DT.getColumnsCount(); j++)
		{
			if (columnMask[j])
				TColCount++;
		}
		// Example: 10 rows with 6 columns and SE hidden give a 12 x 5 model.
		final int ColCount = TColCount + 2; // Taking into account two extra columns for Table headers

		jTableValue.setModel
		           (
			           new AbstractTableModel()
			           {
				           public int getRowCount()
				           {
					           return RowCount;
				           }
				           public int getColumnCount()
				           {
					           return ColCount;
				           }
				           public Object getValueAt(int row, int col)
				           {
					           Object value = new String("");
					           // Until data is ready every cell shows an empty string.
					           if (!isDataReady) return value;

					           // Display rows and columns past the two headers are mapped through
					           // the masks to DT indexes; header positions keep their own numbers.
					           int row1 = (row > 1) ? getRealRowIndex(row - 2, rowMask)    : row;
					           int col1 = (col > 1) ? getRealColumnIndex(col - 2, columnMask) : col;

					           // Corner cells come from the table header, row 0 from column names,
					           // row 1 from CellValue, column 0 from row names, column 1 from row
					           // indexes, and the rest from the data.
					           if ((row < 2) && (col < 2))
						           value = DT.getTableHeader(row, col);
					           else if ((row == 0) && (col >  1))
						           value = DT.getColumnName(col1);
					           else if ((row == 1) && (col >  1))
						           value = CellValue(row, col1);
					           else if ((col == 0) && (row >  1))
						           value = DT.getRowName(row1);
					           else if ((col == 1) && (row >  1))
						           value = new Double(DT.getRowIndex(row1));
					           else if ((row >  1) && (col >  1))
						           value = DT.getData(row1, col1);

					           return value;
				           }
			           }
		           );
		
		// Caps the plot column count at the number of rows, so there are never more grid columns
		// than charts.
		snmPlotColumnCount.setMaximum(new Integer(DT.getRowsCount()));
		
		// Must be allocated before makeUpPlotTable, whose cells index this array by row number.
		chartPanels = new ChartPanel[DT.getRowsCount()];
		makeUpPlotTable();
	}

	// Index in DT of the RowNumber-th row passing the filter
	private int getRealRowIndex(int RowNumber, boolean[] Filter)
	{
		// Because of short-circuiting, r only counts rows that pass the filter, so the loop stops
		// at the RowNumber-th passing row (from 0): for filter T F T T and RowNumber 1 it returns
		// 2; if too few pass it returns the row count.
		int i = 0; int r = 0;
		while ((i < DT.getRowsCount()) && (!Filter[i] || (r++ != RowNumber))) i++;
		return i;
	}

	// Index in DT of the ColumnNumber-th column passing the filter
	private int getRealColumnIndex(int ColumnNumber, boolean[] Filter)
	{
		// Same walk over columns: for filter T F T F T and ColumnNumber 2 it returns 4.
		int i = 0; int r = 0;
		while ((i < DT.getColumnsCount()) && (!Filter[i] || (r++ != ColumnNumber))) i++;
		return i;
	}

	// Make up plot of DT
	private void makeUpPlotTable()
	{
		final int Nodes = DT.getRowsCount();
		// With no rows the previous plot model stays in place.
		if (Nodes == 0) return;

		// The x values are the value columns' indexes; the flat vector is read as row-major, with
		// row n starting at n times the number of value columns.
		final String RowsNames[] = getMETable().getRowsNames(null);
		final double RowsIndexes[] = getMETable().getColumnsIndexes(null);
		final double RowsValues[] = getMETable().getDataAsDoubleAsVector(null, null);
		
		// The controls are read here, overwriting both fields with the current slider and spinner
		// values.
		_PlotRowHeight	= jSliderPlotRowHeight.getValue();
		_PlotColumnCount= ((Integer)snmPlotColumnCount.getValue()).intValue();
		
		jTablePlot.setRowHeight(_PlotRowHeight);
		jTablePlot.setModel
		(
			new javax.swing.table.AbstractTableModel()
			{
				// Rounds up: 10 charts in 3 columns need 3 full rows plus 1, so 4 rows.
				public int getRowCount  () { return Nodes/_PlotColumnCount + ((Nodes %  _PlotColumnCount > 0) ? 1 : 0); };
				public int getColumnCount  () { return _PlotColumnCount; };
				public Object getValueAt(int row, int col)
				{
					// getValueAt runs on every paint, so each call builds a new holder panel and
					// refreshes the chart; reusing chartPanels avoids creating new panels each
					// time.
					JPanel j = new JPanel(new BorderLayout());
					if (!isDataReady) return j;

					// Grid cells are filled row by row: with 3 columns, cell (3, 1) is chart 10,
					// and charts at or beyond Nodes are left empty.
					int node = row * _PlotColumnCount + col;
					int offset = node * RowsIndexes.length;
					if (node < Nodes)
					{
					// Create kinetics data
						XYSeriesCollection nodeDataCollection = new XYSeriesCollection();
						XYSeries theData = new XYSeries("Data");
						for (int t= 0; t< RowsIndexes.length; t++)
						{
							// NaN values, such as those from a log2 of non-positive input, are
							// left out of the line.
							if (!Double.isNaN(RowsValues[offset + t]))
								theData.add(RowsIndexes[t], RowsValues[offset + t]);
						}
						nodeDataCollection.addSeries(theData);

					// Add plot to JPanel
						chartPanels[node] = Kinetics(node, chartPanels[node], "Time", RowsNames[node], nodeDataCollection, false);
						j.add(chartPanels[node], BorderLayout.CENTER);
					}
					
					// Mask selected plot
					if (node == SelectedRow - 2) j.setBorder(BorderFactory.createEtchedBorder(Color.lightGray, Color.darkGray));

					return j;
				}
			}
      );

		// The listener of the previous plot is replaced, so a click is handled once.
		jTablePlot.removeMouseListener(plotMouseListener);
		jTablePlot.addMouseListener
		(
			plotMouseListener = new MouseAdapter()
			{
				public void mousePressed(MouseEvent e) { };
				public void mouseReleased(MouseEvent e) { };
				public void mouseClicked(MouseEvent e)
				{
					Point p = e.getPoint();
					// Turns the clicked grid cell back into a chart number and adds 2 for the
					// header rows; selecting it in the value table also runs the selection
					// listener. An empty cell after the last chart selects nothing.
					int node = jTablePlot.rowAtPoint(p) * _PlotColumnCount + jTablePlot.columnAtPoint(p);
					if (node >= Nodes) return;
					SelectedRow = node + 2;
					jTableValue.setRowSelectionInterval(SelectedRow, SelectedRow);
					repaint();
				}
			}
		);

	}

  // Handles representation of data series (Kinetics) by chart
	protected ChartPanel Kinetics(int row, ChartPanel chartPanel, String XSign, String Title, XYSeriesCollection seriesCollection, boolean showLegend)
	{
	// Create plot
		JFreeChart fc = ChartFactory.createXYLineChart
		                (
			                Title, // chart title
			                XSign, // x axis label
			                "Kinetics", // y axis label

			                seriesCollection, // data
			                PlotOrientation.VERTICAL,
			                showLegend,
			                true, // show tooltips?
			                false // show URLs?
			            );
	// Modify plot font
		fc.getTitle().setFont(new Font(null, Font.BOLD, 11));

	// Remove axes margins
		ValueAxis xa = fc.getXYPlot().getDomainAxis();
		// Zero margins make the x axis run exactly from the first to the last time point.
		xa.setLowerMargin(0);
		xa.setUpperMargin(0);

	// Create ChartPanel or reuse the existing one
		ChartPanel CP = chartPanel; 
		// An existing panel gets the new chart, so panels held in chartPanels are reused instead
		// of replaced.
		if (CP == null)
			CP = new ChartPanel(fc);
		else
			CP.setChart(fc);

		return CP;
	}

	public void writeDT(BufferedWriter bfw, ArrayList treeData, double fi[]) throws Exception
	{
		try
		{
			// Writes a tab-separated table where each value/error pair is followed by three result
			// fields taken from treeData.
			final int skip = 2;
			DecimalFormat format = new DecimalFormat();
			format.setMaximumFractionDigits(3);
			format.setGroupingUsed(false); // Avoid writing comma as a thousands separator
			// Indexed by row and pair number, since each treeData entry names a row and a pair.
			String [][] treeDataStr = new String[DT.getRowsCount()][DT.getColumnsCount()];
			String [][] pValuesStr = new String[DT.getRowsCount()][DT.getColumnsCount()];
			String [][] treeDataCol = new String[DT.getRowsCount()][DT.getColumnsCount()];

			for (int l = 0; l< treeData.size(); l++)
			{
				double row [] = (double [])treeData.get(l);
				// Each treeData entry is a double array whose row, pair, iteration and p-value sit
				// at the positions given by the OutliersGlobalSpecial constants.
				int i = (int)row[OutliersGlobalSpecial._Oi];
				int j = (int)row[OutliersGlobalSpecial._Oj];
				treeDataStr[i][j] = String.valueOf((int)row[OutliersGlobalSpecial._OI]);
				pValuesStr[i][j] = format.format(row[OutliersGlobalSpecial._Op]);
				treeDataCol[i][j] = CellColour(i, j);
			}

		// Make filter array to write filtered rows only
			boolean[] filterRow = new boolean[DT.getRowsCount()];
			for (int j = 0; j< DT.getRowsCount(); j++)
				filterRow[j] = true;

			// Uses the same row filter hook as the display, so only rows shown in the table are
			// written.
			ApplyFilterOnRows(filterRow);

		// First table row writing
			int colcount = DT.getColumnsCount() / skip;
			String s = String.valueOf(DT.getTableHeader(0, 0)) + "\t" + String.valueOf(DT.getTableHeader(0, 1));
			for (int i = 0, p = 0; i< colcount; i++)
			{
				for (int j = 0; j< skip; j++, p++)
					s += "\t" + String.valueOf(DT.getColumnName(p));
				// For 4 columns this gives two groups of value name, error name, Iteration, pValue
				// and Up/Down.
				s += "\t" + "Iteration" + "\t" + "pValue" + "\t" + "Up/Down (" + 1 + ":" + -1 + ")";
			}
			s += "\n";
			bfw.write(s, 0, s.length());

		// Second table row writing
			s = String.valueOf(DT.getTableHeader(1, 0)) + "\t" + String.valueOf(DT.getTableHeader(1, 1));
			for (int i = 0; i< colcount; i++)
			{
				for (int j = 0; j < skip; j++)
				{
					// fi must hold one entry per pair; it fills all five fields of its group in
					// the second header row.
					s += "\t" + String.valueOf(fi[i]);
				}
				s += "\t" + String.valueOf(fi[i]) + "\t" + String.valueOf(fi[i]) + "\t" + String.valueOf(fi[i]);
			}
			s += "\n";
			bfw.write(s, 0, s.length());

		// All columns headers and data
			String tablestr[][] = DT.getDataAsStringAsMatrix(null, null);
			for (int i = 0; i< DT.getRowsCount(); i++)
			{
				if (filterRow[i])
				{
					s = String.valueOf(DT.getRowName(i)) + "\t" + String.valueOf(DT.getRowIndex(i));
					for (int j = 0, p = 0; j< colcount; j++)
					{
						for (int k = 0; k< skip; k++, p++)
							s += "\t" + String.valueOf(tablestr[i][p]);

					// Put selected node pvalue
						if (treeDataStr[i][j] != null)
							s += "\t" + treeDataStr[i][j] + "\t" + pValuesStr[i][j] + "\t" + treeDataCol[i][j];
						else
							s += "\t" + "" + "\t" + "" + "\t" + "";
					}
					s += "\n";
					bfw.write(s, 0, s.length());
				}
			}
		}
		catch (Exception e)
		{ throw e; }
	}

// Methods to overwrite
	public String[] getBatchFileNames(JFrame Owner, String Title)
	{
		return Universal.selectFileNames
		(
			Owner, Title,
			null,
			new FileFilter()
			{
				// Any file except a directory can be picked.
				public boolean accept(File f) { return !f.isDirectory(); }
			}
		);
	}

	/**
	 * Default no-op hooks; subclasses react to selection, deletion and merging here.
	 */
	protected void RowSelected(int SelectedRow) {	};
	protected void RowsDeleted(boolean filterRow[]) {};
	protected void RowsMerged(boolean filterRow[]) {};

	public void ApplyFilterOnRows(boolean filterRow[]) {};
	/**
	 * Ignores row; col is a DT column index, and the result fills display row 1.
	 */
	public Object CellValue(int row, int col)
	{
		return new Double(DT.getColumnIndex(col));
	}
	public Color CellColor(int row, int col, Color oldColor) {return oldColor;};
	public String CellColour(int row, int col) {return null;};

	// Plot table cell renderer
	class PlotRenderer extends JPanel implements TableCellRenderer
	{
		public PlotRenderer(){ }

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The model already returns a ready JPanel for each cell, so the renderer passes it
			// through; any other value type would fail the cast.
			return (JPanel)value;
		}
	}

	// Data table cell renderer
	class DataRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component retVal = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			Object v = null;
			// Step 2 when errors are shown, so only value columns reach CellColor, and (column -
			// 2) / skip becomes the pair number: column 6 gives 4 / 2 = 2.
			int skip = _SEShowUp ? 2:1;

			Color color;
			if (isSelected)
			{
				color = Color.black;
			// This may slow the table rendering
				if ((row > 1) && (column > 1) && ((column - 2) % skip == 0))
				{
					// Selected cells start from black, then the hook may change the colour.
					color = CellColor(row - 2, (column - 2)/skip, color);
				}
			}
			else
			{
				color = Color.white;
			// This may slow the table rendering
				if ((row > 1) && (column > 1) && ((column - 2) % skip == 0))
				{
					color = CellColor(row - 2, (column - 2)/skip, color);
				}
				// Header rows and columns are always light gray when not selected, whatever
				// CellColor returned.
				if ((row <= 1) || (column <= 1))
					color = Color.lightGray;
			}
			retVal.setBackground(color);
			if ((row <= 1) || (column <= 1))
				retVal.setFont(new Font("", Font.BOLD, 11));

			return retVal;
		}
	}

	class DataTableAffy_ListSelectionListener implements ListSelectionListener
	{
		DataTableAffy adaptee;

		DataTableAffy_ListSelectionListener(DataTableAffy adaptee)
		{
			this.adaptee = adaptee;
		}

		public void valueChanged(ListSelectionEvent e)
		{
			// Waits for the final event of a selection change.
			if (e.getValueIsAdjusting()) return; // Table is changing, catching next event

			ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			if (!lsm.isSelectionEmpty())
			{
				int minIndex = lsm.getMinSelectionIndex();
				// Kept in display coordinates, so RowSelected gets the DT row; picking a header
				// row passes a negative number.
				SelectedRow = minIndex;
				adaptee.repaint();
				RowSelected(getSelectedRow());
			}
		}
	}

	private void jButtonPreProcessTable_actionPerformed(ActionEvent e)
	{
		// Rebuilds the views after preprocessing; any exception from the rebuild is swallowed.
		PreProcess();
		try
		{
			makeUpDataTable();
		}
		catch (Exception ex)
		{ }
	}

  // Pre-processing
	private void PreProcess()
	{
		// Steps run in fixed order: optional log2, polishing, deletion of flat rows when its
		// threshold is positive, and merging when its threshold is positive.
		boolean bLog2Transform = ((Boolean)LocalOpt.Options[LocalOpt.i_Log2Transform][LocalOpt.i_OptValue]).booleanValue();
		if (bLog2Transform)
			Log2Transform();

		Polish();

		double _DeleteConst = ((Double)LocalOpt.Options[LocalOpt.i_DeleteConst][LocalOpt.i_OptValue]).doubleValue();
		if (_DeleteConst > 0)
			DeleteConst(_DeleteConst);
		double _MergeSimilar = ((Double)LocalOpt.Options[LocalOpt.i_MergeSimilar][LocalOpt.i_OptValue]).doubleValue();
		if (_MergeSimilar > 0)
			MergeSimilar(_MergeSimilar);
	}

	private void Log2Transform()
	{
		double [][] ME = getMEasMatrix();
		double [][] SE = getSEasMatrix();

		double Log2 = Math.log(2);
		for (int i= 0; i< ME.length; i++)
		{
			for (int j= 0; j< ME[0].length; j++)
			{
				if (ME[i][j] > 0) // Non-positive ME values become NaN
				{
					// Propagates the error to the log scale as SE / (ME ln 2): ME 8 with SE 0.8
					// gives log2 value 3 and SE 0.8 / (8 × 0.693) ≈ 0.144.
					SE[i][j] = (Double.isNaN(SE[i][j]) ? Double.NaN :  SE[i][j] / (ME[i][j] * Log2));
					ME[i][j] = Math.log(ME[i][j]) / Log2;
				}
				else
					SE[i][j] = ME[i][j] = Double.NaN;
			}
		}

		setMEasMatrix(ME);
		setSEasMatrix(SE);
	}

	private void Polish()
	{
		boolean _CenterColumns = ((Boolean)LocalOpt.Options[LocalOpt.i_CenterColumns][LocalOpt.i_OptValue]).booleanValue();
		boolean _NormalizeColumns = ((Boolean)LocalOpt.Options[LocalOpt.i_NormalizeColumns][LocalOpt.i_OptValue]).booleanValue();
		boolean _CenterRows = ((Boolean)LocalOpt.Options[LocalOpt.i_CenterRows][LocalOpt.i_OptValue]).booleanValue();
		boolean _NormalizeRows = ((Boolean)LocalOpt.Options[LocalOpt.i_NormalizeRows][LocalOpt.i_OptValue]).booleanValue();
		// Zero iterations skips polishing and only writes the matrices back.
		int _MaxPolishIters = ((Integer)LocalOpt.Options[LocalOpt.i_MaxPolishIters][LocalOpt.i_OptValue]).intValue();

		double [][] ME = getMEasMatrix();
		double [][] SE = getSEasMatrix();
		int RowsCount = ME.length;
		// Needs at least one row; ME[0] throws on an empty matrix.
		int ColsCount = ME[0].length;
		int iters = 0;
		// Each pass repeats the enabled steps in order: column centre, column scale, row centre,
		// row scale.
		while (iters++ < _MaxPolishIters)
		{
		// Column centering
			if (_CenterColumns)
			{
				for (int j= 0; j< ColsCount; j++)
				{
					// Calculate mean of non-NaN single column data
					double mean = 0;
					int inumber_mean = 0;
					for (int i= 0; i< RowsCount; i++)
					{
						if (!Double.isNaN(ME[i][j]))
							{ mean += ME[i][j]; inumber_mean++; }
					}
					// A column that is all NaN gives 0 / 0, but then nothing in it is changed.
					mean /= inumber_mean;

					// Center non-NaN single column data by subtraction of mean
					for (int i= 0; i< RowsCount; i++)
					{
						if (!Double.isNaN(ME[i][j]))
							ME[i][j] -= mean; 
					}
				}
			}

		// Column normalization
			if (_NormalizeColumns)
			{
				for (int j= 0; j< ColsCount; j++)
				{
					// Calculate standard deviation of non-NaN single column data
					double sd = 0;
					int inumber_sd = 0;
					for (int i= 0; i< RowsCount; i++)
					{
						if (!Double.isNaN(ME[i][j]))
							{ sd += ME[i][j] * ME[i][j]; inumber_sd++; }
					}
					// The sum of squares about zero over n - 1 equals the sample standard
					// deviation only when the column was centred first: values -1 and 1 give
					// sqrt(2 / 1) ≈ 1.41.
					sd = Math.sqrt(sd/(inumber_sd - 1));

					// Normalize non-NaN single column data by division by sd
					for (int i= 0; i< RowsCount; i++)
					{
						if (!Double.isNaN(ME[i][j]))
							ME[i][j] /= sd;
					}
				}
			}

		// Row centering
			if (_CenterRows)
			{
				for (int i= 0; i< RowsCount; i++)
				{
					// Calculate mean of non-NaN single row data
					double mean = 0;
					int inumber_mean = 0;
					for (int j= 0; j< ColsCount; j++)
					{
						if (!Double.isNaN(ME[i][j]))
							{ mean += ME[i][j]; inumber_mean++; }
					}
					// Same rule as the column mean, applied to each row.
					mean /= inumber_mean;

					// Center non-NaN single row data by subtraction of mean
					for (int j= 0; j< ColsCount; j++)
					{
						if (!Double.isNaN(ME[i][j]))
							ME[i][j] -= mean; 
					}
				}
			}

		// Row normalization
			if (_NormalizeRows)
			{
				for (int i= 0; i< RowsCount; i++)
				{
					// Calculate standard deviation of non-NaN single row data
					double sd = 0;
					int inumber_sd = 0;
					for (int j= 0; j< ColsCount; j++)
					{
						if (!Double.isNaN(ME[i][j]))
							{ sd += ME[i][j] * ME[i][j]; inumber_sd++; }
					}
					// A row with a single non-NaN value divides by zero here, as the column
					// version does.
					sd = Math.sqrt(sd/(inumber_sd - 1));

					// Normalize non-NaN single row data by division by sd
					for (int j= 0; j< ColsCount; j++)
					{
						if (!Double.isNaN(ME[i][j]))
							ME[i][j] /= sd;
					}
				}
			}
		}

		setMEasMatrix(ME);
		// SE is written back unchanged; polishing changes only the values.
		setSEasMatrix(SE);
	}

	private void DeleteConst(double _DeleteConstValue)
	{
		double [][] ME = getMEasMatrix();
		int RowsCount = ME.length;
		int ColsCount = ME[0].length;

		boolean filterRow []= new boolean [RowsCount];
		Arrays.fill(filterRow, true);

		for (int i = 0; i< RowsCount; i++) // For each row
		{
			// NaN fails both comparisons, so it never sets max or min; a row of only NaN keeps a
			// negative range and is removed.
			double max = -Double.MAX_VALUE;
			for (int j= 0; j< ColsCount; j++)
			{
				double val = 0;
				if ((val = ME[i][j]) > max)
					max = val;
			}

			double min = Double.MAX_VALUE;
			for (int j= 0; j< ColsCount; j++)
			{
				double val = 0;
				if ((val = ME[i][j]) < min)
					min = val;
			}

			// Rows whose spread is below the threshold are dropped: with threshold 1, values 2,
			// 2.5 and 2.8 span 0.8 and are removed.
			if (max - min < _DeleteConstValue)
			{
				filterRow[i] = false;
			}
		}

		// RowsDeleted gets the mask indexed by the rows as they were before shrinking.
		DT = DT.ShrinkDataTable(filterRow, null);

	// Run Event on rows deleting
		RowsDeleted(filterRow);
	}

	private void MergeSimilar(double _MergeSimilarValue)
	{
		while (true)
		{
			int RowsCount = DT.getRowsCount();
			// Distances use every column, errors included, since no column mask is passed.
			double [][] T = DT.getDataAsDoubleAsMatrixTranspose(null, null);
			boolean filterRow []= new boolean[RowsCount];
			Arrays.fill(filterRow, true);

			DistancePearson dp = new DistancePearson();
			dp.setData(T);
			double[][] distance = dp.MakeDistanceMatrix(null);

			int minp[] = new int [] {0,0};
			// Starts at 2 and keeps the closest pair with i < j; with fewer than two rows it stays
			// 2.
			double min = 2;
			for (int i= 0; i< RowsCount; i++)
			{
				for (int j= i + 1; j< RowsCount; j++)
				{
					if (distance[i][j] < min)
					{
						min = distance[i][j];
						minp[0] = i; minp[1]= j;
					}
				}
			}
			// Stops once even the closest pair is at least the threshold apart; each pass removes
			// one row.
			if (min >= _MergeSimilarValue) break;

			// The later row of the closest pair is removed; the earlier one stays in DT.
			filterRow[minp[1]] = false;
			DT = DT.ShrinkDataTable(filterRow, null);

		// Run Event on rows merging
			filterRow[minp[0]] = false;
			RowsMerged(filterRow); // The filter keeps the order of old rows for inheritors
		}
	}

}

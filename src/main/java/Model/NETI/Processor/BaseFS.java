/*
 * Fits, node by node, a model in which each node's time series is described through one link from
 * every node. openData loads a table of NumberNodes rows by TimeSteps columns as flat vectors, in
 * which node i owns entries from i*TimeSteps onward. InitNETI must follow it: it builds one
 * BaseNode per row, and each node fits its slice and writes into the shared Theory and Residuals
 * arrays. StepNETI then repeatedly picks the worst-fitting node and lets it search a changed link
 * structure. RunFit and CallBackTheory join a node to the inherited fitter, with FittingNode
 * carrying the node between them.
 */
package Model.NETI.Processor;

import Algorithms.DataTable;
import Algorithms.FitCppInterface;

import Model.NETI.Data.DataNETI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class BaseFS extends FitCppInterface {
	/**
	 * Settings table used by the inherited fitter as Options: the first row names the columns, and
	 * each later row holds a setting's current value, its default, whether it is shown, and its
	 * begin, end and step bounds.
	 */
	private Object [][] Opt = new Object[][] {
			{"Title", "Value", "Default", "ToShowUp", "Begin", "End", "Step"},
            {"Max Iter",  new Integer(100), new Integer(100), new Boolean(true), new Integer(1), new Integer(10000), new Integer(100)},
            {"Max X2",    new Double(1e20), new Double(1e20), new Boolean(true), new Double(0), null, new Double(100)},
            {"Stop X2",   new Double(1e-5), new Double(1e-5), new Boolean(true), new Double(0), new Double(1), new Double(0.0001)},
            {"Stop Pars", new Double(1e-5), new Double(1e-5), new Boolean(true), new Double(0), new Double(1), new Double(0.0001)},
            {"Max L",     new Double(1e20), new Double(1e20), new Boolean(true), new Double(1), new Double(1e20), new Double(100)},
            {"Init L",    new Double(0),    new Double(0),    new Boolean(true), new Double(0), new Double(10), new Double(0.1)},
            {"Decr L",    new Double(0.1),  new Double(0.1),  new Boolean(true), new Double(0), new Double(1), new Double(0.01)},
            {"Delta",     new Double(0.05), new Double(0.05), new Boolean(true), new Double(0), new Double(1), new Double(0.01)},
    };
    
    /**
     * Passed to every BaseLink that the nodes create and shown at the centre of jPanelMain; it
     * also handles defaults, fields and binary persistence for this fitter.
     */
    public BaseLink baseLink = new BaseLink(this);
    private DataNETI Data = null;

    /**
     * Columns per node, which is the length of each node's slice in Noisy, Error, Theory and
     * Residuals.
     */
    protected int TimeSteps;
    /**
     * Total sample count, set by InitNETI from Noisy.length.
     */
    protected int Volume;
    
    /**
     * Flat per-node arrays: node i uses indices i*TimeSteps onward, while Time holds the column
     * indexes shared by all nodes. Theory and Residuals receive each node's best fit.
     */
    protected double[] Time = null;
    protected double[] Noisy = null;
    protected double[] Error = null;
    protected double[] Theory = null;
    protected double[] Residuals = null;
    
    /**
     * Node whose fit is running, set by RunFit so that CallBackTheory evaluates that node.
     */
    private BaseNode FittingNode = null;
    private BaseNode[] Nodes = null;
    public int NumberNodes;
    
    @Override
	public String getClassName() {
		return getClass().getName();
	}
    
    public BaseFS() {
    	super();
    	// Options is inherited; assigning Opt here makes the fitter use this table.
    	Options = Opt;
		
		try {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
	public JPanel jPanelMain = new JPanel();
	private BorderLayout borderLayoutMain = new BorderLayout();

	private void jbInit() throws Exception {
		jPanelMain.setLayout(borderLayoutMain);
		jPanelMain.add(baseLink, BorderLayout.CENTER);
	}

	public void SetDefaultMap(String AParentClassName, TreeMap<String, String> map) throws Exception {
		super.SetDefaultMap(AParentClassName, map);
		// Appends this class name to the parent name, so baseLink's entries are keyed under this
		// fitter.
		baseLink.SetDefaultMap(AParentClassName+getClassName(), map);
    }

    public void setInFields() throws Exception {
		baseLink.setInFields();
    }
    
    public void setUpFields() throws Exception {
    	baseLink.setUpFields();
    }
    
    public void writeBinData(ObjectOutputStream os) throws Exception {
    	super.writeBinData(os);
		baseLink.writeBinData(os);
	}
	
	public void readBinData(ObjectInputStream is) throws Exception {
    	super.readBinData(is);
		baseLink.readBinData(is);
	}
    
	public void setControlEnabled(boolean bLoading) {
		baseLink.setControlEnabled(bLoading);
	}
	
	/**
	 * Releases per-node data first, then the shared arrays. Nodes is null afterwards, so StepNETI
	 * and getNumberParameters need InitNETI again.
	 */
	public void nullData() {
        if (Nodes != null) {
            for (int i = 0; i < NumberNodes; i++) {
                if (Nodes[i] != null)
                    Nodes[i].nullData();
            }
            Nodes = null;
        }
        
        Time = null;
        Noisy = null;
        Error = null;
        Theory = null;
        Residuals = null;
		FittingNode = null;
    	
		baseLink.nullData();
    }
	
	public void destroyFrame() {
		baseLink.destroyFrame();
	}
	
	/**
	 * Must precede InitNETI: it sets the node count and time axis from the table and takes the
	 * measured values and their errors as flat vectors.
	 */
	public void openData(DataNETI data) {
		Data = data;
		
		DataTable table = data.getMETable();
		NumberNodes = table.getRowsCount();
		TimeSteps = table.getColumnsCount();
		Time = table.getColumnsIndexes(null);
		Noisy = data.getMEasVector();
		Error = data.getSEasVector();
	}
	
	/**
	 * Returns -1 without fitting when baseLink reports an incorrect model; otherwise it returns
	 * the overall x2 after every node has made its initial fit.
	 */
	public double InitNETI(double[] par) throws Exception {
		if (!baseLink.isModelCorrect()) {
			JOptionPane.showMessageDialog(null, "Times < Terms!", "Error", JOptionPane.ERROR_MESSAGE);
			return -1;
		}

		double x2 = 0;
		Volume = Noisy.length;
		Theory = new double[Volume];
		Residuals = new double[Volume];
		baseLink.AutoInit();
		
        Nodes = new BaseNode[NumberNodes];
        // Node i gets data offset f = i*TimeSteps and parameter offset p = i*NumberNodes into par,
        // the row-major layout that getLinks produces; each node fits itself in its constructor.
        for (int i = 0, f = 0, p = 0; i < NumberNodes; i++, f += TimeSteps, p += NumberNodes) {
            Nodes[i] = new BaseNode(this, f, par, p);
		}
        // Sum of squared residuals over all nodes divided by Volume minus the total parameter
        // count; for example, 3 nodes of 10 steps with 6 parameters give sum/24.
        x2  = getAim(Residuals, 0, Volume, getNumberParameters());
		
		return x2;
	}
	
	/**
	 * Picks the node with the largest mean squared residual and lets it search with aStepFS. A
	 * value of 0 tries raising one link, and a value above 0 also tries lowering one link and
	 * raising two. Returns the new overall x2, or -1 if no node qualifies or the node finds no
	 * converging model.
	 */
	public double StepNETI(int aStepFS) throws Exception {
		int maxi = -1;
		double fitness, max = 0;
		for (int i = 0, f = 0; i < NumberNodes; i++, f += TimeSteps) {
			if ((fitness = getAim(Residuals, f, f + TimeSteps, 0)) > max) {
				max = fitness;
				maxi = i;
			}
		}
		// max starts at 0, so maxi stays -1 when every node's residuals are all zero.
		if (maxi < 0) return -1;
		
		if (Nodes[maxi].ImproveNode(aStepFS))
			return getAim(Residuals, 0, Volume, getNumberParameters());
		return -1;
	}

	/**
	 * Sum of squares over [from, to) divided by the count minus s. For residuals 1, 2, 2 this is
	 * 9/3 = 3 with s = 0 and 9/2 = 4.5 with s = 1; it returns 0 when the count does not exceed s.
	 */
	private double getAim(double[] x, int from, int to, double s) {
		double fitness = 0;
		for (int i = from; i < to; i++)
			fitness += x[i]*x[i];
		if (to - from <= s) return 0;
		return fitness/(to - from - s);
	}
	
	/**
	 * Entry nNode*NumberNodes + kNode is link kNode of node nNode, the layout InitNETI reads from
	 * par. Returns null before InitNETI or after nullData.
	 */
	public double[] getLinks() {
        if (Nodes == null) return null;
        
        double[] par = new double[NumberNodes*NumberNodes];
		for (int nNode = 0, n = 0; nNode < NumberNodes; nNode++) {
			for (int kNode = 0; kNode < NumberNodes; kNode++) {
				par[n++] = Nodes[nNode].Links[kNode].LinkStrength;
			}
        }
        return par;
    }
	
	/**
	 * Requires Nodes to be built; the total is the s used in the overall x2.
	 */
	public int getNumberParameters() {
		int k = 0;
        for (int i = 0; i < NumberNodes; i++) { 
            k += Nodes[i].getNumberParameters();
        }
        return k;
    }
	
	/**
	 * Adds the target node's fitted curve, Theory from nTarget*TimeSteps plotted against Time, to
	 * the caller's dataset; it adds nothing before a fit.
	 */
	public void modifyPlot(int nTarget, XYSeriesCollection dataset) {
        if (Theory == null || NumberNodes <= 0) return;

		XYSeries dataseries;
		int start;

        // create fit curve from fitted theory
        start = nTarget*TimeSteps;
        dataseries = new XYSeries("Theory");
        for (int i = 0; i < TimeSteps; i++) {
            dataseries.add(Time[i], Theory[start + i]);
        }
        dataset.addSeries(dataseries);
		
	}
	
	/**
	 * Draws the target node's residuals and a zero line as dataset 1 against a separate right-hand
	 * range axis, so that their scale leaves the main data's axis untouched.
	 */
	public void addPlot(int nTarget, ChartPanel chartPanel) {
        if (Residuals == null || NumberNodes <= 0) return;

		NumberAxis rangeAxis;

		// create a blank dataset for the residuals curve
        final XYSeriesCollection dataset = new XYSeriesCollection();
        
		// search min and max data in order to autobalance graphics
		XYSeries dataseries;
		int start;
		double min, max, temp;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
        start = nTarget*TimeSteps;
        for (int i = 0; i < TimeSteps; i++) {
            if (Residuals[start + i] > max) max = Residuals[start + i];
        }
        for (int i = 0; i < TimeSteps; i++) {
            if (Residuals[start + i] < min) min = Residuals[start + i];
        }
        // Pads the range, and max is padded using the already lowered min: residuals from -1 to 1
        // give an axis from -2 to 2.5.
        min -= (max - min)/2.;
    	max += (max - min)/2.;
    	
        // X-axis zero curve
        dataseries = new XYSeries("Zero");
        for (int i = 0; i < TimeSteps; i++) {
            dataseries.add(Time[i], 0);
        }
        dataset.addSeries(dataseries);
        
        // add residuals of the target node
        dataseries = new XYSeries("Residuals");
        for (int i = 0; i < TimeSteps; i++) {
            dataseries.add(Time[i], Residuals[start + i]);
        }
        dataset.addSeries(dataseries);

        // create a secondary range axis for the residuals
		XYPlot plot = chartPanel.getChart().getXYPlot();
		rangeAxis = new NumberAxis();
    	// A flat series leaves min equal to max. A zero value gets -1 to 1; otherwise max is set
    	// just above min, so min 2 gives 2.1 and min -2 gives about -1.905.
    	if (min >= max) {
    		if (min == 0.) {
    			min = -1.;
    			max = 1.;
    		} else {
    			max = min < 0 ? min/1.05 : min*1.05;
    		}
    	}
		rangeAxis.setRange(min, max);
		rangeAxis.setLabel("W.Res");
		plot.setRangeAxis(1, rangeAxis);
		plot.setRangeAxisLocation(1, AxisLocation.TOP_OR_RIGHT);
		// add residuals data with its own renderer
		plot.setDataset(1, dataset);
		plot.mapDatasetToRangeAxis(1, new Integer(1));
        final StandardXYItemRenderer renderer1 = new StandardXYItemRenderer();
		plot.setRenderer(1, renderer1);
		plot.getRenderer(1).setSeriesPaint(0, Color.black); // Zero
		plot.getRenderer(1).setSeriesPaint(1, Color.gray);  // Residuals
	}
	
	/**
	 * Packs the node's link parameters with their steps and bounds, runs the inherited fitter on
	 * the node's arrays, and stores par back into the links. FittingNode must be set first so that
	 * CallBackTheory evaluates this node.
	 */
	protected void RunFit(BaseNode node, int aTimeSteps, double[] aNoisy, double[] aError, double[] aTheory, double[] aResiduals) throws Exception {
		FittingNode = node;
        
        int npar = node.getNumberParameters();
		double[] par = new double[npar];
		double[] low = new double[npar];
		double[] high = new double[npar];
		double[] step = new double[npar];
		node.getParameters(par, low, high, step);
		
        Run(aNoisy, aNoisy, aError, aTheory, aResiduals, aTimeSteps, null, null, par, null, low, high, step, npar);

        node.setLinks(par);
    }
	
	/**
	 * Fills aTheory for parameter vector par through the node stored by RunFit; it always returns
	 * 0.
	 */
	private int CallBackTheory(int dataSite, int parNum, double[] par, int funcNum, double[] aTime, double[] aTheory) {
        FittingNode.getTheory(aTheory, par);
		return 0;
    }

}

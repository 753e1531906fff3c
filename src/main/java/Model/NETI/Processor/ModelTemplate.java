/*
 * Shows an editable table of model rows (Exponent, Inverse or Polynom, with terms, times and a
 * Used flag) and two spinners for initial and incremental link counts. The usual settings cycle is
 * SetDefaultMap to load defaults, setInFields to push them into the widgets, setUpFields to read
 * edits back, and writeBinData/readBinData to save and restore them in a fixed order.
 * startAprioryTrials parses the used rows into the parallel Models, Terms and Times arrays.
 * setAprioryTrial then copies one parsed trial into a BaseLink's kernel and times tables, so it is
 * valid only for indices below the count the parse returned.
 */
package Model.NETI.Processor;

import Algorithms.MTable.MyTable;
import Algorithms.MTable.MyTablePanel;
import Algorithms.Universal;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class ModelTemplate extends javax.swing.JPanel {

    /**
     * Parallel arrays indexed by trial number, filled by startAprioryTrials, read by
     * setAprioryTrial and released by nullData; Models holds 0 for Exponent, 1 for Inverse and 2
     * for Polynom.
     */
    private int[] Models = null;
    private Vector[] Terms = null;
    private Vector[] Times = null;

    /**
     * Key names under which SetDefaultMap looks up the two spinner defaults.
     */
    private static String s_InitLinks = "InitLinks";
    private int _InitLinks = 10;

    private static String s_IncrLinks = "IncrLinks";
    private int _IncrLinks = 5;


    public String getClassName() {
        return getClass().getName();
    }

    /**
     * Only the model column gets a combo-box list; the terms, times and used columns have null
     * entries and no list.
     */
    private String[][] SModels = new String[][] { {"Exponent","Inverse","Polynom"}, null, null, null };
    /**
     * Column indices into each row of the model table's array.
     */
    private int _LModel = 0;
    private int _LTerms = 1;
    private int _LTimes = 2;
    private int _LUsed = 3;

    /**
     * Row 0 is the header and data rows start at index 1, which is why the loops below use j+1 and
     * length-1.
     */
    private Object[][] ModelListTableArray = new Object[][]{
           {"Model","Terms","Times","Used"}
           ,{"Polynom","1","0.05 0.1 0.9",new Boolean(true)}
    };

    private MyTable ModelListTable = new MyTable(ModelListTableArray, 0, -1, SModels);
    private BorderLayout borderLayoutMain = new BorderLayout();
    private JPanel jPanelModelListTablePanel = new JPanel();
    private BorderLayout borderLayoutModelListTablePanel = new BorderLayout();
    private MyTablePanel ModelListTablePanel = new MyTablePanel(ModelListTable);
    private JPanel jPanelLinksControl = new JPanel();
    private GridLayout gridLayoutLinksControl = new GridLayout();
    private JPanel jPanelInitLinks = new JPanel();
    private GridLayout gridLayoutInitLinks = new GridLayout();
    private JLabel jLabelInitLinks = new JLabel();
    private SpinnerNumberModel snmInitLinks = new SpinnerNumberModel(new Integer(_InitLinks), new Integer(0),null,new Integer(1));
    private JSpinner jSpinnerInitLinks = new JSpinner(snmInitLinks);
    private JPanel jPanelIncrLinks = new JPanel();
    private GridLayout gridLayoutIncrLinks = new GridLayout();
    private JLabel jLabelIncrLinks = new JLabel();
    private SpinnerNumberModel snmIncrLinks = new SpinnerNumberModel(new Integer(_IncrLinks), new Integer(0),null,new Integer(1));
    private JSpinner jSpinnerIncrLinks = new JSpinner(snmIncrLinks);

    public ModelTemplate() {
        try {
            jbInit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void jbInit() throws Exception {
        this.setLayout(borderLayoutMain);
        this.add(jPanelModelListTablePanel, BorderLayout.CENTER);
        jPanelModelListTablePanel.setLayout(borderLayoutModelListTablePanel);
        jPanelModelListTablePanel.add(ModelListTablePanel, BorderLayout.CENTER);
        this.add(jPanelLinksControl, BorderLayout.SOUTH);
        jPanelLinksControl.setLayout(gridLayoutLinksControl);
        gridLayoutLinksControl.setRows(1);
        jPanelLinksControl.add(jPanelInitLinks,null);
        jPanelLinksControl.add(jPanelIncrLinks,null);
        jPanelInitLinks.setLayout(gridLayoutInitLinks);
        gridLayoutInitLinks.setRows(1);
        jLabelInitLinks.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelInitLinks.setText("Init Links");
        jPanelInitLinks.add(jLabelInitLinks,null);
        jPanelInitLinks.add(jSpinnerInitLinks,null);
        jPanelIncrLinks.setLayout(gridLayoutIncrLinks);
        gridLayoutIncrLinks.setRows(1);
        jLabelIncrLinks.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelIncrLinks.setText("Incr Links");
        jPanelIncrLinks.add(jLabelIncrLinks,null);
        jPanelIncrLinks.add(jSpinnerIncrLinks,null);
    }

    /**
     * Keys are built from Prefix and the runtime class name, so a subclass reads its own entries
     * rather than this class's.
     */
    public void SetDefaultMap(String Prefix, TreeMap<String,String> DefaultMap) throws Exception {
        ModelListTable.SetDefaultMap(Prefix+getClassName()+"ModelListTable", DefaultMap);

        _InitLinks = Universal.MapValue(DefaultMap,Prefix,getClassName(),s_InitLinks,_InitLinks);
        _IncrLinks = Universal.MapValue(DefaultMap,Prefix,getClassName(),s_IncrLinks,_IncrLinks);
    }

    public void setInFields() throws Exception {
        ModelListTable.setInFields();
        jSpinnerInitLinks.setValue(new Integer(_InitLinks));
        jSpinnerIncrLinks.setValue(new Integer(_IncrLinks));
    }
    /**
     * Reverse of setInFields: copies the spinner values back into the fields that writeBinData
     * saves.
     */
    public void setUpFields() throws Exception {
        ModelListTable.setUpFields();
        _InitLinks = (Integer)snmInitLinks.getValue();
        _IncrLinks = (Integer)snmIncrLinks.getValue();
    }

    /**
     * Writes the table, then InitLinks, then IncrLinks; readBinData must read in exactly this
     * order.
     */
    public void writeBinData(ObjectOutputStream Output) throws Exception {
        ModelListTable.writeBinData(Output);
        Output.writeObject(new Integer(_InitLinks));
        Output.writeObject(new Integer(_IncrLinks));
    }
    public void readBinData(ObjectInputStream Input) throws Exception {
        ModelListTable.readBinData(Input);
        _InitLinks = (Integer)Input.readObject();
        _IncrLinks = (Integer)Input.readObject();
    }

    public void setControlEnabled(boolean b) {
        ModelListTable.setControlEnabled(b);
        ModelListTablePanel.setControlEnabled(b);
        jLabelInitLinks.setEnabled(b);
        jSpinnerInitLinks.setEnabled(b);
        jLabelIncrLinks.setEnabled(b);
        jSpinnerIncrLinks.setEnabled(b);
    }
// ----------- Non GUI Part -------------
    public void nullData() {
        // Drops the parsed trials so a later setAprioryTrial call needs a fresh startAprioryTrials
        // first.
        Models = null;
        if (Terms != null) {
            for (int i=0;i<Terms.length; i++) if (Terms[i] != null) {
                Terms[i].clear(); Terms[i] = null;
            }
            Terms = null;
        }
        if (Times != null) {
            for (int i=0;i<Times.length; i++) if (Times[i] != null) {
                Times[i].clear(); Times[i] = null;
            }
            Times = null;
        }
    }

    public void destroyFrame() {
        ModelListTable.nullData();
    }

    /**
     * Reads the spinner directly, so it reflects unsaved edits even before setUpFields runs.
     */
    public int getInitL() { return ((Integer)snmInitLinks.getValue()).intValue(); }
    public int getIncrL() { return ((Integer)snmIncrLinks.getValue()).intValue(); }

    // Parses the used rows of the model table; returns the number of trials or -1 on error.
    public int startAprioryTrials() {
        Object[][] TL = ModelListTable.getTableArray();

        // Sized for every data row, but only the first p slots are filled, one for each used row.
        Models = new int[TL.length-1];
        Terms = new Vector[TL.length-1];
        Times = new Vector[TL.length-1];

        int nExit = 0;
        // p counts the used rows parsed so far and becomes the return value, so the rows are
        // packed with no gaps.
        int p = 0;
        for (int j=0; j<TL.length-1; j++) {
            // Unused rows consume no slot; for example, with rows Used, unused and Used, the
            // second used row lands in slot 1.
            if (((Boolean)TL[j+1][_LUsed]).booleanValue()) {
                // A name matching none of the three leaves the array's default 0.
                if (((String)TL[j+1][_LModel]).equals("Exponent"))
                    Models[p] = 0;
                else if (((String)TL[j+1][_LModel]).equals("Inverse"))
                    Models[p] = 1;
                else if (((String)TL[j+1][_LModel]).equals("Polynom"))
                    Models[p] = 2;

                Terms[p] = new Vector();
                try {
                    // Tokens are split on spaces; "0.05 0.1 0.9" yields three Doubles.
                    StringTokenizer st = new StringTokenizer((String)TL[j+1][_LTerms]," ");
                    while (st.hasMoreTokens())
                        Terms[p].add(Double.valueOf(st.nextToken()));
                }
                catch (NumberFormatException E) {
                    // p becomes the zero-based index of the failing row among all data rows,
                    // counting unused ones, and the dialog below reports it.
                    nExit = -1;
                    p = j;
                    break;
                }

                // Polynom rows parse no times, so Times[p] stays null; setAprioryTrial uses that
                // null to skip the times table.
                if (Models[p] != 2) {
                    Times[p] = new Vector();
                    try {
                        StringTokenizer st = new StringTokenizer((String)TL[j+1][_LTimes]," ");
                        while (st.hasMoreTokens())
                            Times[p].add(Double.valueOf(st.nextToken()));
                    }
                    catch (NumberFormatException E) {
                        nExit = -1;
                        p = j;
                        break;
                    }

                    // A non-Polynom row needs at least as many times as terms; terms "1 2 3" with
                    // times "0.1 0.2" give 3 > 2 and error -2.
                    if (Terms[p].size() > Times[p].size()) {
                        nExit = -2;
                        p = j;
                        break;
                    }
                }
                p += 1;
            }
        }

        if (nExit == -1) {
            JOptionPane.showMessageDialog (null, "Line "+String.valueOf(p)+": Number Format ?!", "Error", JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        if (nExit == -2) {
            JOptionPane.showMessageDialog (null, "Line "+String.valueOf(p)+": Times < Terms ?!", "Error", JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        // On success this is the number of used rows, and valid trial indices run from 0 to p-1.
        return p;
    }
    public void setAprioryTrial(BaseLink T, int nIndex) {
        // The model code doubles as the column index in both link tables: Exponent uses column 0,
        // Inverse column 1 and Polynom column 2.
        int k = Models[nIndex];

        // The table is resized before its array is fetched, so the array has one header row plus
        // one row per term.
        T.kernelTable.setRowsCount(Terms[nIndex].size());
        Object[][] o = T.kernelTable.getTableArray();
        // Every cell is zeroed first so that only column k carries the trial's terms; the width
        // comes from the header row.
        for (int g=0; g<o.length-1; g++)
            for (int h=0; h<o[0].length; h++)
                o[g+1][h] = new Double(0.0);

        for (int g=0;g<o.length-1;g++)
            o[g+1][k] = Terms[nIndex].get(g);

        // Null only for Polynom trials, which leave the times table as it was.
        if (Times[nIndex] != null) {
            T.timesTable.setRowsCount(Times[nIndex].size());
            Object[][] oTT = T.timesTable.getTableArray();
            // Non-model columns of the times table are filled with 0.5, and column k then gets the
            // parsed times.
            for (int i=0; i<oTT.length-1; i++)
                for (int j=0; j<oTT[0].length; j++)
                    oTT[i+1][j] = new Double(0.5);

            for (int i=0;i<oTT.length-1;i++)
                oTT[i+1][k] = Times[nIndex].get(i);

            T.timesTable.repaint();
        }

        T.kernelTable.repaint();
    }

}

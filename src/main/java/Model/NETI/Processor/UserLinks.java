/*
 * Maintains a From/To/Link table of directed links between named network nodes and keeps the
 * network graph in step with it. Every edit, row change, bulk toggle or refill calls
 * Neti.makeUpNetworkGraph. setNames must run first, because each conversion method indexes the
 * node list it stores. setTrueUserLinks fills the table from a flat n×n rate array, and
 * getTrueUserLinks and CountTrueUserLinks turn the table back into that layout using getLinks. A
 * toggle button randomly picks which rows are marked as links, drawing on the shared random source
 * from Neti.
 */
package Model.NETI.Processor;

import Algorithms.MTable.MyTable;
import Algorithms.MTable.MyTablePanel;
import Algorithms.Universal;

import Model.NETI.NETI_NETI;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

public class UserLinks extends javax.swing.JPanel {

    /**
     * Owning network object, used to rebuild the graph, to read simulated and inferred rates and
     * random numbers, and to check readiness flags.
     */
    private NETI_NETI Neti = null;

    /**
     * Node names whose array positions are the node indices used in the flat n×n rate arrays; it
     * stays null until setNames is called.
     */
    private String[] NodesList = null;

    /**
     * Header row plus one blank, unlinked row; column 0 is From, column 1 is To and column 2 is
     * the Link flag.
     */
    private Object[][] DefUserLinks = new Object[][] {
          {"From","To","Link"}
         ,{"","",new Boolean(false)}};

    /**
     * Each cell edit and each manual row addition or removal triggers a rebuild of the network
     * graph.
     */
    private MyTable userLinksTable = new MyTable(DefUserLinks,0,-1,(String[][])null) {
        protected void setValueAtTableArray(Object o, int row, int col) {
            Neti.makeUpNetworkGraph();
        }
        public void IncrRowsManual() {
            super.IncrRowsManual();
            Neti.makeUpNetworkGraph();
        }
        public void DecrRowsManual() {
            super.DecrRowsManual();
            Neti.makeUpNetworkGraph();
        }
    };
    private MyTablePanel userLinksTablePanel = new MyTablePanel(userLinksTable);

    /**
     * Key names for the random-link count and the randomize toggle in the defaults map.
     */
    private static String s_NumberRandomLinks = "NumberRandomLinks";
    private int _NumberRandomLinks = 5;
    private String s_jToggleButtonUserLinksRandomize = "jToggleButtonUserLinksRandomize";
    private boolean _jToggleButtonUserLinksRandomize = false;


    public String getClassName() {
        return getClass().getName();
    }

    private BorderLayout borderLayoutMain = new BorderLayout();
    private JPanel jPanelUserLinksControl = new JPanel();
    private GridLayout gridLayoutUserLinksControl = new GridLayout();
    private JButton jButtonUserLinksFromSimulator = new JButton();
    private JToggleButton jToggleButtonUserLinksRandomize = new JToggleButton();
    private SpinnerNumberModel snmNumberRandomLinks = new SpinnerNumberModel(new Integer(_NumberRandomLinks), new Integer(0),null,new Integer(1));
    private JSpinner jSpinnerNumberRandomLinks = new JSpinner(snmNumberRandomLinks);


    public UserLinks(NETI_NETI Neti) {
        this.Neti = Neti;
        try {
            jbInit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void jbInit() throws Exception {
        this.setLayout(borderLayoutMain);
        this.add(userLinksTablePanel, BorderLayout.CENTER);
        this.add(jPanelUserLinksControl, BorderLayout.SOUTH);
        jPanelUserLinksControl.setLayout(gridLayoutUserLinksControl);
        gridLayoutUserLinksControl.setRows(1);
        jPanelUserLinksControl.add(jButtonUserLinksFromSimulator);
        jPanelUserLinksControl.add(jToggleButtonUserLinksRandomize);
        jPanelUserLinksControl.add(jSpinnerNumberRandomLinks);
        jButtonUserLinksFromSimulator.setText("Simulated");
        jButtonUserLinksFromSimulator.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Replaces the table with one checked row for each nonzero simulated rate.
                    setTrueUserLinks(Neti.getSimulatedRates());
                }
            }
        );
        jToggleButtonUserLinksRandomize.setText("Randomize");
        jToggleButtonUserLinksRandomize.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Fires both when the toggle is selected and when it is deselected;
                    // generateRandomLinks acts only in the selected state.
                    generateRandomLinks();
                }
            }
        );

        createPopupForTable();
    }

    public void SetDefaultMap(String Prefix, TreeMap<String,String> DefaultMap) throws Exception {
        // Unlike ModelTemplate, the table's defaults use Prefix alone, without the class name.
        userLinksTable.SetDefaultMap(Prefix, DefaultMap);

        _jToggleButtonUserLinksRandomize = Universal.MapValue(DefaultMap,Prefix,getClassName(),s_jToggleButtonUserLinksRandomize,_jToggleButtonUserLinksRandomize);
        _NumberRandomLinks = Universal.MapValue(DefaultMap,Prefix,getClassName(),s_NumberRandomLinks,_NumberRandomLinks);
    }
    public void setInFields() throws Exception {
        userLinksTable.setInFields();
        jToggleButtonUserLinksRandomize.setSelected(_jToggleButtonUserLinksRandomize);
        jSpinnerNumberRandomLinks.setValue(new Integer(_NumberRandomLinks));
    }
    public void setUpFields() throws Exception {
        userLinksTable.setUpFields();
        _jToggleButtonUserLinksRandomize = jToggleButtonUserLinksRandomize.isSelected();
        _NumberRandomLinks = (Integer)snmNumberRandomLinks.getValue();
    }

    /**
     * Order is table, toggle state, link count; readBinData reads the same sequence.
     */
    public void writeBinData(ObjectOutputStream Output) throws Exception {
        userLinksTable.writeBinData(Output);
        Output.writeObject(new Boolean(_jToggleButtonUserLinksRandomize));
        Output.writeObject(new Integer(_NumberRandomLinks));
    }
    public void readBinData(ObjectInputStream Input) throws Exception {
        userLinksTable.readBinData(Input);
        _jToggleButtonUserLinksRandomize = ((Boolean)Input.readObject()).booleanValue();
        _NumberRandomLinks = ((Integer)Input.readObject()).intValue();
    }

    public void setControlEnabled(boolean b) {
        // The argument works inverted here: the controls are enabled when b is false, and the
        // table also needs Neti.ReadyToInit and a node list.
        userLinksTable.setControlEnabled(!b&&Neti.ReadyToInit&&(NodesList != null));

        jButtonUserLinksFromSimulator.setEnabled(!b&&Neti.ReadyToInit&&Neti.isFromSimulator);
        jToggleButtonUserLinksRandomize.setEnabled(!b);
        jSpinnerNumberRandomLinks.setEnabled(!b);

        // The whole control row is hidden unless Neti reports the simulator as visible.
        jPanelUserLinksControl.setVisible(Neti.isSimulatorVisible());
    }

// ----------- Non GUI Part -------------
    public void nullData() {

    }
    /**
     * Releases the table's data.
     */
    public void destroyFrame() {
        userLinksTable.nullData();
    }

// ----------- User Links Part ----------
    public void setNames(String[] SArr) {
        NodesList = SArr;
        // The same name list feeds both the From and To combo boxes; the Link column gets none.
        String[][] COMBO = new String[][]{SArr, SArr, null};
        userLinksTable.setComboBoxList(COMBO);
    }
    public void setTrueUserLinks(double[] TU) {
        // TU is read as n×n with TU[to*n+from]; for example, with n = 3 a nonzero TU[3] means a
        // link from node 0 to node 1.
        int n = NodesList.length;

        // First pass only counts the nonzero entries so that the table can be sized before it is
        // filled.
        int nK = 0;
        for (int j=0; j<n; j++)
            for (int i=0; i<n; i++)
                if (TU[i*n+j] != 0.0)
                    ++nK;
        userLinksTable.setRowsCount(nK);

        Object[][] o = userLinksTable.getTableArray();
        nK = 0;
        // Rows come out ordered by target node, then source node, and all are checked.
        for (int i=0; i<n; i++)
            for (int j=0; j<n; j++)
                if (TU[i*n+j] != 0.0) {
                    o[nK+1][0] = NodesList[j];
                    o[nK+1][1] = NodesList[i];
                    o[nK+1][2] = new Boolean(true);
                    ++nK;
                }

        userLinksTable.repaint();
        Neti.makeUpNetworkGraph();
    }

    public double[] getTrueUserLinks() {
        int n = NodesList.length;
        // Pairs that no row mentions stay 0.
        double[] NU = new double[n*n];

        Vector v = getLinks();
        for (int i=0;i<v.size();i++) {
            String[] s = (String[])v.elementAt(i);
            // Indexed as to*n+from; if two rows name the same pair, the later row overwrites the
            // earlier one.
            NU[Integer.valueOf(s[1]).intValue()*n+Integer.valueOf(s[0]).intValue()] = Boolean.valueOf(s[2]).booleanValue() ? 1 : 0;
        }
        return NU;
    }
    public int CountTrueUserLinks() {
        int n = NodesList.length;
        // Counts checked rows whose pair also has a nonzero inferred rate; a pair listed in two
        // checked rows counts twice.
        double[] IU = Neti.getInferredRates();

        Vector v = getLinks();

        int nRes = 0;
        for (int i=0;i<v.size();i++) {
            String[] s = (String[])v.elementAt(i);
            if ((IU[Integer.valueOf(s[1]).intValue()*n+Integer.valueOf(s[0]).intValue()] != 0.0) && (Boolean.valueOf(s[2]).booleanValue()))
                ++nRes;
        }
        return nRes;
    }

    /**
     * Converts each row into {from index, to index, Link as "true"/"false"} strings; rows whose
     * names are not in NodesList are skipped.
     */
    private Vector getLinks() {
        Vector vectUserLinks = new Vector();

        Object[][] o = userLinksTable.getTableArray();
        for (int j=0;j<o.length-1; j++) {
            String StrF = (String)o[j+1][0];
            String StrT = (String)o[j+1][1];

            int nF = -1;
            for (int k=0; k<NodesList.length; k++)
                if (StrF.equals(NodesList[k])) {
                    nF = k;
                    break;
                }
            int nT = -1;
            for (int k=0; k<NodesList.length; k++)
                if (StrT.equals(NodesList[k])) {
                    nT = k;
                    break;
                }

            // Both names must resolve; a row naming an unknown node contributes nothing to the
            // rate arrays.
            if ((nF > -1)&&(nT > -1))
                vectUserLinks.add(new String[] { String.valueOf(nF), String.valueOf(nT), String.valueOf(o[j+1][2]) });
        }

        return vectUserLinks;
    }

    public void generateRandomLinks() {
        // Acts only when the toggle is on, node names are set and Neti is fed from the simulator.
        if (jToggleButtonUserLinksRandomize.isSelected()&&(NodesList != null)&&Neti.isFromSimulator) {
            Random RC = Neti.getRC();

            _NumberRandomLinks = ((Integer)snmNumberRandomLinks.getValue()).intValue();

            Object[][] o = userLinksTable.getTableArray();
            // All rows are cleared first, so exactly the chosen number ends up checked rather than
            // adding to earlier choices.
            for (int j=0;j<o.length-1; j++)
                o[j+1][2] = new Boolean(false);

            int nU = 0;
            // Capping the target at the row count lets the loop finish: asking for 5 with 3 rows
            // checks all 3, and with 0 rows nextInt is never called.
            while (nU < Math.min(_NumberRandomLinks,o.length-1)) {
                int nR = RC.nextInt(o.length-1);
                // Rows already checked are skipped, so repeated draws do not count toward the
                // total.
                if (!((Boolean)o[nR+1][2]).booleanValue()) {
                    o[nR+1][2] = new Boolean(true);
                    ++nU;
                }
            }

            userLinksTable.repaint();
            Neti.makeUpNetworkGraph();
        }
    }

    private void createPopupForTable() {
        JPopupMenu pop = new JPopupMenu();
        JMenuItem menuItem;

        // Marks every row as a link in one step and then rebuilds the graph.
        menuItem = new JMenuItem("All Used");
        menuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    Object[][] o = userLinksTable.getTableArray();
                    for (int i=0; i<o.length-1; i++)
                            o[i+1][2] = new Boolean(true);
                    userLinksTable.repaint();
                    Neti.makeUpNetworkGraph();
                }
            }
        );
        pop.add(menuItem);

        // Clears the Link flag on every row and then rebuilds the graph.
        menuItem = new JMenuItem("All Idle");
        menuItem.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    Object[][] o = userLinksTable.getTableArray();
                    for (int i=0; i<o.length-1; i++)
                            o[i+1][2] = new Boolean(false);
                    userLinksTable.repaint();
                    Neti.makeUpNetworkGraph();
                }
            }
        );
        pop.add(menuItem);


        // Both press and release are checked because Swing platforms differ in which mouse event
        // counts as the popup trigger.
        userLinksTable.addMouseListener(new MouseAdapter () {
            public void mousePressed(MouseEvent e) { maybeShowPopup(e); }
            public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
            private void maybeShowPopup(MouseEvent e) {
                // The menu opens only when the click lands on an existing row, shifted 7 pixels to
                // the right of the pointer.
                if ((e.isPopupTrigger())&&(userLinksTable.rowAtPoint(new Point(e.getX(),e.getY())) > -1)) {
                    pop.show(e.getComponent(),e.getX()+7,e.getY());
                }
            }
        });
    }


}

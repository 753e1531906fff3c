/*
 * Shows a square weight matrix over named nodes either as a colored table or as a circular graph,
 * and lets the user pick a node by clicking. setNetwork stores names, colors and a row-major
 * Nodes×Nodes weight array, then setGeneLinks flags as an edge every weight whose absolute value
 * exceeds the spinner threshold. The inner NetworkPanel paints the current view from these shared
 * fields and records each node's screen position in CoorX/CoorY, which the click handler later
 * searches. View index and threshold live in _NetworkView and _WeightLevel; setInFields and
 * setUpFields move them between fields and controls, and the default-map and binary methods load
 * or save them.
 */
package Algorithms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JPanelNetwork extends JPanel {
    //==================================================
    //  Constants
    private static int _TableView = 0;
    private static int _GraphView = 1;
    /**
     * Entry order must match _TableView and _GraphView, because setInFields selects the combo item
     * by the view index.
     */
    private String[] NetworkViews = { "Table", "Graph"};

    //  map constant
    private int    _NetworkView=_TableView;
    private String s_NetworkView="MarginLeft";
    private double _WeightLevel=0;
    private String s_WeightLevel="WeightLevel";

    //  Internal data
    private String[] NodeNames=null;
    private Color[]  Colors=null;
    /**
     * Row-major Nodes×Nodes matrix: the weight from row node i to column node k sits at index
     * i*Nodes+k, and Edges and Colors use the same indexing.
     */
    private double[] Weights=null;
    /**
     * True where the matching weight's absolute value is strictly above the spinner threshold;
     * rebuilt from scratch by setGeneLinks.
     */
    private boolean[] Edges=null;
    /**
     * Screen positions from the most recent paint: the graph view stores one entry per node, while
     * the table view stores Nodes+1 entries with index 0 holding the margin line, so node n sits
     * at index n+1.
     */
    private int[] CoorX=null;
    private int[] CoorY=null;
    private int Nodes=0;
    /**
     * Index of the highlighted node, or -1 for none; both painters check it against Nodes, so an
     * index left over from a larger network is simply not drawn.
     */
    private int SelectedNode=-1;


    private BorderLayout borderLayout1 = new BorderLayout();
    private NetworkPanel jPanel1 = new NetworkPanel();
    private JPanel jPanel2 = new JPanel();

    private JComboBox jComboBoxNetworkView = new JComboBox(NetworkViews);
    /**
     * Threshold starts at 0.5, steps by 0.1, has a lower bound of 0 and no upper bound.
     */
    private SpinnerNumberModel snmWeightLimit = new SpinnerNumberModel(new Double(0.5),new Double (0),null,new Double (0.1));
    private JSpinner jSpinnerWeightLimit = new JSpinner(snmWeightLimit);
    private GridLayout gridLayout1 = new GridLayout();

//===========================================================================================================================
// Common Methods
//===========================================================================================================================
    public String getClassName(){
  return getClass().getName();
}
//===========================================================================================================================
    public JPanelNetwork() {
  try  {
    jbInit();
  }
  catch(Exception e) {
    e.printStackTrace();
  }          }
//===========================================================================================================================
  private void jbInit() throws Exception {
      // The spinner drives setGeneLinks and the combo drives setNetworkView; both end with a
      // repaint.
      snmWeightLimit.addChangeListener(new ChangeListener()
                                        {  public void stateChanged(ChangeEvent e) { setGeneLinks(); } }
                                        );

      jComboBoxNetworkView.addActionListener(new ActionListener()
                                           {  public void actionPerformed(ActionEvent e) { setNetworkView(); } }
                                           );
      this.setBorder(null);
      this.setLayout(borderLayout1);
      jPanel2.setLayout(gridLayout1);
      jPanel1.setBorder(BorderFactory.createEtchedBorder());
      jPanel2.setBorder(BorderFactory.createEtchedBorder());

      jPanel2.add(jComboBoxNetworkView, null);
      jPanel2.add(jSpinnerWeightLimit, null);



      this.add(jPanel1, BorderLayout.CENTER);
      this.add(jPanel2, BorderLayout.NORTH);
  }
//===========================================================================================================================
  public void SetDefaultMap(String OptNum, TreeMap<String,String> DefaultMap) throws Exception {
    // Only the fields change here; call setInFields afterwards to show the loaded values in the
    // controls.
    _NetworkView=   Universal.MapValue(DefaultMap,OptNum,getClassName(),s_NetworkView,_NetworkView);
    _WeightLevel=   Universal.MapValue(DefaultMap,OptNum,getClassName(),s_WeightLevel,_WeightLevel);
  }
//===========================================================================================================================
  public void setInFields() throws Exception {
    // Setting the controls goes through the listeners from jbInit: a new spinner value rebuilds
    // Edges, and the combo selection is mapped back to _NetworkView before repainting.
    jComboBoxNetworkView.setSelectedIndex(_NetworkView);
    snmWeightLimit.setValue(new Double(_WeightLevel));
  }
//===========================================================================================================================
  public void setUpFields() throws Exception {
    // Copies control state into the fields; call it before writeBinData so the saved values match
    // what is on screen.
    _NetworkView=jComboBoxNetworkView.getSelectedIndex();
    _WeightLevel=((Double)snmWeightLimit.getValue()).doubleValue();
  }
//===========================================================================================================================
  public void writeBinData(ObjectOutputStream dos) throws Exception {
    // Written as an Integer then a Double; readBinData reads and casts in the same order, so the
    // two must stay in step.
    dos.writeObject(new Integer(_NetworkView));
    dos.writeObject(new Double(_WeightLevel));
  }
//===========================================================================================================================
  public void readBinData(ObjectInputStream dis) throws Exception {
    _NetworkView =((Integer) dis.readObject()).intValue();
    _WeightLevel =((Double)  dis.readObject()).doubleValue();
  }
//===========================================================================================================================
// Application-Specific Methods
//===========================================================================================================================
    private void setGeneLinks() {
        // A fresh array is built on every call; with Nodes 0 it is empty and Weights is never
        // read, otherwise Weights must hold at least Nodes*Nodes entries. Example: threshold 0.5
        // and weights {0.3, -0.7, 0.5, 0.9} give edges {false, true, false, true}, since 0.5 is
        // not above the threshold.
        Edges=new boolean[Nodes*Nodes];
        Arrays.fill(Edges,false);
        double length=((Double) snmWeightLimit.getValue()).doubleValue();
        for (int i=0;i<Nodes*Nodes;i++)
      Edges[i]=(Math.abs(Weights[i])>length)?true:false;
        repaint();
    }
//-------------------------------------------------------------------------------
    private void setNetworkView() {
        // Maps by item text rather than index; any other text leaves the view unchanged.
        if (((String) jComboBoxNetworkView.getSelectedItem()).equals("Table")) _NetworkView=_TableView; else
        if (((String) jComboBoxNetworkView.getSelectedItem()).equals("Graph")) _NetworkView=_GraphView;
  repaint();
    }
//===========================================================================================================================
    public void nullData() {
        // Both painters return early once Nodes is 0 and the click handler once CoorX is null;
        // SelectedNode is left as it was.
        Weights = null;
        Edges=null;
        CoorX=null;
        CoorY=null;
        Nodes=0;
        NodeNames=null;
        Colors=null;
        repaint();
    }
//===========================================================================================================================
    public void setNetwork(String[] _NodeNames,double[] _Weights,Color[] _Colors) {
        // Names and colors are kept by reference while weights are copied, so later edits to the
        // caller's weight array have no effect. Nodes comes from the name count, so _NodeNames
        // must not be null and _Weights must hold at least Nodes*Nodes values; _Colors may be null
        // for default coloring.
        NodeNames=_NodeNames;
        Nodes=NodeNames.length;
        Colors=_Colors;
        Weights=new double[_Weights.length];
        System.arraycopy(_Weights,0,Weights,0,_Weights.length);
        setGeneLinks();
    }
//===========================================================================================================================
    public void setSelectedNode(int node) {
        SelectedNode=node;
  repaint();
    }
//===========================================================================================================================
    public int getSelectedNode(){
        return SelectedNode;
    }
//===========================================================================================================================
    protected void NodeSelected() { // Overwrite
    }
//===========================================================================================================================
    class NetworkPanel extends JPanel {
        public NetworkPanel() {
            try {
                jbInit();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        private void jbInit() throws Exception {
      this.setBackground(Color.white);
          this.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                jPanelNetwork_mouseClicked(e);
            }
          });
        }

        /**
         * Any view value other than the two constants paints only the cleared background.
         */
        protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Graphics2D g2d=(Graphics2D)g;
            if (_NetworkView==_TableView) { PaintNetworkTable(g2d); } else
            if (_NetworkView==_GraphView) { PaintNetworkGraph(g2d); }
        }

    private void PaintNetworkGraph(Graphics2D g2d) {
      if ((Nodes==0)||(Edges==null)) return;
      Color SaveColor=g2d.getColor();
    //  Markup graph
      int x=0; int y=0;
      int Width=this.getWidth();
      int Height=this.getHeight();
      // Radius is 70% of half the smaller side, with the halving done in integer arithmetic: a
      // 400×301 panel gives 301/2=150 and d=105.
      double d=Math.min(Width,Height)/2*0.7;
      double MiddleX=x+Width/2;
      double MiddleY=y+Height/2;
        //Paint Nodes
            CoorX=new int[Nodes]; CoorY=new int[Nodes];
      for (int i=0;i<Nodes;i++) {
        // Node i sits at angle 2πi/Nodes measured from the right of center; screen y grows
        // downward, so with 4 nodes node 0 is right of center, node 1 below, node 2 left and node
        // 3 above.
        CoorX[i]=(int)(MiddleX+d*Math.cos((2*Math.PI*i)/Nodes));
        CoorY[i]=(int)(MiddleY+d*Math.sin((2*Math.PI*i)/Nodes));
        g2d.setColor(Color.black);
        String NodeName=(NodeNames!=null)?NodeNames[i]:String.valueOf(i);
        int CoorXName=CoorX[i];
        int CoorYName=CoorY[i]-5;
        // Label placement by quadrant: labels on the right start at the node, those on the left
        // are shifted left by 8 px per character after the first ("ABC" moves 16 px), lower-half
        // labels sit 13 px below the node and upper-half ones 5 px above it.
        if ((CoorX[i]>=MiddleX)&&(CoorY[i]>=MiddleY)) {
          CoorXName=CoorX[i];
          CoorYName=CoorY[i]+13;
        } else
        if ((CoorX[i]>=MiddleX)&&(CoorY[i]< MiddleY)) {
          CoorXName=CoorX[i];
          CoorYName=CoorY[i]-5;
        } else
        if ((CoorX[i]< MiddleX)&&(CoorY[i]>=MiddleY)) {
          CoorXName=CoorX[i]-(NodeName.length()-1)*8;
          CoorYName=CoorY[i]+13;
        } else
        if ((CoorX[i]< MiddleX)&&(CoorY[i]< MiddleY)) {
          CoorXName=CoorX[i]-(NodeName.length()-1)*8;
          CoorYName=CoorY[i]-5;
        }
        g2d.drawString(NodeName,CoorXName,CoorYName);
      }
    //  Paint Edges
      int j=0;
      // j walks the flattened matrix in step with (i,k), so j always equals i*Nodes+k.
      for (int i=0;i<Nodes;i++)
        for (int k=0;k<Nodes;k++,j++)
          if (Edges[j]==true) {
            if (Colors==null) { g2d.setColor(Color.black); }                                      else
            if (Colors[j]!=null) g2d.setColor(Colors[j]);
            // Self-links (i equal to k) are drawn as a small open circle on the node instead of a
            // line.
            if (i!=k) {
        int CoorXi=CoorX[i];
        int CoorYi=CoorY[i];
              int CoorXk=CoorX[k];
              int CoorYk=CoorY[k];
        // Each endpoint is nudged 2 px toward the center, and the filled dot marks the end at row
        // node i, so a link i→k and a link k→i put their dots at opposite ends.
        int CoorXiShift=(CoorXi>=MiddleX)?-2:+2;
        int CoorYiShift=(CoorYi>=MiddleY)?-2:+2;
        int CoorXkShift=(CoorXk>=MiddleX)?-2:+2;
        int CoorYkShift=(CoorYk>=MiddleY)?-2:+2;

        g2d.drawLine(CoorXi+CoorXiShift,CoorYi+CoorYiShift,
                     CoorXk+CoorXkShift,CoorYk+CoorYkShift
                     );
        g2d.fillOval(CoorXi+CoorXiShift-2,CoorYi+CoorYiShift-2,4,4);
            }           else
        g2d.drawOval(CoorX[i]-2,CoorY[i]-2,4,4);
          }
          //Paint Selection
    g2d.setColor(Color.green);
    // Green ring of radius 4 around the selected node; the range check keeps a stale index from
    // reading past CoorX.
    if (SelectedNode>=0&&SelectedNode<Nodes) g2d.drawOval(CoorX[SelectedNode]-4,CoorY[SelectedNode]-4,8,8);
    g2d.setColor(SaveColor);
    }
    //------------------------------------------------------------------------------------------------------------------------------------
    private void PaintNetworkTable(Graphics2D g2d) {
      if ((Nodes==0)||(Weights==null)) return;
      int MargXY=20;
      int LeftMarg=MargXY;
      int TopMarg=MargXY;
      // Width and height exclude one 20 px margin, and the pitch is that size divided by Nodes+1,
      // truncated for each step. Example: a 420 px wide panel with 3 nodes gives pitch 100 and
      // CoorX = 20, 120, 220, 320.
      int Width=this.getWidth()-MargXY;
      int Height=this.getHeight()-MargXY;
      Color SaveColor=g2d.getColor();
    //  Markup named points on axis
      CoorX=new int[Nodes+1];
      CoorX[0]=LeftMarg;
      double DividerX=(1.0*Width/(Nodes+1));
      for (int i=1;i<Nodes+1;i++) CoorX[i]=CoorX[i-1]+(int)DividerX;
      CoorY=new int[Nodes+1];
      CoorY[0]=TopMarg;
      double DividerY=(1.0*Height/(Nodes+1));
      for (int i=1;i<Nodes+1;i++) CoorY[i]=CoorY[i-1]+(int)DividerY;
      // Index 0 of each axis is the heading line: column labels run along the top at CoorY[0] and
      // row labels down the left at CoorX[0].
      for (int j=1;j<Nodes+1;j++) {
    String NodeName=(NodeNames!=null)?NodeNames[j-1]:String.valueOf(j-1);
        g2d.setColor(Color.black);
    g2d.fillOval(CoorX[j]-3,CoorY[0]-3,6,6);
    g2d.drawString(NodeName,CoorX[j]+6,CoorY[0]+4);
    g2d.setColor(Color.black);
    g2d.fillOval(CoorX[0]-3,CoorY[j]-3,6,6);
    g2d.drawString(NodeName,CoorX[0]-5,CoorY[j]-8);
      }
      g2d.setColor(Color.green);
  if (SelectedNode>=0&&SelectedNode<Nodes) {
    // The selected node is ringed in both the column heading and the row heading.
    g2d.drawOval(CoorX[SelectedNode+1]-4,CoorY[0]-4,8,8);
    g2d.drawOval(CoorX[0]-4,CoorY[SelectedNode+1]-4,8,8);
  }

    //  Markup weights
      int j=0;
      // Row i is the source node and column k the target; cell (i,k) is drawn at (CoorX[k],
      // CoorY[i]) from Weights[j], with j equal to (i-1)*Nodes+(k-1).
      for (int i=1;i<Nodes+1;i++)
                for (int k=1;k<Nodes+1;k++,j++) {
          double Weight=Weights[j];
          if (Colors==null) {
            // Without colors the weight is clamped to [-1,1] and shaded from white toward red when
            // positive and toward blue when negative: 0.25 gives RGB (1, 0.75, 0.75), -1 gives
            // pure blue and 0 gives white.
            if (Weight<-1) Weight=-1; if (Weight>1) Weight=1;
            if (Weight>0) {
              g2d.setColor(new Color(1.0f,(float)(1-Weight),(float)(1-Weight)));
            } else {
              g2d.setColor(new Color((float)(1+Weight),(float)(1+Weight),1.0f));
            }
            g2d.fillOval(CoorX[k]-3,CoorY[i]-3,6,6);
          } else
            if (Colors[j]!=null) {
              g2d.setColor(Colors[j]);
              g2d.fillOval(CoorX[k]-3,CoorY[i]-3,6,6);
            }
          g2d.setColor(Color.lightGray);
          // The printed value is the unclamped weight from the array; the table draws every cell
          // regardless of the threshold, unlike the graph, which only draws flagged edges.
          g2d.drawString(Universal.outDouble(Weights[(i-1)*Nodes+k-1],3),CoorX[k]+6,CoorY[i]+4);
        }

      g2d.setColor(SaveColor);
    }
 //===========================================================================================================================
    private void jPanelNetwork_mouseClicked(MouseEvent e) {
      // Relies on coordinates from the last paint; they are null before the first paint and after
      // nullData.
      if ((CoorX==null)||(CoorY==null))  return;
      double MinDistance=Double.MAX_VALUE;
      if (_NetworkView==_TableView) {
        int[] CoorXY=null;
        int CoorMouse;
        // In table view the click is matched on one axis only: if it lies nearer the left heading
        // column than the top heading row, the nearest row by y wins, otherwise the nearest column
        // by x. A click at (25, 300) is 5 px from x=20 and 280 px from y=20, so the row whose y is
        // closest to 300 is chosen.
        if (Math.abs(CoorX[0]-e.getX())<Math.abs(CoorY[0]-e.getY())) { CoorXY=CoorY;  CoorMouse=e.getY(); }
                                                                else { CoorXY=CoorX;  CoorMouse=e.getX(); }
        SelectedNode=-1;
        for (int i=1;i<Nodes+1;i++) {
          double distance=Math.abs(CoorXY[i]-CoorMouse);
          if (distance<MinDistance) { MinDistance=distance; SelectedNode=i-1;      }
        }
      } else
      if (_NetworkView==_GraphView) {
        // Graph view picks the node with the smallest squared distance; there is no distance
        // limit, so any click selects some node whenever Nodes is above 0.
        SelectedNode=-1;
        for (int i=0;i<Nodes;i++) {
          double distance=(CoorX[i]-e.getX())*(CoorX[i]-e.getX())+(CoorY[i]-e.getY())*(CoorY[i]-e.getY());
          if (distance<MinDistance) { MinDistance=distance; SelectedNode=i;                }
        }
      }
      // Subclass hook, called after SelectedNode is updated and before the repaint.
      NodeSelected();
      repaint();
        }
  }
}

/*
 * Network panel that forwards each node-selection event to the SimulatorNETI it was built with and
 * adds nothing else.
 */
package Model.NETI.Simulator;

import Algorithms.JPanelNetwork;

class SimulatorTablePanelNetwork extends JPanelNetwork
{
   SimulatorNETI adaptee;
   public String getClassName() {return this.getClass().getName();}

   public SimulatorTablePanelNetwork(SimulatorNETI e)
   { 
      adaptee=e;
   }
   
   protected void NodeSelected()
   {
      adaptee.NodeSelected();
   }
}

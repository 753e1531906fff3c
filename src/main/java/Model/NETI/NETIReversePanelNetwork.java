/*
 * Network panel that forwards node-selection events to its owning NETI_NETI.
 */
package Model.NETI;

import Algorithms.JPanelNetwork;

class NETIReversePanelNetwork extends JPanelNetwork {
  private NETI_NETI adaptee;

  public String  getClassName()         { return getClass().getName(); }
  
  public NETIReversePanelNetwork(NETI_NETI aAdaptee) {
    adaptee = aAdaptee;
  }

  protected void NodeSelected() {
    adaptee.NodeSelected();
  }
  
}

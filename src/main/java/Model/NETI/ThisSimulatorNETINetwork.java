/*
 * Simulator that owns its own data view and, after each run, loads the simulated table into the
 * owning NETI_NETI. It also marks the true links, generates random links and refreshes the owner's
 * controls.
 */
package Model.NETI;

import Data.DataTableAffy;

import Model.NETI.Simulator.SimulatorNETI;

import java.awt.BorderLayout;

class ThisSimulatorNETINetwork extends SimulatorNETI {
  private NETI_NETI adaptee;

  public String  getClassName()         { return getClass().getName(); }
  
  public ThisSimulatorNETINetwork(NETI_NETI aAdaptee) {
    // The data view gets this simulator, not the NETI_NETI, as its listener, and is stored in BD
    // for fromSimulator.
    jPanelData.add(BD = new ThisDataNETISim(this), BorderLayout.CENTER);
    adaptee = aAdaptee;
  }

  @Override
  public void FromSimulator() throws Exception {
    super.FromSimulator();
    fromSimulator();
  }

  public void ToSimulator() throws Exception {
    super.ToSimulator();
  }
    
  /**
   * Imports the data before setting the links. The flag is set before setControlEnabled so that
   * the controls reflect that the data came from the simulator.
   */
  public void fromSimulator() throws Exception {
    adaptee.Data.importData(((DataTableAffy)BD).getDataTable());
    adaptee.userLinks.setTrueUserLinks(adaptee.getSimulatedRates());  // True links
    adaptee.userLinks.generateRandomLinks(); // Random links
    adaptee.isFromSimulator = true;
    adaptee.setControlEnabled();
  }
}

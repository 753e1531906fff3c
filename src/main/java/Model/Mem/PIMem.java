/*
 * Configures the model chooser for this package by setting the inherited type list, path and model
 * prefix before the base initialisation runs.
 */
package Model.Mem;

import Model.PIBaseModel;

public class PIMem extends PIBaseModel {

  public String  getClassName()         { return getClass().getName(); }

  private static String[] s_MemTypes = new String[] { "Exponential", "Deconvolution" };
  private static String s_MemPath    = "Model" + "." + "Mem" + ".";
  private static String s_Mem        = "Mem";

  /**
   * The three inherited fields must be set before super.jbInit() reads them. Joined as path +
   * model + type, they spell Model.Mem.MemExponential.
   */
  protected void jbInit() throws Exception {
    s_Types = s_MemTypes;
    s_Path  = s_MemPath;
    s_Model = s_Mem;
    
    super.jbInit();
  }
 
}

/*
 * Points the base model panel at the outliers model, with one listed type, a package prefix and a
 * model name given as strings.
 */
package Model.Outliers;

import Model.PIBaseModel;

public class PIOutliers extends PIBaseModel 
{
   private static String[] s_OutliersTypes = new String[]{"Global"};
   private static String s_OutliersPath = "Model.Outliers.";
   private static String s_Outliers = "Outliers";
   
   public String getClassName() {return this.getClass().getName();}
   
   /**
    * The inherited values are assigned before super.jbInit() runs, so that call sees them.
    */
   protected void jbInit() throws Exception 
   {
      s_Types = s_OutliersTypes; 
      s_Path = s_OutliersPath;
      s_Model = s_Outliers;
      super.jbInit();
   }   
}

/*
 * Options of a DataTableAffy table: the SE given to values that have none, and the Pre-Process
 * steps (log2, polishing of columns and rows, deletion of nearly constant rows, merging of rows
 * closer than a Pearson distance).
 */
package Data;

import Algorithms.OptionsSet;

public class OptionsDataTableAffy extends OptionsSet
{
  public static int
            i_DefaultNoise      =1,
            i_Log2Transform     =2,
            i_CenterColumns     =3,
            i_NormalizeColumns  =4,
            i_CenterRows        =5,
            i_NormalizeRows     =6,
            i_MaxPolishIters    =7,
            i_DeleteConst       =8,
            i_MergeSimilar      =9;

  private Object[][] Opt={   { "Title","Value","Default","ToShowUp","Begin","End","Step" } ,
    { "Default SE"                 ,new Double(0.1),new Double(0.1),new Boolean(true),new Double(0),null,new Double(0.01) },
    { "Log2 Transform"             ,new Boolean(false),new Boolean(false),new Boolean(true),null,null,null },
    { "Center Columns"             ,new Boolean(false),new Boolean(false),new Boolean(true),null,null,null },
    { "Normalize Columns"          ,new Boolean(false),new Boolean(false),new Boolean(true),null,null,null },
    { "Center Rows"                ,new Boolean(false),new Boolean(false),new Boolean(true),null,null,null },
    { "Normalize Rows"             ,new Boolean(false),new Boolean(false),new Boolean(true),null,null,null },
    { "Polish Iterations"          ,new Integer(1),new Integer(1),new Boolean(true),new Integer(0),null,new Integer(1) },
    { "Delete Rows with Range <"   ,new Double(0),new Double(0),new Boolean(true),new Double(0),null,new Double(0.1) },
    { "Merge Rows with Distance <" ,new Double(0),new Double(0),new Boolean(true),new Double(0),new Double(2),new Double(0.01) }
        };

  public String getPageName() { return "Data Options";}

  public OptionsDataTableAffy()
  {
    Height=330;
    Options=Opt;
  }
}

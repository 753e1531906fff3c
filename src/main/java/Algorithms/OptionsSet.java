/*
 * Holds a table of named, typed options and converts between it and flat numeric arrays, default
 * maps and object streams. Row 0 holds column headings and each later row one option, read by
 * column through the i_Opt indices, and option number n lives in row n+1. Subclasses supply the
 * table by setting Options, which every method except the two name getters reads without a null
 * check.
 */
package Algorithms;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

public class OptionsSet {
  public int Height=500;

  /**
   * Column indices into each Options row.
   */
  public static int
		    i_OptTitle   		      =0,
        i_OptValue  		      =1,
        i_OptDefValue  		    =2,
        i_OptToShowUp  		    =3,
        i_OptEditorBegin      =4,
        i_OptEditorEnd  	    =5,
        i_OptEditorStep  	    =6;

  public Object[][] Options=null;


//===========================================================================================================================
// Common Methods
//---------------------------------------------------------------------------------------------------------------------------
  public String getClassName(){
    return getClass().getName();
  }
  public String getPageName(){
    return "";
  }
//===========================================================================================================================
  public void SetDefaultMap(String OptNum, TreeMap<String,String> DefaultMap) throws Exception {
    // Starts at row 1 to skip the headings; the current value's type picks the MapValue overload
    // and the result is wrapped in that same type, so an option keeps its type. Values of any
    // other type are left alone.
    for (int i=1;i<Options.length;i++) {
      if (Options[i][i_OptValue] instanceof Boolean)  Options[i][i_OptValue]=new Boolean(  Universal.MapValue(DefaultMap,OptNum,getClassName(),(String)Options[i][i_OptTitle],((Boolean)Options[i][i_OptValue]).booleanValue()) ); else
      if (Options[i][i_OptValue] instanceof Double)   Options[i][i_OptValue]=new Double(   Universal.MapValue(DefaultMap,OptNum,getClassName(),(String)Options[i][i_OptTitle],((Double) Options[i][i_OptValue]).doubleValue() ) ); else
      if (Options[i][i_OptValue] instanceof Integer)  Options[i][i_OptValue]=new Integer(  Universal.MapValue(DefaultMap,OptNum,getClassName(),(String)Options[i][i_OptTitle],((Integer)Options[i][i_OptValue]).intValue()    ) ); else
      if (Options[i][i_OptValue] instanceof String)   Options[i][i_OptValue]=new String(   Universal.MapValue(DefaultMap,OptNum,getClassName(),(String)Options[i][i_OptTitle],((String) Options[i][i_OptValue]) ) );
    }
  }
//---------------------------------------------------------------------------------------------------------------------------
  public void writeBinData(ObjectOutputStream dos) throws Exception {
    // Writes the whole table, headings and defaults included, as one object.
    dos.writeObject(Options);
  }
//---------------------------------------------------------------------------------------------------------------------------
  public void readBinData(ObjectInputStream dis) throws Exception {
    Object[][] o=(Object[][])dis.readObject();
    // Copies cell by cell over this table's own dimensions, so the stored table must be at least
    // as large; extra stored rows or columns are ignored and the cell objects are shared with the
    // deserialized table.
    for (int i=0;i<Options.length;i++)
      for (int j=0;j<Options[i].length;j++)
        Options[i][j]=o[i][j];
  }



//===========================================================================================================================
  public  static void copyOptions(OptionsSet opSource,OptionsSet opDest) {
    // Copies only the Value column of option rows; opDest needs at least as many rows as opSource
    // and receives the same objects.
    for (int i=0;i<opSource.Options.length-1;i++) {
      opDest.Options[i+1][i_OptValue]=opSource.Options[i+1][i_OptValue];
    }
  }
//===========================================================================================================================
  public float getOption(int OptNum) {
    float fopt=Float.NaN;;
    // Dispatches on the exact class name: Boolean becomes 1 or 0, Double narrows to float, Integer
    // converts to float, and any other type such as String yields NaN.
    String sclass=Options[OptNum+1][i_OptValue].getClass().getName();
    if (sclass.equals("java.lang.Boolean"))      fopt=((Boolean)Options[OptNum+1][i_OptValue]).booleanValue()?1.0f:0.0f;
    else if (sclass.equals("java.lang.Double"))  fopt=((Double) Options[OptNum+1][i_OptValue]).floatValue();
    else if (sclass.equals("java.lang.Integer")) fopt=((Integer)Options[OptNum+1][i_OptValue]).intValue();
    return fopt;
  }
//---------------------------------------------------------------------------------------------------------------------------
  public void setOption(int OptNum,float val) {
    String sclass=Options[OptNum+1][i_OptValue].getClass().getName();
    // Keeps the stored type: Boolean is true for any nonzero value, Integer truncates toward zero
    // (2.7 becomes 2), and a String value stays unchanged.
    if (sclass.equals("java.lang.Boolean"))      Options[OptNum+1][i_OptValue]=new Boolean(val!=0);
    else if (sclass.equals("java.lang.Double"))  Options[OptNum+1][i_OptValue]=new Double(val);
    else if (sclass.equals("java.lang.Integer")) Options[OptNum+1][i_OptValue]=new Integer((int)val);
  }
//---------------------------------------------------------------------------------------------------------------------------
  public float[] getOptionsFloat() {
    // The array has Options.length slots but there are only Options.length-1 options, so the last
    // slot stays 0; with 12 options, indices 0 to 11 hold values and index 12 is 0.
    float fopt[]=new float[Options.length];
    for (int i=0;i<Options.length-1;i++) {
      fopt[i]=getOption(i);
    }
    return fopt;
  }
//---------------------------------------------------------------------------------------------------------------------------
  public double[] getOptionsDouble() {
    // Values pass through getOption, so Double options arrive with float precision: 0.1 becomes
    // about 0.10000000149.
    double fopt[]=new double[Options.length];
    for (int i=0;i<Options.length-1;i++) {
      fopt[i]=getOption(i);
    }
    return fopt;
  }
}

/*
 * Static helpers shared by all programs: the settings map (section, class and key joined into one
 * key), file dialogs and file-name pieces, number output and index sorting.
 */
package Algorithms;

import java.awt.Component;
import java.awt.FileDialog;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class Universal
{
//------------------------------------------------------------------------------
//------  SETTINGS MAP: a missing key takes the default, which is put in the map
//------------------------------------------------------------------------------
   private static String getValue(TreeMap<String,String> map,String sSection,String sClass,String sKey,String sDefault)
   {
     String key=sSection+"|"+sClass+"|"+sKey;
     String value=map.get(key);
     if(value==null){value=sDefault;map.put(key,sDefault);}
     return(value);
   }
   public static String MapValue(TreeMap<String,String> map,String sSection,String sClass,String sKey,String Default)
   {  return(getValue(map,sSection,sClass,sKey,Default));}
   public static int MapValue(TreeMap<String,String> map,String sSection,String sClass,String sKey,int Default)
   {  try{return(Integer.parseInt(getValue(map,sSection,sClass,sKey,String.valueOf(Default))));}catch(NumberFormatException e){return(Default);}}
   public static double MapValue(TreeMap<String,String> map,String sSection,String sClass,String sKey,double Default)
   {  try{return(Double.parseDouble(getValue(map,sSection,sClass,sKey,String.valueOf(Default))));}catch(NumberFormatException e){return(Default);}}
   public static boolean MapValue(TreeMap<String,String> map,String sSection,String sClass,String sKey,boolean Default)
   {  return(Boolean.parseBoolean(getValue(map,sSection,sClass,sKey,String.valueOf(Default))));}

//------------------------------------------------------------------------------
//------  FILES
//------------------------------------------------------------------------------
   /**
    * Returns the lower-case extension of the file name without the dot, or null if it has none.
    */
   public static String getExtension(File f){return(getExtension(f.getName()));}
   public static String getExtension(String s)
   {
     int i=s.lastIndexOf('.');
     if(i>0 && i<s.length()-1)return(s.substring(i+1).toLowerCase());
     return(null);
   }
   /**
    * "D:\out\run1.dat" with "_res" and ".txt" gives "D:\out\run1_res.txt".
    */
   public static String addSuffixToFileName(String sFileName,String sSuffix,String sExtension)
   {
     String sName=sFileName;
     int iDot=sName.lastIndexOf('.');
     if(iDot>Math.max(sName.lastIndexOf('/'),sName.lastIndexOf('\\')))sName=sName.substring(0,iDot);
     return(sName+sSuffix+sExtension);
   }

   /**
    * Shows a file chooser (FileDialog.LOAD opens, otherwise saves) starting at sFileName; returns the
    * picked path or null when cancelled.
    */
   public static String selectFileName(Component parent,String sFileName,FileFilter FF,int LoadSave,boolean isAcceptAllFilter,boolean isFilesOnly)
   {
     JFileChooser fc=new JFileChooser();
     if(sFileName!=null && sFileName.length()>0)fc.setSelectedFile(new File(sFileName));
     if(FF!=null)fc.setFileFilter(FF);
     fc.setAcceptAllFileFilterUsed(isAcceptAllFilter || FF==null);
     fc.setFileSelectionMode(isFilesOnly ? JFileChooser.FILES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
     int res=(LoadSave==FileDialog.LOAD) ? fc.showOpenDialog(parent) : fc.showSaveDialog(parent);
     return(res==JFileChooser.APPROVE_OPTION ? fc.getSelectedFile().getPath() : null);
   }
   /**
    * Several files at once, for the batch runs; null when cancelled.
    */
   public static String[] selectFileNames(Component parent,String sTitle,String sDir,final java.io.FileFilter FF)
   {
     JFileChooser fc=new JFileChooser(sDir);
     fc.setDialogTitle(sTitle);
     fc.setMultiSelectionEnabled(true);
     if(FF!=null)fc.setFileFilter(new FileFilter()
       { public boolean accept(File f){return(f.isDirectory() || FF.accept(f));}
         public String getDescription(){return("Files");}});
     if(fc.showOpenDialog(parent)!=JFileChooser.APPROVE_OPTION)return(null);
     File[] files=fc.getSelectedFiles();
     String[] names=new String[files.length];
     for(int i=0;i<files.length;i++)names[i]=files[i].getPath();
     return(names);
   }

//------------------------------------------------------------------------------
//------  NUMBERS
//------------------------------------------------------------------------------
   /**
    * The value with at most nDigits fraction digits, a dot as the decimal sign and no grouping.
    */
   public static String outDouble(double value,int nDigits)
   {
     if(Double.isNaN(value) || Double.isInfinite(value))return(String.valueOf(value));
     DecimalFormat format=new DecimalFormat("0",DecimalFormatSymbols.getInstance(Locale.US));
     format.setMaximumFractionDigits(nDigits);
     return(format.format(value));
   }

   /**
    * Fills index with the positions of the first n values in ascending order of value.
    */
   public static void index_Array(final double[] values,int[] index,int n)
   {
     Integer[] I=new Integer[n];
     for(int i=0;i<n;i++)I[i]=i;
     Arrays.sort(I,new Comparator<Integer>(){public int compare(Integer a,Integer b){return(Double.compare(values[a],values[b]));}});
     for(int i=0;i<n;i++)index[i]=I[i];
   }
   public static void index_Array(float[] values,int[] index,int n)
   {
     double[] d=new double[n];
     for(int i=0;i<n;i++)d[i]=values[i];
     index_Array(d,index,n);
   }

   /**
    * Levels of a grouping vector in the order they first appear: row 0 holds, for level j, the first
    * position that has it (-1 past the last level); row 1 holds the level of each position.
    */
   public static double[][] getIndexLevels(double[] groups)
   {
     double[][] levels=new double[2][groups.length];
     Arrays.fill(levels[0],-1);
     int nLevels=0;
     for(int i=0;i<groups.length;i++)
     {
       int j=0;
       while(j<nLevels && groups[(int)levels[0][j]]!=groups[i])j++;
       if(j==nLevels)levels[0][nLevels++]=i;
       levels[1][i]=j;
     }
     return(levels);
   }
}

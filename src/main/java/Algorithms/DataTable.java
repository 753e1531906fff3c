/*
 * A table of named rows and columns as the tab-separated data files hold it: the first two lines
 * and the first two columns are headers. Cells (0,0), (0,1), (1,0) and (1,1) form the table header;
 * line 0 names the columns and line 1 gives each column a number (a time, say); column 0 names the
 * rows and column 1 gives each row a number. The data cells hold Double or String values. Masks of
 * rows and columns (true keeps, null keeps all) select parts of the table.
 */
package Algorithms;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Data must keep RowsNames.length rows of ColumnsNames.length cells each, and the index arrays
 * must match the name arrays in length, because the row count is read from Data and the column
 * count from ColumnsNames.
 */
public class DataTable
{
   /**
    * Rows 0 and 1 of the file's first two columns. ShrinkDataTable and ExtendDataTable copy this
    * array, so changing the header of one table leaves the other's header alone.
    */
   private Object[][] TableHeader={{"",""},{"",""}};
   private String[] ColumnsNames=new String[0];
   private double[] ColumnsIndexes=new double[0];
   private String[] RowsNames=new String[0];
   private double[] RowsIndexes=new double[0];
   private Object[][] Data=new Object[0][0];

   public DataTable(){}

   /**
    * An empty table of the given size, numbered from 0.
    */
   public static DataTable MakeDataTable(int nRows,int nColumns)
   {
     // Cells start as null. For example, nRows 3 gives the row names "0", "1" and "2" and the row
     // indexes 0, 1 and 2.
     DataTable dt=new DataTable();
     dt.Data=new Object[nRows][nColumns];
     dt.RowsNames=new String[nRows];dt.RowsIndexes=new double[nRows];
     dt.ColumnsNames=new String[nColumns];dt.ColumnsIndexes=new double[nColumns];
     for(int i=0;i<nRows;i++){dt.RowsNames[i]=String.valueOf(i);dt.RowsIndexes[i]=i;}
     for(int j=0;j<nColumns;j++){dt.ColumnsNames[j]=String.valueOf(j);dt.ColumnsIndexes[j]=j;}
     return(dt);
   }

   /**
    * The row count comes from Data and the column count from the names, so a table with no rows
    * still reports its columns.
    */
   public int getRowsCount(){return(Data.length);}
   public int getColumnsCount(){return(ColumnsNames.length);}

   public Object getTableHeader(int row,int col){return(TableHeader[row][col]);}
   public void setTableHeader(int row,int col,Object value){TableHeader[row][col]=value;}

   public String getColumnName(int col){return(ColumnsNames[col]);}
   public double getColumnIndex(int col){return(ColumnsIndexes[col]);}
   public String getRowName(int row){return(RowsNames[row]);}
   public double getRowIndex(int row){return(RowsIndexes[row]);}

   /**
    * A mask that is not null needs at least n entries, and entries past n are ignored. For
    * example, {true,false,true} with n=3 counts 2.
    */
   private static int count(boolean[] mask,int n)
   {
     if(mask==null)return(n);
     int c=0;for(int i=0;i<n;i++)if(mask[i])c++;
     return(c);
   }
   private static boolean keep(boolean[] mask,int i){return(mask==null || mask[i]);}

   public String[] getColumnsNames(boolean[] mask)
   {
     String[] s=new String[count(mask,getColumnsCount())];
     // j walks the table and k the result, so the kept names stay in table order.
     for(int j=0,k=0;j<getColumnsCount();j++)if(keep(mask,j))s[k++]=ColumnsNames[j];
     return(s);
   }
   public double[] getColumnsIndexes(boolean[] mask)
   {
     double[] d=new double[count(mask,getColumnsCount())];
     for(int j=0,k=0;j<getColumnsCount();j++)if(keep(mask,j))d[k++]=ColumnsIndexes[j];
     return(d);
   }
   public String[] getRowsNames(boolean[] mask)
   {
     String[] s=new String[count(mask,getRowsCount())];
     for(int i=0,k=0;i<getRowsCount();i++)if(keep(mask,i))s[k++]=RowsNames[i];
     return(s);
   }
   public double[] getRowsIndexes(boolean[] mask)
   {
     double[] d=new double[count(mask,getRowsCount())];
     for(int i=0,k=0;i<getRowsCount();i++)if(keep(mask,i))d[k++]=RowsIndexes[i];
     return(d);
   }
   /**
    * Names and numbers go, in order, to the columns that the mask keeps.
    */
   public void setColumnsHeaders(String[] names,double[] indexes,boolean[] mask)
   {
     // names and indexes need as many entries as the mask keeps. For example, the mask
     // {false,true,true} puts names[0] on column 1 and names[1] on column 2.
     for(int j=0,k=0;j<getColumnsCount();j++)
       if(keep(mask,j)){ColumnsNames[j]=names[k];ColumnsIndexes[j]=indexes[k];k++;}
   }

   public Object getData(int row,int col){return(Data[row][col]);}
   public void setData(int row,int col,Object value){Data[row][col]=value;}

   /**
    * A Double as it is, a String parsed, anything else (or an unreadable text) as NaN.
    */
   private static double toDouble(Object o)
   {
     // Any Number counts, so Integer cells work too. Double.parseDouble also accepts "NaN" and
     // "Infinity", and null gives NaN.
     if(o instanceof Number)return(((Number)o).doubleValue());
     if(o!=null)try{return(Double.parseDouble(o.toString().trim()));}catch(NumberFormatException e){}
     return(Double.NaN);
   }

   public double[][] getDataAsDoubleAsMatrix(boolean[] rowMask,boolean[] colMask)
   {
     // r and c advance only on kept rows and columns, so the result is packed with no gaps.
     double[][] d=new double[count(rowMask,getRowsCount())][count(colMask,getColumnsCount())];
     for(int i=0,r=0;i<getRowsCount();i++)if(keep(rowMask,i))
     {
       for(int j=0,c=0;j<getColumnsCount();j++)if(keep(colMask,j))d[r][c++]=toDouble(Data[i][j]);
       r++;
     }
     return(d);
   }
   public double[][] getDataAsDoubleAsMatrixTranspose(boolean[] rowMask,boolean[] colMask)
   {
     double[][] d=getDataAsDoubleAsMatrix(rowMask,colMask);
     // With no kept rows, d has no first row, so the kept column count comes from the mask. The
     // transpose then still has one empty row per kept column.
     double[][] t=new double[d.length>0 ? d[0].length : count(colMask,getColumnsCount())][d.length];
     for(int i=0;i<d.length;i++)for(int j=0;j<d[i].length;j++)t[j][i]=d[i][j];
     return(t);
   }
   public String[][] getDataAsStringAsMatrix(boolean[] rowMask,boolean[] colMask)
   {
     String[][] s=new String[count(rowMask,getRowsCount())][count(colMask,getColumnsCount())];
     for(int i=0,r=0;i<getRowsCount();i++)if(keep(rowMask,i))
     {
       for(int j=0,c=0;j<getColumnsCount();j++)if(keep(colMask,j))s[r][c++]=(Data[i][j]==null ? "" : Data[i][j].toString());
       r++;
     }
     return(s);
   }
   /**
    * The selected cells, row after row.
    */
   public double[] getDataAsDoubleAsVector(boolean[] rowMask,boolean[] colMask)
   {
     double[][] d=getDataAsDoubleAsMatrix(rowMask,colMask);
     int nc=count(colMask,getColumnsCount());
     // For example, 2 kept rows and 3 kept columns give 6 values, with row r at positions r*3 to
     // r*3+2.
     double[] v=new double[d.length*nc];
     for(int i=0;i<d.length;i++)System.arraycopy(d[i],0,v,i*nc,nc);
     return(v);
   }
   public void setDataAsDoubleAsMatrix(double[][] d,boolean[] rowMask,boolean[] colMask)
   {
     for(int i=0,r=0;i<getRowsCount();i++)if(keep(rowMask,i))
     {
       // d needs at least as many rows and columns as the masks keep. Every kept cell becomes a
       // Double, even one that held a String.
       for(int j=0,c=0;j<getColumnsCount();j++)if(keep(colMask,j))Data[i][j]=new Double(d[r][c++]);
       r++;
     }
   }
   public void setDataAsDoubleAsVector(double[] v,boolean[] rowMask,boolean[] colMask)
   {
     int nc=count(colMask,getColumnsCount());
     for(int i=0,r=0;i<getRowsCount();i++)if(keep(rowMask,i))
     {
       // v is read in the order that getDataAsDoubleAsVector writes it: row r and column c sit at
       // r*nc+c.
       for(int j=0,c=0;j<getColumnsCount();j++)if(keep(colMask,j))Data[i][j]=new Double(v[r*nc+c++]);
       r++;
     }
   }

   /**
    * A new table with the rows and columns that the masks keep; the cells are shared.
    */
   public DataTable ShrinkDataTable(boolean[] rowMask,boolean[] colMask)
   {
     DataTable dt=new DataTable();
     // The header array is new but its four objects are shared, as are the cells below.
     dt.TableHeader=new Object[][]{{TableHeader[0][0],TableHeader[0][1]},{TableHeader[1][0],TableHeader[1][1]}};
     dt.RowsNames=getRowsNames(rowMask);dt.RowsIndexes=getRowsIndexes(rowMask);
     dt.ColumnsNames=getColumnsNames(colMask);dt.ColumnsIndexes=getColumnsIndexes(colMask);
     dt.Data=new Object[dt.RowsNames.length][dt.ColumnsNames.length];
     for(int i=0,r=0;i<getRowsCount();i++)if(keep(rowMask,i))
     {
       for(int j=0,c=0;j<getColumnsCount();j++)if(keep(colMask,j))dt.Data[r][c++]=Data[i][j];
       r++;
     }
     return(dt);
   }
   /**
    * The reverse of ShrinkDataTable: the masks span the new table, and the old rows and columns go,
    * in order, to the positions marked true; the other positions are new and empty.
    */
   public DataTable ExtendDataTable(boolean[] rowMask,boolean[] colMask)
   {
     // Without a mask, the new table keeps the current size. With a mask, r and c index the old
     // rows and columns, so the number of true entries is taken to be the current row or column
     // count.
     int nr=(rowMask==null ? getRowsCount() : rowMask.length),nc=(colMask==null ? getColumnsCount() : colMask.length);
     // Positions not marked true keep MakeDataTable's name and index (their own position) and null
     // cells.
     DataTable dt=MakeDataTable(nr,nc);
     dt.TableHeader=new Object[][]{{TableHeader[0][0],TableHeader[0][1]},{TableHeader[1][0],TableHeader[1][1]}};
     for(int i=0,r=0;i<nr;i++)if(keep(rowMask,i))
     {
       dt.RowsNames[i]=RowsNames[r];dt.RowsIndexes[i]=RowsIndexes[r];
       for(int j=0,c=0;j<nc;j++)if(keep(colMask,j))dt.Data[i][j]=Data[r][c++];
       r++;
     }
     // The column headers are done outside the row loop, so they are set even when no row is kept.
     for(int j=0,c=0;j<nc;j++)if(keep(colMask,j)){dt.ColumnsNames[j]=ColumnsNames[c];dt.ColumnsIndexes[j]=ColumnsIndexes[c];c++;}
     return(dt);
   }

//------------------------------------------------------------------------------
//------  IO
//------------------------------------------------------------------------------
   /**
    * Reads a tab-separated text file in the layout above; numeric cells become Double.
    */
   public void importData(String fileName) throws Exception
   {
     ArrayList<String[]> lines=new ArrayList<String[]>();
     BufferedReader br=new BufferedReader(new FileReader(fileName));
     // Blank lines are skipped, so they never become rows. The limit -1 keeps empty trailing
     // fields, so trailing tabs stay as cells.
     try{String s;while((s=br.readLine())!=null)if(s.trim().length()>0)lines.add(s.split("\t",-1));}
     finally{br.close();}
     if(lines.size()<2)throw new Exception("No table headers in "+fileName);
     int nc=lines.get(0).length-2,nr=lines.size()-2;
     DataTable dt=MakeDataTable(nr,nc);
     for(int r=0;r<2;r++)for(int c=0;c<2;c++)dt.TableHeader[r][c]=cell(lines.get(r),c);
     for(int j=0;j<nc;j++)
     {
       dt.ColumnsNames[j]=cell(lines.get(0),j+2);
       double d=toDouble(cell(lines.get(1),j+2));
       // A number that cannot be read falls back to the position. For example, the third column
       // with the text "t" gets index 2.
       dt.ColumnsIndexes[j]=Double.isNaN(d) ? j : d;
     }
     for(int i=0;i<nr;i++)
     {
       String[] l=lines.get(i+2);
       dt.RowsNames[i]=cell(l,0);
       double d=toDouble(cell(l,1));
       dt.RowsIndexes[i]=Double.isNaN(d) ? i : d;
       for(int j=0;j<nc;j++)
       {
         String s=cell(l,j+2);
         double v=toDouble(s);
         // Readable numbers and the text "NaN" become Double, and other text stays a String. An
         // empty cell fails to parse, so it is kept as the String "".
         dt.Data[i][j]=(Double.isNaN(v) && !s.trim().equalsIgnoreCase("NaN")) ? s : new Double(v);
       }
     }
     // The new table is swapped in only after the whole file has been read, so an exception while
     // reading leaves this table as it was.
     TableHeader=dt.TableHeader;Data=dt.Data;
     RowsNames=dt.RowsNames;RowsIndexes=dt.RowsIndexes;ColumnsNames=dt.ColumnsNames;ColumnsIndexes=dt.ColumnsIndexes;
   }
   private static String cell(String[] line,int i){return(i<line.length ? line[i] : "");}

   public void exportData(String fileName) throws Exception
   {
     BufferedWriter bw=new BufferedWriter(new FileWriter(fileName));
     try
     {
       // String concatenation writes a null header cell as "null".
       StringBuilder s0=new StringBuilder(TableHeader[0][0]+"\t"+TableHeader[0][1]);
       StringBuilder s1=new StringBuilder(TableHeader[1][0]+"\t"+TableHeader[1][1]);
       // Indexes are written as Double text, so 2 appears as "2.0", and importData reads it back
       // as a number.
       for(int j=0;j<getColumnsCount();j++){s0.append("\t").append(ColumnsNames[j]);s1.append("\t").append(ColumnsIndexes[j]);}
       bw.write(s0+"\n"+s1+"\n");
       for(int i=0;i<getRowsCount();i++)
       {
         StringBuilder s=new StringBuilder(RowsNames[i]+"\t"+RowsIndexes[i]);
         // A null cell is written as an empty field, which importData reads back as the String ""
         // rather than null.
         for(int j=0;j<getColumnsCount();j++)s.append("\t").append(Data[i][j]==null ? "" : Data[i][j]);
         bw.write(s+"\n");
       }
     }
     finally{bw.close();}
   }

   public void exportData(ObjectOutputStream os) throws Exception
   {
     // importData(ObjectInputStream) reads these six objects in this same order, so the two
     // methods must change together.
     os.writeObject(TableHeader);
     os.writeObject(ColumnsNames);os.writeObject(ColumnsIndexes);
     os.writeObject(RowsNames);os.writeObject(RowsIndexes);
     os.writeObject(Data);
   }
   public void importData(ObjectInputStream is) throws Exception
   {
     // A stream written in another order fails here with a ClassCastException.
     TableHeader=(Object[][])is.readObject();
     ColumnsNames=(String[])is.readObject();ColumnsIndexes=(double[])is.readObject();
     RowsNames=(String[])is.readObject();RowsIndexes=(double[])is.readObject();
     Data=(Object[][])is.readObject();
   }
}

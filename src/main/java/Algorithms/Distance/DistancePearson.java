/*
 * Pearson distances, 1 - r, between the columns of a data matrix (rows are the variables): 0 for
 * columns that rise together, 2 for opposite ones. NaN values leave out their variable from the
 * pairs they are in.
 */
package Algorithms.Distance;

public class DistancePearson
{
   private double[][] Data=null;

   public void setData(double[][] data){Data=data;}

   /**
    * The symmetric matrix of the distances between all columns, or between those that the mask
    * keeps (null keeps all).
    */
   public double[][] MakeDistanceMatrix(boolean[] mask)
   {
     int n=(Data.length>0 ? Data[0].length : 0);
     int[] cols=new int[n];int m=0;
     for(int j=0;j<n;j++)if(mask==null || mask[j])cols[m++]=j;
     double[][] d=new double[m][m];
     for(int a=0;a<m;a++)
       for(int b=a+1;b<m;b++)
         d[a][b]=d[b][a]=getDistance(cols[a],cols[b]);
     return(d);
   }

   private double getDistance(int a,int b)
   {
     double sa=0,sb=0,saa=0,sbb=0,sab=0;int k=0;
     for(double[] row:Data)
     {
       double x=row[a],y=row[b];
       if(Double.isNaN(x) || Double.isNaN(y))continue;
       sa+=x;sb+=y;saa+=x*x;sbb+=y*y;sab+=x*y;k++;
     }
     double cov=sab-sa*sb/k,va=saa-sa*sa/k,vb=sbb-sb*sb/k;
     return(1-cov/Math.sqrt(va*vb));
   }
}

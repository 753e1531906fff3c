/*
 * Statistics of the replicates of a row under the normal model: mean, unbiased variance, its
 * degrees of freedom (replicates less one) and the replicate count. The variance is NaN where
 * fewer than two replicates are left.
 */
package Algorithms.Statistics;

public class StatisticsNormal extends Statistics
{
   public static final int _Mean=0;
   public static final int _Var=1;
   public static final int _Df=2;
   public static final int _Reps=3;

   public String getName(){return("Normal");}

   /** Weight of one replicate; every replicate counts the same here */
   protected double getWeight(double[] Pair){return(1.0d);}

   public double[][] getStatistics(double[][] Data,double[] Weights)
   {
      double Sw=0,Swx=0,n=0;
      for(int j=0;j<Data.length;j++) if(Weights[j]>=0){
         double w=getWeight(Data[j]);
         Sw+=w; Swx+=w*Data[j][0]; n++;
      }
      double[] Res={Double.NaN,Double.NaN,Math.max(n-1,0),n};
      if(n>0) Res[_Mean]=Swx/Sw;
      if(n>1){
         double Sq=0;
         for(int j=0;j<Data.length;j++) if(Weights[j]>=0) Sq+=getWeight(Data[j])*(Data[j][0]-Res[_Mean])*(Data[j][0]-Res[_Mean]);
         Res[_Var]=Sq*n/(Sw*(n-1));
      }
      return(new double[][]{Res});
   }
}

/*
 * The normal model with each replicate weighted by the inverse of its own variance (weight 1 where
 * that variance is 0).
 */
package Algorithms.Statistics;

public class StatisticsNormalWeighted extends StatisticsNormal
{
   public String getName(){return("Normal, weighted");}

   protected double getWeight(double[] Pair){return(Pair[1]==0 ? 1.0d : 1.0d/Pair[1]);}
}

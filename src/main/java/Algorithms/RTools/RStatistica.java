/*
 * Distribution functions with the arguments of the R language, handed on to commons-math3.
 */
package Algorithms.RTools;

import org.apache.commons.math3.distribution.FDistribution;

public class RStatistica
{
   /**
    * The F distribution function at x with df1 and df2 degrees of freedom: P[X<=x] when lowerTail,
    * else P[X>x]; the logarithm of it when logP.
    */
   public static double pf(double x,double df1,double df2,boolean lowerTail,boolean logP)
   {
      double p=(x<=0 ? 0 : new FDistribution(null,df1,df2).cumulativeProbability(x));
      if(!lowerTail) p=1-p;
      return(logP ? Math.log(p) : p);
   }
}

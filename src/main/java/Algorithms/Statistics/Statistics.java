/*
 * The statistics of one data row: getStatistics takes the row's values as {value, variance} pairs
 * with one weight per pair (a negative weight leaves the pair out) and returns rows of statistics
 * whose last row covers the whole line; the subclass names the columns.
 */
package Algorithms.Statistics;

public abstract class Statistics
{
   public abstract double[][] getStatistics(double[][] Data,double[] Weights);
   public abstract String getName();
   public String toString(){return(getName());}
}

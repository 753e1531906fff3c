/*
 * Simulates a network of nodes over a set of sample times. setStructure draws random interaction
 * rates, and setData and setInitials supply the node-major series buffer and its starting values.
 * NetworkKinetics then picks one of three right-hand-side forms and integrates that buffer in
 * place with the RungeKutt solver. getInitials reads each node's final value, so a result can seed
 * a further run. Calls must go setData, setStructure, setInitials, because setInitials needs both
 * the buffer and NumberNodes, which stays zero until setStructure.
 */
package Model.NETI.Simulator;

import Algorithms.Panels.BasePanel;

import java.util.Arrays;
import java.util.Random;

public class Kinetics extends BasePanel
{
   /**
    * Node-major series: the value of node i at time t sits at i*NumberTimes + t, so the array must
    * hold at least NumberNodes*NumberTimes values.
    */
   private double[] Decay      = null;
   private double[] Time       = null;
   private double[] Rates      = null;
   private double[] Background = null;
   
   private int NumberNodes = 0;
   private int NumberTimes = 0;

   public void setData(double[] theDecay, double[] theTime)
   {
      Decay = theDecay;
      Time = theTime;
      NumberTimes=theTime.length;
   }

   /**
    * Zeroes the whole series, then writes theI[i] into time 0 of each node; with NumberTimes 4,
    * node 2 starts at index 8.
    */
   public void setInitials(double[] theI)
   {
      Arrays.fill(Decay, 0); 
      for(int i=0, index=0; i<NumberNodes; i++, index+=NumberTimes)
      {
         Decay[index]=theI[i];
      }
   }
   
   /**
    * Copies each node's value at the last time into theI; with NumberTimes 4, node 0 reads index 3
    * and node 1 reads index 7.
    */
   public void getInitials(double[] theI)
   {
      for(int i=0, index=NumberTimes-1; i<NumberNodes; i++, index+=NumberTimes)
      {
         theI[i]=Decay[index];
      }
   }
   
   /**
    * Only the first n*n entries of theS are read. Each non-zero entry gets a uniform random rate
    * in [-theMaxI, theMaxI), and each zero entry keeps rate 0.
    */
   public void setStructure(double[] theS, int n, double theMaxI, Random rand)
   {
      Rates = new double[theS.length];
      NumberNodes = n;
      for(int i=0; i<n*n; i++)
      {
         if (theS[i]!=0)
         {
            Rates[i]=(2*rand.nextDouble()-1)*theMaxI;
         }
      }
      Background = new double[n];
      Arrays.fill(Background, 0);
   }
   
   public void NetworkKinetics(int Type)
   {
      RungeKutt KineticSolver = null;
      
      // Type 0 is linear, type 1 adds product terms for negative rates, and type 2 squares those
      // terms; any other Type leaves Decay untouched.
      if (Type==0) KineticSolver = new RungeKutt0(NumberNodes,NumberTimes);
      else
      if (Type==1) KineticSolver = new RungeKutt1(NumberNodes,NumberTimes); 
      else
      if (Type==2) KineticSolver = new RungeKutt2(NumberNodes,NumberTimes); 
      
      if (KineticSolver==null) return;

      // The solver gets its own row-major n-by-n copy of the rates, and the inner Fun methods read
      // it through the inherited Rates field.
      KineticSolver.Rates = new double[NumberNodes*NumberNodes];
      for(int i=0, index=0; i<NumberNodes; i++, index+=NumberNodes)
      {
         for(int j=0; j<NumberNodes; j++)
         {
            KineticSolver.Rates[index+j]=Rates[index+j];
         }
      }
      
      // Even slots hold the sample times, odd slots the midpoints between them
      KineticSolver.Times = new double[2*NumberTimes];
      for(int i=0, index=0; i<NumberTimes; i++, index+=2)
      {
         KineticSolver.Times[index]=Time[i];
      }
      // With times 0, 1, 3 the slots become 0, 0.5, 1, 2, 3, 0; the engine never reads the last
      // odd slot.
      for(int i=0; i<2*NumberTimes-2; i+=2)
      {
         KineticSolver.Times[i+1]=(KineticSolver.Times[i]+KineticSolver.Times[i+2])/2;
      }
      
      // Overwrites times 1 onward of every node in Decay; time 0 is kept.
      KineticSolver.RungeKuttEngine(Decay);
   }
   
   class RungeKutt2 extends RungeKutt
   {
      public RungeKutt2(int n,int m)
      {
         super(n,m);
      }
      
      /**
       * Same case split as RungeKutt1, but each term enters squared: a negative rate r from node j
       * adds r*(x_j*x_i)^2 and a positive one adds r*x_j^2.
       */
      protected double Fun(double[]x,int indNode,int indTime)
      {
         double Val = Background[indNode];
         
         for(int Ind2=0; Ind2<nNodes; Ind2++)
         {
            if (Ind2==indNode) Val+=x[indNode]*Rates[indNode*nNodes+indNode]; else
            {
               if (Rates[indNode*nNodes+Ind2]<0) Val+=Math.pow(Math.abs(x[Ind2]*x[indNode]),2)*Rates[indNode*nNodes+Ind2]; else
               if (Rates[indNode*nNodes+Ind2]>0) Val+=Math.pow(Math.abs(x[Ind2]),2)*Rates[indNode*nNodes+Ind2];
               if (Rates[Ind2*nNodes+indNode]<0) Val+=Math.pow(Math.abs(x[Ind2]*x[indNode]),2)*Rates[Ind2*nNodes+indNode];
            }
         }
         
         return Val;
      }
   }

   class RungeKutt1 extends RungeKutt
   {
      public RungeKutt1(int n,int m)
      {
         super(n,m);
      }
      
      /**
       * Derivative of node i is the background plus its self rate times x_i. For each other node
       * j, a negative R[i][j] adds R[i][j]*x_j*x_i and a positive one adds R[i][j]*x_j. A negative
       * R[j][i] also adds R[j][i]*x_j*x_i. indTime is ignored.
       */
      protected double Fun(double[]x,int indNode,int indTime)
      {
         double Val = Background[indNode];
         
         for(int Ind2=0; Ind2<nNodes; Ind2++)
         {
            if (Ind2==indNode) Val+=x[indNode]*Rates[indNode*nNodes+indNode]; else
            {
               if (Rates[indNode*nNodes+Ind2]<0) Val+=x[Ind2]*x[indNode]*Rates[indNode*nNodes+Ind2]; else
               if (Rates[indNode*nNodes+Ind2]>0) Val+=x[Ind2]*Rates[indNode*nNodes+Ind2];
               if (Rates[Ind2*nNodes+indNode]<0) Val+=x[Ind2]*x[indNode]*Rates[Ind2*nNodes+indNode];
            }
         }
         
         return Val;
      }
   }
   
   class RungeKutt0 extends RungeKutt
   {
      public RungeKutt0(int n,int m)
      {
         super(n,m);
      }
      
      /**
       * Background plus row i of the rate matrix dotted with x; with rates {1,-2}, x {3,1} and
       * zero background the result is 1.
       */
      protected double Fun(double[]x,int indNode,int indTime)
      {
         double Val = Background[indNode];
         
         for(int Ind2=0; Ind2<nNodes; Ind2++)
         {
            Val+=x[Ind2]*Rates[indNode*nNodes+Ind2];
         }
         
         return Val;
      }
   }
}

/*
 * Classic fourth-order Runge-Kutta integrator for coupled node series held node-major in one
 * array, each node with nTimes consecutive values. Callers set Rates and Times (even slots are
 * sample times, odd slots midpoints) and then call RungeKuttEngine. Subclasses override Fun to
 * give each node's derivative. The k1 to k4 and D buffers are reused on every step.
 */
package Model.NETI.Simulator;

public class RungeKutt
{
   protected int nNodes = 1;
   protected int nTimes = 1;
   
   private double[]k1 = null; 
   private double[]k2 = null;
   private double[]k3 = null;
   private double[]k4 = null;
   private double[]D = null;
   
   public double[] Rates = null;
   public double[] Times = null;
   
	public RungeKutt(int nN,int nT)
	{
		super();
      
      nNodes = nN;
      nTimes = nT;
      
      k1 = new double[nN]; 
      k2 = new double[nN];
      k3 = new double[nN];
      k4 = new double[nN];
      D  = new double[nN];
	}

   /**
    * Default time-dependent linear form: the rate of node Ind2 on node indNode at half-time slot
    * indTime sits at (Ind2*nNodes + indNode)*2*nTimes + indTime.
    */
   protected double Fun(double[]x,int indNode,int indTime)
         {
            double Val = 0;
            
            for(int Ind2=0; Ind2<nNodes; Ind2++)
            {
                  Val+=Rates[2*nTimes*nNodes*Ind2+2*nTimes*indNode+indTime]*x[Ind2];
            }
            
            return Val;
         }
   
   public void RungeKuttEngine(double[]X)
   {
      double h = 1;  //Шаг интегрирования
      
      int indHalfTime = 2;
      int indTime = 1;
      for (; indTime<nTimes; indTime++, indHalfTime+=2)
      {
         // Steps from slot 2(t-1) to slot 2t; with Times 0, 0.5, 1 the first step has h 1 and uses
         // slot 1 for the midpoint stages.
         h = (Times[indHalfTime]-Times[indHalfTime-2]);
         
         for(int i=0; i<nNodes; i++)
         {
            // D gathers the whole state at the previous time with stride nTimes, since Fun for
            // node i may read every node.
            for(int index=indTime-1, j=0; j<nNodes; index+=nTimes, j++)
            {
               D[j]=X[index];
            }
            k1[i] = h*Fun(D,i,indHalfTime-2);
         }
         
         // Each stage finishes for all nodes before the next begins, because D here needs k1 of
         // every node.
         for(int i=0; i<nNodes; i++)
         {
            for(int index=indTime-1, j=0; j<nNodes; index+=nTimes, j++)
            {
               D[j]=X[index]+0.5*k1[j];
            }
            k2[i] = h*Fun(D,i,indHalfTime-1);
         }

         for(int i=0; i<nNodes; i++)
         {
            for(int index=indTime-1, j=0; j<nNodes; index+=nTimes, j++)
            {
               D[j]=X[index]+0.5*k2[j];
            }
            k3[i] = h*Fun(D,i,indHalfTime-1);
         }
         
         for(int i=0; i<nNodes; i++)
         {
            for(int index=indTime-1, j=0; j<nNodes; index+=nTimes, j++)
            {
               D[j]=X[index]+k3[j];
            }
            k4[i] = h*Fun(D,i,indHalfTime);
         }
         
         for(int index=indTime, i=0; i<nNodes; index+=nTimes, i++)
         {
            // Builds time t from time t-1, so X must already hold time 0; for example, with nTimes
            // 3, node 1 goes from X[3] to X[4].
            X[index]=X[index-1] + (k1[i] + 2*k2[i] + 2*k3[i] + k4[i])/6;
         }
      }
   }
}

/*
 * Fits the time series of one node, index iCurrent at offset nCurrent in the shared arrays,
 * through one BaseLink per node, and searches over link structures. The constructor copies the
 * node's slice of measurements and errors and makes an initial fit. ImproveNode explores
 * candidates that vary the background trial, raise or lower link complexity and choose kernel
 * trials, recording each candidate in a Change. localRun fits every candidate, keeps the lowest
 * mean squared residual and copies its curves into BaseFS; the winning Change is then applied and
 * fitted again.
 */
package Model.NETI.Processor;

import java.util.Arrays;

public class BaseNode {
    private BaseFS baseFS = null;
    protected BaseLink[] Links = null;

    
    private int nCurrent;
    private int iCurrent;
    
    private double[] xNoisy = null;
    private double[] xError = null;
    private double[] xTheory = null;
    private double[] xResiduals = null;
    
    /**
     * One candidate: the background trial plus up to one lowered and two raised links, each with
     * its chosen kernel trial, where -1 marks an unused slot. The sizes match the deepest search
     * ImproveNode makes.
     */
    class Change {
    	int BackgroundTrial;
    	
    	int nDecr = 1;
    	int[] Decreased = new int[nDecr];
    	int[] TrialDecr = new int[nDecr];

    	int nIncr = 2;
    	int[] Increased = new int[nIncr];
    	int[] TrialIncr = new int[nIncr];

    	public void init() {
    		BackgroundTrial = -1;
    		initIncrease();
    		initDecrease();
    	}
    	public void initIncrease() {
        	Arrays.fill(Increased, -1);
        	Arrays.fill(TrialIncr, -1);
    	}
    	public void initDecrease() {
        	Arrays.fill(Decreased, -1);
        	Arrays.fill(TrialDecr, -1);
    	}
    	public void copy(Change c) {
    		BackgroundTrial = c.BackgroundTrial;

    		System.arraycopy(c.Decreased, 0, Decreased, 0, nDecr);
    		System.arraycopy(c.TrialDecr, 0, TrialDecr, 0, nDecr);
    		System.arraycopy(c.Increased, 0, Increased, 0, nIncr);
    		System.arraycopy(c.TrialIncr, 0, TrialIncr, 0, nIncr);
    	}
    }
    
    /**
     * n is the node's data offset, a multiple of TimeSteps, so n / TimeSteps gives its index. Link
     * k gets source offset k*TimeSteps, is flagged when k is this node, and is seeded from p[from
     * + k], or 0 when p is null.
     */
    public BaseNode(BaseFS bs, int n, double[] p, int from) {
    	baseFS = bs;
        nCurrent = n;
        iCurrent = n / baseFS.TimeSteps;

    	Links = new BaseLink[baseFS.NumberNodes];
        for (int k = 0, kn = 0; k < baseFS.NumberNodes; k++, kn += baseFS.TimeSteps) {
            Links[k] = new BaseLink(baseFS, baseFS.baseLink, k == iCurrent, kn, n, p == null ? 0 : p[from + k]);
        }

        xNoisy = new double[baseFS.TimeSteps];
        xError = new double[baseFS.TimeSteps];
        xTheory = new double[baseFS.TimeSteps];
        xResiduals = new double[baseFS.TimeSteps];
        
        System.arraycopy(baseFS.Noisy, n, xNoisy, 0, baseFS.TimeSteps);
        System.arraycopy(baseFS.Error, n, xError, 0, baseFS.TimeSteps);
        // In differential mode each error is scaled by sqrt(2), so 0.1 becomes about 0.1414.
        if (baseFS.baseLink.isDiffernetial())
        	for (int i = 0; i < xError.length; i++)
        		xError[i] *= Math.sqrt(2.); 
        
        // With -1, ImproveNode only fits the current structure for each background trial, which
        // fills this node's part of Theory and Residuals.
        ImproveNode(-1);
    }
    
    /**
     * Releases each link's data, then drops the links and this node's copies of its slice.
     */
    public void nullData() {
        if (Links != null) {
            for (int i = 0; i < baseFS.NumberNodes; i++) {
                if (Links[i] != null)
                    Links[i].nullData();
            }
            Links = null;
        }
        	
        xResiduals = null;
        xTheory = null;
        xError = null;
        xNoisy = null;
    }
    
	/**
	 * best is shared across background trials, so the winner is the lowest x2 over every trial and
	 * structure. With -1 the current structure is fitted as it is; with 0 only structures with one
	 * link raised are fitted; above 0 this adds structures with one link lowered and two raised.
	 */
	public boolean ImproveNode(int aStepFS) {
    	Change change = new Change();
    	Change bestChange = new Change();
    	
    	double best = Double.MAX_VALUE;
    	bestChange.init();

    	int n = Links[iCurrent].getBackNumberTrials();
    	for (int bt = 0; bt < n; bt++) {
    		change.init();
    		Links[iCurrent].setBackgroundTrial(bt);
    		change.BackgroundTrial = bt;
			
    		if (aStepFS > -1) {
    			change.initIncrease();
    			best = iStepFS(0, 0, 1, best, change, bestChange);
    			if (aStepFS > 0) {
    				change.initDecrease();
    				best = iStepBS(0, 0, 1, 2, best, change, bestChange);
    			}
    		} else {
    			best = localRun(best, change, bestChange);
    		}
    	}
		// best stays at MAX_VALUE when no localRun beat it, for example when no link could change
		// or every fit threw.
		if (best == Double.MAX_VALUE)
			return false; /* No models converge */
    	
		// write best coefficients
		Links[iCurrent].setBackgroundTrial(bestChange.BackgroundTrial);
		for (int k = 0; k < bestChange.nDecr; k++) {
			int i;
			if ((i = bestChange.Decreased[k]) > -1) {
				Links[i].changeComplexity(-1);
				Links[i].setKernelTrial(bestChange.TrialDecr[k]);
			}
		}
		for (int k = 0; k < bestChange.nIncr; k++) {
			int i;
			if ((i = bestChange.Increased[k]) > -1) {
				Links[i].changeComplexity(1);
				Links[i].setKernelTrial(bestChange.TrialIncr[k]);
			}
		}
    	
    	// true fit for the optimum
		try {baseFS.RunFit(this, baseFS.TimeSteps, xNoisy, xError, xTheory, xResiduals);} catch(Exception e) {}

		return true;
    }

	/**
	 * Recursively lowers nDec distinct links, in increasing node order from startnode, across all
	 * their kernel trials. Each combination is then either fitted (nFS 0) or extended by raising
	 * nFS links. Links whose changeComplexity fails are skipped, and each link is restored after
	 * its loop so later candidates start from the original structure.
	 */
	private double iStepBS(int startnode, int level, int nDec, int nFS, double prev, Change change, Change bestChange) {
		// Nothing is left to lower, so the search goes straight to raising nFS links.
		if (nDec == 0) {
			change.initIncrease();
			return iStepFS(0, 0, nFS, prev, change, bestChange);
		}
		int ker;
		double prevBest = prev;

		for (int node = startnode; node < baseFS.NumberNodes; node++) {
			ker = Links[node].getKernelTrial();
			if (Links[node].changeComplexity(-1)) {
				change.Decreased[level] = node;
				int n = Links[node].getKernelNumberTrials();
				for (int trial = 0; trial < n; trial++) {
					Links[node].setKernelTrial(trial);
					change.TrialDecr[level] = trial;
					if (level + 1 < nDec) {
						// more loops
						prevBest = iStepBS(node + 1, level + 1, nDec, nFS, prevBest, change, bestChange);
					} else {
						if (nFS == 0) {
							prevBest = localRun(prevBest, change, bestChange);
						} else {
							change.initIncrease();
							prevBest = iStepFS(0, 0, nFS, prevBest, change, bestChange);
						}
					}
				}
				Links[node].changeComplexity(1);
				Links[node].setKernelTrial(ker);
			}
		}

		return prevBest;
	}

	/**
	 * Same recursion for raising nInc links, with localRun at the last level. node restarts at 0
	 * on each call, so the raised links may include the one iStepBS just lowered.
	 */
	private double iStepFS(int startnode, int level, int nInc, double prev, Change change, Change bestChange) {
		if (nInc == 0) {
			return localRun(prev, change, bestChange);
		}
		int ker;
		double prevBest = prev;

		for (int node = startnode; node < baseFS.NumberNodes; node++) {
			ker = Links[node].getKernelTrial();
			if (Links[node].changeComplexity(1)) {
				change.Increased[level] = node;
				int n = Links[node].getKernelNumberTrials();
				for (int trial = 0; trial < n; trial++) {
					Links[node].setKernelTrial(trial);
					change.TrialIncr[level] = trial;
					// The next level starts at node + 1, so each set is tried once; with 3 nodes
					// and two levels the pairs are (0,1), (0,2) and (1,2).
					if (level + 1 < nInc) {
						// more loops
						prevBest = iStepFS(node + 1, level + 1, nInc, prevBest, change, bestChange);
					} else {
						// last loop
						prevBest = localRun(prevBest, change, bestChange);
					}
				}
				Links[node].changeComplexity(-1);
				Links[node].setKernelTrial(ker);
			}
		}
		return prevBest;
	}

	/**
	 * Fits the current structure and, if its mean squared residual beats prevBest, copies the
	 * theory and residuals into BaseFS at nCurrent and records change. A failed fit prints its
	 * trace and leaves prevBest unchanged.
	 */
	private double localRun(double prevBest, Change change, Change bestChange) {
		try {
			baseFS.RunFit(this, baseFS.TimeSteps, xNoisy, xError, xTheory, xResiduals);
			double x2 = getAim(xResiduals, 0, baseFS.TimeSteps, 0);
			if (x2 < prevBest) {
				prevBest = x2;
				// save resulting theory and residuals
				System.arraycopy(xTheory, 0, baseFS.Theory, nCurrent, baseFS.TimeSteps);
				System.arraycopy(xResiduals, 0, baseFS.Residuals, nCurrent, baseFS.TimeSteps);
				bestChange.copy(change);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return prevBest;
	}

	/**
	 * Called here with s = 0, so it gives the mean of the squared residuals.
	 */
	private double getAim(double[] x, int from, int to, double s) {
		double fitness = 0;
		for (int i = from; i < to; i++)
			fitness += x[i]*x[i];
		if (to - from <= s) return 0;
		return fitness/(to - from - s);
	}
	
    public int getNumberParameters() {
        int k = 0;
        for (int i = 0; i < baseFS.NumberNodes; i++) { 
            k += Links[i].getNumberParameters();
        }
        return k;
    }
    
    /**
     * Each link writes from index k and returns the next free index, so parameters are packed in
     * node order; setLinks reads them back in that order.
     */
    public void getParameters(double[] par, double[] low, double[] high, double[] step) {
        for (int i = 0, k = 0; i < baseFS.NumberNodes; i++) {
            k = Links[i].getParameters(par, low, high, step, k);
        }
    }

    public void setLinks(double[] par) {
        for (int i = 0, k = 0; i < baseFS.NumberNodes; i++) {
        	k = Links[i].setLinks(par, k);
        }
    }
    
    /**
     * Passes a running index through the links in node order, as getParameters does, with each
     * link receiving the index the previous one returned.
     */
    public void getTheory(double[] y, double[] p) {
        for (int i = 0, k = 0; k < baseFS.NumberNodes; k++) {
            i = Links[k].getTheory(y, p, i);
        }
    }
}

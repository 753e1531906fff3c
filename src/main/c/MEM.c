/*
 * MEM: the maximum-entropy reconstruction behind Algorithms.MemCppInterface (JNI library "MEM").
 *
 * The data y (N points, noise sigma from the weights) are described by theory = K f with a
 * non-negative distribution f of M values:
 *  _Exponential:   K[i][k] = exp(-rate_k * t_i), or 1 for the background rate -1;
 *                  yvector = t, y, weights, theory, residuals; rvector = M rates, then M amplitudes.
 *  _Deconvolution: K[i][k] = response[i-k] (k <= i);
 *                  yvector = response, y, weights, theory, residuals; rvector = M values, then M.
 * The starting values of f are the default model m. With f = C h, where C averages over
 * 2*Icfwid+1 neighbours (the intrinsic correlation function), the run minimises
 * Q = chi2/2 - alpha*S(h), S = sum(h - m - h*ln(h/m)), by Newton steps in the entropy metric kept
 * positive, and moves alpha so that chi2 reaches Aim*N within Tolerance (when the aim is below the
 * best fit the grid allows, alpha keeps falling and h tends to that fit). Each of the three stages
 * runs for its number of iterations; after an iteration that leaves Q minimised at the current
 * alpha, alpha changes by the stage's convergence rate, which halves at each reversal of direction;
 * a stage ends early when chi2 is within the tolerance and no value of h changes by more than
 * 10^-Criterion relatively.
 * Noise 1: the weights are the sigmas; Noise 2: they are statistical weights 1/sigma^2.
 * Entropy selects the entropy form in other builds; this library has the one form above.
 * InterCallBack(iteration) is called once per iteration; a non-zero answer ends the run.
 * Options: rate1, iter1, rate2, iter2, rate3, iter3, Aim, Tolerance, Icfwid, Criterion, Entropy,
 * Noise.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* Cholesky solution of H x = g (H is n x n, overwritten); returns 0 when H is not positive */
static int solve(double *H, double *g, double *x, int n)
{
  int i, j, k;
  for (j = 0; j < n; j++) {
    double s = H[j*n+j];
    for (k = 0; k < j; k++) s -= H[j*n+k]*H[j*n+k];
    if (!(s > 0)) return 0;
    H[j*n+j] = sqrt(s);
    for (i = j+1; i < n; i++) {
      double t = H[i*n+j];
      for (k = 0; k < j; k++) t -= H[i*n+k]*H[j*n+k];
      H[i*n+j] = t/H[j*n+j];
    }
  }
  for (i = 0; i < n; i++) {
    double t = g[i];
    for (k = 0; k < i; k++) t -= H[i*n+k]*x[k];
    x[i] = t/H[i*n+i];
  }
  for (i = n-1; i >= 0; i--) {
    double t = x[i];
    for (k = i+1; k < n; k++) t -= H[k*n+i]*x[k];
    x[i] = t/H[i*n+i];
  }
  return 1;
}

/* theory = A h, and chi2 over the weighted points */
static double chi2(const double *A, const double *h, const double *y, const double *W,
                   double *theory, int N, int M)
{
  double c = 0;
  int i, k;
  for (i = 0; i < N; i++) {
    double t = 0;
    for (k = 0; k < M; k++) t += A[i*M+k]*h[k];
    theory[i] = t;
    c += W[i]*(t-y[i])*(t-y[i]);
  }
  return c;
}

static double entropy(const double *h, const double *m, int M)
{
  double s = 0;
  int k;
  for (k = 0; k < M; k++) s += h[k] - m[k] - h[k]*log(h[k]/m[k]);
  return s;
}

JNIEXPORT void JNICALL Java_Algorithms_MemCppInterface_Run(JNIEnv *env, jobject obj,
    jint N, jdoubleArray yvector, jint M, jdoubleArray rvector, jint type, jdoubleArray options)
{
  jclass cls = (*env)->GetObjectClass(env, obj);
  jmethodID callBack = (*env)->GetMethodID(env, cls, "InterCallBack", "(I)I");
  double *Y = (*env)->GetDoubleArrayElements(env, yvector, NULL);
  double *R = (*env)->GetDoubleArrayElements(env, rvector, NULL);
  double *O = (*env)->GetDoubleArrayElements(env, options, NULL);
  double *x0 = Y, *y = Y+N, *w = Y+2*N, *theory = Y+3*N, *resid = Y+4*N;
  double *f = (type == 0 ? R+M : R);
  int width = (int)O[8], noise = (int)O[11], i, k, j, stage, iter = 0, stop = 0, solved, side = 0;
  double aim = O[6]*N, tol = O[7], crit = pow(10., -O[9]);
  double *K = calloc((size_t)N*M, sizeof(double)), *A = calloc((size_t)N*M, sizeof(double));
  double *C = calloc((size_t)M*M, sizeof(double)), *B = calloc((size_t)M*M, sizeof(double));
  double *H = calloc((size_t)M*M, sizeof(double)), *c = calloc(M, sizeof(double));
  double *W = calloc(N, sizeof(double)), *m = calloc(M, sizeof(double));
  double *h = calloc(M, sizeof(double)), *hn = calloc(M, sizeof(double));
  double *g = calloc(M, sizeof(double)), *d = calloc(M, sizeof(double));
  double mean = 0, alpha = 0, floor, q, x2, mu, trace = 0;

  for (i = 0; i < N; i++) {
    double s = (noise == 2 ? (w[i] > 0 ? 1/sqrt(w[i]) : 0) : w[i]);
    W[i] = (s > 0 ? 1/(s*s) : 0);
    for (k = 0; k < M; k++)
      K[i*M+k] = (type == 0 ? (R[k] == -1 ? 1 : exp(-R[k]*x0[i])) : (k <= i ? x0[i-k] : 0));
  }
  /* C averages h over the 2*width+1 neighbours that exist; A = K C */
  for (k = 0; k < M; k++) {
    int lo = (k-width < 0 ? 0 : k-width), hi = (k+width >= M ? M-1 : k+width);
    for (j = lo; j <= hi; j++) C[k*M+j] = 1.0/(hi-lo+1);
  }
  for (i = 0; i < N; i++)
    for (k = 0; k < M; k++) {
      double s = 0;
      for (j = 0; j < M; j++) s += K[i*M+j]*C[j*M+k];
      A[i*M+k] = s;
    }
  for (k = 0; k < M; k++) mean += (f[k] > 0 ? f[k] : 0)/M;
  if (!(mean > 0)) mean = 1;
  floor = mean*1e-30;
  for (k = 0; k < M; k++) h[k] = m[k] = (f[k] > 0 ? f[k] : mean*1e-6);
  for (k = 0; k < M; k++) {
    for (j = 0; j < M; j++) {
      double s = 0;
      for (i = 0; i < N; i++) s += A[i*M+k]*W[i]*A[i*M+j];
      B[k*M+j] = s;
    }
    for (i = 0; i < N; i++) c[k] += A[i*M+k]*W[i]*y[i];
    alpha += 10*B[k*M+k]*m[k]/M;
  }
  if (!(alpha > 0)) alpha = 1;

  x2 = chi2(A, h, y, W, theory, N, M);
  for (stage = 0; stage < 3 && !stop; stage++) {
    double rate = O[2*stage], change = 1;
    int n;
    for (n = 0; n < (int)O[2*stage+1] && !stop; n++) {
      /* one Newton step on Q = chi2/2 - alpha*S at the current alpha, in the entropy metric
         D = diag(sqrt(h)): (D B D + (alpha+mu) I) u = D g, d = D u, with mu = 0 or, while the solve
         fails, a ridge grown tenfold (no step after 40 failures); a shrinking value moves as
         h*exp(-lambda*d/h), so h stays positive */
      for (k = 0; k < M; k++) {
        g[k] = -c[k] + alpha*log(h[k]/m[k]);
        for (j = 0; j < M; j++) g[k] += B[k*M+j]*h[j];
      }
      for (mu = 0, i = 0; i < 40; i++, mu = (mu > 0 ? 10*mu : 1e-15*alpha + 1e-12*trace/M)) {
        for (trace = 0, k = 0; k < M; k++) {
          for (j = 0; j < M; j++) H[k*M+j] = sqrt(h[k]*h[j])*B[k*M+j];
          trace += H[k*M+k];
          H[k*M+k] += alpha + mu;
          hn[k] = sqrt(h[k])*g[k];
        }
        if (solve(H, hn, d, M)) break;
      }
      if (i == 40) memset(d, 0, M*sizeof(double));
      {
        double lambda = 1, q0 = x2/2 - alpha*entropy(h, m, M), dec = 0;
        for (k = 0; k < M; k++) dec += g[k]*(d[k] *= sqrt(h[k]));
        for (j = 0; j < 30; j++, lambda /= 2) {
          for (k = 0; k < M; k++)
            hn[k] = fmax(d[k] > 0 ? h[k]*exp(-lambda*d[k]/h[k]) : h[k]-lambda*d[k], floor);
          q = chi2(A, hn, y, W, theory, N, M)/2 - alpha*entropy(hn, m, M);
          if (q <= q0) break;
        }
        if (j < 30) {
          for (change = 0, k = 0; k < M; k++) {
            change = fmax(change, fabs(hn[k]-h[k])/h[k]);
            h[k] = hn[k];
          }
        }
        else change = 0;
        /* Q counts as minimised at this alpha when the Newton decrement g.d is below 0.1 (Q within
           about 0.05 of its minimum) or when no step lowers it */
        solved = (j == 30 || dec < 0.1);
      }
      x2 = chi2(A, h, y, W, theory, N, M);
      /* once the step has solved it, alpha falls while the fit is worse than the aim and rises
         while it is better; each reversal halves the rate */
      k = (x2 > aim*(1+tol)) - (x2 < aim*(1-tol));
      if (k && solved) {
        if (k == -side) rate /= 2;
        alpha *= (k > 0 ? 1-rate : 1/(1-rate));
        side = k;
      }
      else if (!k && change < crit) n = (int)O[2*stage+1];
      stop = (*env)->CallIntMethod(env, obj, callBack, ++iter) != 0
          || (*env)->ExceptionCheck(env);
    }
  }

  for (k = 0; k < M; k++) {
    double s = 0;
    for (j = 0; j < M; j++) s += C[k*M+j]*h[j];
    f[k] = s;
  }
  x2 = chi2(A, h, y, W, theory, N, M);
  for (i = 0; i < N; i++) resid[i] = (y[i]-theory[i])*sqrt(W[i]);

  free(K); free(A); free(C); free(B); free(H); free(c); free(W); free(m); free(h); free(hn);
  free(g); free(d);
  (*env)->ReleaseDoubleArrayElements(env, options, O, JNI_ABORT);
  (*env)->ReleaseDoubleArrayElements(env, rvector, R, 0);
  (*env)->ReleaseDoubleArrayElements(env, yvector, Y, 0);
}

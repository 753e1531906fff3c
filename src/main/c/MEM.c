/*
 * MEM: native maximum-entropy library behind Algorithms.MemCppInterface
 * (System.loadLibrary("MEM"), native Run(insize, yvector, outsize, rvector, mode, options)).
 *
 * Finds the non-negative distribution f that maximises Q = alpha*S - chi2/2, where
 *   S    = sum_k (f_k - m_k - f_k ln(f_k/m_k))   (m = default model = starting values),
 *   chi2 = sum_i ((d_i - (A f)_i) / sigma_i)^2,
 * with alpha chosen so that chi2 comes to Aim*N (within Tolerance*Aim*N). Each iteration takes a
 * Newton step in the entropy metric (steps scaled by sqrt(f)); alpha is set by bisection so that
 * the (exact, the model being linear) predicted chi2 hits the aim, and a Levenberg-type shift
 * keeps the step inside the distance limit |dy|^2 <= rate*sum(f), "rate" being the stage's
 * convergence rate. Positivity: a decrease is applied multiplicatively, f*exp(df/f).
 *
 * Packing (as in Model.Mem.MemExponential / MemDeconvolution):
 *   yvector: five blocks of N = insize points; blocks 3 and 4 receive theory and residuals
 *            (residuals are normalised, (data - theory)/sigma).
 *   mode 0 (exponential): blocks 0..2 = time, data, sigma. rvector: M = outsize rates (a rate of
 *            -1 is the constant background), then M starting amplitudes, replaced by the result.
 *            Model: sum_k f_k exp(-rate_k t).
 *   mode 1 (deconvolution): blocks 0..2 = input signal (kernel) s, measured output d, sigma.
 *            rvector: M = outsize starting values, replaced by the result (rest untouched).
 *            Model: theory_i = sum_{j<=i} s_{i-j} f_j (causal discrete convolution).
 * If insize/outsize are given as the total block lengths (5N, 2M) that is detected and accepted.
 * Options (MemCppInterface rows): rate1, iter1, rate2, iter2, rate3, iter3, Aim, Tolerance,
 * Icfwid (Gaussian intrinsic correlation width in grid cells, 0 = none), Criterion, Entropy,
 * Noise (the last three are accepted and ignored). InterCallBack(iteration) is called each
 * iteration; a non-zero return ends the run with the current result.
 *
 * Plain C99, libc and libm only.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

enum { O_RATE1, O_ITER1, O_RATE2, O_ITER2, O_RATE3, O_ITER3, O_AIM, O_TOL, O_ICFWID, O_COUNT };
static const double opt_defaults[O_COUNT] = { 0.5, 50, 0.3, 200, 0.2, 500, 1.0, 0.1, 0 };

#define MAX_HALVINGS 30  /* line-search halvings of one Newton step */
#define MIN_LOG_STEP -25.0 /* a cell shrinks at most by exp(-25) per step */
#define LIN_LIMIT 0.9     /* steps follow Newton down to h*(1-LIN_LIMIT), exponentially below */

typedef struct {
  int n, m;
  double *a;            /* n x m response (row-major), ICF already applied */
  double *d, *w;        /* data and 1/sigma^2 (0 = point ignored) */
  double *h, *mdl;      /* hidden distribution and default model */
  double *gram;         /* A^T W A, m x m */
  double *t, *sq, *bc, *bs, *B, *L, *y, *rhs, *hold;   /* scratch */
  double chi2, ent;     /* chi2 and entropy S at h */
} Mem;

/* Solves (B + s I) x = r by Cholesky; returns 0 if not positive definite. */
static int chol_solve(const double *B, int m, double s, const double *r, double *x, double *L)
{
  int i, j, k;
  for (i = 0; i < m; i++)
    for (j = 0; j <= i; j++) {
      double sum = B[i * m + j] + (i == j ? s : 0);
      for (k = 0; k < j; k++) sum -= L[i * m + k] * L[j * m + k];
      if (i == j) {
        if (!(sum > 0)) return 0;
        L[i * m + i] = sqrt(sum);
      } else L[i * m + j] = sum / L[j * m + j];
    }
  for (i = 0; i < m; i++) {
    double sum = r[i];
    for (k = 0; k < i; k++) sum -= L[i * m + k] * x[k];
    x[i] = sum / L[i * m + i];
  }
  for (i = m - 1; i >= 0; i--) {
    double sum = x[i];
    for (k = i + 1; k < m; k++) sum -= L[k * m + i] * x[k];
    x[i] = sum / L[i * m + i];
  }
  return 1;
}

/* Theory t = A h, chi2, S, and the metric gradients bc = sqrt(h) grad(chi2/2), bs = sqrt(h) grad S. */
static void evaluate(Mem *s)
{
  int i, k, n = s->n, m = s->m;
  s->chi2 = 0; s->ent = 0;
  for (k = 0; k < m; k++) s->bc[k] = 0;
  for (i = 0; i < n; i++) {
    const double *row = s->a + (size_t)i * m;
    double ti = 0, r;
    for (k = 0; k < m; k++) ti += row[k] * s->h[k];
    s->t[i] = ti;
    r = (ti - s->d[i]) * s->w[i];
    s->chi2 += r * (ti - s->d[i]);
    if (r != 0) for (k = 0; k < m; k++) s->bc[k] += row[k] * r;
  }
  for (k = 0; k < m; k++) {
    double lr = log(s->h[k] / s->mdl[k]);
    s->sq[k] = sqrt(s->h[k]);
    s->bc[k] *= s->sq[k];
    s->bs[k] = -s->sq[k] * lr;
    s->ent += s->h[k] - s->mdl[k] - s->h[k] * lr;
  }
}

/* One damped Newton step on Q = chi2/2 - alpha*S at fixed alpha, from an evaluated state.
   The step is limited to |y|^2 <= rate*sum(h) in the metric and halved until Q does not rise.
   Returns the Newton decrement (0 when no step could be taken). */
static double newton(Mem *s, double alpha, double rate)
{
  int j, k, m = s->m;
  double dec = 0, len = 0, lim = 0, q0 = 0.5 * s->chi2 - alpha * s->ent, f = 1, shift = alpha;
  for (j = 0; j < m; j++) {
    for (k = 0; k < m; k++) s->B[j * m + k] = s->sq[j] * s->gram[j * m + k] * s->sq[k];
    s->rhs[j] = -(s->bc[j] - alpha * s->bs[j]);
  }
  while (!chol_solve(s->B, m, shift, s->rhs, s->y, s->L))
    if (!((shift = shift * 10 + 1e-300) < 1e300)) return 0;
  for (k = 0; k < m; k++) {
    dec += s->rhs[k] * s->y[k]; len += s->y[k] * s->y[k]; lim += s->h[k];
    s->hold[k] = s->h[k];
  }
  lim *= (rate > 1e-3 ? rate : 1e-3);
  if (len > lim) f = sqrt(lim / len);
  for (j = 0; j < MAX_HALVINGS; j++, f *= 0.5) {
    for (k = 0; k < m; k++) {
      double x = f * s->y[k] / sqrt(s->hold[k]);  /* relative change dh/h */
      if (x < -LIN_LIMIT) {          /* C1 exponential tail keeps the cell positive */
        x = (x + LIN_LIMIT) / (1 - LIN_LIMIT);
        x = (1 - LIN_LIMIT) * exp(x > MIN_LOG_STEP ? x : MIN_LOG_STEP) - 1;
      }
      s->h[k] = s->hold[k] * (1 + x);
      if (!(s->h[k] > 1e-300)) s->h[k] = 1e-300;
    }
    evaluate(s);
    if (0.5 * s->chi2 - alpha * s->ent <= q0 + 1e-12 * fabs(q0)) return dec;
  }
  memcpy(s->h, s->hold, m * sizeof(double));
  evaluate(s);
  return 0;
}

/* Search for alpha, in log alpha: steps of a decade until chi2 = aim is bracketed, then
   false position clamped to the inner 80% of the bracket. */
typedef struct { double la, la0, lo, hi, clo, chi; int has_lo, has_hi; } Alpha;

/* Called when the Newton loop has converged at alpha; returns 1 when the run is finished. */
static int next_alpha(Alpha *a, double chi2, double aim, double tol)
{
  if (fabs(chi2 - aim) <= tol * aim) return 1;
  if (chi2 > aim) { a->hi = a->la; a->chi = chi2; a->has_hi = 1; }
  else { a->lo = a->la; a->clo = chi2; a->has_lo = 1; }
  if (a->has_lo && a->has_hi) {
    double t = (aim - a->clo) / (a->chi - a->clo);
    if (a->hi - a->lo < 1e-6) return 1;
    a->la = a->lo + (t < 0.1 ? 0.1 : (t > 0.9 ? 0.9 : t)) * (a->hi - a->lo);
  } else a->la += (chi2 > aim ? -1 : 1) * log(10.0);
  return fabs(a->la - a->la0) > 100;    /* aim out of reach */
}

/* Finds InterCallBack(int) on the object's class or the nearest superclass declaring it. */
static jmethodID find_callback(JNIEnv *env, jobject obj)
{
  jclass cls = (*env)->GetObjectClass(env, obj);
  while (cls != NULL) {
    jmethodID mid = (*env)->GetMethodID(env, cls, "InterCallBack", "(I)I");
    if (mid != NULL) return mid;
    (*env)->ExceptionClear(env);
    cls = (*env)->GetSuperclass(env, cls);
  }
  return NULL;
}

JNIEXPORT void JNICALL Java_Algorithms_MemCppInterface_Run(JNIEnv *env, jobject obj,
    jint insize, jdoubleArray jy, jint outsize, jdoubleArray jr, jint mode, jdoubleArray jopt)
{
  double opt[O_COUNT], *y, *r, *start, *icf = NULL, *a0, *kern, *dat, aim, sum, eps;
  int n = insize, m = outsize, neff = 0, i, j, k, stage, total = 0, stop = 0, done = 0;
  jsize ylen, rlen, olen;
  jmethodID cb;
  Mem s;
  Alpha al;

  if (jy == NULL || jr == NULL) return;
  ylen = (*env)->GetArrayLength(env, jy);
  rlen = (*env)->GetArrayLength(env, jr);
  olen = jopt ? (*env)->GetArrayLength(env, jopt) : 0;
  if ((long)n * 5 > ylen) n = ylen / 5;
  if ((long)m * 2 > rlen) m = rlen / 2;
  if (n <= 0 || m <= 0 || (mode != 0 && mode != 1)) return;
  memcpy(opt, opt_defaults, sizeof opt);
  if (olen > 0) {
    double *o = (*env)->GetDoubleArrayElements(env, jopt, NULL);
    if (o == NULL) return;
    for (i = 0; i < O_COUNT && i < olen; i++) opt[i] = o[i];
    (*env)->ReleaseDoubleArrayElements(env, jopt, o, JNI_ABORT);
  }
  cb = find_callback(env, obj);

  memset(&s, 0, sizeof s);
  s.n = n; s.m = m;
  a0 = calloc((size_t)n * m, sizeof(double));
  s.a = calloc((size_t)n * m, sizeof(double));
  s.gram = calloc((size_t)m * m, sizeof(double));
  s.B = calloc((size_t)m * m, sizeof(double));
  s.L = calloc((size_t)m * m, sizeof(double));
  s.d = calloc(n, sizeof(double)); s.w = calloc(n, sizeof(double)); s.t = calloc(n, sizeof(double));
  s.h = calloc(m, sizeof(double)); s.mdl = calloc(m, sizeof(double)); s.sq = calloc(m, sizeof(double));
  s.bc = calloc(m, sizeof(double)); s.bs = calloc(m, sizeof(double));
  s.y = calloc(m, sizeof(double)); s.rhs = calloc(m, sizeof(double)); s.hold = calloc(m, sizeof(double));
  y = (*env)->GetDoubleArrayElements(env, jy, NULL);
  r = (*env)->GetDoubleArrayElements(env, jr, NULL);
  if (!a0 || !s.a || !s.gram || !s.B || !s.L || !s.d || !s.w || !s.t || !s.h || !s.mdl || !s.sq
      || !s.bc || !s.bs || !s.y || !s.rhs || !s.hold || !y || !r) goto cleanup;
  start = (mode == 0) ? r + m : r;

  /* Deconvolution: of blocks 0 and 1, the kernel is the one whose centroid comes first (the
     measured block is the kernel shifted by a non-negative causal distribution); ties: block 0. */
  kern = y; dat = y + n;
  if (mode == 1) {
    double c[2] = { 0, 0 }, wsum[2] = { 0, 0 };
    for (j = 0; j < 2; j++)
      for (i = 0; i < n; i++)
        if (isfinite(y[j * n + i])) { c[j] += i * fabs(y[j * n + i]); wsum[j] += fabs(y[j * n + i]); }
    if (wsum[0] > 0 && wsum[1] > 0 && c[0] / wsum[0] > c[1] / wsum[1]) { kern = y + n; dat = y; }
  }

  /* Data, weights (block 2 is sigma) and response matrix. */
  for (i = 0; i < n; i++) {
    double sg = y[2 * n + i];
    s.d[i] = dat[i];
    s.w[i] = (sg > 0 && isfinite(sg) && isfinite(s.d[i])) ? 1 / (sg * sg) : 0;
    if (!isfinite(s.d[i])) s.d[i] = 0;
    if (s.w[i] > 0) neff++;
  }
  if (neff == 0) for (i = 0; i < n; i++) if (isfinite(dat[i])) { s.w[i] = 1; neff++; }
  for (i = 0; i < n; i++)
    for (k = 0; k < m; k++) {
      double v;
      if (mode == 0) {
        double e = -r[k] * y[i];
        v = (r[k] == -1.0) ? 1.0 : exp(e < 700 ? e : 700);
      } else v = (k <= i) ? kern[i - k] : 0;
      a0[(size_t)i * m + k] = isfinite(v) ? v : 0;
    }

  /* Intrinsic correlation: f = C h, C a column-normalised Gaussian over the regular cells. */
  if (opt[O_ICFWID] >= 1 && (icf = calloc((size_t)m * m, sizeof(double))) != NULL) {
    double wd = opt[O_ICFWID];
    for (k = 0; k < m; k++) {
      int bk = (mode == 0 && r[k] == -1.0);
      sum = 0;
      for (j = 0; j < m; j++) {
        int bj = (mode == 0 && r[j] == -1.0);
        double v = (bj || bk) ? (j == k) : exp(-0.5 * (j - k) * (j - k) / (wd * wd));
        icf[j * m + k] = v; sum += v;
      }
      for (j = 0; j < m; j++) icf[j * m + k] /= sum;
    }
    for (i = 0; i < n; i++)
      for (k = 0; k < m; k++) {
        double v = 0;
        for (j = 0; j < m; j++) v += a0[(size_t)i * m + j] * icf[j * m + k];
        s.a[(size_t)i * m + k] = v;
      }
  } else memcpy(s.a, a0, (size_t)n * m * sizeof(double));
  for (j = 0; j < m; j++)
    for (k = 0; k <= j; k++) {
      double v = 0;
      for (i = 0; i < n; i++) v += s.a[(size_t)i * m + j] * s.w[i] * s.a[(size_t)i * m + k];
      s.gram[j * m + k] = s.gram[k * m + j] = v;
    }

  /* Default model from the starting values (their mean for non-positive ones). */
  sum = 0; j = 0;
  for (k = 0; k < m; k++) if (start[k] > 0 && isfinite(start[k])) { sum += start[k]; j++; }
  if (j > 0) sum /= j;
  else {
    for (i = 0; i < n; i++) sum += fabs(s.d[i]);
    sum = sum > 0 ? sum / n / m : 1;
  }
  for (k = 0; k < m; k++) {
    s.mdl[k] = (start[k] > 0 && isfinite(start[k])) ? start[k] : sum;
    s.h[k] = s.mdl[k];
  }

  /* Three stages, one after another; each iteration is one Newton step. */
  aim = opt[O_AIM] * neff;
  if (!(aim > 0)) aim = 1e-10 * neff;
  eps = 1e-3 * aim * (opt[O_TOL] > 0 ? opt[O_TOL] : 1e-3);
  evaluate(&s);
  sum = 0;
  for (k = 0; k < m; k++) if (fabs(s.bc[k] / s.sq[k]) > sum) sum = fabs(s.bc[k] / s.sq[k]);
  memset(&al, 0, sizeof al);
  al.la = al.la0 = log(sum > 0 ? sum : 1.0);
  for (stage = 0; stage < 3 && !stop && !done; stage++) {
    int iters = (int)opt[2 * stage + 1];
    for (i = 0; i < iters && !stop && !done; i++) {
      if (newton(&s, exp(al.la), opt[2 * stage]) < eps)
        done = next_alpha(&al, s.chi2, aim, opt[O_TOL]);
      total++;
      if (cb != NULL) {
        jint ret = (*env)->CallIntMethod(env, obj, cb, (jint)total);
        if ((*env)->ExceptionCheck(env) || ret != 0) stop = 1;
      }
    }
  }

  /* Results: distribution f = C h, theory and normalised residuals. */
  for (k = 0; k < m; k++) {
    double v = s.h[k];
    if (icf != NULL) { v = 0; for (j = 0; j < m; j++) v += icf[k * m + j] * s.h[j]; }
    start[k] = v;
  }
  for (i = 0; i < n; i++) {
    double ti = 0;
    for (k = 0; k < m; k++) ti += a0[(size_t)i * m + k] * start[k];
    y[3 * n + i] = ti;
    y[4 * n + i] = s.w[i] > 0 ? (s.d[i] - ti) * sqrt(s.w[i]) : s.d[i] - ti;
  }

cleanup:
  if (y) (*env)->ReleaseDoubleArrayElements(env, jy, y, 0);
  if (r) (*env)->ReleaseDoubleArrayElements(env, jr, r, 0);
  free(a0); free(icf); free(s.a); free(s.gram); free(s.B); free(s.L); free(s.d); free(s.w);
  free(s.t); free(s.h); free(s.mdl); free(s.sq); free(s.bc); free(s.bs); free(s.y); free(s.rhs); free(s.hold);
}

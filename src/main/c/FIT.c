/*
 * FIT: native part of Algorithms.FitCppInterface.
 *
 * Bounded Levenberg-Marquardt least squares. The theory is computed by the Java object's
 * CallBackTheory(int dataSite, int parNum, double[] par, int funcNum, double[] aTime,
 * double[] aTheory), found on the object's class or the nearest superclass that declares it
 * (it may be private). Derivatives are forward differences (backward next to an upper bound).
 * After every step each parameter is clamped to [low, high]; parameters sitting on a bound that
 * the descent direction pushes against are held for that iteration, so the others are solved
 * as if the bound were fixed.
 *
 * Plain C99, libc and libm only.
 */
#include <jni.h>
#include <float.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* Indexes into the options vector (rows of FitCppInterface.Opt, without the title row). */
enum {
  OPT_MAX_ITER = 0,
  OPT_MAX_X2,
  OPT_STOP_X2,
  OPT_STOP_PARS,
  OPT_MAX_L,
  OPT_INIT_L,
  OPT_DECR_L,
  OPT_DELTA,
  OPT_COUNT
};

static const double opt_defaults[OPT_COUNT] = { 100, 1e20, 1e-5, 1e-5, 1e20, 0, 0.1, 0.05 };

/* lambda used after the first rejection when it starts at 0 */
#define LAMBDA_START 1e-3
/* safety cap on consecutive rejected trials within one iteration */
#define MAX_REJECTS 1000

/* status of one theory evaluation */
#define EVAL_OK 0
#define EVAL_STOP 1       /* the callback returned non-zero */
#define EVAL_EXCEPTION 2  /* a Java exception is pending */

typedef struct {
  JNIEnv *env;
  jobject obj;
  jclass cls;          /* class whose CallBackTheory is used */
  jmethodID mid;
  jobject jx;          /* aX, passed through as aTime */
  jdoubleArray jpar;   /* npar, reused */
  jdoubleArray jtheory;/* n, reused */
  double *zeros;       /* n zeros */
  int n, npar;
  long calls;
} Model;

typedef struct {
  int n, npar;
  const double *y;
  double *sw;          /* sqrt of weight, 0 for left-out points */
} Data;

/* ------------------------------------------------------------------------------------------ */

static void throw_new(JNIEnv *env, const char *cls_name, const char *msg)
{
  jclass c;
  if ((*env)->ExceptionCheck(env)) return;
  c = (*env)->FindClass(env, cls_name);
  if (c != NULL) {
    (*env)->ThrowNew(env, c, msg);
    (*env)->DeleteLocalRef(env, c);
  }
}

/* Finds CallBackTheory on the object's class or on its nearest superclass that has it. */
static int find_callback(JNIEnv *env, jobject obj, jclass *out_cls, jmethodID *out_mid)
{
  jclass cls = (*env)->GetObjectClass(env, obj);
  while (cls != NULL) {
    jmethodID mid = (*env)->GetMethodID(env, cls, "CallBackTheory", "(II[DI[D[D)I");
    if (mid != NULL) {
      *out_cls = cls;
      *out_mid = mid;
      return 1;
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    {
      jclass sup = (*env)->GetSuperclass(env, cls);
      (*env)->DeleteLocalRef(env, cls);
      cls = sup;
    }
  }
  throw_new(env, "java/lang/NoSuchMethodError",
            "FIT: no method int CallBackTheory(int,int,double[],int,double[],double[]) in the object's class hierarchy");
  return 0;
}

/* Theory at p into f (n values). */
static int eval_theory(Model *m, const double *p, double *f)
{
  JNIEnv *env = m->env;
  jint rc;
  if (m->npar > 0)
    (*env)->SetDoubleArrayRegion(env, m->jpar, 0, m->npar, p);
  (*env)->SetDoubleArrayRegion(env, m->jtheory, 0, m->n, m->zeros);
  rc = (*env)->CallNonvirtualIntMethod(env, m->obj, m->cls, m->mid,
                                       (jint)0, (jint)m->npar, m->jpar, (jint)0,
                                       m->jx, m->jtheory);
  m->calls++;
  if ((*env)->ExceptionCheck(env)) return EVAL_EXCEPTION;
  (*env)->GetDoubleArrayRegion(env, m->jtheory, 0, m->n, f);
  if ((*env)->ExceptionCheck(env)) return EVAL_EXCEPTION;
  return rc != 0 ? EVAL_STOP : EVAL_OK;
}

/* X2 of theory f; +INF when it is not finite at a point that counts. */
static double chi2_of(const Data *d, const double *f)
{
  double s = 0;
  int i;
  for (i = 0; i < d->n; i++) {
    double r;
    if (d->sw[i] == 0) continue;
    r = d->sw[i] * (d->y[i] - f[i]);
    if (!isfinite(r)) return INFINITY;
    s += r * r;
  }
  return isfinite(s) ? s : INFINITY;
}

static double clampd(double v, double lo, double hi)
{
  if (v < lo) return lo;
  if (v > hi) return hi;
  return v;
}

/* Cholesky factorisation of the m x m matrix a (row-major, lower triangle used) in place.
 * Returns 0 when it is not numerically positive definite. */
static int cholesky(double *a, int m)
{
  int i, j, k;
  for (j = 0; j < m; j++) {
    double s = a[j * m + j];
    for (k = 0; k < j; k++) s -= a[j * m + k] * a[j * m + k];
    if (!(s > 0) || !isfinite(s)) return 0;
    s = sqrt(s);
    a[j * m + j] = s;
    for (i = j + 1; i < m; i++) {
      double t = a[i * m + j];
      for (k = 0; k < j; k++) t -= a[i * m + k] * a[j * m + k];
      a[i * m + j] = t / s;
    }
  }
  return 1;
}

/* Solves L L^T x = b with the factor from cholesky(); x may alias b. */
static void chol_solve(const double *l, int m, const double *b, double *x)
{
  int i, k;
  for (i = 0; i < m; i++) {
    double t = b[i];
    for (k = 0; k < i; k++) t -= l[i * m + k] * x[k];
    x[i] = t / l[i * m + i];
  }
  for (i = m - 1; i >= 0; i--) {
    double t = x[i];
    for (k = i + 1; k < m; k++) t -= l[k * m + i] * x[k];
    x[i] = t / l[i * m + i];
  }
}

/* Weighted Jacobian columns of the parameters with free[j] set, at p with theory f.
 * Column j is stored at jac[j*n .. j*n+n-1]; a column whose parameter cannot move is all 0. */
static int jacobian(Model *m, const Data *d, const double *p, const double *f,
                    const int *free_, const double *lo, const double *hi, const double *step,
                    double delta, double *ptmp, double *ftmp, double *jac)
{
  int n = d->n, np = d->npar, i, j;
  memcpy(ptmp, p, (size_t)np * sizeof(double));
  for (j = 0; j < np; j++) {
    double *col = jac + (size_t)j * n;
    double h, pj = p[j], q, dq;
    int rc;
    if (!free_[j]) {
      memset(col, 0, (size_t)n * sizeof(double));
      continue;
    }
    if (step != NULL && isfinite(step[j]) && step[j] != 0)
      h = fabs(step[j]);
    else if (pj != 0)
      h = delta * fmax(fabs(pj), 1.4901161193847656e-08);
    else
      h = delta;
    q = pj + h;
    if (q > hi[j]) {
      q = pj - h;
      if (q < lo[j]) q = (hi[j] - pj >= pj - lo[j]) ? hi[j] : lo[j];
    }
    dq = q - pj;
    if (dq == 0 || !isfinite(dq)) {
      memset(col, 0, (size_t)n * sizeof(double));
      continue;
    }
    ptmp[j] = q;
    rc = eval_theory(m, ptmp, ftmp);
    ptmp[j] = pj;
    if (rc != EVAL_OK) return rc;
    for (i = 0; i < n; i++) {
      double v = d->sw[i] == 0 ? 0 : d->sw[i] * (ftmp[i] - f[i]) / dq;
      col[i] = isfinite(v) ? v : 0;
    }
  }
  return EVAL_OK;
}

/* Normal matrix a (k x k over the parameters listed in idx) and gradient g = J^T W (y - f). */
static void normal_eq(const Data *d, const double *jac, const double *f, const int *idx, int k,
                      double *a, double *g)
{
  int n = d->n, r, c, i;
  for (r = 0; r < k; r++) {
    const double *cr = jac + (size_t)idx[r] * n;
    double s = 0;
    for (i = 0; i < n; i++)
      if (d->sw[i] != 0) s += cr[i] * d->sw[i] * (d->y[i] - f[i]);
    g[r] = s;
    for (c = 0; c <= r; c++) {
      const double *cc = jac + (size_t)idx[c] * n;
      double t = 0;
      for (i = 0; i < n; i++) t += cr[i] * cc[i];
      a[r * k + c] = t;
      a[c * k + r] = t;
    }
  }
}

/* |new - old| small in every component: relative to the size, with tol as an absolute floor. */
static int negligible_step(const double *pold, const double *pnew, int np, double tol)
{
  int j;
  for (j = 0; j < np; j++) {
    double dlt = fabs(pnew[j] - pold[j]);
    if (dlt > tol * (fabs(pold[j]) + tol)) return 0;
  }
  return 1;
}

/* ------------------------------------------------------------------------------------------ */

static int check_len(JNIEnv *env, jarray a, jsize need, int nullable, const char *name)
{
  char msg[160];
  if (a == NULL) {
    if (nullable) return 1;
    strcpy(msg, "FIT: ");
    strncat(msg, name, 100);
    strcat(msg, " is null");
    throw_new(env, "java/lang/IllegalArgumentException", msg);
    return 0;
  }
  if ((*env)->GetArrayLength(env, a) < need) {
    strcpy(msg, "FIT: ");
    strncat(msg, name, 100);
    strcat(msg, " is too short");
    throw_new(env, "java/lang/IllegalArgumentException", msg);
    return 0;
  }
  return 1;
}

JNIEXPORT jdouble JNICALL Java_Algorithms_FitCppInterface_Run(
    JNIEnv *env, jobject obj,
    jdoubleArray jX, jdoubleArray jY, jdoubleArray jError,
    jdoubleArray jTheory, jdoubleArray jResiduals, jint jN,
    jintArray jFixed, jdoubleArray jCovar,
    jdoubleArray jPar, jdoubleArray jParError,
    jdoubleArray jLow, jdoubleArray jHigh, jdoubleArray jStep, jint jNpar,
    jdoubleArray jOptions)
{
  Model m;
  Data d;
  double opt[OPT_COUNT];
  int n = (int)jN, np = (int)jNpar, i, j, k;
  int status = EVAL_OK;
  int max_iter;
  double max_x2, stop_x2, stop_pars, max_l, lambda, decr_l, delta;
  double chi2 = INFINITY;
  int have_result = 0;

  /* work memory, all released at the end */
  double *y = NULL, *sw = NULL, *p = NULL, *lo = NULL, *hi = NULL, *step = NULL;
  double *f = NULL, *ftry = NULL, *ptry = NULL, *ptmp = NULL, *jac = NULL;
  double *a = NULL, *mat = NULL, *g = NULL, *dp = NULL, *res = NULL;
  int *fixed = NULL, *free_ = NULL, *idx = NULL;
  size_t nn, pp;

  memset(&m, 0, sizeof m);

  if (n < 1) { throw_new(env, "java/lang/IllegalArgumentException", "FIT: aN must be positive"); return 0; }
  if (np < 0) { throw_new(env, "java/lang/IllegalArgumentException", "FIT: aNpar must not be negative"); return 0; }
  if (obj == NULL) { throw_new(env, "java/lang/NullPointerException", "FIT: no object"); return 0; }
  if (!check_len(env, jY, n, 0, "aY") || !check_len(env, jError, n, 1, "aError") ||
      !check_len(env, jTheory, n, 0, "aTheory") || !check_len(env, jResiduals, n, 0, "aResiduals") ||
      !check_len(env, jPar, np, 0, "aPar") || !check_len(env, jLow, np, 1, "aLow") ||
      !check_len(env, jHigh, np, 1, "aHigh") || !check_len(env, jStep, np, 1, "aStep") ||
      !check_len(env, jFixed, np, 1, "aFixed") || !check_len(env, jParError, np, 1, "aParError") ||
      !check_len(env, jCovar, (jsize)np * np, 1, "aCovar"))
    return 0;

  /* options: missing or nonsensical values fall back to the defaults */
  for (k = 0; k < OPT_COUNT; k++) opt[k] = opt_defaults[k];
  if (jOptions != NULL) {
    jsize len = (*env)->GetArrayLength(env, jOptions);
    if (len > OPT_COUNT) len = OPT_COUNT;
    if (len > 0) (*env)->GetDoubleArrayRegion(env, jOptions, 0, len, opt);
    for (k = 0; k < OPT_COUNT; k++)
      if (isnan(opt[k])) opt[k] = opt_defaults[k];
  }
  max_iter = opt[OPT_MAX_ITER] < 0 ? 0 : (opt[OPT_MAX_ITER] > 1e9 ? 1000000000 : (int)opt[OPT_MAX_ITER]);
  max_x2 = opt[OPT_MAX_X2] > 0 ? opt[OPT_MAX_X2] : INFINITY;
  stop_x2 = opt[OPT_STOP_X2] > 0 ? opt[OPT_STOP_X2] : 0;
  stop_pars = opt[OPT_STOP_PARS] > 0 ? opt[OPT_STOP_PARS] : 0;
  max_l = opt[OPT_MAX_L] > 0 ? opt[OPT_MAX_L] : DBL_MAX;
  lambda = opt[OPT_INIT_L] > 0 && isfinite(opt[OPT_INIT_L]) ? opt[OPT_INIT_L] : 0;
  decr_l = opt[OPT_DECR_L] > 0 && opt[OPT_DECR_L] < 1 ? opt[OPT_DECR_L] : opt_defaults[OPT_DECR_L];
  delta = opt[OPT_DELTA] > 0 && isfinite(opt[OPT_DELTA]) ? opt[OPT_DELTA] : opt_defaults[OPT_DELTA];

  nn = (size_t)n;
  pp = (size_t)(np > 0 ? np : 1);
  y = malloc(nn * sizeof *y);
  sw = malloc(nn * sizeof *sw);
  f = malloc(nn * sizeof *f);
  ftry = malloc(nn * sizeof *ftry);
  res = malloc(nn * sizeof *res);
  m.zeros = calloc(nn, sizeof(double));
  p = malloc(pp * sizeof *p);
  lo = malloc(pp * sizeof *lo);
  hi = malloc(pp * sizeof *hi);
  step = jStep != NULL ? malloc(pp * sizeof *step) : NULL;
  ptry = malloc(pp * sizeof *ptry);
  ptmp = malloc(pp * sizeof *ptmp);
  g = malloc(pp * sizeof *g);
  dp = malloc(pp * sizeof *dp);
  a = malloc(pp * pp * sizeof *a);
  mat = malloc(pp * pp * sizeof *mat);
  jac = malloc(pp * nn * sizeof *jac);
  fixed = calloc(pp, sizeof *fixed);
  free_ = malloc(pp * sizeof *free_);
  idx = malloc(pp * sizeof *idx);
  if (!y || !sw || !f || !ftry || !res || !m.zeros || !p || !lo || !hi || (jStep && !step) ||
      !ptry || !ptmp || !g || !dp || !a || !mat || !jac || !fixed || !free_ || !idx) {
    throw_new(env, "java/lang/OutOfMemoryError", "FIT: not enough memory");
    goto done;
  }

  /* inputs */
  (*env)->GetDoubleArrayRegion(env, jY, 0, n, y);
  if (jError != NULL) (*env)->GetDoubleArrayRegion(env, jError, 0, n, sw);
  for (i = 0; i < n; i++) {
    double e = jError != NULL ? sw[i] : 1;
    if (!isfinite(y[i])) sw[i] = 0;                       /* left out */
    else if (isfinite(e) && e > 0) sw[i] = 1 / e;
    else sw[i] = 1;
  }
  if (np > 0) {
    (*env)->GetDoubleArrayRegion(env, jPar, 0, np, p);
    if (jLow != NULL) (*env)->GetDoubleArrayRegion(env, jLow, 0, np, lo);
    else for (j = 0; j < np; j++) lo[j] = -INFINITY;
    if (jHigh != NULL) (*env)->GetDoubleArrayRegion(env, jHigh, 0, np, hi);
    else for (j = 0; j < np; j++) hi[j] = INFINITY;
    if (step != NULL) (*env)->GetDoubleArrayRegion(env, jStep, 0, np, step);
    if (jFixed != NULL) {
      jint *fx = (*env)->GetIntArrayElements(env, jFixed, NULL);
      if (fx == NULL) goto done;
      for (j = 0; j < np; j++) fixed[j] = fx[j] != 0;
      (*env)->ReleaseIntArrayElements(env, jFixed, fx, JNI_ABORT);
    }
  }
  if ((*env)->ExceptionCheck(env)) goto done;
  for (j = 0; j < np; j++) {
    if (isnan(lo[j])) lo[j] = -INFINITY;
    if (isnan(hi[j])) hi[j] = INFINITY;
    if (lo[j] > hi[j]) {
      throw_new(env, "java/lang/IllegalArgumentException", "FIT: a lower bound is above its upper bound");
      goto done;
    }
    if (isnan(p[j])) p[j] = isfinite(lo[j]) ? lo[j] : (isfinite(hi[j]) ? hi[j] : 0);
    p[j] = clampd(p[j], lo[j], hi[j]);
  }

  d.n = n; d.npar = np; d.y = y; d.sw = sw;

  /* the model */
  m.env = env;
  m.obj = obj;
  m.n = n;
  m.npar = np;
  m.jx = jX;
  if (!find_callback(env, obj, &m.cls, &m.mid)) goto done;
  m.jpar = (*env)->NewDoubleArray(env, np);
  m.jtheory = (*env)->NewDoubleArray(env, n);
  if (m.jpar == NULL || m.jtheory == NULL) goto done;

  /* start point */
  status = eval_theory(&m, p, f);
  if (status == EVAL_EXCEPTION) goto done;
  have_result = 1;
  chi2 = chi2_of(&d, f);

  if (status == EVAL_OK && np > 0 && isfinite(chi2) && chi2 <= max_x2) {
    int iter, small_in_row = 0, finished = 0;
    for (iter = 0; iter < max_iter && !finished && chi2 > 0; iter++) {
      int nfree = 0, rejects = 0;

      for (j = 0; j < np; j++) free_[j] = !fixed[j] && lo[j] < hi[j];
      status = jacobian(&m, &d, p, f, free_, lo, hi, step, delta, ptmp, ftry, jac);
      if (status != EVAL_OK) break;

      /* gradient over all free parameters, then hold those pushed against a bound or without
       * any influence on the theory */
      for (j = 0; j < np; j++) {
        double gj = 0, ajj = 0;
        const double *col = jac + (size_t)j * n;
        if (!free_[j]) continue;
        for (i = 0; i < n; i++) {
          if (sw[i] == 0) continue;
          gj += col[i] * sw[i] * (y[i] - f[i]);
          ajj += col[i] * col[i];
        }
        if (!(ajj > 0) || (p[j] >= hi[j] && gj > 0) || (p[j] <= lo[j] && gj < 0)) free_[j] = 0;
      }
      for (j = 0; j < np; j++) if (free_[j]) idx[nfree++] = j;
      if (nfree == 0) break;                       /* nothing can move: converged */
      normal_eq(&d, jac, f, idx, nfree, a, g);

      for (;;) {
        double chi2_try;
        int ok = 0, negl;
        memcpy(mat, a, (size_t)nfree * nfree * sizeof *mat);
        for (k = 0; k < nfree; k++) mat[k * nfree + k] *= 1 + lambda;
        if (cholesky(mat, nfree)) {
          chol_solve(mat, nfree, g, dp);
          ok = 1;
          for (k = 0; k < nfree; k++) if (!isfinite(dp[k])) ok = 0;
        }
        if (ok) {
          memcpy(ptry, p, (size_t)np * sizeof *ptry);
          for (k = 0; k < nfree; k++) {
            j = idx[k];
            ptry[j] = clampd(p[j] + dp[k], lo[j], hi[j]);
          }
          negl = negligible_step(p, ptry, np, stop_pars);
          status = eval_theory(&m, ptry, ftry);
          if (status == EVAL_EXCEPTION) break;
          chi2_try = chi2_of(&d, ftry);
          if (status == EVAL_OK && chi2_try < chi2 && chi2_try <= max_x2) {
            /* accepted */
            double *t;
            int small = negl || (chi2 - chi2_try) <= stop_x2 * chi2;
            t = p; p = ptry; ptry = t;
            t = f; f = ftry; ftry = t;
            chi2 = chi2_try;
            lambda *= decr_l;
            small_in_row = small ? small_in_row + 1 : 0;
            if (small_in_row >= 2) finished = 1;
            break;
          }
          if (status != EVAL_OK) break;          /* stop requested: keep the accepted point */
          if (negl) { finished = 1; break; }     /* no useful move left */
        }
        /* rejected */
        lambda = lambda > 0 ? lambda / decr_l : LAMBDA_START;
        if (lambda > max_l || ++rejects >= MAX_REJECTS) { finished = 1; break; }
      }
      if (status != EVAL_OK) break;
    }
  }
  if (status == EVAL_EXCEPTION) goto done;

  /* parameter errors and covariance at the result */
  if (np > 0 && (jCovar != NULL || jParError != NULL)) {
    int nfree = 0, rc;
    for (j = 0; j < np; j++) free_[j] = !fixed[j] && lo[j] < hi[j];
    rc = jacobian(&m, &d, p, f, free_, lo, hi, step, delta, ptmp, ftry, jac);
    if (rc == EVAL_EXCEPTION) goto done;
    for (j = 0; j < np; j++) if (free_[j]) idx[nfree++] = j;
    for (k = 0; k < np * np; k++) a[k] = 0;     /* a becomes the np x np covariance */
    for (j = 0; j < np; j++) g[j] = 0;          /* g becomes the errors */
    if (nfree > 0) {
      double *col = dp;  /* unit vector / solution, nfree long */
      int sing = rc != EVAL_OK;
      if (!sing) {
        normal_eq(&d, jac, f, idx, nfree, mat, ptmp);
        sing = !cholesky(mat, nfree);
      }
      for (k = 0; k < nfree; k++) {
        int r;
        if (sing) {
          for (r = 0; r < nfree; r++) a[(size_t)idx[r] * np + idx[k]] = NAN;
          continue;
        }
        for (r = 0; r < nfree; r++) col[r] = r == k ? 1 : 0;
        chol_solve(mat, nfree, col, col);
        for (r = 0; r < nfree; r++) a[(size_t)idx[r] * np + idx[k]] = col[r];
      }
      for (k = 0; k < nfree; k++) {
        double v = a[(size_t)idx[k] * np + idx[k]];
        g[idx[k]] = v >= 0 ? sqrt(v) : NAN;
      }
    }
    if (jCovar != NULL) (*env)->SetDoubleArrayRegion(env, jCovar, 0, np * np, a);
    if (jParError != NULL) (*env)->SetDoubleArrayRegion(env, jParError, 0, np, g);
  }

  /* results */
  if (have_result) {
    for (i = 0; i < n; i++) res[i] = sw[i] == 0 ? 0 : sw[i] * (y[i] - f[i]);
    if (np > 0) (*env)->SetDoubleArrayRegion(env, jPar, 0, np, p);
    (*env)->SetDoubleArrayRegion(env, jTheory, 0, n, f);
    (*env)->SetDoubleArrayRegion(env, jResiduals, 0, n, res);
  }

done:
  if (m.jpar != NULL) (*env)->DeleteLocalRef(env, m.jpar);
  if (m.jtheory != NULL) (*env)->DeleteLocalRef(env, m.jtheory);
  if (m.cls != NULL) (*env)->DeleteLocalRef(env, m.cls);
  free(y); free(sw); free(f); free(ftry); free(res); free(m.zeros);
  free(p); free(lo); free(hi); free(step); free(ptry); free(ptmp);
  free(g); free(dp); free(a); free(mat); free(jac);
  free(fixed); free(free_); free(idx);
  return (jdouble)chi2;
}

/*
 * Builds a distributed multipole model of a molecule's charge. doDMA forms the density matrix from
 * the occupied orbital coefficients and expands each product of two Gaussian primitives into
 * complex moments about their product centre. It moves each such expansion onto the nearest atom
 * or bond-midpoint site, then adds the nuclear charges there as monopoles; potentialAt evaluates
 * the resulting field at any point. One scratch Multipole named sum is reused throughout:
 * doExpansion overwrites its centre and moments, and addContribution copies it, moves the copy
 * with moveTo and adds it, scaled, into a site. The static MAX_ORDER sets the highest degree kept
 * and the size of every moment array.
 */
package net.brivomex.cubegen;

import java.lang.reflect.Array;

/**
 * Distributed multipole analysis of a wavefunction.
 */    
public class Multipole {

  /**
   * Highest multipole degree kept. Every moment array has (MAX_ORDER+1)^2 slots, 16 for the
   * default 3, and the value also caps the loops in potentialAt, moveTo and the table lookup.
   * Being static, a change reaches every instance.
   */
  private static int MAX_ORDER = 3;
  /**
   * Distance threshold with three uses: the smallest radius potentialAt divides by, the largest
   * shift moveTo treats as no move, and the gap within which doDMA counts two sites as equally
   * near.
   */
  private static final double tol = .0001;
  /**
   * Complex moments: row 0 holds real parts and row 1 imaginary parts. Degree n and order m (from
   * -n to n) sit at index n*n+n+m, so with MAX_ORDER 3, degree 2 order -1 is at 5 and degree 3
   * order 3 is at 15.
   */
  private double[][] coefficients;
  /**
   * Point the moments in coefficients are taken about.
   */
  private double x, y, z;
  /**
   * Scratch buffer that potentialAt hands to MathUtil.Ylm and then reads back. It is overwritten
   * on every call and sized from MAX_ORDER when the instance is created.
   */
  private double[][] Ylm_all = (double[][]) Array.newInstance(double.class, 2, (MAX_ORDER+1)*(MAX_ORDER+1));

  /**
   * Each table belongs to one Cartesian monomial x^k y^l z^m and is read by addContribution in the
   * order degree 0..lMax, then order 0..degree. A monomial of total power n therefore reads
   * 1+2+...+(n+1) entries: one here, three for p, six for d and ten for f.
   */
  private static final double [] s_expansion =   { 5.56833 };

  private static final double [] px_expansion =   { 0.0,0.0,-1.96870 };

  private static final double [] py_expansion =   { 0.0,0.0,-1.96870 };
  
  private static final double [] pz_expansion =   { 0.0,2.78416,0.0 };

  private static final double [] dx2_expansion =   { 2.78416,0.0,0.0,-1.39208,0.0,1.70495 };

  private static final double [] dy2_expansion =   { 2.78416,0.0,0.0,-1.39208,0.0,-1.70495 };
  
  private static final double [] dz2_expansion =   { 2.78416,0.0,0.0,2.78416,0.0,0 };

  private static final double [] dxy_expansion =   { 0.0,0.0,0.0,0.0,0.0,1.70495 };

  private static final double [] dxz_expansion =   { 0.0,0.0,0.0,0.0,-1.70495,0.0 };
  
  private static final double [] dyz_expansion =   { 0.0,0.0,0.0,0.0,-1.70495,0.0 };

  private static final double [] fx3_expansion =   { 0.0,0.0,-2.95305,0.0,0.0,0.0,0.0,1.80837,0.0,-2.33459 };

  private static final double [] fy3_expansion =   { 0.0,0.0,-2.95305,0.0,0.0,0.0,0.0,1.80837,0.0,2.33459 };

  private static final double [] fz3_expansion =   { 0.0,4.17625,0.0,0.0,0.0,0.0,4.17625,0.0,0.0,0.0 };

  private static final double [] fx2y_expansion =  { 0.0,0.0,-0.984351,0.0,0.0,0.0,0.0,0.602789,0.0,-2.33459 };

  private static final double [] fx2z_expansion =  { 0.0,1.39208,0.0,0.0,0.0,0.0,-2.08812,0.0,1.90619,0.0 };

  private static final double [] fy2x_expansion =  { 0.0,0.0,-0.984351,0.0,0.0,0.0,0.0,0.602789,0.0,2.33459 };

  private static final double [] fy2z_expansion =  { 0.0,1.39208,0.0,0.0,0.0,0.0,-2.08812,0.0,-1.90619,0.0 };

  private static final double [] fz2x_expansion =  { 0.0,0.0,-0.984351,0.0,0.0,0.0,0.0,-2.41116,0.0,0.0 };

  private static final double [] fz2y_expansion =  { 0.0,0.0,-0.984351,0.0,0.0,0.0,0.0,-2.41116,0.0,0.0 };

  private static final double [] fxyz_expansion =  { 0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,1.90619,0.0 };

  /**
   * Because lMax is capped at MAX_ORDER, only the first (MAX_ORDER+1)(MAX_ORDER+2)/2 entries of a
   * table are read, ten for the default 3. Later entries count only when the cap is raised.
   */
  private static final double [] gx4_expansion =   { 4.17625,0.0,0.0,-4.17625,0.0,5.11484,0.0,0.0,0.0,0.0,3.13218,0.0,-3.30161,0.0,4.36762 };

  private static final double [] gy4_expansion =   { 4.17625,0.0,0.0,-4.17625,0.0,-5.11484,0.0,0.0,0.0,0.0,3.13218,0.0,3.30161,0.0,4.36762 };

  private static final double [] gz4_expansion =   { 4.17625,0.0,0.0,8.35249,0.0,0.0,0.0,0.0,0.0,0.0,8.35249,0.0,0.0,0.0,0.0 };

  private static final double [] gx3y_expansion =  { 0.0,0.0,0.0,0.0,0.0,2.55742,0.0,0.0,0.0,0.0,0.0,0.0,-1.65081,0.0,4.36762 };

  private static final double [] gx3z_expansion =  { 0.0,0.0,0.0,0.0,-2.55742,0.0,0.0,0.0,0.0,0.0,0.0,3.50189,0.0,-3.08838,0.0 };

  private static final double [] gy3x_expansion =  { 0.0,0.0,0.0,0.0,0.0,2.55742,0.0,0.0,0.0,0.0,0.0,0.0,-1.65081,0.0,-4.36762 };

  private static final double [] gy3z_expansion =  { 0.0,0.0,0.0,0.0,-2.55742,0.0,0.0,0.0,0.0,0.0,0.0,3.50189,0.0,3.08838,0.0 };

  private static final double [] gz3x_expansion =  { 0.0,0.0,0.0,0.0,-2.55742,0.0,0.0,0.0,0.0,0.0,0.0,-4.66918,0.0,0.0,0.0 };

  private static final double [] gz3y_expansion =  { 0.0,0.0,0.0,0.0,-2.55742,0.0,0.0,0.0,0.0,0.0,0.0,-4.66918,0.0,0.0,0.0 };

  private static final double [] gx2y2_expansion = { 1.39208,0.0,0.0,-1.39208,0.0,0.0,0.0,0.0,0.0,0.0,1.04406,0.0,0.0,0.0,-4.36762 };

  private static final double [] gx2z2_expansion = { 1.39208,0.0,0.0,0.696041,0.0,0.852473,0.0,0.0,0.0,0.0,-4.17625,0.0,3.30161,0.0,0.0 };

  private static final double [] gy2z2_expansion = { 1.39208,0.0,0.0,0.696041,0.0,-0.852473,0.0,0.0,0.0,0.0,-4.17625,0.0,-3.30161,0.0,0.0 };

  private static final double [] gx2yz_expansion = { 0.0,0.0,0.0,0.0,-0.852473,0.0,0.0,0.0,0.0,0.0,0.0,1.1673,0.0,-3.08838,0.0 };

  private static final double [] gy2xz_expansion = { 0.0,0.0,0.0,0.0,-0.852473,0.0,0.0,0.0,0.0,0.0,0.0,1.1673,0.0,3.08838,0.0 };

  private static final double [] gz2xy_expansion = { 0.0,0.0,0.0,0.0,0.0,0.852473,0.0,0.0,0.0,0.0,0.0,0.0,3.30161,0.0,0.0 };

  private static final double [] hx5_expansion =   { 0.0,0.0,-7.38263,0.0,0.0,0.0,0.0,9.04184,0.0,-11.6730,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hy5_expansion =   { 0.0,0.0,-7.38263,0.0,0.0,0.0,0.0,9.04184,0.0,11.6730,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hz5_expansion =   { 0.0,10.4406,0.0,0.0,0.0,0.0,20.8812,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hx4y_expansion =  { 0.0,0.0,-1.47653,0.0,0.0,0.0,0.0,1.80837,0.0,-7.00378,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hx4z_expansion =  { 0.0,2.08812,0.0,0.0,0.0,0.0,-6.26437,0.0,5.71856,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hy4x_expansion =  { 0.0,0.0,-1.47653,0.0,0.0,0.0,0.0,1.80837,0.0,7.00378,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hy4z_expansion =  { 0.0,2.08812,0.0,0.0,0.0,0.0,-6.26437,0.0,-5.71856,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hz4x_expansion =  { 0.0,0.0,-1.47653,0.0,0.0,0.0,0.0,-7.23347,0.0,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hz4y_expansion =  { 0.0,0.0,-1.47653,0.0,0.0,0.0,0.0,-7.23347,0.0,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hx3y2_expansion = { 0.0,0.0,-1.47653,0.0,0.0,0.0,0.0,1.80837,0.0,2.33459,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hx3z2_expansion = { 0.0,0.0,-1.47653,0.0,0.0,0.0,0.0,-2.71255,0.0,-1.1673,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hx3yz_expansion = { 0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,2.85928,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hy3x2_expansion = { 0.0,0.0,-1.47653,0.0,0.0,0.0,0.0,1.80837,0.0,-2.33459,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hy3z2_expansion = { 0.0,0.0,-1.47653,0.0,0.0,0.0,0.0,-2.71255,0.0,1.1673,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hy3xz_expansion = { 0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,2.85928,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hz3x2_expansion = { 0.0,2.08812,0.0,0.0,0.0,0.0,-1.04406,0.0,2.85928,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hz3y2_expansion = { 0.0,2.08812,0.0,0.0,0.0,0.0,-1.04406,0.0,-2.85928,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hz3xy_expansion = { 0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,2.85928,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hx2y2z_expansion = { 0.0,0.696041,0.0,0.0,0.0,0.0,-2.08812,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hx2z2y_expansion = { 0.0,0.0,-0.492175,0.0,0.0,0.0,0.0,-0.904184,0.0,-1.1673,0.0,0.0,0.0,0.0,0.0 };

  private static final double [] hy2z2x_expansion = { 0.0,0.0,-0.492175,0.0,0.0,0.0,0.0,-0.904184,0.0,1.1673,0.0,0.0,0.0,0.0,0.0 };


  private static final double [] ix6_expansion =   { 10.4406,0.0,0.0,-15.6609,0.0,19.1806,0.0,0.0,0.0,0.0,23.4914,0.0,-24.7621,0.0,32.7572 };

  private static final double [] iy6_expansion =   { 10.4406,0.0,0.0,-15.6609,0.0,-19.1806,0.0,0.0,0.0,0.0,23.4914,0.0,24.7621,0.0,32.7572 };

  private static final double [] iz6_expansion =   { 10.4406,0.0,0.0,31.3218,0.0,0.0,0.0,0.0,0.0,0.0,62.6437,0.0,0.0,0.0,0.0 };

  private static final double [] ix5y_expansion =  { 0.0,0.0,0.0,0.0,0.0,6.39354,0.0,0.0,0.0,0.0,0.0,0.0,-8.25403,0.0,21.8381 };

  private static final double [] ix5z_expansion =  { 0.0,0.0,0.0,0.0,-6.39354,0.0,0.0,0.0,0.0,0.0,0.0,17.5094,0.0,-15.4419,0.0 };

  private static final double [] iy5x_expansion =  { 0.0,0.0,0.0,0.0,0.0,6.39354,0.0,0.0,0.0,0.0,0.0,0.0,-8.25403,0.0,-21.8381 };

  private static final double [] iy5z_expansion =  { 0.0,0.0,0.0,0.0,-6.39354,0.0,0.0,0.0,0.0,0.0,0.0,17.5094,0.0,15.4419,0.0 };

  private static final double [] iz5x_expansion =  { 0.0,0.0,0.0,0.0,-6.39354,0.0,0.0,0.0,0.0,0.0,0.0,-23.3459,0.0,0.0,0.0 };

  private static final double [] iz5y_expansion =  { 0.0,0.0,0.0,0.0,-6.39354,0.0,0.0,0.0,0.0,0.0,0.0,-23.3459,0.0,0.0,0.0 };

  private static final double [] ix4y2_expansion = { 2.08812,0.0,0.0,-3.13218,0.0,1.27871,0.0,0.0,0.0,0.0,4.69828,0.0,-1.65081,0.0,-10.9191 };

  private static final double [] ix4z2_expansion = { 2.08812,0.0,0.0,0.0,0.0,2.55742,0.0,0.0,0.0,0.0,-10.9626,0.0,8.25403,0.0,2.18381 };

  private static final double [] ix4yz_expansion = { 0.0,0.0,0.0,0.0,-1.27871,0.0,0.0,0.0,0.0,0.0,0.0,3.50189,0.0,-9.26513,0.0 };

  private static final double [] iy4x2_expansion = { 2.08812,0.0,0.0,-3.13218,0.0,-1.27871,0.0,0.0,0.0,0.0,4.69828,0.0,1.65081,0.0,-10.9191 };

  private static final double [] iy4z2_expansion = { 2.08812,0.0,0.0,0.0,0.0,-2.55742,0.0,0.0,0.0,0.0,-10.9626,0.0,-8.25403,0.0,2.18381 };

  private static final double [] iy4xz_expansion = { 0.0,0.0,0.0,0.0,-1.27871,0.0,0.0,0.0,0.0,0.0,0.0,3.50189,0.0,9.26513,0.0 };

  private static final double [] iz4x2_expansion = { 2.08812,0.0,0.0,3.13218,0.0,1.27871,0.0,0.0,0.0,0.0,-8.35249,0.0,9.90484,0.0,0.0 };

  private static final double [] iz4y2_expansion = { 2.08812,0.0,0.0,3.13218,0.0,-1.27871,0.0,0.0,0.0,0.0,-8.35249,0.0,-9.90484,0.0,0.0 };

  private static final double [] iz4xy_expansion = { 0.0,0.0,0.0,0.0,0.0,1.27871,0.0,0.0,0.0,0.0,0.0,0.0,9.90484,0.0,0.0 };

  private static final double [] ix3y3_expansion = { 0.0,0.0,0.0,0.0,0.0,3.83613,0.0,0.0,0.0,0.0,0.0,0.0,-4.95242,0.0,0.0 };

  private static final double [] ix3z3_expansion = { 0.0,0.0,0.0,0.0,-3.83613,0.0,0.0,0.0,0.0,0.0,0.0,-1.75094,0.0,-4.63256,0.0 };

  private static final double [] ix3y2z_expansion = { 0.0,0.0,0.0,0.0,-1.27871,0.0,0.0,0.0,0.0,0.0,0.0,3.50189,0.0,3.08838,0.0 };

  private static final double [] ix3z2y_expansion = { 0.0,0.0,0.0,0.0,0.0,1.27871,0.0,0.0,0.0,0.0,0.0,0.0,4.12702,0.0,2.18381 };

  private static final double [] iy3z3_expansion = { 0.0,0.0,0.0,0.0,-3.83613,0.0,0.0,0.0,0.0,0.0,0.0,-1.75094,0.0,4.63256,0.0 };

  private static final double [] iy3x2z_expansion = { 0.0,0.0,0.0,0.0,-1.27871,0.0,0.0,0.0,0.0,0.0,0.0,3.50189,0.0,-3.08838,0.0 };

  private static final double [] iy3z2x_expansion = { 0.0,0.0,0.0,0.0,0.0,1.27871,0.0,0.0,0.0,0.0,0.0,0.0,4.12702,0.0,-2.18381 };

  private static final double [] iz3x2y_expansion = { 0.0,0.0,0.0,0.0,-1.27871,0.0,0.0,0.0,0.0,0.0,0.0,-0.583648,0.0,-4.63256,0.0 };

  private static final double [] iz3y2x_expansion = { 0.0,0.0,0.0,0.0,-1.27871,0.0,0.0,0.0,0.0,0.0,0.0,-0.583648,0.0,4.63256,0.0 };

  private static final double [] ix2y2z2_expansion= { 0.696041,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,-3.65422,0.0,0.0,0.0,-2.18381 };

  /**
   * Creates a site at the given point with all moments zero; doDMA uses it for atoms, bond
   * midpoints and the scratch expansion.
   */
  private Multipole(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
    coefficients = new double[2][(MAX_ORDER+1)*(MAX_ORDER+1)];
    for(int i=0; i<(MAX_ORDER+1)*(MAX_ORDER+1); i++) {
      coefficients[0][i] = coefficients[1][i] = 0;
    }
  }

  /**
   * Copies the centre and moments into fresh arrays, so addContribution can move the copy without
   * disturbing the scratch expansion it came from.
   */
  private Multipole(Multipole m) {
    x = m.x;
    y = m.y;
    z = m.z;
    double[][] co = m.getCoefficients();
    coefficients = new double[2][(MAX_ORDER+1)*(MAX_ORDER+1)];
    for(int i=0; i<(MAX_ORDER+1)*(MAX_ORDER+1); i++) {
      coefficients[0][i] = co[0][i];
      coefficients[1][i] = co[1][i];
    }
  }

  /**
   * Sets the degree cap for all instances. Array sizes are read from MAX_ORDER whenever a
   * constructor, a moveTo buffer or a moment loop runs, so it has to be set before doDMA builds
   * any Multipole and kept while those are in use.
   */
  public static void setMaxOrder(int maxOrder) {
    MAX_ORDER = maxOrder;
  }

  /**
   * Returns the live array, not a copy, so writes through it change this multipole. moveTo later
   * swaps in a new array, after which an earlier reference no longer reflects this instance.
   */
  public double[][] getCoefficients() {
    return coefficients;
  }	   

  /**
   * Evaluates this expansion at a point as a sum over degrees n of moment times spherical
   * harmonic, divided by r^(n+1). Positive and negative orders share one harmonic value: the
   * negative-order moment enters with sign (-1)^|m| and with its imaginary product subtracted.
   */
  public double potentialAt(double x, double y, double z) {
    x -= this.x;
    y -= this.y;
    z -= this.z;
    // Clamping r at tol keeps the division defined when the point sits on the centre; there dz is
    // 0, so the cosine passed on is 0 as well.
    double r = Math.max(Math.sqrt(x*x+y*y+z*z), tol);
    double phi = Math.atan2(y, x);
    // Fills Ylm_all up to MAX_ORDER from the polar cosine and azimuth. The loops below read it
    // through the running index j, with order |m| outer and degree inner.
    MathUtil.Ylm(MAX_ORDER, z/r, phi, Ylm_all);
    double s = 0;
    int j = 0;
    // Here l is the order |m| and m is the degree. With MAX_ORDER 3, j runs 0..9 over (|m| 0,
    // degrees 0..3), then (1, degrees 1..3), (2, degrees 2..3) and (3, degree 3).
    for(int l=0; l<=MAX_ORDER; l++) {
      for(int m=l; m<=MAX_ORDER; m++) {
	double rPow = MathUtil.ipow(r, m+1);
	// Worked example: order 1 at degree 2 gives mPos 6, the +1 moment at index 7, the -1 moment at
	// 5 and parity -1.
	int mPos = (m*m)+m;
	int index = mPos+l;
	s += (Ylm_all[0][j]*coefficients[0][index] +
	      Ylm_all[1][j]*coefficients[1][index])/rPow;
	// Order zero has no negative partner, so it is added only once.
	if(l > 0) {
	  int negM=mPos-l;
	  double parity = l%2 == 0 ? 1.0 : -1.0;
	  s += parity*(Ylm_all[0][j]*coefficients[0][negM] -
		       Ylm_all[1][j]*coefficients[1][negM])/rPow;
	}
	j++;
      }
    }
    return s;
  }

  /**
   * Straight-line distance from this centre to a point; doDMA uses it to pick the nearest site.
   */
  public double distanceFrom(double x, double y, double z) {
    x -= this.x;
    y -= this.y;
    z -= this.z;
    return Math.sqrt(x*x+y*y+z*z);
  }

  /**
   * Builds the site multipoles: one per atom, followed by one per bond midpoint, in that order in
   * the returned array. Electron density is spread over the sites with negative sign, and nuclear
   * charges are added positively at the atoms. The nuclear charge is the valence electron count if
   * useValence is set, otherwise the atomic number. Returns null if the thread is interrupted;
   * Thread.interrupted also clears that flag.
   */
  public static Multipole[] doDMA(Molecule mol, Wavefunction wfn,
					 boolean useValence) {
    Atom[] atoms = mol.atoms;
    Bond[] bonds = mol.bonds;
    int natom = mol.natom;
    int nbond = mol.nbond;
    // The basis set comes from the first molecular orbital, and every orbital's coefficient vector
    // is indexed against it.
    BasisSet basisSet = wfn.getMolecularOrbital(0).getBasisSet();
    int nmo = wfn.getNumMolecularOrbitals();
    int nbf = basisSet.getNumAtomicOrbitals();
    // primitive type 0: Slater functions are converted to Gaussians first
    if(basisSet.getAtomicOrbitals()[0].getPrimitiveType() == 0)
      basisSet = basisSet.convertToGTOs();
    // Density matrix D[i][j] = sum over orbitals of occupancy * c_i * c_j. Only j<=i is computed
    // and then mirrored. For example, one orbital with occupancy 2 and coefficients (0.6, 0.8)
    // gives D = [[0.72, 0.96], [0.96, 1.28]].
    double[][] density = new double[nbf][nbf];
    for(int i=0; i<nbf; i++) {
      for(int j=0; j<=i; j++) {
	density[i][j] = 0.0;
	for(int k=0; k<nmo; k++) {
	  MolecularOrbital mo = wfn.getMolecularOrbital(k);
	  int occ = mo.getOccupancy();
	  double[] coefficients = mo.getCoefficients();
	  density[i][j] += occ*coefficients[i]*coefficients[j];
	}
	density[j][i] = density[i][j];
      }
    }
    // Sites 0..natom-1 are atoms and natom..natom+nbond-1 are bond midpoints; a molecule with no
    // bonds gets atom sites only.
    int nDelta = natom+nbond;
    Multipole[] deltas = new Multipole[nDelta];
    for(int i=0; i<natom; i++) {
      deltas[i] = new Multipole(atoms[i].x, atoms[i].y, atoms[i].z);
    }
    // Each bond site sits halfway between its two atoms.
    for(int i=0; i<nbond; i++) {
      double x = (bonds[i].atom1.x+bonds[i].atom2.x)/2.0;
      double y = (bonds[i].atom1.y+bonds[i].atom2.y)/2.0;
      double z = (bonds[i].atom1.z+bonds[i].atom2.z)/2.0;
      deltas[i+natom] = new Multipole(x, y, z);
    }
    // Scratch expansion that doExpansion resets and recentres for every primitive pair and for
    // every nuclear charge.
    Multipole sum = new Multipole(0, 0, 0);
    // Orbitals are taken from the possibly converted basis set, so the GaussianPrimitive casts
    // below rely on that conversion.
    AtomicOrbital[] orbitals = basisSet.getAtomicOrbitals();
    // Indices of the sites currently tied for nearest; refilled for each primitive pair.
    int[] activeDeltas = new int[100];
    // Both i and j run over all functions, so an off-diagonal pair is expanded once as (i,j) and
    // once as (j,i), each time weighted by the same density element.
    for(int i=0; i<nbf; i++) {
      // Checked once per outer function, so cancellation takes effect between rows rather than in
      // the middle of one.
      if (Thread.interrupted()) return null;
      AtomicOrbital oi = orbitals[i];
      Atom atomi = oi.getAtomicCenter();
      int npi = oi.getNumPrimitives();
      Primitive[] primitivesi = oi.getPrimitives();
      for(int j=0; j<nbf; j++) {
	AtomicOrbital oj = orbitals[j];
	Atom atomj = oj.getAtomicCenter();
	int npj = oj.getNumPrimitives();
	Primitive[] primitivesj = oj.getPrimitives();
	double denij = density[i][j];
	// Pairs with zero density are skipped; this saves the primitive loops and changes nothing in
	// the sums.
	if(denij != 0) {
	  for(int k=0; k<npi; k++) {
	    GaussianPrimitive primk = (GaussianPrimitive)primitivesi[k];
	    for(int l=0; l<npj; l++) {
	      GaussianPrimitive primj = (GaussianPrimitive)primitivesj[l];
	      // Sets sum's centre to the Gaussian product centre and its moments to this primitive
	      // pair's expansion, not yet weighted by density.
	      sum.doExpansion(atomi, primk, atomj, primj);
	      // Nearest-site search: a site within tol of the current minimum joins the tie set, and a
	      // clearly closer site replaces the set. For distances 1.3, 1.2 and 1.20005 the set ends
	      // as {1, 2}, and each of those two sites receives -denij/2.
	      double minDist = Double.MAX_VALUE;
	      int setSize = 0;
	      for(int p=0; p<nDelta; p++) {
		Multipole delta = deltas[p];
		double dist = sum.distanceFrom(delta.x, delta.y,
					       delta.z);
		if(Math.abs(dist-minDist) < tol) {
		  activeDeltas[setSize] = p;
		  setSize++;
		} else if(dist < minDist) {
		  minDist = dist;
		  activeDeltas[0] = p;
		  setSize = 1;
		}
	      }
	      // The share is split evenly among the tied sites; inside addContribution each copy is
	      // moved to that site's centre before it is added. The negative factor gives the electron
	      // part the opposite sign to the nuclear charges added below.
	      for(int p=0; p<setSize; p++) {
		Multipole delta = deltas[activeDeltas[p]];
		delta.addContribution(sum,
				      -denij/setSize);
	      }
	    }
	  }
	}
      }
    }
    // Each nucleus goes in as a point monopole at its own atom site with factor 1. Because the
    // centres coincide, moveTo leaves the moments as they are.
    for(int i=0; i<natom; i++) {
      sum.doExpansion(atoms[i], useValence);
      deltas[i].addContribution(sum, 1.0);
    }
    return deltas;
  }

  /**
   * Expands the product of two Cartesian Gaussian primitives into moments about their product
   * centre, replacing this multipole's centre and moments. Each factor (x-A)^l1 is rewritten
   * around that centre by the binomial theorem, and each resulting monomial is passed to the table
   * lookup.
   */
  private void doExpansion(Atom atomi, GaussianPrimitive prim1,
			   Atom atomj, GaussianPrimitive prim2) {
    // Combined exponent; alphas 1 and 3 give p = 4.
    double p = prim1.alpha+prim2.alpha;
    int l1 = prim1.getXPow();
    int l2 = prim2.getXPow();
    int m1 = prim1.getYPow();
    int m2 = prim2.getYPow();
    int n1 = prim1.getZPow();
    int n2 = prim2.getZPow();
    double Cij = prim1.coefficient*prim2.coefficient;
    double xij = atomi.x-atomj.x;
    double yij = atomi.y-atomj.y;
    double zij = atomi.z-atomj.z;
    // Gaussian product prefactor exp(-a1*a2/p * |A-B|^2); for alphas 1 and 3 at distance 1 this is
    // exp(-0.75).
    Cij *= Math.exp(-(prim1.alpha*prim2.alpha/
          p*(xij*xij+yij*yij+zij*zij)));
    // Old moments must be cleared, because addContribution only accumulates.
    for(int i=0; i<(MAX_ORDER+1)*(MAX_ORDER+1); i++) {
      coefficients[0][i] = coefficients[1][i] = 0.0;
    }
    // Weighted centre (a1*A + a2*B)/p; with alphas 1 and 3 it lies three quarters of the way from
    // A toward B.
    double x = (prim1.alpha*atomi.x+prim2.alpha*atomj.x)/p;
    double y = (prim1.alpha*atomi.y+prim2.alpha*atomj.y)/p;
    double z = (prim1.alpha*atomi.z+prim2.alpha*atomj.z)/p;
    this.x = x;
    this.y = y;
    this.z = z;
    // Offsets from each primitive's atom to the new centre; raised to the leftover powers, they
    // form the binomial terms.
    double jxi = x-atomi.x;
    double kxj = x-atomj.x;
    double jyi = y-atomi.y;
    double kyj = y-atomj.y;
    double jzi = z-atomi.z;
    double kzj = z-atomj.z;
    // Six nested loops split each Cartesian power binomially. Two s primitives run the body once,
    // and two p_x primitives run it four times.
    for(int t1=0; t1<=l1; t1++) {
      for(int t2=0; t2<=l2; t2++) {
	for(int u1=0; u1<=m1; u1++) {
	  for(int u2=0; u2<=m2; u2++) {
	    for(int v1=0; v1<=n1; v1++) {
	      for(int v2=0; v2<=n2; v2++) {
		// Coefficient of monomial x^(t1+t2) y^(u1+u2) z^(v1+v2) about the new centre. For two p_x
		// primitives, the t1=1, t2=0 term carries kxj to the first power and jxi to the zeroth.
		double fijk =
		  MathUtil.binomial(l1, t1)*
		  MathUtil.binomial(l2, t2)*
		  MathUtil.binomial(m1, u1)*
		  MathUtil.binomial(m2, u2)*
		  MathUtil.binomial(n1, v1)*
		  MathUtil.binomial(n2, v2)*
		  MathUtil.ipow(jxi, l1-t1)*
		  MathUtil.ipow(kxj, l2-t2)*
		  MathUtil.ipow(jyi, m1-u1)*
		  MathUtil.ipow(kyj, m2-u2)*
		  MathUtil.ipow(jzi, n1-v1)*
		  MathUtil.ipow(kzj, n2-v2)*
		  Cij;
		addContribution(t1+t2, u1+u2, v1+v2, p, fijk);
	      }
	    }
	  }
	}
      }
    }
  }

  /**
   * Turns this multipole into a single point charge at the atom: all moments are cleared, and the
   * degree-0 real moment is set to the valence electron count or the atomic number.
   */
  private void doExpansion(Atom atom, boolean useValence) {
    for(int i=0; i<(MAX_ORDER+1)*(MAX_ORDER+1); i++) {
      coefficients[0][i] = coefficients[1][i] = 0.0;
    }
    x = atom.x;
    y = atom.y;
    z = atom.z;
    coefficients[0][0] = useValence ?
      atom.atomProperties.valenceElectrons :
      atom.atomProperties.atomicNumber;
  }

  /**
   * Adds factor times m into this multipole after moving a copy of m to this centre; m itself is
   * left unchanged. doDMA passes -denij/setSize for electron parts and 1.0 for nuclei.
   */
  private void addContribution(Multipole m, double factor) {
    Multipole temp = new Multipole(m);
    temp.moveTo(x, y, z);
    double[][] tempCoefficients = temp.getCoefficients();
    for(int i=0; i<(MAX_ORDER+1)*(MAX_ORDER+1); i++) {
      coefficients[0][i] += tempCoefficients[0][i]*factor;
      coefficients[1][i] += tempCoefficients[1][i]*factor;
    }
  }
    
   
  /**
   * Adds one monomial term fijk * x^k y^l z^m with Gaussian exponent p to the moments, using the
   * table for that monomial. Degrees above MAX_ORDER are not written.
   */
  private void addContribution(int k, int l, int m, double p, double fijk) {
    // even powers of y contribute to the real part, odd ones to the imaginary part
    int parity = l % 2, phase = 1, i;
    double coefficientArray[] = null;
  // The case is the total power; within it, the branches pick the table by which of k, l and m
  // carries which power. A total above 6 leaves the array null.
  switch(k+l+m) {
  case 0:
    coefficientArray = s_expansion;
    break;
  case 1:
    if(k == 1) coefficientArray = px_expansion;
    else if(l == 1) coefficientArray = py_expansion;
    else if(m == 1) coefficientArray = pz_expansion;
    break;
  case 2:
    if(k == 2) coefficientArray = dx2_expansion;
    else if(l == 2) coefficientArray = dy2_expansion;
    else if(m == 2) coefficientArray = dz2_expansion;
    else if((k == 1) && (l == 1)) coefficientArray = dxy_expansion;
    else if((k == 1) && (m == 1)) coefficientArray = dxz_expansion;
    else if((l == 1) && (m == 1)) coefficientArray = dyz_expansion;
    break;
  case 3:
    if(k == 3) coefficientArray = fx3_expansion;
    else if(l == 3) coefficientArray = fy3_expansion;
    else if(m == 3) coefficientArray = fz3_expansion;
    else if((k == 2) && (l == 1)) coefficientArray = fx2y_expansion;
    else if((k == 2) && (m == 1)) coefficientArray = fx2z_expansion;
    else if((l == 2) && (k == 1)) coefficientArray = fy2x_expansion;
    else if((l == 2) && (m == 1)) coefficientArray = fy2z_expansion;
    else if((m == 2) && (k == 1)) coefficientArray = fz2x_expansion;
    else if((m == 2) && (l == 1)) coefficientArray = fz2y_expansion;
    else if((k == 1) && (l == 1) && (m == 1)) 
      coefficientArray = fxyz_expansion;
    break;
  case 4:
    if(k == 4) coefficientArray = gx4_expansion;
    else if(l == 4) coefficientArray = gy4_expansion;
    else if(m == 4) coefficientArray = gz4_expansion;
    else if((k == 3) && (l == 1)) coefficientArray = gx3y_expansion;
    else if((k == 3) && (m == 1)) coefficientArray = gx3z_expansion;
    else if((l == 3) && (k == 1)) coefficientArray = gy3x_expansion;
    else if((l == 3) && (m == 1)) coefficientArray = gy3z_expansion;
    else if((m == 3) && (k == 1)) coefficientArray = gz3x_expansion;
    else if((m == 3) && (l == 1)) coefficientArray = gz3y_expansion;
    else if((k == 2) && (l == 2)) coefficientArray = gx2y2_expansion;
    else if((k == 2) && (m == 2)) coefficientArray = gx2z2_expansion;
    else if((l == 2) && (m == 2)) coefficientArray = gy2z2_expansion;
    else if((k == 2) && (l == 1) && (m == 1)) 
      coefficientArray = gx2yz_expansion;
    else if((l == 2) && (k == 1) && (m == 1)) 
      coefficientArray = gy2xz_expansion;
    else if((m == 2) && (k == 1) && (l == 1)) 
      coefficientArray = gz2xy_expansion;
    break;
  case 5:
    if(k == 5) coefficientArray = hx5_expansion;
    else if(l == 5) coefficientArray = hy5_expansion;
    else if(m == 5) coefficientArray = hz5_expansion;
    else if((k == 4) && (l == 1)) coefficientArray = hx4y_expansion;
    else if((k == 4) && (m == 1)) coefficientArray = hx4z_expansion;
    else if((l == 4) && (k == 1)) coefficientArray = hy4x_expansion;
    else if((l == 4) && (m == 1)) coefficientArray = hy4z_expansion;
    else if((m == 4) && (k == 1)) coefficientArray = hz4x_expansion;
    else if((m == 4) && (l == 1)) coefficientArray = hz4y_expansion;
    else if((k == 3) && (l == 2)) coefficientArray = hx3y2_expansion;
    else if((k == 3) && (m == 2)) coefficientArray = hx3z2_expansion;
    else if((k == 3) && (l == 1) && (m == 1)) 
      coefficientArray = hx3yz_expansion;
    else if((l == 3) && (k == 2)) coefficientArray = hy3x2_expansion;
    else if((l == 3) && (m == 2)) coefficientArray = hy3z2_expansion;
    else if((l == 3) && (k == 1) && (m == 1)) 
      coefficientArray = hy3xz_expansion;
    else if((m == 3) && (k == 2)) coefficientArray = hz3x2_expansion;
    else if((m == 3) && (l == 2)) coefficientArray = hz3y2_expansion;
    else if((m == 3) && (k == 1) && (l == 1)) 
      coefficientArray = hz3xy_expansion;
    else if((k == 2) && (l == 2) && (m == 1)) 
      coefficientArray = hx2y2z_expansion;
    else if((k == 2) && (l == 1) && (m == 2)) 
      coefficientArray = hx2z2y_expansion;
    else if((k == 1) && (l == 2) && (m == 2)) 
      coefficientArray = hy2z2x_expansion;	 
    break;
  case 6:
    if(k == 6) coefficientArray = ix6_expansion;
    else if(l == 6) coefficientArray = iy6_expansion;
    else if(m == 6) coefficientArray = iz6_expansion;
    else if((k == 5) && (l == 1)) coefficientArray = ix5y_expansion;
    else if((k == 5) && (m == 1)) coefficientArray = ix5z_expansion;
    else if((l == 5) && (k == 1)) coefficientArray = iy5x_expansion;
    else if((l == 5) && (m == 1)) coefficientArray = iy5z_expansion;
    else if((m == 5) && (k == 1)) coefficientArray = iz5x_expansion;
    else if((m == 5) && (l == 1)) coefficientArray = iz5y_expansion;
    else if((k == 4) && (l == 2)) coefficientArray = ix4y2_expansion;
    else if((k == 4) && (m == 2)) coefficientArray = ix4z2_expansion;
    else if((k == 4) && (l == 1) && (m == 1)) 
      coefficientArray = ix4yz_expansion;
    else if((l == 4) && (k == 2)) coefficientArray = iy4x2_expansion;
    else if((l == 4) && (m == 2)) coefficientArray = iy4z2_expansion;
    else if((l == 4) && (k == 1) && (m == 1)) 
      coefficientArray = iy4xz_expansion;
    else if((m == 4) && (k == 2)) coefficientArray = iz4x2_expansion;
    else if((m == 4) && (l == 2)) coefficientArray = iz4y2_expansion;
    else if((m == 4) && (k == 1) && (l == 1)) 
      coefficientArray = iz4xy_expansion;
    else if((k == 3) && (l == 3)) coefficientArray = ix3y3_expansion;
    else if((k == 3) && (m == 3)) coefficientArray = ix3z3_expansion;
    else if((k == 3) && (l == 2) && (m == 1)) 
      coefficientArray = ix3y2z_expansion;
    else if((k == 3) && (l == 1) && (m == 2)) 
      coefficientArray = ix3z2y_expansion;
    else if((l == 3) && (m == 3)) coefficientArray = iy3z3_expansion;
    else if((l == 3) && (k == 2) && (m == 1)) 
      coefficientArray = iy3x2z_expansion;
    else if((l == 3) && (k == 1) && (m == 2)) 
      coefficientArray = iy3z2x_expansion;
    else if((m == 3) && (k == 2) && (l == 1)) 
      coefficientArray = iz3x2y_expansion;
    else if((m == 3) && (l == 2) && (k == 1)) 
      coefficientArray = iz3y2x_expansion;
    else if((k == 2) && (l == 2) && (m == 2)) 
      coefficientArray = ix2y2z2_expansion;
    break;
  }
    // Without a table the term is dropped and nothing is added.
    if(coefficientArray == null) return;
    int lMax = k+l+m;
    // A monomial of total power n feeds degrees 0 to n, cut off at MAX_ORDER.
    if(lMax > MAX_ORDER) lMax = MAX_ORDER;
    i = 0;
    // Table index i runs across degrees and non-negative orders together: degree 0 uses entry 0,
    // degree 1 entries 1-2, degree 2 entries 3-5 and degree 3 entries 6-9.
    for(int am = 0; am <= lMax; am++) {
      // Scale factor p^-((n+am)/2 + 1.5) for total power n and degree am. An s-type term (n 0) at
      // degree 0 is divided by p^1.5, and an n 2 term at degree 2 by p^3.5.
      double f = fijk/Math.pow(p, (k+l+m+am)*0.5+1.5);
      for(int m1 = 0; m1 <=am; m1++) {
	// Worked example: am 2 with m1 1 gives mPos 6, posM 7, negM 5 and phase -1.
	int mPos = (am*am)+am;
	int negM = mPos-m1;
	int posM = mPos+m1;
	phase = m1 % 2 == 0 ? 1 : -1;
	// With an even y power, the negative order gets the same real value times (-1)^m1. With an odd
	// y power, the value goes to the imaginary row and the negative order gets minus (-1)^m1 times
	// it, the pattern potentialAt reads back.
	if(parity == 0) {
	  coefficients[0][posM] += f*coefficientArray[i];
	  // Order zero has a single slot, so it is not written twice.
	  if(m1 != 0) 
	    coefficients[0][negM] += phase*f*coefficientArray[i];
	} else {
	  coefficients[1][posM] += f*coefficientArray[i];
	  if(m1 != 0) 
	    coefficients[1][negM] -= phase*f*coefficientArray[i];
	}
	i++;
      }
    }
  }

  /**
   * Rewrites the moments as an expansion about the given point. Each moment of degree l is rebuilt
   * from the moments of degree l2<=l times a regular solid harmonic of the shift, with square-root
   * binomial weights and complex products.
   */
  private void moveTo(double newX, double newY, double newZ) {
    // The shift vector runs from the given point to the current centre; its length, polar cosine
    // and azimuth feed Rlm.
    newX = x-newX;
    newY = y-newY;
    newZ = z-newZ;
    double r = Math.sqrt(newX*newX+newY*newY+newZ*newZ);
    // Shifts shorter than tol leave the moments unchanged; this is the path nuclear charges take
    // at their own atoms.
    if(r < tol) return;
    double cosTheta = newZ/r;
    double phi = Math.atan2(newY, newX);
    int l2, vectorPos;
    double binom, rotm[] = new double[2], rotp[] = new double[2];
    // New moments accumulate in a separate array so the old ones stay readable throughout the
    // rebuild.
    double[][] temp = new double[2][(MAX_ORDER+1)*(MAX_ORDER+1)];
    for(int i=0; i<(MAX_ORDER+1)*(MAX_ORDER+1); i++) {
      temp[0][i] = temp[1][i] = 0.0;
    }
    // outPos walks degree l upward from 0 and, within it, order m1 from -l to l, matching the
    // layout index l*l+l+m1.
    int outPos = 0;
    for(int l=0; l<=MAX_ORDER; l++) {
      for(int m1=-l; m1<=l; m1++) {
	for(l2=0; l2<=l; l2++) {
	  for(int m2=-l2; m2<=l2; m2++) {
	    // Only terms whose shift harmonic of degree l-l2 has a valid order |m1-m2| are kept; for
	    // example, l 1 with l2 1 keeps only m2 = m1, paired with a degree-0 shift harmonic.
	    if(Math.abs(m1-m2) <= (l-l2)) {
	      binom = Math.sqrt(MathUtil.binomial(l+m1, l2+m2)*
				MathUtil.binomial(l-m1, l2-m2));
	      vectorPos = (l2*l2)+l2+m2;
	      rotp[0] = coefficients[0][vectorPos];
	      rotp[1] = coefficients[1][vectorPos];
	      Rlm(l-l2, m1-m2, r, cosTheta, phi, rotm);
	      // Complex product of the old moment and the shift harmonic, split into real and
	      // imaginary parts.
	      temp[0][outPos] += (rotp[0]*rotm[0]-rotp[1]*rotm[1])*binom;
	      temp[1][outPos] += (rotp[1]*rotm[0]+rotp[0]*rotm[1])*binom;
	    }
	  }
	}
	outPos++;
      }
    }
    // The instance now holds the new array; references taken earlier from getCoefficients still
    // point at the old moments.
    coefficients = null;
    coefficients = temp;
  }

  /**
   * Regular solid harmonic of the shift: the real and imaginary parts that MathUtil.Ylm writes
   * into result are scaled by sqrt(4*pi/(2l+1)) * r^l. The result array must hold at least two
   * entries.
   */
  private void Rlm(int l, int m, double r, double cosTheta, double phi,
		   double[] result) {
    double c = Math.sqrt(4*Math.PI/(2*l+1))*MathUtil.ipow(r, l);
    MathUtil.Ylm(l, m, cosTheta, phi, result);
    result[0] *= c;
    result[1] *= c;
  }
}

package net.brivomex.mechanics.util;

/**
 * Base of the minimizers: the function and its gradient take 1-based vectors (element 0 unused).
 */
public abstract class Minimizer
{
	/**
	 * Iterations done by the last minimize call.
	 */
	public int iter;
	/**
	 * Function value at the point minimize returns.
	 */
	public double fret;

	protected abstract double func(double[] x);

	protected abstract void dfunc(double[] x, double[] gradient);
}

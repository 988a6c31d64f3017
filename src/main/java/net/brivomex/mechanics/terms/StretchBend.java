/*
 * Computes a stretch-bend cross term for the angle a-b-c, whose energy is a scaled force constant
 * times the angle deviation times the summed bond-length deviations. The constructor stores the
 * atoms and the bond and angle parameters, then init() picks the cross-term parameter by b's
 * class, counts hydrogens and drops the stretch for any bond to hydrogen. evaluate() reads
 * positions, subtracts gradients from the forces on a, b and c, and returns the energy; it relies
 * on init() having set param, nh and ang_nh.
 */
package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.mechanics.main.ForceField;
import net.brivomex.mechanics.molecule.Atom;

// Stretch-bend cross term. Evaluates energy and adds forces.
//
////////////////////////////////////////////////////////////////////////////

public class StretchBend extends MechanicsTerm
{
	////////////////////////////////////////////////////////////////////////
	// constructor given the three atoms
	////////////////////////////////////////////////////////////////////////

	public StretchBend(Atom a_, Atom b_, Atom c_,
		ForceField.BondStretchParam rba_param_,
		ForceField.BondStretchParam rbc_param_,
		ForceField.AngleBendParam ang_param_)
	{
		a = a_;
		b = b_;
		c = c_;
		rba_param = rba_param_;
		rbc_param = rbc_param_;
		ang_param = ang_param_;
		init();
	}

	////////////////////////////////////////////////////////////////////////
	// initialize parameters
	////////////////////////////////////////////////////////////////////////

	private void init()
	{
		ArrayList<ForceField.StretchBendParam> params = forceField.StretchBendParams;

		// find parameters for the central atom class (last match wins)

		param = null;

		// No break, so the last entry whose class_b equals b's class wins; class_a and class_c are
		// not compared.
		for (int i = 0; i < params.size(); i++) {

			ForceField.StretchBendParam p = params.get(i);

			if (p.class_b == b.atom_class) {
				param = p;
			}
		}

		// With no match the constructor throws, so the term is never built.
		if (param == null)
		{
			System.err.println( "Warning: cannot find parameters for stretch bend; " +
				"atom classes " + b.atom_class );
			throw new RuntimeException("Cannot find parameters for stretch bend; " +
				"atom classes " + b.atom_class);
		}

		// find whether there are bonds to hydrogen (for force constants)

		nh = 0;
		// nh ranges from 0 to 2 and indexes param.force; for H-C-H it is 2.
		if ( forceField.atomic[a.atom_class] == 1 ) { nh++; }
		if ( forceField.atomic[c.atom_class] == 1 ) { nh++; }

		// number of hydrogens on angle bend parameters

		ang_nh = 0;
		// ang_nh counts hydrogens on b other than a and c, and indexes ang_param.ideal.
		Atom[] subs = molecule.getGraph().getSubstituents(b);
		for (int i=0; i<subs.length; i++) {
			if ( subs[i] != a && subs[i] != c )
			if ( forceField.atomic[subs[i].atom_class] == 1 ) { ang_nh++; }
		}

		// turn off stretches for bonds to hydrogen

		if ( forceField.atomic[a.atom_class] == 1 ) { rba_param = null; }
		// A null parameter later zeroes that bond's stretch deviation and its gradient in
		// evaluate().
		if ( forceField.atomic[c.atom_class] == 1 ) { rbc_param = null; }
	}

	////////////////////////////////////////////////////////////////////////
	// evaluate energy and forces
	////////////////////////////////////////////////////////////////////////

	@Override
	public double evaluate()
	{
		double kba = param.force[nh];
		double ang_force = ang_param.ideal[ang_nh];
		double rba0 = rba_param !=null ? rba_param.ideal : 0;
		double rbc0 = rbc_param !=null ? rbc_param.ideal : 0;

		// distances and gradients

		double  xab  =  a.x - b.x;
		double  yab  =  a.y - b.y;
		double  zab  =  a.z - b.z;
		double  xcb  =  c.x - b.x;
		double  ycb  =  c.y - b.y;
		double  zcb  =  c.z - b.z;

		double rba = Math.sqrt( xab*xab + yab*yab + zab*zab );
		double rbc = Math.sqrt( xcb*xcb + ycb*ycb + zcb*zcb );

		// Flooring rp avoids division by zero when a, b and c are collinear and the cross product
		// vanishes.
		double zero = 1.0e-06;
		double  xt   =  ycb*zab - zcb*yab;
		double  yt   =  zcb*xab - xcb*zab;
		double  zt   =  xcb*yab - ycb*xab;
		double rt2 = xt*xt + yt*yt + zt*zt;
		double rp = Math.sqrt( rt2 );

		rp = Math.max( rp, zero );

		double cosine   =  (xab*xcb + yab*ycb + zab*zcb) / (rba*rbc);
		// Rounding can push the ratio just past ±1, where Math.acos returns NaN.
		cosine = Math.min(1.0, Math.max(-1.0, cosine));
		// Angles are in degrees, so dt is compared with the degree-valued ideal.
		double angle = radian * Math.acos(cosine);
		double dt  = angle - ang_force;
		// terma and termc scale in-plane perpendiculars into the angle's gradient at a and c, in
		// degrees per length.
		double terma = -radian / (rba*rba*rp);
		double termc =  radian / (rbc*rbc*rp);

		double  c2bax = (yab*zt - zab*yt) * terma;
		double  c2bay = (zab*xt - xab*zt) * terma;
		double  c2baz = terma * (xab*yt - yab*xt);
		double  c2bcx = (ycb*zt - zcb*yt) * termc;
		double  c2bcy = (zcb*xt - zt*xcb) * termc;
		double  c2bcz = termc * (yt*xcb - xt*ycb);

		// scaled force constant

		double force = 2.51118 * kba;

		// stretching terms

		double dr;
		double term_a;
		// term_c stays zero when rbc_param is null, removing c's stretch gradient.
		double term_c = 0;

		// bond a-b

		if (rba_param != null) {
			dr = rba - rba0;
			term_a = 1.0 / rba;
		} else {
			term_a = 0;
			dr = 0;
		}

		// bond b-c

		if (rbc_param != null) {
			// dr sums both deviations, e.g. rba 1.55 and rbc 1.50 against ideals 1.53 give 0.02 -
			// 0.03 = -0.01.
			dr = dr + rbc - rbc0;
			term_c = 1.0 / rbc;
		}

		// forces

		double  dedxa = (xab*term_a*dt + c2bax*dr) * force;
		double  dedya = (yab*term_a*dt + c2bay*dr) * force;
		double  dedza = force * (term_a*zab*dt + c2baz*dr);
		double  dedxc = (xcb*term_c*dt + c2bcx*dr) * force;
		double  dedyc = (ycb*term_c*dt + c2bcy*dr) * force;
		double  dedzc = force * (dt*(term_c*zcb) + c2bcz*dr);

		// apply forces

		a.fx -= dedxa;
		a.fy -= dedya;
		a.fz -= dedza;
		// b takes minus the sum of a's and c's gradients, so the net force is zero.
		b.fx -= -dedxa - dedxc;
		b.fy -= -dedya - dedyc;
		b.fz -= -dedza - dedzc;
		c.fx -= dedxc;
		c.fy -= dedyc;
		c.fz -= dedzc;

		// energy

		return force * dt * dr;
	}

	////////////////////////////////////////////////////////////////////////
	// members
	////////////////////////////////////////////////////////////////////////

	private static double radian = 180.0 / Math.PI;
	private int nh;
	private int ang_nh;
	private ForceField.StretchBendParam param;
	private Atom a, b, c;
	private ForceField.BondStretchParam rba_param;
	private ForceField.BondStretchParam rbc_param;
	private ForceField.AngleBendParam ang_param;
}

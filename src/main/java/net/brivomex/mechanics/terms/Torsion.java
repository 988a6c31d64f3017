package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.mechanics.main.ForceField;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.util.TransformUtil;

// Torsion term. Evaluates energy and adds forces.
//
////////////////////////////////////////////////////////////////////////////

public class Torsion extends MechanicsTerm
{
	////////////////////////////////////////////////////////////////////////
	// constructor given the four atoms
	////////////////////////////////////////////////////////////////////////

	public Torsion(Atom a_, Atom b_, Atom c_, Atom d_)
	{
		a = a_;
		b = b_;
		c = c_;
		d = d_;
		init();
	}

	////////////////////////////////////////////////////////////////////////
	// initialize parameters
	////////////////////////////////////////////////////////////////////////

	private void init()
	{
		// figure out what classes and ring size

		int [] classes = new int[4];
		classes[0] = a.atom_class;
		classes[1] = b.atom_class;
		classes[2] = c.atom_class;
		classes[3] = d.atom_class;
		// Ring size takes part in parameter lookup. is_valid_torsion falls back to acyclic
		// parameters.
		int ring_size = getRingSizeContaining(a, b, c, d);

		// look for an exact match

		int iparam = is_valid_torsion(classes, ring_size);
		boolean substituted = false;

		// look for a substituted match at the end positions

		if ( iparam < 0 )
		{
			// loop over the two end atoms

			double sub_dist = Double.MAX_VALUE;
			double[] dist = new double[1];

			// pos steps 0 then 3, so only the two end atoms are substituted here.
			for ( int pos = 0; pos < 4; pos += 3 )
			{
				// look in database
				int iparam_pos = find_valid_torsion(classes, ring_size, pos, dist);

				// the closest parameter
				if ( iparam_pos >= 0 && dist[0] < sub_dist )
				{
					sub_dist = dist[0];
					iparam = iparam_pos;
					substituted = true;
				}
			}

			// look for a substituted match at the central positions

			if ( iparam < 0 )
			{
				// loop over the two central atoms

				for ( int pos = 1; pos <= 2; pos++ )
				{
					// look in database
					int iparam_pos = find_valid_torsion(classes, ring_size, pos, dist);

					// the closest parameter
					if ( iparam_pos >= 0 && dist[0] < sub_dist )
					{
						sub_dist = dist[0];
						iparam = iparam_pos;
						substituted = true;
					}
				}
			}
		}

		// no match?

		if ( iparam < 0 )
		{
			// No parameter means the constructor throws. evaluate() can rely on param being set.
			System.err.println( "Warning: cannot find parameters for dihedral (ignoring); " +
				"atom classes " + a.atom_class + " " + b.atom_class + " " + c.atom_class + " " + d.atom_class );
			throw new RuntimeException("Cannot find parameters for dihedral (ignoring); " +
				"atom classes " + a.atom_class + " " + b.atom_class + " " + c.atom_class + " " + d.atom_class);
		}
		else
		{
			// extract parameters

			param = forceField.TorsionParams.get(iparam);

			// warnings

			if ( substituted )
			{
				System.err.println( "Warning: using substituted parameters for dihedral; " +
					"atom classes " + a.atom_class + " " + b.atom_class + " " + c.atom_class + " " + d.atom_class);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	// substitute a class with respect to the others
	////////////////////////////////////////////////////////////////////////

	// replace the class at position pos with the substitutes supplied by
	// TransformUtil until a torsion parameter matches; dist receives the
	// distance of the substitution

	private int find_valid_torsion(int[] classes, int ring_size, int pos, double[] dist)
	{
		int iparam_pos = -1;
		int [] chunk = new int[1];
		int [] updated_class = new int[1];

		// A copy is taken so that only position pos varies and the caller's classes stay intact.
		int [] classes_pos = new int[] {classes[0], classes[1], classes[2], classes[3]};

		// chunk starts at 0 for each position. The loop ends when transform returns false.
		chunk[0] = 0;

		// loop over the atom classes that might substitute

		while ( TransformUtil.transform(classes[pos], chunk, updated_class, dist) )
		{
			// try substituted class at this position

			classes_pos[pos] = updated_class[0];

			// look to see whether it matches

			iparam_pos = is_valid_torsion(classes_pos, ring_size);

			// if found a match, done

			if ( iparam_pos >= 0 ) { break; }
		}

		// This returns -1 when no substitute matches. dist is meaningful only on a match, where it
		// holds that substitute's distance.
		return iparam_pos;
	}

	////////////////////////////////////////////////////////////////////////
	// check if a given set of classes is a valid torsion
	////////////////////////////////////////////////////////////////////////

	private int is_valid_torsion(int[] classes, int ring_size)
	{
		// get the list of parameters

		ArrayList<ForceField.TorsionParam> params = forceField.TorsionParams;

		// try the given ring size first, then non-cyclic

		for ( int n = 0; n < 2; n++ )
		{
			// The first match in list order is returned. A reversed match counts the same as a
			// forward one.
			for ( int i = 0; i < params.size(); i++ )
			{
				ForceField.TorsionParam p = params.get(i);
	
				// case 1: forward

				if ( ( p.class_a == classes[0] && p.class_b == classes[1] &&
					p.class_c == classes[2] && p.class_d == classes[3] ) &&
					p.ring_size == ring_size )
				{
					return i;
				}
	
				// case 2: backward

				else if ( ( p.class_d == classes[0] && p.class_c == classes[1] &&
					p.class_b == classes[2] && p.class_a == classes[3]) &&
					p.ring_size == ring_size )
				{
					return i;
				}
			}

			// The second pass uses ring size 0. When ring_size is already 0, both passes are the
			// same.
			ring_size = 0;
		}

		return -1;
	}

	////////////////////////////////////////////////////////////////////////
	// evaluate energy and forces
	////////////////////////////////////////////////////////////////////////

	@Override
	public double evaluate()
	{

		// Energy is 0.5 * Σ vn(1 + cn cos nφ + sn sin nφ). For example, v3 with c3 = 1 and s3 = 0
		// gives v3 at φ = 0 and 0 at φ = 60°.
		double v1 = param.v1;
		double v2 = param.v2;
		double v3 = param.v3;
		double s1 = param.s1;
		double s2 = param.s2;
		double s3 = param.s3;
		double c1 = param.c1;
		double c2 = param.c2;
		double c3 = param.c3;

		// distances and gradients

		double xba =   b.x - a.x;
		double yba =   b.y - a.y;
		double zba =   b.z - a.z;
		double xcb =   c.x - b.x;
		double ycb =   c.y - b.y;
		double zcb =   c.z - b.z;
		double xdc =   d.x - c.x;
		double ydc =   d.y - c.y;
		double zdc =   d.z - c.z;

		// normals to the a-b-c and b-c-d planes

		double xt   =  yba*zcb - ycb*zba;
		double yt   =  zba*xcb - zcb*xba;
		double zt   =  xba*ycb - xcb*yba;
		double xu   =  ycb*zdc - ydc*zcb;
		double yu   =  zcb*xdc - zdc*xcb;
		double zu   =  xcb*ydc - xdc*ycb;

		// cross product of the normals

		double  xtu    =  yt*zu - yu*zt;
		double  ytu    =  zt*xu - zu*xt;
		double  ztu    =  xt*yu - xu*yt;
		double rt2    =  xt*xt  +  yt*yt  +  zt*zt;
		double ru2    =  xu*xu  +  yu*yu  +  zu*zu;
		double rtru   =  Math.sqrt( rt2 * ru2 );

		// A zero normal means three collinear atoms. The torsion is then undefined, so no energy
		// or force is added.
		if ( rtru == 0.0 ) { return 0; }

		double rcb    =  Math.sqrt( xcb*xcb + ycb*ycb + zcb*zcb );
		double cosine   =  ( xt*xu + yt*yu + zt*zu ) / rtru;
		// Projecting t×u on the b→c bond gives the sign of the angle, so sine spans the full
		// ±180°.
		double sine     =  ( xcb*xtu + ycb*ytu + zcb*ztu )
					/ (rcb * rtru);

		// cosine and sine of 2 * angle

		double cosine2  =  cosine*cosine - sine*sine;
		double sine2    =  2.0 * cosine * sine;

		// cosine and sine of 3 * angle

		double cosine3  =  cosine*cosine2 - sine*sine2;
		double sine3    =  cosine*sine2 + sine*cosine2;

		// add torsional energy

		double energy = ( v1*(cosine*c1 + sine*s1 + 1.0)
					    + v2*(cosine2*c2 + sine2*s2 + 1.0)
					    + v3*(cosine3*c3 + sine3*s3 + 1.0)) * 0.5;

		// derivative of the energy with respect to the torsion angle

		double de = (v1*(cosine*s1 - sine*c1) + v2*((cosine2*s2 - sine2*c2)*2.0) + v3*((cosine3*s3 - sine3*c3)*3.0)) * 0.5;

		// vectors for the chain rule

		double  xca  =  c.x - a.x;
		double  yca  =  c.y - a.y;
		double  zca  =  c.z - a.z;
		double  xdb  =  d.x - b.x;
		double  ydb  =  d.y - b.y;
		double  zdb  =  d.z - b.z;

		// These are the gradients of φ with respect to the two normals t and u, scaled by de. They
		// have opposite signs.
		double  dedxt  =  (yt*zcb - ycb*zt) * de / (rt2*rcb);
		double  dedyt  =  (zt*xcb - zcb*xt) * de / (rt2*rcb);
		double  dedzt  =  (xt*ycb - yt*xcb) * de / (rt2*rcb);
		double  dedxu  =  (yu*zcb - ycb*zu) * (-de) / (ru2*rcb);
		double  dedyu  =  (zu*xcb - zcb*xu) * (-de) / (ru2*rcb);
		double  dedzu  =  -de * (xu*ycb - yu*xcb) / (ru2*rcb);

		// apply forces

		// a

		a.fx -= zcb * dedyt  -  ycb * dedzt;
		a.fy -= xcb * dedzt  -  zcb * dedxt;
		a.fz -= ycb * dedxt  -  xcb * dedyt;

		// b

		b.fx -= yca*dedzt - zca*dedyt + zdc*dedyu - ydc*dedzu;
		b.fy -= zca*dedxt - xca*dedzt + xdc*dedzu - zdc*dedxu;
		b.fz -= xca*dedyt - yca*dedxt + ydc*dedxu - xdc*dedyu;

		// c

		c.fx -= zba*dedyt - yba*dedzt + ydb*dedzu - zdb*dedyu;
		c.fy -= dedzt*xba - zba*dedxt + zdb*dedxu - xdb*dedzu;
		c.fz -= dedxt*yba - xba*dedyt + xdb*dedyu - ydb*dedxu;

		// d

		d.fx -= zcb * dedyu  -  ycb * dedzu;
		d.fy -= xcb * dedzu  -  zcb * dedxu;
		d.fz -= ycb * dedxu  -  xcb * dedyu;

		// return energy

		return energy;
	}

	////////////////////////////////////////////////////////////////////////
	// members
	////////////////////////////////////////////////////////////////////////

	protected ForceField.TorsionParam param;
	protected Atom a, b, c, d;
}

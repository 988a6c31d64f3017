package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.mechanics.graph.MoleculeGraph;
import net.brivomex.mechanics.molecule.Atom;

// Van der Waals term. Evaluates energy and adds forces.
//
////////////////////////////////////////////////////////////////////////////

public class VanDerWaals extends MechanicsTerm
{
	////////////////////////////////////////////////////////////////////////
	// constructor over all atoms of the molecule
	////////////////////////////////////////////////////////////////////////

	public VanDerWaals()
	{
		// collect up the atoms

		int na = molecule.getAtoms().size();

		// excluded is na×na, so memory grows with the square of the atom count.
		atoms = new Atom[na];
		isite = new int[na];
		xsite = new double[na];
		ysite = new double[na];
		zsite = new double[na];
		excluded = new boolean[na][na];

		// atoms keeps the molecule's list order, so indexes from indexOf in init() line up with
		// isite and excluded.
		molecule.getAtoms().toArray(atoms);

		// initialize data

		init();
	}

	////////////////////////////////////////////////////////////////////////
	// initialize parameters
	////////////////////////////////////////////////////////////////////////

	private void init()
	{
		MoleculeGraph graph = molecule.getGraph();
		ArrayList<Atom> atoms = molecule.getAtoms();

		// start out saying doing all interactions

		for ( int i = 0; i < atoms.size(); i++)
		{
			for ( int j = 0; j < atoms.size(); j++)
			{
				excluded[i][j] = false;
			}
		}

		// skip some interactions

		for ( int i = 0; i < atoms.size(); i++)
		{
			Atom a = atoms.get(i);

			// skip atoms without a class

			if ( a.atom_class == -1 )
			{
				// isite stays 0 for unclassed atoms. evaluate() skips them before reading it.
				continue;
			}

			// get attachments

			Atom[] subs = graph.getSubstituents(a);

			// atoms with one attachment and a nonzero reduction use the attached atom as site

			if (subs.length == 1 && forceField.reduction[a.atom_class] != 0.0)
			{
				// A singly attached atom with a reduction puts its interaction site on the line to
				// the atom it is attached to.
				isite[i] = atoms.indexOf(subs[0]);
			}
			else
			{
				isite[i] = i;
			}

			// exclude 1-2 and 1-3 interactions

			for ( int j = 0; j < subs.length; j++)
			{
				Atom a1 = subs[j];

				Atom[] subs1 = graph.getSubstituents(a1);

				// exclude the direct connections

				excluded[i][atoms.indexOf(a1)] = true;

				// exclude the connections to these

				for ( int k = 0; k < subs1.length; k++)
				{
					Atom a2 = subs1[k];

					// The 1-3 loop also excludes i with itself. 1-4 pairs stay included.
					excluded[i][atoms.indexOf(a2)] = true;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	// evaluate energy and forces
	////////////////////////////////////////////////////////////////////////

	@Override
	public double evaluate()
	{

		// parameters for 6-exp

		double rv9  = 290000.0;
		double dlb1 = 12.5;
		double v6 = 144.0;

		// short range scale for the rhoa^6 form, continuous at rhoa == 4

		double rexp = Math.exp ( -6.25 );
		double rhal = (rexp*rv9 - v6) / 4096.0;

		// constants

		double exp6   =    12.0;
		double exp12   =   13.5;
		double exp9   =    2.25;
		double quote4   =  4.0;

		// do the sites

		for (int i=0; i<atoms.length; i++) {

			// Every site is placed before the pair loop because pairs read xsite[j] for j > i.
			// With red 0.9 and a bond of 1.0, the site lies 0.9 from the attached atom. When
			// isite[i] == i, the site is the atom itself.
			if ( atoms[i].atom_class == -1 ) { continue; }

			int site = isite[i];
			double red = forceField.reduction[ atoms[i].atom_class ];
			xsite[i] = (atoms[i].x - atoms[site].x) * red + atoms[site].x;
			ysite[i] = (atoms[i].y - atoms[site].y) * red + atoms[site].y;
			zsite[i] = (atoms[i].z - atoms[site].z) * red + atoms[site].z;
		}

		double energy = 0;

		// Only j > i is visited, so each pair counts once.
		for ( int i = 0; i < atoms.length - 1; i++)
		{
			// skip atoms without a class

			if ( atoms[i].atom_class == -1 ) { continue; }

			// a

			int isite_i = isite[i];
			double red_i = forceField.reduction[ atoms[i].atom_class ];
			double red_i_c = 1.0 - red_i;
			int atom_class_i = atoms[i].atom_class;
			double x_ai = xsite[i];
			double y_ai = ysite[i];
			double z_ai = zsite[i];

			for ( int j = i + 1; j < atoms.length; j++)
			{
				// check exclusion list

				if ( excluded[i][j] ) { continue; }

				// b

				int jsite_j  = isite[j];
				int atom_class_j = atoms[j].atom_class;

				// skip atoms without a class

				if ( atom_class_j == -1 ) { continue; }

				// deltas

				double x_ij = x_ai - xsite[j];
				double y_ij = y_ai - ysite[j];
				double z_ij = z_ai - zsite[j];

				// squared distance

				double dr2 = x_ij*x_ij + y_ij*y_ij + z_ij*z_ij;

				// get parameters

				double rg = forceField.sigma[atom_class_j][atom_class_i];
				double eg = forceField.epsilon[atom_class_j][atom_class_i];

				// energy and derivative

				double de,dr;
				double rhoa = rg*rg / dr2;

				// cube of rhoa

				double rhoa3    =  rhoa * rhoa * rhoa;

				dr  =  Math.sqrt( dr2 );

				// calculate energy

				if ( rhoa <= quote4 )
				{
					// eg*(rv9·exp(-12.5 r/rg) − 2.25 (rg/r)^6). de is its r-derivative, and 13.5 =
					// 6 × 2.25.
					double t1     =  rv9 * Math.exp( -dlb1 / Math.sqrt( rhoa ) );
					double t2     =  exp9 * rhoa3;
					energy     +=  eg * ( t1 - t2 );
					de     =  eg * ( -dlb1 / rg * t1 + exp12 * rhoa3 / dr );
				}
				else
				{
					double dlt6 = eg*rhal*(rhoa3*rhoa3);
					energy     +=  dlt6;
					de     =  -exp6*dlt6 / dr;
				}

				// Dividing by dr turns dE/dr into a factor on the delta components.
				de = de / dr;
				double de_xij = de * x_ij;
				double de_yij = de * y_ij;
				double de_zij = de * z_ij;

				// apply forces

				if ( i == isite_i )
				{
					atoms[i].fx -= de_xij;
					atoms[i].fy -= de_yij;
					atoms[i].fz -= de_zij;
				}
				else
				{
					atoms[i].fx -= red_i*de_xij;
					atoms[i].fy -= red_i*de_yij;
					atoms[i].fz -= red_i*de_zij;

					atoms[isite_i].fx -= red_i_c*de_xij;
					atoms[isite_i].fy -= red_i_c*de_yij;
					atoms[isite_i].fz -= red_i_c*de_zij;
				}

				// j gets the opposite sign because x_ij points from site j to site i.
				if ( j == jsite_j )
				{
					atoms[j].fx += de_xij;
					atoms[j].fy += de_yij;
					atoms[j].fz += de_zij;
				}
				else
				{
					double red_j = forceField.reduction[ atoms[j].atom_class ];
					double red_j_c = 1.0 - red_j;

					atoms[j].fx += red_j*de_xij;
					atoms[j].fy += red_j*de_yij;
					atoms[j].fz += red_j*de_zij;

					atoms[jsite_j].fx += red_j_c*de_xij;
					atoms[jsite_j].fy += red_j_c*de_yij;
					atoms[jsite_j].fz += red_j_c*de_zij;
				}
			}
		}

		return energy;
	}

	////////////////////////////////////////////////////////////////////////
	// members
	////////////////////////////////////////////////////////////////////////

	private Atom[] atoms;
	private int[] isite;
	private double[] xsite, ysite, zsite;
	private boolean[][] excluded;
}

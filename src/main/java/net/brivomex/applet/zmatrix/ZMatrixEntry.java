package net.brivomex.applet.zmatrix;

import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.util.EditUtil;

/**
* This class represents an individual entry in the Z-Matrix. This includes the atom pattern,
* and the information to display, as well as optimization and other flags.
*/
public class ZMatrixEntry
{
	public Atom atom, atom2, atom3, atom4;
	public String dihedralVar, angleVar, lengthVar;

	public int opt_dihedral, opt_angle, opt_length;

	public double dihedralScan_stop, dihedralScan_start, angleScan_stop, angleScan_start, lengthScan_stop, lengthScan_start;
	public int dihedralScan_steps, angleScan_steps, lengthScan_steps;

	/**
	 * Values stored in the opt_* fields. scan1 and scan2 mark the first and second scanned
	 * coordinate.
	 */
	public static final int optimize = 0;
	public static final int fix = 1;
	public static final int scan1 = 2;
	public static final int scan2 = 3;

	public ZMatrixEntry()
	{ atom4 = atom3 = atom2 = atom = null; dihedralVar = angleVar = lengthVar = ""; opt_dihedral = opt_angle = opt_length = optimize; }

	/**
	 * NaN when the reference is absent, so the first entry yields NaN for all three.
	 */
	public double getBondLength()
	{
		if (atom2 == null) {return Double.NaN;}
		return EditUtil.getBondLength(atom, atom2);
	}

	public double getBondAngle()
	{
		if (atom3 == null) {return Double.NaN;}
		return EditUtil.getBondAngle(atom, atom2, atom3);
	}

	public double getDihedralAngle()
	{
		if (atom4 == null) {return Double.NaN;}
		return EditUtil.getDihedralAngle(atom, atom2, atom3, atom4);
	}
}

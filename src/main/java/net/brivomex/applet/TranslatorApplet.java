package net.brivomex.applet;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.applet.translator.Translator;
import net.brivomex.applet.util.CleanupUtil;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.util.SymmetryUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;
import net.brivomex.mobile.util.ReflectionUtil;

public class TranslatorApplet {

	private Model model;

	// Z-matrix
	public int dimScanned;
	public int dimFixed;
	public int dimFreedom;
	public String varScanned;
	public double scanStart;
	public double scanStop;
	public int scanSteps;
	public String varScanned2;
	public double scanStart2;
	public double scanStop2;
	public int scanSteps2;
	public String varFixed;

	// molecule info
	public int nperiodic;
	public int charge, nelec, natom, dimOpt;
	public String stoichiometry;

	public boolean suggestCartesians;
	public double molarMass;
	public boolean hasExactSymmetry;

	public TranslatorApplet() {

		model = new Model();
		dimScanned = 0;
		dimFixed = 0;
		dimFreedom = 0;
		charge = 0;
		nelec = 0;
		natom = 0;
		stoichiometry = "";

	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
		calcDegFreedom();
	}

	/**
	 * Gets the geometry of the molecule with the given mode and no options.
	 * 
	 * @param mode
	 * Mode to get geometry
	 * 
	 * @return
	 * Formated geometry or an error message.
	 */
	public String getGeometry(String mode) {
		return getGeometry(mode, "");
	}

	/**
	 * Gets the geometry of the molecule with the given mode.
	 *  
	 * @param mode
	 * Mode of geometry
	 * 
	 * @param options
	 * Translator options
	 * 
	 * @return
	 * The geometry in the given mode, or an error message.
	 */
	public String getGeometry(String mode, String options) {
		Translator translator = null;
		StringWriter writer;
		try {
			// The mode names a class in the translator package. Any failure is returned as its
			// message text in place of geometry.
			translator = (Translator) ReflectionUtil
					.getReflectionProvider().newInstance("net.brivomex.applet.translator." + mode);
			translator.setOptions(options);
			writer = new StringWriter();
			translator.save(writer, model);
		} catch (Exception ex) {
			System.err.println(ex.toString());
			return ex.toString();
		}
		// Derived fields are refreshed only after a successful save.
		calcDegFreedom();

		return writer.toString();
	}

	/**
	 * Sets the model for the given geometry
	 * 
	 * @param geometry
	 * Geometry to set the model to
	 * 
	 * @param mode
	 * Mode of the geometry
	 * 
	 * @return
	 * status code:
	 * 0: OK
	 * -1: Failed
	 */
	public int setGeometry(String geometry, String mode) {
		return setGeometry(geometry, mode, "");
	}

	/**
	 * Sets the model for the given geometry
	 * 
	 * @param geometry
	 * Geometry to set the model to
	 * 
	 * @param mode
	 * Mode of the geometry
	 * 
	 * @param options
	 * Translator options
	 *  
	 * @return
	 * status code:
	 * 0: OK
	 * -1: Failed
	 */
	public int setGeometry(String geometry, String mode, String options) {

		Translator translator = null;
		try {
			translator = (Translator) ReflectionUtil
					.getReflectionProvider().newInstance("net.brivomex.applet.translator." + mode);
			translator.setOptions(options);
			// Derived fields are not recalculated here; they stay as they were until setModel or
			// getGeometry runs.
			translator.load(new StringReader(geometry), model);
		} catch (Exception ex) {
			System.err.println(ex.toString());
			return -1;
		}

		return 0;
	}

	public void generateBonds() {
		CleanupUtil.generateBonds(model.getMolecule());
	}

	public void setForceField(String str) {
		CleanupUtil.cleanupAtomClasses(model.getMolecule(), str);
	}

	private void calcDegFreedom() {
		ArrayList atoms = model.getMolecule().getAtoms();
		natom = atoms.size();
		nperiodic = model.getUnitCell().getNPeriodic();
		// Two atoms have one internal coordinate (the bond length); otherwise 3N-6 but never below
		// zero, e.g. 3 atoms give 3 and 4 atoms give 6.
		dimFreedom = (natom == 2) ? 1 : Math.max(0, 3 * natom - 6);

		// examine zmat for constrained variables
		ZMatrixDescription zmat = model.getMolecule().getZMatrix();

		dimScanned = 0;
		dimFixed = 0;
		varScanned2 = "";
		varScanned = "";
		varFixed = "";
		boolean swap = false;
		boolean scanned = false;
		int i;
		// Option codes per coordinate: 1 is fixed, 2 is the first scan and 3 the second scan. If
		// several entries share a code, only the last one's variable and range are kept, but each
		// one still counts in dimScanned.
		for (i = 0; i < zmat.size(); i++) {
			ZMatrixEntry ze = zmat.getEntry(i);
			Atom a2 = ze.atom2, a3 = ze.atom3, a4 = ze.atom4;
			if ((a2 != null) && (ze.opt_length == ZMatrixEntry.fix)) {
				varFixed += ze.lengthVar + ",";
				dimFixed++;
			} else if ((a2 != null) && (ze.opt_length == ZMatrixEntry.scan1)) {
				varScanned = ze.lengthVar;
				scanStart = ze.lengthScan_start;
				scanStop = ze.lengthScan_stop;
				scanSteps = ze.lengthScan_steps;
				dimScanned++;
				scanned = true;
			} else if ((a2 != null) && (ze.opt_length == ZMatrixEntry.scan2)) {
				// A code 3 seen before any code 2 means the second scan comes first in the
				// Z-matrix, so the pair is swapped below.
				if (!scanned)
					swap = true;
				varScanned2 = ze.lengthVar;
				scanStart2 = ze.lengthScan_start;
				scanStop2 = ze.lengthScan_stop;
				scanSteps2 = ze.lengthScan_steps;
				dimScanned++;
			}

			if ((a3 != null) && (ze.opt_angle == ZMatrixEntry.fix)) {
				varFixed += ze.angleVar + ",";
				dimFixed++;
			} else if ((a3 != null) && (ze.opt_angle == ZMatrixEntry.scan1)) {
				varScanned = ze.angleVar;
				scanStart = ze.angleScan_start;
				scanStop = ze.angleScan_stop;
				scanSteps = ze.angleScan_steps;
				dimScanned++;
				scanned = true;
			} else if ((a3 != null) && (ze.opt_angle == ZMatrixEntry.scan2)) {
				if (!scanned)
					swap = true;
				varScanned2 = ze.angleVar;
				scanStart2 = ze.angleScan_start;
				scanStop2 = ze.angleScan_stop;
				scanSteps2 = ze.angleScan_steps;
				dimScanned++;
			}

			if ((a4 != null) && (ze.opt_dihedral == ZMatrixEntry.fix)) {
				varFixed += ze.dihedralVar + ",";
				dimFixed++;
			} else if ((a4 != null) && (ze.opt_dihedral == ZMatrixEntry.scan1)) {
				varScanned = ze.dihedralVar;
				scanStart = ze.dihedralScan_start;
				scanStop = ze.dihedralScan_stop;
				scanSteps = ze.dihedralScan_steps;
				dimScanned++;
				scanned = true;
			} else if ((a4 != null) && (ze.opt_dihedral == ZMatrixEntry.scan2)) {
				if (!scanned)
					swap = true;
				varScanned2 = ze.dihedralVar;
				scanStart2 = ze.dihedralScan_start;
				scanStop2 = ze.dihedralScan_stop;
				scanSteps2 = ze.dihedralScan_steps;
				dimScanned++;
			}
		}
		// Optimized coordinates are what is left after fixed and scanned ones, e.g. 6 - 1 - 1 = 4
		// for a four-atom molecule.
		dimOpt = dimFreedom - dimFixed - dimScanned;

		// Scanned variables are also listed as fixed, after the truly fixed ones, and the trailing
		// comma is then dropped, giving e.g. "R1,A2".
		if (varScanned.length() > 0)
			varFixed += varScanned + ",";
		if (varScanned2.length() > 0)
			varFixed += varScanned2 + ",";
		if (varFixed.length() > 0)
			varFixed = varFixed.substring(0, varFixed.length() - 1);

		// Swapping leaves varScanned holding whichever scan variable appears first in the
		// Z-matrix.
		if (swap) {
			String v = varScanned;
			double s = scanStart;
			double e = scanStop;
			int ns = scanSteps;
			varScanned = varScanned2;
			scanStart = scanStart2;
			scanStop = scanStop2;
			scanSteps = scanSteps2;
			varScanned2 = v;
			scanStart2 = s;
			scanStop2 = e;
			scanSteps2 = ns;
		}

		// elemental and other chemical info
		charge = nelec = 0;
		stoichiometry = "";
		// Indexed by atomic number, so it needs ZMax + 1 slots.
		int stoich[] = new int[AtomProperties.getZMax() + 1];
		// Paired with b as inclusive ranges: C, H, O, N, then the rest by atomic number (2 to 5,
		// then 9 up), so each element appears once, e.g. water gives "H2O".
		int a[] = {
				6,
				1,
				8,
				7,
				2,
				9};
		int b[] = {
				6,
				1,
				8,
				7,
				5,
				AtomProperties.getZMax()};

		for (i = 1; i <= AtomProperties.getZMax(); i++)
			stoich[i] = 0;
		suggestCartesians = false;
		molarMass = 0;
		Atom atom;
		for (i = 0; i < atoms.size(); i++) {
			atom = (Atom) atoms.get(i);
			nelec += atom.atomProperties.atomicNumber;
			charge += atom.charge;
			molarMass += atom.atomProperties.atomicMass;
			stoich[atom.atomProperties.atomicNumber]++;
		}
		for (int j = 0; j < 6; j++) {
			for (i = a[j]; i <= b[j]; i++) {
				if (stoich[i] > 0) {
					stoichiometry += AtomProperties
							.getStockAtomProperties(i)
							.symbol;
					// A count of one is left out, as in formula notation.
					if (stoich[i] > 1)
						stoichiometry += stoich[i];
				}
			}
		}
		if (nperiodic > 0)
			suggestCartesians = true;

		// near-linear bond angles favour Cartesian coordinates
		if (atoms.size() >= 4) {
			// Angles are only defined from the third entry on; a bond angle within 1 degree of 180
			// makes internal coordinates ill-suited.
			for (i = 2; i < zmat.size(); i++) {
				ZMatrixEntry ze = zmat.getEntry(i);
				if (Math.abs(EditUtil.getBondAngle(ze.atom, ze.atom2, ze.atom3)
						- 180) < 1)
					suggestCartesians = true;
			}
		}

		try {
			hasExactSymmetry = SymmetryUtil.hasExactSymmetry(model.getMolecule());
		} catch (java.lang.InterruptedException ex) {
			hasExactSymmetry = true;
		}
	}
	
	public Model getModelFromURL(int t) {
		return null;
	}

}

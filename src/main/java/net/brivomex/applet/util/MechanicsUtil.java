/*
 * Runs a molecular mechanics calculation on a Molecule by writing it as Tinker text and passing
 * that to Mechanics.run. When updateCoords is set, the Tinker output is read back into a scratch
 * Model and the new coordinates are copied onto the original atoms. generateVibrationalModeString
 * formats one eigenvector column of the results as text.
 */
package net.brivomex.applet.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.translator.TinkerFormat;
import net.brivomex.mechanics.main.Mechanics;

public class MechanicsUtil {

	public static Mechanics.MechanicsResults optmizeGeometry(Molecule molecule,
			boolean updateCoords, boolean setPartialCharges, boolean printFreqs,
			boolean frozenAtoms) {
		// Prepare input in Tinker format
		Model tempmodel = new Model();
		StringWriter sw = new StringWriter();
		TinkerFormat tinkerformat = new TinkerFormat();
		if (frozenAtoms) {
			tinkerformat.setOptions("writeFrozenAtoms=true");
		}
		try {
			tempmodel.setMolecule(molecule);
			// A save failure is only printed; the run still goes ahead on whatever text was
			// written.
			tinkerformat.save(sw, tempmodel);
		} catch (Exception ex) {
			System.err.println(ex.toString());
		}
		StringReader sr = new StringReader(sw.toString());

		// Run the molecular mechanics calculation
		StringWriter outWriter = new StringWriter();
		Mechanics.MechanicsResults results = new Mechanics.MechanicsResults();
		try {
			results = Mechanics.run(sr, outWriter, updateCoords,
					setPartialCharges, printFreqs, updateCoords);
		} catch (RuntimeException e) {
			// A RuntimeException from the run becomes an error result carrying its message, and
			// the molecule is left untouched.
			results.error = true;
			results.errorMsg = e.getMessage();
			System.err.println(results.errorMsg);
			return results;
		}

		// optimize done, skip change coordinates?
		if (!updateCoords) {
			return results;
		}

		// now change the coords
		StringReader outReader = new StringReader(outWriter.toString());
		// Read-in new molecule and change z-matrix coords
		try {
			// Loading targets a new Molecule rather than the caller's. On failure the error flag
			// is set and no coordinates change.
			tempmodel.setMolecule(new Molecule());
			tinkerformat.load(outReader, tempmodel);
		} catch (Exception ex) {
			System.err.println(ex.toString());
			results.error = true;
			return results;
		}
		// reset coords
		ArrayList<Atom> nwAtoms = tempmodel.getMolecule().getAtoms();
		// Copies by index, output atom i to z-matrix atom i, so the output must list atoms in
		// z-matrix order and no more of them than the z-matrix holds.
		Atom[] prevAtoms = molecule.getZMatrix().toArray();
		for (int i = 0; i < nwAtoms.size(); i++) {
			Atom a = nwAtoms.get(i);
			prevAtoms[i].vert_world.x = a.vert_world.x;
			prevAtoms[i].vert_world.y = a.vert_world.y;
			prevAtoms[i].vert_world.z = a.vert_world.z;
		}
		molecule.notifyObservers();

		return results;
	}

	public static String generateVibrationalModeString(
			Mechanics.MechanicsResults results, int i) {
		StringBuffer sb = new StringBuffer();

		// Rows come in x, y, z triples per atom, and i picks the mode column; the output reads
		// "1,x,y,z:2,x,y,z..." with atoms numbered from 1.
		int n = results.eigenvectors.numRows / 3;
		int k = 0;
		for (int j = 1; j <= n; j++) {
			sb.append(j);
			for (int l = 0; l < 3; l++) {
				sb.append(",");
				sb.append(results.eigenvectors.get(k, i));
				++k;
			}
			sb.append(":");
		}
		// Drops the trailing colon; with fewer than three rows nothing was appended, and this call
		// throws.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

}

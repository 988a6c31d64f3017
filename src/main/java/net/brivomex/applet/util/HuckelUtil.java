/*
 * Converts the applet Molecule into a cubegen Molecule in Bohr units and passes it either to the
 * Huckel calculation or to a WavefunctionRepresentation chosen by file type.
 */
package net.brivomex.applet.util;

import java.util.ArrayList;

import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.scenery.properties.Wavefunction.WavefunctionGridData;
import net.brivomex.cubegen.EDRepresentation;
import net.brivomex.cubegen.ESPRepresentation;
import net.brivomex.cubegen.FukuiRepresentation;
import net.brivomex.cubegen.MOFileReader;
import net.brivomex.cubegen.MORepresentation;
import net.brivomex.cubegen.Wavefunction;
import net.brivomex.cubegen.WavefunctionRepresentation;
import net.brivomex.huckel.Huckel;

/**
 * A class which helps running Huckel and convert data between the old and new
 * Molecule and the cubegen Molecule.
 */
public class HuckelUtil {

	public static Wavefunction getHuckelWavefunction(Molecule mol) {
		return Huckel.huckel(molecule2molecule(mol));
	}

	/**
	 * Atoms are copied in getAtoms order, and only their atomic number and position are carried
	 * over.
	 */
	private static net.brivomex.cubegen.Molecule molecule2molecule(Molecule inmol) {
		net.brivomex.cubegen.Molecule cubeMol = new net.brivomex.cubegen.Molecule();

		ArrayList<Atom> atoms = inmol.getAtoms();
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = atoms.get(i);
			net.brivomex.cubegen.Atom cubeAtom = new net.brivomex.cubegen.Atom(
					a.atomProperties.atomicNumber, a.vert_world.x,
					a.vert_world.y, a.vert_world.z);

			// Convert from Ang. to Bohr
			cubeAtom.x /= WavefunctionGridData.BOHR;
			cubeAtom.y /= WavefunctionGridData.BOHR;
			cubeAtom.z /= WavefunctionGridData.BOHR;
			cubeMol.addAtom(cubeAtom);
		}

		return cubeMol;
	}

	public static WavefunctionRepresentation getRepresentation(
			Molecule molecule, Wavefunction wavefunction,
			MOFileReader.FileType fileType, int moNumber) {
		// A fresh cubegen molecule is built on every call.
		net.brivomex.cubegen.Molecule cubeMol = molecule2molecule(molecule);

		switch (fileType) {
		case MO:
			return new MORepresentation(cubeMol, wavefunction, moNumber);
		case DENSITY:
			return new EDRepresentation(cubeMol, wavefunction);
		case NUCLEOPHILIC:
		case ELECTROPHILIC:
		case RADICAL:
			// The index passed is the constant's declaration position minus 3, so reordering
			// MOFileReader.FileType changes which Fukui variant is built.
			return new FukuiRepresentation(cubeMol, wavefunction,
					fileType.ordinal() - 3);
		case ESP:
			return new ESPRepresentation(cubeMol, wavefunction);
		default:
			// Also reached by any FileType constant not listed above.
			throw new RuntimeException("Unknown file type");
		}
	}

}

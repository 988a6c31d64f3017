/*
 * Writes the molecule and its wavefunction grid in Gaussian cube layout, and refuses to load. Save
 * writes two title lines, a count-and-origin line, three axis lines from z to x, one line per
 * atom, and then every grid value, with all lengths divided by WavefunctionGridData.BOHR.
 */
package net.brivomex.applet.translator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.scenery.properties.Wavefunction;
import net.brivomex.applet.util.FormatUtil;

/**
 * Saves Gaussian cube files. The spaces and the formatting in this saver
 * are critical for the cube file layout.
 */
public class CubeFormat extends Translator {

	@Override
	public void load(Reader in, Model model) throws IOException {
		throw new IOException("Not implemented: Loading cube files currently not supported");
	}


	@Override
	public void save(Writer out, Model model) throws IOException
	{
		Molecule molecule = model.getMolecule();
		BufferedWriter bw = new BufferedWriter(out);
		ArrayList atoms = molecule.getAtoms();

		bw.write("BrivoMex MOViewer-generated cube file");
		bw.newLine();
		bw.write(" ");
		bw.newLine();

		// The missing-wavefunction check comes after the title lines and throws an unchecked
		// RuntimeException, which callers catching only IOException will not handle.
		if (model.getWavefunction() == null) {
			throw new RuntimeException("No wavefunction to output in CubeFileFormat::save");
		}

		Wavefunction.WavefunctionGridData grid = model.getWavefunction().getGridData();

		bw.write(
				FormatUtil.padValue(atoms.size(), 5, FormatUtil.RightJustified) +
				FormatUtil.padValue(grid.getXMin()/Wavefunction.WavefunctionGridData.BOHR, 12, FormatUtil.RightJustified) +
				FormatUtil.padValue(grid.getYMin()/Wavefunction.WavefunctionGridData.BOHR, 12, FormatUtil.RightJustified) +
				FormatUtil.padValue(grid.getZMin()/Wavefunction.WavefunctionGridData.BOHR, 12, FormatUtil.RightJustified));
		bw.newLine();

		// The axis lines go z, y, x, and each gives a point count and a step along only its own
		// axis, matching the value order below.
		bw.write(
				FormatUtil.padValue(grid.getNz(), 5, FormatUtil.RightJustified) +
				FormatUtil.padValue(0.0, 12, FormatUtil.RightJustified) +
				FormatUtil.padValue(0.0, 12, FormatUtil.RightJustified) +
				FormatUtil.padValue(grid.getDz()/Wavefunction.WavefunctionGridData.BOHR, 12, FormatUtil.RightJustified));
		bw.newLine();

		bw.write(
				FormatUtil.padValue(grid.getNy(), 5, FormatUtil.RightJustified) +
				FormatUtil.padValue(0.0, 12, FormatUtil.RightJustified) +
				FormatUtil.padValue(grid.getDy()/Wavefunction.WavefunctionGridData.BOHR, 12, FormatUtil.RightJustified) +
				FormatUtil.padValue(0.0, 12, FormatUtil.RightJustified));
		bw.newLine();

		bw.write(
				FormatUtil.padValue(grid.getNx(), 5, FormatUtil.RightJustified) +
				FormatUtil.padValue(grid.getDx()/Wavefunction.WavefunctionGridData.BOHR, 12, FormatUtil.RightJustified) +
				FormatUtil.padValue(0.0, 12, FormatUtil.RightJustified) +
				FormatUtil.padValue(0.0, 12, FormatUtil.RightJustified));
		bw.newLine();

		for (int i=0; i < atoms.size(); i++) {
			// Each atom line repeats the atomic number as the charge column before the
			// coordinates.
			int atomic_number = ((Atom)atoms.get(i)).atomProperties.atomicNumber;
			bw.write(
					FormatUtil.padValue(atomic_number, 5, FormatUtil.RightJustified) +
					FormatUtil.padValue((double) atomic_number, 12, FormatUtil.RightJustified) +
					FormatUtil.padValue(((Atom)atoms.get(i)).vert_world.x/Wavefunction.WavefunctionGridData.BOHR, 12, FormatUtil.RightJustified) +
					FormatUtil.padValue(((Atom)atoms.get(i)).vert_world.y/Wavefunction.WavefunctionGridData.BOHR, 12, FormatUtil.RightJustified) +
					FormatUtil.padValue(((Atom)atoms.get(i)).vert_world.z/Wavefunction.WavefunctionGridData.BOHR, 12, FormatUtil.RightJustified));
			bw.newLine();
		}

		// Values come from the mapped property when the representation has one, and otherwise from
		// the raw wavefunction samples.
		boolean bGridHasTheData = model.getWavefunction().getWavefunctionRepresentation().hasMappedProperty();
		// Here ix runs over z points and iz over x points; the sampler receives (x, y, z) as (iz,
		// iy, ix), so x varies fastest, as the cube layout expects.
		for (int ix = 0 ; ix < grid.getNz(); ix++) {
			for (int iy = 0; iy < grid.getNy(); iy++) {
				for (int iz = 0; iz < grid.getNx(); iz++) {
					double value;
					if (bGridHasTheData) {
						value = grid.fSampleProperty(iz, iy, ix);
					} else {
						value = grid.fSampleData(iz, iy, ix);
					}
					bw.write(
							FormatUtil.padValue(value, 12, FormatUtil.RightJustified));
					// Six values go on each line, then a break ends each x row. With Nx=8, breaks
					// follow iz=5 and iz=7. With Nx=6 the check skips iz=5, so the row ends with a
					// single break.
					if (iz % 6 == 5 && iz != grid.getNx()-1) {
						bw.newLine();
					}
				}
				bw.newLine();
			}
		}

		bw.flush();
	}

}

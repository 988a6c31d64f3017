/*
 * Builds a 1H peak list for one molecule and writes it in the record format NMRSpectrum reads.
 * Both public methods run the same pipeline: parse H shifts into peaks of height 20, merge the
 * peaks of H atoms bonded to the same C, O or N of hybridization 3, split each peak once per
 * coupled neighbouring H, and format the result. The averaging step fills averagedChemicalShifts,
 * which the splitting step reads to skip equivalent neighbours, so averaging must come first. When
 * a coupling matrix is given, the averaging step also averages it over the merged groups.
 */
package net.brivomex.applet.spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;

/**
 *
 *  Averages chemical shifts and couplings of equivalent H atoms (as in
 *  methyls) and splits the H1 peaks by their couplings.
 *
 */

public class NMRHelper {

	private Molecule molecule;
	/**
	 * Maps each Atom to its shift (a Double) after averaging; cleared and refilled by each
	 * averaging pass, and read by isNMREquivalentH.
	 */
	private HashMap averagedChemicalShifts = new HashMap();

	public NMRHelper(Molecule molecule){
		this.molecule = molecule;
	}

	public String getH1SpectrumAsString(String input,
		double frequency, double lineWidth) {
		ArrayList unaveragedPeaks = generateUnaveragedH1Peaks(input);
		double[][] coupling = null;
		ArrayList averagedPeaks = averageEquivalentH1PeaksAndCouplings(
			unaveragedPeaks, coupling);
		lineWidth = lineWidth / frequency;
		ArrayList splitPeaks = splitPeaks(averagedPeaks, coupling, lineWidth);
		return generateSpectrumString(splitPeaks);
	}

	public String getH1SpectrumAsString(String input, double frequency,
		String couplingInput) {
		// couplingInput holds one ':'-separated row per atom, and row i gives i + 1 comma values,
		// which is the lower triangle including the diagonal. Each value is divided by frequency
		// and mirrored so the matrix stays symmetric.
		int atomcount = molecule.getAtoms().size();
		double[][] coupling = new double[atomcount][atomcount];
		ArrayList parts1 = FormatUtil.split(couplingInput, ':');
		for (int i = 0; i < atomcount; i++) {
			ArrayList parts2 = FormatUtil.split((String) parts1.get(i), ',');
			for (int j = 0; j <= i; j++) {
				double c = Double.valueOf((String) parts2.get(j)).doubleValue();
				coupling[i][j] = c / frequency;
				coupling[j][i] = coupling[i][j];
			}
		}
		ArrayList unaveragedPeaks = generateUnaveragedH1Peaks(input);
		ArrayList averagedPeaks = averageEquivalentH1PeaksAndCouplings(
			unaveragedPeaks, coupling);
		// With a matrix present, splitPeaks reads every coupling from it, so the fixed value 0
		// never applies.
		ArrayList splitPeaks = splitPeaks(averagedPeaks, coupling, 0);
		return generateSpectrumString(splitPeaks);
	}

	/**
	 * A peak stays as it is unless its atom has exactly one substituent, that substituent is C, O
	 * or N, and its hybridization is 3. In that case the peaks of the substituent's other
	 * neighbours are folded in: shifts are averaged while heights add, so three H at 0.9, 1.0 and
	 * 1.1 with height 20 become one peak at 1.0 with height 60. Folded peaks are removed from the
	 * caller's list, so the outer loop does not visit them again.
	 */
	private ArrayList averageEquivalentH1PeaksAndCouplings(ArrayList peaks,
		double[][] coupling) {
		ArrayList nonredundantPeaks = new ArrayList();
		averagedChemicalShifts.clear();
		int atomcount = molecule.getAtoms().size();
		// One group per atom (0-based), each starting with the atom itself; a merged peak's atom
		// gains the indices of the atoms folded into it.
		ArrayList couplingIndices = new ArrayList();
		for (int i = 0; i < atomcount; i++) {
			couplingIndices.add(new ArrayList());
			((ArrayList) couplingIndices.get(i)).add(Integer.valueOf(i));
		}
		for (int i = 0; i < peaks.size(); i++) {
			NMRPeak peak = (NMRPeak) peaks.get(i);
			double x = peak.x;
			double y = peak.y;
			int atomIndex = peak.getAtomIndices().get(0).intValue();
			NMRPeak avgPeak = new NMRPeak(x, y, atomIndex);
			ArrayList avgAtoms = molecule.getAtoms();
			// Peak atom numbers are 1-based, while the atom list is 0-based.
			Atom carbon = (Atom) avgAtoms.get(atomIndex - 1);
			int substituentCount = molecule.getGraph().
				getSubstituentCount(carbon);
			if (substituentCount != 1) {
				nonredundantPeaks.add(peak);
				averagedChemicalShifts.put(carbon, Double.valueOf(peak.x));
				continue;
			}
			Atom substituent = molecule.getGraph().getSubstituents(carbon)[0];
			if ((!substituent.atomProperties.symbol.equalsIgnoreCase("C"))
				&& (!substituent.atomProperties.symbol.equalsIgnoreCase("O"))
				&& (!substituent.atomProperties.symbol.equalsIgnoreCase("N"))) {
				nonredundantPeaks.add(peak);
				averagedChemicalShifts.put(carbon, Double.valueOf(peak.x));
				continue;
			}
			if (substituent.hybridization != 3) {
				nonredundantPeaks.add(peak);
				averagedChemicalShifts.put(carbon, Double.valueOf(peak.x));
				continue;
			}
			Atom[] ancillaryAtoms = molecule.getGraph().
				getSubstituents(substituent);

			int equivalentSubstituents = 1;
			for (int j = 0; j < ancillaryAtoms.length; j++) {
				if (ancillaryAtoms[j] != carbon) {					
					NMRPeak equivalentPeak = findPeakCorrespondingToAtom(ancillaryAtoms[j], peaks);
					if (equivalentPeak == null) {
						continue;
					}
					equivalentSubstituents++;
					avgPeak.x += equivalentPeak.x;
					avgPeak.y += equivalentPeak.y;
					avgPeak.getAtomIndices().add(equivalentPeak.
						getAtomIndices().get(0));
					peaks.remove(equivalentPeak);
					int index = molecule.getAtoms().indexOf(carbon);
					int index2 = molecule.getAtoms().indexOf(ancillaryAtoms[j]);
					((ArrayList) couplingIndices.get(index)).add(Integer.valueOf(index2));
				}
			}
			if (equivalentSubstituents > 0) {
				avgPeak.x /= equivalentSubstituents;
			}
			nonredundantPeaks.add(avgPeak);
			// Every neighbour of the heavy atom, including the peak's own atom and any non-H
			// neighbours, maps to the averaged shift.
			for (int k = 0; k < ancillaryAtoms.length; k++) {
				averagedChemicalShifts.put(ancillaryAtoms[k], Double.valueOf(avgPeak.x));
			}
			// After each peak, every coupling between two groups is replaced by the mean over all
			// index pairs across them and written back symmetrically. For example, group {4, 5, 6}
			// against {9} sets 4-9, 5-9 and 6-9 to their average. Each group holds at least its
			// own index, so counter is never 0.
			if (coupling != null) {
				for (int a = 0; a < atomcount; a++) {
					for (int b = 0; b <= a; b++) {
						double sumc = 0.0D;
						int counter = 0;
						for (Iterator iA = ((ArrayList) couplingIndices.get(a)).iterator(); iA.hasNext();) {
							Integer ia = (Integer) iA.next();
							for (Iterator iB = ((ArrayList) couplingIndices.get(b)).iterator(); iB.hasNext();) {
								Integer ib = (Integer) iB.next();
								sumc += coupling[ia.intValue()][ib.intValue()];
								counter++;
							}
						}
						sumc /= counter;
						for (Iterator iA = ((ArrayList) couplingIndices.get(a)).iterator(); iA.hasNext();) {
							Integer ia = (Integer) iA.next();
							for (Iterator iB = ((ArrayList) couplingIndices.get(b)).iterator(); iB.hasNext();) {
								Integer ib = (Integer) iB.next();
								coupling[ia.intValue()][ib.intValue()] = sumc;
								coupling[ib.intValue()][ia.intValue()] = sumc;
							}
						}
					}
				}
			}
		}
		return nonredundantPeaks;
	}

	/**
	 * A peak whose atom's first substituent is O stays unsplit. Otherwise each coupled H doubles
	 * the lines: two couplings give four lines at x ± c1 / 2 ± c2 / 2, each with height y / 4.
	 */
	private ArrayList splitPeaks(ArrayList peaks, double[][] coupling, double arbitraryCoupling) {
		ArrayList result = new ArrayList();
		for (Iterator i = peaks.iterator(); i.hasNext();) {
			NMRPeak peak = (NMRPeak) i.next();
			int atomIndex = peak.getAtomIndices().get(0).intValue();
			Atom atom = molecule.getAtoms().get(atomIndex - 1);
			// The candidates are only the H atoms bonded to the other neighbours of the heavy
			// atom.
			ArrayList adjacentHAtoms = getAdjacentHAtoms(atom);
			Atom firstSubstituent = molecule.getGraph().getSubstituents(atom)[0];
			if (firstSubstituent.atomProperties.symbol.equalsIgnoreCase("O")) {
				result.add(peak);
			} else {
				ArrayList split = new ArrayList();
				split.add(peak);
				for (Iterator j = adjacentHAtoms.iterator(); j.hasNext();) {
					Atom a2 = (Atom) j.next();
					// Equivalent neighbours and neighbours bonded to O do not split the peak.
					if (isNMREquivalentH(atom, a2))	{
						continue;
					}
					Atom s2 = molecule.getGraph().getSubstituents(a2)[0];
					if (s2.atomProperties.symbol.equalsIgnoreCase("O")) {
						continue;
					}
					// Iterating over a copy lets each current line be replaced by two, without the
					// new lines being split again for this same neighbour.
					for (Iterator k = ((ArrayList) split.clone()).iterator(); k.hasNext();) {
						NMRPeak p = (NMRPeak) k.next();
						split.remove(p);
						int index1 = molecule.getAtoms().indexOf(atom);
						int index2 = molecule.getAtoms().indexOf(a2);
						double c = 0.0D;
						if (coupling != null) {
							c = coupling[index1][index2];
						} else {
							c = arbitraryCoupling;
						}
						// Halving the height keeps the total intensity constant; the two lines end
						// up c apart.
						split.add(new NMRPeak(p.x - c / 2, p.y / 2, p.getAtomIndices()));
						split.add(new NMRPeak(p.x + c / 2, p.y / 2, p.getAtomIndices()));
					}
				}
				result.addAll(split);
			}
		}
		return result;
	}

	/**
	 * Collects H atoms bonded to the neighbours of the atom's first substituent, counting only up
	 * to each substituent count. For an H on a CH2 next to a CH3, this yields the three methyl H
	 * atoms plus any H on the CH2's other neighbours.
	 */
	private ArrayList getAdjacentHAtoms(Atom atom) {
		MoleculeGraph graph = molecule.getGraph();
		ArrayList result = new ArrayList();
		Atom firstSubstituent = graph.getSubstituents(atom)[0];
		int count1 = graph.getSubstituentCount(firstSubstituent);
		Atom[] atoms1 = graph.getSubstituents(firstSubstituent);
		for (int i = 0; i < count1; i++) {
			int count2 = graph.getSubstituentCount(atoms1[i]);
			Atom[] atoms2 = graph.getSubstituents(atoms1[i]);
			for (int j = 0; j < count2; j++) {
				if (atoms2[j].atomProperties.symbol.equalsIgnoreCase("H")) {
					result.add(atoms2[j]);
				}
			}
		}
		return result;
	}

	/**
	 * Converts the atom to its 1-based number and returns the first peak whose first index
	 * matches, or null if none does.
	 */
	private NMRPeak findPeakCorrespondingToAtom(Atom atom, ArrayList peaks) {
		int atomIndex = molecule.getAtoms().indexOf(atom) + 1;
		for (Iterator i = peaks.iterator(); i.hasNext();) {
			NMRPeak peak = (NMRPeak) i.next();
			if (peak.getAtomIndices().get(0).intValue() == atomIndex) {
				return peak;
			}
		}
		return null;
	}

	/**
	 * The two atoms count as equivalent when their first substituents share a symbol and a
	 * substituent count, and their averaged shifts differ by less than 0.005. Both atoms need
	 * entries in averagedChemicalShifts.
	 */
	private boolean isNMREquivalentH(Atom atom1, Atom atom2) {
		MoleculeGraph graph = molecule.getGraph();
		Atom s1 = graph.getSubstituents(atom1)[0];
		Atom s2 = graph.getSubstituents(atom2)[0];
		if (!s1.atomProperties.symbol.equalsIgnoreCase(s2.atomProperties.symbol)) {
			return false;
		}
		
		if (graph.getSubstituentCount(s1) != graph.getSubstituentCount(s2)) {
			return false;
		}

		return Math.abs(
			((Double) averagedChemicalShifts.get(atom1)).doubleValue() -
			((Double) averagedChemicalShifts.get(atom2)).doubleValue()) < 0.005D;
	}

	/**
	 * Keeps only records whose symbol is exactly "H" (a case-sensitive match), as single-atom
	 * peaks of fixed height 20. Every record still needs a numeric atom number and shift.
	 */
	private ArrayList generateUnaveragedH1Peaks(String input) {		
		ArrayList peaks1 = new ArrayList();
		ArrayList parts1 = FormatUtil.split(input, ':');
		for (int i = 0; i < parts1.size(); i++) {
			ArrayList parts2 = FormatUtil.split((String) parts1.get(i), ',');
			int atomnum = Integer.valueOf((String) parts2.get(0)).intValue();
			String symbol = (String) parts2.get(1);
			double shape = Double.valueOf((String) parts2.get(2)).doubleValue();
			if (symbol.equals("H")) {
				peaks1.add(new NMRPeak(shape, 20.0D, atomnum));
			}
		}
		return peaks1;
	}

	/**
	 * Writes each peak as "i1;i2,H,shift,-,height" and joins the peaks with ':'. Each setLength
	 * drops the last separator, first the trailing ';' after the indices and then the final ':',
	 * so the list needs at least one peak.
	 */
	private String generateSpectrumString(ArrayList spectrum) {
		StringBuffer result = new StringBuffer();
		for (Iterator i = spectrum.iterator(); i.hasNext();) {
			NMRPeak x = (NMRPeak) i.next();
			for (Iterator j = x.getAtomIndices().iterator(); j.hasNext();) {
				Integer ai = (Integer) j.next();
				result.append(ai);
				result.append(";");
			}
			result.setLength(result.length() - 1);
			result.append(",");
			result.append("H");
			result.append(",");
			result.append(x.x);
			result.append(",");
			result.append("-");
			result.append(",");
			result.append(x.y);
			result.append(":");
		}
		result.setLength(result.length() - 1);
		return result.toString();
	}
}

/*
 * Loads atom-type entries from a .prm parameter resource into parallel arrays, then classifies the
 * atoms of a molecule against them. The constructor parses the resource once, and getAtomClass
 * later reads the arrays up to the shared entry count ntype. getAtomClass walks the entries from
 * the last loaded to the first, so later lines in the file take priority. A field holding the
 * wildcard marker matches any value; otherwise the atom's substituent count, charge, smallest ring
 * size and neighbours must agree with the entry.
 */
package net.brivomex.applet.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.mobile.util.MobileUtil;

public class ForceField {

	/**
	 * Next free entry slot; loading starts it at 1, so index 0 is never filled and stored entries
	 * occupy 1 to ntype-1.
	 */
	private int ntype = 0;

	/**
	 * undef stands for a '*' field in the file and acts as a wildcard during matching; maxtype
	 * sizes the arrays, so entries fit at indices 1 to 250.
	 */
	private final int maxtype = 250, undef = 9999;

	/**
	 * Each array is indexed by entry slot; order holds the class id that getAtomClass returns.
	 */
	private int[] atomic = new int[maxtype+1],
	valence = new int[maxtype+1],
	charge = new int[maxtype+1],
	ring = new int[maxtype+1],
	order = new int[maxtype+1];
	private String[] symbol = new String[maxtype+1],
	substituents = new String[maxtype+1];

	public ForceField(String filename) {
		readForceField(filename);
	}

	private void readForceField(String name) {
		BufferedReader reader = new BufferedReader(
				MobileUtil.getInstance().getResource(name+".prm")
				);

		try{
			ntype = 1;
			String line;
			while ((line = reader.readLine()) != null){
				StringTokenizer st = new StringTokenizer(line);

				if (!st.hasMoreTokens())
					continue;

				String token = st.nextToken();
				if (token.equals("atom")) {

					// Class id
					int ordervalue = Integer.valueOf(st.nextToken());

					// Symbol, unless a numeric class id follows the type id
					String symbolValue = st.nextToken();
					try {
						// A second numeric token is the class id and replaces the type id; when
						// the token is the symbol the parse fails and the type id stays as the
						// class.
						ordervalue = Integer.valueOf(symbolValue);
						symbolValue = st.nextToken();
					}
					catch (NumberFormatException ex) {
					}
					// Two capitals are cut to the first letter, e.g. CA becomes C, while mixed
					// case such as Cl is kept whole.
					if (symbolValue.length() > 1 && Character.isUpperCase(symbolValue.charAt(1))) {
						symbolValue = symbolValue.substring(0, 1);		// Symbol is also NOT supposed to exceed 1 character
					}

					// Check to see if symbol is a charged atom
					if (symbolValue.endsWith("+") || symbolValue.endsWith("-")) {
						symbolValue = symbolValue.substring(0, symbolValue.length()-1);
					}

					// Skip the quoted description
					token = st.nextToken();
					// Joins description tokens until one ends in a quote; a one-word description
					// that opens and closes its quote stops at once.
					while (!token.endsWith("\"")) {
						token += st.nextToken();
					}

					// Atomic
					int atomicValue = Integer.valueOf(st.nextToken());

					// Weight (ignore)
					Double.valueOf(st.nextToken()).doubleValue();

					// Valence
					token = st.nextToken();
					int valenceValue;
					if (token.equals("*")) {
						valenceValue = undef;
					}
					else {
						valenceValue = Integer.valueOf(token);
					}

					// An entry with nothing after the valence is skipped and never stored.
					if (!st.hasMoreTokens())
						continue;

					// Charge
					token = st.nextToken();
					int chargeValue;
					if (token.equals("*")) {
						chargeValue = undef;
					}
					else {
						chargeValue = Integer.valueOf(token);
					}

					// Substituents
					String substituentValue = st.nextToken();

					// Ring
					token = st.nextToken();
					int ringValue;
					if (token.equals("*")) {
						ringValue = undef;
					}
					else {
						ringValue = Integer.valueOf(token);
					}

					symbol[ntype] = symbolValue;
					atomic[ntype] = atomicValue;
					valence[ntype] = valenceValue;
					charge[ntype] = chargeValue;
					substituents[ntype] = substituentValue;
					ring[ntype] = ringValue;
					order[ntype] = ordervalue;
					ntype++;
				}
			}
		}catch(IOException e){
			// On a read error the loop stops and the entries loaded so far are kept.
			System.out.println(e.toString());
		}finally{
			try{
				reader.close();
			}catch(IOException e){
				System.out.println(e.toString());
			}
		}
	}

	/**
	 * Returns the order value of the first matching entry found scanning backward, or -1 when none
	 * matches.
	 */
	public int getAtomClass(Atom atom, Molecule molecule) {
		int classid = -1;

		MoleculeGraph molgraph = molecule.getGraph();

		int v = molgraph.getSubstituentCount(atom);

		// calculate smallest ring order
		int smallestRing = -1;
		// An atom outside any ring keeps -1, so only entries with a wildcard ring field can match;
		// otherwise this is the size of the smallest ring holding the atom, e.g. 5 for an atom
		// shared by a 5-ring and a 6-ring.
		if (molgraph.inRing(atom)) {
			smallestRing = undef;
			ArrayList<MoleculeGraph.Ring> vr = molgraph.getRings();
			for (int i = 0; i < vr.size(); i++) {
				ArrayList<?> vt = vr.get(i);
				if (vt.contains(atom))
					smallestRing = Math.min(smallestRing, vt.size());
			}
		}
		for (int i = ntype - 1; i >= 1; i--) {
			classid = order[i];

			if (atomic[i] == atom.atomProperties.atomicNumber) {
				if (valence[i] == undef || valence[i] == v) {
					if (charge[i] == undef || charge[i] == atom.charge) {
						if (ring[i] == undef || ring[i] == smallestRing) {

							// Hit!?
							if (substituents[i].equals("*")) {
								return classid;
							}
							else {
								// Any one listed substituent is enough
								ArrayList<String> v2 = FormatUtil.split(substituents[i], ',');
								for (int j = 0; j < v2.size(); j++) {
									String s = v2.get(j);
									if (molgraph.isConnected(atom, s)) {
										return classid;
									}
								}
							}
						}
					}
				}
			}
		}

		return -1;
	}
}

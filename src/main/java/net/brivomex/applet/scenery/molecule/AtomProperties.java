/*
 * Holds per-element data and a registry of stock elements that is built while the class
 * initializes. Each constructor call registers the new entry in two static tables, one keyed by
 * lowercase symbol and one indexed by atomic number, and the element constants at the bottom make
 * those calls in declaration order. Because static initializers run top to bottom, the image
 * repository and both tables must stay declared above the element constants, or the first
 * constructor call would find them null. The lookup methods only read these tables, so they give
 * useful results once the class has finished initializing.
 */
package net.brivomex.applet.scenery.molecule;

import java.util.ArrayList;
import java.util.HashMap;

import net.brivomex.applet.misc.ImageRepository;
import net.brivomex.mobile.awt.Color;

public class AtomProperties {

	/**
	 * Shared by every entry to supply default colors; it is created in the static block below,
	 * which runs before any element constant because it appears earlier in the class.
	 */
	private static ImageRepository image_repository;
	public Color atomColor; // other places should set the atom color through the AtomProperties

	static {
		image_repository = new ImageRepository();
	}

	/**
	 * Maps lowercase symbols to entries; a later entry with the same symbol replaces the earlier
	 * one.
	 */
	private static HashMap<String, AtomProperties> stockAtoms = new HashMap<String, AtomProperties>();
	/**
	 * Indexed by atomic number; slot 0 stays null because no shown element has Z 0, and the range
	 * check in getSymbolFromAtomicNumber keeps it from being read.
	 */
	private static ArrayList<AtomProperties> stockAtomsByNumber = new ArrayList<AtomProperties>();

	public String symbol;
	/**
	 * Also serves as the index into stockAtomsByNumber and as the key for the default color
	 * lookup.
	 */
	public int atomicNumber;
	public double atomicMass;
	/**
	 * Atom uses it for drawing: paint multiplies it by the atomSize preference and 2, and
	 * paintLabel multiplies it by atomSize and the projection scale.
	 */
	public double covalentRadius;
	public int valenceElectrons; // how many electrons on the outermost shell
	public int valenceNumber; // this is the valance chemists expect (the number of bonds a neutral atom forms)
	/**
	 * One of Atom's hybridization constants; the Atom constructors that take a symbol or atomic
	 * number copy it as the starting guess.
	 */
	public int defaultHybridization;

	/**
	 * Package-private, so only classes in this package can add elements; creating one registers it
	 * at once and, for a repeated symbol or atomic number, overwrites the existing table entries.
	 */
	AtomProperties(String symbol, int atomicNumber, double atomicMass, double covalentRadius, int valenceElectrons,
			int valenceNumber, int defaultHybridization) {
		this.symbol = symbol;
		this.atomicNumber = atomicNumber;
		this.atomicMass = atomicMass;
		this.covalentRadius = covalentRadius;
		this.valenceElectrons = valenceElectrons;
		this.valenceNumber = valenceNumber;
		this.defaultHybridization = defaultHybridization;
		// Runs after atomicNumber is assigned, because the default color lookup reads it.
		setAtomColor(null);
		stockAtoms.put(symbol.toLowerCase(), this);
		// Pads the list with nulls up to the new index so that set does not throw; registering H
		// (1) into an empty list adds slots 0 and 1, and Li (3) after He (2) adds only slot 3.
		if (atomicNumber >= stockAtomsByNumber.size()) {
			for (int i = stockAtomsByNumber.size(); i <= atomicNumber; ++i) {
				stockAtomsByNumber.add(null);
			}
		}
		stockAtomsByNumber.set(atomicNumber, this);
	}

	/**
	 * A non-null argument wins; null picks the repository color for this atomic number, and if the
	 * repository returns none, the color it returns for 38 instead.
	 */
	public void setAtomColor(Color optionalValue) {
		if (optionalValue != null) {
			atomColor = optionalValue;
		} else {
			atomColor = image_repository.getSelectedColor(atomicNumber);
			if (atomColor == null) {
				atomColor = image_repository.getSelectedColor(38);
			}
		}
	}

	/**
	 * With the shown table filled through Lr this returns 103; it gives the highest registered
	 * atomic number, not a count of elements.
	 */
	public static int getZMax() {
		return stockAtomsByNumber.size() - 1;
	}

	public static String getSymbolFromAtomicNumber(int Z) {
		// Rejects 0, negatives and anything past the list end by returning an empty string; an
		// in-range number whose slot was never filled would throw, but the shown table fills every
		// slot from 1 to 103.
		if (Z < 1 || Z >= stockAtomsByNumber.size()) {
			return "";
		}
		return stockAtomsByNumber.get(Z).symbol;
	}

	public static AtomProperties getStockAtomProperties(String symbol) {
		// Case-insensitive because keys are stored lowercased; an unknown symbol gives null from
		// the map, and a null symbol throws NullPointerException.
		return stockAtoms.get(symbol.toLowerCase());
	}

	public static AtomProperties getStockAtomProperties(int Z) {
		// Goes through the symbol rather than reading stockAtomsByNumber directly; for Z 6 it
		// looks up "c" and returns the carbon entry.
		return stockAtoms.get(
				getSymbolFromAtomicNumber(Z).toLowerCase());
	}

	/**
	 * Arguments run symbol, atomic number, atomic mass, covalent radius, valence electrons,
	 * valence number, default hybridization. Each declaration registers its entry, so adding an
	 * element here is enough for every lookup; atomic numbers must not repeat, or the later entry
	 * replaces the earlier one in both tables.
	 */
	public final static AtomProperties H = new AtomProperties("H", 1, 1.0079, 0.32,
			1, 1, Atom.none);
	public final static AtomProperties He = new AtomProperties("He", 2, 4.0026, 0.46, 2, 0, Atom.none);
	public final static AtomProperties Li = new AtomProperties("Li", 3, 6.940, 1.23,
			1, 1, Atom.none);
	public final static AtomProperties Be = new AtomProperties("Be", 4, 9.0122, 0.90, 2, 2, Atom.none);
	public final static AtomProperties B = new AtomProperties("B", 5, 10.810, 0.80, 3, 3, Atom.none);
	/**
	 * Only C, N, O, Si, P, S, Ge, As and Se default to sp3; every other element defaults to none.
	 */
	public final static AtomProperties C = new AtomProperties("C", 6, 12.011, 0.77, 4, 4, Atom.sp3);
	public final static AtomProperties N = new AtomProperties("N", 7, 14.0067, 0.75, 5, 3, Atom.sp3);
	public final static AtomProperties O = new AtomProperties("O", 8, 15.9994, 0.73, 6, 2, Atom.sp3);
	public final static AtomProperties F = new AtomProperties("F", 9, 18.9984, 0.72, 7, 1, Atom.none);
	public final static AtomProperties Ne = new AtomProperties("Ne", 10, 20.180, 0.71, 8, 0, Atom.none);
	public final static AtomProperties Na = new AtomProperties("Na", 11, 22.989799, 1.54, 1, 1, Atom.none);
	public final static AtomProperties Mg = new AtomProperties("Mg", 12, 24.310, 1.36, 2, 2, Atom.none);
	public final static AtomProperties Al = new AtomProperties("Al", 13, 26.980, 1.18, 3, 0, Atom.none);
	public final static AtomProperties Si = new AtomProperties("Si", 14, 28.086, 1.11, 4, 4, Atom.sp3);
	public final static AtomProperties P = new AtomProperties("P", 15, 30.973801, 1.06, 5, 3, Atom.sp3);
	public final static AtomProperties S = new AtomProperties("S", 16, 32.060001, 1.02, 6, 2, Atom.sp3);
	public final static AtomProperties Cl = new AtomProperties("Cl", 17, 35.452999, 0.99, 7, 1, Atom.none);
	public final static AtomProperties Ar = new AtomProperties("Ar", 18, 39.950000, 0.98, 8, 0, Atom.none);
	public final static AtomProperties K = new AtomProperties("K", 19, 39.100000, 2.03, 1, 1, Atom.none);
	public final static AtomProperties Ca = new AtomProperties("Ca", 20, 40.080000, 1.74, 2, 2, Atom.none);
	/**
	 * Sc through Zn all use valence electrons 2 and valence number 0.
	 */
	public final static AtomProperties Sc = new AtomProperties("Sc", 21, 44.960000, 1.44, 2, 0, Atom.none);
	public final static AtomProperties Ti = new AtomProperties("Ti", 22, 47.880000, 1.32, 2, 0, Atom.none);
	public final static AtomProperties V = new AtomProperties("V", 23, 50.940000, 1.22, 2, 0, Atom.none);
	public final static AtomProperties Cr = new AtomProperties("Cr", 24, 52.000000, 1.18, 2, 0, Atom.none);
	public final static AtomProperties Mn = new AtomProperties("Mn", 25, 54.940000, 1.17, 2, 0, Atom.none);
	public final static AtomProperties Fe = new AtomProperties("Fe", 26, 55.850000, 1.17, 2, 0, Atom.none);
	public final static AtomProperties Co = new AtomProperties("Co", 27, 58.930000, 1.16, 2, 0, Atom.none);
	public final static AtomProperties Ni = new AtomProperties("Ni", 28, 58.690000, 1.17, 2, 0, Atom.none);
	public final static AtomProperties Cu = new AtomProperties("Cu", 29, 63.550000, 1.20, 2, 0, Atom.none);
	public final static AtomProperties Zn = new AtomProperties("Zn", 30, 65.390000, 1.25, 2, 0, Atom.none);
	public final static AtomProperties Ga = new AtomProperties("Ga", 31, 69.720000, 1.26, 3, 0, Atom.none);
	public final static AtomProperties Ge = new AtomProperties("Ge", 32, 72.610000, 1.22, 4, 4, Atom.sp3);
	public final static AtomProperties As = new AtomProperties("As", 33, 74.920000, 1.20, 5, 3, Atom.sp3);
	public final static AtomProperties Se = new AtomProperties("Se", 34, 78.960000, 1.16, 6, 2, Atom.sp3);
	public final static AtomProperties Br = new AtomProperties("Br", 35, 79.903999, 1.14, 7, 1, Atom.none);
	public final static AtomProperties Kr = new AtomProperties("Kr", 36, 83.600000, 1.12, 8, 0, Atom.none);
	public final static AtomProperties Rb = new AtomProperties("Rb", 37, 85.470000, 2.18, 1, 0, Atom.none);
	public final static AtomProperties Sr = new AtomProperties("Sr", 38, 87.620000, 1.91, 2, 0, Atom.none);
	public final static AtomProperties Y = new AtomProperties("Y", 39, 88.910000, 1.62, 2, 0, Atom.none);
	public final static AtomProperties Zr = new AtomProperties("Zr", 40, 91.220000, 1.45, 2, 0, Atom.none);
	public final static AtomProperties Nb = new AtomProperties("Nb", 41, 92.910000, 1.34, 2, 0, Atom.none);
	public final static AtomProperties Mo = new AtomProperties("Mo", 42, 95.940000, 1.30, 2, 0, Atom.none);
	public final static AtomProperties Tc = new AtomProperties("Tc", 43, 97.910000, 1.27, 2, 0, Atom.none);
	public final static AtomProperties Ru = new AtomProperties("Ru", 44, 101.10000, 1.25, 2, 0, Atom.none);
	public final static AtomProperties Rh = new AtomProperties("Rh", 45, 102.90000, 1.25, 2, 0, Atom.none);
	public final static AtomProperties Pd = new AtomProperties("Pd", 46, 106.40000, 1.28, 2, 0, Atom.none);
	public final static AtomProperties Ag = new AtomProperties("Ag", 47, 107.90000, 1.34, 2, 0, Atom.none);
	public final static AtomProperties Cd = new AtomProperties("Cd", 48, 112.40000, 1.43, 2, 0, Atom.none);
	public final static AtomProperties In = new AtomProperties("In", 49, 114.80000, 1.44, 3, 0, Atom.none);
	public final static AtomProperties Sn = new AtomProperties("Sn", 50, 118.70000, 1.41, 4, 0, Atom.none);
	public final static AtomProperties Sb = new AtomProperties("Sb", 51, 121.75000, 1.40, 5, 0, Atom.none);
	public final static AtomProperties Te = new AtomProperties("Te", 52, 127.60000, 1.36, 6, 0, Atom.none);
	public final static AtomProperties I = new AtomProperties("I", 53, 126.903999, 1.33, 7, 1, Atom.none);
	public final static AtomProperties Xe = new AtomProperties("Xe", 54, 131.30000, 1.31, 8, 0, Atom.none);
	public final static AtomProperties Cs = new AtomProperties("Cs", 55, 132.90000, 2.28, 1, 0, Atom.none);
	public final static AtomProperties Ba = new AtomProperties("Ba", 56, 137.30000, 2.01, 2, 0, Atom.none);
	/**
	 * La through Lu all use valence electrons 2, valence number 0 and no hybridization; only mass
	 * and radius differ among them.
	 */
	public final static AtomProperties La = new AtomProperties("La", 57, 138.90000, 1.70, 2, 0, Atom.none);
	public final static AtomProperties Ce = new AtomProperties("Ce", 58, 140.10000, 1.65, 2, 0, Atom.none);
	public final static AtomProperties Pr = new AtomProperties("Pr", 59, 140.90000, 1.65, 2, 0, Atom.none);
	public final static AtomProperties Nd = new AtomProperties("Nd", 60, 144.20000, 1.64, 2, 0, Atom.none);
	public final static AtomProperties Pm = new AtomProperties("Pm", 61, 144.90000, 1.63, 2, 0, Atom.none);
	public final static AtomProperties Sm = new AtomProperties("Sm", 62, 150.40000, 1.62, 2, 0, Atom.none);
	public final static AtomProperties Eu = new AtomProperties("Eu", 63, 152.00000, 1.62, 2, 0, Atom.none);
	public final static AtomProperties Gd = new AtomProperties("Gd", 64, 157.20000, 1.61, 2, 0, Atom.none);
	public final static AtomProperties Tb = new AtomProperties("Tb", 65, 158.90000, 1.59, 2, 0, Atom.none);
	public final static AtomProperties Dy = new AtomProperties("Dy", 66, 162.50000, 1.59, 2, 0, Atom.none);
	public final static AtomProperties Ho = new AtomProperties("Ho", 67, 164.90000, 1.58, 2, 0, Atom.none);
	public final static AtomProperties Er = new AtomProperties("Er", 68, 167.30000, 1.57, 2, 0, Atom.none);
	public final static AtomProperties Tm = new AtomProperties("Tm", 69, 168.90000, 1.56, 2, 0, Atom.none);
	public final static AtomProperties Yb = new AtomProperties("Yb", 70, 173.00000, 1.56, 2, 0, Atom.none);
	public final static AtomProperties Lu = new AtomProperties("Lu", 71, 175.00000, 1.56, 2, 0, Atom.none);
	/**
	 * Hf through Hg also use valence electrons 2 and valence number 0.
	 */
	public final static AtomProperties Hf = new AtomProperties("Hf", 72, 178.50000, 1.42, 2, 0, Atom.none);
	public final static AtomProperties Ta = new AtomProperties("Ta", 73, 180.90000, 1.38, 2, 0, Atom.none);
	public final static AtomProperties W = new AtomProperties("W", 74, 183.90000, 1.35, 2, 0, Atom.none);
	public final static AtomProperties Re = new AtomProperties("Re", 75, 186.20000, 1.33, 2, 0, Atom.none);
	public final static AtomProperties Os = new AtomProperties("Os", 76, 190.20000, 1.33, 2, 0, Atom.none);
	public final static AtomProperties Ir = new AtomProperties("Ir", 77, 192.20000, 1.36, 2, 0, Atom.none);
	public final static AtomProperties Pt = new AtomProperties("Pt", 78, 195.10000, 1.42, 2, 0, Atom.none);
	public final static AtomProperties Au = new AtomProperties("Au", 79, 197.00000, 1.48, 2, 0, Atom.none);
	public final static AtomProperties Hg = new AtomProperties("Hg", 80, 200.60000, 1.49, 2, 0, Atom.none);
	/**
	 * Tl through Rn step valence electrons from 3 up to 8, all with valence number 0.
	 */
	public final static AtomProperties Tl = new AtomProperties("Tl", 81, 204.40000, 1.50, 3, 0, Atom.none);
	public final static AtomProperties Pb = new AtomProperties("Pb", 82, 207.20000, 1.47, 4, 0, Atom.none);
	public final static AtomProperties Bi = new AtomProperties("Bi", 83, 209.00000, 1.44, 5, 0, Atom.none);
	public final static AtomProperties Po = new AtomProperties("Po", 84, 209.00000, 1.42, 6, 0, Atom.none);
	public final static AtomProperties At = new AtomProperties("At", 85, 210.00000, 1.40, 7, 0, Atom.none);
	public final static AtomProperties Rn = new AtomProperties("Rn", 86, 222.00000, 1.38, 8, 0, Atom.none);
	public final static AtomProperties Fr = new AtomProperties("Fr", 87, 223.00000, 2.35, 1, 0, Atom.none);
	public final static AtomProperties Ra = new AtomProperties("Ra", 88, 226.00000, 2.03, 2, 0, Atom.none);
	/**
	 * Ac through Lr all use valence electrons 2 and valence number 0, and Es through Lr share the
	 * radius 1.61.
	 */
	public final static AtomProperties Ac = new AtomProperties("Ac", 89, 227.00000, 1.73, 2, 0, Atom.none);
	public final static AtomProperties Th = new AtomProperties("Th", 90, 232.00000, 1.70, 2, 0, Atom.none);
	public final static AtomProperties Pa = new AtomProperties("Pa", 91, 231.00000, 1.70, 2, 0, Atom.none);
	public final static AtomProperties U = new AtomProperties("U", 92, 238.00000, 1.69, 2, 0, Atom.none);
	public final static AtomProperties Np = new AtomProperties("Np", 93, 237.00000, 1.68, 2, 0, Atom.none);
	public final static AtomProperties Pu = new AtomProperties("Pu", 94, 244.10000, 1.67, 2, 0, Atom.none);
	public final static AtomProperties Am = new AtomProperties("Am", 95, 243.10000, 1.66, 2, 0, Atom.none);
	public final static AtomProperties Cm = new AtomProperties("Cm", 96, 247.10000, 1.64, 2, 0, Atom.none);
	public final static AtomProperties Bk = new AtomProperties("Bk", 97, 247.10000, 1.63, 2, 0, Atom.none);
	public final static AtomProperties Cf = new AtomProperties("Cf", 98, 242.10000, 1.62, 2, 0, Atom.none);
	public final static AtomProperties Es = new AtomProperties("Es", 99, 252.10000, 1.61, 2, 0, Atom.none);
	public final static AtomProperties Fm = new AtomProperties("Fm", 100, 257.10000, 1.61, 2, 0, Atom.none);
	public final static AtomProperties Md = new AtomProperties("Md", 101, 258.10000, 1.61, 2, 0, Atom.none);
	public final static AtomProperties No = new AtomProperties("No", 102, 259.10000, 1.61, 2, 0, Atom.none);
	/**
	 * The last constant: once it registers, stockAtomsByNumber holds 104 slots and getZMax returns
	 * 103.
	 */
	public final static AtomProperties Lr = new AtomProperties("Lr", 103, 262.10000, 1.61, 2, 0, Atom.none);
}

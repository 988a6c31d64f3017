/*
 * Loads a text force-field parameter file into per-type arrays (symbol, mass, charge, van der
 * Waals sigma and epsilon, pi data) indexed by type number, and into lists of bond, angle,
 * stretch-bend, out-of-plane, torsion, dipole and pi-bond records keyed by class numbers. The
 * constructor clears the van der Waals tables, creates the lists, parses the reader line by line,
 * then fills each pair not given explicitly from the per-type values. The constants are fixed
 * fields and are not read from the file.
 */
package net.brivomex.mechanics.main;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Reads and stores the force field parameter file.
 */
public class ForceField {
	
	/* CONSTANTS */
	public final int maxtype = 75;

	public final double abuck = 290000.0;
	public final double bbuck = 12.50;
	public final double cbuck = 2.25;
	public final double bndunit = 71.94;
	public final double cbnd = -2.0;
	public final double qbnd = 1.25;
	public final double angunit = 0.021914180;
	public final double cang = 0.0;
	public final double qang = 0.0;
	public final double pang = 0.0;
	public final double sang = 0.00000007;
	public final double torsunit = 0.5;
	public final double stbnunit = 2.51118;
	public final double opbunit = 0.021914180;
	public final double dielectric = 1.5;
	/**
	 * Divisor applied to the ip and repulsion values of each piatom record.
	 */
	private final double evolt = 27.2113834;
	
	
	/* Atom variables */
	
	public int atomic[] = new int[maxtype + 1];
	/**
	 * Type numbers index these arrays directly; types 1 to maxtype take part in the constructor's
	 * loops, and a number above maxtype throws ArrayIndexOutOfBoundsException while parsing.
	 */
	public String symbol[] = new String[maxtype + 1];
	public double mass[] = new double[maxtype + 1];
	/**
	 * Pair tables: a vdw record fills the diagonal, a vdwpr record fills both [a][b] and [b][a],
	 * and the constructor derives the rest.
	 */
	public double sigma[][] = new double[maxtype + 1][maxtype + 1];
	public double epsilon[][] = new double[maxtype + 1][maxtype + 1];
	public double reduction[] = new double[maxtype + 1];
	public double charge[] = new double[maxtype + 1];
	public int npielec[] = new int[maxtype + 1];
	public double ip[] = new double[maxtype + 1];
	public double repulsion[] = new double[maxtype + 1];
	
	
	/* Bond variables */
	
	public class BondStretchParam {
		/**
		 * class_a and class_b are the class numbers from the record; ring_size is 0, 3 or 4, taken
		 * from the record keyword.
		 */
		public int class_a, class_b;
		public double force;
		public int ring_size;
		public double ideal;
		}
	
	
	/* Pi-Bond variables */
	
	public class PiBondParam {
		public int class_a, class_b;
		public double delta_force;
		public double delta_ideal;
		}
	

	/* Angle variables */
	
	public class AngleBendParam {
		public int class_a, class_b, class_c;
		public double force;
		public int ring_size;
		/**
		 * Always three slots, filled from the three values of an angle record.
		 */
		public double ideal[];
		
		public AngleBendParam()
			{
			ideal = new double[3];
			}
		}

	
	/* Stretch-Bend variables */
	
	public class StretchBendParam {
		public int class_b;
		/**
		 * Three force values read from a strbnd record.
		 */
		public double force[];
		
		public StretchBendParam()
			{
			force = new double[3];
			}
		}
	

	/* Out-of-Plane Bend variables */
	
	public class OPBendParam {
		public int class_a, class_b;
		public double force;
		}
	

	/* Torsion Angle variables */
	
	public class TorsionParam {
		public int class_a, class_b, class_c, class_d;
		public double v1;
		public double v2;
		public double v3;
		/**
		 * Sine and cosine of each term's phase in radians, set while parsing.
		 */
		public double s1, s2, s3;
		public double c1, c2, c3;
		public int ring_size;
		}
	
	
	/* Bond Dipole Variables */
	
	public class BondDipoleParam {
		public int class_a, class_b;
		public double dipole;
		}
	
	
	/* Variables */

	public ArrayList<BondStretchParam> BondStretchParams;        /* harmonic bond stretch parameters */
	public ArrayList<AngleBendParam> AngleBendParams;        /* angle bend parameters */
	public ArrayList<StretchBendParam> StretchBendParams;    /* stretch-bend parameters */
	public ArrayList<OPBendParam> OPBendParams;      /* out-of-plane bend parameters */
	public ArrayList<TorsionParam> TorsionParams;            /* torsional parameters */
	public ArrayList<BondDipoleParam> BondDipoleParams;
	public ArrayList<PiBondParam> PiBondParams;
	
	
	public ForceField(Reader reader) {
		
		for (int i = 1; i <= maxtype; i++)
			{
			atomic[i] = 0;
			reduction[i] = 0.0;
			charge[i] = 0.0;
			for (int j = 1; j <= maxtype; j++)
				sigma[i][j] = epsilon[i][j] = 0.0;
			}

		// The lists must exist before parsing adds to them, and combining must follow parsing so
		// the diagonal entries are known.
		BondStretchParams = new ArrayList<BondStretchParam>();
		AngleBendParams = new ArrayList<AngleBendParam>();
		StretchBendParams = new ArrayList<StretchBendParam>();
		OPBendParams = new ArrayList<OPBendParam>();
		TorsionParams = new ArrayList<TorsionParam>();
		BondDipoleParams = new ArrayList<BondDipoleParam>();
		PiBondParams = new ArrayList<PiBondParam>();
		
		readForceField(reader);
		/* fill in unset pair parameters by combining rules */
		for (int i = 1; i <= maxtype; i++)
			for (int j = 1; j <= maxtype; j++)
				{
				// Any pair still 0.0, including one given as 0.0 by vdwpr, takes the arithmetic
				// mean of the two sigmas and the geometric mean of the two epsilons; e.g. sigmas
				// 3.0 and 4.0 give 3.5, epsilons 0.04 and 0.09 give 0.06.
				if (sigma[i][j] == 0.0)
					sigma[i][j] = 0.5 * (sigma[i][i] + sigma[j][j]);
				if (epsilon[i][j] == 0.0)
					epsilon[i][j] = Math.sqrt(epsilon[i][i] * epsilon[j][j]);
				}

		}
	
	/**
	 * Each line's first token picks the record kind and the remaining tokens are read in a fixed
	 * order; unknown kinds are ignored. A missing or malformed token throws NoSuchElementException
	 * or NumberFormatException out of the constructor.
	 */
	private void readForceField(Reader reader) {
		BufferedReader in;
		String line;
		StringTokenizer st;
		
		try {
			in = new BufferedReader(reader);
			while (true) {
				line = in.readLine();
				if (line == null) break;
				st = new StringTokenizer(line);
				// Blank or whitespace-only lines have no tokens and are skipped.
				if (!st.hasMoreTokens()) continue;
				String word = st.nextToken();
				if (word.equals("atom")) {
					int z = Integer.valueOf(st.nextToken()).intValue();
					String sym = st.nextToken();
					// The quoted description may span several tokens; they are joined without
					// spaces until one ends with a double quote, and the result is not stored.
					String line2 = st.nextToken();
					while (!line2.endsWith("\"")) {
						line2 += st.nextToken();
						}
					int a = Integer.valueOf(st.nextToken()).intValue();
					double m = Double.valueOf(st.nextToken()).doubleValue();
					// Per-type values are overwritten, so the last line for a type wins; list
					// records accumulate instead, duplicates included.
					symbol[z] = sym;
					atomic[z] = a;
					mass[z] = m;
					}
				else if (word.equals("vdw")) {
					int a = Integer.valueOf(st.nextToken()).intValue();
					double s = Double.valueOf(st.nextToken()).doubleValue();
					double e = Double.valueOf(st.nextToken()).doubleValue();
					// The fourth value is optional and defaults to 0.0.
					double r = 0.0;
					if (st.hasMoreTokens())
						r = Double.valueOf(st.nextToken()).doubleValue();
					// The file value is doubled on the diagonal, while vdwpr values are stored as
					// given.
					sigma[a][a] = 2.0 * s;
					epsilon[a][a] = e;
					reduction[a] = r;
					}
				else if (word.equals("vdwpr")) {
					int a = Integer.valueOf(st.nextToken()).intValue();
					int b = Integer.valueOf(st.nextToken()).intValue();
					double s = Double.valueOf(st.nextToken()).doubleValue();
					double e = Double.valueOf(st.nextToken()).doubleValue();
					sigma[a][b] = sigma[b][a] = s;
					epsilon[a][b] = epsilon[b][a] = e;
					}
				else if (word.startsWith("bond")) {
					BondStretchParam bsp = new BondStretchParam();
					// bond4 and bond3 set ring size 4 and 3; plain bond and any other word
					// starting with bond give 0.
					if (word.equals("bond4"))
						bsp.ring_size = 4;
					else if (word.equals("bond3")) 
						bsp.ring_size = 3;
					else
						bsp.ring_size = 0;
					bsp.class_a = Integer.valueOf(st.nextToken()).intValue();
					bsp.class_b = Integer.valueOf(st.nextToken()).intValue();
					bsp.force = Double.valueOf(st.nextToken()).doubleValue();
					bsp.ideal = Double.valueOf(st.nextToken()).doubleValue();
					BondStretchParams.add(bsp);
					}
				else if (word.startsWith("angle")) {
					AngleBendParam abp = new AngleBendParam();
					if (word.equals("angle4"))
						abp.ring_size = 4;
					else if (word.equals("angle3")) 
						abp.ring_size = 3;
					else
						abp.ring_size = 0;
					abp.class_a = Integer.valueOf(st.nextToken()).intValue();
					abp.class_b = Integer.valueOf(st.nextToken()).intValue();
					abp.class_c = Integer.valueOf(st.nextToken()).intValue();
					abp.force = Double.valueOf(st.nextToken()).doubleValue();
					abp.ideal[0] = Double.valueOf(st.nextToken()).doubleValue();
					abp.ideal[1] = Double.valueOf(st.nextToken()).doubleValue();
					abp.ideal[2] = Double.valueOf(st.nextToken()).doubleValue();
					// When the second and third ideals are both 0.0 the first is copied into them,
					// e.g. 109.5 0 0 becomes 109.5 109.5 109.5.
					if ((abp.ideal[1] == 0.0) && (abp.ideal[2] == 0.0))
						{
						abp.ideal[1] = abp.ideal[0];
						abp.ideal[2] = abp.ideal[0];
						}
					AngleBendParams.add(abp);
					}
				else if (word.equals("strbnd")) {
					StretchBendParam sbp = new StretchBendParam();
					sbp.class_b = Integer.valueOf(st.nextToken()).intValue();
					sbp.force[0] = Double.valueOf(st.nextToken()).doubleValue();
					sbp.force[1] = Double.valueOf(st.nextToken()).doubleValue();
					sbp.force[2] = Double.valueOf(st.nextToken()).doubleValue();
					StretchBendParams.add(sbp);
					}
				else if (word.equals("opbend")) {
					OPBendParam obp = new OPBendParam();
					obp.class_a = Integer.valueOf(st.nextToken()).intValue();
					obp.class_b = Integer.valueOf(st.nextToken()).intValue();
					obp.force = Double.valueOf(st.nextToken()).doubleValue();
					OPBendParams.add(obp);
					}
				else if (word.startsWith("torsion")) {
					TorsionParam tp = new TorsionParam();
					// Only torsion4 sets a ring size; every other word starting with torsion gives
					// 0.
					if (word.equals("torsion4"))
						tp.ring_size = 4;
					else
						tp.ring_size = 0;
					tp.class_a = Integer.valueOf(st.nextToken()).intValue();
					tp.class_b = Integer.valueOf(st.nextToken()).intValue();
					tp.class_c = Integer.valueOf(st.nextToken()).intValue();
					tp.class_d = Integer.valueOf(st.nextToken()).intValue();
					tp.v1 = Double.valueOf(st.nextToken()).doubleValue();
					// Each of the three terms is an amplitude, a value read as degrees, and a
					// token that is skipped; the degrees become radians and only their sine and
					// cosine are kept, e.g. 180 gives c = -1 and s near 0.
					double sign = Double.valueOf(st.nextToken()).doubleValue();
					st.nextToken();
					double angle1 = PI * (sign / 180.0);
					tp.s1 = sin(angle1);
					tp.c1 = cos(angle1);
					tp.v2 = Double.valueOf(st.nextToken()).doubleValue();
					sign = Double.valueOf(st.nextToken()).doubleValue();
					st.nextToken();
					double angle2 = PI * (sign / 180.0);
					tp.s2 = sin(angle2);
					tp.c2 = cos(angle2);
					tp.v3 = Double.valueOf(st.nextToken()).doubleValue();
					sign = Double.valueOf(st.nextToken()).doubleValue();
					st.nextToken();
					double angle3 = PI * (sign / 180.0);
					tp.s3 = sin(angle3);
					tp.c3 = cos(angle3);
					TorsionParams.add(tp);
					}
				else if (word.equals("charge")) {
					int i = Integer.valueOf(st.nextToken()).intValue();
					double q = Double.valueOf(st.nextToken()).doubleValue();
					charge[i] = q;
					}
				else if (word.equals("dipole")) {
					BondDipoleParam bdp = new BondDipoleParam();
					bdp.class_a = Integer.valueOf(st.nextToken()).intValue();
					bdp.class_b = Integer.valueOf(st.nextToken()).intValue();
					bdp.dipole = Double.valueOf(st.nextToken()).doubleValue();
					BondDipoleParams.add(bdp);
					}
				else if (word.equals("piatom")) {
					int klas = Integer.valueOf(st.nextToken()).intValue();
					double elec = Double.valueOf(st.nextToken()).doubleValue();
					double _ip = Double.valueOf(st.nextToken()).doubleValue() / evolt;
					double rep = Double.valueOf(st.nextToken()).doubleValue() / evolt;
					// The value is truncated toward zero when stored as an int.
					npielec[klas] = (int) elec;
					ip[klas] = _ip;
					repulsion[klas] = rep;
					}
				else if (word.equals("pibond")) {
					PiBondParam pbp = new PiBondParam();
					pbp.class_a = Integer.valueOf(st.nextToken()).intValue();
					pbp.class_b = Integer.valueOf(st.nextToken()).intValue();
					pbp.delta_force = Double.valueOf(st.nextToken()).doubleValue();
					pbp.delta_ideal = Double.valueOf(st.nextToken()).doubleValue();
					PiBondParams.add(pbp);
					}
				}
			}
		catch (IOException e) {
			// An I/O failure prints the exception and ends reading; records read so far are kept.
			System.out.println(e.toString());
			}
		}

}

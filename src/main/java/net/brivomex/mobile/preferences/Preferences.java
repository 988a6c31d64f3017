/*
 * Holds the application settings as public mutable fields with defaults. They are shared through
 * one lazily created instance of a platform-specific subclass, obtained via
 * PlatformImplementation. The constructor seeds atomColors with each element's stock colour, keyed
 * by symbol, for atomic numbers 1 through AtomProperties.getZMax(). Subclasses implement
 * readPreferences and writePreferences.
 */
package net.brivomex.mobile.preferences;

import java.util.HashMap;

import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.mobile.awt.Color;
import net.brivomex.mobile.util.PlatformImplementation;

abstract public class Preferences extends PlatformImplementation {

	private static Preferences instance;

	public static Preferences getInstance() {
		if (instance != null)
			return instance;
		// The first call creates the platform subclass, e.g.
		// net.brivomex.android.preferences.Preferences on Android. Later calls return that same
		// object.
		return instance = (Preferences) PlatformImplementation
				.getInstance(Preferences.class);
	}

	public Preferences() {		
		for (int i = 1; i <= AtomProperties.getZMax(); i++) {
			AtomProperties ap = AtomProperties.getStockAtomProperties(i);
			atomColors.put(ap.symbol, ap.atomColor);
		}

	}

	public abstract void readPreferences();

	public abstract void writePreferences();

	/**
	 * The first four constants are legend modes for displayLegend and the last two are schemes for
	 * mappedPropertyColoringScheme. Both groups reuse the value 0 and are told apart only by the
	 * field that holds them.
	 */
	public final static int showNone = 0;
	public final static int showSymbol = 1;
	public final static int showIndex = 2;
	public final static int showCharge = 3;
	public final static int propertyMapRGB = 0;
	public final static int propertyMapGradient= 1;
	
	public int displayLegend = showCharge;
	public double bondSize = 0.15;
	public double atomSize = 0.30f;
	public boolean disableUndo = false;
	/**
	 * UndoBuffer reads this value as the largest number of snapshots it keeps.
	 */
	public int undoLevels = 25;
	public Color backgroundColor = Color.LIGHT_GRAY;
	public HashMap<String, Color> atomColors = new HashMap<String, Color>();
	public Color unitCellColor = Color.YELLOW;

	// Server Config
	public String loginURL = "";
	public String username = "";
	public String password = "";

	public int gridPoints = 64000;
	public double isosurfaceValueMO = 0.05;
	public double isosurfaceValueED = 0.003;
	public double isosurfaceTransparency = 0.3;
	public Color occupiedOrbitalColor1 = new Color(0xFF0000FF);
	public Color occupiedOrbitalColor2 = new Color(0xFFFF0000);
	public Color unoccupiedOrbitalColor1 = new Color(0xFF008000);
	public Color unoccupiedOrbitalColor2 = new Color(0xFFFFFF00);
	public Color particleColor = new Color(0xFF00FF00);
	public Color holeColor = new Color(0xFF800080);
	public Color electronDensityColor = new Color(0xFF808080);

	// Multipole Fit
	public int multipoleMaxOrder = 3;

	public int mappedPropertyColoringScheme = propertyMapRGB;
	/**
	 * These fields have no initialiser, so both bounds start at 0.0.
	 */
	public double mappedPropertyMin;
	public double mappedPropertyMax;
	public boolean mappedPropertyAutoScale = true;
	
	public boolean displayMolecule = true;
	public boolean displayIsosurface = true;
	public boolean displayUnitCell = true;
	

	public boolean symmetrizeAfterMechanics = true;
}

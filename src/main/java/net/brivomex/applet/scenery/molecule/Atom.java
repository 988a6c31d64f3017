/*
 * Represents one atom as a selectable scene object. It pairs a world-space position with its
 * projected screen position, points at a shared AtomProperties entry for element data, and carries
 * a hybridization guess and a formal charge. transform should run before paintLabel, because it
 * stores the projection scale factor that paintLabel uses to size the cleared area and also fills
 * the projected position used for the text. paint draws a sphere at the world coordinates, while
 * paintLabel writes text at the projected point.
 */
package net.brivomex.applet.scenery.molecule;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.SelectableScenery;
import net.brivomex.applet.scenery.SelectionManagerScenery;
import net.brivomex.mobile.g2d.Graphics2D;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

public class Atom extends SelectableScenery {
	// hybridization states
	public static final int LastHybridization = 5;
	public static final int none = 0;
	public static final int sp = 1;
	public static final int sp2 = 2;
	public static final int sp3 = 3;
	public static final int dsp3 = 4;
	public static final int d2sp3 = 5;
	// Don't forget to update the hybridizationTypes array when modifying these
	public static final String hybridizationTypes[] = { "None", "sp", "sp2", "sp3", "dsp3", "d2sp3" };

	/**
	 * Set by transform and read by paintLabel to turn the covalent radius into screen units; it
	 * stays 0 until transform first runs.
	 */
	protected double projectionScaleFactor; // from last call to transform

	// coordinates for each atom
	public Coordinates vert_world;
	public Coordinates vert_projected;

	public transient AtomProperties atomProperties;
	public int hybridization; // this is the best guess hybridization
	public int charge; // formal charges

	public transient int mmAtomClass; // Molecular Mechanics Atom Class
	public transient int mmLonePairs;

	public Atom(SelectionManagerScenery selectionManager) {
		super(selectionManager);
		vert_world = new Coordinates();
		vert_projected = new Coordinates();
	}

	public Atom(String symbol, SelectionManagerScenery selectionManager) {
		super(selectionManager);
		vert_world = new Coordinates();
		vert_projected = new Coordinates();
		symbol.toLowerCase();
		char c = symbol.charAt(0);
		c = Character.toUpperCase(c);
		symbol = symbol.replace(symbol.charAt(0), c);
		// getStockAtomProperties lowercases the key, so "cl", "Cl" and "CL" all find chlorine; a
		// symbol with no stock entry leaves atomProperties null and the hybridization read below
		// throws NullPointerException.
		atomProperties = AtomProperties.getStockAtomProperties(symbol);
		hybridization = atomProperties.defaultHybridization;
		charge = 0;
		mmAtomClass = 0;
		mmLonePairs = 0;
	}

	public Atom(int atomicNumber, SelectionManagerScenery selectionManager) {
		super(selectionManager);
		vert_world = new Coordinates();
		vert_projected = new Coordinates();
		// An atomic number with no stock entry leaves atomProperties null, and the next line then
		// throws NullPointerException.
		atomProperties = AtomProperties.getStockAtomProperties(atomicNumber);
		hybridization = atomProperties.defaultHybridization;
		charge = 0;
		mmAtomClass = 0;
		mmLonePairs = 0;
	}

	/**
	 * Builds new Coordinates from the source atom's, shares the same AtomProperties instance, and
	 * resets mmAtomClass and mmLonePairs to 0 instead of copying them.
	 */
	public Atom(Atom atom) {
		vert_world = new Coordinates(atom.vert_world);
		vert_projected = new Coordinates(atom.vert_projected);
		atomProperties = atom.atomProperties;
		hybridization = atom.hybridization;
		charge = atom.charge;
		mmAtomClass = 0;
		mmLonePairs = 0;
	}

	@Override
	public void transform(Perspective perspective) {
		projectionScaleFactor = perspective.transform(vert_world, vert_projected);
	}

	@Override
	public Coordinates getCentroid() {
		// Returns vert_world itself, so a caller that moves the returned centroid moves the atom.
		centroid = vert_world;
		return centroid;
	}

	@Override
	public Coordinates getProjectedCentroid() {
		projectedCentroid = vert_projected;
		return projectedCentroid;
	}

	@Override
	public void paint(Graphics3D graphics) {
		Preferences preferences = Preferences.getInstance();
		int color = preferences.atomColors.get(atomProperties.symbol).getRGB();
		// For example, atomSize 0.5 and carbon's radius 0.77 give 0.77, which is passed to
		// fillSphere below as f_radius.
		double diameter = preferences.atomSize * atomProperties.covalentRadius * 2.0;

		graphics.setColix(color);
		float f_radius = (float) diameter;
		graphics.fillSphere(f_radius, (float) vert_world.x, (float) vert_world.y, (float) vert_world.z);
		// A selected atom also gets a translucent shell 1.5 times the size, drawn after the opaque
		// sphere.
		if (isSelected() && indicateSelection()) {
			graphics.setColix(Graphics3D.getColixTranslucent(0xFF006666, true, 0.3f));
			graphics.fillSphere(f_radius * 1.5f, (float) vert_world.x, (float) vert_world.y, (float) vert_world.z);
		}
	}

	/**
	 * Clears a square centred on the projected point whose half-side is the larger of usedRadius
	 * and half the font height; with radius 4 and a 12-unit font the half-side is 6, giving a 12
	 * by 12 square. The last two arguments are the far corner, not a width and height.
	 */
	protected void clearExistingLabels(Graphics2D<?> g2d, float usedRadius) {
		float fontSize = g2d.getFontHeight() / 2f;
		float maxRadius = Math.max(usedRadius, fontSize);
		g2d.clearRectangle((float) vert_projected.x - maxRadius, (float) vert_projected.y - maxRadius,
				(float) vert_projected.x + maxRadius, (float) vert_projected.y + maxRadius);
	}

	@Override
	public void paintLabel(Graphics2D<?> g2d) {
		String label = "";
		Preferences preferences = Preferences.getInstance();
		if (preferences.displayLegend == Preferences.showNone) {
			return;
		}
		float radius = (float) (preferences.atomSize * atomProperties.covalentRadius * projectionScaleFactor);

		// Clearing happens before the label is chosen, so even an empty label, as for a zero
		// charge, still wipes the area.
		clearExistingLabels(g2d, radius);

		switch (preferences.displayLegend) {
		case Preferences.showSymbol:
			label = atomProperties.symbol;
			break;
		case Preferences.showIndex:
			// The index is the 1-based position in the owning Molecule's atom list; the cast needs
			// selectionManager to be a Molecule, and an atom missing from the list gets "0".
			label = Integer.toString(((Molecule)selectionManager).getAtoms().indexOf(this) + 1);
			break;
		case Preferences.showCharge:
			// A zero charge leaves the label empty; negative values already carry their minus sign
			// from string conversion.
			if (charge > 0) {
				label = "+" + charge;
			} else if (charge < 0) {
				label = "" + charge;
			}
			break;
		}
		// Hydrogen gets black text and every other element white.
		if (atomProperties.atomicNumber == 1) {
			g2d.drawStringAtPoint(label, (float) vert_projected.x, (float) vert_projected.y, true, false, 0xFF000000);
		} else {
			g2d.drawStringAtPoint(label, (float) vert_projected.x, (float) vert_projected.y, true, false, 0xFFFFFFFF);
		}
	}

}

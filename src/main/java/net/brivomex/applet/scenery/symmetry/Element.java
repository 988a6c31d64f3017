/*
 * Abstract base for symmetry elements in the scene: subclasses supply the coordinate operation,
 * name and degree, and this class holds visibility, size, colour and a distance value and applies
 * the coordinate operation to whole atoms.
 */
package net.brivomex.applet.scenery.symmetry;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.scenery.Scenery;
import net.brivomex.applet.scenery.molecule.Atom;

public abstract class Element extends Scenery {
    public static final double ERROR = 0.2;
	protected boolean isVisible = false;
    protected double sizeFactor, scaleFactor;
    protected int colix;
    protected double distance;

 	public abstract Coordinates doOperation(Coordinates coords);
    public abstract String getName();
	public abstract int getDegree();

	/**
	 * Copies the atom with Atom's copy constructor and replaces only its world position, so the
	 * atom passed in keeps its own vert_world.
	 */
	public Atom doOperation(Atom a)
	{
		Atom atom = new Atom(a);

		atom.vert_world = doOperation(a.vert_world);

		return atom;
	}

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public double getDistance()
    {
        return distance;
    }

	public boolean isVisible()
	{
		return isVisible;
	}

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public void setSizeFactor(double sizeFactor) {
        this.sizeFactor = sizeFactor;
    }
}

/*
 * Keeps the selection for a group of pickable objects that a subclass supplies through
 * getSelectableScenery. The selection list never holds duplicates, since setSelected checks
 * membership before adding. Picking finds the object whose projected centroid is nearest a screen
 * point within a pixel threshold, with depth breaking near ties. Rectangle, select-all and invert
 * operations fetch the subclass list afresh each time, and getSelection can filter the selection
 * by class.
 */
package net.brivomex.applet.scenery;

import java.util.ArrayList;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.mobile.util.ReflectionUtil;

public abstract class SelectionManagerScenery extends Scenery {

    /**
     * Holds the list last fetched from getSelectableScenery; each bulk operation refreshes it
     * before use.
     */
    private transient ArrayList<SelectableScenery> selectableScenery;
    private transient ArrayList<SelectableScenery> selection;

    /**
     * Largest screen-space distance at which a click still picks an object, before any atom
     * scaling.
     */
    private static final double selectionThreshold = 20.0;

    private boolean indicateSelection = false;

    protected abstract ArrayList<SelectableScenery> getSelectableScenery();

    public SelectionManagerScenery() {
        this.selection = new ArrayList<SelectableScenery>();
    }

    /**
     * Drops the object from the selection and from the list returned by getSelectableScenery,
     * which changes the subclass's collection only if that list is the stored one rather than a
     * copy.
     */
    public void removeFromSelectableScenery(SelectableScenery s) {
        selection.remove(s);
        ArrayList<?> selectableSceneryList = getSelectableScenery();
        selectableSceneryList.remove(s);
    }

    /**
     * Adding an already selected object or removing an unselected one does nothing, so repeated
     * calls are harmless.
     */
    public void setSelected(SelectableScenery s, boolean selected) {
        if (selected) {
            if (!selection.contains(s)) {
                selection.add(s);
            }
        } else {
            if (selection.contains(s)) {
                selection.remove(s);
            }
        }
    }

    public boolean isSelected(SelectableScenery s) {
        return selection.contains(s);
    }

    public boolean getIndicateSelection() {
        return indicateSelection;
    }

    public void setIndicateSelection(boolean newValue) {
        indicateSelection = newValue;
    }

    /**
     * The first object is always taken. A later one replaces it if its distance is below 0.9 of
     * the current minimum: minimum 10 and distance 8 qualifies, since 9 > 8. Distance 9.5 fails
     * that test but wins if it is still under 10 and its projected z is smaller. An empty list
     * returns null.
     */
    public SelectableScenery getObjectNearest(double x, double y, Perspective perspective) {
        System.out.println();
        selectableScenery = getSelectableScenery();
        double min = 0;
        SelectableScenery nearestScenery = null;
        double selectionThresholdMultiplier = 1;
        for (int i = 0; i < selectableScenery.size(); i++) {
            SelectableScenery scenery = selectableScenery.get(i);
            double distance = scenery.distanceFrom(x, y);
            // take this one if nothing is chosen yet or it is appreciably closer (under 0.9 of the nearest)
            if (nearestScenery == null || 0.9 * min > distance) {
                min = scenery.distanceFrom(x, y);
                nearestScenery = scenery;
            } else if (min > distance && scenery.projectedCentroid.z < nearestScenery.projectedCentroid.z) {
                // if we're not appreciably closer than the closest guy, then use the closer guy
                // who's also closer to the screen
                min = scenery.distanceFrom(x, y);
                nearestScenery = scenery;
            }
            // atoms get a larger pick radius when zoomed in
            selectionThresholdMultiplier = nearestScenery instanceof Atom ? Math.max(perspective.pixelsPerAngstrom / 50.0, 1.0) : 1.0;
        }
        if (nearestScenery == null) {
            return null;
        }

        // The winner is returned only when within the threshold, so clicking empty space yields
        // null.
        return nearestScenery.distanceFrom(x, y) < selectionThreshold * selectionThresholdMultiplier ? nearestScenery : null;
    }

    public void selectAll() {
        selectableScenery = getSelectableScenery();
        for (int i = 0; i < selectableScenery.size(); i++) {
            setSelected(selectableScenery.get(i), true);
        }
    }

    public void deselectAll() {
        selection.clear();
    }

    public void invertSelection() {
        selectableScenery = getSelectableScenery();
        for (int i = 0; i < selectableScenery.size(); i++) {
            SelectableScenery scenery = selectableScenery.get(i);
            // Reads each object's state through its own manager, which is this one when the object
            // was built with it.
            setSelected(scenery, !scenery.isSelected());
        }

    }

    /**
     * Corners may be given in either order; a centroid exactly on an edge is excluded by the
     * strict comparisons, and existing selections are kept.
     */
    public void selectRectangle(double x1, double y1, double x2, double y2) {
        selectableScenery = getSelectableScenery();
        double minX = Math.min(x1, x2);
        double maxX = Math.max(x1, x2);
        double minY = Math.min(y1, y2);
        double maxY = Math.max(y1, y2);
        for (int i = 0; i < selectableScenery.size(); i++) {
            SelectableScenery scenery = selectableScenery.get(i);
            Coordinates posn = scenery.getProjectedCentroid();
            if (posn.x > minX && posn.y > minY && posn.x < maxX && posn.y < maxY) {
                setSelected(scenery, true);
            }
        }
    }

    /**
     * Returns the live list, so changes to it change the selection directly.
     */
    public ArrayList<SelectableScenery> getSelection() {
        return selection;
    }

    public <T extends SelectableScenery> ArrayList<T> getSelection(Class<?> klass) {
        ArrayList<T> selection = new ArrayList<T>();
        for (int i = 0; i < this.selection.size(); i++) {
            SelectableScenery selectableScenery = this.selection.get(i);
            // Keeps members that their own manager reports as selected and that are instances of
            // klass; the cast to T is unchecked, so the caller's T must match klass.
            if (selectableScenery.isSelected() && ReflectionUtil.getReflectionProvider().isInstance(selectableScenery, klass)) {
                selection.add((T) (selectableScenery));
            }
        }
        return selection;
    }

}

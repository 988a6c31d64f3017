/*
 * Scene objects whose selected state is held by a shared SelectionManagerScenery rather than by
 * the object, so selection queries and changes delegate to that manager. distanceFrom measures
 * screen-space distance to the projected centroid for picking.
 */
package net.brivomex.applet.scenery;

public abstract class SelectableScenery extends Scenery {

    protected SelectionManagerScenery selectionManager;

    /**
     * No manager is set here, so isSelected, indicateSelection and setSelected need
     * setSelectionManager to be called first.
     */
    public SelectableScenery() {
        this.selectionManager = null;
    }

    public SelectableScenery(SelectionManagerScenery manager) {
        this.selectionManager = manager;
        // Registers the new object as unselected; removal is a no-op when it was never in the
        // selection.
        selectionManager.setSelected(this, false);
    }

    public SelectionManagerScenery getSelectionManager() {
        return selectionManager;
    }

    public void setSelectionManager(SelectionManagerScenery selectionManager) {
        this.selectionManager = selectionManager;
    }

    public boolean isSelected() {
        return selectionManager.isSelected(this);
    }

    public boolean indicateSelection() {
        return selectionManager.getIndicateSelection();
    }

    public void setSelected(boolean selected) {
        selectionManager.setSelected(this, selected);
    }

    // Screen-space distance from the projected centroid to the given point
    public double distanceFrom(double x, double y) {
        double xDiff = getProjectedCentroid().x - x;
        double yDiff = getProjectedCentroid().y - y;
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }
}

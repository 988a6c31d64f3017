/*
 * Base for drawable scene objects: each gives a world and a projected centroid, projects itself
 * with transform and draws with paint, while paintLabel draws nothing unless overridden.
 */
package net.brivomex.applet.scenery;

import java.util.Observable;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.mobile.g2d.Graphics2D;
import net.brivomex.mobile.gl.g3d.Graphics3D;

public abstract class Scenery extends Observable {

    /**
     * Reusable buffers that subclasses fill and return from the centroid getters.
     */
    protected transient Coordinates centroid = new Coordinates();
    protected transient Coordinates projectedCentroid = new Coordinates();

    public abstract Coordinates getCentroid();

    public abstract Coordinates getProjectedCentroid();

    public abstract void transform(Perspective rpersp);

    public abstract void paint(Graphics3D g3d);

    public void paintLabel(Graphics2D<?> g2d) {
    }
}

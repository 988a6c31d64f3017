/*
 * Draws a translucent slice through a wavefunction's grid data, at the position given at
 * construction and at a height that setSliceHeight can change between frames. Centroid queries go
 * to the wrapped wavefunction, and transform does nothing, so the slice is placed only by the
 * coordinates handed to fillSlice on each paint.
 */
package net.brivomex.applet.scenery.properties;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.Scenery;
import net.brivomex.cubegen.EDRepresentation;
import net.brivomex.cubegen.MORepresentation;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

public class WavefunctionSlice extends Scenery {
    private Wavefunction wavefunction;
    /**
     * Slice position and height are kept as doubles and narrowed to float only when passed to
     * fillSlice.
     */
    private double sliceX, sliceY, sliceZ, sliceHeight;

    public WavefunctionSlice(Wavefunction wav, double sliceX, double sliceY, double sliceZ, double sliceHeight) {
        wavefunction = wav;
        this.sliceX = sliceX;
        this.sliceY = sliceY;
        this.sliceZ = sliceZ;
        this.sliceHeight = sliceHeight;
    }

    public void setSliceHeight(double val) {
        sliceHeight = val;
    }

    public Coordinates getCentroid() {
        return wavefunction.getCentroid();
    }

    public Coordinates getProjectedCentroid() {
        return wavefunction.getProjectedCentroid();
    }

    public void paint(final Graphics3D g3d) {
        final Preferences preferences = Preferences.getInstance();
        final Wavefunction.WavefunctionGridData potentialData = wavefunction.getGridData();

        // Reflectivity is renderer state shared with other scenery, so it is saved here and
        // restored after drawing.
        float originalReflectivity = g3d.getReflectivity();
        g3d.setReflectivity(.5f);
        // The opacity argument is one minus the isosurface transparency preference; a transparency
        // of 0.3 gives 0.7.
        int potentialColix = Graphics3D.getColixTranslucent(-1, true, (float)(1 - preferences.isosurfaceTransparency));

        // MO and ED representations pass false for the flag before the min/max range, and every
        // other representation passes true; all other arguments, including the mapped property
        // range from the preferences, are the same in both calls.
        if (wavefunction.getWavefunctionRepresentation() instanceof MORepresentation || wavefunction.getWavefunctionRepresentation() instanceof EDRepresentation)
            g3d.fillSlice(potentialColix, .002f, potentialData, (float)sliceX, (float)sliceY, (float)sliceZ, (float)sliceHeight, false, (float)preferences.mappedPropertyMin, (float)preferences.mappedPropertyMax);
        else
            g3d.fillSlice(potentialColix, .002f, potentialData, (float)sliceX, (float)sliceY, (float)sliceZ, (float)sliceHeight, true, (float)preferences.mappedPropertyMin, (float)preferences.mappedPropertyMax);

        g3d.setReflectivity(originalReflectivity);
    }

    public void transform(Perspective perspective) {
        // nothing to do here
    }
}

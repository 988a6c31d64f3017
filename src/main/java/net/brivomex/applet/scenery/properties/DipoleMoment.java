/*
 * Draws a molecule's dipole moment as an arrow centred on the molecular centroid, with a short bar
 * near the tail. The constructor parses the vector and builds the arrow through the inherited
 * initArrow. It then places the bar from the arrow's world endpoints, so addPlusSign must run
 * after initArrow. transform projects the bar endpoints along with the arrow, and paint draws the
 * arrow and then the bar.
 */
package net.brivomex.applet.scenery.properties;

import java.util.ArrayList;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.Arrow;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.mobile.gl.g3d.Graphics3D;

public class DipoleMoment extends Arrow {
  private Coordinates plus_start = null;
  private Coordinates plus_end = null;
  private Coordinates plus_start_projected = null;
  private Coordinates plus_end_projected = null;
  private boolean drawPlusSign = true;
  
  /**
   * Expects three colon-separated numbers dx:dy:dz. Fewer tokens make get throw, and a non-number
   * makes Double.valueOf throw.
   */
  public DipoleMoment(String encoded, Molecule molecule) {
    ArrayList<String> tokens = FormatUtil.split(encoded, ':');     
    
    double dx = Double.valueOf(tokens.get(0)).doubleValue();
    double dy = Double.valueOf(tokens.get(1)).doubleValue();
    double dz = Double.valueOf(tokens.get(2)).doubleValue();
   
    Coordinates centroid = molecule.getCentroid();
    
    // Tail and tip sit half the vector either side of the centroid, so the arrow's midpoint is the
    // centroid; e.g. vector (2,0,0) with centroid at the origin gives tail (-1,0,0) and tip
    // (1,0,0).
    Coordinates start = new Coordinates( centroid.x-dx/2,
        centroid.y-dy/2, centroid.z-dz/2);
    Coordinates end   = new Coordinates( centroid.x+dx/2,
        centroid.y+dy/2, centroid.z+dz/2);
    
    initArrow(start, end);
    
    addPlusSign();
  }
  
  public void addPlusSign() {
    plus_start = new Coordinates();
    plus_end = new Coordinates();
    
    plus_start_projected = new Coordinates();
    plus_end_projected = new Coordinates();
    
    double dx = tip_world.x-tail_world.x;
    double dy = tip_world.y-tail_world.y;
    double dz = tip_world.z-tail_world.z;
    double d = Math.sqrt(dx*dx+dy*dy+dz*dz);
    dx /= d;
    dy /= d;
    dz /= d;
    
    // Arrows shorter than 0.5 still get bar coordinates but are painted without the bar.
    if (d < 0.5) {
      drawPlusSign = false;
    }
    
    double offset = 0.2;

    // The bar centre lies 0.2 along the unit direction from the tail; in the example, unit (1,0,0)
    // gives centre (-0.8,0,0) and bar ends (-0.8,0.2,0) and (-0.8,-0.2,0).
    double cx = tail_world.x + offset*dx;
    double cy = tail_world.y + offset*dy;
    double cz = tail_world.z + offset*dz;
    
    // plus bar lies in the xy plane, perpendicular to the arrow's xy direction
    plus_start.x = cx - offset*dy;
    plus_start.y = cy + offset*dx;
    plus_end.x   = cx + offset*dy;
    plus_end.y   = cy - offset*dx;
    
    plus_start.z = cz;
    plus_end.z   = cz;
  }
  
  @Override
  public void transform( Perspective view ) {
    super.transform(view);
    
    view.transform(plus_start, plus_start_projected);
    view.transform(plus_end, plus_end_projected);
  }
  
  @Override
  public void paint( Graphics3D g3d ) {
    // A zero-magnitude dipole paints neither the arrow nor the bar.
    if (zeroMagnitude) {
      return;
    }
    super.paint(g3d);
    if (!drawPlusSign) {
      return;
    }
    // opaque blue
    int colix = 0xFF0000FF;
    g3d.fillCylinder(colix, colix, 0, 0.2f,
      (float)plus_start.x, (float)plus_start.y, (float)plus_start.z,
      (float)plus_end.x, (float)plus_end.y, (float)plus_end.z);
  }
  
}

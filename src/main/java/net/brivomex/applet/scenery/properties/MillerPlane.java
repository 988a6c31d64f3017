/*
 * Draws a Miller plane as a translucent triangle or parallelogram inside a unit cell. The
 * constructor stores the three indices and calls init, which turns the cell's direct lattice
 * vectors into up to four world-space vertices shifted by the cell centroid. transform projects
 * those vertices. paint fills one triangle, and for a parallelogram a second one sharing the edge
 * between vertices 1 and 2.
 */
package net.brivomex.applet.scenery.properties;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.Scenery;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.mobile.gl.g3d.Graphics3D;

public class MillerPlane extends Scenery {
  private UnitCell unitCell;
  private int l; 
  private int m; 
  private int n;
  
  private Coordinates vert_world[];

  private Coordinates vert_projected[];
  
  // we can draw either a triangle or a parallelogram, depending on Miller plane
  private boolean drawSquare;  
 
  /**
   * The vertex arrays are allocated once here; init and transform write into these same objects
   * rather than replacing them.
   */
  public MillerPlane( UnitCell unitCell, int l, int m, int n ) {
    this.unitCell = unitCell;
    this.l = l;
    this.m = m;
    this.n = n;
   
    vert_world = new Coordinates[4];
    vert_projected = new Coordinates[4];

    for( int i = 0; i < 4; i++ ) {
      vert_world[i] = new Coordinates();
      vert_projected[i] = new Coordinates();
    }
    
    init();
  }
  
  private void init() {
    int miller[] = { l, m, n };
    
    int numnz = 0;
    for( int i = 0; i < 3; i++ ) {
      if (miller[i] != 0) {
        numnz++;
      }
    }

    Coordinates a[] = unitCell.getDirectLattice();
    
    // With all indices non-zero, the plane meets each axis at a[i]/index; e.g. indices (1,2,1)
    // give vertices a0, a1/2 and a2. Using 1.0/miller[i] keeps the division in floating point.
    if (numnz == 3) {
      // draw triangle connecting the three points
      
      drawSquare = false;
      
      for( int i = 0; i < 3; i++ ) {
        Coordinates.mult(a[i], 1.0/miller[i], vert_world[i]);
      }
    } else if (numnz == 2) {
      // if we only have two non-zero terms
      // we draw our parallelogram connecting the three points 
      
      drawSquare = true;
      
      int i0 = -1;
      int i1 = -1;
      int i2 = -1;
      // i0 and i1 take the two non-zero indices in order, and i2 takes the zero one, along whose
      // lattice vector the plane is extended.
      for( int i = 0; i < 3; i++ ) {
        if (miller[i] == 0) {
          i2 = i;
        } else if (i0 >= 0) {
          i1 = i;
        } else {
          i0 = i;
        }
      }
      Coordinates.mult(a[i0], 1.0/miller[i0], vert_world[0]);
      Coordinates.mult(a[i1], 1.0/miller[i1], vert_world[2]);
     
      // Vertices 0 and 2 are the two intercepts, and 1 and 3 are the same points moved by a full
      // a[i2], so triangles (0,1,2) and (1,2,3) tile the parallelogram.
      Coordinates.add(vert_world[0], a[i2], vert_world[1]);
      Coordinates.add(vert_world[2], a[i2], vert_world[3]);
      
    } else if (numnz == 1) {
      // also draw another parallelogram for these cases
      
      drawSquare = true;
      
      int i0 = -1;
      int i1 = -1;
      int i2 = -1;
      // i0 takes the single non-zero index; i2 takes the first zero index and i1 the second.
      for( int i = 0; i < 3; i++ ) {
        if (miller[i] != 0) {
          i0 = i;
        } else if (i2 >= 0) {
          i1 = i;
        } else {
          i2 = i;
        }
      }
      // Vertex 0 is the intercept, and the others add a[i2], a[i1] or both, spanning a full cell
      // face at that height.
      Coordinates.mult(a[i0], 1.0/miller[i0], vert_world[0]);
      
      Coordinates.add(vert_world[0], a[i2], vert_world[1]);
      Coordinates.add(vert_world[0], a[i1], vert_world[2]);
      
      Coordinates.add(vert_world[0], a[i2], vert_world[3]);
      
      Coordinates.add(vert_world[3], a[i1], vert_world[3]);
      
    } else {
      // All three indices zero define no plane.
      throw new RuntimeException("Invalid Miller plane specified");
    }
    
    // Every vertex is shifted in place by the unit cell centroid.
    Coordinates offset = unitCell.getCentroid();
    for( int i = 0; i < vert_world.length; i++ ) {
      Coordinates.add(vert_world[i], offset, vert_world[i]);
    }
  }
  
  public int[] getMillerIndex() {
    return new int[] { l, m, n };
  }
  
  @Override
  public void transform( Perspective view ) {
    for( int i = 0; i < vert_world.length; i++ ) {
      view.transform(vert_world[i], vert_projected[i]);
    }
  }

  @Override
  public Coordinates getCentroid() {
    // Returns the vertex 0 object itself, so callers see later changes to it.
    return vert_world[0]; // close enough
  }
  
  @Override
  public Coordinates getProjectedCentroid() {
    return vert_projected[0];
  }
  
  @Override
  public void paint( Graphics3D g3d ) {
    
    float thick = 0.002f;
    
    g3d.enableTranslucency();
    
    // opaque blue
    int color = 0xFF0000FF;
   
    // The blue base colour is made half translucent.
    int colix = Graphics3D.getColixTranslucent(color, true, 0.5f);
   
    g3d.fillTriangle(colix, thick,
        (float)vert_world[0].x, (float)vert_world[0].y, (float)vert_world[0].z, 
        (float)vert_world[1].x, (float)vert_world[1].y, (float)vert_world[1].z, 
        (float)vert_world[2].x, (float)vert_world[2].y, (float)vert_world[2].z
    );
    
    if (drawSquare) {
      g3d.fillTriangle(colix, thick,
          (float)vert_world[1].x, (float)vert_world[1].y, (float)vert_world[1].z, 
          (float)vert_world[2].x, (float)vert_world[2].y, (float)vert_world[2].z,
          (float)vert_world[3].x, (float)vert_world[3].y, (float)vert_world[3].z
      );
    }
  }
  
  
}

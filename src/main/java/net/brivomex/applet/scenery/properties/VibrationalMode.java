/*
 * Shows one vibrational mode as a set of arrows, one per encoded atom. Each arrow starts at the
 * atom's world position and points along its scaled displacement. The constructor parses
 * colon-separated entries "atomno,Dx,Dy,Dz", multiplies each component by scaleFactor and keeps
 * the scaled vectors alongside the arrows. transform and paint pass straight through to every
 * arrow in list order.
 */
package net.brivomex.applet.scenery.properties;

import java.util.ArrayList;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.Arrow;
import net.brivomex.applet.scenery.Scenery;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.mobile.gl.g3d.Graphics3D;

public class VibrationalMode extends Scenery {

  private ArrayList<Arrow> arrows;
  private ArrayList<Coordinates> vectors;
  
  public VibrationalMode( String encoded, Molecule molecule, double scaleFactor ) {
    arrows = new ArrayList<Arrow>();
    vectors = new ArrayList<Coordinates>();
    
    ArrayList<String> tokens = FormatUtil.split(encoded, ':');
    
    ArrayList<Atom> atoms = molecule.getAtoms();
    
    for (int i = 0; i < tokens.size(); i++) {
      ArrayList<String> entries = FormatUtil.split(tokens.get(i),',');
     
      int offset = 0;
      // atomno is 1-based; a number outside the molecule's atom list makes get throw.
      int atomno = Integer.valueOf( entries.get(offset+0) ).intValue();
      // For example, entry "3,0.1,0,-0.2" with scaleFactor 5 gives an arrow from atom 3 to its
      // position plus (0.5, 0, -1.0).
      double Dx = Double.valueOf( entries.get(offset+1) ).doubleValue() * scaleFactor;
      double Dy = Double.valueOf( entries.get(offset+2) ).doubleValue() * scaleFactor;
      double Dz = Double.valueOf( entries.get(offset+3) ).doubleValue() * scaleFactor;

      Atom atom = atoms.get(atomno-1);
      
      // start is the atom's own coordinate object, not a copy.
      Coordinates start = atom.vert_world;
      Coordinates end   = new Coordinates(start.x+Dx, start.y+Dy, start.z+Dz);
      
      Coordinates vector = new Coordinates(Dx, Dy, Dz);
      
      Arrow arrow = new Arrow(start, end);
      
      arrows.add(arrow);
      vectors.add(vector);
    }
  }
  
  @Override
  public void transform( Perspective view ) {
    int size = arrows.size();
    for( int i = 0; i < size; i++ ) {
      arrows.get(i).transform(view);
    }
  }
  
  @Override
  public void paint( Graphics3D g3d ) {
    int size = arrows.size();
    for( int i = 0; i < size; i++ ) {
      arrows.get(i).paint(g3d);
    }
  }

  /**
   * Returns the list itself, so changes made by callers show up here.
   */
  public ArrayList<Coordinates> getVectors() {
    return vectors;
  }

  @Override
  public Coordinates getCentroid() {
    // There is no centroid; callers receive null.
    return null;
  }
  
  @Override
  public Coordinates getProjectedCentroid() {
    return null;
  }
}

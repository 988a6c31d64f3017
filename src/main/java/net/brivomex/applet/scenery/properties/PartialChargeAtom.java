/*
 * Paints an atom as a sphere sized and coloured by its partial charge, and labels it with the
 * charge.
 */
package net.brivomex.applet.scenery.properties;

import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.mobile.awt.Color;
import net.brivomex.mobile.g2d.Graphics2D;
import net.brivomex.mobile.gl.g3d.Graphics3D;

public class PartialChargeAtom extends Atom {

  private double partialCharge;
  private double diameter;

  private final static Color positive  = Color.BLUE;
  private final static Color negative  = Color.RED;

  public PartialChargeAtom( Atom atom, double partialCharge ) {
    super(atom);
    
    this.partialCharge = partialCharge;
  }

  @Override
  public void paint ( Graphics3D g3d ) {
    // Positive charges are blue; zero and negative charges are red.
    int argb = partialCharge > 0 ? positive.getRGB() : negative.getRGB();

    // A charge of -0.5 gives diameter (0.5 + 0.25) * 1.33 = 0.9975, and even a zero charge gives
    // 0.3325.
    double Z = partialCharge;
    // sphere grows with the magnitude of the charge
    diameter = (Math.abs(Z) + 0.25) * 1.33f;

    g3d.setColix(argb);
    g3d.fillSphere( (float)diameter, (float)vert_world.x, (float)vert_world.y, (float)vert_world.z );
  }

  @Override
  public void paintLabel( Graphics2D<?> g2d) {
    // Uses the diameter stored by the most recent paint; before the first paint it is 0.
    float radius = (float)(diameter/2 * projectionScaleFactor);

    clearExistingLabels(g2d, radius);

    // The charge is shown with three decimal places.
    String text = FormatUtil.formatDecimal(partialCharge, 3);

    g2d.drawStringAtPoint(text, (float)vert_projected.x, (float)vert_projected.y);    
  }

}

package net.brivomex.applet.j3d;

/**
 * Maps world coordinates to the viewport and back.
 */
public abstract class Perspective {
   public int width, height;
   public double pixelsPerAngstrom;

   /**
    * Returns the scale at that point (Atom sizes its label by it).
    */
   public abstract double transform(Coordinates input, Coordinates output);

   public abstract void inverseTransform(Coordinates input, Coordinates output);

   public abstract void setOrigin(Coordinates origin);

   public abstract void translateObserver(double x, double y, double z);

   public abstract void rotateObserver(double cop_x, double cop_y, double cop_z,
            double obs_x, double obs_y, double obs_z, double angle);

   public int getViewportWidth() {
      return width;
   }

   public int getViewportHeight() {
      return height;
   }
}

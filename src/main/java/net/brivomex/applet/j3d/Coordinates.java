package net.brivomex.applet.j3d;

/**
 * A point or vector in 3D. The static operations write into out and return it, so out may be one
 * of the inputs.
 */
public class Coordinates {
   public double x, y, z;

   public Coordinates() {
   }

   public Coordinates(double _x, double _y, double _z) {
      x = _x;
      y = _y;
      z = _z;
   }

   public Coordinates(Coordinates c) {
      this(c.x, c.y, c.z);
   }

   public static Coordinates add(Coordinates a, Coordinates b, Coordinates out) {
      return add(a, b, 1.0, out);
   }

   // out = a + s * b
   public static Coordinates add(Coordinates a, Coordinates b, double s, Coordinates out) {
      out.x = a.x + s * b.x;
      out.y = a.y + s * b.y;
      out.z = a.z + s * b.z;
      return out;
   }

   public static Coordinates subtract(Coordinates a, Coordinates b, Coordinates out) {
      return add(a, b, -1.0, out);
   }

   public static Coordinates mult(Coordinates a, double s, Coordinates out) {
      out.x = a.x * s;
      out.y = a.y * s;
      out.z = a.z * s;
      return out;
   }

   public static Coordinates crossprod(Coordinates a, Coordinates b, Coordinates out) {
      double x = a.y * b.z - a.z * b.y;
      double y = a.z * b.x - a.x * b.z;
      double z = a.x * b.y - a.y * b.x;
      out.x = x;
      out.y = y;
      out.z = z;
      return out;
   }

   public static double dotprod(Coordinates a, Coordinates b) {
      return a.x * b.x + a.y * b.y + a.z * b.z;
   }

   // radians; the cosine is clamped so rounding never gives NaN for parallel vectors
   public static double angleBetween(Coordinates a, Coordinates b) {
      double cos = dotprod(a, b) / (a.length() * b.length());
      return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
   }

   public double length() {
      return Math.sqrt(x * x + y * y + z * z);
   }

   // false, and unchanged, for a zero vector
   public boolean unit() {
      double length = length();
      if (length == 0)
         return false;
      mult(this, 1.0 / length, this);
      return true;
   }

   public double distanceFrom(Coordinates c) {
      double dx = x - c.x, dy = y - c.y, dz = z - c.z;
      return Math.sqrt(dx * dx + dy * dy + dz * dz);
   }
}

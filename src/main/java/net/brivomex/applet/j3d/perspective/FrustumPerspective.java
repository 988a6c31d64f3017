package net.brivomex.applet.j3d.perspective;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.j3d.transformation.Rotation;
import net.brivomex.applet.j3d.transformation.Transformation;
import net.brivomex.applet.j3d.transformation.Translation;

//"perspective" means user observation through the camera

public class FrustumPerspective extends Perspective {
   protected transient Transformation transformation;
   /**
    * Scratch objects reused by every call, so one instance must not be used from two threads at
    * once.
    */
   protected transient Transformation tempTransformation = new Transformation();
   protected transient Rotation tempRotation = new Rotation(0,0,0,0,0,0,0);
   protected transient Translation tempTranslation = new Translation(0,0,0);
   protected transient Coordinates tempCoord = new Coordinates();

   public Coordinates origin; //world origin
   public Coordinates VRP; //view reference point
   public Coordinates VPN; //view plane normal
   public Coordinates VUP; //view up
   public Coordinates COP; //center of projection relative to view reference point 
   public transient Coordinates u_axis;
   public transient Coordinates v_axis;


   /**
    * reset() leaves the view matrix unbuilt, so initTransformation() has to follow it.
    */
   public FrustumPerspective() {
      reset();
      initTransformation();
   }

   public FrustumPerspective(Coordinates _origin, 
               Coordinates _VRP, Coordinates _VPN, Coordinates _VUP, Coordinates _COP, 
               int _width, int _height) {
      origin = new Coordinates(_origin);
      VRP = new Coordinates(_VRP);
      VPN = new Coordinates(_VPN);
      VPN.unit();
      VUP = new Coordinates(_VUP);
      VUP.unit();
      COP = new Coordinates(_COP);
      u_axis = new Coordinates();
      v_axis = new Coordinates();
      transformation = new Transformation();
      setViewportDim(_width, _height);
      initTransformation();
   }

   public void reset() {
      origin = new Coordinates(0,0,0);
      VRP = new Coordinates(0,0,-15);
      VPN = new Coordinates(0,0,1);
      VPN.unit();
      VUP = new Coordinates(0,1,0);
      VUP.unit();
      COP = new Coordinates(0,0,1);
      u_axis = new Coordinates();
      v_axis = new Coordinates();
      transformation = new Transformation();
      setViewportDim(200,200);
   }

	/**
	 * Keeps the current viewport size and pixel scale; only the parameterless reset sets them.
	 */
	public void reset(Coordinates _origin, Coordinates _VRP, Coordinates _VPN, 
                     Coordinates _VUP, Coordinates _COP) {
      origin = new Coordinates(_origin);
      VRP = new Coordinates(_VRP);
      VPN = new Coordinates(_VPN);
      VPN.unit();
      VUP = new Coordinates(_VUP);
      VUP.unit();
      COP = new Coordinates(_COP);
      u_axis = new Coordinates();
      v_axis = new Coordinates();
      transformation = new Transformation();
      initTransformation();
	}

   public Coordinates getOrigin() {
      return origin;
   }

   /**
    * The caller's object is kept, not copied, so translateObserver later moves that object in
    * place.
    */
   public void setOrigin(Coordinates _origin) {
      origin = _origin;
      initTransformation();
   }

   protected void initTransformation() {
      // Removes VUP's component along VPN: v = VUP - (VPN·VUP)VPN. With VPN (0,0,1) and VUP
      // (0,1,0), v is (0,1,0) and u = v × VPN = (1,0,0).
      Coordinates.mult(VPN, Coordinates.dotprod(VPN, VUP), tempCoord);
      Coordinates.subtract(VUP, tempCoord, v_axis);
      Coordinates.crossprod(v_axis, VPN, u_axis);
      // Normalizing after the cross product is enough, since VPN is unit and perpendicular to v,
      // so u has v's length. VUP must not be parallel to VPN, or v is zero.
      v_axis.unit();
      u_axis.unit();

      transformation.identity();
      // Moves the eye point VRP + COP to zero before the rows turn world axes onto u, v and VPN.
      tempTranslation.initTranslation(-(VRP.x+COP.x), -(VRP.y+COP.y), -(VRP.z+COP.z));
      transformation.mult(tempTranslation);
      tempTranslation.initRows(u_axis, v_axis, VPN);
      transformation.mult(tempTranslation);
   }

   /**
    * Always returns 1 and does no perspective divide. Example: a 200x200 viewport gives 26 pixels
    * per unit, so view x = 1 lands at pixel x 100 - 26 = 74.
    */
   public double transform(Coordinates input, Coordinates output) {
      transformation.transform(input, output);
      //scale, flipping the x axis
      output.z *= pixelsPerAngstrom;
      output.x = -output.x * pixelsPerAngstrom;
      output.y *= pixelsPerAngstrom;
      //shift (regardless of scale)
      tempTranslation.initTranslation((double)width/2.0, (double)height/2.0, 0);
      tempTranslation.transform(output, output);
      return 1;
   }

   /**
    * Undoes transform's steps in reverse order. A zero width or height makes pixelsPerAngstrom
    * zero, and these divisions then give infinite or NaN values.
    */
   public void inverseTransform(Coordinates input, Coordinates output) {
      tempTranslation.initTranslation((double)-width/2.0, (double)-height/2.0, 0);
      tempTranslation.transform(input, output);
      //flip on x axis, scale
      output.x = -output.x/pixelsPerAngstrom;
      output.y = output.y/pixelsPerAngstrom;
      output.z = output.z/pixelsPerAngstrom;
      // Inverts a copy so the live view matrix stays intact.
      tempTransformation.initTransformation(transformation);
      tempTransformation.invert();
      tempTransformation.transform(output, output);
      transform(output, new Coordinates()); //result is discarded
   }
   
	public void centerOn(Coordinates _origin) {
		origin = _origin;
		// With these values VRP + COP equals the origin (z + 5 - 5), so the view translation puts
		// the origin at zero.
		VRP = new Coordinates(origin.x, origin.y, origin.z + 5);
		VPN = new Coordinates(0, 0, -5);
		VUP = new Coordinates(1, 0, 0);
		COP = VPN;
		reset(origin, VRP, VPN, VUP, COP);
	}

	/**
	 * Angle is in radians. The axis must be unit length: u, v and VPN are orthonormal, so the
	 * world axis keeps the length of (obs_x, obs_y, obs_z), and Rotation does not normalize it.
	 */
	public void rotateObserver(double cop_x, double cop_y, double cop_z, double obs_x, double obs_y, double obs_z, double angle) {
        // Both the center offset and the rotation axis are given in the
        // observer's local axes and are converted to world axes here.
        // The VRP is rotated about the axis through origin + center offset;
        // the direction vectors are rotated about the axis through the center offset.

      double cop_x_trans = 0.0, cop_y_trans = 0.0, cop_z_trans = 0.0;
      cop_x_trans = (u_axis.x * cop_x) + (v_axis.x * cop_y) + (VPN.x * cop_z);
      cop_y_trans = (u_axis.y * cop_x) + (v_axis.y * cop_y) + (VPN.y * cop_z);
      cop_z_trans = (u_axis.z * cop_x) + (v_axis.z * cop_y) + (VPN.z * cop_z);

      double obs_x_trans = 0.0, obs_y_trans = 0.0, obs_z_trans = 0.0;
      obs_x_trans = (u_axis.x * obs_x) + (v_axis.x * obs_y) + (VPN.x * obs_z);
      obs_y_trans = (u_axis.y * obs_x) + (v_axis.y * obs_y) + (VPN.y * obs_z);
      obs_z_trans = (u_axis.z * obs_x) + (v_axis.z * obs_y) + (VPN.z * obs_z);

      double center_of_rot_x = origin.x + cop_x_trans;
      double center_of_rot_y = cop_y_trans + origin.y;
      double center_of_rot_z = cop_z_trans + origin.z;
      tempRotation.initRotation(center_of_rot_x, center_of_rot_y, center_of_rot_z, 
            obs_x_trans, obs_y_trans, obs_z_trans, angle);

		tempRotation.transform(VRP, VRP);
		tempRotation.initRotation(cop_x_trans, cop_y_trans, cop_z_trans, obs_x_trans, obs_y_trans, obs_z_trans, angle);
		tempRotation.transform(VPN, VPN);
		tempRotation.transform(VUP, VUP);
		tempRotation.transform(COP, COP);

		// Renormalizing absorbs rounding drift from repeated rotations; COP keeps its own length.
		VPN.unit();
		VUP.unit();
		initTransformation();
	}

	public void translateObserver(double x, double y, double z) {
        // The translation x, y and z coordinates entered, 'x' and 'y' has to be
        // reflected on the local observers axis upon translation ... where as
        // the screen if displayed on a computer monitor is static from one location.
        // This method takes in the x, y and z coordinates reflecting the screen 
        // orientation and translates that above into the the orientation of the
        // current perspective position to reflect the global axis.

        // The equations below for each transformation on x, y, z coordinates
        // represent a dot product of that x/y from the vectors in the *_axis arrays.

        double x_trans, y_trans, z_trans;
        // Local to world: the sum of u, v and VPN scaled by x, y and z.
        x_trans = (u_axis.x * x) + (v_axis.x * y) + (VPN.x * z);
        y_trans = (u_axis.y * x) + (v_axis.y * y) + (VPN.y * z);
        z_trans = (u_axis.z * x) + (v_axis.z * y) + (VPN.z * z);

		tempTranslation.initTranslation(x_trans, y_trans, z_trans);
		// TO DO: might need to translate VUP.x, VUP.y and VUP.z

		tempTranslation.transform(VRP, VRP);

        x_trans = (u_axis.x * x) + (v_axis.x * y) + (VPN.x * 0.0);
        y_trans = (u_axis.y * x) + (v_axis.y * y) + (VPN.y * 0.0);
        z_trans = (u_axis.z * x) + (v_axis.z * y) + (VPN.z * 0.0);

        //the origin moves only within the view plane
        tempTranslation.initTranslation(x_trans, y_trans, z_trans);
        tempTranslation.transform(origin, origin);

		initTransformation();
	}

   /**
    * Example: 200 x 300 gives 0.13 x 200 = 26 pixels per unit. The view matrix needs no rebuild
    * because transform reads the scale on each call.
    */
   public void setViewportDim(int w, int h) {
      width = w;
      height = h;
      pixelsPerAngstrom = 0.13 * Math.min(width, height);
   }

   /**
    * Live references: changing them alters the view basis until the next initTransformation.
    */
   public Coordinates getScreenXAxis() {
      return u_axis;
   }
   public Coordinates getScreenYAxis() {
      return v_axis;
   }
   public Coordinates getScreenZAxis() {
      return VPN;
   }

}

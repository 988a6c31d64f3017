package net.brivomex.mobile.gl.g3d.impl.gl;

/**
 * Rendering utilities for a 3D slice
 */
public class Slice3D extends net.brivomex.mobile.gl.g3d.Slice3D {

}

/*
 * Abstract cone drawer: Graphics3D.fillCone forwards its colix, endcap mode, two endpoints and
 * radius here, adding its current reflectivity and the buffer set from getBufferSet.
 */
package net.brivomex.mobile.gl.g3d;

abstract public class Cone3D
{
    abstract public void draw(int colix, 
                              float reflectivity,
                              int endcaps, 
                              float x1, 
                              float y1, 
                              float z1,
                              float x2, 
                              float y2, 
                              float z2, 
                              float r,
                              Graphics3D.BufferSet bufferSet);
}

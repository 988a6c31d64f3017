/*
 * Abstract sphere drawer: Graphics3D.fillSphere calls draw with its current colix and
 * reflectivity, a centre point, its diameter argument and the buffer set.
 */
package net.brivomex.mobile.gl.g3d;

abstract public class Sphere3D
{
    abstract public void draw(int colix,
                              float reflectivity, 
                              float x, 
                              float y, 
                              float z, 
                              float radius,
                              Graphics3D.BufferSet bufferSet);
    
    
}

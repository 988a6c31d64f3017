/*
 * Abstract cylinder drawer: Graphics3D.fillCylinder calls draw on one of two instances, picked by
 * its isHires flag, passing two colixes, current reflectivity, endcap mode, width and the buffer
 * set.
 */
package net.brivomex.mobile.gl.g3d;

abstract public class Cylinder3D
{

    abstract public void draw(int colix1,
                              int colix2,
                              float reflectivity, 
                              int endcaps,
                              float radius, 
                              float x1, 
                              float y1, 
                              float z1,
                              float x2, 
                              float y2, 
                              float z2,
                              Graphics3D.BufferSet bufferSet);
    
}

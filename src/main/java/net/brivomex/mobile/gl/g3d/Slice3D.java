/*
 * Builds a two-sided flat slice through a volume grid along the plane a*x + b*y + c*z = d. draw
 * solves the plane for the coordinate with the largest coefficient and walks the grid over the
 * other two axes, handing each point to putVertex. putVertex writes two vertices per point, a
 * front and a back layer pushed half the thickness apart along the unit normal, coloured from the
 * sampled grid value, and then adds triangles for the cell that starts at that point. Vertex
 * numbers come from the loop order, so the walk order and the index arithmetic must stay in step.
 */
package net.brivomex.mobile.gl.g3d;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import net.brivomex.mobile.preferences.Preferences;

public class Slice3D {
    
    public void draw(int colix, 
                     float reflectivity, 
                     float size, 
                     Isosurface3D.GridData grid, 
                     float a, float b, float c, float d,
                     boolean isPropertyMapping,
                     float propertyDataMin,
                     float propertyDataMax,
                     Graphics3D.BufferSet bufferSet
                     ) {
        
        
        // Normalises the plane normal, so (0, 3, 4) gives n = 5 and unit normal (0, 0.6, 0.8); a,
        // b and c must not all be zero, or the normals become NaN.
        float n = (float)Math.sqrt( (a*a) + (b*b) + (c*c) );
        float na = a/n;
        float nb = b/n; //ny
        float nc = c/n; //nz

        // Reserves two vertices per point over the square of the largest grid dimension, which
        // covers whichever pair of axes the loops walk; a 10x20x30 grid reserves 2*30*30 = 1800.
        int size2 = Math.max( Math.max(grid.getNx(), grid.getNy()), grid.getNz()) ;
        bufferSet.ensureCapacity( (size2*size2)*2);
        
        final ByteBuffer vertexBuffer = bufferSet.getVertexBuffer();
        final ShortBuffer indexBuffer = bufferSet.getIndexBuffer();
        // Read after ensureCapacity, since that may switch to a new set; it is the vertex number
        // where this slice begins, and every index is offset from it.
        final int startingIndex = vertexBuffer.position() / Graphics3D.BufferSet.VERTEX_DATA_SIZE;
        // Read once per slice rather than once per vertex.
        final int propertyColoringScheme = Preferences.getInstance().mappedPropertyColoringScheme;
        
        // Solves for the axis with the largest coefficient magnitude to keep the divisor as large
        // as possible; ties go to x, then y, so (1, 2, 3) solves for z.
        if ( (Math.abs(a)  >= Math.abs(b)) && (Math.abs(a) >= Math.abs(c)) ) {
            // With j outer and k inner, point (j, k) is the (j*Nz + k)th point written, which is
            // what the index formula in putVertex assumes.
            for (int j=0;j<grid.getNy();j++)
                for (int k=0;k<grid.getNz();k++) {
                    double y = grid.getYMin() + (j*grid.getDy());
                    double z = grid.getZMin() + (k*grid.getDz());
                    double x = (  d - (b*y) - (c*z) ) / a;
                    
                    putVertex((float)x,(float)y,(float)z, na,nb,nc, j, grid.getNy(), k, grid.getNz(),
                                                colix, reflectivity, size, grid, isPropertyMapping, propertyDataMin, propertyDataMax, propertyColoringScheme, startingIndex, vertexBuffer, indexBuffer);
                }
        }
        else if ( (Math.abs(b)  >= Math.abs(a)) && (Math.abs(b) >= Math.abs(c)) ) {
            for (int j=0;j<grid.getNx();j++)
                for (int k=0;k<grid.getNz();k++) {
                    double x = grid.getXMin() + (j*grid.getDx());
                    double z = grid.getZMin() + (k*grid.getDz());
                    double y = (  d - (a*x) - (c*z) ) / b;
                    
                    putVertex((float)x,(float)y,(float)z, na,nb,nc, j,grid.getNx(), k,grid.getNz(),
                                                colix, reflectivity, size, grid, isPropertyMapping, propertyDataMin, propertyDataMax, propertyColoringScheme, startingIndex, vertexBuffer, indexBuffer);
                }
        }
        else {
            for (int j=0;j<grid.getNx();j++)
                for (int k=0;k<grid.getNy();k++) {
                    double x = grid.getXMin() + (j*grid.getDx());
                    double y = grid.getYMin() + (k*grid.getDy());
                    double z = (  d - (a*x) - (b*y) ) / c;
                    
                    putVertex((float)x,(float)y,(float)z, na,nb,nc, j,grid.getNx(), k,grid.getNy(),
                                                colix, reflectivity, size, grid, isPropertyMapping, propertyDataMin, propertyDataMax, propertyColoringScheme, startingIndex, vertexBuffer, indexBuffer);
                }
        }

        
    }
    
    private boolean isInside(double x, double y, double z, Isosurface3D.GridData grid) {
        
        // Strict comparisons mean a point lying exactly on the grid boundary counts as outside.
        return x>grid.getXMin() && x<grid.getXMax() && y>grid.getYMin() && y<grid.getYMax() && z>grid.getZMin() && z<grid.getZMax();
    }
    
    private void putVertex(final float x, final float y, final float z,
                           final float na, final float nb, final float nc,
                           int xx, final int dimx, int yy, final int dimy,
                           int colix, float reflectivity, float size, Isosurface3D.GridData grid, boolean isPropertyMapping, float propertyMin, float propertyMax, int propertyColoringScheme,
                           final int startingIndex,
                           final ByteBuffer vertexBuffer,  final ShortBuffer indexBuffer
            ) {
        
        
        
        // Samples the mapped property or the raw grid data at the point, depending on
        // isPropertyMapping.
        float property = isPropertyMapping ? grid.fInterpProperty(x, y, z) : grid.fInterpData(x, y, z);
        
        double dx = x;
        double dz = z;
        double dy = y;
        boolean drawFront;
        drawFront =  isInside(dx,dy,dz, grid);
        
        // Each layer sits half the thickness off the plane: with size 0.2 and normal (0,0,1), the
        // front is at z+0.1 and the back at z-0.1.
        float offset = size / 2;
        
        // front vertex, offset along the normal
        vertexBuffer.putFloat( x + (offset*na));
        vertexBuffer.putFloat( y + (offset*nb));
        vertexBuffer.putFloat( z + (offset*nc));
        
        vertexBuffer.putFloat( na );
        vertexBuffer.putFloat( nb );
        vertexBuffer.putFloat( nc );
        
        // The mapped colour is bitwise ANDed with colix, so WHITE leaves it unchanged; points
        // outside the grid get colour 0, which has zero alpha as well.
        Graphics3D.BufferSet.putColix(vertexBuffer, drawFront ? Isosurface3D.getMappedColix(property, propertyMin, propertyMax, propertyColoringScheme) & colix : 0);
        
        vertexBuffer.putFloat( reflectivity );
        
        // back vertex, offset against the normal
        vertexBuffer.putFloat( x - (offset*na));
        vertexBuffer.putFloat( y - (offset*nb));
        vertexBuffer.putFloat( z - (offset*nc));
        
        // The back layer's normal is reversed so that it faces away from the front layer.
        vertexBuffer.putFloat( -na);
        vertexBuffer.putFloat( -nb );
        vertexBuffer.putFloat( -nc );
        
        Graphics3D.BufferSet.putColix(vertexBuffer, drawFront ? Isosurface3D.getMappedColix(property, propertyMin, propertyMax, propertyColoringScheme) & colix : 0);
        
        vertexBuffer.putFloat( reflectivity );
        
        
        
        
        // Vertices are written even for outside points so that vertex numbering stays aligned with
        // the grid; only this point's triangles are skipped. Corners of a kept cell can still be
        // outside and carry colour 0.
        if (!isInside(dx,dy,dz, grid)) return;
        
        
        // A cell needs the next point along both axes, so the last row and last column start no
        // cell.
        if ((xx != dimx-1) && (yy != dimy-1)) {
            // two triangles per grid cell, first for the front layer, then for the back layer
            int i1 = ((xx) * dimy) + yy;
            int i2 = ((xx + 1) * dimy) + yy;
            indexBuffer.put( (short) (startingIndex + (i1 *2)  ));
            indexBuffer.put( (short) (startingIndex + ((i1+1) *2) ));
            indexBuffer.put( (short) (startingIndex + (i2 *2) ));
            
            indexBuffer.put( (short) (startingIndex + (i2*2)) );
            indexBuffer.put( (short) (startingIndex + ((i2 + 1)  *2)) );
            indexBuffer.put( (short) (startingIndex + ((i1+1) *2) ));
            
            indexBuffer.put( (short) (startingIndex + (i1 *2) + 1  ));
            indexBuffer.put( (short) (startingIndex + ((i1+1) *2) + 1 ));
            indexBuffer.put( (short) (startingIndex + (i2 *2) + 1 ));
            
            indexBuffer.put( (short) (startingIndex + (i2*2) + 1) );
            indexBuffer.put( (short) (startingIndex + ((i2 + 1)  *2) + 1) );
            indexBuffer.put( (short) (startingIndex + ((i1+1) *2) + 1 ));
            
        }
        
        
    }
    
}

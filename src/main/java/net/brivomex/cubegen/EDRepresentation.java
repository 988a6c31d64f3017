package net.brivomex.cubegen;

/**Provides a way to create a surface representing the electron
   density isosurface.*/
public class EDRepresentation extends WavefunctionRepresentation
{    
    /**Creates a representation of an isosurface representing the
       electron density, mapped by the default property, which is no
       property.*/
    public EDRepresentation(Molecule molecule, Wavefunction wavefunction)
    {
	super(molecule, wavefunction);
	
	//  by default, we are going to map no property onto the surface,
	//  but we need to calculate electron density on a grid
	isosurfaceProperty = new EDProperty(wavefunction);
    }

}

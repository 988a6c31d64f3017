package net.brivomex.cubegen;

/**Provides a way to create a surface representing the electron
   density isosurface that is mapped according to the electrostatic
   potential at that point.*/
public class ESPRepresentation extends WavefunctionRepresentation {
    /**Creates a representation of an isosurface representing the
       electron density, mapped by the electrostatic potential.*/
    public ESPRepresentation(Molecule molecule, Wavefunction wavefunction) {
        super(molecule, wavefunction);
        // The surface is the density isosurface, and ESP values are computed separately to map
        // onto it.
        isosurfaceProperty = new EDProperty(wavefunction);
        mappedProperty = new ESPProperty(molecule, wavefunction);
    }
}

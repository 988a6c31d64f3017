package net.brivomex.cubegen;

/**Provides a way to create a surface representing the electron
   density isosurface that is mapped according to the fukui
   property.*/
public class FukuiRepresentation extends WavefunctionRepresentation {
    /**Creates a representation of an isosurface representing the
       electron density, mapped by the Fukui function of the given type.*/
    public FukuiRepresentation(Molecule molecule, Wavefunction wavefunction,
        int fukuiType) {
        super(molecule, wavefunction);
        // The isosurface is always electron density; fukuiType only selects which Fukui function
        // is mapped onto it.
        isosurfaceProperty = new EDProperty(wavefunction);
        mappedProperty = new FukuiProperty(wavefunction, fukuiType);
    }
}

/*
 * Parses a bracket-tagged MO text file into a molecule, a basis set and a wavefunction, then wraps
 * them in the WavefunctionRepresentation that the header selects. load drives a tokenizer through
 * the input and hands each section tag to a private reader. Each reader consumes tokens until the
 * next bracketed word, then pushes that word back so load can dispatch it. The readers share the
 * molecule, basis-set and wavefunction fields, so sections depend on earlier ones: [ATOMS] before
 * [BONDS] and the basis sections, [AO_ORDER] before [GTO], and the basis and the header's energy
 * units before any [MO]. View settings are left in public fields for callers to read after
 * loading.
 */
package net.brivomex.cubegen;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

import net.brivomex.applet.scenery.molecule.AtomProperties;

// read an MO file
public class MOFileReader {
    /**
     * ReadHeader rejects any Version above this value with a RuntimeException; lower versions are
     * accepted.
     */
    private static final int CURRENT_MO_FILE_VERSION = 2;
                           
    /**
     * ReadMO multiplies energies by this factor when the header's energy units are eV, so stored
     * energies are in hartree.
     */
    public static final double EV_HARTREE=0.036749330610942925; 

    /**
     * The ordinals matter: getRepresentation derives the Fukui selector from them, so inserting a
     * constant before RADICAL changes that value.
     */
    public enum FileType { INVALID,MO,DENSITY,ESP,NUCLEOPHILIC,ELECTROPHILIC,RADICAL,UNIVERSAL,
            NTO_HOLE, NTO_PARTICLE,NTO_TRANSITION,NTO_DIFFERENCE };

    // d- and f-orbital orders
    static private final int dx2=0, dy2=1, dz2=2, dxy=3, dxz=4, dyz=5;
    /**
     * Slot numbers shared with the d constants above; ReadAOOrder fills dOrbitalOrder and
     * fOrbitalOrder with these values, and ReadGTO switches on them to choose which Cartesian
     * component goes next into the basis.
     */
    static private final int fx3=0, fy3=1, fz3=2, fxxy=3, fxxz=4, fyyx=5,
            fyyz=6, fzzx=7, fzzy=8, fxyz=9;

    /**
     * Set only by a Version line; it is checked against CURRENT_MO_FILE_VERSION but not read again
     * after that check.
     */
    private int fileVersion;
    /**
     * Kind of data the file holds, from the Type line; getRepresentation only serves other kinds
     * when this is UNIVERSAL.
     */
    private FileType fileType;
    /**
     * Kind built by load; a Type line resets it to fileType, and a DefaultType line after it
     * overrides that.
     */
    private FileType defaultType;
    /**
     * Result of the last load call.
     */
    private WavefunctionRepresentation representation;

    /**
     * Entry i holds the slot (dx2..dyz) of the i-th d function as listed in the file; identity
     * unless an [AO_ORDER] section changes it.
     */
    private int dOrbitalOrder[] = new int[6]; // ordering within MO file
    private int fOrbitalOrder[] = new int[10]; // ordering within MO file
    /**
     * The Y arrays hold, for each file position, the index into ReadGTO's p3, d5 or f7 arrays,
     * that is m plus l.
     */
    private int Y1mOrder[] = new int[3]; // spherical p ordering within MO file
    private int Y2mOrder[] = new int[5]; // spherical d ordering within MO file
    private int Y3mOrder[] = new int[7]; // spherical f ordering within MO file

    /**
     * These three are rebuilt on every load call and filled in by the section readers.
     */
    private Wavefunction wavefunction;
    private Molecule molecule;
    private BasisSet basisSet;
    
    /**
     * Zero-based index of the MO to show; a DefaultType MO line stores its one-based number minus
     * one.
     */
    private int defaultMO;
    
    /**
     * Everything set here holds until a file overrides it, and load does not reset it, so a second
     * load on the same reader keeps orders and view values from the first file.
     */
    public MOFileReader() {
        // set 1:1 orbital ordering for d, f
        for (int i = 0; i <= 5; i++)
            dOrbitalOrder[i] = i;
        for (int i = 0; i <= 9; i++)
            fOrbitalOrder[i] = i;
        for (int i = 0; i < 3; i++)
            Y1mOrder[i] = i;
        for (int i = 0; i < 5; i++)
            Y2mOrder[i] = i;
        for (int i = 0; i < 7; i++)
            Y3mOrder[i] = i;
        
        // Defaults used when the file has no DefaultType MO line and no [VIEW] section.
        defaultMO = 0;
        perspective="0 0 1 0";
        enableClipPlane=false;
        enableSlicePlane=false;
        slicePlaneC=1;
        clipPlaneC=1;
        clipPlaneD=0;
        clipPlaneB=0;
        clipPlaneA=0;
        slicePlaneD=0;
        slicePlaneB=0;
        slicePlaneA=0;
        
        // The clip plane default ends up as A=0, B=0, C=1, D=50, since this later assignment
        // replaces the 0 above.
        clipPlaneD=50;
    }

    /**
     * Returns the representation for defaultType and defaultMO; a RuntimeException comes from any
     * reader that meets a bad value, or from getRepresentation when the requested kind doesn't
     * match the file.
     */
    public WavefunctionRepresentation load(Reader rd) throws IOException {
        wavefunction = new Wavefunction();
        molecule = new Molecule();
        basisSet = new BasisSet();
     
        // Tokens that are not words, and words that match no known tag, are skipped, so text
        // between sections is ignored.
        MOFileTokenizer tok = new MOFileTokenizer(rd);
        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            if (tok.ttype != StreamTokenizer.TT_WORD)
                continue;
    
            // Tags are matched ignoring case, but the MO test below uses startsWith and is
            // case-sensitive; any word starting with "[MO" opens one MO section.
            if (tok.sval.equalsIgnoreCase("[HEADER]"))
                ReadHeader(tok);
            else if (tok.sval.equalsIgnoreCase("[ATOMS]"))
                ReadAtoms(tok);
            else if (tok.sval.equalsIgnoreCase("[BONDS]"))
                ReadBonds(tok);
            else if (tok.sval.equalsIgnoreCase("[AO_ORDER]"))
                ReadAOOrder(tok);
            else if (tok.sval.equalsIgnoreCase("[GTO]"))
                ReadGTO(tok);
            else if (tok.sval.equalsIgnoreCase("[STO]"))
                ReadSTO(tok);
            else if (tok.sval.equalsIgnoreCase("[VIEW]"))
                ReadView(tok);
            else if (tok.sval.startsWith("[MO"))
                ReadMO(tok);
        }
        // defaultType is set only by Type or DefaultType header lines, so a file without them
        // relies on whatever value the field already holds.
        representation=getRepresentation(defaultType,defaultMO);
        return representation;
    }

    /**
     * fileType must equal the requested type unless the file is UNIVERSAL; for MO, mo is the
     * zero-based orbital index passed on to MORepresentation.
     */
    public WavefunctionRepresentation getRepresentation(FileType type, int mo) {
        if (type != fileType && fileType != FileType.UNIVERSAL)
            throw new RuntimeException("Invalid request made from non-universal file type");
        // Every case returns, so control reaches the throw below only for a type with no case
        // here, such as INVALID or UNIVERSAL.
        switch(type) {
        case MO:
            return new MORepresentation(molecule,wavefunction,mo);
        case DENSITY:
            return new EDRepresentation(molecule,wavefunction);
        case NUCLEOPHILIC:
        case ELECTROPHILIC:
        case RADICAL:
            // The ordinal offset turns NUCLEOPHILIC (4) into 1, ELECTROPHILIC (5) into 2 and
            // RADICAL (6) into 3.
            return new FukuiRepresentation(molecule,wavefunction,type.ordinal()-3);
        case ESP:
            return new ESPRepresentation(molecule,wavefunction);
        case NTO_HOLE:
            return new NTOHoleRepresentation(molecule,wavefunction);
        case NTO_PARTICLE:
            return new NTOParticleRepresentation(molecule,wavefunction);
        case NTO_DIFFERENCE:
            return new NTODifferenceRepresentation(molecule,wavefunction);
        case NTO_TRANSITION:
            return new NTOTransitionRepresentation(molecule,wavefunction);
        }
        throw new RuntimeException("Unknown file type");
 
    }
    
    /**
     * True only when the header's Type was UNIVERSAL, the one case where getRepresentation accepts
     * any kind.
     */
    public boolean isUniversal() {
        return fileType == FileType.UNIVERSAL;
    }
    
    //////////////////////////////////////////////////////////////////////
    //  Read the [HEADER] tag

    private void ReadHeader(MOFileTokenizer tok) throws IOException {

        // Reads keyword-value pairs until the next bracketed word; keywords it does not recognise
        // are passed over.
        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            if (tok.ttype == StreamTokenizer.TT_WORD && tok.sval.startsWith("["))
                break;
            if (tok.sval.equalsIgnoreCase("Version")) {
                tok.nextToken();
                // The number is truncated to an int, so "Version 1.9" is stored as 1 and accepted.
                fileVersion = (int) tok.dval;
                if (fileVersion > CURRENT_MO_FILE_VERSION)
                    throw new RuntimeException("Unknown MO file version "
                            + tok.dval);
            } else if (tok.sval.equalsIgnoreCase("Type")) {
                // Type also resets defaultType below, so a DefaultType line must come after the
                // Type line to take effect.
                tok.nextToken();
                if (tok.sval.equalsIgnoreCase("MO"))
                    fileType = FileType.MO;
                else if (tok.sval.equalsIgnoreCase("DENSITY"))
                    fileType = FileType.DENSITY;
                else if (tok.sval.equalsIgnoreCase("ESP"))
                    fileType = FileType.ESP;
                else if (tok.sval.equalsIgnoreCase("ELECTROPHILIC"))
                    fileType = FileType.ELECTROPHILIC;                
                else if (tok.sval.equalsIgnoreCase("NUCLEOPHILIC"))
                    fileType = FileType.NUCLEOPHILIC;              
                else if (tok.sval.equalsIgnoreCase("RADICAL"))
                    fileType = FileType.RADICAL;            
                else if (tok.sval.equalsIgnoreCase("UNIVERSAL"))
                    fileType = FileType.UNIVERSAL;
                else
                    throw new RuntimeException("Unknown MO file type "
                            + tok.sval);
                // Keeps defaultType in line with fileType for files that give no DefaultType line.
                defaultType=fileType;
            } else if (tok.sval.equalsIgnoreCase("DefaultType")) {
                tok.nextToken();
                // Only the MO form takes a second value, the one-based orbital number; the other
                // kinds are a single word.
                if (tok.sval.equalsIgnoreCase("MO")) {
                    defaultType = FileType.MO;
                    tok.nextToken();
                    // "DefaultType MO 3" gives defaultMO 2, the third orbital.
                    defaultMO=(int)tok.dval-1;
                } else if (tok.sval.equalsIgnoreCase("DENSITY"))
                    defaultType = FileType.DENSITY;
                else if (tok.sval.equalsIgnoreCase("ESP"))
                    defaultType = FileType.ESP;
                else if (tok.sval.equalsIgnoreCase("ELECTROPHILIC"))
                    defaultType = FileType.ELECTROPHILIC;                
                else if (tok.sval.equalsIgnoreCase("NUCLEOPHILIC"))
                    defaultType = FileType.NUCLEOPHILIC;              
                else if (tok.sval.equalsIgnoreCase("RADICAL"))
                    defaultType = FileType.RADICAL;            
                else if (tok.sval.equalsIgnoreCase("NTO_HOLE"))
                    defaultType = FileType.NTO_HOLE;
                else if (tok.sval.equalsIgnoreCase("NTO_PARTICLE"))
                    defaultType = FileType.NTO_PARTICLE;
                else if (tok.sval.equalsIgnoreCase("NTO_DIFFERENCE"))
                    defaultType = FileType.NTO_DIFFERENCE;
                else if (tok.sval.equalsIgnoreCase("NTO_TRANSITION"))
                    defaultType = FileType.NTO_TRANSITION;
                else
                    throw new RuntimeException("Unknown default MO file type "
                            + tok.sval);
            } else if (tok.sval.equalsIgnoreCase("ValenceOnly")) {
                // Any value other than TRUE, in any case, clears the valence-only flag.
                tok.nextToken();
                if (tok.sval.equalsIgnoreCase("TRUE"))
                    wavefunction.setValenceOnly(true);
                else
                    wavefunction.setValenceOnly(false);
            } else if (tok.sval.equalsIgnoreCase("EnergyUnits")) {
                // HARTREE selects atomic units and NONE selects no units; any other word falls
                // through to eV, which makes ReadMO convert energies.
                tok.nextToken();
                
                if (tok.sval.equalsIgnoreCase("HARTREE"))
                    wavefunction.setEnergyUnits(Wavefunction.EnergyUnits.au);
                else if (tok.sval.equalsIgnoreCase("NONE"))
                    wavefunction.setEnergyUnits(Wavefunction.EnergyUnits.none);
                else
                    wavefunction.setEnergyUnits(Wavefunction.EnergyUnits.eV);
            }

        }
        // Returns the bracketed tag to the stream so load's loop can dispatch the next section.
        tok.pushBack();
    }

    /**
     * Space-separated integers from a JmolPerspective line, each followed by a space.
     */
    public String perspective;
    public boolean enableClipPlane;
    public boolean enableSlicePlane;
    
    /**
     * The four values of the clip plane and of the slice plane, in the order the ClipPlane and
     * SlicePlane lines give them.
     */
    public double clipPlaneA, clipPlaneB, clipPlaneC, clipPlaneD;
    public double slicePlaneA, slicePlaneB, slicePlaneC, slicePlaneD;
    
    /**
     * Reads view keywords until the next bracketed word; non-word tokens between keywords are
     * skipped.
     */
    private void ReadView(MOFileTokenizer tok) throws IOException {
        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            if (tok.ttype == StreamTokenizer.TT_WORD && tok.sval.startsWith("["))
                break;
            if (tok.ttype != StreamTokenizer.TT_WORD)
                continue;
            if (tok.sval.equalsIgnoreCase("JmolPerspective")) {
                perspective="";
                // Takes at most five numbers and stops early at a ';' token, so "JmolPerspective 0
                // 1 0 90 ;" yields "0 1 0 90 ".
                for (int i = 0; i < 5; i++) {
                    tok.nextToken();
                    if (tok.ttype == ';')
                        break;
                    // Each value is truncated to an int, so 12.7 becomes "12 ".
                    perspective += (int) tok.dval + " ";
                }
            } else if (tok.sval.equalsIgnoreCase("EnableClipPlane")) {
                tok.nextToken();
                // Any word other than true, in any case, turns the clip plane off; the same rule
                // applies to the slice plane below.
                if (tok.sval.equalsIgnoreCase("true"))
                    enableClipPlane = true;
                else
                    enableClipPlane = false;
            } else if (tok.sval.equalsIgnoreCase("EnableSlicePlane")) {
                tok.nextToken();
                if (tok.sval.equalsIgnoreCase("true"))
                    enableSlicePlane = true;
                else
                    enableSlicePlane = false;
            } else if (tok.sval.equalsIgnoreCase("ClipPlane")) {
                // Four numbers are read in a fixed order with no check, so the line must give
                // exactly A, B, C and D.
                tok.nextToken();
                clipPlaneA= tok.dval;
                tok.nextToken();
                clipPlaneB= tok.dval;
                tok.nextToken();
                clipPlaneC= tok.dval;
                tok.nextToken();
                clipPlaneD= tok.dval;               
            } else if (tok.sval.equalsIgnoreCase("SlicePlane")) {
                tok.nextToken();
                slicePlaneA= tok.dval;
                tok.nextToken();
                slicePlaneB= tok.dval;
                tok.nextToken();
                slicePlaneC= tok.dval;
                tok.nextToken();
                slicePlaneD= tok.dval;               
            }
        }
        tok.pushBack();
    }
    
    /**
     * Each atom is an element symbol or atomic number followed by x, y and z; atoms are appended
     * in file order, which fixes the one-based numbers used by [BONDS], [STO] and [GTO].
     */
    private void ReadAtoms(MOFileTokenizer tok) throws IOException {
        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            if (tok.ttype == StreamTokenizer.TT_WORD && tok.sval.startsWith("["))
                break;

            int anum;
            // A symbol is turned into its atomic number through AtomProperties, for example C to
            // 6; a numeric token is truncated to an int.
            if (tok.ttype == StreamTokenizer.TT_WORD) {
                AtomProperties a = AtomProperties.getStockAtomProperties(tok.sval);
                anum = a.atomicNumber;
            } else
                anum = (int)tok.dval;
            tok.nextToken();
            double x = tok.dval;
            tok.nextToken();
            double y = tok.dval;
            tok.nextToken();
            double z = tok.dval;
            molecule.addAtom(new Atom(anum, x, y, z));
        }
        tok.pushBack();
    }

    /////////////////////////////////////////////////////////////////////////
    // read the [BONDS] tag

    private void ReadBonds(MOFileTokenizer tok) throws IOException {

        // Each bond line is two one-based atom numbers and a bond order; the atoms must already be
        // loaded, since they are looked up by position.
        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            if (tok.ttype == StreamTokenizer.TT_WORD && tok.sval.startsWith("["))
                break;
            int a1 = (int) tok.dval;
            tok.nextToken();
            int a2 = (int) tok.dval;
            tok.nextToken();
            int order = (int) tok.dval;
            // Converts the file's one-based numbers to array indices, so atom 1 is atoms[0].
            Atom atom1 = molecule.atoms[a1 - 1];
            Atom atom2 = molecule.atoms[a2 - 1];
            molecule.addBond(new Bond(atom1, atom2, order));
        }
        tok.pushBack();
    }

    ////////////////////////////////////////////////////////////////
    // Read the [AO_ORDER] tag

    private void ReadAOOrder(MOFileTokenizer tok) throws IOException {

        // Each keyword is followed by the full list of components for that shell, giving their
        // order in the file; only d and f use labels, the Y lists use m values.
        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            if (tok.ttype == StreamTokenizer.TT_WORD && tok.sval.startsWith("["))
                break;
            if (tok.sval.equalsIgnoreCase("dOrbitals")) {
                for (int i = 0; i < 6; i++) {
                    tok.nextToken();
                    // The label's position in the pattern divided by the entry width gives its
                    // slot, for example "XY" is at 9 and 9/3 is 3, dxy; a label not in the pattern
                    // yields -1, which divides to slot 0.
                    int index = "XX|YY|ZZ|XY|XZ|YZ".indexOf(tok.sval);
                    dOrbitalOrder[i] = index/3;
                }
            } else if (tok.sval.equalsIgnoreCase("fOrbitals")) {
                for (int i = 0; i < 10; i++) {
                    tok.nextToken();
                    // Entries are four characters wide, so "XXY" at 12 becomes slot 12/4 = 3,
                    // fxxy.
                    int index = "XXX|YYY|ZZZ|XXY|XXZ|YYX|YYZ|ZZX|ZZY|XYZ".indexOf(tok.sval);
                    fOrbitalOrder[i] = index/4;
                }
            } else if (tok.sval.equalsIgnoreCase("Y1m")) {
                for (int i = 0; i < 3; i++) {
                    tok.nextToken();
                    int iorder = (int)tok.dval;
                    // Adding l turns m = -1..1 into array index 0..2; the d and f lists below do
                    // the same with offsets 2 and 3.
                    Y1mOrder[i] = iorder + 1;
                }
            } else if (tok.sval.equalsIgnoreCase("Y2m")) {
                for (int i = 0; i < 5; i++) {
                    tok.nextToken();
                    int iorder = (int)tok.dval;
                    Y2mOrder[i] = iorder + 2;
                }
            } else if (tok.sval.equalsIgnoreCase("Y3m")) {
                for (int i = 0; i < 7; i++) {
                    tok.nextToken();
                    int iorder = (int)tok.dval;
                    Y3mOrder[i] = iorder + 3;
                }
            } 
        }
        tok.pushBack();
    }

    ////////////////////////////////////////////////////////////
    // Read the [STO] section

    private void ReadSTO(MOFileTokenizer tok) throws IOException {
        // Each line is one Slater function: center, n, l, m, k, exponent and coefficient, becoming
        // one atomic orbital with a single primitive.
        double exp, coef;
        int center, n, l, m, k;

        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            if (tok.ttype == StreamTokenizer.TT_WORD && tok.sval.startsWith("["))
                break;
            center = (int) tok.dval;
            tok.nextToken();
            n = (int) tok.dval;
            tok.nextToken();
            l = (int) tok.dval;
            tok.nextToken();
            m = (int) tok.dval;
            tok.nextToken();
            k = (int) tok.dval;
            tok.nextToken();
            exp = tok.dval;
            tok.nextToken();
            coef = tok.dval;
            // The center is a one-based atom number and must lie between 1 and the number of atoms
            // read so far.
            if (center > molecule.natom || center < 1)
                throw new RuntimeException("Invalid atomic center on STO");
            Atom a = molecule.atoms[center - 1];
            AtomicOrbital o = new AtomicOrbital(a, 0);
            o.addPrimitive(new SlaterPrimitive(coef, exp, n, l, m, k));
            basisSet.addAtomicOrbital(o);
        }
        tok.pushBack();
    }

    ////////////////////////////////////////////////////////////
    // Read the [GTO] section

    private void ReadGTO(MOFileTokenizer tok) throws IOException {
        // Each shell starts with center, shell label and primitive count, followed by that many
        // primitive lines; the shell's atomic orbitals are added to the basis before the
        // primitives are read, so the orbitals' basis order follows the shell order in the file.
        double exp, coef, pcoef, dcoef;

        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            if (tok.ttype == StreamTokenizer.TT_WORD && tok.sval.startsWith("["))
                break;
            int center = (int) tok.dval;
            tok.nextToken();
            String shell = tok.sval;
            tok.nextToken();
            int nprim = (int) tok.dval;

            // One-based atom number checked against the atoms read so far, as in ReadSTO.
            if (center > molecule.natom || center < 1)
                throw new RuntimeException("Invalid atomic center on GTO");

            // Only the orbitals for the current shell label are created; a label matching none of
            // the blocks creates nothing, yet its primitive lines are still read and dropped.
            AtomicOrbital s=null, px=null, py=null, pz=null;
            AtomicOrbital dxx = null, dxy = null, dxz = null, dyy = null,
                    dyz = null, dzz = null;
            AtomicOrbital fxxx = null, fyyy = null, fzzz = null, fxxy = null,
                    fxxz = null, fyyx = null, fyyz = null, fzzx = null, fzzy = null,
                    fxyz = null;
            // The spherical arrays are indexed by m plus l; their basis order comes from the Y
            // arrays filled by ReadAOOrder.
            AtomicOrbital[] p3 = new AtomicOrbital[3];
            AtomicOrbital[] d5 = new AtomicOrbital[5];
            AtomicOrbital[] f7 = new AtomicOrbital[7];
            // generate the atomic orbitals for this shell and add them to
            // the basis set
            if (shell.equalsIgnoreCase("s") || shell.equalsIgnoreCase("sp")) {
                // An sp shell creates both the s orbital and the three p orbitals, all sharing
                // exponents.
                s = new AtomicOrbital(molecule.atoms[center - 1], 1);
                basisSet.addAtomicOrbital(s);
            }
            if (shell.equalsIgnoreCase("p") || shell.equalsIgnoreCase("sp")) {
                px = new AtomicOrbital(molecule.atoms[center - 1], 1);
                py = new AtomicOrbital(molecule.atoms[center - 1], 1);
                pz = new AtomicOrbital(molecule.atoms[center - 1], 1);
                basisSet.addAtomicOrbital(px);
                basisSet.addAtomicOrbital(py);
                basisSet.addAtomicOrbital(pz);
            }
            // The six orbitals are created in a fixed set, but added to the basis in the order
            // dOrbitalOrder gives, so coefficients in [MO] sections line up with the file's
            // layout.
            if (shell.equalsIgnoreCase("d") || shell.equalsIgnoreCase("d6")) {
                dxx = new AtomicOrbital(molecule.atoms[center - 1], 1);
                dxy = new AtomicOrbital(molecule.atoms[center - 1], 1);
                dxz = new AtomicOrbital(molecule.atoms[center - 1], 1);
                dyy = new AtomicOrbital(molecule.atoms[center - 1], 1);
                dyz = new AtomicOrbital(molecule.atoms[center - 1], 1);
                dzz = new AtomicOrbital(molecule.atoms[center - 1], 1);
                // A repeated slot in dOrbitalOrder adds the same orbital twice and leaves another
                // out; the basis size stays six per shell either way.
                for (int n = 0; n < 6; n++) {
                    switch (dOrbitalOrder[n]) {
                    case dx2:
                        basisSet.addAtomicOrbital(dxx);
                        break;
                    case dy2:
                        basisSet.addAtomicOrbital(dyy);
                        break;
                    case dz2:
                        basisSet.addAtomicOrbital(dzz);
                        break;
                    case MOFileReader.dxy:
                        basisSet.addAtomicOrbital(dxy);
                        break;
                    case MOFileReader.dxz:
                        basisSet.addAtomicOrbital(dxz);
                        break;
                    case MOFileReader.dyz:
                        basisSet.addAtomicOrbital(dyz);
                        break;
                    }
                }
            }
            // Same scheme as d with ten Cartesian f components, ordered by fOrbitalOrder.
            if (shell.equalsIgnoreCase("f") || shell.equalsIgnoreCase("f10")) {

                fxxx = new AtomicOrbital(molecule.atoms[center - 1], 1);
                fyyy = new AtomicOrbital(molecule.atoms[center - 1], 1);
                fzzz = new AtomicOrbital(molecule.atoms[center - 1], 1);
                fxxy = new AtomicOrbital(molecule.atoms[center - 1], 1);
                fxxz = new AtomicOrbital(molecule.atoms[center - 1], 1);
                fyyx = new AtomicOrbital(molecule.atoms[center - 1], 1);
                fyyz = new AtomicOrbital(molecule.atoms[center - 1], 1);
                fzzx = new AtomicOrbital(molecule.atoms[center - 1], 1);
                fzzy = new AtomicOrbital(molecule.atoms[center - 1], 1);
                fxyz = new AtomicOrbital(molecule.atoms[center - 1], 1);
                for (int n = 0; n < 10; n++) {
                    switch (fOrbitalOrder[n]) {
                    case fx3:
                        basisSet.addAtomicOrbital(fxxx);
                        break;
                    case fy3:
                        basisSet.addAtomicOrbital(fyyy);
                        break;
                    case fz3:
                        basisSet.addAtomicOrbital(fzzz);
                        break;
                    case MOFileReader.fxxy:
                        basisSet.addAtomicOrbital(fxxy);
                        break;
                    case MOFileReader.fxxz:
                        basisSet.addAtomicOrbital(fxxz);
                        break;
                    case MOFileReader.fyyx:
                        basisSet.addAtomicOrbital(fyyx);
                        break;
                    case MOFileReader.fyyz:
                        basisSet.addAtomicOrbital(fyyz);
                        break;
                    case MOFileReader.fzzx:
                        basisSet.addAtomicOrbital(fzzx);
                        break;
                    case MOFileReader.fzzy:
                        basisSet.addAtomicOrbital(fzzy);
                        break;
                    case MOFileReader.fxyz:
                        basisSet.addAtomicOrbital(fxyz);
                        break;
                    }
                }
            }
            // p3 holds y, z and x at indices 0, 1 and 2, matching m = -1, 0 and 1; Y1mOrder picks
            // which goes first in the basis.
            if (shell.equalsIgnoreCase("p3")) {
                for (int i = 0; i < 3; i++) {
                    p3[i] = new AtomicOrbital(molecule.atoms[center - 1], 1);
                }
                for (int i = 0; i < 3; i++) {
                    basisSet.addAtomicOrbital(p3[Y1mOrder[i]]);
                }
            }
            // d5 index 0..4 stands for m = -2..2, added to the basis in the order Y2mOrder lists.
            if (shell.equalsIgnoreCase("d5")) {

                for (int i = 0; i < 5; i++) {
                    d5[i] = new AtomicOrbital(molecule.atoms[center - 1], 1);
                }
                for (int i = 0; i < 5; i++) {
                    basisSet.addAtomicOrbital(d5[Y2mOrder[i]]);
                }

            }

            // f7 index 0..6 stands for m = -3..3, added in the order Y3mOrder lists.
            if (shell.equalsIgnoreCase("f7")) {
                for (int i = 0; i < 7; i++) {
                    f7[i] = new AtomicOrbital(molecule.atoms[center - 1], 1);
                }
                for (int i = 0; i < 7; i++) {
                    basisSet.addAtomicOrbital(f7[Y3mOrder[i]]);
                }
            }
            
            // add the primitives
            double sqrt3 = Math.sqrt(3);
            double sqrt5 = Math.sqrt(5);
            // Each primitive line gives exponent and coefficient, plus a third p coefficient for
            // sp shells; every orbital in the shell gets one primitive per line with the same
            // exponent.
            for (int i = 0; i < nprim; i++) {
                tok.nextToken();
                exp = tok.dval;
                tok.nextToken();
                coef = tok.dval;
                // Only sp lines carry the extra value; reading it for other shells would take the
                // next line's exponent.
                if (shell.equalsIgnoreCase("sp")) {
                    tok.nextToken();
                    pcoef = tok.dval;
                } else
                    pcoef = 0;

                if (shell.equalsIgnoreCase("s") || shell.equalsIgnoreCase("sp")) {
                    s.addPrimitive(new GaussianPrimitive(coef, exp, 0, 0, 0));
                }

                if (shell.equalsIgnoreCase("p") || shell.equalsIgnoreCase("sp")) {
                    // A pure p shell uses its single coefficient for the p functions.
                    if (shell.equalsIgnoreCase("p")) {
                        pcoef = coef;
                    }
                    px.addPrimitive(new GaussianPrimitive(pcoef, exp, 1, 0, 0));
                    py.addPrimitive(new GaussianPrimitive(pcoef, exp, 0, 1, 0));
                    pz.addPrimitive(new GaussianPrimitive(pcoef, exp, 0, 0, 1));
                }
                if (shell.equalsIgnoreCase("d") || shell.equalsIgnoreCase("d6")) {

                    // Mixed components get the coefficient times √3, for example coef 0.5 gives
                    // 0.866 on xy, xz and yz while xx, yy and zz keep 0.5.
                    dcoef = coef * sqrt3;
                    dxx.addPrimitive(new GaussianPrimitive(coef, exp, 2, 0, 0));
                    dyy.addPrimitive(new GaussianPrimitive(coef, exp, 0, 2, 0));
                    dzz.addPrimitive(new GaussianPrimitive(coef, exp, 0, 0, 2));
                    dxy.addPrimitive(new GaussianPrimitive(dcoef, exp, 1, 1, 0));
                    dxz.addPrimitive(new GaussianPrimitive(dcoef, exp, 1, 0, 1));
                    dyz.addPrimitive(new GaussianPrimitive(dcoef, exp, 0, 1, 1));
                }

                if (shell.equalsIgnoreCase("f") || shell.equalsIgnoreCase("f10")) {

                    // Components with two equal powers get coef times √5, and xyz gets coef times
                    // √15.
                    dcoef = coef * sqrt5;
                    fxxx.addPrimitive(new GaussianPrimitive(coef, exp, 3, 0, 0));
                    fyyy.addPrimitive(new GaussianPrimitive(coef, exp, 0, 3, 0));
                    fzzz.addPrimitive(new GaussianPrimitive(coef, exp, 0, 0, 3));
                    fxxy.addPrimitive(new GaussianPrimitive(dcoef, exp, 2, 1, 0));
                    fxxz.addPrimitive(new GaussianPrimitive(dcoef, exp, 2, 0, 1));
                    fyyx.addPrimitive(new GaussianPrimitive(dcoef, exp, 1, 2, 0));
                    fyyz.addPrimitive(new GaussianPrimitive(dcoef, exp, 0, 2, 1));
                    fzzx.addPrimitive(new GaussianPrimitive(dcoef, exp, 1, 0, 2));
                    fzzy.addPrimitive(new GaussianPrimitive(dcoef, exp, 0, 1, 2));
                    fxyz.addPrimitive(new GaussianPrimitive(sqrt5 * sqrt3 * coef, exp, 1, 1, 1));
                }
                // Each spherical p is one Cartesian primitive, so the three functions differ only
                // in which power is 1.
                if (shell.equalsIgnoreCase("p3")) {

                    p3[0].addPrimitive(new GaussianPrimitive(coef, exp, 0, 1, 0));
                    p3[1].addPrimitive(new GaussianPrimitive(coef, exp, 0, 0, 1));
                    p3[2].addPrimitive(new GaussianPrimitive(coef, exp, 1, 0, 0));
                }

                if (shell.equalsIgnoreCase("d5")) {
                    // m = 0 (index 2) is z² minus half of x² and of y²; m = 2 (index 4) is
                    // (√3/2)(x² - y²); the three mixed ones use coef times √3.
                    double dterm = coef * Math.sqrt(3);
                    d5[0].addPrimitive(new GaussianPrimitive(dterm, exp, 1, 1, 0));
                    d5[1].addPrimitive(new GaussianPrimitive(dterm, exp, 0, 1, 1));
                    d5[2].addPrimitive(new GaussianPrimitive(coef, exp, 0, 0, 2));
                    d5[2].addPrimitive(new GaussianPrimitive(-0.5 * coef, exp, 2, 0, 0));
                    d5[2].addPrimitive(new GaussianPrimitive(-0.5 * coef, exp, 0, 2, 0));
                    d5[3].addPrimitive(new GaussianPrimitive(dterm, exp, 1, 0, 1));
                    d5[4].addPrimitive(new GaussianPrimitive(0.5 * sqrt3 * coef, exp, 2, 0, 0));
                    d5[4].addPrimitive(new GaussianPrimitive(sqrt3 * -0.5 * coef, exp, 0, 2, 0));

                }

                if (shell.equalsIgnoreCase("f7")) {

                    // Each spherical f function is built as a sum of Cartesian primitives with
                    // fixed weights; mixedTerm and cubeTerm are shared by indices 2 and 4, which
                    // are the same combination with x and y swapped.
                    double sqrt2 = Math.sqrt(2);
                    double negQuarterSqrt2 = sqrt2 * -0.25;
                    double mixedTerm = sqrt2 * sqrt3 * coef;
                    double cubeTerm = negQuarterSqrt2 * sqrt3 * coef;

                    // Index 0 (m = -3) combines y³ and x²y; index 6 (m = 3) below mirrors it with
                    // x³ and xy².
                    f7[0].addPrimitive(new GaussianPrimitive(negQuarterSqrt2 * sqrt5 * coef, exp, 0, 3, 0));
                    f7[0].addPrimitive(new GaussianPrimitive(0.75 * sqrt2 * sqrt5 * coef, exp, 2, 1, 0));

                    f7[1].addPrimitive(new GaussianPrimitive(sqrt5 * sqrt3 * coef, exp, 1, 1, 1));

                    f7[2].addPrimitive(new GaussianPrimitive(mixedTerm, exp, 0, 1, 2));
                    f7[2].addPrimitive(new GaussianPrimitive(cubeTerm, exp, 0, 3, 0));
                    f7[2].addPrimitive(new GaussianPrimitive(cubeTerm, exp, 2, 1, 0));

                    f7[3].addPrimitive(new GaussianPrimitive(coef, exp, 0, 0, 3));
                    f7[3].addPrimitive(new GaussianPrimitive(-1.5 * coef, exp, 2, 0, 1));
                    f7[3].addPrimitive(new GaussianPrimitive(-1.5 * coef, exp, 0, 2, 1));

                    f7[4].addPrimitive(new GaussianPrimitive(mixedTerm, exp, 1, 0, 2));
                    f7[4].addPrimitive(new GaussianPrimitive(cubeTerm, exp, 3, 0, 0));
                    f7[4].addPrimitive(new GaussianPrimitive(cubeTerm, exp, 1, 2, 0));

                    f7[5].addPrimitive(new GaussianPrimitive(0.5 * sqrt3 * sqrt5 * coef, exp, 2, 0, 1));
                    f7[5].addPrimitive(new GaussianPrimitive(sqrt3 * -0.5 * sqrt5 * coef, exp, 0, 2, 1));

                    f7[6].addPrimitive(new GaussianPrimitive(0.25 * sqrt2 * sqrt5 * coef, exp, 3, 0, 0));
                    f7[6].addPrimitive(new GaussianPrimitive(sqrt2 * -0.75 * sqrt5 * coef, exp, 1, 2, 0));
                }
            }

        }
        tok.pushBack();
    }

    //////////////////////////////////////////////////////////////////
    // Read in an [MO] section
    //////////////////////////////////////////////////////////////////
    private void  ReadMO(MOFileTokenizer tok) throws IOException {

        // Set before each MO so the energy read is not left over from the previous token's value.
        tok.dval=-999.9;	//Indicate that the value is default to the next step
        tok.nextToken();	//get the energy
        double energy = tok.dval;
        tok.nextToken();        // get the occupancy
        double occupancy = tok.dval;
        // Converts only when the header chose eV; HARTREE and NONE energies are stored as read.
        if( wavefunction.getEnergyUnits() == Wavefunction.EnergyUnits.eV ) // convert to au units
            energy = energy*EV_HARTREE;
        // The occupancy is rounded, so 1.6 becomes 2; the orbital is tied to the current basis
        // set, so every basis section must come before the MOs.
        MolecularOrbital mo = new MolecularOrbital(energy,(int)Math.round(occupancy),basisSet);
        wavefunction.addMolecularOrbital(mo);
        // Coefficients are stored by this running count, not by the number leading each line, so
        // lines must list every AO in basis order.
        int iorb = 0;
        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            if (tok.ttype == StreamTokenizer.TT_WORD && tok.sval.startsWith("[")) {
                // The count check runs only when another bracketed tag ends the section; an MO at
                // the end of the input is not checked.
                if (iorb != basisSet.getNumAtomicOrbitals())
                    throw new RuntimeException("Expected " + basisSet.getNumAtomicOrbitals()
                            + " AOs, found " + iorb + " AOs" + "; spherical vs. cartesian orbital problems?");
                break;
            }
            // The leading number of each coefficient line is read into val and then the next token
            // supplies the coefficient.
            double val = tok.dval;
            tok.nextToken();
            mo.setCoefficient(iorb++, tok.dval);
        }
        // Returns the next tag to the stream for load to dispatch.
        tok.pushBack();

    }

}

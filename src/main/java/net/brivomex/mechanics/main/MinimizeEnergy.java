/*
 * Builds the MM2 energy terms for a molecule from its bond graph and serves the total energy and
 * its gradient to the inherited conjugate-gradient minimizer. Coordinates travel as a 1-based flat
 * array of 3*natom values; func and dfunc copy that array into the Atom objects before evaluating
 * the terms, so the atoms hold the geometry last passed in. dfunc turns the forces the terms leave
 * on each atom into a gradient. The Hessian reuses dfunc through central differences, with the pi
 * system taken out of the term list while it runs.
 */
package net.brivomex.mechanics.main;

import java.util.ArrayList;
import java.util.HashMap;

import net.brivomex.mechanics.graph.MoleculeGraph;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.molecule.Molecule;
import net.brivomex.mechanics.terms.AngleBend;
import net.brivomex.mechanics.terms.BondStretch;
import net.brivomex.mechanics.terms.Electrostatic;
import net.brivomex.mechanics.terms.MechanicsTerm;
import net.brivomex.mechanics.terms.OPBend;
import net.brivomex.mechanics.terms.PiBondStretch;
import net.brivomex.mechanics.terms.PiSystem;
import net.brivomex.mechanics.terms.PiTorsion;
import net.brivomex.mechanics.terms.StretchBend;
import net.brivomex.mechanics.terms.Torsion;
import net.brivomex.mechanics.terms.VanDerWaals;
import net.brivomex.mechanics.util.ConjugateGradient;

import org.ejml.data.DenseMatrix64F;

public class MinimizeEnergy extends ConjugateGradient
{
    private Molecule molecule;
    private ArrayList<MechanicsTerm> terms;
    private ArrayList<Atom> atoms;
    /**
     * Cached atom count; every coordinate array is sized 3*natom+1 from it.
     */
    private int natom;

    public MinimizeEnergy(Molecule molecule, boolean localCheckAngles)
    {
        this.molecule = molecule;
        terms = new ArrayList<MechanicsTerm>();

        atoms = molecule.getAtoms();
        natom = atoms.size();

        initTerms(localCheckAngles);
    }

    public ArrayList<MechanicsTerm> getTerms() { return terms; }

    /**
     * Each term type is created once per atom set by comparing list indices of the end atoms.
     * Constructors that throw a RuntimeException are skipped silently, so a missing parameter
     * drops only that term.
     */
    private void initTerms(boolean localCheckAngles)
    {
        ArrayList atoms = molecule.getAtoms();
        ArrayList piAtoms = molecule.getPiAtoms();
        ArrayList piBondStretches = new ArrayList();
        ArrayList piTorsions = new ArrayList();

        MoleculeGraph graph = molecule.getGraph();

        HashMap bondStretchByKey = new HashMap();
        HashMap angleBendByKey = new HashMap();

        // create all chemical bond-related mechanics terms
        // bond stretches, angle bends, torsions

        for(int i = 0; i < atoms.size(); i++)
        {
            Atom atom0 = (Atom)atoms.get(i);
            Atom substituents0[] = graph.getSubstituents(atom0);

            // we create out-of-plane bend terms for atoms
            // that have 3 substituents
            if(substituents0.length == 3)
            {
                // The three OP bends rotate which substituent comes first, so each of the three
                // can act as the out-of-plane atom.
                try
                {
                    terms.add(new OPBend(substituents0[0],atom0,
                        substituents0[1],substituents0[2]));
                }
                catch(RuntimeException e) { }

                try
                {
                    terms.add(new OPBend(substituents0[1],atom0,
                        substituents0[2],substituents0[0]));
                }
                catch(RuntimeException e) { }

                try
                {
                    terms.add(new OPBend(substituents0[2],atom0,
                        substituents0[0],substituents0[1]));
                }
                catch(RuntimeException e) { }
            }

            for(int j = 0; j < substituents0.length; j++)
            {
                Atom atom1 = substituents0[j];
                Atom substituents1[] = graph.getSubstituents(atom1);

                // don't create a bond stretch twice
                if(atoms.indexOf(atom0) > atoms.indexOf(atom1))
                {
                    BondStretch bondStretch;
                    
                    if(piAtoms.contains(atom0) && piAtoms.contains(atom1))
                    {
                        bondStretch = new PiBondStretch(atom0,atom1);
                        terms.add(bondStretch);
                        piBondStretches.add(bondStretch);
                    }
                    else
                    {
                        bondStretch = new BondStretch(atom0,atom1);
                        terms.add(bondStretch);
                    }

                    // Stored under both "3,1" and "1,3" so the stretch-bend pass can look it up in
                    // either direction.
                    bondStretchByKey.put(
                        atoms.indexOf(atom0) + "," + atoms.indexOf(atom1),
                        bondStretch);

                    bondStretchByKey.put(
                        atoms.indexOf(atom1) + "," + atoms.indexOf(atom0),
                        bondStretch);
                }

                for(int k = 0; k < substituents1.length; k++)
                {
                    Atom atom2 = substituents1[k];

                    if((atom2 == atom1) || (atom2 == atom0))
                        continue;

                    Atom substituents2[] = graph.getSubstituents(atom2);

                    // atom1 is the vertex; requiring index0 > index2 builds each angle once, and
                    // both key orders are stored for the stretch-bend lookup.
                    if(atoms.indexOf(atom0) > atoms.indexOf(atom2))
                    {
                        // is this an angle across a lone pair?
                        boolean loneAngle = 
                            atom0.symbol.equalsIgnoreCase("Lp") ||
                            atom2.symbol.equalsIgnoreCase("Lp");

                        // do angle bend
                        AngleBend angleBend =
                            new AngleBend(atom0,atom1,atom2);
                        terms.add(angleBend);
                        angleBendByKey.put(
                            atoms.indexOf(atom0) + "," +
                            atoms.indexOf(atom1) + "," +
                            atoms.indexOf(atom2),
                            angleBend);
                        angleBendByKey.put(
                            atoms.indexOf(atom2) + "," +
                            atoms.indexOf(atom1) + "," +
                            atoms.indexOf(atom0),
                            angleBend);

                        // With localCheckAngles set, angles through a lone pair are kept active.
                        if(loneAngle && !localCheckAngles)
                            angleBend.ignore();
                    }

                    for(int l = 0; l < substituents2.length; l++)
                    {
                        Atom atom3 = substituents2[l];

                        if((atom3 == atom2) || (atom3 == atom1) ||
                            (atom3 == atom0))
                            continue;

                        // don't allow two torsions over the same 4 atoms
                        // in the reverse order
                        if(atoms.indexOf(atom0) > atoms.indexOf(atom3))
                        {
                            try
                            {
                                if(piAtoms.contains(atom1) &&
                                    piAtoms.contains(atom2))
                                {
                                    PiTorsion piTorsion =
                                        new PiTorsion(atom0,atom1,atom2,atom3);
                                    terms.add(piTorsion);
                                    piTorsions.add(piTorsion);
                                }
                                else
                                {
                                    terms.add(
                                        new Torsion(atom0,atom1,atom2,atom3));
                                }
                            }
                            catch(RuntimeException e) { }
                        }
                    }
                }
            }
        }

        // add stretch bend terms

        for(int i = 0; i < atoms.size(); i++)
        {
            // In this pass atom0 is the vertex and atom1, atom2 are the outer atoms, matching the
            // key order "b1,b0,b2" used for angles.
            Atom atom1 = (Atom)atoms.get(i);
            Atom substituents0[] = graph.getSubstituents(atom1);

            for(int j = 0; j < substituents0.length; j++)
            {
                Atom atom0 = substituents0[j];
                Atom substituents1[] = graph.getSubstituents(atom0);

                for(int k = 0; k < substituents1.length; k++)
                {
                    Atom atom2 = substituents1[k];

                    if((atom2 == atom0) || (atom2 == atom1))
                        continue;

                    int b1Index = atoms.indexOf(atom1);
                    int b0Index = atoms.indexOf(atom0);
                    int b2Index = atoms.indexOf(atom2);

                    // b1Index > b2Index yields one stretch-bend per angle, built from the same
                    // stretch and angle objects registered in the first pass.
                    if(b1Index > b2Index)
                    {
                        // do stretch bend
                        ForceField.BondStretchParam bsa = ((BondStretch)bondStretchByKey.get(
                            b1Index + "," + b0Index)).getParam();
                        ForceField.BondStretchParam bsb = ((BondStretch)bondStretchByKey.get(
                            b0Index + "," + b2Index)).getParam();

                        ForceField.AngleBendParam ab = ((AngleBend)angleBendByKey.get(
                            b1Index + "," + b0Index + "," + b2Index)).getParam();

                        try
                        {
                            terms.add(new StretchBend(atom1,atom0,atom2,
                                bsa,bsb,ab));
                        }
                        catch(RuntimeException e) { }
                    }
                }
            }
        }

        // The pi system goes first, so the bond orders it hands to the pi bonds and pi torsions
        // come from the same geometry.
        if(piAtoms.size() > 0)
            terms.add(0, new PiSystem(piAtoms,piBondStretches,piTorsions));

        // Van der Waals and electrostatics are single terms covering the whole molecule and go
        // last.
        terms.add(new VanDerWaals());
        terms.add(new Electrostatic());
    }

    /**
     * Packs the current coordinates into the 1-based layout (atom 2 occupies slots 7, 8, 9) and
     * evaluates once without minimizing.
     */
    public double energy()
    {
        double vec[] = new double[3*natom+1];

        for(int i = 0; i < natom; i++)
        {
            Atom a = atoms.get(i);

            vec[3*i+1] = a.x;
            vec[3*i+2] = a.y;
            vec[3*i+3] = a.z;
        }

        return func(vec);
    }

    /**
     * Passes 3*natom variables and a tolerance of 1.0e-6 to the base-class minimize, then copies
     * the optimized vector back into the atoms; fret is the energy the base class leaves.
     */
    public double minimize()
    {
        double vec[] = new double[3*natom+1];

        for(int i = 0; i < natom; i++)
        {
            Atom a = atoms.get(i);

            vec[3*i+1] = a.x;
            vec[3*i+2] = a.y;
            vec[3*i+3] = a.z;
        }

        minimize(vec,3*natom,1.0e-6);

        for(int i = 0; i < natom; i++)
        {
            Atom a = atoms.get(i);

            a.x = vec[3*i+1];
            a.y = vec[3*i+2];
            a.z = vec[3*i+3];
        }

        return fret;
    }

    @Override
    protected double func(double vec[])
    {
        for(int i = 0; i < natom; i++)
        {
            Atom a = atoms.get(i);

            a.x = vec[3*i+1];
            a.y = vec[3*i+2];
            a.z = vec[3*i+3];
        }

        double energy = 0;
        for(int i = 0; i < terms.size(); i++)
        {
            MechanicsTerm term = terms.get(i);

            energy += term.evaluate();
        }
        return energy;
    }

    @Override
    protected void dfunc(double vec[], double gradient[])
    {
        for(int i = 0; i < natom; i++)
        {
            Atom a = atoms.get(i);

            a.x = vec[3*i+1];
            a.y = vec[3*i+2];
            a.z = vec[3*i+3];
            a.fx = a.fy = a.fz = 0;
        }

        for(int i = 0; i < terms.size(); i++)
        {
            MechanicsTerm term = terms.get(i);

            // Evaluated for the force side effect; the energy value is discarded.
            term.evaluate();
        }

        for(int i = 0; i < natom; i++)
        {
            Atom a = atoms.get(i);

            // The gradient is the negative force. Frozen atoms get a zero gradient, so the
            // minimizer never moves them.
            gradient[3*i+1] = - a.fx;
            gradient[3*i+2] = - a.fy;
            gradient[3*i+3] = - a.fz;

            if(a.frozen)
                gradient[3*i+1] = gradient[3*i+2] = gradient[3*i+3] = 0;
        }
    }

    // calculates the mass weighted hessian
    // returns the dynamical matrix
    // this code is not vectorized at all
    public DenseMatrix64F calculateMassWeightedHessian()
    {
        // Lone pairs (atom class 20) have no mass: their rows and columns are left unweighted, and
        // HarmonicAnalysis folds them out.
        double vec[] = new double[3*natom+1];

        for(int i = 0; i < natom; i++)
        {
            Atom a = atoms.get(i);

            vec[3*i+1] = a.x;
            vec[3*i+2] = a.y;
            vec[3*i+3] = a.z;
        }

        DenseMatrix64F hessian = new DenseMatrix64F(3*natom,3*natom);

        double hGradient0[] = new double[3*natom+1];
        double hGradient2[] = new double[3*natom+1];

        dfunc(vec,hGradient0);
        // Root-mean-square gradient over all 3*natom components; for 3 atoms with a squared sum of
        // 0.0018, rms = sqrt(0.0018/9) ≈ 0.0141, which is above 0.01 and prints the warning.
        double sum2 = 0;
        for(int i = 1; i <= 3*natom; i++)
            sum2 += hGradient0[i]*hGradient0[i];
        double rms = Math.sqrt(sum2/(3*natom));
        if(rms > 0.01)
        {
            System.out.println(
                "Warning: not a minimum energy configuration; rms gradient = " + 
                rms);
        }

        // The pi bond orders are held at the values just set while the Hessian is formed, so it
        // is the symmetric second derivative of one energy.
        MechanicsTerm piSystem = terms.get(0) instanceof PiSystem ? terms.remove(0) : null;

        // for each atom and coordinate, displace it, calculate the gradient,
        // number-form the Hessian elements
        for(int i = 0; i < 3*natom; i++)
        {
            // if calculation is cancelled, throw an exception
            if(Thread.interrupted())
                throw new RuntimeException("Hessian calculation cancelled");

            double atomMass = hessianMass(atoms.get(i/3));
            // Central difference with step 1e-6: the coordinate is moved by -h, then +2h, then -h,
            // which returns vec to its starting value.
            double hStep = 0.000001;

            // negative displacement
            vec[i+1] -= hStep;
            dfunc(vec,hGradient0);
            // positive displacement
            vec[i+1] += 2*hStep;
            dfunc(vec,hGradient2);
            vec[i+1] -= hStep;

            // fill the hessian
            for(int j = 0; j < 3*natom; j++)
            {
                // Second derivative divided by sqrt(m_i*m_j). Setting both (i,j) and (j,i) means
                // each off-diagonal pair ends up holding the value from the later of its two rows,
                // so the matrix is exactly symmetric.
                double hValue = (hGradient2[j+1] - hGradient0[j+1]) /2/hStep/
                    Math.sqrt(atomMass *
                        hessianMass(atoms.get(j/3)));
                hessian.set(i,j,hValue);
                hessian.set(j,i,hValue);
            }
        }
        // Restored at the front so later energy evaluations run the pi system before the terms
        // that use its bond orders.
        if(piSystem != null)
            terms.add(0, piSystem);

        return hessian;
    }

    private static double hessianMass(Atom a)
    {
        // A mass of 1 leaves lone-pair rows and columns unscaled.
        return a.atom_class == 20 ? 1 : MechanicsTerm.getMass(a);
    }
}

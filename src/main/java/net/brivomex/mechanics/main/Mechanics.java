/*
 * Runs one molecular mechanics job: reads a molecule in Tinker format, optionally jitters it, then
 * either minimizes or just evaluates its energy with the MM2 force field. It can also build a
 * mass-weighted Hessian and run harmonic analysis, then writes the geometry back out and returns a
 * MechanicsResults. The force field, the per-component energy sums, the total energy and the
 * iteration count are static fields; run fills them and summarize reads them afterwards.
 */
package net.brivomex.mechanics.main;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

import net.brivomex.applet.util.FormatUtil;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.molecule.Molecule;
import net.brivomex.mechanics.terms.AngleBend;
import net.brivomex.mechanics.terms.BondStretch;
import net.brivomex.mechanics.terms.Electrostatic;
import net.brivomex.mechanics.terms.MechanicsTerm;
import net.brivomex.mechanics.terms.OPBend;
import net.brivomex.mechanics.terms.PiSystem;
import net.brivomex.mechanics.terms.StretchBend;
import net.brivomex.mechanics.terms.Torsion;
import net.brivomex.mechanics.terms.VanDerWaals;
import net.brivomex.mechanics.translator.TinkerFormat;
import net.brivomex.mechanics.util.HarmonicAnalysis;
import net.brivomex.mobile.util.MobileUtil;

import org.ejml.data.DenseMatrix64F;

public class Mechanics
{
    /**
     * Loaded on the first run that finds it null and then reused by every later run.
     */
    static private ForceField mm2ForceField= null;

    static public void initMM2ForceField()
    {
	mm2ForceField = new ForceField(MobileUtil.getInstance().getResource("mm2.prm"));
    }

    /**
     * On an I/O failure only error and errorMsg are set; summary, energy and the matrices keep
     * their defaults.
     */
    public static class MechanicsResults
    {
        public String summary;
        public double energy;
        public int iterations;
        public DenseMatrix64F hessian;
        public DenseMatrix64F eigenvectors;
        public DenseMatrix64F frequencies;
        public String errorMsg = "";
        public boolean error = false;
    }

    /**
     * Order matters: load, optional perturb, set force field and molecule on MechanicsTerm, then
     * build MinimizeEnergy, whose constructor creates the terms. The per-term breakdown is taken
     * at the final geometry, just before it is saved.
     */
    public static MechanicsResults run(Reader in, Writer out, 
        boolean doMinimize, boolean doHarmonicAnalysis,
        boolean doPerturb, boolean localCheckAngles)
    {
        MechanicsResults results = new MechanicsResults();
        
        Molecule molecule = new Molecule();
        TinkerFormat format = new TinkerFormat();
        try
        {
            format.load(in, molecule);
            // The reader is closed here only on success; on an IOException the method returns
            // without closing it.
            in.close();
        }
        catch(IOException e)
        {
            System.err.println(results.errorMsg = e.toString());
            results.error = true;
            return results;
        }

        if(doPerturb)
            perturb(molecule);

	if(mm2ForceField==null)
	    initMM2ForceField();

	// These are static settings, so they are set ahead of the term construction that happens in
	// the MinimizeEnergy constructor.
	MechanicsTerm.setForceField(mm2ForceField);
	MechanicsTerm.setMolecule(molecule);

        MinimizeEnergy mini = new MinimizeEnergy(molecule,localCheckAngles);

        if(doMinimize)
        {
            mini.minimize();
            // fret and iter are filled by the conjugate-gradient base class during minimize.
            energy = mini.fret;
            iter = mini.iter;
        }
        else
        {
            // Evaluates at the loaded (or perturbed) coordinates without moving any atom.
            energy = mini.energy();
            iter = 0;
        }

        if(doHarmonicAnalysis)
        {
            // The Hessian is stored in results first because HarmonicAnalysis is handed the same
            // results object.
            results.hessian = mini.calculateMassWeightedHessian();
            HarmonicAnalysis.doHarmonicAnalysis(molecule,results);
        }

        // The sums are static and survive between runs, so they are reset before each breakdown.
        ebond = eangle = estrbend = eopbend = etorsion =
            evdw = eelec = epi = 0;
        ArrayList<MechanicsTerm> terms = mini.getTerms();
        for(int i = 0; i < terms.size(); i++)
        {
            MechanicsTerm term = terms.get(i);

            // The first matching type wins; a PiBondStretch is a BondStretch, so its energy is
            // counted under bond stretch.
            if(term instanceof BondStretch)
                ebond += term.evaluate();
            else if(term instanceof AngleBend)
                eangle += term.evaluate();
            else if(term instanceof StretchBend)
                estrbend += term.evaluate();
            else if(term instanceof OPBend)
                eopbend += term.evaluate();
            else if(term instanceof Torsion)
                etorsion += term.evaluate();
            else if(term instanceof VanDerWaals)
                evdw += term.evaluate();
            else if(term instanceof Electrostatic)
                eelec += term.evaluate();
            else if(term instanceof PiSystem)
                epi += term.evaluate();
        }

        try
        {
            // On a save failure the method returns early, so summary, energy and iterations stay
            // unset.
            format.save(out, molecule);
            out.close();
        }
        catch(IOException e)
        {
            System.err.println(results.errorMsg = e.toString());
            results.error = true;
            return results;
        }

        results.summary = summarize();
        results.energy = energy;
        results.iterations = iter;
        return results;
    }

    /**
     * Moves each coordinate by a uniform amount in [-0.05, 0.05); for example Math.random() = 0.9
     * gives 0.1*0.4 = +0.04.
     */
    private static void perturb(Molecule molecule)
    {
        ArrayList atoms = molecule.getAtoms();
        for(int i = 0; i < atoms.size(); i++)
        {
            Atom atom = (Atom)atoms.get(i);
            atom.x += 0.1*(Math.random()-0.5);
            atom.y += 0.1*(Math.random()-0.5);
            atom.z += 0.1*(Math.random()-0.5);
        }
    }

    private static double ebond, eangle, estrbend, eopbend, etorsion, evdw,
	eelec, epi;

    private static double energy;
    private static int iter;

    /**
     * Reads the static totals, so it is only meaningful after run has filled them; values are
     * printed to four decimals and the same text is returned.
     */
    private static String summarize()
    {
	StringBuffer buf = new StringBuffer();
	buf.append("BrivoMex Mechanics\n");
	buf.append("Total energy:  " + FormatUtil.formatDecimal(energy, 4) + " kcal/mol\n");
	buf.append("\n");
	buf.append("Breakdown of energy by components\n");
	buf.append("Bond stretch:  " + FormatUtil.formatDecimal(ebond, 4) + "\n");
	buf.append("Angle bend:    " + FormatUtil.formatDecimal(eangle, 4) + "\n");
	buf.append("Stretch bend:  " + FormatUtil.formatDecimal(estrbend , 4) + "\n");
	buf.append("OP bend:       " + FormatUtil.formatDecimal(eopbend, 4) + "\n");
	buf.append("Torsion:       " + FormatUtil.formatDecimal(etorsion, 4) + "\n");
	buf.append("Van der Waals: " + FormatUtil.formatDecimal(evdw, 4) + "\n");
	buf.append("Electrostatic: " + FormatUtil.formatDecimal(eelec, 4) + "\n");

	System.out.println(buf.toString());
	return buf.toString();
    }
}

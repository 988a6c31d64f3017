/*
 * Checks the Hückel path end to end under Robolectric. It covers orbital counts and occupancies
 * for small molecules, and grid representations of one orbital, of the density and of the
 * electrostatic potential. It also covers the MO file write and read round trip, distributed
 * multipoles of d functions, the MO tokenizer's exponents and the cube writer's layout. Setup
 * builds an activity, hands it to the preferences and AndroidUtil, opens files and asks for 27000
 * grid points, which the density test checks. Molecules come from XYZ text via XYZFormat, or are
 * built from cubegen atoms for the file round trip.
 */
package net.brivomex.huckel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import android.app.Activity;

import net.brivomex.android.util.AndroidUtil;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.properties.Wavefunction.WavefunctionGridData;
import net.brivomex.applet.translator.CubeFormat;
import net.brivomex.applet.translator.XYZFormat;
import net.brivomex.applet.util.HuckelUtil;
import net.brivomex.cubegen.Atom;
import net.brivomex.cubegen.Bond;
import net.brivomex.cubegen.MOFileReader;
import net.brivomex.cubegen.MOFileReader.FileType;
import net.brivomex.cubegen.MOFileTokenizer;
import net.brivomex.cubegen.MolecularOrbital;
import net.brivomex.cubegen.Molecule;
import net.brivomex.cubegen.Multipole;
import net.brivomex.cubegen.Wavefunction;
import net.brivomex.cubegen.WavefunctionRepresentation;
import net.brivomex.huckel.io.MOFileWriter;
import net.brivomex.mobile.preferences.Preferences;
import net.brivomex.mobile.util.PlatformImplementation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HuckelTest {
    private static final String WATER = "O 0 0 0.1173\nH 0 0.7572 -0.4692\nH 0 -0.7572 -0.4692\n";
    private static final String ETHYLENE = "C 0 0 0.6695\nC 0 0 -0.6695\nH 0 0.9289 1.2321\n"
            + "H 0 -0.9289 1.2321\nH 0 0.9289 -1.2321\nH 0 -0.9289 -1.2321\n";

    @Before
    public void setUp() {
        PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
        PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((net.brivomex.android.preferences.Preferences) Preferences.getInstance()).setContext(activity);
        // Grid size that every representation below is built against; the density test expects a
        // point count within 10 % of it.
        Preferences.getInstance().gridPoints = 27000;
        AndroidUtil.setActivity(activity);
        AndroidUtil.openFiles();
    }

    private static Model load(String xyz) throws IOException {
        Model model = new Model();
        new XYZFormat().load(new StringReader(xyz), model);
        return model;
    }

    /**
     * Takes the HOMO as the last of the leading occupied orbitals, asserts a closed shell (2 up to
     * the HOMO, 0 above) and returns LUMO minus HOMO in eV. It needs orbital 0 occupied and an
     * empty orbital above the HOMO.
     */
    private static double homoLumoGap(Wavefunction wfn) {
        int homo = 0;
        while (wfn.getMolecularOrbital(homo + 1).getOccupancy() > 0)
            homo++;
        for (int i = 0; i < wfn.getNumMolecularOrbitals(); i++)
            assertEquals(i <= homo ? 2 : 0, wfn.getMolecularOrbital(i).getOccupancy());
        return wfn.getMolecularOrbital(homo + 1).getEnergyAs(Wavefunction.EnergyUnits.eV)
                - wfn.getMolecularOrbital(homo).getEnergyAs(Wavefunction.EnergyUnits.eV);
    }

    @Test
    public void waterAndEthyleneGiveValenceOrbitals() throws IOException {
        Wavefunction water = HuckelUtil.getHuckelWavefunction(load(WATER).getMolecule());
        // Six valence orbitals: oxygen 2s and three 2p, plus one 1s per hydrogen.
        assertEquals(6, water.getNumMolecularOrbitals());
        assertEquals(Wavefunction.EnergyUnits.eV, water.getEnergyUnits());
        assertTrue(homoLumoGap(water) > 0);
        // the HOMO is the oxygen p lone pair out of the plane, left at its VSIP of -14.8 eV
        assertEquals(-14.8 / 27.2114, water.getMolecularOrbital(3).getEnergy(), 1e-4);

        Wavefunction ethylene = HuckelUtil.getHuckelWavefunction(load(ETHYLENE).getMolecule());
        // Four orbitals per carbon and one per hydrogen give 12; the gap bounds bracket a pi to
        // pi* gap.
        assertEquals(12, ethylene.getNumMolecularOrbitals());
        double gap = homoLumoGap(ethylene);
        assertTrue("pi-pi* gap " + gap, gap > 2 && gap < 8);
    }

    @Test
    public void oddElectronCountLeavesOneElectronInTheSomo() throws IOException {
        // OH has 6 + 1 = 7 valence electrons in 5 orbitals, so three pairs fill and the fourth
        // orbital holds one electron.
        Wavefunction hydroxyl = HuckelUtil.getHuckelWavefunction(load("O 0 0 0\nH 0 0 0.97\n").getMolecule());
        int[] occupancies = new int[hydroxyl.getNumMolecularOrbitals()];
        for (int i = 0; i < occupancies.length; i++)
            occupancies[i] = hydroxyl.getMolecularOrbital(i).getOccupancy();
        assertEquals("[2, 2, 2, 1, 0]", java.util.Arrays.toString(occupancies));
    }

    @Test
    public void representationsGiveGrids() throws IOException {
        Model model = load(WATER);
        Wavefunction wfn = HuckelUtil.getHuckelWavefunction(model.getMolecule());

        // Orbital 3 is water's HOMO, as checked above; its grid must take both signs.
        model.setWavefunction(HuckelUtil.getRepresentation(model.getMolecule(), wfn, FileType.MO, 3));
        WavefunctionGridData grid = model.getWavefunction().getGridData();
        float min = 0, max = 0;
        // min and max start at 0, so each moves only if the samples cross zero in the direction
        // the assert needs.
        for (float v : grid.flat_samples[0]) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        assertTrue("a p orbital has two lobes", min < -0.05 && max > 0.05);

        model.setWavefunction(HuckelUtil.getRepresentation(model.getMolecule(), wfn, FileType.DENSITY, 0));
        grid = model.getWavefunction().getGridData();
        double electrons = 0;
        for (int i = 0; i < grid.getNx() * grid.getNy() * grid.getNz(); i++)
            electrons += grid.flat_samples[0][i];
        double bohr = WavefunctionGridData.BOHR;
        // The sum of samples times the voxel volume integrates the density; dividing by BOHR cubed
        // puts the volume in the density's units. Water has 8 valence electrons.
        electrons *= grid.getDx() * grid.getDy() * grid.getDz() / (bohr * bohr * bohr);
        assertEquals(8, electrons, 0.3);
        // about the asked 27000 points, with near-equal steps
        assertEquals(27000, grid.getNx() * grid.getNy() * grid.getNz(), 2700);
        // Step ratios near 1 mean the box is cut into near-cubic voxels.
        assertEquals(1, grid.getDy() / grid.getDx(), 0.05);
        assertEquals(1, grid.getDz() / grid.getDx(), 0.05);

        model.setWavefunction(HuckelUtil.getRepresentation(model.getMolecule(), wfn, FileType.ESP, 0));
        grid = model.getWavefunction().getGridData();
        assertTrue(grid.hasMappedProperty());
        // above the oxygen (z up) the potential is negative, beyond a hydrogen positive
        int i = (int) Math.round(-grid.getXMin() / grid.getDx());
        int j = (int) Math.round(-grid.getYMin() / grid.getDy());
        int k = (int) Math.round((1.2 - grid.getZMin()) / grid.getDz());
        assertTrue(grid.fSampleProperty(i, j, k) < 0);
        // Now y = 1.4, z = -0.9, past the hydrogen at y = 0.757, z = -0.469.
        j = (int) Math.round((1.4 - grid.getYMin()) / grid.getDy());
        k = (int) Math.round((-0.9 - grid.getZMin()) / grid.getDz());
        assertTrue(grid.fSampleProperty(i, j, k) > 0);
    }

    @Test
    public void moFileWriterOutputReadsBackToTheSameOrbitals() throws IOException {
        Molecule molecule = new Molecule();
        // Atomic numbers 8, 1, 1. Only one O-H bond is added, so reading back one bond shows that
        // the bond list itself is written.
        molecule.addAtom(new Atom(8, 0, 0, 0.22));
        molecule.addAtom(new Atom(1, 0, 1.43, -0.89));
        molecule.addAtom(new Atom(1, 0, -1.43, -0.89));
        molecule.addBond(new Bond(molecule.atoms[0], molecule.atoms[1], 1));
        Wavefunction wfn = Huckel.huckel(molecule);
        StringWriter out = new StringWriter();
        MOFileWriter.save(out, molecule, wfn);

        WavefunctionRepresentation read = new MOFileReader().load(new StringReader(out.toString()));
        Wavefunction back = read.getWavefunction();
        assertEquals(1, read.getMolecule().nbond);
        assertEquals(wfn.getNumMolecularOrbitals(), back.getNumMolecularOrbitals());
        for (int i = 0; i < wfn.getNumMolecularOrbitals(); i++) {
            MolecularOrbital mo = wfn.getMolecularOrbital(i), moBack = back.getMolecularOrbital(i);
            assertEquals(mo.getEnergy(), moBack.getEnergy(), 1e-9);
            assertEquals(mo.getOccupancy(), moBack.getOccupancy());
            // Orbital values at two points test coefficients and basis together, not just energies
            // and occupancies.
            assertEquals(mo.valueAt(0.3, 0.5, 0.7), moBack.valueAt(0.3, 0.5, 0.7), 1e-9);
            assertEquals(mo.valueAt(-0.2, -1.1, -0.6), moBack.valueAt(-0.2, -1.1, -0.6), 1e-9);
        }
    }

    /** Distributed multipoles of one d orbital on a hydrogen at the origin, as ESPProperty makes them. */
    private static Multipole[] dOrbitalMultipoles(String coefficients) throws IOException {
        // One atom at the origin with a single D shell of one primitive in the stated AO order,
        // then one orbital whose coefficient lines are appended below.
        StringBuilder mo = new StringBuilder("[HEADER]\nVersion 2\nType UNIVERSAL\nDefaultType ESP\n"
                + "[ATOMS]\n1 0 0 0\n[AO_ORDER]\nDOrbitals XX YY ZZ XY XZ YZ\n[GTO]\n1\nD 1\n0.8 1.0\n\n[MO1]\n-0.5\n2\n");
        String[] c = coefficients.split(" ");
        // Coefficients are numbered from 1, in the order XX YY ZZ XY XZ YZ.
        for (int i = 0; i < c.length; i++)
            mo.append(i + 1).append(' ').append(c[i]).append('\n');
        WavefunctionRepresentation read = new MOFileReader().load(new StringReader(mo.toString()));
        return Multipole.doDMA(read.getMolecule(), read.getWavefunction(), false);
    }

    @Test
    public void dmaOfMixedDProductsTurnsWithTheDensity() throws IOException {
        // xy + xz is sqrt(2) x y' for y' = (y + z)/sqrt(2): the xy orbital turned 45 degrees about x,
        // whose density has x^2yz terms
        Multipole[] turned = dOrbitalMultipoles("0 0 0 1 1 0"), xy = dOrbitalMultipoles("0 0 0 1.4142135623730951 0 0");
        double c = Math.sqrt(0.5);
        // A point (x, y, z) for the turned orbital matches (x, (y + z)c, (z - y)c) for xy. For
        // (0.3, 0.8, 0.4) that is (0.3, 0.8485, -0.2828), so the two potentials must agree.
        assertEquals(xy[0].potentialAt(0.3, (0.8 + 0.4) * c, (0.4 - 0.8) * c), turned[0].potentialAt(0.3, 0.8, 0.4), 1e-5);
    }

    @Test
    public void moFileTokenizerJoinsExponentsOfEitherSign() throws IOException {
        // The integers between the exponents check that a signed exponent joins its mantissa and
        // that the next token stays apart: 1.5E+02 reads as 150 and 2.5E-01 as 0.25.
        MOFileTokenizer tok = new MOFileTokenizer(new StringReader("1.5E+02 7 2.5E-01 8"));
        for (double value : new double[] { 150, 7, 0.25, 8 }) {
            tok.nextToken();
            assertEquals(value, tok.dval, 1e-12);
        }
    }

    @Test
    public void cubeFormatWritesTheGrid() throws IOException {
        Model model = load(WATER);
        Wavefunction wfn = HuckelUtil.getHuckelWavefunction(model.getMolecule());
        model.setWavefunction(HuckelUtil.getRepresentation(model.getMolecule(), wfn, FileType.MO, 3));
        WavefunctionGridData grid = model.getWavefunction().getGridData();
        StringWriter out = new StringWriter();
        new CubeFormat().save(out, model);

        String[] lines = out.toString().split("\n");
        // After two comment lines, index 2 starts with the atom count 3 and indices 3 to 5 hold
        // one axis each. Nz sits on the first axis line and Nx on the third, so z is the first
        // axis in this file.
        assertEquals(3, Integer.parseInt(lines[2].trim().split("\\s+")[0]));
        assertEquals(grid.getNz(), Integer.parseInt(lines[3].trim().split("\\s+")[0]));
        assertEquals(grid.getNx(), Integer.parseInt(lines[5].trim().split("\\s+")[0]));
        // Index 6 is the first atom line, and its leading 8 is oxygen's atomic number.
        assertEquals(8, Integer.parseInt(lines[6].trim().split("\\s+")[0]));
        int values = 0;
        // Data begin at index 9, after 2 comment lines, the count line, 3 axis lines and 3 atom
        // lines. Tokens are counted rather than lines, so the number of values per line does not
        // matter.
        for (int i = 9; i < lines.length; i++)
            values += lines[i].trim().split("\\s+").length;
        assertEquals(grid.getNx() * grid.getNy() * grid.getNz(), values);
    }
}

/*
 * Computes the molecule's electrostatic energy as three sums: charge–charge between charged atoms,
 * dipole–dipole between bond dipoles placed at bond midpoints, and charge–dipole between the two.
 * Each sum also subtracts its energy gradient from the atoms' fx, fy, fz. The constructor copies
 * the molecule's atom and bond lists into arrays. Then init builds the charged-atom list, the
 * bond-dipole list and a table of atom pairs one or two bonds apart. Atoms or bonds added to the
 * molecule afterwards are not seen by evaluate.
 */
package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.mechanics.graph.MoleculeGraph;
import net.brivomex.mechanics.main.ForceField;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.molecule.Bond;

public class Electrostatic extends MechanicsTerm {

  /**
   * Count of charged atoms; the first nion entries of iion are their indices into atoms.
   */
  private int nion;
  private final double electric = 332.05382;
  private int[] iion;
  /**
   * Count of dipole records; the first ndipole entries of idipole index bonds, and dipole holds
   * their signed moments.
   */
  private int ndipole;

  private final double debye = 4.8033324;
  private Atom[] atoms;

  private Bond[] bonds;
  private int[] idipole;
  private double[] dipole;
  /**
   * excluded[i][j] is true when atom j is a substituent of atom i or a substituent of one of
   * those, by position in the molecule's atom list; only evaluate_qq reads it.
   */
  private boolean[][] excluded;

  public Electrostatic() {
    int atomCount = molecule.getAtoms().size();
    int bondCount = molecule.getBonds().size();
    atoms = new Atom[atomCount];
    iion = new int[atomCount];
    bonds = new Bond[bondCount];
    idipole = new int[bondCount];
    dipole = new double[bondCount];
    excluded = new boolean[atomCount][atomCount];
    molecule.getAtoms().toArray(atoms);
    molecule.getBonds().toArray(bonds);
    init();
  }

  private void init() {
    for (int i = 0; i < atoms.length; i++) {
      // An atom is treated as charged only when its class is non-negative and that class has a
      // nonzero charge.
      if ((atoms[i].atom_class >= 0) && (forceField.charge[atoms[i].atom_class] != 0.0)) {
        iion[nion++] = i;
      }
    }

    ArrayList<ForceField.BondDipoleParam> pul = forceField.BondDipoleParams;

    for (int i = 0; i < bonds.length; i++) {
      for(int j = 0; j < pul.size(); j++) {
        ForceField.BondDipoleParam ptmp = pul.get(j);

        if(((ptmp.class_a == bonds[i].atom1.atom_class) && (ptmp.class_b == bonds[i].atom2.atom_class)) ||
           ((ptmp.class_b == bonds[i].atom1.atom_class) && (ptmp.class_a == bonds[i].atom2.atom_class))) {
          idipole [ndipole] = i;
          // The sign ties the moment to the direction atom1→atom2 used by evaluate_pp and
          // evaluate_qp: a bond stored from class 3 to class 7 keeps +dipole, the same bond stored
          // 7→3 gets −dipole.
          dipole  [ndipole] = (bonds[i].atom1.atom_class < bonds[i].atom2.atom_class) ? ptmp.dipole : -ptmp.dipole ;
          ndipole++;
        }
      }
    }

    //
    // Find child and grandchild atom pairs for exclusion from electrostatic interactions
    //
    MoleculeGraph graph = molecule.getGraph();
    ArrayList<Atom> al = molecule.getAtoms();

    for(int i = 0; i < al.size(); i++) {
        for(int j = 0; j < al.size(); j++) {
            excluded[i][j] = false;
        }
    }

    for(int i = 0; i < al.size(); i++) {
        Atom atom1 = al.get(i);
        Atom[] atom2 = graph.getSubstituents(atom1);
        for(int j = 0; j < atom2.length; j++) {
            Atom atom3 = atom2[j];
            Atom[] atom4 = graph.getSubstituents(atom3);
            // indexOf maps each neighbour back to its position in the same list the atoms array
            // was copied from, so table indices match iion entries.
            excluded[i][al.indexOf(atom3)] = true;
            for(int k = 0; k < atom4.length; k++) {
                Atom atom5 = atom4[k];
                excluded[i][al.indexOf(atom5)] = true;
            }
        }
    }
  }

  @Override
  public double evaluate() {
    // Each sum adds its own gradient terms to the atoms, so evaluate accumulates into the existing
    // forces rather than replacing them.
    return(evaluate_qq() + evaluate_pp() + evaluate_qp());
  }

  private double evaluate_qq() {
    double energy = 0.0;

    // two thirds of the electric conversion factor
    double alpha = 221.3692133333333;

    for(int i = 0; i < this.nion - 1; i++) {
      int i1 = this.iion[i];
      double px  = this.atoms[i1].x;
      double py  = this.atoms[i1].y;
      double pz  = this.atoms[i1].z;
      double chi = alpha * this.forceField.charge[this.atoms[i1].atom_class];

      for(int j = i + 1; j < this.nion; j++) {
        int j1 = this.iion[j];

        // Bonded and 1-3 pairs from the exclusion table contribute no charge–charge energy or
        // force.
        if(this.excluded[i1][j1]) continue;

        double dx  = (px - this.atoms[j1].x);
        double dy  = (py - this.atoms[j1].y);
        double dz  = (pz - this.atoms[j1].z);
        double d2  = dx * dx + dy * dy + dz * dz;
        double d   = Math.sqrt(d2);
        double chi_chj = chi * this.forceField.charge[this.atoms[j1].atom_class];
        // Eqq is dE/dd divided by d, so multiplying the separation by it gives the gradient on
        // atom i1; e.g. charges 0.5 and 0.5 at d = 2 give energy 221.369·0.25/2 ≈ 27.67.
        double Eqq = -chi_chj / d2 / d;

        dx *= Eqq;
        dy *= Eqq;
        double dz0 = Eqq * dz;
        energy += chi_chj / d;

        this.atoms[i1].fx -= dx;
        this.atoms[i1].fy -= dy;
        this.atoms[i1].fz -= dz0;
        this.atoms[j1].fx += dx;
        this.atoms[j1].fy += dy;
        this.atoms[j1].fz += dz0;
      }
    }

    return(energy);
  }

  private double evaluate_pp() {
    double energy = 0.0;

    double alpha = 9.594711891198594;

    for(int i = 0; i < this.ndipole - 1; i++) {
      int i1 = this.idipole[i];
      Atom atom1 = this.bonds[i1].atom1;
      Atom atom2 = this.bonds[i1].atom2;

      double dx1 = atom2.x - atom1.x;
      double dy1 = atom2.y - atom1.y;
      double dz1 = atom2.z - atom1.z;
      double d12 = dx1 * dx1 + dy1 * dy1 + dz1 * dz1;
      double mx  = atom1.x + 0.5 * dx1;
      double my  = atom1.y + 0.5 * dy1;
      double mz  = atom1.z + 0.5 * dz1;
      double alpha1 = alpha * this.dipole[i];

      for(int j = i + 1; j < this.ndipole; j++) {
        int j1 = this.idipole[j];
        Atom atom3 = this.bonds[j1].atom1;
        Atom atom4 = this.bonds[j1].atom2;

        if(atom1 == atom3 || atom1 == atom4 ||
           atom2 == atom3 || atom2 == atom4) continue;

        double dx2 = atom4.x - atom3.x;
        double dy2 = atom4.y - atom3.y;
        double dz2 = atom4.z - atom3.z;
        double cx  = mx - atom3.x - 0.5 * dx2;
        double cy  = my - atom3.y - 0.5 * dy2;
        double cz  = mz - atom3.z - 0.5 * dz2;
        double cc  = cx * cx + cy * cy + cz * cz;
        double dd  = dx2 * dx2 + dy2 * dy2 + dz2 * dz2;
        // cd is |d1|·|d2|·|c| and cd5 multiplies in another |c|², so only the bond directions
        // carry the moments; c runs from the second bond's midpoint to the first's, and bonds
        // sharing an atom were skipped above.
        double cd  = Math.sqrt(d12 * dd * cc);
        double cd5 = cd * cc;
        double dc  = dx1 * dx2 + dy1 * dy2 + dz1 * dz2;
        double db  = dx1 * cx  + dy1 * cy  + dz1 * cz;
        double bc  = dx2 * cx  + dy2 * cy  + dz2 * cz;
        double alpha2 = alpha1 * this.dipole[j];
        // E.g. parallel bonds with c perpendicular to both give db = bc = 0, and Epp reduces to
        // alpha·μi·μj/|c|³.
        double Epp = alpha2 * ( dc - 3.0 * db * bc / cc ) / cd5;

        energy += Epp;
        alpha2  = -alpha2/(cd5*cc);
        double alphaa = -alpha2*cc;
        double alphac = 3.0*alpha2*bc;
        double alphab = 3.0*alpha2*db;
        double alphad = alpha2*(3.0*dc-15.0*db*bc/cc);
        double curlx  = -Epp/d12;
        double curly  = -Epp/dd;

        // gradient with respect to the separation of the bond centers
        double gcx = alphad*cx + alphac*dx1 + alphab*dx2;
        double gcy = alphad*cy + alphac*dy1 + alphab*dy2;
        double gcz = alphad*cz + alphac*dz1 + alphab*dz2;

        // gradient with respect to the first bond vector
        double g1x = curlx*dx1 + alphaa*dx2 + alphac*cx;
        double g1y = curlx*dy1 + alphaa*dy2 + alphac*cy;
        double g1z = curlx*dz1 + alphaa*dz2 + alphac*cz;

        // gradient with respect to the second bond vector
        double g2x = dx2*curly + alphaa*dx1 + cx*alphab;
        double g2y = dy2*curly + alphaa*dy1 + cy*alphab;
        double g2z = curly*dz2 + alphaa*dz1 + alphab*cz;

        // Chain rule: a bond midpoint moves half as far as either end atom, and a bond vector
        // changes by +1 with its second atom and −1 with its first, giving the ±0.5·gc and ±g1/g2
        // splits.
        atom1.fx -= (0.5 * gcx - g1x);
        atom1.fy -= (0.5 * gcy - g1y);
        atom1.fz -= (0.5 * gcz - g1z);
        atom2.fx -= (0.5 * gcx + g1x);
        atom2.fy -= (0.5 * gcy + g1y);
        atom2.fz -= (0.5 * gcz + g1z);
        atom3.fx -= (-0.5 * gcx - g2x);
        atom3.fy -= (-0.5 * gcy - g2y);
        atom3.fz -= (-0.5 * gcz - g2z);
        atom4.fx -= (-0.5 * gcx + g2x);
        atom4.fy -= (-0.5 * gcy + g2y);
        atom4.fz -= (-0.5 * gcz + g2z);
      }
    }

    return(energy);
  }

  private double evaluate_qp() {
    double energy = 0.0;

    double alpha = -46.08659049565949;

    for(int i = 0; i < nion; i++) {
      int i1 = this.iion[i];
      double px    = this.atoms[i1].x;
      double py    = this.atoms[i1].y;
      double pz    = this.atoms[i1].z;
      double coeff = alpha * this.forceField.charge[this.atoms[i1].atom_class];

      for(int j = 0; j < ndipole; j++) {
        int j1 = this.idipole[j];
        Atom atom1 = this.bonds[j1].atom1;
        Atom atom2 = this.bonds[j1].atom2;

        // A charge is not paired with a bond it belongs to.
        if(this.atoms[i1] == atom1 || this.atoms[i1] == atom2) continue;

        double dx    = atom2.x - atom1.x;
        double dy    = atom2.y - atom1.y;
        double dz    = atom2.z - atom1.z;
        double ax    = px - atom1.x - 0.5 * dx;
        double ay    = py - atom1.y - 0.5 * dy;
        double az    = pz - atom1.z - 0.5 * dz;
        double aa    = ax * ax + ay * ay + az * az;
        double dchj  = coeff * this.dipole[j];
        double dd    = dx*dx+dy*dy+dz*dz;
        double da3   = Math.sqrt(dd*aa)*aa;
        double dadd  = dx*ax + dy*ay + dz*az;
        double nume  = dchj * dadd;
        // With a the vector from the bond midpoint to the charge, Eqp = coeff·μ·(d·a)/(|d|·|a|³);
        // e.g. d = (1,0,0), a = (2,0,0) gives 2/8, a quarter of coeff·μ.
        double Eqp   = nume / da3;
        double denome= dchj / da3;
        double dA    = -3.0 * dadd / aa;
        double dD    = dadd / dd;
        // dot is the gradient with respect to a, taken in full by the charged atom; atom is the
        // gradient with respect to the bond vector, applied as −/+ to atom1/atom2 on top of each
        // one's −½·dot share.
        double dotx  = denome * (dx + dA*ax);
        double doty  = denome * (dy + dA*ay);
        double dotz  = denome * (dz + dA*az);
        double atomx = denome * (ax - dD*dx);
        double atomy = denome * (ay - dD*dy);
        double atomz = denome * (az - dD*dz);
        double chx   = -0.5 * dotx;
        double chy   = -0.5 * doty;
        double chz   = -0.5 * dotz;
        this.atoms[i1].fx -= dotx;
        this.atoms[i1].fy -= doty;
        this.atoms[i1].fz -= dotz;
        atom1.fx -= chx - atomx;
        atom1.fy -= chy - atomy;
        atom1.fz -= chz - atomz;
        atom2.fx -= chx + atomx;
        atom2.fy -= chy + atomy;
        atom2.fz -= chz + atomz;
        energy += Eqp;
      }
    }

    return(energy);
  }
}

/*
 * Runs a self-consistent pi-electron calculation over the pi atoms and turns the resulting bond
 * orders into parameters for its pi bond stretches and pi torsions. init counts electrons and maps
 * each torsion to the bond on its central atoms. evaluate builds the core Hamiltonian and
 * repulsion matrix from current coordinates, iterates the Fock matrix to convergence, and calls
 * alter on every bond and torsion. The Fock matrix and last energy persist between calls, so each
 * evaluate starts from the previous solution. It returns 0, so it affects the energy only through
 * the altered terms.
 */
package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.util.MatrixUtil;

public class PiSystem extends MechanicsTerm {

    private PiBondStretch [] pibonds;
    private PiTorsion [] pitors;
    private Atom [] piatoms;
    private int [] tors_index;

    private int norbit;
    private int npitors;
    private int npibonds;
    private int nfill;
    private double totold;

    private double [][] fock;
    private double [] bond_order_pl;
    private double [] bond_order_npl;

    private boolean first;
 

    final private double hartree = 627.5094709; //kcal/mol
    final private double bohr = 0.5291772083; //angst
    final private double ebeta = -0.0757;
    final private double ebe = 129.37, ebb = 117.58;
    final private double aeth = 2.309, abnz = 2.142;
    final private double ble = 1.338, blb = 1.397;
     
    /**
     * Every element of pibonds must be a PiBondStretch, or toArray into the PiBondStretch array
     * throws ArrayStoreException.
     */
    public PiSystem(ArrayList<Atom> piatoms, ArrayList<BondStretch> pibonds, ArrayList<PiTorsion> pitors) {
        this.piatoms = new Atom[piatoms.size()];
        this.pibonds = new PiBondStretch[pibonds.size()];
        this.pitors = new PiTorsion[pitors.size()];

        this.tors_index = new int[pitors.size()];

        piatoms.toArray(this.piatoms);
        pibonds.toArray(this.pibonds);
        pitors.toArray(this.pitors);
        init();
    }

    private void init() {
		this.norbit = piatoms.length;
		this.npibonds = pibonds.length;
		this.npitors = pitors.length;

		this.nfill = 0;
 		for (int i = 0; i < norbit; i++) {
            // nfill counts doubly occupied orbitals: six atoms with one pi electron each give 3,
            // and an odd total such as 5 rounds down to 2.
            this.nfill += forceField.npielec[piatoms[i].atom_class];
        }

        this.nfill /= 2;

        for (int i = 0; i < npitors; i++) {
            for (int j = 0; j < npibonds; j++) {
                // A torsion maps to the bond between its b and c atoms in either order; with no
                // such bond it keeps index 0.
                if (pitors[i].b == pibonds[j].a && pitors[i].c == pibonds[j].b ||
                        pitors[i].c == pibonds[j].a && pitors[i].b == pibonds[j].b ) {
                    this.tors_index[i] = j;
                }
            }
        }
 
        this.first = true;
        // Sized norbit+1 because fock and eigvec are used from index 1 to norbit.
        this.fock = new double[norbit+1][norbit+1];
        this.bond_order_pl = new double[npibonds];
        this.bond_order_npl = new double[npibonds];
        this.totold = 0;

    }

    @Override
    public double evaluate() {
        double [] eigval = new double[norbit+1];
        double [] diag = new double[norbit];
        double [][] ham = new double[norbit][norbit];
        double [][] eigvec = new double[norbit+1][norbit+1];
        double [][] gamma = new double[norbit][norbit];
        double [][] dpl = new double[norbit][norbit];

		for (int i = 0; i < this.norbit; i++) {
            int atom_class = piatoms[i].atom_class;
            // The diagonal holds each class's repulsion; off-diagonal entries are
            // 1/sqrt(r^2/bohr^2 + 1/eta_ab^2), which tends to eta_ab at zero distance.
            gamma[i][i] = forceField.repulsion[atom_class];
            diag[i] =  forceField.ip[atom_class] + (1. - forceField.npielec[atom_class]) * forceField.repulsion[atom_class];
		}

		for (int i = 0; i < this.norbit-1; i++) {
            double eta_a = gamma[i][i];
	        for (int j = i+1; j < norbit; j++) {
                double eta_b = gamma[j][j];
                double eta_ab = .5*(eta_a+eta_b);
                double dx = piatoms[i].x-piatoms[j].x;
		        double dy = piatoms[i].y-piatoms[j].y;
	            double dz = piatoms[i].z-piatoms[j].z;

                gamma[i][j] = 1./Math.sqrt((dx*dx+dy*dy+dz*dz)/(bohr*bohr) +
                    1./(eta_ab*eta_ab));
                gamma[j][i] = gamma[i][j];
            }
        }

		for (int i = 0; i < this.norbit; i++) {
		    for (int j = 0; j < this.norbit; j++) {
                ham[i][j] = 0;
            }
		}

		//diagonal elements; off-diagonal elements are set for pi bonds below
		for (int i = 0; i < this.norbit; i++) {
            // Core diagonal: diag[i] minus the repulsion from the pi electrons on every other
            // atom.
            double hii = diag[i];
            for (int j = 0; j < this.norbit; j++) {
                if (i != j) {
                    hii -= forceField.npielec[piatoms[j].atom_class]*gamma[i][j];
                }
			}
			ham[i][i] = hii;
		}

        for (int i = 0; i < npibonds; i++) {
			// These positions come from the molecule's pi-atom list but index piatoms, gamma and
			// ham, so piatoms must follow that same order.
			int idx = molecule.getPiAtoms().indexOf(pibonds[i].a);
			int jdx = molecule.getPiAtoms().indexOf(pibonds[i].b);
	        double dx = piatoms[idx].x-piatoms[jdx].x;
		    double dy = piatoms[idx].y-piatoms[jdx].y;
		    double dz = piatoms[idx].z-piatoms[jdx].z;
		    double eta_ab = .5*(gamma[idx][idx]+gamma[jdx][jdx]);
            double dij = Math.sqrt(dx*dx+dy*dy+dz*dz);
			double y = gamma[idx][jdx];
            double dr = (ble-dij)*aeth;
			// 2e^dr - e^(2dr) peaks at 1 when dr = 0, so at dij = ble dzai equals ebe/hartree;
			// dzbi behaves likewise around blb.
			double dzai = (Math.exp(dr)*2. - Math.exp(2*dr))*ebe/hartree;
			dr = (blb-dij)*abnz;
			double dzbi = (Math.exp(dr)*2. - Math.exp(2*dr))*ebb/hartree;
		    ham[idx][jdx] = 1.5*(dzbi - dzai) - 0.375 * eta_ab +
		           (5./12.)*y - 1. /
                           Math.sqrt(dij*dij/(bohr*bohr)*4. +
                           1./(eta_ab*eta_ab)) / 24.;
		    ham[jdx][idx] = ham[idx][jdx];
        }


		// Only the first call seeds fock from ham with the diagonal set to half of diag; later
		// calls reuse the previous fock.
		if (this.first) {
		    first = false;

			for (int i = 0; i < norbit; i++) {
				for (int j = 0; j < norbit; j++) {
					this.fock[j+1][i+1] = ham[j][i];
				}
			}

			for (int i = 0; i < norbit; i++) {
                   this.fock[i+1][i+1] = 0.5*diag[i];
			}

		}

		double delta = 2.e-8;
		int iter = 0;

		// delta starts above the threshold and is not updated on the first pass, so at least two
		// iterations run; the loop ends once the energy changes by at most 1e-8, or after 50
		// iterations.
		while (delta > 1.e-8 && iter < 50) {

			iter++;
			MatrixUtil.jacobi(this.fock, norbit, eigval, eigvec);
			// After sorting, eigvec columns 1 to nfill are treated as the occupied orbitals.
			MatrixUtil.eigsrt(eigval,eigvec,norbit);
            
			for (int i = 0; i < norbit; i++) {
                double term;
                for (int j = 0; j < norbit; j++) {
                    term = gamma[i][j];
					double sum1 = 0;
					double sum2 = 0;
					for (int k = 0; k < nfill; k++) {
                        // Each entry subtracts the occupied density at i,j times gamma[i][j];
                        // diagonal entries also add twice the repulsion from the occupied density
                        // on every atom l.
                        sum2 = sum2 - eigvec[i+1][k+1]*eigvec[j+1][k+1]*term;
						if (i == j) {
                            for (int l = 0; l < norbit; l++) {
								sum1 = sum1 + 2*gamma[i][l]*eigvec[l+1][k+1] *
									   eigvec[l+1][k+1];
                            }
						}
					}
                    fock[i+1][j+1] = sum1 + sum2 + ham[i][j];
                    fock[j+1][i+1] = fock[i+1][j+1];
                }
			}

            double energy = 0;

			double pl_ene = 0;
			double npl_ene = 0;
			double resonance_ene = 0;

			for (int i = 0; i < nfill; i++) {
				for (int j = 0; j < norbit; j++) {
                    double cj = eigvec[j+1][i+1];
					for (int k = 0; k < norbit; k++) {
                        double ck = eigvec[k+1][i+1];
						double gjk = gamma[j][k];
						pl_ene = pl_ene + 2*cj*ck*ham[j][k];
						for (int l = 0; l < nfill; l++) {
                            double cjl = eigvec[j+1][l+1];
							double ckl = eigvec[k+1][l+1];
							npl_ene = npl_ene + 2*cj*cj*ckl*ckl* gjk;
							resonance_ene = resonance_ene - cjl*cj*ck*ckl*gjk;
						}
					}
				}
			}

			double gamma_ene_ij = 0;
			for (int i = 0; i < norbit; i++) {
            double z_i = forceField.repulsion[piatoms[i].atom_class];
				for (int j = 0; j < norbit; j++) {
                double z_j = forceField.repulsion[piatoms[j].atom_class];
					gamma_ene_ij += z_i*z_j*gamma[i][j];
				}
			}

			// This energy feeds only the convergence test through delta and totold.
			energy = pl_ene + npl_ene + resonance_ene + gamma_ene_ij;

			if (iter != 1) {
                delta = Math.abs(energy-totold);
            }
			totold = energy;
		}

		//total pi density
		for (int i = 0; i < norbit; i++) {
			for (int j = 0; j < norbit; j++) {
                dpl[i][j] = 0;
                for (int k = 0; k < nfill; k++) {
                    dpl[i][j] += 2*eigvec[i+1][k+1]*eigvec[j+1][k+1];
                }
            }
		}

	        for (int i = 0; i < npibonds; i++) {
            double bondorder = 0;
            int idx = molecule.getPiAtoms().indexOf(pibonds[i].a);
            int jdx = molecule.getPiAtoms().indexOf(pibonds[i].b);
		    for (int k = 0; k < nfill; k++) {
                // Bond order is 2 times the summed coefficient products over occupied orbitals:
                // two atoms sharing one filled orbital with coefficients 1/sqrt2 give 2*0.5 = 1.
                bondorder+= 2.*eigvec[idx+1][k+1]*eigvec[jdx+1][k+1];
		    }
		    // Torsions get the order scaled by the bond's Hamiltonian element over ebeta;
		    // stretches get the plain order.
		    bond_order_pl[i] = ham[idx][jdx]*bondorder/ebeta;
		    bond_order_npl[i] = bondorder;
        }

		for (int i = 0; i < npibonds; i++) {
            pibonds[i].alter(bond_order_npl[i]);
		}

		for (int i = 0; i < npitors; i++) {
            pitors[i].alter(bond_order_pl[tors_index[i]]);
		}
        
        return 0;
    }

}

/*
 * Holds a wavefunction's molecular orbitals in the order they are added, plus a valence-only flag
 * and an energy unit that default to false and au. Orbitals can only be appended, so an index
 * always follows the order of the addMolecularOrbital calls.
 */
package net.brivomex.cubegen;

import java.util.ArrayList;

public class Wavefunction {
  private boolean valenceOnly = false;
  private EnergyUnits energyUnits = EnergyUnits.au;
  private ArrayList<MolecularOrbital> molecularOrbitals =
    new ArrayList<MolecularOrbital>();

  public void addMolecularOrbital(MolecularOrbital molecularOrbital) {
    molecularOrbitals.add(molecularOrbital);
  }

  /**
   * Returns the internal list itself, so changes made through it change this wavefunction.
   */
  public ArrayList<MolecularOrbital> getMolecularOrbitals() {
    return molecularOrbitals;
  }

  public MolecularOrbital getMolecularOrbital(int index) {
    return molecularOrbitals.get(index);
  }

  public int getNumMolecularOrbitals() {
    return molecularOrbitals.size();
  }

  public void setValenceOnly(boolean b) {
    valenceOnly = b;
  }

  public boolean isValenceOnly() {
    return valenceOnly;
  }

  public void setEnergyUnits(EnergyUnits energyUnits) {
    this.energyUnits = energyUnits;
  }

  public EnergyUnits getEnergyUnits() {
    return energyUnits;
  }

  public enum EnergyUnits {
    au,
    eV,
    none;
  }
}

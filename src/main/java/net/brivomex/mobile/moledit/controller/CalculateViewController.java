/*
 * Caches expensive calculation results between view actions. A Hückel wavefunction stays cached
 * until it is explicitly removed. Vibration results count as valid only while the model's
 * serialized checksum equals the one recorded when they were stored.
 */
package net.brivomex.mobile.moledit.controller;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.HuckelUtil;
import net.brivomex.applet.util.SerializationUtil;
import net.brivomex.cubegen.Wavefunction;
import net.brivomex.mechanics.main.Mechanics;

public class CalculateViewController {
  protected Wavefunction cachedWavefunction = null;

  // vibrations cache, valid while the model checksum matches
  protected Mechanics.MechanicsResults cachedVibrations = null;
  private long vibrationsChecksum = 0;

  /**
   * Once a wavefunction is cached, the molecule argument is ignored, so callers must call
   * removeCachedWavefunction before computing for a changed molecule.
   */
  public Wavefunction calculateHuckelWavefunction(Molecule molecule) {
    if (this.cachedWavefunction == null) {
      this.cachedWavefunction = HuckelUtil.getHuckelWavefunction(molecule);
    }

    return this.cachedWavefunction;
  }

  public boolean hasCachedWavefunction() {
    return cachedWavefunction != null;
  }

  public void removeCachedWavefunction() {
    cachedWavefunction = null;
  }

  public Wavefunction getCachedWavefunction() {
    return cachedWavefunction;
  }

  public boolean hasVibrations(Model model) {
    return cachedVibrations != null
        && SerializationUtil.getChecksum(model) == vibrationsChecksum;
  }

  /**
   * Records the checksum together with the results, so a later hasVibrations call on an edited
   * model returns false.
   */
  public void setCachedVibrations(Model model, Mechanics.MechanicsResults vibrations) {
    vibrationsChecksum = SerializationUtil.getChecksum(model);
    cachedVibrations = vibrations;
  }

  public Mechanics.MechanicsResults getCacheVibrations() {
    return cachedVibrations;
  }
}

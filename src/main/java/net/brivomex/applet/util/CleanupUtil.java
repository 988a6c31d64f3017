/*
 * Works out bonding data for the atoms of a molecule and reshapes its coordinates toward ideal
 * bond lengths, bond angles and dihedrals. getValenceCount sums bond orders, and getFormalCharge,
 * getStericNumber and recommendHybridization build on that sum. cleanupHybridizationSelection
 * stores a charge and a hybridization code on each atom, and cleanupGeometry later reads that
 * stored code to pick the cleanup_sp … cleanup_d2sp3 routine, each of which moves atoms through
 * EditUtil. Hydrogen filling, distance-based bond generation and the handoff of force-field atom
 * classes to MechanicsUtil also pass through this class.
 */
package net.brivomex.applet.util;

import java.util.ArrayList;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.misc.ForceField;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;
import net.brivomex.mechanics.main.Mechanics;

public class CleanupUtil {

   /**
    * The sp3 value is the tetrahedral angle, arccos(-1/3), in degrees; sp2BondAngle also serves as
    * the 120-degree dihedral in the sp3 placement code below.
    */
   public static final double spBondAngle = 180.0, sp2BondAngle = 120.0, sp3BondAngle = 109.471220634;
   public static final double staggeredDihedralAngle = 60.0;

   /**
    * These shrink the sum of two covalent radii for multiple bonds; for a radius sum of 1.5 the
    * double bond becomes 1.275 and the triple bond 1.17. generateBonds uses the same factors to
    * set its distance thresholds.
    */
   public static final double doubleBondMultiplier = 0.85;
   public static final double tripleBondMultiplier = 0.78;

   /**
    * Runs the MM2 force-field setup on a new thread and returns at once without waiting for it to
    * finish.
    */
   public static void preInitMechanics() {
      new Thread() {
         public void run() {
            Mechanics.initMM2ForceField();
         }
      }.start();
   }

   /**
    * Adds 1, 2 or 3 for each bond to a neighbor by bond order, so a carbon with one double and two
    * single bonds gives 4. Orders outside 1..3, such as the order-0 hydrogen bonds handled in
    * cleanupHBonds, add nothing.
    */
   public static int getValenceCount(Atom atom, MoleculeGraph graph) {
      Molecule molecule = graph.getMolecule();
      int substituentCount = graph.getSubstituentCount(atom);
      Atom zSubstituents[] = graph.getSubstituents(atom);

      int ValCount = 0;

      for (int i = 0; i < substituentCount; i++) { // get total for valence
         Bond bond_looking_at = molecule.getBondBetween(atom, zSubstituents[i]);
         switch (bond_looking_at.getBondOrder()) {
         case 1:
            ValCount++;
            break;
         case 2:
            ValCount += 2;
            break;
         case 3:
            ValCount += 3;
            break;
         }
      }

      return ValCount;
   }

   /**
    * A nonzero stored charge is returned unchanged, so a charge, once set, persists through
    * cleanupHybridizationSelection. Otherwise, for atomic numbers below 15 the result is the
    * bond-order sum minus valenceNumber; for example, valenceNumber 3 with four single bonds gives
    * +1.
    */
   public static int getFormalCharge(Atom atom, MoleculeGraph graph) {
      int ItsValence = atom.atomProperties.valenceNumber;

      int ValCount = getValenceCount(atom, graph);

      /* If the charge is already set then dont bother. */
      if (atom.charge != 0) {
         return atom.charge;
      }

      /*
       * Adjust valence to higher values for elements that can hold more than an
       * octet
       */
      if ((ValCount >= ItsValence + 2) && (atom.atomProperties.atomicNumber >= 15)) {
         ItsValence += 2;
      }

      // Each step compares against the already raised ItsValence. For atomic number 16 with
      // valenceNumber 2 and a bond-order sum of 6: 6 >= 4 raises it to 4, 6 >= 6 raises it to 6,
      // and 6 >= 8 fails, so no further step applies.
      if ((ValCount >= ItsValence + 2) && (atom.atomProperties.atomicNumber >= 16)) {
         ItsValence += 2;
      }

      if ((ValCount >= ItsValence + 2) && (atom.atomProperties.atomicNumber >= 17)) {
         ItsValence += 2;
      }

      if ((ValCount >= ItsValence + 2) && (atom.atomProperties.atomicNumber >= 18)) {
         ItsValence += 2;
      }

      /*
       * P, S, etc can have "+" charge instead of more bonds if they have expanded
       * shells
       */
      int charge;
      // Because a nonzero charge has already returned, atom.charge is 0 on this branch.
      if (atom.atomProperties.atomicNumber >= 15) {
         charge = atom.charge;
      } else {
         charge = ValCount - ItsValence;
      }

      return charge;
   }

   /**
    * Computes the number of lone electron pairs plus the number of neighbors. The lone electrons
    * are valenceElectrons minus charge minus the bond-order sum, clamped at 0, then halved and
    * rounded up, so a single odd electron counts as one pair. For example, 5 valence electrons,
    * charge 0 and three single bonds give 2 electrons, hence 1 pair, and a steric number of 4.
    */
   public static int getStericNumber(Atom atom, MoleculeGraph graph) {
      int No_of_substituents = graph.getSubstituentCount(atom);
      int lone_pairs = atom.atomProperties.valenceElectrons - atom.charge - getValenceCount(atom, graph);
      boolean Odd = false;
      if (lone_pairs < 0) {
         lone_pairs = 0;
      }
      if (lone_pairs % 2 != 0) {
         Odd = true;
      }
      lone_pairs = lone_pairs / 2;

      if (Odd) {
         lone_pairs++;
      }

      return (lone_pairs + No_of_substituents);
   }

   // returns recommended (but maybe not best) hybridization for atom
   public static int recommendHybridization(Atom atom, MoleculeGraph graph) {
      int stericNumber = getStericNumber(atom, graph);

      // Steric numbers 2 to 6 map to codes 1 to 5. Any other value, including 0, 1 or more than 6,
      // falls through to 0.
      switch (stericNumber) {
      case 2:
         return 1; // sp
      case 3:
         return 2; // sp2
      case 4:
         return 3; // sp3
      case 5:
         return 4; // dsp3
      case 6:
         return 5; // d2sp3
      }

      return 0; // unknown
   }

   /*
    * Sets bond lengths to the sum of the covalent radii, shortened for double
    * and triple bonds. Bonds within a ring are left alone.
    */
   public static void cleanupBondLengths(Atom atom, MoleculeGraph graph) {
      // For each neighbor, the target is the sum of both covalent radii, scaled by the multiplier
      // for orders 2 and 3; other orders use the plain sum.
      Molecule molecule = graph.getMolecule();
      int substituentCount = graph.getSubstituentCount(atom);
      Atom zSubstituents[] = graph.getSubstituents(atom);

      for (int i = 0; i < substituentCount; i++) {
         double MinLength = atom.atomProperties.covalentRadius;
         MinLength += zSubstituents[i].atomProperties.covalentRadius;
         int BondOrderBetween = molecule.getBondBetween(atom, zSubstituents[i]).getBondOrder();
         switch (BondOrderBetween) {
         case 2:
            MinLength *= doubleBondMultiplier;
            break;
         case 3:
            MinLength *= tripleBondMultiplier;
            break;
         }

         // Bonds whose two ends share a ring are skipped, so those bonds keep whatever length ring
         // cleanup (run first in cleanupGeometry) gave them.
         if (!graph.inSameRing(zSubstituents[i], atom)) {
            EditUtil.setBondLength(zSubstituents[i], atom, graph, MinLength);
         }
      }
   }

   /*
    * Adds hydrogen atoms to empty valencies and arranges them according to the
    * recommended hybridization.
    */
   public static void cleanup_fillEmptyValenciesWithH(Atom atom, MoleculeGraph graph) {
      Molecule molecule = graph.getMolecule();
      // The neighbor count and array are captured before any hydrogen is added, so the angle code
      // below indexes only the atom's original neighbors.
      int substituentCount = graph.getSubstituentCount(atom);
      int ValCount = getValenceCount(atom, graph);
      Atom hArray[];

      Atom zSubstituents[] = graph.getSubstituents(atom);

      int h_Array_count;
      // Ions get enough hydrogens to reach a target electron count instead of reaching
      // valenceNumber.
      if (atom.charge != 0) { // ions: fill up to a duet or an octet
         int TargetElecs;
         // Any atom with more than two valence electrons aims for an octet; the others aim for a
         // duet.
         if (atom.atomProperties.valenceElectrons >= 4 || atom.atomProperties.valenceElectrons > 2) {
            TargetElecs = 8;
         } else {
            TargetElecs = 2;
         }

         // lower the target until bonding pairs plus remaining electrons match it
         int bonding_pairs;
         int free_electrons;
         // The loop tries targets downward from the starting value until two electrons per bonding
         // pair plus the remaining free electrons equal the target. With 5 valence electrons,
         // charge +1 and a bond sum of 3, a target of 8 gives 1 H, 4 pairs and 0 free electrons,
         // which matches at once. If no target matches, the count computed for a target of 0 is
         // kept.
         do {
            h_Array_count = TargetElecs - atom.atomProperties.valenceElectrons - ValCount + atom.charge;
            bonding_pairs = ValCount + h_Array_count;
            free_electrons = atom.atomProperties.valenceElectrons - atom.charge - bonding_pairs;
            if (free_electrons < 0) {
               free_electrons = 0;
            }
         } while (2 * bonding_pairs + free_electrons != TargetElecs && --TargetElecs >= 0);

      } else {
         // A neutral atom gets one hydrogen per missing unit of valenceNumber; a sum above
         // valenceNumber gives a negative count.
         h_Array_count = atom.atomProperties.valenceNumber - ValCount;
      }

      // When nothing is added, the angle adjustments below are skipped as well.
      if (h_Array_count <= 0) {
         return;
      }

      hArray = new Atom[h_Array_count];
      // The hydrogen bond length is the plain sum of the two radii, since each added bond has
      // order 1.
      double bond_length = AtomProperties.H.covalentRadius;
      bond_length += atom.atomProperties.covalentRadius;
      for (int i = 0; i < h_Array_count; i++) {
         // Each hydrogen starts one unit away along a circle around the atom, with a z offset of
         // sin(πi/n). For n = 3, H0 is at (+1, 0, 0) and H1 at (-0.5, 0.866, 0.866) relative to
         // the atom, so no two hydrogens start at the same point before setBondLength rescales
         // them.
         hArray[i] = molecule.addAtom("H",
               atom.vert_world.x + Math.cos((Math.PI * 2) / (double) (h_Array_count) * (double) i),
               atom.vert_world.y + Math.sin((Math.PI * 2) / (double) (h_Array_count) * (double) i),
               atom.vert_world.z + Math.sin(Math.PI / (double) h_Array_count * (double) i));
         molecule.addBond(atom, hArray[i], 1);

         EditUtil.setBondLength(hArray[i], atom, graph, bond_length);
      }

      // adjust bond angles

      int hybridization = recommendHybridization(atom, graph);

      switch (hybridization) {
      case 1: // sp
         // With no original neighbors, every substituent is a new hydrogen, so the generic
         // per-hybridization routine arranges all of them.
         if (substituentCount == 0) {
            cleanup_sp(atom, graph);
         } else if (h_Array_count == 1 && substituentCount + 1 == 2) {
            EditUtil.setBondAngle(hArray[0], atom, zSubstituents[0], graph, spBondAngle);
         }
         break;
      case 2: // sp2
         if (substituentCount == 0) {
            cleanup_sp2(atom, graph);
         } else if (h_Array_count == 1) {
            // This is the atom's total neighbor count after the single hydrogen is added.
            int real_plus_pseudo_substituents = substituentCount + 1;
            if (real_plus_pseudo_substituents == 2) {
               EditUtil.setBondAngle(hArray[0], atom, zSubstituents[0], graph, sp2BondAngle);
            } else if (real_plus_pseudo_substituents == 3) {
               // The hydrogen takes half of what is left of 360 degrees after the angle between
               // the two existing neighbors, and the 180 dihedral keeps it in their plane on the
               // far side. An existing angle of 100 gives the H an angle of 130.
               double bond_angle = EditUtil.getBondAngle(zSubstituents[0], atom, zSubstituents[1]);
               bond_angle = (360.0-bond_angle) / 2.0;
               EditUtil.setBondAngle(hArray[0], atom, zSubstituents[0], graph, bond_angle);
               EditUtil.setDihedralAngle(hArray[0], atom, zSubstituents[0], zSubstituents[1], graph, 180.0,true);
            }
         } else if (h_Array_count == 2) {
            // sets of the Hs in the same plane, and 120 deg apart
            int real_plus_pseudo_substituents = substituentCount + 2;
            if (real_plus_pseudo_substituents == 3) {
               EditUtil.setBondAngle(hArray[0], atom, zSubstituents[0], graph, sp2BondAngle);
               EditUtil.setDihedralAngle(hArray[1], atom, hArray[0], zSubstituents[0], graph, 180.0, true);
            }
            // This runs for any total neighbor count and sets the two hydrogens 120 degrees apart
            // from each other.
            EditUtil.setBondAngle(hArray[1], atom, hArray[0], graph, sp2BondAngle);
         }
         break;
      case 3: // sp3
         if (substituentCount == 0) {
            cleanup_sp3(atom, graph);
         } else if (h_Array_count == 1) {
            // With one hydrogen and two existing neighbors, the H goes at the tetrahedral angle to
            // the first neighbor and a 120 dihedral from the second.
            int real_plus_pseudo_substituents = substituentCount + 1;
            if (real_plus_pseudo_substituents == 3) {
               EditUtil.setBondAngle(hArray[0], atom, zSubstituents[0], graph, sp3BondAngle);
               EditUtil.setDihedralAngle(hArray[0], atom, zSubstituents[0], zSubstituents[1], graph, sp2BondAngle,
                     true);
            } else if (real_plus_pseudo_substituents == 4) {
               EditUtil.setBondAngle(hArray[0], atom, zSubstituents[0], graph, sp3BondAngle);
               // The sign of the third neighbor's dihedral about the atom–first-neighbor axis
               // decides whether the H goes to +120 or -120.
               double PreviousDihedralAngle = EditUtil.getDihedralAngle(zSubstituents[2], atom, zSubstituents[0],
                     zSubstituents[1]);
               // place the H on the side opposite the third substituent
               if (PreviousDihedralAngle < 0.0) {
                  EditUtil.setDihedralAngle(hArray[0], atom, zSubstituents[0], zSubstituents[1], graph, sp2BondAngle,
                        true);
               } else {
                  EditUtil.setDihedralAngle(hArray[0], atom, zSubstituents[0], zSubstituents[1], graph,
                        -sp2BondAngle, true);
               }
            }
         } else if (h_Array_count == 2) {
            // A total of 3 means one original neighbor, and both hydrogens are then placed 120
            // degrees apart around it. A total of 4 means two original neighbors, and the
            // hydrogens go to +120 and -120 relative to the second one.
            int real_plus_pseudo_substituents = substituentCount + 2;
            if (real_plus_pseudo_substituents == 3) {
               EditUtil.setBondAngle(hArray[0], atom, zSubstituents[0], graph, sp3BondAngle);
               EditUtil.setBondAngle(hArray[1], atom, zSubstituents[0], graph, sp3BondAngle);
               EditUtil.setDihedralAngle(hArray[1], atom, zSubstituents[0], hArray[0], graph, sp2BondAngle, true);
            } else if (real_plus_pseudo_substituents == 4) {
               EditUtil.setBondAngle(hArray[0], atom, zSubstituents[0], graph, sp3BondAngle);
               EditUtil.setDihedralAngle(hArray[0], atom, zSubstituents[0], zSubstituents[1], graph, sp2BondAngle,
                     true);
               EditUtil.setBondAngle(hArray[1], atom, zSubstituents[0], graph, sp3BondAngle);
               EditUtil.setDihedralAngle(hArray[1], atom, zSubstituents[0], zSubstituents[1], graph, -sp2BondAngle,
                     true);
            }
         } else if (h_Array_count == 3) {
            // Three hydrogens around a single neighbor: all are set to the tetrahedral angle, H0
            // keeps its generated dihedral, and H1 and H2 are set to +120 and -120 from it.
            EditUtil.setBondAngle(hArray[0], atom, zSubstituents[0], graph, sp3BondAngle);
            EditUtil.setBondAngle(hArray[1], atom, zSubstituents[0], graph, sp3BondAngle);
            EditUtil.setBondAngle(hArray[2], atom, zSubstituents[0], graph, sp3BondAngle);
            EditUtil.setDihedralAngle(hArray[1], atom, zSubstituents[0], hArray[0], graph, sp2BondAngle, true);
            EditUtil.setDihedralAngle(hArray[2], atom, zSubstituents[0], hArray[0], graph, -sp2BondAngle, true);
         }
         break;
      case 4: // dsp3
         // dsp3 and d2sp3 centers are rearranged only when all of their substituents are new
         // hydrogens.
         if (substituentCount == 0) {
            cleanup_dsp3(atom, graph);
         }
         break;
      case 5: // d2sp3
         if (substituentCount == 0) {
            cleanup_d2sp3(atom, graph);
         }
         break;
      }
   }

   /*
    * Arranges substituents in SP conformation
    */
   public static void cleanup_sp(Atom atom, MoleculeGraph graph) {
      // Ring atoms are left entirely alone here, including their bond lengths.
      if (graph.inRing(atom)) {
         return;
      }

      cleanupBondLengths(atom, graph);

      int substituentCount = graph.getSubstituentCount(atom);
      // Sorting makes the most branched or ring neighbor substituents[0], which serves as the
      // reference atom in each angle call.
      Atom substituents[] = sortSubstituents(atom, graph);

      if (substituentCount == 2) {
         /* clean out Bond angles */
         EditUtil.setBondAngle(substituents[1], atom, substituents[0], graph, spBondAngle);
      }
   }

   /*
    * Arranges substituents in SP2 conformation
    */
   public static void cleanup_sp2(Atom atom, MoleculeGraph graph) {
      // Bond lengths are set before any angles, so the angle edits work on corrected distances.
      cleanupBondLengths(atom, graph);

      int substituentCount = graph.getSubstituentCount(atom);
      Atom substituents[] = sortSubstituents(atom, graph);

      // With two neighbors, only the angle is set to 120. With three, each non-ring neighbor is
      // set to 120 from the reference, with a 180 dihedral against the other neighbor, which
      // brings all three into one plane.
      if (substituentCount==2){
         if (!graph.inSameRing(substituents[1], atom)) {
            EditUtil.setBondAngle(substituents[1], atom, substituents[0], graph, sp2BondAngle);
         }
      } else if (substituentCount==3){
         double angle_a = EditUtil.getBondAngle(substituents[1], atom, substituents[0]);
         double angle_b = EditUtil.getBondAngle(substituents[2], atom, substituents[0]);
         if (Math.abs(sp2BondAngle-angle_a) < Math.abs(sp2BondAngle-angle_b)){
            if (!graph.inSameRing(substituents[1], atom)) {
               EditUtil.setBondAngle(substituents[1], atom, substituents[0], graph, sp2BondAngle);
               EditUtil.setDihedralAngle(substituents[1], atom, substituents[0], substituents[2], graph, 180.0, true);
            }
            if (!graph.inSameRing(substituents[2], atom)) {
               EditUtil.setBondAngle(substituents[2], atom, substituents[0], graph, sp2BondAngle);
               EditUtil.setDihedralAngle(substituents[2], atom, substituents[0], substituents[1], graph, 180.0, true);
            }
         } else {
            if (!graph.inSameRing(substituents[1], atom)) {
               EditUtil.setBondAngle(substituents[1], atom, substituents[0], graph, sp2BondAngle);
               EditUtil.setDihedralAngle(substituents[1], atom, substituents[0], substituents[2], graph, 180.0, true);
            }
            if (!graph.inSameRing(substituents[2], atom)) {
               EditUtil.setBondAngle(substituents[2], atom, substituents[0], graph, sp2BondAngle);
               EditUtil.setDihedralAngle(substituents[2], atom, substituents[0], substituents[1], graph, 180.0, true);
            }
         }
      }
      // Ring atoms stop after the angle step; only atoms outside rings get the plane alignment
      // below.
      if (graph.inRing(atom)) {
         return;
      }
      
      // keeps neighboring sp2 centers coplanar
      for (int i=0; i<substituentCount; i++){
         if (substituents[i].hybridization == 2){
            Atom a=substituents[i], b;
            // The reference is substituents[0], except when the sp2 neighbor is itself at index 0,
            // in which case the last substituent is used.
            if (i!=0)
               b=substituents[0];
            else
               b=substituents[substituentCount-1];
            
            Atom d=null;
            if (graph.getSubstituentCount(a)>0){
               int count = graph.getSubstituentCount(a);
               Atom zSubs[] = graph.getSubstituents(a);
               for (int j=0; j < count; j++) {
                  if (zSubs[j] != atom) {
                     d=zSubs[j];
                     // align
                     if (Math.abs(EditUtil.getDihedralAngle(b,atom,a,d))>90){
                        EditUtil.setDihedralAngle(b,atom,a,d,graph,180,false);
                     } else {
                        EditUtil.setDihedralAngle(b,atom,a,d,graph,0,false);
                     }
                     break;
                  }
               }
            }
         }
      }
   }

   /*
    * Arranges substituents in SP3 conformation
    */
   public static void cleanup_sp3(Atom atom, MoleculeGraph graph) {

      // align to sp3 angles
      cleanupBondLengths(atom, graph);

      // The reference is substituents[0]. Non-ring neighbors are set to the tetrahedral angle from
      // it, and dihedrals about the atom–reference axis spread the others to ±120.
      int substituentCount = graph.getSubstituentCount(atom);
      Atom substituents[] = sortSubstituents(atom, graph);

      if (substituentCount==2){
         if (!graph.inSameRing(substituents[1], atom)) {
            EditUtil.setBondAngle(substituents[1], atom, substituents[0], graph, sp3BondAngle);
         }
      } else if (substituentCount == 3){
         if (!graph.inSameRing(substituents[1], atom)) {
            EditUtil.setBondAngle(substituents[1], atom, substituents[0], graph, sp3BondAngle);
            EditUtil.setBondAngle(substituents[2], atom, substituents[0], graph, sp3BondAngle);
         }
         // The dihedral uses 120 degrees directly and depends only on substituents[2] lying
         // outside the shared ring.
         if (!graph.inSameRing(substituents[2], atom))
            EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph, 120.0, true);
         
      } else if (substituentCount == 4){
         if (!graph.inSameRing(substituents[1], atom))
            EditUtil.setBondAngle(substituents[1], atom, substituents[0], graph, sp3BondAngle);
         if (!graph.inSameRing(substituents[2], atom))
            EditUtil.setBondAngle(substituents[2], atom, substituents[0], graph, sp3BondAngle);
         if (!graph.inSameRing(substituents[3], atom))
            EditUtil.setBondAngle(substituents[3], atom, substituents[0], graph, sp3BondAngle);
         // The current dihedrals of neighbors 2 and 3 about the reference axis are compared, and
         // whichever lies closer to +120 is set there while the other gets -120, so the atoms move
         // the least. With d1 = 100 and d2 = -130, the distances are 20 and 250, so neighbor 2
         // goes to +120 and neighbor 3 to -120.
         double d1 = EditUtil.getDihedralAngle(substituents[2], atom, substituents[0], substituents[1]);
         double d2 = EditUtil.getDihedralAngle(substituents[3], atom, substituents[0], substituents[1]);
         if (Math.abs(sp2BondAngle-d1) < Math.abs(sp2BondAngle-d2)){
            if (!graph.inSameRing(substituents[2], atom))
               EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph,sp2BondAngle,true);
            if (!graph.inSameRing(substituents[3], atom))
               EditUtil.setDihedralAngle(substituents[3],atom,substituents[0],substituents[1],graph,-sp2BondAngle,true);
         } else {
            if (!graph.inSameRing(substituents[3], atom))
               EditUtil.setDihedralAngle(substituents[3],atom,substituents[0],substituents[1],graph,sp2BondAngle,true);
            if (!graph.inSameRing(substituents[2], atom))
               EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph,-sp2BondAngle,true);
         }
         // Staggering runs only for four-coordinate centers, after the local angles have been
         // fixed.
         stagger_dihedrals_sp3(atom, graph);
      }
   }

   /*
    * Called by the above function to stagger
    */
   private static void stagger_dihedrals_sp3(Atom atom, MoleculeGraph graph) {
      // Sets a 60-degree dihedral between one of this atom's outer neighbors and the reference
      // neighbor's most branched other substituent, about the atom–reference bond.
      int substituentCount = graph.getSubstituentCount(atom);
      Atom substituents[] = sortSubstituents(atom, graph);

      // get least branched neighbor not involved in ring
      Atom neighbor = null;
      // The scan runs from the least branched end and takes the first neighbor that is neither the
      // reference nor in a ring. Resetting to null at the end of each failed pass leaves null when
      // no neighbor qualifies, and the method then returns without changes.
      for (int i=substituentCount-1; i>=0; i--){
         neighbor = substituents[i];
         if (neighbor != substituents[0]){
            if (!graph.inRing(neighbor)) {
               break;
            }
         }
         neighbor = null;
      }
      if (neighbor == null)
         return;

      // get the first sub-neighbor other than the atom itself
      Atom neighborneighbor = null;
      int nsubs = graph.getSubstituentCount(substituents[0]);
      // Sorting the reference neighbor's substituents makes the chosen one its most branched
      // substituent other than this atom.
      Atom nsubstituents[] = sortSubstituents(substituents[0], graph);
      for (int i=0; i < nsubs; i++){
         neighborneighbor = nsubstituents[i];
         if (neighborneighbor != atom){
            break;
         }
         neighborneighbor = null;
      }

      if (neighborneighbor == null)
         return;

      // stagger the dihedral at 60 degrees
      EditUtil.setDihedralAngle(neighbor,atom,substituents[0],neighborneighbor,graph, 60,false);
   }

   /*
    * Arranges substituents in DSP3 conformation
    */
   public static void cleanup_dsp3(Atom atom, MoleculeGraph graph) {
      // Works on the unsorted neighbor order. substituents[0] is the reference; neighbors 1 and 2
      // are set at 90 degrees to it with a 180 dihedral between them, and neighbors 3 and 4 at 120
      // degrees with dihedrals of -90 and +90.
      cleanupBondLengths(atom, graph);

      int substituentCount = graph.getSubstituentCount(atom);
      Atom substituents[] = graph.getSubstituents(atom);

      if (substituentCount==2)
         EditUtil.setBondAngle(substituents[1],atom,substituents[0],graph,180);
      else if (substituentCount == 3){
         EditUtil.setBondAngle(substituents[1],atom,substituents[0],graph,90);
         EditUtil.setBondAngle(substituents[2],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph, 180,true);
      } else if (substituentCount == 4){
         EditUtil.setBondAngle(substituents[1],atom,substituents[0],graph,90);
         EditUtil.setBondAngle(substituents[2],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph, 180,true);
         EditUtil.setBondAngle(substituents[3],atom,substituents[0],graph,120);
         EditUtil.setDihedralAngle(substituents[3],atom,substituents[0],substituents[1],graph, -90,true);
         
      } else if (substituentCount == 5){
         EditUtil.setBondAngle(substituents[1],atom,substituents[0],graph,90);
         EditUtil.setBondAngle(substituents[2],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph, 180,true);
         EditUtil.setBondAngle(substituents[3],atom,substituents[0],graph,120);
         EditUtil.setDihedralAngle(substituents[3],atom,substituents[0],substituents[1],graph, -90,true);
         EditUtil.setBondAngle(substituents[4],atom,substituents[0],graph,120);
         EditUtil.setDihedralAngle(substituents[4],atom,substituents[0],substituents[1],graph, 90,true);
      }
   }

   /*
    * Arranges substituents in D2SP3 conformation
    */
   public static void cleanup_d2sp3(Atom atom, MoleculeGraph graph) {
      // Every placed angle is 90 degrees, in the unsorted neighbor order. Neighbor 3 is placed
      // relative to neighbor 1 instead of neighbor 0. The dihedral values decide how the others
      // fill the positions around substituents[0].
      cleanupBondLengths(atom, graph);

      int substituentCount = graph.getSubstituentCount(atom);
      Atom substituents[] = graph.getSubstituents(atom);

      if (substituentCount==2)
         EditUtil.setBondAngle(substituents[1],atom,substituents[0],graph,180);
      else if (substituentCount == 3){
         EditUtil.setBondAngle(substituents[1],atom,substituents[0],graph,90);
         EditUtil.setBondAngle(substituents[2],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph, 180,true);
      } else if (substituentCount == 4){
         EditUtil.setBondAngle(substituents[1],atom,substituents[0],graph,90);
         EditUtil.setBondAngle(substituents[2],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph, 180,true);
         EditUtil.setBondAngle(substituents[3],atom,substituents[1],graph,90);
         EditUtil.setDihedralAngle(substituents[3],atom,substituents[1],substituents[0],graph, 180,true);
         
      } else if (substituentCount == 5){
         EditUtil.setBondAngle(substituents[1],atom,substituents[0],graph,90);
         EditUtil.setBondAngle(substituents[2],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph, -90,true);
         EditUtil.setBondAngle(substituents[3],atom,substituents[1],graph,90);
         EditUtil.setDihedralAngle(substituents[3],atom,substituents[1],substituents[0],graph, 180,true);
         EditUtil.setBondAngle(substituents[4],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[4],atom,substituents[0],substituents[1],graph, 90,true);
      } else if (substituentCount == 6){
         EditUtil.setBondAngle(substituents[1],atom,substituents[0],graph,90);
         EditUtil.setBondAngle(substituents[2],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[2],atom,substituents[0],substituents[1],graph, -90,true);
         EditUtil.setBondAngle(substituents[3],atom,substituents[1],graph,90);
         EditUtil.setDihedralAngle(substituents[3],atom,substituents[1],substituents[0],graph, 180,true);
         EditUtil.setBondAngle(substituents[4],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[4],atom,substituents[0],substituents[1],graph, 90,true);
         EditUtil.setBondAngle(substituents[5],atom,substituents[0],graph,90);
         EditUtil.setDihedralAngle(substituents[5],atom,substituents[0],substituents[1],graph, 180,true);
         
      }
   }

   /*
    * Sorts the substituents of an atom by descending number of their own
    * substituents, with members of the same ring first, so that hydrogens and
    * other terminal atoms come last.
    */
   private static Atom[] sortSubstituents(Atom atom, MoleculeGraph graph) {
      // Bubble sort in descending order of each neighbor's own substituent count, with 5000 added
      // for neighbors in the same ring as the atom, so ring members stay ahead as long as degrees
      // stay below that bonus. For example, a ring carbon with 3 substituents scores 5003 and
      // sorts ahead of a hydrogen scoring 1.
      int substituentCount = graph.getSubstituentCount(atom);
      int i;
      Atom substituents[] = graph.getSubstituents(atom);

      // modified bubble sort
      boolean change;
      // dex starts at n-1 and is decremented before the first pass, so a pass compares pairs up to
      // index n-2 and n-1. With zero or one neighbor no pass runs, and a pass with no swap ends
      // the sort early.
      int dex = substituentCount - 1;
      while (--dex >= 0) {
         change = false;
         for (i = 0; i <= dex; i++) {
            Atom a1 = substituents[i];
            Atom a2 = substituents[i + 1];
            int sub_dex1 = graph.getSubstituentCount(a1);
            int sub_dex2 = graph.getSubstituentCount(a2);
            
            // ring members should be favored over all others
            if (graph.inSameRing(atom,a1))
               sub_dex1 += 5000;
            if (graph.inSameRing(atom,a2))
               sub_dex2 += 5000;

            if (sub_dex1 < sub_dex2) { // switch
               substituents[i + 1] = a1;
               substituents[i] = a2;
               change = true;
            }

         }
         if (!change) {
            break;
         }
      }

      return substituents;
   }

   /*
    * Puts hydrogens on atoms should they be left dangling around
    */
   public static void cleanupAddH(Molecule molecule) {
      cleanupAddHSelection(molecule, molecule.getAtoms());
   }

   public static void cleanupAddHSelection(Molecule molecule, ArrayList<Atom> atoms) {
      // The list size is read again on each iteration, and every listed atom gets its empty
      // valencies filled in turn.
      for (int i = 0; i < atoms.size(); i++) {
         cleanup_fillEmptyValenciesWithH(atoms.get(i), molecule.getGraph());
      }
   }

   /*
    * Recommends hybridization for each atom in whole molecule
    */
   public static void cleanupHybridization(Molecule molecule) {
      cleanupHybridizationSelection(molecule, molecule.getAtoms());
   }

   public static void cleanupHybridizationSelection(Molecule molecule, ArrayList<Atom> atoms) {
      // Two passes are needed because the conjugation check in the second pass reads the
      // neighbors' hybridization, which the first pass must have assigned to every atom.
      MoleculeGraph graph = molecule.getGraph();
      Atom atom;
      for (int i = 0; i < atoms.size(); i++) {
         atom = atoms.get(i);
         // The charge is written back before hybridization is recommended, since the lone-pair
         // count in getStericNumber subtracts it.
         atom.charge = getFormalCharge(atom, graph); // recompute charge
         atom.hybridization = recommendHybridization(atom, graph);
      }

      for (int i = 0; i < atoms.size(); i++) {
         atom = atoms.get(i);
         // This is the same lone-pair count as in getStericNumber: electrons clamped at 0, halved,
         // and rounded up.
         int lone_pairs = atom.atomProperties.valenceElectrons - atom.charge - getValenceCount(atom, graph);
         boolean Odd = false;
         if (lone_pairs < 0) {
            lone_pairs = 0;
         }
         if (lone_pairs % 2 != 0) {
            Odd = true;
         }
         lone_pairs = lone_pairs / 2;

         if (Odd) {
            lone_pairs++;
         }

         // an sp3 atom with lone pairs next to an sp2 atom becomes sp2 (conjugation)
         if (atom.hybridization==3 && lone_pairs > 0){
            int substituentCount = graph.getSubstituentCount(atom);
            Atom substituents[] = graph.getSubstituents(atom);
            // Promotion happens in list order, so an atom changed to sp2 here can also promote
            // atoms that come later in the list.
            for (int j=0; j < substituentCount; j++){
               if (substituents[j].hybridization == 2){
                  atom.hybridization = 2;
                  break;
               }
            }
         }         
      }
   }

   /*
    * true if mechanics cleanup is "required" rather than suggested for a
    * molecule.
    */
   public static boolean shouldUseMechanics(Molecule molecule) {
      // Returns false for a molecule with no rings or with only aromatic rings, and true as soon
      // as one non-aromatic ring is found.
      ArrayList<MoleculeGraph.Ring> rings = molecule.getGraph().getRings();
      if (rings.size() == 0) {
         return false;
      }
      for (int i = 0; i < rings.size(); i++) {
         if(!RingUtil.isAromatic(rings.get(i))) {
            return true; // if any aren't aromatic, assume we should
         }
      }

      return false;
   }

   /*
    * Cleans up the geometry according to each atom's hybridization, snaps
    * torsions close to multiples of 30 degrees and arranges hydrogen bonds.
    */
   public static void cleanupGeometry(Molecule molecule) {

      /* First clean up the rings */
      RingUtil.cleanupRings(molecule);

      MoleculeGraph graph = molecule.getGraph();

      // Atoms are cleaned one at a time in list order, so a later atom's routine can move
      // positions that an earlier atom's routine just set.
      ArrayList<Atom> atoms = molecule.getAtoms();
      Atom zAtom;
      for (int i = 0; i < atoms.size(); i++) {
         zAtom = atoms.get(i);
         switch (zAtom.hybridization) {
         case 0: // unknown
            // Atoms with an unknown hybridization code are treated as sp; cleanupGeometrySelection
            // leaves them untouched instead.
            cleanup_sp(zAtom, graph);
            break;
         case 1: // sp
            cleanup_sp(zAtom, graph);
            break;
         case 2: // sp2
            cleanup_sp2(zAtom, graph);
            break;
         case 3: // sp3
            cleanup_sp3(zAtom, graph);
            break;
         case 4: // dsp3
            cleanup_dsp3(zAtom, graph);
            break;
         case 5: // d2sp3
            cleanup_d2sp3(zAtom, graph);
            break;
         }
      }

      /*
       * Snap torsions that are within 1 degree of a multiple of 30 onto it.
       */
      ZMatrixDescription zMatrix = molecule.getZMatrix();
      for (int i = 0; i < zMatrix.size(); i++) {
         ZMatrixEntry zEntry = zMatrix.getEntry(i);
         Atom a = zEntry.atom;
         Atom b = zEntry.atom2;
         Atom c = zEntry.atom3;
         Atom d = zEntry.atom4;
         // Entries missing any of the four atoms have no dihedral to snap, and entries whose first
         // atom is in a ring keep their ring torsion.
         if (zEntry.atom == null || zEntry.atom2 == null || zEntry.atom3 == null || zEntry.atom4 == null) {
            continue;
         }
         if (graph.inRing(a)) {
            continue;
         }
         double currAngle = EditUtil.getDihedralAngle(a, b, c, d);
         // A torsion within 1 degree of a multiple of 30 is set exactly to it, so 59.4 becomes 60.
         // Both -180 and 180 are listed, so a value near either end snaps to the one within 1
         // degree.
         double[] angle = {-180, -150, -120, -90, -60, -30, 0, 30, 60, 90, 120, 150, 180};
         for (int j = 0; j < angle.length; j++) {
            if (Math.abs(currAngle - angle[j]) < 1.0) {
               EditUtil.setDihedralAngle(a, b, c, d, graph, angle[j], false);
            }
         }
      }

      // Hydrogen bonds are arranged after the covalent geometry, and the z-matrix is refreshed
      // last unless the molecule asks to keep it.
      cleanupHBonds(molecule);

      if (!molecule.preserveZMatrix()) {
         zMatrix.update();
      }
   }

   /*
    * Cleans up the geometry of the selected atoms only.
    */
   public static void cleanupGeometrySelection(Molecule molecule, ArrayList<Atom> atoms) {
      // Does only ring and per-atom cleanup for the given atoms, with no torsion snapping, no
      // hydrogen-bond step and no z-matrix update.
      RingUtil.cleanupRingsSelection(molecule, atoms);

      MoleculeGraph graph = molecule.getGraph();
      for (int i = 0; i < atoms.size(); i++) {
         Atom zAtom = atoms.get(i);

         switch (zAtom.hybridization) {
         case 1: // sp
            cleanup_sp(zAtom, graph);
            break;
         case 2: // sp2
            cleanup_sp2(zAtom, graph);
            break;
         case 3: // sp3
            cleanup_sp3(zAtom, graph);
            break;
         case 4: // dsp3
            cleanup_dsp3(zAtom, graph);
            break;
         case 5: // d2sp3
            cleanup_d2sp3(zAtom, graph);
            break;
         }
      }
   }

   /*
    * Sets up H bonds as 170 deg, 1.95 Angstroms
    */
   public static void cleanupHBonds(Molecule molecule) {
      MoleculeGraph graph = molecule.getGraph();
      ArrayList<Bond> bonds = molecule.getBonds();
      Bond bond;
      Atom h;
      Atom diffAtom;
      // Positions are edited through a separate graph built from the real coordinates, while
      // neighbor lookups go through the molecule's own graph.
      MoleculeGraph g2 = new MoleculeGraph(molecule);
      g2.update(true); // use real positions
      for (int i = 0; i < bonds.size(); i++) {
         bond = bonds.get(i);
         // The hydrogen is taken as atom 1 if that atom has atomic number 1, and otherwise as atom
         // 2.
         if (bond.getAtom1().atomProperties.atomicNumber == 1) {
            h = bond.getAtom1();
            diffAtom = bond.getAtom2();
         } else {
            h = bond.getAtom2();
            diffAtom = bond.getAtom1();
         }
         // Only order-0 bonds are treated as hydrogen bonds. They are set to 1.95 long, with 170
         // degrees at the hydrogen toward its first covalent neighbor.
         if (bond.getBondOrder() == 0) { // hydrogen bond
            EditUtil.setBondLength(diffAtom, h, g2, 1.95);
            if (graph.getSubstituentCount(h) > 0) {
               EditUtil.setBondAngle(diffAtom, h, graph.getSubstituents(h)[0], g2, 170);
            }
            if (graph.getSubstituentCount(diffAtom) > 0) { // line up lone pair
               // The partner's neighbors are averaged into a centroid held by a temporary Atom
               // copy, and the hydrogen is set 180 degrees from that point, pointing it away from
               // the partner's bonds. The count check above rules out dividing by zero.
               Coordinates tempCoords = new Coordinates();
               Atom[] atoms = graph.getSubstituents(diffAtom);
               int count = graph.getSubstituentCount(diffAtom);
               for (int j = 0; j < count; j++) {
                  Coordinates.add(tempCoords, atoms[j].vert_world, tempCoords);
               }
               Coordinates.mult(tempCoords, 1.0 / (double) (count), tempCoords);
               Atom altAtom = new Atom(diffAtom);
               altAtom.vert_world = tempCoords;
               EditUtil.setBondAngle(h, diffAtom, altAtom, g2, 180.0);
            }
         }
      }
   }

   public static void generateBonds(Molecule molecule) {
      // All existing bonds are discarded and rebuilt from distances alone, checking every atom
      // pair once.
      molecule.getBonds().clear();

      int bondOrder;

      Atom atom[] = new Atom[2];
      ArrayList<Atom> atoms = molecule.getAtoms();

      double bond_length;

      // Automatic updating is turned off while bonds are added, and the graph and z-matrix are
      // rebuilt once at the end.
      molecule.setAutoUpdate(false);

      for (int i1 = 0; i1 < atoms.size(); i1++) {
         for (int i2 = i1 + 1; i2 < atoms.size(); i2++) {
            atom[0] = atoms.get(i1);
            atom[1] = atoms.get(i2);

            bond_length = atom[0].atomProperties.covalentRadius;
            bond_length += atom[1].atomProperties.covalentRadius;
            double X, Y, Z;
            X = atom[0].vert_world.x - atom[1].vert_world.x;
            Y = atom[0].vert_world.y - atom[1].vert_world.y;
            Z = atom[0].vert_world.z - atom[1].vert_world.z;
            double Dist = Math.sqrt((X * X) + (Y * Y) + (Z * Z));

            // The thresholds are checked from shortest to longest: triple below 0.7995 times the
            // radius sum, double below 0.8925 times, single below 1.15 times. For a radius sum of
            // 1.5, these limits are 1.199, 1.339 and 1.725.
            if (Dist < bond_length * 1.025 * tripleBondMultiplier) {
               bondOrder = 3;
            } else if (Dist < bond_length * 1.05 * doubleBondMultiplier) {
               bondOrder = 2;
            } else if (Dist < bond_length * 1.15) {
               bondOrder = 1;
            } else {
               bondOrder = 0; // no bond
            }

            if (bondOrder != 0) {
               molecule.addBond(atom[0], atom[1], bondOrder);
            }
         }
      }

      molecule.setAutoUpdate(true);
      molecule.getGraph().update();
      molecule.getZMatrix().update();
   }

   /////////////////////////////////////////////////////////////////////////////
   // Mechanics-specific functions //
   /////////////////////////////////////////////////////////////////////////////

   public static void cleanupAtomClasses(Molecule molecule, String forceFieldName) {
      // Each atom gets a class from the named force field. Only for "mm2" do the listed classes
      // set a lone-pair count; atoms of any other class keep their existing mmLonePairs value.
      ForceField forceField = new ForceField(forceFieldName);
      ArrayList<Atom> atoms = molecule.getAtoms();
      Atom zAtom;
      for (int i = 0; i < atoms.size(); i++) {
         zAtom = atoms.get(i);
         zAtom.mmAtomClass = forceField.getAtomClass(zAtom, molecule);
         if (forceFieldName.equals("mm2")) {
            switch (zAtom.mmAtomClass) {
            case 8:
            case 37:
            case 72:
            case 41:
               zAtom.mmLonePairs = 1;
               break;
            case 6:
               zAtom.mmLonePairs = 2;
               break;
            }
         }

      }
   }

   /**
    * Assigns MM2 atom classes first so the optimizer sees current classes, then passes the four
    * flags unchanged to MechanicsUtil and returns its results.
    */
   public static Mechanics.MechanicsResults cleanupGeometryMechanics(Molecule molecule, boolean calculateInstead,
         boolean minimize, boolean hold, boolean update) {
      cleanupAtomClasses(molecule, "mm2");
      return MechanicsUtil.optmizeGeometry(molecule, calculateInstead, minimize, hold, update);
   }
}

/*
 * Exercises Adjust mode on a four-carbon chain drawn with AppUser. The status line is checked as
 * one to four atoms are tapped, then with a double tap and a box selection. The adjust dialog is
 * checked for bond length, angle, dihedral and charge, including entries it ignores. Further tests
 * cover the scan dialog and deletion. Taps meant as separate selections are spaced by a real-time
 * pause; taps without the pause count as a double tap.
 */
package net.brivomex.android.moledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import net.brivomex.applet.TranslatorApplet;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.util.EditUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustModeTest {

    /** A zigzag chain of four carbons, then Adjust mode. */
    private static AppUser chain() {
        // The first tap places carbon 0 at (60, 80); each drag starts on the last atom and ends in
        // empty space, adding a bonded carbon there, so y alternates 80, 120, 80, 120.
        AppUser user = new AppUser();
        user.tap(60, 80);
        user.drag(60, 80, 120, 120);
        user.drag(120, 120, 180, 80);
        user.drag(180, 80, 240, 120);
        // Adjust is a mode button on the bottom toolbar, so it goes through mode() rather than
        // click().
        user.mode(R.id.adjust_button);
        return user;
    }

    /** A single tap, with the pause a user leaves before the next one. */
    private static void select(AppUser user, int atom) throws InterruptedException {
        // Taps the atom's projected screen position, so it hits the atom wherever the view has
        // drawn it.
        user.tap(user.x(atom), user.y(atom));
        // Real-time pause; without it the next tap counts as a double tap, as the back-to-back
        // taps in the first test show.
        Thread.sleep(350);
    }

    @Test
    public void tapDoubleTapAndBoxSelectWithMeasuresInStatus() throws InterruptedException {
        AppUser user = chain();
        select(user, 0);
        // With one atom selected the status shows element, hybridization and charge; each further
        // atom changes it to a bond length, then angle, then dihedral.
        assertEquals("Adjust - C, Hybridization: sp3, charge: 0", user.status());
        select(user, 1);
        assertTrue(user.status().startsWith("Adjust - Bond Length: "));
        select(user, 2);
        assertTrue(user.status().startsWith("Adjust - Bond Angle: "));
        select(user, 3);
        // The dihedral is printed with three decimals and a degree sign, so 60 degrees reads
        // "60.000°".
        assertEquals("Adjust - Dihedral Angle: " + String.format("%.3f", EditUtil.getDihedralAngle(user.atom(0), user.atom(1), user.atom(2), user.atom(3))) + "\u00b0", user.status());
        // (10, 200) is empty space, so the tap clears the selection and the status falls back to
        // the mode prompt.
        user.tap(10, 200);
        assertEquals("Adjust (tap = select)", user.status());
        Thread.sleep(350);

        user.tap(user.x(0), user.y(0));
        user.tap(user.x(0), user.y(0));
        // The double tap selects the whole chain: seven objects, matching its four atoms and three
        // bonds.
        assertEquals(7, user.molecule().getSelection().size());
        Thread.sleep(350);

        user.click(R.id.select_button);
        // The box from (40, 60) to (140, 140) holds the atoms at (60, 80) and (120, 120) but not
        // (180, 80), so exactly two atoms are selected and a bond length is shown.
        user.drag(40, 60, 140, 140);
        assertEquals(2, user.molecule().getSelection(Atom.class).size());
        assertTrue(user.status().startsWith("Adjust - Bond Length: "));
    }

    @Test
    public void adjustDialogSetsLengthAngleDihedralAndChargeAndRefusesBadEntries() throws InterruptedException {
        AppUser user = chain();
        select(user, 0);
        select(user, 1);
        user.click(R.id.adjust_button);
        // The dialog opens pre-filled with the current bond length to three decimals.
        assertEquals(String.format("%.3f", EditUtil.getBondLength(user.atom(0), user.atom(1))),
                ((EditText) AppUser.find(AppUser.dialog().getWindow().getDecorView(), EditText.class)).getText().toString());
        AppUser.enter("1.8", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1.8, EditUtil.getBondLength(user.atom(0), user.atom(1)), 1e-6);
        user.click(R.id.adjust_button);
        // An empty entry is ignored and the length stays at 1.8.
        AppUser.enter("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1.8, EditUtil.getBondLength(user.atom(0), user.atom(1)), 1e-6);

        select(user, 2);
        user.click(R.id.adjust_button);
        // With three atoms selected the same button edits the bond angle.
        AppUser.enter("100", DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, EditUtil.getBondAngle(user.atom(0), user.atom(1), user.atom(2)), 1e-6);

        select(user, 3);
        user.click(R.id.adjust_button);
        AppUser.enter("60", DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, EditUtil.getDihedralAngle(user.atom(0), user.atom(1), user.atom(2), user.atom(3)), 1e-6);
        assertTrue(user.status().startsWith("Adjust - Dihedral Angle: 60.000"));

        // The selection is cleared, with a pause, so atom 0 can be selected alone and the dialog
        // edits its charge.
        user.tap(10, 200);
        Thread.sleep(350);
        select(user, 0);
        user.click(R.id.adjust_button);
        AppUser.enter("+1", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, user.atom(0).charge);
        user.click(R.id.adjust_button);
        // "one" does not parse, so the charge stays 1.
        AppUser.enter("one", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, user.atom(0).charge);
        assertEquals("Adjust - C, Hybridization: sp3, charge: 1", user.status());
        // The refused entry recorded no step, so undo takes back the "+1".
        user.click(R.id.undo_button);
        assertEquals(0, user.atom(0).charge);
    }

    @Test
    public void scanDialogWritesScanIntoZMatrixAndDeletesIt() throws InterruptedException {
        AppUser user = chain();
        select(user, 0);
        select(user, 1);
        user.click(R.id.scan_button);
        // The neutral button stays disabled while the model holds no scan.
        assertFalse(((AlertDialog) AppUser.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        fill(R.id.scanStart, "1.2");
        fill(R.id.scanStop, "2.0");
        // A step count that is not a number means no scan is recorded.
        fill(R.id.numSteps, "x");
        AppUser.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, scans(user).dimScanned);

        user.click(R.id.scan_button);
        fill(R.id.scanStart, "1.2");
        fill(R.id.scanStop, "2.0");
        fill(R.id.numSteps, "8");
        AppUser.press(DialogInterface.BUTTON_POSITIVE);
        // A valid entry records a one-dimensional scan from 1.2 to 2.0 in eight steps.
        TranslatorApplet applet = scans(user);
        assertEquals(1, applet.dimScanned);
        assertEquals(1.2, applet.scanStart, 1e-9);
        assertEquals(2.0, applet.scanStop, 1e-9);
        assertEquals(8, applet.scanSteps);

        user.click(R.id.scan_button);
        assertTrue(((AlertDialog) AppUser.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        // Once a scan exists the neutral button is enabled and removes it.
        AppUser.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, scans(user).dimScanned);
    }

    private static void fill(int field, String text) {
        ((EditText) AppUser.dialog().findViewById(field)).setText(text);
    }

    /**
     * A fresh TranslatorApplet given the view's model exposes the scan fields dimScanned,
     * scanStart, scanStop and scanSteps.
     */
    private static TranslatorApplet scans(AppUser user) {
        TranslatorApplet applet = new TranslatorApplet();
        applet.setModel(user.molView.getModel());
        return applet;
    }

    @Test
    public void deleteRemovesTheSelection() throws InterruptedException {
        AppUser user = chain();
        // The atom is held before deletion because index 3 no longer exists afterwards.
        Atom end = user.atom(3);
        select(user, 3);
        user.click(R.id.delete_button);
        // Deleting the end carbon leaves three atoms and removes its bond, leaving two.
        assertEquals(3, user.molecule().getAtoms().size());
        assertFalse(user.molecule().getAtoms().contains(end));
        assertEquals(2, user.molecule().getBonds().size());
        assertEquals("Adjust (tap = select)", user.status());
    }
}

/*
 * Checks Build mode through AppUser. Taps add atoms at the touched point, drags from an atom add a
 * bonded atom or raise an existing bond's order, and undo and redo step through these edits. Other
 * tests take the element from the periodic table or a shortcut button, set hybridization, bond
 * order and charge from the long-press popup, answer the New prompt, centre and orient with Find,
 * and run each cleanup entry. Cleanup results are asserted only after finishTasks, since AppUser
 * holds background work back.
 */
package net.brivomex.android.moledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import net.brivomex.android.moledit.activity.PeriodicActivity;
import net.brivomex.android.moledit.view.buttons.AutoResizeTextView;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.util.EditUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BuildModeTest {

    @Test
    public void tapsAddAtomsDragsBondAndCycleOrderUndoRedo() {
        AppUser user = new AppUser();
        // Starts a third of the way across and halfway down the view.
        float x = user.width() / 3f, y = user.height() / 2f;
        user.tap(x, y);
        assertEquals("C", user.atom(0).atomProperties.symbol);
        // The new atom's projection lands on the touch point within one pixel.
        assertEquals(x, user.x(0), 1);
        assertEquals(y, user.y(0), 1);

        // The drag from atom 0 to empty space adds a second carbon 80 pixels right, joined by a
        // single bond.
        user.drag(x, y, x + 80, y);
        assertEquals(2, user.molecule().getAtoms().size());
        assertEquals(x + 80, user.x(1), 1);
        assertEquals(1, user.molecule().getBondBetween(user.atom(0), user.atom(1)).getBondOrder());
        // The same drag now ends on the existing atom 1, so the bond order rises from 1 to 2.
        user.drag(x, y, x + 80, y);
        assertEquals(2, user.molecule().getBondBetween(user.atom(0), user.atom(1)).getBondOrder());

        user.click(R.id.undo_button);
        assertEquals(1, user.molecule().getBondBetween(user.atom(0), user.atom(1)).getBondOrder());
        user.click(R.id.redo_button);
        assertEquals(2, user.molecule().getBondBetween(user.atom(0), user.atom(1)).getBondOrder());

        // A new atom after undoing every step leaves nothing to redo.
        for (int i = 0; i < 3; i++)
            user.click(R.id.undo_button);
        // The first atom, the bonded second atom and the raised order were three steps, so three
        // undos leave no atoms.
        assertEquals(0, user.molecule().getAtoms().size());
        user.tap(x, y);
        // A new edit after undo discards the redo history.
        assertFalse(user.molView.getUndoBuffer().hasRedo());
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp")
    public void elementComesFromPeriodicTableAndShortcuts() {
        AppUser user = new AppUser();
        user.click(R.id.ptable_button);
        // The periodic-table button starts PeriodicActivity with the current element, here "C", as
        // the Element extra; Robolectric only records the intent, so the activity is built from it
        // by hand.
        Intent asked = shadowOf(user.activity).getNextStartedActivity();
        assertEquals("C", asked.getStringExtra("Element"));
        PeriodicActivity table = Robolectric.buildActivity(PeriodicActivity.class, asked).setup().get();
        AppUser.idle();
        // Element cells are found by their symbol tag.
        View oxygen = table.findViewById(R.id.periodic_view).findViewWithTag("O");
        assertTrue(oxygen instanceof AutoResizeTextView);
        oxygen.performClick();
        assertEquals(1, shadowOf(table).getResultCode());
        // The result is handed back to the main activity by hand, since Robolectric does not
        // deliver it.
        shadowOf(user.activity).receiveResult(asked, shadowOf(table).getResultCode(), shadowOf(table).getResultIntent());
        assertTrue(user.status().startsWith("Build - O"));
        user.tap(100, 100);
        assertEquals("O", user.atom(0).atomProperties.symbol);

        // A shortcut button switches the element directly, without the table.
        user.click(R.id.N);
        assertTrue(user.status().startsWith("Build - N"));
        user.tap(200, 100);
        assertEquals("N", user.atom(1).atomProperties.symbol);
    }

    @Test
    public void longPressSetsHybridizationBondOrderAndCharge() {
        AppUser user = new AppUser();
        user.tap(100, 100);
        user.drag(100, 100, 200, 100);
        // choose picks the popup's radio item by index: 2 sets sp2 on the atom here.
        user.longPress(user.x(0), user.y(0));
        choose(2);
        assertEquals(Atom.sp2, user.atom(0).hybridization);

        // (150, 100) is the midpoint of the bond between the atoms at x 100 and 200, so the popup
        // edits the bond.
        user.longPress(150, 100);
        choose(3);
        assertEquals(3, user.molecule().getBondBetween(user.atom(0), user.atom(1)).getBondOrder());

        user.longPress(user.x(1), user.y(1));
        choose(6);
        // This popup entry opens a charge dialog, which takes "+1".
        AppUser.enter("+1", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, user.atom(1).charge);
    }

    private static void choose(int item) {
        // Checks the latest popup is open, clicks the indexed child of its first RadioGroup, and
        // expects the popup to close.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((RadioGroup) AppUser.find(popup.getContentView(), RadioGroup.class)).getChildAt(item).performClick();
        AppUser.idle();
        assertFalse(popup.isShowing());
    }

    @Test
    public void newAsksAndResetsAndFindCentres() {
        AppUser user = new AppUser();
        user.tap(40, 40);
        user.drag(40, 40, 100, 60);
        user.click(R.id.find_button);
        // Find puts the projected centroid at the view centre within one pixel.
        assertEquals(user.width() / 2.0, user.molecule().getProjectedCentroid().x, 1);
        assertEquals(user.height() / 2.0, user.molecule().getProjectedCentroid().y, 1);

        user.click(R.id.new_button);
        assertEquals("Discard molecule?", ((TextView) AppUser.dialog().findViewById(android.R.id.message)).getText());
        // Cancelling New keeps both atoms; confirming clears the atoms and the undo history.
        AppUser.press(DialogInterface.BUTTON_NEGATIVE);
        user.frame();
        assertEquals(2, user.molecule().getAtoms().size());
        user.click(R.id.new_button);
        AppUser.press(DialogInterface.BUTTON_POSITIVE);
        user.frame();
        assertEquals(0, user.molecule().getAtoms().size());
        assertFalse(user.molView.getUndoBuffer().hasUndo());
    }

    @Test
    public void findTurnsAPlanarMoleculeFaceOn() {
        AppUser user = new AppUser();
        user.tap(100, 100);
        user.drag(100, 100, 200, 100);
        user.drag(100, 100, 100, 160);
        user.click(R.id.find_button);
        // Largest horizontal and vertical offsets of the two outer atoms from atom 0; the L shape
        // at (100,100), (200,100), (100,160) keeps both above 20 pixels only when seen face-on.
        float[] spread = new float[2];
        for (int i = 1; i < 3; i++) {
            spread[0] = Math.max(spread[0], Math.abs(user.x(i) - user.x(0)));
            spread[1] = Math.max(spread[1], Math.abs(user.y(i) - user.y(0)));
        }
        assertTrue(spread[0] > 20 && spread[1] > 20);
    }

    @Test
    public void cleanupPopupEntries() {
        AppUser user = new AppUser();
        user.tap(100, 100);
        user.drag(100, 100, 200, 100);
        // Two drags between the same pair make a double bond.
        user.drag(100, 100, 200, 100);
        user.click(R.id.cleanup_button);
        AppUser.menu(R.id.add_hydrogents);
        // Adding hydrogens gives two carbons and four hydrogens, six atoms in all.
        assertEquals(6, user.molecule().getAtoms().size());
        assertEquals(Atom.sp3, user.atom(0).hybridization);
        user.click(R.id.cleanup_button);
        AppUser.menu(R.id.hybridization);
        // The hybridization entry changes carbon 0 from sp3 to sp2.
        assertEquals(Atom.sp2, user.atom(0).hybridization);
        user.click(R.id.cleanup_button);
        AppUser.menu(R.id.geometry);
        // The geometry cleanup runs in the background, so its bond length is only checked after
        // the queue is drained.
        user.finishTasks();
        assertEquals(1.309, EditUtil.getBondLength(user.atom(0), user.atom(1)), 0.001);

        user.click(R.id.new_button);
        AppUser.press(DialogInterface.BUTTON_POSITIVE);
        user.frame();
        user.tap(100, 100);
        user.drag(100, 100, 200, 100);
        user.click(R.id.cleanup_button);
        AppUser.menu(R.id.comprehensive_mechanics);
        // Half a second of looper time must bring up the progress dialog while the mechanics work
        // is still queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(AppUser.dialog() instanceof ProgressDialog && AppUser.dialog().isShowing());
        ((ProgressDialog) AppUser.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        user.finishTasks();
        // Cancelling leaves the molecule unchanged at two atoms.
        assertEquals(2, user.molecule().getAtoms().size());

        user.click(R.id.cleanup_button);
        AppUser.menu(R.id.comprehensive_idealized);
        user.finishTasks();
        // The idealized cleanup fills two singly bonded carbons to eight atoms, two carbons and
        // six hydrogens.
        assertEquals(8, user.molecule().getAtoms().size());
        user.click(R.id.cleanup_button);
        AppUser.menu(R.id.comprehensive_mechanics);
        user.finishTasks();
        // The status carries the strain energy as a signed decimal in kcal/mol; the message shows
        // the actual text on failure.
        assertTrue(user.status(), user.status().matches("Total strain energy: -?\\d+\\.\\d+ kcal/mol"));
    }
}

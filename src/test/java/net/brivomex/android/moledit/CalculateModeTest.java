/*
 * Checks Calculate mode on water built from an oxygen tap and the mechanics cleanup. Entering the
 * mode starts a point-group search whose result replaces the Symmetry button's label, which
 * calculate() waits for. Without PaidStore the orbital, vibration and symmetry buttons only open a
 * premium dialog. With it, the tests list orbitals and frequencies, show orbital, density and
 * electrostatic surfaces until Reset, animate a vibration and restore coordinates, and symmetrize
 * a distorted molecule and then show, hide and select its symmetry elements.
 */
package net.brivomex.android.moledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import net.brivomex.android.PaidStore;
import net.brivomex.android.moledit.popup.CleanupPopup;
import net.brivomex.android.moledit.popup.VibrationSelectPopup;
import net.brivomex.android.moledit.view.buttons.ViewTextButton;
import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.scenery.symmetry.Element;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.cubegen.EDRepresentation;
import net.brivomex.cubegen.ESPRepresentation;
import net.brivomex.cubegen.MORepresentation;
import net.brivomex.cubegen.WavefunctionRepresentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1200dp")
public class CalculateModeTest {

    /** Water from an O tap and the mechanics cleanup, then Calculate mode with its point group found. */
    private static AppUser water() throws InterruptedException {
        AppUser user = new AppUser();
        user.click(R.id.O);
        user.tap(150, 150);
        user.click(R.id.cleanup_button);
        AppUser.menu(R.id.comprehensive_mechanics);
        // Runs the queued cleanup so the hydrogens are in place before Calculate mode; later tests
        // rely on atoms 1 and 2.
        user.finishTasks();
        calculate(user);
        return user;
    }

    private static void calculate(AppUser user) throws InterruptedException {
        user.mode(R.id.calculate_button);
        // The label stays "Symmetry" until the point group is found; waitFor's limit of about five
        // seconds bounds the wait.
        assertTrue(AppUser.waitFor(() -> !symmetryButton(user).getText().equals("Symmetry")));
    }

    private static ViewTextButton symmetryButton(AppUser user) {
        return (ViewTextButton) user.mvc.getToolBar().findViewById(R.id.symmetry_button);
    }

    private static ListPopupWindow listPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
    }

    private static String row(ListPopupWindow list, int position) {
        // Asks the adapter for the row's view directly, so the text is read without laying out the
        // list.
        return ((TextView) list.getListView().getAdapter().getView(position, null, list.getListView())).getText().toString();
    }

    private static WavefunctionRepresentation shown(AppUser user) {
        // Reads the representation of the current wavefunction; this fails when no wavefunction is
        // loaded.
        return user.molView.getModel().getWavefunction().getWavefunctionRepresentation();
    }

    @Test
    public void symmetryButtonShowsPointGroupAndUnpaidPremiumStaysClosed() throws InterruptedException {
        AppUser user = water();
        assertEquals("Symmetry: C2v", symmetryButton(user).getText());
        // Each gated button opens the same premium dialog, closed with the negative button.
        for (int button : new int[] {R.id.orbital_button, R.id.vibrations_button, R.id.symmetry_button}) {
            user.click(button);
            assertEquals("Premium feature", ((TextView) AppUser.dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
            AppUser.press(DialogInterface.BUTTON_NEGATIVE);
        }
        // The latest popup menu is still the cleanup menu from building water and no vibration
        // list appeared, so no gated popup opened.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu() instanceof CleanupPopup);
        assertFalse(listPopup() instanceof VibrationSelectPopup);
    }

    @Test
    @Config(shadows = PaidStore.class, instrumentedPackages = "net.brivomex.stubs.billing")
    public void orbitalsListMOsInEVAndShowMODensityAndESPUntilReset() throws InterruptedException {
        AppUser user = water();
        user.click(R.id.orbital_button);
        AppUser.menu(R.id.orbitals);
        ListPopupWindow list = listPopup();
        // Water lists six orbitals, lowest first, each row as index, energy in eV and electron
        // count.
        assertEquals(6, list.getListView().getAdapter().getCount());
        String lowest = row(list, 0);
        assertTrue(lowest, lowest.matches("\\(1\\)   -\\d+\\.\\d\\d eV   2e-"));
        // Splitting "(1)   -xx.xx eV   2e-" on whitespace puts the energy at index 1.
        assertTrue(lowest, Double.parseDouble(lowest.split("\\s+")[1]) < -20);
        assertTrue(row(list, 4).endsWith(" eV   0e-"));
        // Row 4 is the first one holding 0 electrons, and picking it shows an orbital marked
        // unoccupied.
        list.performItemClick(4);
        user.finishTasks();
        assertFalse(((MORepresentation) shown(user)).isOccupied());

        user.click(R.id.orbital_button);
        AppUser.menu(R.id.electron_density);
        user.finishTasks();
        assertTrue(shown(user) instanceof EDRepresentation);
        user.click(R.id.orbital_button);
        AppUser.menu(R.id.electrostatic);
        user.finishTasks();
        assertTrue(shown(user) instanceof ESPRepresentation && shown(user).hasMappedProperty());

        user.click(R.id.reset_button);
        // Reset drops the wavefunction, removing any surface shown.
        assertNull(user.molView.getModel().getWavefunction());
    }

    @Test
    @Config(shadows = PaidStore.class, instrumentedPackages = "net.brivomex.stubs.billing")
    public void vibrationsListFrequenciesAndAnimateAMode() throws InterruptedException {
        AppUser user = water();
        // Atom 1's world position is kept so the animation's movement and Reset's restore can be
        // measured against it.
        double x = user.atom(1).vert_world.x, y = user.atom(1).vert_world.y, z = user.atom(1).vert_world.z;
        user.click(R.id.vibrations_button);
        ListPopupWindow list = listPopup();
        // Water's three atoms give 3N - 6 = 3 vibrational modes.
        assertEquals(3, list.getListView().getAdapter().getCount());
        assertTrue(row(list, 0), row(list, 0).matches("\\(1\\)  \\d+\\.\\d cm-1"));
        list.performItemClick(0);
        assertTrue(AppUser.waitFor(() -> user.status().startsWith("Vibrational Mode 1 - ")));
        // The animation must move atom 1 by more than 0.01 within waitFor's limit.
        assertTrue(AppUser.waitFor(() -> user.atom(1).vert_world.distanceFrom(new Coordinates(x, y, z)) > 0.01));

        user.click(R.id.reset_button);
        assertFalse(user.mvc.getMolViewController().isAnimating());
        // Reset stops the animation and puts the atom back exactly, within 1e-9.
        assertEquals(x, user.atom(1).vert_world.x, 1e-9);
        assertEquals(y, user.atom(1).vert_world.y, 1e-9);
        assertEquals(z, user.atom(1).vert_world.z, 1e-9);
    }

    @Test
    @Config(shadows = PaidStore.class, instrumentedPackages = "net.brivomex.stubs.billing")
    public void symmetryPopupSymmetrizesShowsHidesAndSelectsElements() throws InterruptedException {
        AppUser user = water();
        user.mode(R.id.adjust_button);
        user.tap(user.x(0), user.y(0));
        Thread.sleep(350);
        user.tap(user.x(1), user.y(1));
        user.click(R.id.adjust_button);
        // Stretching one O-H bond to 1.0 breaks the exact symmetry, so the next search reports C2v
        // as approximate.
        AppUser.enter("1.0", DialogInterface.BUTTON_POSITIVE);
        calculate(user);
        assertEquals("Symmetry: C2v (approx.)", symmetryButton(user).getText());
        user.click(R.id.symmetry_button);
        AppUser.menu(R.id.symmetrize);
        // Symmetrize equalizes both O-H lengths to 1e-9 and the label loses "(approx.)".
        assertEquals(EditUtil.getBondLength(user.atom(0), user.atom(1)), EditUtil.getBondLength(user.atom(0), user.atom(2)), 1e-9);
        assertEquals("Symmetry: C2v", symmetryButton(user).getText());

        user.click(R.id.symmetry_button);
        AppUser.menu(R.id.show_all);
        for (Element element : user.molView.getModel().getSymmetryElements())
            assertTrue(element.isVisible());
        user.click(R.id.symmetry_button);
        AppUser.menu(R.id.hide_all);
        for (Element element : user.molView.getModel().getSymmetryElements())
            assertFalse(element.isVisible());

        user.click(R.id.symmetry_button);
        AppUser.menu(R.id.select);
        AlertDialog dialog = (AlertDialog) AppUser.dialog();
        // The select dialog lists element names, with C2 first; checking it and confirming leaves
        // only C2 visible.
        assertEquals("C2", dialog.getListView().getAdapter().getItem(0).toString());
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        AppUser.press(DialogInterface.BUTTON_POSITIVE);
        for (Element element : user.molView.getModel().getSymmetryElements())
            assertEquals(element.getName(), element.getName().equals("C2"), element.isVisible());
    }
}

/*
 * Robolectric tests of loading a molecule named by the launching intent, plus the launch helpers
 * that the other test classes reuse. launch stores the displayHelp preference and serves the given
 * text from a content URI of the StartApp.Files provider. It then builds MainActivity with a VIEW
 * intent for that URI, or a plain MAIN intent when no name is given, gives the window focus and
 * drains the main looper so loading has finished. The fixed strings describe the same three-atom
 * water molecule in four formats, with every atom at x = 5.0, so centring can be checked the same
 * way for each.
 */
package net.brivomex.android.moledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import java.io.ByteArrayInputStream;
import java.io.File;

import net.brivomex.android.StartApp;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.fragments.PromptHelpDialog;
import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.scenery.molecule.Molecule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Files given by the launching intent, and the state kept over recreation and Back. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Package-visible so DrawerTest can open the same molecule; the oxygen comes first, at x = 5.0
     * like both hydrogens.
     */
    static final String XYZ = "3\nwater\nO 5.0 0.0 0.117\nH 5.0 0.757 -0.469\nH 5.0 -0.757 -0.469\n";
    private static final String MOL = "water\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    5.0000    0.0000    0.1170 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    5.0000    0.7570   -0.4690 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    5.0000   -0.7570   -0.4690 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  1  3  1  0  0  0  0\nM  END\n";
    private static final String PDB = "ATOM      1  O   HOH A   1       5.000   0.000   0.117  1.00  0.00           O\n"
            + "ATOM      2  H1  HOH A   1       5.000   0.757  -0.469  1.00  0.00           H\n"
            + "ATOM      3  H2  HOH A   1       5.000  -0.757  -0.469  1.00  0.00           H\nEND\n";
    private static final String GAUSSIAN = "# HF/STO-3G\n\nwater\n\n0 1\nO 5.0 0.0 0.117\nH 5.0 0.757 -0.469\nH 5.0 -0.757 -0.469\n\n";

    /** Starts the app as a file manager does (a content URI with a display name) and gives it focus. */
    static ActivityController<MainActivity> launch(String name, String contents, boolean help) {
        // commit rather than apply, so the value is already stored when the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("displayHelp", help).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (name != null) {
            // The provider is registered under the authority used in the URI below, and the file
            // name is the URI's last segment; that name appears in the import error toast, as in
            // "Cannot import broken.mol".
            Robolectric.setupContentProvider(StartApp.Files.class, "start.files");
            Uri uri = Uri.parse("content://start.files/" + name);
            // Makes the content resolver hand back the given text's bytes when the app opens this
            // URI.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(contents.getBytes()));
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        // Drains the looper so the file load started during setup has finished before the caller
        // inspects the model.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static MainActivity open(String name, String contents) {
        return launch(name, contents, false).get();
    }

    @Test
    public void eachFormatLoadsCentredAndABrokenFileShowsTheError() {
        // Each pair is a file name and its contents; the extension tells which format the file is
        // in.
        String[][] files = {{"water.xyz", XYZ}, {"water.mol", MOL}, {"water.pdb", PDB}, {"water.inp", GAUSSIAN}};
        for (String[] file : files) {
            MasterViewController mvc = open(file[0], file[1]).getMasterViewController();
            Molecule molecule = mvc.getMolView().getModel().getMolecule();
            assertEquals(file[0], 3, molecule.getAtoms().size());
            assertEquals(file[0], "O", molecule.getAtoms().get(0).atomProperties.symbol);
            Coordinates origin = mvc.getMolView().getPerspective().getOrigin();
            assertEquals(file[0], 5.0, origin.x, 1e-9);
            // The origin is the atoms' mean position: z = (0.117 - 0.469 - 0.469) / 3 ≈ -0.2023,
            // and x = 5.0 because all atoms share it.
            assertEquals(file[0], (0.117 - 2 * 0.469) / 3, origin.z, 1e-9);
            // No toast means each of the four files loaded without an error.
            assertNull(ShadowToast.getTextOfLatestToast());
        }
        // This MOL text has no usable counts line, so the import fails, the toast names the file,
        // and the molecule stays empty.
        MasterViewController mvc = open("broken.mol", "water\n\n\nthree atoms\n").getMasterViewController();
        assertEquals("Cannot import broken.mol", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mvc.getMolView().getModel().getMolecule().getAtoms().size());
    }

    @Test
    public void recreationKeepsModelModeViewAndOneHelpPromptAndBackAutosaves() {
        // The help prompt is switched on so a prompt fragment exists before recreation.
        ActivityController<MainActivity> controller = launch("water.xyz", XYZ, true);
        controller.get().findViewById(R.id.adjust_button).performClick();
        // A copy of the viewing position is taken before recreation; after it, the restored
        // position must be within 1e-9 of this one.
        Coordinates observer = new Coordinates(controller.get().getMasterViewController().getMolView().getPerspective().VRP);

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        MasterViewController mvc = activity.getMasterViewController();
        assertEquals(MasterViewController.Mode.ADJUST, mvc.getMode());
        assertEquals(3, mvc.getMolView().getModel().getMolecule().getAtoms().size());
        assertEquals(0, observer.distanceFrom(mvc.getMolView().getPerspective().VRP), 1e-9);
        // Counting PromptHelpDialog fragments checks that restoring the activity does not add a
        // second prompt on top of the restored one.
        int prompts = 0;
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof PromptHelpDialog)
                prompts++;
        assertEquals(1, prompts);

        // Back writes the current molecule to saves/autosave.dat and announces it with a toast.
        activity.onBackPressed();
        assertTrue(new File(activity.getFilesDir(), "saves/autosave.dat").exists());
        assertEquals("Saved to autosave", ShadowToast.getTextOfLatestToast());
        // A fresh activity with no file lists the autosave, shown without its .dat ending, as the
        // first child of the Open list.
        activity = open(null, null);
        activity.findViewById(R.id.settings_button).performClick();
        ExpandableListView saves = (ExpandableListView) activity.findViewById(R.id.drawer_open);
        assertEquals("autosave", saves.getExpandableListAdapter().getChild(0, 0));
    }
}

/*
 * Robolectric tests that drive the main activity's side drawer on a three-atom water molecule
 * loaded through FilesTest.open. They cover save, save-as with its overwrite prompt, opening and
 * discarding a saved file, exporting in each format through a share intent, saving a picture after
 * a storage permission request, and the settings and help entries. The helpers open the drawer
 * with the settings button, click an entry or a list row, and read or answer the latest dialog.
 * Each helper drains the main looper afterwards, so that posted work, dialogs and toasts exist
 * before the assertions look for them.
 */
package net.brivomex.android.moledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.activity.SettingsActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.view.MolViewGL;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.translator.GaussianFormat;
import net.brivomex.applet.translator.MOLFormat;
import net.brivomex.applet.translator.PDBFormat;
import net.brivomex.applet.translator.Translator;
import net.brivomex.applet.translator.XYZFormat;
import net.brivomex.mobile.awt.Color;
import net.brivomex.mobile.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer, opened by the Menu button, on a water molecule opened from a file. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Runs every task queued on the main looper, so that work posted by a click (dialogs, toasts,
     * file writes) has happened before the caller checks its effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the drawer first and only then clicks the entry, matching how a user reaches drawer
     * actions; the looper is drained last so the entry's dialog or started activity is in place on
     * return.
     */
    private static void tap(MainActivity activity, int id) {
        activity.findViewById(R.id.settings_button).performClick();
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps a row of one of the drawer's lists (Open or Export) and returns that row. */
    private static View choose(MainActivity activity, int list, int child) {
        activity.findViewById(R.id.settings_button).performClick();
        ExpandableListView view = (ExpandableListView) activity.findViewById(list);
        view.expandGroup(0);
        // The row is built by the adapter rather than taken from the screen, and the same view is
        // returned so a caller can dispatch further touches to it.
        View row = view.getExpandableListAdapter().getChildView(0, child, false, null, view);
        // The flat position is 1 + child because the expanded group's header takes position 0, so
        // child 2 is clicked at flat position 3, with the child index as its id.
        view.performItemClick(row, 1 + child, child);
        idle();
        return row;
    }

    private static String message() {
        // Reads the text of the standard message view of the most recently shown dialog, so it
        // must be called right after the step that showed the dialog in question.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types the text (if any) into the latest dialog's field and presses its positive button. */
    private static void answer(String text) {
        // Only the latest dialog is answered; a dialog shown earlier and still open is left alone.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null text is for confirmation dialogs without a field; otherwise the field must be the
        // first child of the dialog's custom container.
        if (text != null)
            ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(text);
        ((Button) dialog.findViewById(android.R.id.button1)).performClick();
        idle();
    }

    @Test
    public void saveSaveAsOpenAndDeleteASavedFile() throws Exception {
        // Loads water.xyz with its three atoms through the launching intent.
        MainActivity activity = FilesTest.open("water.xyz", FilesTest.XYZ);
        MasterViewController mvc = activity.getMasterViewController();
        // The name typed at the prompt becomes the file name in the saves folder, so "water" ends
        // up as water.dat.
        File saved = new File(activity.getFilesDir(), "saves/water.dat");
        tap(activity, R.id.drawer_save);
        // The first Save has no name yet, so it asks for one, and the typed name also becomes the
        // model's molecule name.
        assertEquals("Enter molecule name:", message());
        answer("water");
        assertTrue(saved.exists());
        assertEquals("water", mvc.getMolView().getModel().getMoleculeName());

        // Once the molecule has a name, Save writes again without a dialog, so deleting the file
        // and saving must bring it back.
        saved.delete();
        tap(activity, R.id.drawer_save);
        assertTrue(saved.exists());

        // Truncating the file to zero bytes lets the test tell whether the overwrite happened: the
        // length stays 0 until the confirmation is accepted.
        new FileWriter(saved).close();
        tap(activity, R.id.drawer_saveas);
        answer("water");
        assertEquals("Molecule already exists. Overwrite?", message());
        assertEquals(0, saved.length());
        answer(null);
        assertTrue(saved.length() > 0);

        // Resetting the view empties its model, so three atoms after opening row 0 must come from
        // the saved file.
        mvc.getMolView().reset();
        View row = choose(activity, R.id.drawer_open, 0);
        assertEquals(3, mvc.getMolView().getModel().getMolecule().getAtoms().size());

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at the row's far right edge (x = width - 1, y = 1) is expected to bring up
        // the discard prompt rather than open the file.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, row.getWidth() - 1, 1, 0));
        assertEquals("Discard file?", message());
        answer(null);
        assertFalse(saved.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportSendsWhatEachFormatWrote() throws Exception {
        MainActivity activity = FilesTest.open("water.xyz", FilesTest.XYZ);
        // The order must match the Export list's rows, since row i is checked by reading its
        // output back with formats[i].
        Translator[] formats = {new XYZFormat(), new MOLFormat(), new PDBFormat(), new GaussianFormat()};
        for (int i = 0; i < formats.length; i++) {
            choose(activity, R.id.drawer_export, i);
            // The started activity is a chooser, and the actual send intent is carried in its
            // EXTRA_INTENT extra.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Model model = new Model();
            // Parsing the sent text with the same format means a format passes only if its writer
            // produces something its own reader loads as three atoms.
            formats[i].load(new StringReader(send.getStringExtra(Intent.EXTRA_TEXT)), model);
            assertEquals(formats[i].getClass().getSimpleName(), 3, model.getMolecule().getAtoms().size());
        }
    }

    @Test
    public void saveImageAsksForStorageThenStoresThePicture() {
        MainActivity activity = FilesTest.open("water.xyz", FilesTest.XYZ);
        // The picture comes from the next frame drawn, so the renderer callbacks are driven by
        // hand below on the view's current size.
        tap(activity, R.id.drawer_saveimage);
        // the frame the GL thread would draw next (blank here)
        MolViewGL gl = activity.getMasterViewController().getMolView().getMolView();
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, gl.getWidth(), gl.getHeight());
        gl.onDrawFrame(null);
        // Before permission is granted, the app asks for WRITE_EXTERNAL_STORAGE and shows no toast
        // yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant by hand with the activity's own request code, as the system would
        // after the user accepts.
        activity.onRequestPermissionsResult(MainActivity.STORAGE_PERMISSION_CODE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        // The picture is stored as a MediaStore insert whose display name ends in .png.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"));
    }

    @Test
    public void settingsAreReadBackOnResumeAndHelpShowsQuickHelp() {
        // No file and no help prompt; the controller is kept so the activity can be paused and
        // resumed later.
        ActivityController<MainActivity> controller = FilesTest.launch(null, null, false);
        MainActivity activity = controller.get();
        tap(activity, R.id.drawer_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The settings screen is built from the very intent the drawer started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditTextPreference) settings.findPreference("atomSize")).setText("50");
        ((ListPreference) settings.findPreference("backgroundColor")).setValue("white");
        // Pausing and resuming makes MainActivity read the preferences again; the asserts show
        // atomSize "50" read back as 0.5 and "white" as Color.WHITE.
        controller.pause().resume();
        assertEquals(0.5, Preferences.getInstance().atomSize, 1e-6);
        assertEquals(Color.WHITE, Preferences.getInstance().backgroundColor);

        // Help loads the bundled quick_help.html into the bridge's web view and adds the fragment
        // tagged "WebView".
        tap(activity, R.id.drawer_help);
        assertEquals("file:///android_asset/quick_help.html",
                shadowOf(activity.getMasterViewController().getWebViewController().getBrivoMexWebView()).getLastLoadedUrl());
        assertTrue(activity.getFragmentManager().findFragmentByTag("WebView").isAdded());
    }
}

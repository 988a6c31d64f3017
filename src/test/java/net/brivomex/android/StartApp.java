/*
 * Launches the main activity under Robolectric and reports what it shows. When a file path is
 * given as a system property, the nested provider answers only the display-name query for a
 * content URI, while the file's bytes come from an input stream registered on the shadowed content
 * resolver for that same URI, so both must use the same authority and name. After the activity
 * resumes and gets focus, the mode, status line, atom count and latest toast are printed, and the
 * main window and each dialog still showing are saved as PNG images.
 */
package net.brivomex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here:
 * mvn -q -B test -Dtest=StartApp [-Dstart.file=path/to/molecule.xyz]
 * MainActivity is built (with the file as the intent's data, a content URI as a file manager gives),
 * brought to resume and focus; what the screen says is printed and the window saved as PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Used both to register the provider and to build the URI, so the app's name lookup and its
     * stream lookup meet at the same address.
     */
    private static final String AUTHORITY = "start.files";

    @Test
    public void start() throws IOException {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String file = System.getProperty("start.file");
        // Without the property the activity starts from a plain ACTION_MAIN intent with no data.
        if (file != null) {
            Robolectric.setupContentProvider(Files.class, AUTHORITY);
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + new File(file).getName());
            // The resolver hands back this registered stream when the app opens the URI, so the
            // provider itself never reads the file.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // setup() runs the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Focus is delivered separately, as the last event a real launch gets after resume.
        controller.windowFocusChanged(true);
        // Runs the work posted to the main looper during startup, so the printed state includes
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity activity = controller.get();
        MasterViewController mvc = activity.getMasterViewController();
        System.out.println("Mode: " + mvc.getMode());
        System.out.println("Status: " + mvc.getInfoView().getText());
        System.out.println("Atoms: " + mvc.getMolView().getModel().getMolecule().getAtoms().size());
        // Null when no toast has been shown, so the line is only printed when there is one.
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // Output goes to the buildDir property or "target" relative to the working directory; the
        // directory must already exist or FileOutputStream throws.
        File out = new File(System.getProperty("buildDir", "target"));
        save(activity.getWindow().getDecorView(), new File(out, "start.png"));
        // Counts only dialogs still showing, so files are numbered start-dialog1.png,
        // start-dialog2.png and so on without gaps.
        int n = 0;
        // The shown-dialogs list also keeps dialogs already dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            View decor = dialog.getWindow().getDecorView();
            System.out.println("Dialog: " + String.join(" | ", texts(decor, new ArrayList<String>())));
            save(decor, new File(out, "start-dialog" + ++n + ".png"));
        }
    }

    /**
     * Walks the view tree depth first and appends every non-empty text; a view that is not VISIBLE
     * cuts off its whole subtree. It fills and returns the list it is given.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE)
            return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static void save(View view, File file) throws IOException {
        // The bitmap takes the view's current laid-out size; a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + file.getPath());
    }

    /**
     * Gives the name of content://start.files/<name>, as a file manager does; the contents are
     * registered with the content resolver.
     */
    public static class Files extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so the resolver can query it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the projection, selection and sort order: every query gets one row with a
            // single DISPLAY_NAME column.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider only serves names: insert, delete and update change nothing and report null
         * or zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

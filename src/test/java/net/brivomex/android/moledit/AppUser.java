/*
 * Drives one MainActivity built under Robolectric as a scripted user for the moledit tests.
 * Touches are sent straight to the molecule view as MotionEvents, toolbar buttons are clicked by
 * id, and dialogs and popups are reached through Robolectric's shadows. Each action idles the main
 * looper before returning, so posted work has run before the caller asserts. Because AsyncTask
 * work is held back, a test chooses when background results land, and it can act on dialogs while
 * that work is pending.
 */
package net.brivomex.android.moledit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.view.MolView;
import net.brivomex.android.moledit.view.MolViewGL;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Drives MainActivity as a user does. The host gives the GL view its surface (created, sized) and
 * renders a frame when asked; background tasks wait in a queue until finishTasks().
 */
class AppUser {
    final MainActivity activity;
    final MasterViewController mvc;
    final MolView molView;
    /**
     * Filled by the overridden AsyncTask executor and drained first-in first-out.
     */
    final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    AppUser() {
        // Committed before the activity is built, so it reads false when created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("displayHelp", false).commit();
        // Every AsyncTask submitted from now on is added to the queue instead of running.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mvc = activity.getMasterViewController();
        molView = mvc.getMolView();
        MolViewGL gl = molView.getMolView();
        // There is no real GL surface, so the creation and sizing callbacks are called directly
        // with the view's own size; the projected atom positions read by x() and y() depend on
        // this happening before any touch.
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, gl.getWidth(), gl.getHeight());
        idle();
    }

    static void idle() {
        // Runs every task currently due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Molecule molecule() {
        return molView.getModel().getMolecule();
    }

    Atom atom(int i) {
        // Index follows the molecule's atom list; an index past the end throws.
        return molecule().getAtoms().get(i);
    }

    String status() {
        return mvc.getInfoView().getText().toString();
    }

    void frame() {
        // Draws one frame; tests call it after answering the New dialog before checking the
        // molecule.
        molView.getMolView().onDrawFrame(null);
    }

    void finishTasks() {
        // Checks for emptiness on each pass, so tasks queued by a running task also run.
        while (!tasks.isEmpty())
            tasks.poll().run();
        // Idles afterwards so results the tasks posted back to the main thread are delivered.
        idle();
    }

    /**
     * Polls up to 500 times with a 10 ms sleep and a looper idle each round, about five seconds in
     * all, and returns false rather than throwing so callers assert on it.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(10);
            idle();
        }
        return false;
    }

    void click(int id) {
        // Looks the id up in the master controller's toolbar; mode buttons live on the bottom
        // toolbar and use mode() instead.
        mvc.getToolBar().findViewById(id).performClick();
        idle();
    }

    void mode(int id) {
        activity.findViewById(R.id.bottom_toolbar).findViewById(id).performClick();
        idle();
    }

    static void menu(int id) {
        // Acts on the most recently shown popup menu, so it must follow the click that opened it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static Dialog dialog() {
        // The latest dialog created, which can already be dismissed, or null if none was shown.
        return ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        Dialog dialog = dialog();
        // Framework and support-library AlertDialogs are separate classes; a dialog that is
        // neither makes the support cast throw.
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(button).performClick();
        else
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    static void enter(String text, int button) {
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText(text);
        press(button);
    }

    /**
     * Pre-order depth-first search that returns the first match, the view itself included, or null
     * if none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    void touch(int action, float x, float y, long downTime) {
        // All events of one gesture share downTime while eventTime is now; metaState is 0.
        molView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    void tap(float x, float y) {
        // Down and up carry the same time, a tap with no duration.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        touch(MotionEvent.ACTION_UP, x, y, down);
        idle();
    }

    void drag(float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x1, y1, down);
        // One intermediate move at the midpoint, e.g. (60, 80) to (120, 120) passes through (90,
        // 100).
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, down);
        touch(MotionEvent.ACTION_MOVE, x2, y2, down);
        touch(MotionEvent.ACTION_UP, x2, y2, down);
        idle();
    }

    void longPress(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        // Advances the main-looper clock by one second between down and up, so delayed long-press
        // work fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, x, y, down);
        idle();
    }

    float x(int atom) {
        // Screen position from the atom's last projection, narrowed to float for touch
        // coordinates.
        return (float) atom(atom).vert_projected.x;
    }

    float y(int atom) {
        return (float) atom(atom).vert_projected.y;
    }

    int width() {
        return molView.getWidth();
    }

    int height() {
        return molView.getHeight();
    }
}

/*
 * Popup menu of molecule cleanup operations. Each choice first archives the model in the undo
 * buffer. It then either runs the operation on the UI thread and refreshes the view at once, or
 * hands it to a progress dialog subclass that works in doInBackground and refreshes in
 * onPostExecute. Cancelling a background cleanup calls undo, which relies on that archived
 * snapshot. The comprehensive mechanics option also caches vibration results and reports strain
 * energy in the status bar.
 */
package net.brivomex.android.moledit.popup;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.fragments.AsyncTaskProgressDialog;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.mechanics.main.Mechanics;

public class CleanupPopup extends AbstractPopup
{
    private double energy;

    public CleanupPopup(Context context, View anchor)
    {
        super(context, anchor);
    }

    @Override
    protected void initView(final Context context)
    {
        super.initView(context);

        setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch(item.getItemId())
                {
                    case R.id.geometry :
                        // Geometry cleanup runs in the background, and returning here skips the
                        // immediate refresh below because onPostExecute performs it when the work
                        // ends.
                        mvc.getMolView().getUndoBuffer().archiveModelForUndo();
                        runCleanup(new CleanupTaskProgressDialog(context)
                        {
                            @Override
                            protected void doInBackground()
                            {
                                mvc.getMolViewController().cleanupGeometry();
                            }
                        });
                        return true;
                    case R.id.hybridization :
                        mvc.getMolView().getUndoBuffer().archiveModelForUndo();
                        // Hybridization and hydrogen cleanup run synchronously, so they break out
                        // of the switch to the shared refresh after it.
                        mvc.getMolViewController().cleanupHybridization();
                        break;
                    case R.id.add_hydrogents :
                        mvc.getMolView().getUndoBuffer().archiveModelForUndo();
                        mvc.getMolViewController().cleanupAddH();
                        break;
                    case R.id.comprehensive_mechanics :
                        mvc.getMolView().getUndoBuffer().archiveModelForUndo();
                        runCleanup(new CleanupTaskProgressDialog(context)
                        {
                            @Override
                            protected void doInBackground()
                            {
                                // Set in the background so onPostExecute adds the energy line;
                                // energy below resolves to the dialog's inherited field, not the
                                // popup's own, which is why onPostExecute can read it.
                                setEnergyInStatusBar = true;
                                Mechanics.MechanicsResults results =
                                        mvc.getMolViewController().cleanupComprehensiveMechanics(true);
                                // Stores the mechanics results against the current model, where
                                // VibrationSelectPopup later reads them through
                                // getCacheVibrations.
                                mvc.getCalculateViewController().setCachedVibrations(mvc.getMolView().getModel(), results);
                                energy = results.energy;
                            }
                        });
                        return true;
                    case R.id.comprehensive_idealized :
                        mvc.getMolView().getUndoBuffer().archiveModelForUndo();
                        runCleanup(new CleanupTaskProgressDialog(context)
                        {
                            @Override
                            protected void doInBackground()
                            {
                                mvc.getMolViewController().cleanupComprehensive();
                            }
                        });
                        return true;
                    default :
                        return false;
                }
                // Refresh order is find, then rebuild, then draw, the same order used after
                // background cleanups.
                mvc.getMolViewController().find();
                mvc.getMolView().rebuildView();
                mvc.getMolView().drawView();
                return true;
            }
        });

        inflate(R.menu.cleanup);
    }

    private void runCleanup(CleanupPopup.CleanupTaskProgressDialog runner)
    {
        // Only configures and shows the dialog; the work and the follow-up come from the runner's
        // overridden hooks.
        runner.setMessage("Optimizing...");
        runner.setIndeterminate(true);
        runner.show();
    }

    /**
     * Progress dialog base for background cleanups; doInBackground writes its two fields and
     * onPostExecute reads them. Both start off, so only runs that set the flag report energy.
     */
    private abstract class CleanupTaskProgressDialog extends AsyncTaskProgressDialog
    {
        protected double energy = 0;
        protected boolean setEnergyInStatusBar = false;

        public CleanupTaskProgressDialog(Context context)
        {
            super(context);
        }

        @Override
        protected void onPostExecute()
        {
            super.onPostExecute();
            if (setEnergyInStatusBar)
                mvc.getInfoView().setStatusText(
                        "Total strain energy: " + FormatUtil.formatDecimal(energy, 3) + " kcal/mol");
            mvc.getMolViewController().find();
            mvc.getMolView().rebuildView();
            mvc.getMolView().drawView();
        }

        @Override
        protected void onCancelled()
        {
            // Undo restores the snapshot archived before the task started, and the view is then
            // rebuilt and redrawn from it.
            mvc.getMolViewController().undo();
            mvc.getMolView().rebuildView();
            mvc.getMolView().drawView();
        }
    }
}

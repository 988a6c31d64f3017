/*
 * Stacks an OpenGL surface (MolViewGL) and a transparent 2d overlay in one FrameLayout, and
 * forwards the controller's model, perspective, undo and redraw requests to them. The GL child
 * owns the model and perspective, so getModel, setModel and the perspective accessors all act on
 * its state. Redrawing goes through drawView: it transforms the model by the current perspective,
 * asks for a GL frame and invalidates the overlay. rebuildView and reset only set flags that the
 * GL view reads on its next frame, so a render request must follow them. The context must be a
 * MainActivity, because the undo callbacks and reset cast to it.
 */
package net.brivomex.android.moledit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.listener.AbstractListener;
import net.brivomex.android.moledit.listener.BuildModeListener;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.mobile.awt.Color;
import net.brivomex.mobile.gl.GLPerspective;
import net.brivomex.mobile.moledit.controller.MolViewController;
import net.brivomex.mobile.moledit.misc.UndoBuffer;
import net.brivomex.mobile.moledit.view.OverlayViewHelper;
import net.brivomex.mobile.preferences.Preferences;

public class MolView extends FrameLayout implements MolViewController.MolViewInterface {
    private MolViewGL molView;
    private MolOverlayView overlayView;
    /**
     * Element symbol handed to the build tools. It starts as "C", and reset restores that value.
     */
    private String defaultAtom = "C";
    private AbstractListener listener;
    private UndoBuffer undoBuffer;

    public MolView(Context context) {
        super(context);
        initView(context);
    }

    public MolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(final Context context) {

        // The resize callback posts to the UI thread through runOnUiThread, then flags a rebuild
        // and redraws, so the model is repainted at the new surface size.
        molView = new MolViewGL(context) {
            @Override
            public void onSurfaceChanged(GL10 gl, final int width, final int height) {
                super.onSurfaceChanged(gl, width, height);
                // The cast throws ClassCastException unless the view was created with an Activity
                // context.
                Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MolView.this.rebuildView();
                        MolView.this.drawView();
                    }
                });
            }
        };
        addView(molView);

        overlayView = new MolOverlayView(context);
        addView(overlayView);

        // The undo buffer must exist before the listener is installed, since touch handling can
        // reach it through getUndoBuffer.
        undoBuffer = getNewUndoBuffer();

        setListener(new BuildModeListener(context));
    }

    private UndoBuffer getNewUndoBuffer() {
        // Each archive or restore also refreshes the undo/redo buttons, going through
        // MainActivity's controller chain.
        return new UndoBuffer(this) {
            @Override
            public void archiveModelForUndo() {
                super.archiveModelForUndo();
                ((MainActivity) MolView.this.getContext()).getMasterViewController().getMolViewController().updateUndoRedoButtons();
            }

            @Override
            public void setModel(ByteBuffer buffer) {
                super.setModel(buffer);
                ((MainActivity) MolView.this.getContext()).getMasterViewController().getMolViewController().updateUndoRedoButtons();
            }
        };
    }

    /**
     * Both listeners go on the GL child, so touch and hover events on the 3d surface reach the
     * active mode's listener.
     */
    public void setListener(AbstractListener listener) {
        molView.setOnTouchListener(listener);
        molView.setOnGenericMotionListener(listener);
        this.listener = listener;
    }

    public AbstractListener getListener() {
        return listener;
    }

    public void onPause() {
        molView.onPause();
    }

    public void onResume() {
        // The rebuild flag is set before the GL view resumes, so the first frame after resuming
        // repaints the model into the 3d buffer.
        molView.setRebuildModelNeeded(true);
        molView.onResume();
    }

    /*
    * Access to MolView
     */
    public MolViewGL getMolView() {
        return molView;
    }

    @Override
    public Model getModel() {
        return molView.getModel();
    }

    @Override
    public void setPerspective(GLPerspective perspective) {
        molView.setPerspective(perspective);
    }

    @Override
    public GLPerspective getPerspective() {
        return molView.getPerspective();
    }

    @Override
    public void setDefaultAtom(String symbol) {
        defaultAtom = symbol;
    }

    @Override
    public String getDefaultAtom() {
        return defaultAtom;
    }

    /**
     * This view keeps no fragment: the getter always returns null and the setter discards its
     * argument.
     */
    @Override
    public Molecule getDefaultFragment() {
        return null;
    }

    @Override
    public void setDefaultFragment(Molecule fragment) {
    }

    @Override
    public UndoBuffer getUndoBuffer() {
        return undoBuffer;
    }

    @Override
    public OverlayViewHelper.OverlayViewInterface getOverlayView() {
        return overlayView;
    }

    /*
    * CALLBACKS for MOLVIEW/OVERLAY
     */

    @Override
    public void drawView() {
        // The model is transformed before the render request, so the frame uses positions for the
        // current perspective.
        molView.transform();
        molView.requestRender();

        overlayView.invalidate();
    }


    @Override
    public void rebuildView() {
        // Only raises a flag; nothing is repainted until a frame is drawn.
        molView.setRebuildModelNeeded(true);
    }

    @Override
    public void setModel(Model model) {
        molView.setModel(model);
    }

    @Override
    public void reset() {
        // Replacing the buffer drops all undo and redo history.
        undoBuffer = getNewUndoBuffer();

        // The model and perspective are replaced inside the GL view's next frame, before that
        // frame's rebuild check. Because of that order, the rebuildView and drawView below paint
        // the fresh empty model.
        molView.requestReset();
        setDefaultAtom("C");
        rebuildView();
        drawView();

        ((MainActivity) getContext()).getMasterViewController().getMolViewController().updateUndoRedoButtons();
        ((MainActivity) getContext()).getMasterViewController().getInfoView().enterBuildMode(getDefaultAtom());
    }

    /*
    * INTERNAL
     */
    private class MolOverlayView extends OverlayView {
        public MolOverlayView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // White text on a black background, black text otherwise (ARGB ints)
            int textColor = (Preferences.getInstance().backgroundColor == Color.BLACK) ? 0xFFFFFFFF : 0xFF000000;

            // The molecule name is drawn at (10, 10), and the labels are painted after it so they
            // sit on top.
            g2d.drawStringAtPoint(molView.getModel().getMoleculeName(), 10, 10, false, true, textColor);
            molView.getModel().paintLabels(g2d);
        }
    }

}

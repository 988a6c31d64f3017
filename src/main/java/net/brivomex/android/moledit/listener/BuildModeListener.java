/*
 * Handles touches in build mode. A short tap goes to the helper as a click, and a drag that starts
 * on an atom goes as a drag from its start point to its end point. Any other drag turns or pans
 * the view through the base class. A touch that starts while the popup is open only closes it.
 */
package net.brivomex.android.moledit.listener;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.mobile.moledit.listener.BuildModeHelper;

public class BuildModeListener extends AbstractListener {
    private boolean touchStartOnAtom;

    private PointF dragStart = new PointF();
    private boolean touchDismissedPopup = false;

    private BuildModeHelper helper;

    public BuildModeListener(Context context) {
        super(context);
        changeHybridization = true;
        helper = new BuildModeHelper(molView);
    }

    public boolean onTouch(View view, MotionEvent event) {
        updatePointsPre(event);
        if (event.getPointerCount() >= 2) {
            // A second finger turns the gesture into view movement, even if it started on an atom.
            touchStartOnAtom = false;
        }
        if(touchStart){
            dragStart.set(cur);
            // Decides once, at touch start, whether this gesture edits from an atom or moves the
            // view.
            touchStartOnAtom = molView.getModel().getMolecule().getObjectNearest(cur.x, cur.y, molView.getPerspective()) instanceof Atom;
            touchDismissedPopup = popup.isShowing();
            popup.dismiss();
        }else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap allows under 10 px on each axis, and simpleTouch also rules out long presses
            // and moves beyond 20 px during the touch.
            if (Math.max(Math.abs(dragStart.x - cur.x), Math.abs(dragStart.y - cur.y)) < 10) { // Single Click
                if (!touchDismissedPopup && simpleTouch)
                    handleClick();
                touchDismissedPopup = false;
                return true;
            }else if (touchStartOnAtom){
                helper.handleDrag((int) dragStart.x, (int) dragStart.y, (int) cur.x, (int) cur.y);
                // The lift also goes to the base class, which re-arms smoothing and redraws.
                return super.onTouch(view, event);
            }
        }else if (!touchStartOnAtom) {// only move the view when the touch did not start on an atom
            return super.onTouch(view, event);
        }
        updatePointsPost(event);
        return true;
    }

    private void handleClick(){
        // A long press during this touch may have opened the popup, and then the click is dropped.
        if(popup.isShowing())return;

        helper.handleClick((int) cur.x, (int) cur.y);

    }
}

/*
 * Handles touches in adjust mode. Taps and double taps go to the helper, while single-finger drags
 * either draw a selection rectangle or turn the view, depending on selectionBoxEnabled. Two-finger
 * gestures go straight to the base class. A touch that begins while the popup is open only closes
 * it, and the top toolbar is refreshed after every lift.
 */
package net.brivomex.android.moledit.listener;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import net.brivomex.android.moledit.view.InfoView;
import net.brivomex.android.moledit.view.toolbar.AdjustToolbar;
import net.brivomex.mobile.moledit.listener.AdjustModeHelper;

public class AdjustModeListener extends AbstractListener {

    protected static float selectionRectWidth = 3.0f;
    protected static int selectionRectColor = Color.RED;

    private AdjustModeHelper helper;

    /**
     * Hides the base threshold; it is the distance in pixels from the down point that turns a
     * touch into a drag.
     */
    private final static float dragThresh = 20.f;
    /**
     * Milliseconds between two lifts that count as a double tap.
     */
    private final static float doubleTapTimeThresh = 300;

    private boolean selectionBoxEnabled = false;

    private boolean mouseDrag = false;
    private boolean popupWasShowing = false;
    private PointF drag = new PointF();
    /**
     * Time of the previous ACTION_UP, set after every lift, drags included.
     */
    private long lastTapTime = 0;

    protected String mode = "Adjust";

    private InfoView infoView;
    private AdjustToolbar topToolbar;

    public AdjustModeListener(Context context, InfoView infoView, AdjustToolbar topToolbar) {
        super(context);
        this.infoView = infoView;
        this.topToolbar = topToolbar;
        changeHybridization = true;
        // The helper gets molView's value at this moment, so the static view must be set before
        // this listener is built.
        helper = new AdjustModeHelper(molView, infoView);
    }

    public boolean toggleSelectionBoxEnabled() {
        // XOR with true flips the flag and returns the new value.
        return selectionBoxEnabled ^= true;
    }

    public boolean isSelectionBoxEnabled() {
        return selectionBoxEnabled;
    }

    public boolean onTouch(View view, MotionEvent event) {
        updatePointsPre(event);
        if (event.getPointerCount() >= 2) {
            return super.onTouch(view, event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mouseDrag = false;
                prev.x = cur.x;
                prev.y = cur.y;

                drag.x = prev.x;
                drag.y = prev.y;

                // Records whether this touch closed an open popup, so that the lift does not also
                // count as a tap.
                popupWasShowing = popup.isShowing();
                popup.dismiss();
                break;
            case MotionEvent.ACTION_MOVE:
                boolean dragging = Math.hypot(drag.x - cur.x, drag.y - cur.y) > dragThresh;
                if (selectionBoxEnabled) {
                    if (dragging) {
                        // Reports the rectangle from the down point to the finger on each move;
                        // returning early skips the base rotation.
                        helper.handleSelectionDrag((int) drag.x, (int) drag.y, (int) cur.x, (int) cur.y);
                        prev.x = cur.x;
                        prev.y = cur.y;
                        mouseDrag = true;
                    }
                    return true;
                } else {
                    if (dragging) {
                        mouseDrag = true;
                    }
                    super.onTouch(view, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mouseDrag) {
                    if (selectionBoxEnabled) {
                        helper.handleSelectionDragRelease((int) drag.x, (int) drag.y, (int) cur.x, (int) cur.y);
                    }
                } else {
                    // A double tap is when the finger stayed within 20 px and the previous lift
                    // was under 300 ms ago, for example lifts at 1000 and 1250 ms.
                    if (Math.hypot(drag.x - cur.x, drag.y - cur.y) < dragThresh && System.currentTimeMillis() - lastTapTime < doubleTapTimeThresh) {
                        helper.handleDoubleClick((int) cur.x, (int) cur.y);
                    } else if (!popupWasShowing && !popup.isShowing()) {
                        helper.handleMouseUp((int) cur.x, (int) cur.y);
                    }
                }
                topToolbar.updateButtons();
                lastTapTime = System.currentTimeMillis();
                break;
        }
        return true;
    }

}

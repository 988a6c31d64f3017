/*
 * Turns touch, pinch, long-press and mouse-scroll input into camera moves on the shared molecule
 * view, and serves as the base for the mode listeners. updatePointsPre feeds both gesture
 * detectors and computes the current points and their deltas from the previous event. onTouch
 * applies rotation or pan from those deltas and redraws, then updatePointsPost makes the current
 * points the previous ones. Subclasses call updatePointsPre themselves and may pass events on to
 * onTouch. The view and the hybridization popup are static, so all listeners share them, and each
 * new listener dismisses the old popup before replacing it.
 */
package net.brivomex.android.moledit.listener;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import net.brivomex.android.moledit.popup.HybridizationPopup;
import net.brivomex.android.moledit.view.MolView;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.SelectableScenery;

public class AbstractListener implements View.OnTouchListener, View.OnGenericMotionListener, ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Distance in pixels from the touch-down point beyond which a touch no longer counts as a
     * simple tap.
     */
    protected static final float dragThresh = 20.f;

    /**
     * Must be set before any listener handles events or before subclass helpers are built, since
     * all of them use it directly.
     */
    public static MolView molView;
    protected static HybridizationPopup popup;

    protected ScaleGestureDetector mScaleGestureDetector;
    private int mActivePointerId;
    protected GestureDetector mLongTouchDetector;
    protected PointF singleLongTouch = new PointF();

    /**
     * True from a single-finger touch start until the finger moves past dragThresh or a long press
     * fires; subclasses treat it as a plain tap.
     */
    protected boolean simpleTouch = false;
    protected boolean touchStart;

    /**
     * cur and cur2 are the first and second pointers now, prev and prev2 their positions at the
     * last event, and d and d2 the deltas between them.
     */
    protected PointF cur = new PointF(), cur2 = new PointF();
    protected PointF prev = new PointF(), prev2 = new PointF();
    protected PointF d = new PointF(), d2 = new PointF();

    /**
     * When set, the next event copies cur into prev so its delta is zero; it is re-armed on
     * ACTION_UP and ACTION_POINTER_UP so that lifting a finger causes no jump.
     */
    private boolean smooth = true;

    private boolean isCtrlPressed = false;
    protected boolean changeHybridization = false;


    public AbstractListener(Context context) {
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mLongTouchDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                simpleTouch = false;
                longTouch(new PointF(e.getX(), e.getY()));
            }
        });
        // Closes the popup of a listener built earlier before the shared field is replaced.
        dismissPopup();
        popup = new HybridizationPopup(context);
    }

    public void setCtrlPressed(Boolean ctrl){
        isCtrlPressed = ctrl;
    }

    public void updatePointsPre(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        mLongTouchDetector.onTouchEvent(event);

        cur.set(event.getX(0), event.getY(0));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mActivePointerId = event.getPointerId(0);
            touchStart = true;
        }

        // If the first pointer down is no longer at index 0 (or is gone, giving -1) and one finger
        // remains, prev is reset to cur so the switch to another finger gives zero delta instead
        // of a jump.
        if (event.findPointerIndex(mActivePointerId) != 0 && event.getPointerCount() < 2) {
            prev.set(cur);
        }

        if (event.getPointerCount() >= 2) { //Two fingers
            cur2.set(event.getX(1), event.getY(1));
        } else { //One finger
            if (touchStart) {
                singleLongTouch.set(event.getX(), event.getY());
                simpleTouch = true;
            }
        }

        // Distance from where the single touch started; for example, starting at (100,100) and now
        // at (112,116) gives 20, which is not above dragThresh, so it is still a simple touch.
        double dist = Math.sqrt(Math.pow(singleLongTouch.x - cur.x, 2) + Math.pow(singleLongTouch.y - cur.y, 2));
        if (dist > dragThresh) {
            simpleTouch = false;
        }

        if (smooth) {
            smooth = false;
            prev.set(cur);
            prev2.set(cur2);
        }

        d.set(cur.x - prev.x, cur.y - prev.y);
        d2.set(cur2.x - prev2.x, cur2.y - prev2.y);
    }

    public void updatePointsPost(MotionEvent event) {
        prev.set(cur);
        prev2.set(cur2);
        touchStart = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        updatePointsPre(event);

        Perspective p = molView.getPerspective();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    // Two-finger pan by the sum of both deltas scaled by 1/1000, with x negated;
                    // both fingers moving right by 10 px shift the observer by -0.02 on x.
                    p.translateObserver((d.x + d2.x) / -1000.0f, (d.y + d2.y) / 1000.0f, 0); //pan

                    //Rotation
                    double x = 0;
                    // The rotation angle is the change in slope angle of the line between the
                    // fingers as each finger moves, summed and scaled by rotationSpeed about the z
                    // axis.
                    x += Math.atan((cur.y + d.y - cur2.y) / (cur.x + d.x - cur2.x));
                    x -= Math.atan((cur.y - cur2.y) / (cur.x - cur2.x));
                    x += Math.atan((cur2.y + d2.y - cur.y) / (cur2.x + d2.x - cur.x));
                    x -= Math.atan((cur2.y - cur.y) / (cur2.x - cur.x));
                    float rotationSpeed = -2.0f;
                    p.rotateObserver(0, 0, 0, 0, 0, 1, (float) x * rotationSpeed);
                } else {
                    if (isCtrlPressed) {
                        // With Ctrl held, a horizontal drag moves the observer along z; d.x of 10
                        // gives -40.
                        p.translateObserver(0, 0, (float) (-4.0 * d.x));
                    } else {
                        // A vertical drag turns about x and a horizontal drag about y, at 200 px
                        // per radian; d.y of 100 turns 0.5.
                        p.rotateObserver(0, 0, 0, 1, 0, 0, (float) (d.y / 200.0));
                        p.rotateObserver(0, 0, 0, 0, 1, 0, (float) (d.x / 200.0));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                smooth = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                smooth = true;
                break;
        }
        molView.drawView();
        updatePointsPost(event);
        return true;
    }


    protected void longTouch(PointF p) {
        // Long press acts only in listeners that set changeHybridization.
        if (!changeHybridization) return;
        Rect r = new Rect();
        molView.getWindowVisibleDisplayFrame(r);

        int[] location = new int[2];
        // The popup is placed in window coordinates, so the view's position in the window is added
        // to the object's projected centroid.
        molView.getLocationInWindow(location);
        r.offset(location[0], location[1]);

        SelectableScenery s = molView.getModel().getMolecule().getObjectNearest(p.x, p.y, molView.getPerspective());
        if (s != null) {
            dismissPopup();
            popup.initView(s);
            popup.showAtLocation(molView, Gravity.TOP | Gravity.LEFT, (int) s.getProjectedCentroid().x + location[0], (int) s.getProjectedCentroid().y + location[1]);
            popup.update();
        }
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }


    public boolean onScale(ScaleGestureDetector detector) {
        Perspective p = molView.getPerspective();
        // Pinch zoom along z: a scale factor of 1.1 moves the observer by -0.4, and a factor below
        // 1 moves it the other way.
        p.translateObserver(0,0, (float) (-4.0 * (detector.getScaleFactor() - 1.0)));
        return true;
    }

    public void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onGenericMotion(View view, MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    Perspective p = molView.getPerspective();
                    // Mouse-wheel zoom: a scroll value of 1 moves the observer by -0.1 along z.
                    p.translateObserver(0.0, 0.0, 0.1f * -event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                    molView.drawView();
                    return true;
            }
        }
        // Any other generic motion goes back to the view's own handler.
        return view.onGenericMotionEvent(event);
    }
}

/*
 * Zooms by scaling the child about pivot (0, 0) and pans it with its translation, both clamped so
 * the scaled child covers the whole view. onInterceptTouchEvent takes the gesture when a second
 * finger goes down, or when a drag on a zoomed view passes the touch slop. Until then events reach
 * the child, so taps still work. onTouchEvent feeds the scale detector and pans on one-finger
 * moves.
 */
package net.brivomex.android.moledit.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child that can be pinched to zoom (up to 4x) and, while zoomed, dragged around. Taps
 * still reach the child.
 */
public class ZoomView extends FrameLayout {
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private float scale = 1f;
    private float downX, downY, lastX, lastY;

    public ZoomView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale is clamped to 1..MAX_SCALE and factor is the ratio actually applied;
                // e.g. at scale 3.5 a gesture factor of 1.5 yields 4 / 3.5 ≈ 1.14.
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                View child = getChildAt(0);
                // the point under the fingers stays put
                moveChild(child, (detector.getFocusX() - child.getTranslationX()) * (1 - factor),
                        (detector.getFocusY() - child.getTranslationY()) * (1 - factor));
                child.setScaleX(scale);
                child.setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only a zoomed view steals a drag, measured from the down point, so drags on an
                // unzoomed view reach the child.
                return scale > 1f && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // lastX and lastY update on every event, so the first pan after a pinch starts from the
        // current finger position.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1)
            moveChild(getChildAt(0), event.getX() - lastX, event.getY() - lastY);
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /**
     * Moves the child, keeping the zoomed content over the whole view.
     */
    private void moveChild(View child, float dx, float dy) {
        child.setPivotX(0);
        child.setPivotY(0);
        // Translation stays within width * (1 - scale) to 0; e.g. width 100 at scale 2 allows -100
        // to 0, and at scale 1 it is pinned at 0.
        child.setTranslationX(Math.max(getWidth() * (1 - scale), Math.min(0, child.getTranslationX() + dx)));
        child.setTranslationY(Math.max(getHeight() * (1 - scale), Math.min(0, child.getTranslationY() + dy)));
    }
}

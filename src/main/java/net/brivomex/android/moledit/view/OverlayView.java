package net.brivomex.android.moledit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import net.brivomex.android.g2d.Graphics2D;
import net.brivomex.mobile.moledit.view.OverlayViewHelper;

/**
 * Android specific implementation of {@link OverlayViewHelper}
 */
public class OverlayView extends View implements OverlayViewHelper.OverlayViewInterface {
    protected Graphics2D g2d;
    private OverlayViewHelper helper;

    public OverlayView(Context context) {
        super(context);

        setBackgroundColor(0x00000000);

        g2d = new Graphics2D();
        helper = new OverlayViewHelper(g2d);
    }

    /**
     * Clears any pending 2d drawing operations.
     */
    @Override
    public void clear() {
        helper.clear();
        this.invalidate();
    }

    /**
     * Draw a 2d rectangle.
     *
     * @param x1,y1          The upper left point of the rectangle.
     * @param x2,y2          The lower right point of the rectangle.
     * @param lineWidth      The width of the line.
     * @param color          The color of the line.
     */
    @Override
    public void drawRectangle(float x1, float y1, float x2, float y2, float lineWidth, int color) {
        // Rectifying
        float xa = (x1 <= x2) ? x1 : x2;
        float xb = (x1 > x2) ? x1 : x2;
        float ya = (y1 <= y2) ? y1 : y2;
        float yb = (y1 > y2) ? y1 : y2;
        helper.drawRectangle(xa, ya, xb, yb, lineWidth, color);
    }

    /**
     * Draw a 2d line.
     *
     * @param x1,y1          One end of the line.
     * @param x2,y2          The other end of the line.
     * @param lineWidth      The width of the line.
     * @param color          The color of the line.
     */
    @Override
    public void drawLine(float x1, float y1, float x2, float y2, float lineWidth, int color) {
        helper.drawLine(x1, y1, x2, y2, lineWidth, color);
    }


    /**
     * Draws all pending 2d operations.
     */
    @Override
    public void drawView() {
        helper.drawView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        g2d.setContext(canvas);
        drawView();
    }
}

/*
 * Abstract 2D drawing surface over a context of type T, set through setContext and held by
 * subclasses, which draw lines, rectangles and text, clear areas and report font height.
 */
package net.brivomex.mobile.g2d;

public abstract class Graphics2D<T> {

    protected T context;

    public void setContext(T context) {
        this.context = context;
    }

    public void drawStringAtPoint(String str, float x, float y) {
        // Convenience form that centres the text horizontally but not vertically, and passes
        // colour -1.
        drawStringAtPoint(str, x, y, true, false, -1);
    }

    public abstract void clearRectangle(float x, float y, float width, float height);

    public abstract void drawLine(float x1, float y1, float x2, float y2, float width, int col);

    public abstract void drawStringAtPoint(String text, float x, float y, boolean horizontalCenter, boolean verticalCenter, int col);

    public abstract void drawRectangle(float x, float y, float width, float height, float lineWidth, int col);

    public abstract float getFontHeight();
}

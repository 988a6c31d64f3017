package net.brivomex.android.moledit.view.buttons;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text, down from the size set on it, until the text fits the width
 * (and, for a view of fixed height, the height).
 */
public class AutoResizeTextView extends TextView {
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
    }

    public void resizeTextWidth() {
        fitText(getWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            fitText(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : 0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the largest size, up to the one set on the view, at which the text fits the width and,
     * when a height is given, a line fits the height.
     */
    private void fitText(int width, int height) {
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (availableWidth <= 0)
            return;
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(maxTextSize);
        float scale = Math.min(1f, availableWidth / Layout.getDesiredWidth(getText(), paint));
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (availableHeight > 0)
            scale = Math.min(scale, availableHeight / (float) paint.getFontMetricsInt(null));
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize * scale);
    }
}

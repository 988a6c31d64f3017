/*
 * Draws text, lines, outlined rectangles and cleared areas onto the inherited Canvas context,
 * using one reused Paint that each call sets up before drawing. Colours arrive as colix ints,
 * which Graphics3D turns into RGBA floats that are then scaled to 0–255 ARGB.
 */
package net.brivomex.android.g2d;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;

import net.brivomex.android.gl.g3d.Graphics3D;
import net.brivomex.android.util.AndroidUtil;

public class Graphics2D extends net.brivomex.mobile.g2d.Graphics2D<Canvas> {

	private static Typeface normalFont = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
	private static Typeface italicsFont = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
	private static PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

	private RectF temp_rect = new RectF();
	private float[] color_floats = new float[4];

	/**
	 * Paint settings persist between calls, so anything a method changes and leaves in place
	 * carries over into the next draw.
	 */
	private Paint paint = new Paint();

	private final int TEXTSIZE;

	public Graphics2D() {
		// Text is 30 px on tablets and 20 px otherwise, and every text call and font-height query
		// uses this size.
		TEXTSIZE = AndroidUtil.isTablet() ? 30 : 20;
	}

	@Override
	public float getFontHeight() {
		paint.setTextSize(TEXTSIZE);
		return paint.getFontSpacing();
	}

	@Override
	public void drawStringAtPoint(String text, float x, float y, boolean cx, boolean bold, int colix) {
		setColorFromColix(colix);
		paint.setTextSize(TEXTSIZE);

		if (bold)
			paint.setTypeface(italicsFont);
		else
			paint.setTypeface(normalFont);

		float height = paint.getFontSpacing();

		if (cx)
			paint.setTextAlign(Paint.Align.CENTER);
		else
			paint.setTextAlign(Paint.Align.LEFT);

		// drawText positions text by its baseline, so y is moved down by 40% of the line spacing
		// to sit the text roughly centred on y; with a spacing of 25 the baseline ends up 10 below
		// y.
		context.drawText(text, x, y + height * 0.4f, paint);
	}

	@Override
	public void drawLine(float x1, float y1, float x2, float y2, float w, int colix) {
		paint.setStrokeWidth(w);
		setColorFromColix(colix);
		paint.setStyle(Paint.Style.STROKE);
		context.drawLine(x1, y1, x2, y2, paint);
	}

	@Override
	public void drawRectangle(float l, float t, float r, float b, float w, int colix) {
		paint.setStrokeWidth(w);
		setColorFromColix(colix);
		paint.setStyle(Paint.Style.STROKE);
		temp_rect.set(l, t, r, b);
		context.drawRect(temp_rect, paint);
	}

	@Override
	public void clearRectangle(float l, float t, float r, float b) {
		paint.setARGB(0, 255, 255, 255);
		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(clearMode);
		temp_rect.set(l, t, r, b);
		context.drawRect(temp_rect, paint);
		// The clear transfer mode is removed again, otherwise every later draw with this Paint
		// would erase pixels instead of painting them.
		paint.setXfermode(null);
	}

	private void setColorFromColix(int c) {
		color_floats = Graphics3D.getColorAsFloatArray(c);
		// Index 3 holds alpha and indices 0–2 hold red, green and blue; each is scaled by 255 and
		// rounded, so 0.5 becomes 128.
		paint.setARGB(Math.round(255 * color_floats[3]), Math.round(255 * color_floats[0]), Math.round(255 * color_floats[1]), Math.round(255 * color_floats[2]));
	}

}

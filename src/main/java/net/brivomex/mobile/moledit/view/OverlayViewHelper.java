/*
 * Holds at most one pending overlay shape, either a rectangle or a line, together with its
 * coordinates, width and colour. drawRectangle and drawLine store the shape, each call replacing
 * the previous one, and drawView paints it on the Graphics2D given at construction. clear removes
 * the shape, and drawView does nothing while no shape is set.
 */
package net.brivomex.mobile.moledit.view;

import net.brivomex.mobile.g2d.Graphics2D;

public class OverlayViewHelper {

	private boolean drawLine = false;
	private boolean drawRect = false;
	private Graphics2D<?> g2d;

	private int color;
	private float x1, y1, x2, y2, width;

	public OverlayViewHelper(Graphics2D<?> g) {

		this.g2d = g;
	}

	public void clear() {

		drawLine = drawRect = false;
	}

	public void drawRectangle(float x1, float y1, float x2, float y2,
			float width, int color) {

		drawLine = false;
		drawRect = true;
		this.color = color;
		this.width = width;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public void drawLine(float x1, float y1, float x2, float y2, float width,
			int color) {

		drawLine = true;
		drawRect = false;
		this.color = color;
		this.width = width;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public void drawView() {

		if (!drawRect && !drawLine)
			return;
		if (drawRect)
			g2d.drawRectangle(x1, y1, x2, y2, width, color);
		else if (drawLine)
			g2d.drawLine(x1, y1, x2, y2, width, color);
	}

	/**
	 * Lists the same four operations that the helper's public methods provide.
	 */
	public interface OverlayViewInterface {

		public void clear();

		public void drawRectangle(float x1, float y1, float x2, float y2,
				float width, int color);

		public void drawLine(float x1, float y1, float x2, float y2,
				float width, int color);

		public void drawView();

	}
}

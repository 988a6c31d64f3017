/*
 * Keeps an opaque RGB colour packed into one int with alpha forced to 0xFF. It reads each channel
 * back with shifts and masks, and converts hue, saturation and brightness to such an int.
 */
package net.brivomex.mobile.awt;

/**
 * An opaque RGB colour held as one ARGB int. Code compares the shared constants by identity.
 */
public class Color {
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color WHITE = new Color(255, 255, 255);
	public static final Color LIGHT_GRAY = new Color(192, 192, 192);
	public static final Color YELLOW = new Color(255, 255, 0);
	public static final Color BLUE = new Color(0, 0, 255);
	public static final Color RED = new Color(255, 0, 0);

	private final int argb;

	public Color(int r, int g, int b) {
		// Each channel keeps only its low 8 bits, so 256 becomes 0 and -1 becomes 255.
		this(((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
	}

	public Color(int argb) {
		// The alpha byte is always set to 0xFF, so any alpha passed in is replaced: 0x00123456 is
		// stored as 0xFF123456.
		this.argb = 0xFF000000 | argb;
	}

	public int getRed() {
		return (argb >> 16) & 0xFF;
	}

	public int getGreen() {
		return (argb >> 8) & 0xFF;
	}

	public int getBlue() {
		return argb & 0xFF;
	}

	public int getRGB() {
		return argb;
	}

	@Override
	public int hashCode() {
		return argb;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Color && ((Color) o).argb == argb;
	}

	/**
	 * hue in turns, saturation and brightness from 0 to 1; returns an opaque ARGB int.
	 */
	public static int HSBtoRGB(float hue, float saturation, float brightness) {
		// Only the fractional part of hue counts, scaled to six sectors; hue 0.5 gives h = 3 and f
		// = 0, so full saturation and brightness yield (0, 255, 255).
		float h = (hue - (float) Math.floor(hue)) * 6;
		int sector = (int) h;
		float f = h - sector;
		float p = brightness * (1 - saturation);
		float q = brightness * (1 - saturation * f);
		float t = brightness * (1 - saturation * (1 - f));
		float[][] rgb = { { brightness, t, p }, { q, brightness, p }, { p, brightness, t },
				{ p, q, brightness }, { t, p, brightness }, { brightness, p, q } };
		float[] c = rgb[sector % 6];
		return new Color((int) (c[0] * 255 + 0.5f), (int) (c[1] * 255 + 0.5f),
				(int) (c[2] * 255 + 0.5f)).getRGB();
	}
}

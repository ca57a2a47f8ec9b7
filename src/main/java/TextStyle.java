/**
 * How a text is laid out: line spacing, wrap width and an anchor of three 2-bit fields
 * (bits 0-1 horizontal 0 left 1 right 2 centre; bits 2-3 block shift 4 = -height, 8 = -height/2;
 * bits 4-5 the point is 0 the baseline, 16 the line bottom, 32 the top, 48 the middle).
 */
public final class TextStyle {

	public int lineSpacing;
	public int width;
	private int anchor;

	public TextStyle(int color, int lineSpacing, int anchor, int width) {
		this.lineSpacing = lineSpacing;
		this.anchor = anchor;
		this.width = width;
	}

	public final int horizontalAlign() {
		return anchor & 3;
	}

	public final int verticalAlign() {
		// The value is not shifted, so compare it with 0, 4 or 8.
		return anchor & 12;
	}

	public final int baselineMode() {
		// The value is not shifted, so compare it with 0, 16, 32 or 48.
		return anchor & 48;
	}
}

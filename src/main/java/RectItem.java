/*
 * Draws a one-colour rectangle at its bounds offset by the caller's origin, filled by default or
 * outlined when filled is false. bounds holds x, y, width and height, and getBounds returns that
 * same array.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A filled or outlined rectangle frame in one colour.
 */
public class RectItem implements ButtonItem {

	public int[] bounds;
	public boolean filled = true;
	public int[] background = {0, 0, 0};
	public boolean showBox;
	private int renderMode;

	public RectItem() {
		this(0, 0, 0, 0);
	}

	public RectItem(int x, int y, int w, int h) {
		bounds = new int[] {x, y, w, h};
	}

	public final void setColor(int[] color) {
		background = color;
	}

	public final void setRenderMode(int mode) {
		renderMode = mode;
	}

	/**
	 * Draws nothing when background is null, yet still returns true.
	 */
	public boolean draw(Graphics g, int x, int y) {
		if (background != null) {
			g.setColor(background[0], background[1], background[2]);
			if (filled) {
				g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
			} else {
				g.drawRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
			}
		}
		return true;
	}

	public int[] getBounds() {
		return bounds;
	}
}

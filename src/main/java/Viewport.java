/*
 * Fills everything outside the rectangle given at construction with the border colour, as bands
 * above, below, left and right, then outlines it; its bounds cover the whole canvas.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Letterbox around the game and its HUD on screens larger than the game.
 */
public final class Viewport implements ButtonItem {

	private int[] rect;

	public Viewport(int x, int y, int w, int h) {
		rect = new int[] {x, y, w, h};
	}

	public boolean draw(Graphics g, int x, int y) {
		int[] c = GameMenuScreen.s_borderColor;
		g.setColor(c[0], c[1], c[2]);
		g.fillRect(0, 0, BaseCanvas.width, rect[1]);
		g.fillRect(0, rect[1] + rect[3], BaseCanvas.width, BaseCanvas.height - rect[1] - rect[3]);
		g.fillRect(0, rect[1], rect[0], rect[3]);
		g.fillRect(rect[0] + rect[2], rect[1], BaseCanvas.width - rect[0] - rect[2], rect[3]);
		// A width of w+1 from x-1 puts the outline on the pixels just around the rectangle.
		g.drawRect(rect[0] - 1, rect[1] - 1, rect[2] + 1, rect[3] + 1);
		return true;
	}

	public int[] getBounds() {
		return new int[] {0, 0, BaseCanvas.width, BaseCanvas.height};
	}
}

/*
 * Splits a string at spaces into lines that each fit a pixel width in the chosen font, caches
 * them, and draws them centred on x, stacking down from y one font height apart. Wrapping runs
 * lazily on the first draw or bounds request after construction or after the font or width
 * changes, and it also fills the bounds array.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Help text in a system font, wrapped to a width and drawn centred below its point.
 */
public final class TextBlock implements ButtonItem {

	private String text;
	private Font font = Font.getDefaultFont();
	private int[] color = {0, 0, 0};
	private int maxWidth = Integer.MAX_VALUE;
	private Vector lines;
	private int[] bounds = new int[4];

	public TextBlock(String text) {
		this.text = text;
	}

	public final void setFont(Font font) {
		this.font = font;
		// Clearing the cached lines makes the next draw or getBounds re-wrap with the new metrics.
		lines = null;
	}

	public final void setColor(int[] color) {
		this.color = color;
	}

	public final void setMaxWidth(int width) {
		maxWidth = width;
		lines = null;
	}

	/**
	 * Greedy wrap: a word joins the line unless the joined string is wider than maxWidth. A single
	 * over-wide word still gets a line of its own, because a break needs text already on the line.
	 * With "ab cd" 60 wide and maxWidth 50, the lines are "ab" and "cd".
	 */
	private void wrap() {
		lines = new Vector();
		String line = "";
		int from = 0;
		while (true) {
			int space = text.indexOf(' ', from);
			String word = space < 0 ? text.substring(from) : text.substring(from, space);
			String candidate = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(candidate) > maxWidth) {
				lines.addElement(line);
				line = word;
			} else {
				line = candidate;
			}
			if (space < 0) {
				break;
			}
			from = space + 1;
		}
		lines.addElement(line);
		int w = 0;
		for (int i = 0; i < lines.size(); i++) {
			w = Math.max(w, font.stringWidth((String) lines.elementAt(i)));
		}
		// The bounds are x offset, y, width and height relative to the draw point. The x offset is
		// half the width to the left because lines are drawn HCENTER, so a width of 31 gives -15.
		// bounds[1] stays 0 since the text hangs below y.
		bounds[0] = -w / 2;
		bounds[2] = w;
		bounds[3] = lines.size() * font.getHeight();
	}

	public boolean draw(Graphics g, int x, int y) {
		if (lines == null) {
			wrap();
		}
		g.setFont(font);
		g.setColor(color[0], color[1], color[2]);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x, y + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
		return true;
	}

	public int[] getBounds() {
		if (lines == null) {
			wrap();
		}
		return bounds;
	}
}

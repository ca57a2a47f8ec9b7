/*
 * Loads a bitmap font and draws text by cutting each glyph from one image strip. The constructors
 * fill the glyph widths, each glyph's offset in the strip and the widest width. breakLines wraps
 * text into the shared lines vector. stringWidth and drawString both call it first and then read
 * that vector, so each call replaces the lines of the one before.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font read from a .gfnt resource: "GFNT", version, ascent, descent, spacing, flags
 * (1 monospaced, 2 outlined), colour, palette, the character map (UTF), one width per character
 * and a PNG strip holding the glyphs side by side.
 */
public final class Font2 {

	public Image glyphImage;
	public int ascent;
	public int descent;
	public byte[] glyphWidths;
	public String charMap;
	public int[] glyphOffsets;
	public int spacing;
	public boolean monospaced;
	public boolean outlined;
	public int[] palette;
	public boolean hasUpperCase;
	public boolean hasLowerCase;
	public int color;
	// the lines of the last text broken by breakLines
	public Vector lines = new Vector();
	private int maxWidth;

	public Font2(String res) throws IOException {
		InputStream in = BaseCanvas.resourceClass.getResourceAsStream(res);
		if (in == null) {
			throw new IOException(res);
		}
		DataInputStream dis = new DataInputStream(in);
		byte[] magic = new byte[5];
		// These five header bytes are read past without being checked.
		dis.readFully(magic);
		ascent = dis.readUnsignedByte();
		descent = dis.readUnsignedByte();
		spacing = dis.readByte();
		int flags = dis.readUnsignedByte();
		monospaced = (flags & 1) != 0;
		outlined = (flags & 2) != 0;
		color = dis.readInt();
		palette = new int[dis.readUnsignedByte()];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = dis.readInt();
		}
		charMap = dis.readUTF();
		glyphWidths = new byte[charMap.length()];
		dis.readFully(glyphWidths);
		byte[] png = new byte[dis.readInt()];
		dis.readFully(png);
		dis.close();
		glyphImage = Image.createImage(png, 0, png.length);
		glyphOffsets = new int[glyphWidths.length];
		for (int i = 1; i < glyphWidths.length; i++) {
			// Offsets are running sums of the widths before each glyph: widths 3, 5, 4 give 0, 3,
			// 8. Widths are read as unsigned bytes.
			glyphOffsets[i] = glyphOffsets[i - 1] + (glyphWidths[i - 1] & 0xFF);
		}
		for (int i = 0; i < charMap.length(); i++) {
			hasUpperCase |= Character.isUpperCase(charMap.charAt(i));
			hasLowerCase |= Character.isLowerCase(charMap.charAt(i));
		}
		measure();
	}

	public Font2(Image glyphImage, int ascent, int descent, byte[] glyphWidths, String charMap, int[] glyphOffsets, int spacing,
			boolean monospaced, boolean outlined, int[] palette, boolean hasUpperCase, boolean hasLowerCase, int color) {
		this.glyphImage = glyphImage;
		this.ascent = ascent;
		this.descent = descent;
		this.glyphWidths = glyphWidths;
		this.charMap = charMap;
		this.glyphOffsets = glyphOffsets;
		this.spacing = spacing;
		this.monospaced = monospaced;
		this.outlined = outlined;
		this.palette = palette;
		this.hasUpperCase = hasUpperCase;
		this.hasLowerCase = hasLowerCase;
		this.color = color;
		measure();
	}

	private void measure() {
		for (int i = 0; i < glyphWidths.length; i++) {
			maxWidth = Math.max(maxWidth, glyphWidths[i] & 0xFF);
		}
	}

	// unknown characters advance like a space
	private int advance(char c) {
		int i = charMap.indexOf(c);
		if (i < 0) {
			i = charMap.indexOf(' ');
		}
		// Monospaced fonts, and a map with no space for unknown characters, use the widest glyph.
		// An outlined font advances one pixel less per character.
		int w = monospaced || i < 0 ? maxWidth : glyphWidths[i] & 0xFF;
		return w + spacing - (outlined ? 1 : 0);
	}

	private int lineWidth(String line) {
		if (line.length() == 0) {
			return 0;
		}
		int w = 0;
		for (int i = 0; i < line.length(); i++) {
			w += advance(line.charAt(i));
		}
		// The last character's spacing is dropped and the outline pixel is added back once. Widths
		// 3 and 5 with spacing 1 give advances 4 and 6, so "ab" measures 9.
		return w - spacing + (outlined ? 1 : 0);
	}

	// the width of the widest line once the text is wrapped
	public int stringWidth(String text, TextStyle style) {
		breakLines(text, style);
		int w = 0;
		for (int i = 0; i < lines.size(); i++) {
			w = Math.max(w, lineWidth((String) lines.elementAt(i)));
		}
		return w;
	}

	// wraps the text at spaces and line breaks to the style's width
	public void breakLines(String text, TextStyle style) {
		lines = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
			String line = "";
			int from = 0;
			while (from <= paragraph.length()) {
				int space = paragraph.indexOf(' ', from);
				String word = space < 0 ? paragraph.substring(from) : paragraph.substring(from, space);
				// A word wider than the limit still gets a line of its own, unsplit. Two spaces in
				// a row add an empty word, and an empty paragraph adds an empty line.
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && lineWidth(candidate) > style.width) {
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
			if (end < 0) {
				return;
			}
			start = end + 1;
		}
	}

	// draws the text the way TextLabel lays it out around (x, y)
	public void drawString(Graphics g, String text, int x, int y, TextStyle style) {
		breakLines(text, style);
		int n = lines.size();
		int lineHeight = ascent + descent;
		// The block is taller than one line only when the style's width is finite and the text
		// wraps to several lines.
		int height = style.width < Integer.MAX_VALUE && n > 1 ? (n - 1) * (style.lineSpacing + lineHeight) + lineHeight : lineHeight;
		switch (style.baselineMode()) {
			case 0:
				// Glyphs are drawn down from y, so mode 0 takes y as the baseline, 16 as the
				// bottom and 48 as the middle of a line. Other modes take y as the top.
				y -= ascent;
				break;
			case 16:
				y -= lineHeight;
				break;
			case 48:
				y -= lineHeight / 2;
				break;
			default:
				break;
		}
		switch (style.verticalAlign()) {
			// 4 puts the bottom of the whole block at y, and 8 centres the block on it.
			case 4:
				y -= height;
				break;
			case 8:
				y -= height / 2;
				break;
			default:
				break;
		}
		for (int l = 0; l < n; l++) {
			String line = (String) lines.elementAt(l);
			int lx = x;
			switch (style.horizontalAlign()) {
				case 1:
					// 1 ends each line at x, and 2 centres it there.
					lx -= lineWidth(line);
					break;
				case 2:
					lx -= lineWidth(line) / 2;
					break;
				default:
					break;
			}
			for (int i = 0; i < line.length(); i++) {
				int c = charMap.indexOf(line.charAt(i));
				// Characters missing from the map, and zero-width glyphs, draw nothing but still
				// move the pen.
				if (c >= 0 && glyphWidths[c] != 0) {
					g.drawRegion(glyphImage, glyphOffsets[c], 0, glyphWidths[c] & 0xFF, lineHeight, Sprite.TRANS_NONE, lx, y, Graphics.TOP | Graphics.LEFT);
				}
				lx += advance(line.charAt(i));
			}
			y += lineHeight + style.lineSpacing;
		}
	}
}

/*
 * Shows a list of options as a Layer whose children build recreates from scratch on every change.
 * Each entry gets a row sprite and a label sprite, stacked upward from the bottom edge. Ids, texts
 * and adjustable flags are parallel vectors indexed by row. The selected index picks the
 * highlighted row, and fire passes that row's id to the listener, which is the host.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The options menu: a vertical list of rows, each a background frame and a label.
 * Up and down move the highlight; fire hands the row's id to the listener.
 */
public final class OptionsMenu extends Layer implements ActionListener {

	/**
	 * Static, so these values are shared by every menu and outlive the instance.
	 */
	private static boolean initialized;
	private static int optionCount;

	private Animation background;
	private Font2 font;
	private int padding;
	private int spacing;
	private int repeat;
	private int delay;
	private int step;
	private int[] palette;
	private int align;
	private int bottom;
	private Vector ids = new Vector();
	private Vector texts = new Vector();
	private Vector adjustable = new Vector();
	private int selected;
	/**
	 * Starts far in the past so the delay never holds back the first move.
	 */
	private int lastMove = -1000;

	public OptionsMenu(GameScreen host, Animation background, Font2 font) {
		this.background = background;
		this.font = font;
		listener = host;
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public final void setOptionCount(int count) {
		optionCount = count;
	}

	public final void setPadding(int padding) {
		this.padding = padding;
	}

	public final void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public final void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public final void setDelay(int delay) {
		this.delay = delay;
	}

	public final void setStep(int step) {
		this.step = step;
	}

	public final void setPalette(int[] palette) {
		this.palette = palette;
	}

	public final void setAlign(int align) {
		this.align = align;
		build();
	}

	public final void addItem(String text, Animation icon, int id) {
		addItem(text, icon, id, false, true);
	}

	public final void addItem(String text, Animation icon, int id, boolean adjustable, boolean closes) {
		ids.addElement(new Integer(id));
		texts.addElement(text);
		this.adjustable.addElement(new Boolean(adjustable));
		build();
	}

	public final void select(int index) {
		if (index < ids.size()) {
			selected = index;
			build();
		}
	}

	public final int getSelectedId() {
		return ((Integer) ids.elementAt(selected)).intValue();
	}

	public final void setItemText(int id, Animation icon, String text) {
		int index = ids.indexOf(new Integer(id));
		if (index >= 0) {
			texts.setElementAt(text, index);
			build();
		}
	}

	// the bottom edge of the menu stands at y
	public final void setAnchor(int mode, int y) {
		bottom = y;
		build();
	}

	private void build() {
		while (first() != null) {
			remove(first());
		}
		// Rows stack upward from the bottom. With a 16-pixel frame, spacing 4 and 3 items above
		// 100, rows are 20 high and start at 40.
		int rowHeight = background.getBounds()[3] + spacing;
		int top = bottom - ids.size() * rowHeight;
		// scroll a menu taller than the screen so the highlight stays on it
		if (top < 0 && top + (selected + 1) * rowHeight > bottom) {
			top = bottom - (selected + 1) * rowHeight;
		} else if (top + selected * rowHeight < 0) {
			top = Math.min(0, -selected * rowHeight);
		}
		TextStyle style = new TextStyle(-1, 0, align | 48, Integer.MAX_VALUE);
		for (int i = 0; i < ids.size(); i++) {
			// The layer's own y is subtracted because children are placed relative to it.
			int y = top + i * rowHeight + rowHeight / 2 - position[1];
			Sprite row;
			// The selected row shows frame 1 of a paused copy of the background, and the others
			// frame 0. With a palette, the others become plain rectangles of the frame's size
			// instead.
			if (i == selected || palette == null) {
				Animation frame = background.copy();
				frame.setFrame(i == selected ? 1 : 0);
				frame.pause();
				row = new Sprite(frame);
			} else {
				int[] b = background.getBounds();
				RectItem fill = new RectItem(b[0], b[1], b[2], b[3]);
				fill.setColor(palette);
				row = new Sprite(new Animation(fill));
			}
			row.position[1] = y;
			addItem(row);
			String text = (String) texts.elementAt(i);
			if (((Boolean) adjustable.elementAt(i)).booleanValue()) {
				text = "< " + text + " >";
			}
			// Align 2 puts the label at x 0. Any other align starts it padding pixels right of the
			// frame's left edge.
			int x = align == 2 ? 0 : background.getBounds()[0] + padding;
			addItem(new Sprite(x, y, new Animation(new TextLabel(font, style, text, null))));
		}
	}

	public final void onKey(int keyCode) {
		int action = BaseCanvas.instance.getGameAction(keyCode);
		int frame = BaseCanvas.instance.getFrame();
		switch (action) {
			case Canvas.UP:
			case Canvas.DOWN:
				// With delay 5, a move at frame 100 blocks further moves until frame 106.
				if (frame - lastMove <= delay) {
					return;
				}
				lastMove = frame;
				// Adding size - 1 steps back with wrap: with 4 items, up from 0 gives 3.
				selected = (selected + (action == Canvas.UP ? ids.size() - 1 : 1)) % ids.size();
				build();
				((GameScreen) BaseCanvas.instance).playClick();
				return;
			case Canvas.FIRE:
				listener.onItemSelected(this, getSelectedId());
				return;
			default:
				return;
		}
	}

	public final void onSpriteExpired(Sprite sprite) {
	}

	public final void onAnimationChange(Sprite sprite) {
	}

	public final boolean keepsSprite(Sprite sprite) {
		return true;
	}

	public final boolean onSpriteMoved(Sprite sprite, int format, int value) {
		return true;
	}

	public final void onItemSelected(Sprite sprite, int event) {
		if (event == 12051) {
			build();
		}
	}
}

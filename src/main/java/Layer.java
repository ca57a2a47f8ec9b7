/*
 * Keeps child sprites in a singly linked list through their next fields, with parent pointing
 * back. It draws and advances them in list order, so a later child draws over an earlier one.
 * Bounds come from a fixed rectangle given at construction, or from the union of the children,
 * offset by the layer's own position.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A sprite that holds other sprites: a linked list through Sprite.next, drawn and advanced in order.
 */
public class Layer extends Sprite {

	public static final int VISIBLE = 804000;

	// 804001 marks a layer that stays still under a paused game's menu; it is drawn as any other
	public int visibility = VISIBLE;
	public int frameDelay;
	public int shiftX;

	private Sprite head;
	private int[] rect;
	private int[] background;
	private int[] layerBounds = new int[4];

	public Layer() {
	}

	public Layer(int x, int y, int w, int h) {
		rect = new int[] {x, y, w, h};
	}

	public final void addItem(Sprite item) {
		addItem(item, 255);
	}

	// index 0 puts the item behind the others, 255 on top
	public final void addItem(Sprite item, int index) {
		// The item is unlinked from this layer first so it is never listed twice. The index counts
		// places after the head: in A, B, C index 2 gives A, B, item, C, and an index past the end
		// appends.
		remove(item);
		item.parent = this;
		item.next = null;
		if (head == null) {
			head = item;
			return;
		}
		if (index == 0) {
			item.next = head;
			head = item;
			return;
		}
		Sprite last = head;
		for (int i = 1; last.next != null && i < index; i++) {
			last = last.next;
		}
		item.next = last.next;
		last.next = item;
	}

	public final void remove(Sprite item) {
		Sprite prev = null;
		for (Sprite s = head; s != null; s = s.next) {
			if (s == item) {
				if (prev == null) {
					head = s.next;
				} else {
					prev.next = s.next;
				}
				// The removed sprite is fully detached. An item not in the list leaves the list
				// unchanged.
				s.next = null;
				s.parent = null;
				return;
			}
			prev = s;
		}
	}

	public final void clear() {
		Sprite s = head;
		head = null;
		while (s != null) {
			Sprite n = s.next;
			s.next = null;
			s.parent = null;
			s.dispose();
			s = n;
		}
	}

	public final Sprite first() {
		return head;
	}

	// stable insertion sort by drawOrder
	public final void sort() {
		Sprite sorted = null;
		Sprite s = head;
		while (s != null) {
			Sprite n = s.next;
			if (sorted == null || s.drawOrder < sorted.drawOrder) {
				s.next = sorted;
				sorted = s;
			} else {
				Sprite p = sorted;
				// Moving past equal keys keeps sprites with the same drawOrder in their old order.
				while (p.next != null && p.next.drawOrder <= s.drawOrder) {
					p = p.next;
				}
				s.next = p.next;
				p.next = s;
			}
			s = n;
		}
		head = sorted;
	}

	public final void layout() {
		getBounds();
	}

	public final void invalidate() {
		BaseCanvas.instance.repaintAll();
	}

	public void onKey(int keyCode) {
	}

	public final void setBackgroundColor(int[] color) {
		background = color;
	}

	public final int[] getBackgroundColor() {
		return background;
	}

	public final void setBounds(int[] bounds) {
	}

	public boolean advance(byte delta) {
		if (!super.advance(delta)) {
			return false;
		}
		Sprite s = head;
		while (s != null) {
			// The next pointer is read before advancing, so removing the current child doesn't
			// break the walk. A child without flag 1024 is not advanced and stays only while its
			// 0x40 flag is set.
			Sprite n = s.next;
			boolean alive = (s.flags & 1024) == 0 ? (s.flags & 0x40) != 0 : s.advance(delta);
			if (!alive) {
				remove(s);
			}
			s = n;
		}
		return (flags & 0x40) != 0;
	}

	protected boolean drawFrame(int x, int y, Graphics g) {
		if (background != null) {
			int[] b = getBounds();
			g.setColor(background[0], background[1], background[2]);
			// The fill uses the bounds moved from the layer's position to the draw point.
			g.fillRect(b[0] - position[0] + x, b[1] - position[1] + y, b[2], b[3]);
		}
		if (!animation.draw(g, x, y)) {
			return terminate();
		}
		for (Sprite s = head; s != null; s = s.next) {
			s.draw(x, y, g);
		}
		return true;
	}

	public int[] getBounds() {
		if (rect != null) {
			layerBounds[0] = rect[0] + position[0];
			layerBounds[1] = rect[1] + position[1];
			layerBounds[2] = rect[2];
			layerBounds[3] = rect[3];
			// The same array is returned on every call and overwritten by the next one.
			return layerBounds;
		}
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (Sprite s = head; s != null; s = s.next) {
			int[] b = s.getBounds();
			left = Math.min(left, b[0]);
			top = Math.min(top, b[1]);
			right = Math.max(right, b[0] + b[2]);
			bottom = Math.max(bottom, b[1] + b[3]);
		}
		if (head == null) {
			// An empty layer gets a zero-sized rectangle at its own position.
			left = top = right = bottom = 0;
		}
		layerBounds[0] = left + position[0];
		layerBounds[1] = top + position[1];
		layerBounds[2] = right - left;
		layerBounds[3] = bottom - top;
		return layerBounds;
	}
}

/*
 * Shows one view from a ViewListener inside a layer that joins the canvas root, and swaps that
 * view on key presses. The col and row fields pick which view to ask for. Each change disposes the
 * old view, creates the new one in the container, attaches a Glider track to it and tells the
 * listener.
 */
import javax.microedition.lcdui.Canvas;

/**
 * A carousel that shows one view at a time (the game buttons); left and right slide to the next view.
 */
public final class Anchor extends Layer {

	public static final byte ALIGN_CENTER = 4;

	private int id;
	private ViewListener views;
	private int cols;
	private int rows;
	private int col;
	private int row;
	private Layer container = new Layer();
	private Sprite view;
	private boolean locked;

	public Anchor(int id, ViewListener views, int cols, int rows, int col, int row, int cx, int cy) {
		this.id = id;
		this.views = views;
		this.cols = cols;
		this.rows = rows;
		this.col = col;
		this.row = row;
		position[0] = cx;
		position[1] = cy;
		addItem(container);
		// The third argument is row times cols, so with cols 3 and row 1 it is 3. The first view
		// exists before the anchor joins the root layer.
		view = views.createView(id, col, row * cols);
		container.addItem(view);
		BaseCanvas.instance.addLayer(this);
	}

	public final Layer getContainer() {
		return container;
	}

	public final void setCenterY(int y) {
		position[1] = y;
	}

	public final void lock() {
		locked = true;
	}

	public final void unlock() {
		locked = false;
	}

	public final void onKey(int keyCode) {
		// While locked every key is ignored, fire included.
		if (locked) {
			return;
		}
		int action = BaseCanvas.instance.getGameAction(keyCode);
		int from = 0;
		switch (action) {
			case Canvas.LEFT:
				// Columns wrap: with cols 3, LEFT from col 0 gives col 2, and the new view starts
				// one view width to the left.
				col = col == 0 ? cols - 1 : col - 1;
				from = -1;
				break;
			case Canvas.RIGHT:
				col = col == cols - 1 ? 0 : col + 1;
				from = 1;
				break;
			case Canvas.UP:
				// Up and down leave from at 0, so the new view is placed at x 0 with no sideways
				// offset.
				row = row == 0 ? rows - 1 : row - 1;
				break;
			case Canvas.DOWN:
				row = row == rows - 1 ? 0 : row + 1;
				break;
			case Canvas.FIRE:
				views.initView(id, view);
				return;
			default:
				return;
		}
		view.dispose();
		view = views.createView(id, col, row * cols);
		// the new view slides in from the side it comes from
		int[] area = views.getViewBounds();
		view.position[0] = from * area[2];
		container.addItem(view);
		Glider slide = new Glider(view);
		slide.setParam(3, area[2] / 8);
		slide.setParam(10220212, 0);
		slide.setParam(10220213, BaseCanvas.toFixed(view.position[1]));
		view.addTrack(slide);
		views.onViewChanged(id);
	}
}

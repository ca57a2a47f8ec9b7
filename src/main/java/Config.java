/*
 * Draws a whole image, or a source region of it, centred at dx, dy from the given point. When
 * given an ImageAsset, it reads the asset's image at draw time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image, or a region of one, drawn centred on its point.
 */
public final class Config implements ButtonItem {

	public static boolean enabled;
	private int dx;
	private int dy;
	// an Image or an ImageAsset
	private Object image;
	private int[] source;
	private int[] bounds;

	public Config(Image image) {
		this(0, 0, image, null, null);
	}

	public Config(int dx, int dy, Object image, int[] source, Object extra) {
		this.dx = dx;
		this.dy = dy;
		this.image = image;
		this.source = source;
		int w = source != null ? source[2] : ((Image) image).getWidth();
		int h = source != null ? source[3] : ((Image) image).getHeight();
		// The bounds are centred on (dx, dy): a 20×10 region at dx 0, dy 0 gives {-10, -5, 20,
		// 10}. Without a source, image must be an Image for the cast.
		bounds = new int[] {dx - w / 2, dy - h / 2, w, h};
	}

	public boolean draw(Graphics g, int x, int y) {
		Image img = image instanceof ImageAsset ? ((ImageAsset) image).image : (Image) image;
		// A released ImageAsset draws nothing yet returns true, so the frame never counts as
		// finished.
		if (img == null) {
			return true;
		}
		if (source == null) {
			g.drawImage(img, x + bounds[0], y + bounds[1], Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(img, source[0], source[1], source[2], source[3], Sprite.TRANS_NONE, x + bounds[0], y + bounds[1], Graphics.TOP | Graphics.LEFT);
		}
		return true;
	}

	public int[] getBounds() {
		return bounds;
	}
}

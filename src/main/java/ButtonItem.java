import javax.microedition.lcdui.Graphics;

/**
 * One frame of an Animation: draws itself at a point and tells its rectangle relative to that point.
 */
public interface ButtonItem {

	// false when the frame has finished
	boolean draw(Graphics g, int x, int y);

	/**
	 * {x, y, width, height} relative to the drawing point.
	 */
	int[] getBounds();
}

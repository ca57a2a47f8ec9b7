import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An image that the frames cut from it read at draw time; null releases them all.
 */
public final class ImageAsset {

	public Image image;

	public ImageAsset(String name) throws IOException {
		// Loaded through the canvas's image cache, so assets of the same name share one Image.
		image = BaseCanvas.createImage(name);
	}
}

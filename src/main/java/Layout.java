import javax.microedition.lcdui.Canvas;

/**
 * The sound device of the canvas.
 */
public interface Layout {

	int loadSound(byte[] data, int type);

	// loops 0 plays forever
	void play(int sound, int loops);

	void stopAll();

	void setVolume(int volume);

	/**
	 * The canvas constructor calls this before it reads its size.
	 */
	void enterFullScreen(Canvas canvas);
}

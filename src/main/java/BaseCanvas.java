/*
 * Drives the game from a thread of its own. run calls onStart once, then on each frame drains
 * queued key presses into handleKey, advances the layer tree and calls updateFrame, all under a
 * lock that paint also takes, so drawing never sees a half-updated tree. Key events from the UI
 * thread fill a press queue and a held list. Static helpers cover a name-keyed image cache,
 * key-colour transparency, rectangles, strings, random numbers and fixed-point arithmetic.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game canvas: the frame loop, keys, the layer tree and images.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

	public static BaseCanvas instance;
	// these hide Displayable's package-private fields of the same names
	public static int width;
	public static int height;
	public static int screenWidth;
	public static int screenHeight;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static int clearKey;
	public static String resourceRoot = "/";
	public static boolean debug;
	public static long lastStartTime;
	public static Layout audio;
	public static boolean soundEnabled = true;
	public static Class resourceClass;
	public static int[] clip;
	public static int[] borderColor = {0, 0, 0};
	public static int[] keyColor = {255, 0, 255};
	public static boolean optionEnabled;
	public static int renderMode;
	// non-zero freezes all animations
	public static int tickGate;

	// fixed point with 12 fractional bits
	public static final int FIXED_ONE = 4096;
	public static final int GRAVITY = FIXED_ONE / 4;

	private static MIDlet midlet;
	private static Hashtable images = new Hashtable();
	private static Random random = new Random();

	public boolean paused;
	public int[] redrawRegion;
	public boolean clipApplied;

	private Layer root;
	private final Object lock = new Object();
	private boolean running;
	private int frameRate = 20;
	private int frame;
	private Vector pressedKeys = new Vector();
	private Vector heldKeys = new Vector();

	public BaseCanvas(MIDlet midlet, int w, int h) {
		instance = this;
		audio = createSoundDevice();
		// Full screen is entered before getWidth and getHeight are read, so the sizes taken are
		// those of the full-screen canvas. A w or h above zero overrides them, and a size still
		// not positive falls back to screenWidth or screenHeight.
		audio.enterFullScreen(this);
		width = w > 0 ? w : getWidth();
		height = h > 0 ? h : getHeight();
		if (width <= 0) {
			width = screenWidth;
		}
		if (height <= 0) {
			height = screenHeight;
		}
		clip = new int[] {0, 0, width, height};
		root = new Layer(0, 0, width, height);
		resourceClass = getClass();
	}

	public abstract Layout createSoundDevice();

	public abstract void onStart();

	public abstract void updateFrame();

	public abstract void handleKey(int keyCode);

	public abstract void pause();

	public abstract void resume();

	public static void setMidlet(MIDlet m) {
		midlet = m;
	}

	public static MIDlet getMIDlet() {
		return midlet;
	}

	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public void run() {
		synchronized (lock) {
			// onStart runs under the lock before the first frame, so paint cannot draw while it
			// builds the scene.
			onStart();
		}
		while (running) {
			long started = System.currentTimeMillis();
			if (!paused) {
				synchronized (lock) {
					frame++;
					// All presses are handled in arrival order before the tree advances, so a key
					// pressed since the last frame affects this frame's update.
					while (pressedKeys.size() > 0) {
						int code = ((Integer) pressedKeys.elementAt(0)).intValue();
						pressedKeys.removeElementAt(0);
						handleKey(code);
					}
					// The cast wraps the count: frame 128 arrives as -128, and frame 256 arrives
					// as 0.
					root.update((byte) frame);
					updateFrame();
				}
				repaint();
			}
			// At 20 fps each frame gets 50 ms. A frame that took 30 ms sleeps 20, and one that
			// took 60 ms sleeps 1, so the thread still yields. While paused nothing updates, but
			// the loop keeps sleeping.
			long wait = 1000 / frameRate - (System.currentTimeMillis() - started);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public final void setFrameRate(int fps) {
		frameRate = fps;
	}

	public final int getFrame() {
		return frame;
	}

	public void prepareResume() {
		clearKeyStates();
		repaint();
	}

	public final void shutdown() {
		running = false;
		audio.stopAll();
	}

	protected void keyPressed(int keyCode) {
		Integer key = new Integer(keyCode);
		// Every press, repeats included, is queued for the next frame. The held list keeps at most
		// one entry per code.
		pressedKeys.addElement(key);
		if (!heldKeys.contains(key)) {
			heldKeys.addElement(key);
		}
	}

	protected void keyReleased(int keyCode) {
		heldKeys.removeElement(new Integer(keyCode));
	}

	public final boolean isKeyDown(int key) {
		// keyReleased removes keys on the UI thread while the game thread reads them
		synchronized (heldKeys) {
			for (int i = 0; i < heldKeys.size(); i++) {
				int code = ((Integer) heldKeys.elementAt(i)).intValue();
				// A key counts as down if either its raw code or its game action equals the key
				// asked for.
				if (code == key || getGameAction(code) == key) {
					return true;
				}
			}
		}
		return false;
	}

	public final void clearKeyStates() {
		pressedKeys.removeAllElements();
		heldKeys.removeAllElements();
	}

	// soft keys answer no (15) and yes (17); keys without a game action answer their own code
	public int getGameAction(int keyCode) {
		if (keyCode == leftSoftKey) {
			return 15;
		}
		if (keyCode == rightSoftKey) {
			return 17;
		}
		// Codes 1 to 12 are treated as game actions already. An IllegalArgumentException from
		// Canvas, or an answer of 0, gives back the code itself.
		if (keyCode >= 1 && keyCode <= 12) {
			return keyCode;
		}
		int action = 0;
		try {
			action = super.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		return action != 0 ? action : keyCode;
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			clipApplied = true;
			root.draw(0, 0, g);
		}
	}

	public final Layer getRootLayer() {
		return root;
	}

	public final void addLayer(Sprite layer) {
		root.addItem(layer);
	}

	public final void removeLayer(Sprite layer) {
		root.remove(layer);
	}

	public final void setScreenBackground(int[] color) {
		root.setBackgroundColor(color);
	}

	public final void repaintAll() {
		repaint();
	}

	public static Image createImage(String name) throws IOException {
		// The cache key is the bare name, without resourceRoot. A repeated name returns the same
		// Image until releaseImage drops it.
		Image image = (Image) images.get(name);
		if (image == null) {
			image = Image.createImage(resourceRoot + name);
			images.put(name, image);
		}
		return image;
	}

	public static Image createImage(int w, int h, int rgb) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, w, h);
		return image;
	}

	public static void releaseImage(String name) {
		images.remove(name);
	}

	// pixels of the key colour become transparent
	public static Image applyKeyColor(Image image, int[] color) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		// Only the low 24 bits are compared, so alpha is ignored. The default keyColor gives
		// 0xFF00FF, and a matching pixel becomes 0, fully transparent in the processed-alpha
		// image.
		int key = (color[0] << 16) | (color[1] << 8) | color[2];
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == key) {
				rgb[i] = 0;
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	public static Image convertImage(Image image, int mode) {
		return image;
	}

	public static int[] makeRect(int x, int y, int w, int h) {
		return new int[] {x, y, w, h};
	}

	public static boolean rectsIntersect(int[] a, int[] b) {
		// Rectangles whose edges only touch don't intersect: {0, 0, 10, 10} and {10, 0, 5, 5} fail
		// because 10 < 10 is false.
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	public static Vector split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		// Adjacent separators give empty parts: "a,,b" gives "a", "", "b". Text without a
		// separator comes back as one part.
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		return parts;
	}

	public static String formatPadded(int value, int digits) {
		String text = String.valueOf(value);
		// Pads on the left and never truncates: 7 with 3 digits gives "007", and 1234 stays
		// "1234".
		while (text.length() < digits) {
			text = "0" + text;
		}
		return text;
	}

	public static int randomBelow(int n) {
		// Clearing the sign bit keeps the remainder between 0 and n - 1.
		return (random.nextInt() & 0x7FFFFFFF) % n;
	}

	public static int pow(int base, int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= base;
		}
		return result;
	}

	public static int[] addColors(int[] color, int[] step) {
		int[] result = new int[3];
		for (int i = 0; i < 3; i++) {
			result[i] = Math.max(0, Math.min(255, color[i] + step[i]));
		}
		return result;
	}

	public static int scaled(int value) {
		return value;
	}

	public static int scaleTime(int ticks) {
		return ticks;
	}

	public static int toFixed(int value) {
		return value << 12;
	}

	public static int fromFixed(int value) {
		return value >> 12;
	}

	public static int roundFixed(int value) {
		// Adding half a unit before the shift rounds: 6144 (1.5) gives 2, and 5120 (1.25) gives 1.
		return (value + FIXED_ONE / 2) >> 12;
	}

	public static int multiplyFixed(int a, int b) {
		// The product goes through a long so it cannot overflow before the shift: 8192 × 6144 >>
		// 12 is 12288, that is 2.0 × 1.5 = 3.0.
		return (int) (((long) a * b) >> 12);
	}

	public static int divideFixed(int a, int b) {
		// The dividend is widened and shifted first so the quotient keeps 12 fractional bits. A b
		// of 0 throws ArithmeticException.
		return (int) (((long) a << 12) / b);
	}

	public static int[] vectorSubtract(int[] a, int[] b) {
		return new int[] {a[0] - b[0], a[1] - b[1]};
	}

	public static int[] vectorMultiply(int[] a, int[] b) {
		return new int[] {multiplyFixed(a[0], b[0]), multiplyFixed(a[1], b[1])};
	}

	public static int vectorLength(int[] v) {
		return (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
	}

	// unit vector from one point towards another
	public static int[] vectorDirection(int[] from, int[] to) {
		int[] d = vectorSubtract(to, from);
		int length = vectorLength(d);
		// Equal points give the zero vector instead of dividing by zero. From (0, 0) to (3, 4) the
		// length is 5, and the result is (2457, 3276), about 0.6 and 0.8.
		if (length == 0) {
			return new int[] {0, 0};
		}
		return new int[] {divideFixed(d[0], length), divideFixed(d[1], length)};
	}
}

/*
 * Boots the MIDlet once in a headless MicroEmulator, then lets tests wait for frames, press keys
 * and read private fields, so every test class works on the same canvas. All waits poll the canvas
 * frame counter with 5 ms sleeps.
 */
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a screen and presses its keys, frame by frame.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static SnakeGame2 start() {
		if (BaseCanvas.instance == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/test-classes/test.jad", "MenuMIDlet"});
		}
		// Waiting for two frames makes sure the canvas is running before keys are sent.
		while (BaseCanvas.instance == null || BaseCanvas.instance.getFrame() < 2) {
			sleep();
		}
		return (SnakeGame2) BaseCanvas.instance;
	}

	static void frames(int n) {
		int target = BaseCanvas.instance.getFrame() + n;
		while (BaseCanvas.instance.getFrame() < target) {
			sleep();
		}
	}

	static void press(int keyCode) {
		BaseCanvas.instance.keyPressed(keyCode);
		BaseCanvas.instance.keyReleased(keyCode);
		// Two frames after release give the game time to handle the key.
		frames(2);
	}

	// waits up to 20 seconds for the game's mode
	static void waitMode(int mode) {
		// The wait returns quietly on timeout, so callers assert the mode themselves.
		for (int i = 0; i < 400 && get(BaseCanvas.instance, "mode") != mode; i++) {
			frames(1);
		}
	}

	static int get(Object o, String name) {
		return ((Number) field(o, name)).intValue();
	}

	static Object field(Object o, String name) {
		// Superclasses are searched as well, since a field may be declared in a parent; if no
		// class declares it, the name is thrown as IllegalArgumentException.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Retro Snake (SnakeScreen, the second game of SnakeGame2) played with the keys: difficulty, field, play, crash, try again.
 */
public class RetroSnakeTest {

	static final int PLAYING = 1, MOVE_TO_START = 6, TRY_AGAIN = 10;
	static SnakeGame2 game;
	static Object snake;

	static int get(String name) {
		return Phone.get(snake, name);
	}

	// waits up to 10 seconds for the snake's state
	static void waitState(int state) {
		for (int i = 0; i < 1000 && get("state") != state; i++) {
			Phone.frames(1);
		}
		assertEquals(state, get("state"));
	}

	// from the start of the MIDlet, or from "try again?", to "move to start" of a new game
	static void newGame(boolean enclosed) {
		// snake is static, so it is null only for the first test in a run. Later tests start from
		// "try again?".
		if (snake == null) {
			game = Phone.start();
			game.setFrameRate(100);
			Phone.waitMode(116);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
			// Slot 1 holds Retro Snake.
			while (game.selectedSlot != 1) {
				Phone.press(Phone.RIGHT);
			}
			Phone.press(Phone.FIRE);
		} else {
			waitState(TRY_AGAIN);
			Phone.press('*');
		}
		Phone.waitMode(111);
		Phone.frames(5);
		while (((OptionsMenu) Phone.field(game, "optionsLayer")).getSelectedId() != 0) {
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.FIRE);
		snake = Phone.field(game, "currentLayer");
		assertTrue(snake instanceof SnakeScreen);
		waitState(4);
		Phone.press(Phone.FIRE);
		waitState(8);
		// RIGHT switches the field choice when it differs from the one wanted.
		if ((Boolean) Phone.field(snake, "enclosed") != enclosed) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		waitState(MOVE_TO_START);
	}

	// steers and waits for the step that takes the turn
	static void turn(int key, int dir) {
		Phone.press(key);
		// Wait up to 100 frames for the step that records the new direction.
		for (int i = 0; i < 100 && get("lastDir") != dir; i++) {
			Phone.frames(1);
		}
	}

	// left, down, right: back into the body of a snake that moves up
	static void uTurn() {
		turn(Phone.LEFT, 1);
		turn(Phone.DOWN, 8);
		// The last turn is not awaited, because it runs straight into the body.
		Phone.press(Phone.RIGHT);
	}

	@Test
	public void eatingGrowsTheSnakeAndAddsTheMultipliedScore() throws Exception {
		newGame(true);
		int multiplier = get("scoreMultiplier");
		assertEquals(2 * get("difficulty"), multiplier);
		// the next food lands five cells above the head
		Field random = BaseCanvas.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random() {
			// The first two calls return 9 and then 4, the food's column and row. After that the
			// normal sequence resumes.
			int[] cell = {9, 4};
			int n;

			public int nextInt() {
				return n < 2 ? cell[n++] : super.nextInt();
			}
		});
		Phone.press(Phone.UP);
		int size = get("length") + get("growth");
		for (int i = 0; i < 100 && get("headY") != 6; i++) {
			Phone.frames(1);
		}
		// the food shows on the board: its cell is not the board's colour
		int[] rgb = new int[1];
		((Image) Phone.field(snake, "boardImage")).getRGB(rgb, 0, 1, 9 * 6 + 3, 4 * 6 + 3, 1, 1);
		assertTrue((rgb[0] & 0xFFFFFF) != 0xAACC99);
		for (int i = 0; i < 100 && get("headY") != 4; i++) {
			Phone.frames(1);
		}
		// One more frame lets the step that eats the food be counted.
		Phone.frames(1);
		assertEquals(size + 1, get("length") + get("growth"));
		assertEquals(multiplier, get("score"));
		Hashtable hud = (Hashtable) Phone.field(snake, "m_hudLabels");
		Object label = Phone.field(hud.elements().nextElement(), "text");
		assertEquals(String.valueOf(multiplier), Phone.field(label, "text"));
		// on up into the wall: game over, and the HUD's score is the one the high-score check gets
		waitState(TRY_AGAIN);
		assertEquals(multiplier, ((int[]) Phone.field(game, "slotScores"))[1]);
	}

	@Test
	public void runningIntoTheBodyEndsTheGame() {
		newGame(false);
		Phone.press(Phone.UP);
		for (int i = 0; i < 100 && get("headY") > 5; i++) {
			Phone.frames(1);
		}
		uTurn();
		Phone.frames(5);
		assertTrue(get("state") != PLAYING);
		waitState(TRY_AGAIN);
		// the crash took the snake off the board cell by cell
		for (int[] column : (int[][]) Phone.field(snake, "cells")) {
			for (int cell : column) {
				assertEquals(0, cell & 0x100);
			}
		}
	}

	@Test
	public void theEnclosedWallEndsTheGameWhereTheOpenFieldWraps() {
		newGame(false);
		Phone.press(Phone.UP);
		// On the open field the head moving up wraps round to row 18 while play continues.
		for (int i = 0; i < 200 && get("headY") != 18; i++) {
			assertEquals(PLAYING, get("state"));
			Phone.frames(1);
		}
		assertEquals(18, get("headY"));
		uTurn();
		newGame(true);
		Phone.press(Phone.UP);
		int top = 9;
		for (int i = 0; i < 200 && get("state") == PLAYING; i++) {
			top = Math.min(top, get("headY"));
			Phone.frames(1);
		}
		// On the enclosed field the head gets no higher than row 1 before the game ends.
		assertEquals(1, top);
		waitState(TRY_AGAIN);
	}
}

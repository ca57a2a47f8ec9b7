import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {

	// Retro Snake, mentalist on the enclosed field: 6 foods x 10 = 60 beats the table's 50s
	@Test
	public void aQualifyingScoreTakesANameAndIsKept() {
		SnakeGame2 game = retro();
		SnakeScreen snake = play(game);
		while (Phone.get(snake, "score") < 60) {
			int score = Phone.get(snake, "score");
			((int[][]) Phone.field(snake, "cells"))[Phone.get(snake, "headX") + 1][Phone.get(snake, "headY")] = 0xA00;
			while (Phone.get(snake, "score") == score) {
				Phone.frames(1);
			}
		}
		Phone.waitMode(114);
		// These key presses enter the name asserted below as "B9A".
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(113, Phone.get(game, "mode"));
		assertArrayEquals(game.getShadowColors(), game.getRootLayer().getBackgroundColor());
		Inventory table = (Inventory) Phone.field(game, "inventory");
		// Row 1 is the table of slot 1 (Retro), and index 0 is its top entry.
		assertEquals("B9A", ((String[][]) Phone.field(table, "names"))[1][0]);
		assertEquals(60, ((int[][]) Phone.field(table, "scores"))[1][0]);
		assertEquals(60, ((int[]) Phone.field(game, "slotScores"))[1]);
		// A new Inventory reads the table back from storage, which shows the entry was saved.
		Inventory reloaded = new Inventory(game, 3, 10);
		assertArrayEquals((Object[]) Phone.field(table, "names"), (Object[]) Phone.field(reloaded, "names"));
		assertArrayEquals((Object[]) Phone.field(table, "scores"), (Object[]) Phone.field(reloaded, "scores"));
		Phone.press(Phone.LEFT);
		assertEquals(111, Phone.get(game, "mode"));
		// the chooser keeps showing Retro's button and best score
		OptionsTest.select(game, 4);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 3; i++) {
			Phone.frames(1);
			assertEquals(1, ((Animation) Phone.field(game, "panelSprites")).getFrame());
		}
	}

	// a crash at once scores below the table: "try again?" no, and back to the options menu
	@Test
	public void aLowScoreLeavesTheTable() {
		SnakeGame2 game = retro();
		Inventory table = (Inventory) Phone.field(game, "inventory");
		// Clone the row so that later changes to the table in place cannot alter the copy being
		// compared.
		int[] before = (int[]) ((int[][]) Phone.field(table, "scores"))[1].clone();
		play(game);
		Phone.waitMode(107);
		while (Phone.get(game.currentLayer, "state") != 10) {
			Phone.frames(1);
		}
		// '*' answers no to "try again?".
		Phone.press('*');
		Phone.waitMode(111);
		assertArrayEquals(before, ((int[][]) Phone.field(table, "scores"))[1]);
	}

	// the options menu of Retro Snake, from the language list or the game chooser
	private static SnakeGame2 retro() {
		SnakeGame2 game = Phone.start();
		game.setFrameRate(100);
		// Mode 116, the language list, is shown only when no language has been stored yet.
		if (Phone.get(game, "mode") == 116) {
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.RIGHT);
		}
		if (Phone.get(game, "mode") != 111) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitMode(111);
		return game;
	}

	// a new game at the fastest difficulty on the enclosed field, moving right
	private static SnakeScreen play(SnakeGame2 game) {
		OptionsTest.select(game, 0);
		Phone.press(Phone.FIRE);
		SnakeScreen snake = (SnakeScreen) game.currentLayer;
		// Each RIGHT press raises the difficulty by one until it reaches 5.
		while (Phone.get(snake, "difficulty") != 5) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		waitState(snake, 8);
		if (!((Boolean) Phone.field(snake, "enclosed")).booleanValue()) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		waitState(snake, 6);
		Phone.press(Phone.RIGHT);
		return snake;
	}

	private static void waitState(SnakeScreen snake, int state) {
		while (Phone.get(snake, "state") != state) {
			Phone.frames(1);
		}
	}
}

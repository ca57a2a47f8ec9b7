import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Deluxe Snake through SnakeGame2 as a player runs it; each test goes on from where the one before left the game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeluxeSnakeTest {

	static SnakeGame2 game;
	static int savedScore;

	static Object deluxe() {
		return Phone.field(game, "currentLayer");
	}

	static int state() {
		return Phone.get(deluxe(), "state");
	}

	static void waitState(int s, int maxFrames) {
		for (int i = 0; i < maxFrames && state() != s; i++) {
			Phone.frames(1);
		}
		assertEquals(s, state());
	}

	static void chooseOption(int id) {
		Phone.waitMode(111);
		OptionsMenu menu = (OptionsMenu) Phone.field(game, "optionsLayer");
		for (int i = 0; i < 12 && menu.getSelectedId() != id; i++) {
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.FIRE);
	}

	static int cell(int x, int y) {
		return ((int[][]) Phone.field(deluxe(), "cellFlags"))[x][y];
	}

	@Test(timeout = 180000)
	public void a_lastPelletAdvancesTheLevelAndSavesIt() throws Exception {
		game = Phone.start();
		Phone.waitMode(116);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitMode(110);
		Phone.press(Phone.FIRE);
		chooseOption(0);
		game.setFrameRate(100);
		waitState(4, 100);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// The chosen difficulty is written to the record store before play begins.
		assertEquals(4, GameScreen.openRecordStream("dsnake_dif").readInt());
		waitState(6, 2000);
		assertTrue((cell(3, 3) & 0x40000) != 0); // the power-up 'O' of levels.bin 00.txt
		// sweep the wrapping board: right along a row of pellets (rows 3..15), then down to the next one at column 8
		Phone.press(Phone.RIGHT);
		boolean turned = false;
		for (int i = 0; i < 20000 && state() == 1; i++) {
			// Clear the flag once the head leaves column 8, so each pass down turns only once.
			if (Phone.get(deluxe(), "headX") != 8) {
				turned = false;
			} else if (!turned) {
				int y = Phone.get(deluxe(), "headY");
				Phone.press(Phone.DOWN);
				// Keep going down until the head has left row y and is on a pellet row between 3
				// and 15.
				for (int h = y; state() == 1 && (h == y || h < 3 || h > 15); h = Phone.get(deluxe(), "headY")) {
					Phone.frames(1);
				}
				Phone.press(Phone.RIGHT);
				turned = true;
			}
			Phone.frames(1);
		}
		assertEquals(1, Phone.get(deluxe(), "level"));
		savedScore = Phone.get(deluxe(), "score");
		assertTrue(savedScore > 165);
		DataInputStream save = game.openSaveStream();
		assertEquals(savedScore, save.readInt());
		// The save holds the score first and then the level.
		assertEquals(1, save.readInt());
		waitState(6, 2000);
		assertTrue((cell(5, 5) & 0x400) != 0); // a wall of 01.txt
	}

	@Test(timeout = 60000)
	public void b_continueRestoresTheSavedLevel() {
		Phone.press('0');
		chooseOption(5);
		Phone.press('#');
		Phone.frames(5);
		chooseOption(1);
		assertEquals(109, Phone.get(game, "mode"));
		waitState(6, 2000);
		assertEquals(1, Phone.get(deluxe(), "level"));
		assertEquals(savedScore, Phone.get(deluxe(), "score"));
		assertTrue((cell(5, 5) & 0x400) != 0);
	}

	@Test(timeout = 60000)
	public void c_aWallEndsTheGame() throws Exception {
		Phone.press(Phone.RIGHT);
		while (Phone.get(deluxe(), "headX") < 10) {
			Phone.frames(1);
		}
		Phone.press(Phone.UP); // the wall row 5 of 01.txt is ahead
		waitState(13, 2000); // the snake eats itself back, "game over" scrolls away, "try again?"
		// After game over the save stream has just one byte left.
		assertEquals(1, game.openSaveStream().available());
		Phone.press('#');
		waitState(6, 2000);
		// Trying again restarts at level 0.
		assertEquals(0, Phone.get(deluxe(), "level"));
		Phone.press(Phone.RIGHT);
		// Twenty frames moving right are enough to eat at least one pellet.
		Phone.frames(20);
		assertTrue(Phone.get(deluxe(), "score") > 0);
	}
}

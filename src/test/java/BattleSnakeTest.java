import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle Snake played through its keys, one game carried from test to test (in name order).
 * Randomness is pinned to 0: an enemy comes out of its generator heading left, food appears
 * at the first free cells from the top left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleSnakeTest {

	// circles the six cells around the first generator (3,3): its left neighbour stays body
	private static final int[][] GUARD = {{9, 2, Phone.LEFT}, {2, 2, Phone.DOWN}, {2, 4, Phone.RIGHT}, {3, 4, Phone.UP}, {3, 2, Phone.LEFT}};
	// circles six cells away from all generators
	private static final int[][] HIDE = {{12, 9, Phone.DOWN}, {12, 12, Phone.RIGHT}, {13, 12, Phone.DOWN}, {13, 14, Phone.LEFT}, {12, 14, Phone.UP}};

	private static SnakeGame2 game;
	private static Object lock;
	private static SnakeGame battle;

	@BeforeClass
	public static void chooseBattleSnake() throws Exception {
		game = Phone.start();
		lock = Phone.field(game, "lock");
		Phone.waitMode(116);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitMode(110);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitMode(111);
		Field random = BaseCanvas.class.getDeclaredField("random");
		random.setAccessible(true);
		// This is set once the options menu is reached, so every later draw returns 0.
		random.set(null, new Random() {
			public int nextInt() {
				return 0;
			}
		});
		game.setFrameRate(100);
	}

	private static void option(int id, int mode) {
		OptionsMenu menu = (OptionsMenu) Phone.field(game, "optionsLayer");
		while (menu.getSelectedId() != id) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitMode(mode);
	}

	private static void waitState(int state) {
		for (int i = 0; i < 2000 && battle.state != state; i++) {
			Phone.frames(1);
		}
		assertEquals(state, battle.state);
	}

	// one frame; then, between frames, turns the head where it stands on a turn
	private static void steer(int[][] turns) {
		Phone.frames(1);
		// The head position is read and the key sent while the game's lock is held, so both happen
		// between two steps.
		synchronized (lock) {
			for (int i = 0; i < turns.length; i++) {
				if (battle.playerX == turns[i][0] && battle.playerY == turns[i][1]) {
					BaseCanvas.instance.keyPressed(turns[i][2]);
				}
			}
		}
	}

	@Test
	public void a_playerCrashEndsTheGame() {
		option(0, 107);
		battle = (SnakeGame) Phone.field(game, "currentLayer");
		waitState(4);
		Phone.press(Phone.FIRE);
		waitState(6);
		Phone.press(Phone.RIGHT);
		// Down, left, up turns the head back into its own body.
		int[][] uTurn = {{12, 9, Phone.DOWN}, {12, 10, Phone.LEFT}, {11, 10, Phone.UP}};
		for (int i = 0; i < 200 && battle.state == 1; i++) {
			steer(uTurn);
		}
		waitState(10);
		// '#' is pressed at "try again?" (state 10); state 6 shows that a new round has begun.
		Phone.press('#');
		assertEquals(6, battle.state);
	}

	@Test
	public void b_enemyRunningIntoThePlayerIsCaught() {
		Phone.press(Phone.UP);
		for (int i = 0; i < 2000 && battle.catchCount == 0; i++) {
			steer(GUARD);
		}
		// (50 + 5) * 3 = 165. Test c_ expects this score back after continuing.
		assertEquals((50 + 5) * 3, Phone.get(battle, "score"));
		waitState(6);
		assertEquals(2, Phone.get(battle, "level"));
	}

	@Test
	public void c_continueResumesTheSavedLevel() {
		// Quit the game, then continue. The level and score from test b_ must come back.
		Phone.press('0');
		Phone.waitMode(111);
		option(5, 107);
		Phone.press('#');
		Phone.waitMode(114);
		Phone.press(Phone.FIRE);
		Phone.waitMode(113);
		Phone.press(Phone.FIRE);
		Phone.waitMode(111);
		option(1, 109);
		battle = (SnakeGame) Phone.field(game, "currentLayer");
		waitState(6);
		assertEquals(2, Phone.get(battle, "level"));
		assertEquals(165, Phone.get(battle, "score"));
	}

	@Test
	public void d_enemyCrashingElsewhereScores50() {
		Phone.press(Phone.RIGHT);
		int score = 0;
		for (int i = 0; i < 3000 && battle.catchCount == 0; i++) {
			synchronized (lock) {
				// The score is read under the lock, so it is the value from just before the step
				// that makes the catch.
				score = Phone.get(battle, "score");
			}
			steer(HIDE);
		}
		assertTrue(battle.catchCount > 0);
		// The step with the catch adds exactly 50.
		assertEquals(score + 50, Phone.get(battle, "score"));
	}
}

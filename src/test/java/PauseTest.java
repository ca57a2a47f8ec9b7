/*
 * Each test reaches a running Retro Snake through play(), whatever screen the previous test left.
 * It then checks pause, resume, quit and rotation by sampling the head position over 30 frames:
 * unchanged means frozen, changed means running. leave() pauses and confirms exit so the next test
 * starts from the options menu. unpainted() renders the canvas into an off-screen image pre-filled
 * with magenta and counts the pixels still magenta.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// pause, continue, quit and the landscape warning, played in Retro Snake on its open field
public class PauseTest {

	private SnakeGame2 game;

	private void choose(int id) {
		OptionsMenu menu = (OptionsMenu) Phone.field(game, "optionsLayer");
		// At most 12 UP presses, three frames apart; FIRE is pressed even if the id was never
		// reached.
		for (int i = 0; i < 12 && menu.getSelectedId() != id; i++) {
			Phone.press(Phone.UP);
			Phone.frames(3);
		}
		Phone.press(Phone.FIRE);
	}

	private static void waitState(GameMenuScreen w, int state) {
		// After 400 frames the assert fails with the state actually reached.
		for (int i = 0; i < 400 && w.state != state; i++) {
			Phone.frames(1);
		}
		assertEquals(state, w.state);
	}

	// from wherever the last test left the phone to a running game
	private GameMenuScreen play() {
		game = Phone.start();
		game.setFrameRate(100);
		if (Phone.get(game, "mode") == 116) {
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
			Phone.frames(5);
			Phone.press(Phone.RIGHT);
		}
		// the game chooser: 103 after the splash, 110 after a game
		if (Phone.get(game, "mode") == 103 || Phone.get(game, "mode") == 110) {
			Phone.press(Phone.FIRE);
			Phone.waitMode(111);
		}
		choose(0);
		GameMenuScreen w = (GameMenuScreen) Phone.field(game, "currentLayer");
		// State 4 is the difficulty menu; FIRE leads to the field choice (8). LEFT switches an
		// enclosed field to open, FIRE moves to start (6), and UP sets the snake moving (1).
		waitState(w, 4);
		Phone.press(Phone.FIRE);
		waitState(w, 8);
		if (Phone.field(w, "enclosed").equals(Boolean.TRUE)) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.FIRE);
		waitState(w, 6);
		Phone.press(Phone.UP);
		waitState(w, 1);
		return w;
	}

	private static int head(GameMenuScreen w) {
		// Packs x and y into one int so that a single comparison covers both: head (12, 7) gives
		// 12007, assuming y stays below 1000.
		return Phone.get(w, "headX") * 1000 + Phone.get(w, "headY");
	}

	private static void assertFrozen(GameMenuScreen w) {
		int head = head(w);
		Phone.frames(30);
		assertEquals(head, head(w));
	}

	private static void assertRuns(GameMenuScreen w) {
		int head = head(w);
		Phone.frames(30);
		assertNotEquals(head, head(w));
	}

	// pixels the canvas leaves unpainted
	private int unpainted() {
		Image image = Image.createImage(BaseCanvas.width, BaseCanvas.height);
		Graphics g = image.getGraphics();
		// A pixel still 0xFF00FF after paint counts as unpainted; a drawn pixel of exactly that
		// colour would count too.
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, BaseCanvas.width, BaseCanvas.height);
		game.paint(g);
		int[] rgb = new int[BaseCanvas.width * BaseCanvas.height];
		image.getRGB(rgb, 0, BaseCanvas.width, 0, 0, BaseCanvas.width, BaseCanvas.height);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			n += (rgb[i] & 0xFFFFFF) == 0xFF00FF ? 1 : 0;
		}
		return n;
	}

	private void leave() {
		// '0' pauses, item 5 is exit and '#' confirms, ending at the options menu.
		Phone.press('0');
		choose(5);
		Phone.press('#');
		Phone.waitMode(111);
	}

	@Test
	public void pauseContinueAndPhoneInterruption() throws Exception {
		GameMenuScreen w = play();
		// Pausing opens the options menu (111) and keeps the game as pausedLayer.
		Phone.press('0');
		assertEquals(111, Phone.get(game, "mode"));
		assertSame(w, Phone.field(game, "pausedLayer"));
		// the frozen game stays drawn under the menu
		assertEquals(0, unpainted());
		// continue, instructions, volume, about game, choose game, exit game, get more games
		assertEquals("[1, 2, 8, 7, 4, 5, 10]", Phone.field(Phone.field(game, "optionsLayer"), "ids").toString());
		assertFrozen(w);
		// Instructions opened from the pause menu return to it with the game still paused.
		choose(2);
		assertEquals(104, Phone.get(game, "mode"));
		Phone.press(Phone.FIRE);
		assertEquals(111, Phone.get(game, "mode"));
		assertSame(w, Phone.field(game, "pausedLayer"));
		choose(1);
		assertSame(w, Phone.field(game, "currentLayer"));
		assertEquals(1, w.state);
		assertRuns(w);

		MenuMIDlet midlet = (MenuMIDlet) BaseCanvas.getMIDlet();
		// pauseApp stops frames, so the counter holds over 300 ms. startApp resumes with the game
		// frozen behind the options menu until continue.
		midlet.pauseApp();
		int frame = game.getFrame();
		Thread.sleep(300);
		assertEquals(frame, game.getFrame());
		assertSame(w, Phone.field(game, "pausedLayer"));
		midlet.startApp();
		assertFrozen(w);
		assertEquals(111, Phone.get(game, "mode"));
		choose(1);
		assertRuns(w);
		leave();
	}

	@Test
	public void quitDuringAGameAsks() {
		GameMenuScreen w = play();
		Phone.press('0');
		choose(5);
		// Exit during play asks first with the game frozen; '*' declines and returns to the paused
		// menu in state 1.
		assertEquals(GameMenuScreen.STATE_CONFIRM_QUIT, w.state);
		assertFrozen(w);
		Phone.press('*');
		assertEquals(111, Phone.get(game, "mode"));
		assertSame(w, Phone.field(game, "pausedLayer"));
		assertEquals(1, w.state);
		// Choose game asks as well; '#' confirms, going to the chooser (110) with pausedLayer
		// cleared.
		choose(4);
		assertEquals(GameMenuScreen.STATE_CONFIRM_QUIT, w.state);
		Phone.press('#');
		Phone.waitMode(110);
		assertNull(Phone.field(game, "pausedLayer"));

		// at the difficulty menu nothing is lost: no question
		Phone.press(Phone.FIRE);
		Phone.waitMode(111);
		choose(0);
		w = (GameMenuScreen) Phone.field(game, "currentLayer");
		// In state 4, the difficulty menu, exit skips the question and no game is kept paused.
		waitState(w, 4);
		Phone.press('0');
		choose(5);
		Phone.frames(3);
		assertEquals(111, Phone.get(game, "mode"));
		assertNull(Phone.field(game, "pausedLayer"));
	}

	@Test
	public void landscapeWarningFreezesUntilTurnedBack() {
		GameMenuScreen w = play();
		int[] clip = (int[]) BaseCanvas.clip.clone();
		// Swapping width and height makes a landscape screen: the warning (115) freezes the game
		// and ignores '0'. Turning back returns to 107, drops the warning layer and restores the
		// clip.
		game.sizeChanged(BaseCanvas.height, BaseCanvas.width);
		assertEquals(115, Phone.get(game, "mode"));
		assertFrozen(w);
		Phone.press('0');
		assertEquals(115, Phone.get(game, "mode"));
		game.sizeChanged(BaseCanvas.width, BaseCanvas.height);
		assertEquals(107, Phone.get(game, "mode"));
		assertNull(Phone.field(game, "landscapeLayer"));
		assertArrayEquals(clip, BaseCanvas.clip);
		assertRuns(w);
		leave();
	}
}

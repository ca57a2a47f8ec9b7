/*
 * Drives the options menu with keys on the emulated phone. One test pages through the French
 * instructions and scrolls the last page. The other changes volume and sound, exits, relaunches
 * the MIDlet and checks that these settings and the language come back. The helpers options and
 * select are shared with other test classes to reach a game's options menu and to move its
 * highlight to an item id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.Common;

public class OptionsTest {

	// the French pages: the last Deluxe page is longer than the screen
	@Test
	public void instructionsFlipScrollAndShowTheGameSprites() {
		SnakeGame2 game = options(0);
		select(game, 2);
		Phone.press(Phone.FIRE);
		assertEquals(104, Phone.get(game, "mode"));
		// LEFT from the first page wraps to the last page, index 3 of four; RIGHT at the end wraps
		// back to 0.
		Phone.press(Phone.LEFT);
		assertEquals(3, Phone.get(game, "currentPage"));
		Layer page = (Layer) Phone.field(game, "currentLayer");
		assertEquals(game.getText("G_INSTRUCTIONS", "") + " (4/4)", Phone.field(page.first().animation.getCurrentFrame(), "text"));
		// <powerpills> and <ghosts> are rows of sprites cut from deluxesnake.png
		int rows = 0;
		for (Sprite s = page.first(); s != null; s = s.next) {
			// A row counts when it is a Layer whose first sprite currently shows a Config frame.
			if (s instanceof Layer && ((Layer) s).first().animation.getCurrentFrame() instanceof Config) {
				rows++;
			}
		}
		assertEquals(2, rows);
		int top = page.getBounds()[1];
		// Holding DOWN for 30 frames scrolls to the end, where the page top plus its content
		// height rests one tile above the screen bottom. Holding UP as long brings the top back.
		game.keyPressed(Phone.DOWN);
		Phone.frames(30);
		game.keyReleased(Phone.DOWN);
		assertEquals(BaseCanvas.height - GameScreen.tileSize, page.getBounds()[1] + Phone.get(game, "contentHeight"));
		game.keyPressed(Phone.UP);
		Phone.frames(30);
		game.keyReleased(Phone.UP);
		assertEquals(top, page.getBounds()[1]);
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.get(game, "currentPage"));
		Phone.press(Phone.FIRE);
		assertEquals(111, Phone.get(game, "mode"));
	}

	// volume 4 and sound off, quit ("no" first), start again: both are back, and the language too
	@Test
	public void soundSettingsSurviveQuitAndRestart() throws Exception {
		SnakeGame2 game = options(0);
		select(game, 8);
		// LEFT lowers the volume to 4, and FIRE then turns sound off, which changes the label.
		Phone.press(Phone.LEFT);
		assertEquals(game.getText("G_VOLUME", "") + ": 4", label(game, 8));
		Phone.press(Phone.FIRE);
		assertEquals(game.getText("G_SOUND_IS_OFF", ""), label(game, 8));
		select(game, 5);
		Phone.press(Phone.FIRE);
		// Exit first asks (mode 112). '*' declines, and exactly one OptionsMenu must remain in the
		// root layer.
		assertEquals(112, Phone.get(game, "mode"));
		Phone.press('*');
		assertEquals(111, Phone.get(game, "mode"));
		int menus = 0;
		for (Sprite s = game.getRootLayer().first(); s != null; s = s.next) {
			menus += s instanceof OptionsMenu ? 1 : 0;
		}
		assertEquals(1, menus);
		select(game, 5);
		Phone.press(Phone.FIRE);
		Phone.press('#');
		assertTrue(((Boolean) Phone.field(BaseCanvas.getMIDlet(), "destroyed")).booleanValue());
		game.shutdown();
		// The emulator singleton is reached by reflection to relaunch the MIDlet; the loop waits
		// until a new canvas replaces the old one.
		java.lang.reflect.Field emulator = Common.class.getDeclaredField("instance");
		emulator.setAccessible(true);
		((Common) emulator.get(null)).initMIDlet(true);
		while (BaseCanvas.instance == game) {
			Thread.sleep(5);
		}
		game = Phone.start();
		assertEquals("_FR", Phone.field(game, "localeSuffix"));
		game = options(0);
		assertEquals(game.getText("G_SOUND_IS_OFF", ""), label(game, 8));
		assertEquals(40, Phone.get(BaseCanvas.audio, "m_setVolume"));
		select(game, 8);
		Phone.press(Phone.FIRE);
		assertEquals(game.getText("G_VOLUME", "") + ": 4", label(game, 8));
		assertTrue(BaseCanvas.soundEnabled);
	}

	// from the language list (French) or the options menu to the options menu of a game
	static SnakeGame2 options(int slot) {
		SnakeGame2 game = Phone.start();
		game.setFrameRate(100);
		// On the language list (116), DOWN is pressed until French is highlighted, FIRE picks it
		// and a second FIRE passes the splash; otherwise item 4 leads back to the game chooser.
		if (Phone.get(game, "mode") == 116) {
			while (!"_FR".equals(Phone.field(game, "localeSuffix"))) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
		} else {
			select(game, 4);
			Phone.press(Phone.FIRE);
		}
		while (game.selectedSlot != slot) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		Phone.waitMode(111);
		return game;
	}

	static void select(SnakeGame2 game, int id) {
		OptionsMenu menu = (OptionsMenu) Phone.field(game, "optionsLayer");
		// The loop has no limit, so the id must be in the menu; two frames per press let the
		// highlight settle before it is read again.
		while (menu.getSelectedId() != id) {
			Phone.press(Phone.DOWN);
			Phone.frames(2);
		}
	}

	private static String label(SnakeGame2 game, int id) {
		OptionsMenu menu = (OptionsMenu) Phone.field(game, "optionsLayer");
		// The ids and texts vectors run in parallel, so the index of the id picks its label.
		return (String) ((Vector) Phone.field(menu, "texts")).elementAt(((Vector) Phone.field(menu, "ids")).indexOf(new Integer(id)));
	}
}

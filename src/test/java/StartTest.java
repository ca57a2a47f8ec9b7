/*
 * Walks the start-up screens by keys, expecting the language list first: five languages, DOWN and
 * FIRE choose French (102), FIRE goes on to the chooser (103), RIGHT and LEFT move the slot, FIRE
 * opens the options menu (111), and UP changes the selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest {

	// language list, splash, game chooser, options menu: as a player reaches them
	@Test
	public void startsIntoTheOptionsMenu() {
		SnakeGame2 game = Phone.start();
		Phone.waitMode(116);
		assertEquals(5, ((java.util.Vector) Phone.field(game, "menuItems")).size());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(102, Phone.get(game, "mode"));
		assertEquals("_FR", Phone.field(game, "localeSuffix"));
		Phone.press(Phone.FIRE);
		Phone.waitMode(103);
		assertEquals(0, game.selectedSlot);
		Phone.press(Phone.RIGHT);
		assertEquals(1, game.selectedSlot);
		Phone.press(Phone.LEFT);
		assertEquals(0, game.selectedSlot);
		Phone.press(Phone.FIRE);
		Phone.waitMode(111);
		OptionsMenu menu = (OptionsMenu) Phone.field(game, "optionsLayer");
		int id = menu.getSelectedId();
		Phone.frames(5);
		Phone.press(Phone.UP);
		assertNotEquals(id, menu.getSelectedId());
	}
}

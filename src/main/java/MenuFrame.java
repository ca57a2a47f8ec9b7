import javax.microedition.lcdui.Graphics;

/**
 * The HUD bar of a game: the game paints it.
 */
public final class MenuFrame implements ButtonItem {

	private GameMenuScreen owner;

	public MenuFrame(GameMenuScreen owner) {
		this.owner = owner;
	}

	public boolean draw(Graphics g, int x, int y) {
		return owner.paintHud(g, x, y);
	}

	public int[] getBounds() {
		// A new array on each call, as wide as the game and as tall as the HUD.
		return new int[] {0, 0, GameScreen.gameWidth, GameMenuScreen.s_hudHeight};
	}
}

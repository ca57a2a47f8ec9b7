import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle Snake (placeholder until the game is written).
 */
public final class SnakeGame extends GameMenuScreen implements ButtonItem {

	static int gridCols = 19;
	static int gridRows = 19;
	static int cellWidth = 6;
	static int cellHeight = 6;
	static int[] frameColors;
	static int[] outlineColors;
	static int battleFoodX, battleFoodY, battleFoodWidth, battleFoodHeight;
	static int enemyX, enemyFrameOffset, enemyY, enemyWidth, enemyHeight;
	static int enemyPartX, enemyPartY, enemyPartWidth, enemyPartHeight;
	static int enemyEndX, enemyEndY;
	static int generatorX, generatorY, generatorWidth, generatorHeight;

	Vector foodCells = new Vector();
	int playerX, playerY;
	Vector bonusList = new Vector();
	int catchCount;
	int pointMultiplier;
	Animation[] headFrames, headPoweredFrames, tailFrames, bodyFrames, fullBodyFrames;

	public SnakeGame(GameScreen host) {
		super(host);
	}

	public static void prepareSprites() {
	}

	int getTailDir(int x, int y) { return 0; }
	int getHeadDir(int x, int y) { return 0; }
	int getTileFrame(int x, int y) { return 0; }
	void placeSprite(Sprite s, int x, int y) { }
	void redrawCell(int x, int y) { }
	void drawCell(int x, int y, boolean b) { }
	void eatFood(int x, int y) { }
	void reduceFood() { }
	void addScorePopup(int a, int b) { }
	void addGridSprite(int tag, int x, int y) { }
	void addPoints(int n) { }
	void addScore(int n, int x, int y) { }
	int[] gridToScreen(int x, int y) { return new int[2]; }
	void makeMenuSprite(int x, int y, int v) { }

	public void initialize() { }
	public void onCancel() { }
	public void loadResources() { }
	public void release() { }
	public int getIndex() { return 0; }
	public void refresh() { }
	public boolean isEnabled() { return true; }
	public boolean updateState() { return true; }
	public void keyPressed(int keycode) { }
	public void createOptionsText() { }
	public ButtonItem getBackground() { return new RectItem(); }
	public boolean draw(Graphics g, int x, int y) { return true; }
}

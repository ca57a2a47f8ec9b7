/*
 * Runs a grid-based snake game on a 19 by 19 board drawn into an offscreen image, together with
 * its difficulty menu, level transitions and game-over flow. cellFlags holds one bit mask per cell
 * for the snake's path, walls, food and pickups; movement in updateState, the event handlers and
 * all drawing read and write it, while spriteGrid keeps the food sprite registered at each cell
 * that has bit 0x800. The state field picks what updateState and keyPressed do. Timed events
 * scheduled on sprites come back through onItemSelected, keyed by each sprite's timers[2] tag, and
 * move the game between menu, level reveal, play, shrink-and-sweep after a level, dying and the
 * try-again dialog. Drawing is incremental: each change repaints only the cells it touches and
 * their neighbours.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeluxeSnakeScreen extends GameMenuScreen {
	private Font2 titleFont;
	private Font2 savedFont;
	private static int screenWidth;
	private static int screenHeight;
	private int score;
	private static int[] paletteA;
	private static int[] paletteB;
	private static int[] paletteC;
	/**
	 * Border gradient: the colour of the second ring out from the board, and the amount added for
	 * each further ring in fillBorder.
	 */
	private static int[] borderStartColor;
	private static int[] borderColorStep;
	private static boolean debugFlag;
	private static int soundNav;
	private static int soundSelect;
	private static int soundDeluxe;
	private static int soundPowerUp;
	private static int soundIntro;
	private static int soundDead;
	/**
	 * Assigned only here; while true, every sound effect guarded by !muteFx is skipped and
	 * loadSoundIds fetches the music id instead of the effect ids.
	 */
	private static boolean muteFx;
	private boolean sceneDirty = false;
	
	/**
	 * Each X/Y/W/H group below is a rectangle on the deluxesnake.png sheet, set by applyLayout for
	 * the current gridSize; the regions are stacked top to bottom, each Y derived from the one
	 * above.
	 */
	public static int sheetOriginX;
	public static int sheetOriginY;
	public static int tileW;
	public static int tileH;
	private static int tileRowY;
	private static int tileW2;
	private static int tileH2;
	public static int headColX;
	public static int headRowY;
	public static int headW;
	public static int headH;
	public static int tailColX;
	public static int tailRowY;
	public static int bodyW;
	public static int bodyH;
	private static int bodyRowY;
	private static int bodyW2;
	private static int bodyH2;
	private static int spawnX;
	private static int spawnY;
	private static int spawnW;
	private static int spawnH;
	private static int wallX;
	private static int wallY;
	private static int wallW;
	private static int wallH;
	private static int dirIconX;
	private static int dirIconY;
	private static int dirIconW;
	private static int dirIconH;
	private static int pointerX;
	private static int pointerY;
	private static int pointerW;
	private static int pointerH;
	public static int foodX;
	public static int foodY;
	public static int foodW;
	public static int foodH;
	private static int gridTileX;
	private static int gridTileY;
	private static int gridTileW;
	private static int gridTileH;
	public static int pelletX;
	public static int pelletY;
	public static int pelletW;
	public static int pelletH;
	public static int powerUpX;
	public static int powerUpY;
	public static int powerUpW;
	public static int powerUpH;
	public static int pulseX;
	public static int pulseY;
	public static int pulseW;
	public static int pulseH;
	private static int growX;
	private static int growY;
	private static int growW;
	private static int growH;
	private static int markerX;
	private static int markerY;
	private static int markerW;
	private static int markerH;
	private static int digitsX;
	private static int digitsY;
	private static int digitsW;
	private static int digitsH;
	/**
	 * Per-layout sizes: the board is gridCols by gridRows cells of cellSize pixels each, so
	 * boardWidth and boardHeight are the board in pixels without its border.
	 */
	private static int doubleCellSize;
	private static int gridRows;
	private static int gridCols;
	private static int cellSize;
	public static int boardWidth;
	public static int boardHeight;
	/**
	 * Width in pixels of the gradient border, gridSize / 2; it is also the offset of cell (0,0)
	 * inside the offscreen image.
	 */
	public static int borderX;
	private static int borderY;
	private static int boardMargin;
	/**
	 * Menu geometry: the menu snake loops around the rectangle of cells between these columns and
	 * rows, and the labels and pointers sit at these pixel rows.
	 */
	private static int menuOffset;
	private static int menuLeftCol;
	private static int menuRightCol;
	private static int menuTopRow;
	private static int menuBottomRow;
	private static int difficultyLabelBottom;
	private static int scoreLabelBottom;
	private static int pointerRowY;
	private static int menuLeftX;
	private static int menuTopY;
	
	private ImageAsset spriteSheetImage;
	/**
	 * Holds the board plus border; all cell drawing goes here through offscreenGraphics, and
	 * boardAnim shows it on screen through timerSprite.
	 */
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	private Animation[] bodyAnims;
	private Animation[] bonusAnims;
	private Animation[] tailAnims;
	private Animation[] headAnims;
	private Animation[] headEatAnims;
	private Animation[] foodAnims;
	private Animation[] foodLabels;
	private Animation boardAnim;
	private Animation spawnAnim;
	private Animation pointerA;
	private Animation pointerB;
	private Animation pointerC;
	private Animation growAnim;
	private Animation wallAnim;
	private Animation gridAnim;
	private Animation pelletAnim;
	private Animation powerUpAnim;
	private Animation pulseAnim;
	private Animation markerAnim;
	private Animation digitsAnim;
	private TextLabel difficultyLabel;
	private TextLabel scoreLabel;
	/**
	 * Displays the board image and carries the phase events (tag 10) handled in onItemSelected.
	 */
	private Sprite timerSprite;
	private Sprite bodySprite;
	private Sprite snakeHead;
	private Sprite snakeTail;
	/**
	 * Indexed [col][row]; set by addSprite and cleared by unregisterSprite, paired with bit 0x800
	 * in cellFlags.
	 */
	private Sprite[][] spriteGrid;
	private Vector spriteList;
	private Layer pointerGroup;
	private Layer gameOverGroup;
	private Sprite wallSprite;
	private Layer splashGroup;
	private Sprite difficultySprite;
	private Sprite scoreSprite;
	/**
	 * Sprite tagged 16 whose repeating event spawns food during play.
	 */
	private Sprite spawnTimer;
	private Sprite gridSprite;
	private Sprite pelletSprite;
	private Sprite powerUpSprite;
	private Sprite markerSprite;
	private Layer moveLayer;
	private Layer dialogGroup;
	private Layer mainGroup;
	private Layer menuGroup;
	private int tailX;
	private int tailY;
	private int headX;
	private int headY;
	/**
	 * Counts updateState calls since the last step; the snake steps when it reaches speed.
	 */
	private int moveTick;
	private int difficulty;
	/**
	 * Number of updateState calls per snake step, so a smaller value moves faster; ranges from 5
	 * down to 1.
	 */
	private int speed;
	private int pointMultiplier;
	/**
	 * Direction codes are 1 left, 2 right, 4 up, 8 down, matching the low nibble of a body cell;
	 * currentDirection is the direction of the last step taken and blocks reversing.
	 */
	private int nextDirection;
	private int currentDirection;
	/**
	 * Steps still to take without moving the tail, each one making the snake a cell longer.
	 */
	private int pendingSteps;
	// per-cell bit flags: direction bits, snake body, walls, food and pickups
	private int[][] cellFlags;
	/**
	 * When false, a step off the edge keeps the head at the edge instead of wrapping, which lets
	 * the tail catch up with it.
	 */
	private boolean wrapAround;
	/**
	 * Set during a step when the head eats, so updateHeadSprite shows the eating animation;
	 * cleared at the start of every updateState.
	 */
	private boolean justAte = false;
	/**
	 * Points for the next food of the same type: grows by 5 per repeat of lastFoodType and falls
	 * back to 5 on a different type.
	 */
	private int foodUnits;
	/**
	 * Reward for the next pulsing food in worm mode, reset to 10 when worm mode starts and doubled
	 * after each one eaten.
	 */
	private int bonusPoints;
	private int lastFoodType;
	private int spawnIndex = 0;
	/**
	 * Food sprites currently on the board; timed spawning stops while this is 6 or more.
	 */
	private int liveSpriteCount;
	private int snakeLength;
	/**
	 * Row index for the row-by-row reveal and clear sweeps; each step also handles the mirrored
	 * row gridRows - 1 - wallSweepRow.
	 */
	private int wallSweepRow;
	/**
	 * Counts of pellet cells and power-up cells left in the level; the level ends when both are
	 * zero.
	 */
	private int pendingBonusCount;
	/**
	 * Set to 2 by resetScores and raised by one per level; a new level starts the snake growing by
	 * gameCount - 1 cells.
	 */
	private int gameCount;
	private boolean wormMode;
	private int pendingGoldCount;
	private int level;
	private int startX;
	private int startY;
	/**
	 * Scratch arrays shared across calls: cellToPixel, pixelToCell and gridToScreen all return
	 * tmpPoint, so each caller reads the values it needs before calling any of them again.
	 */
	private int[] tmpRect = new int[4];
	private int[] tmpPoint = new int[2];
	
	static {
		// Colour triples used for the menu panel, border and lines in loadAssets and
		// setBackgroundColor.
		paletteA = new int[] {170, 204, 153};
		paletteB = new int[] {127, 153, 114};
		paletteC = new int[] {12, 37, 26};
		borderStartColor = new int[] {10, 100, 0};
		borderColorStep = new int[] {1, 15, 0};
		debugFlag = false;
		soundNav = -1;
		soundSelect = -1;
		soundDeluxe = -1;
		soundPowerUp = -1;
		soundIntro = -1;
		soundDead = -1;
		muteFx = true;
		// Computes a layout once at class load; initConstants recomputes it with the gridSize in
		// effect then.
		applyLayout();
	}
	
	public final void initConstants() {
		super.initConstants();
		applyLayout();
	}
	
	/**
	 * Sets every board size and sprite-sheet region for the current gridSize, with one case per
	 * supported size and a default that picks between two cell sizes by screen width. For gridSize
	 * 12 the chain gives tileRowY 11, headRowY 22, tailRowY 44, bodyRowY 74, foodY 89 and spawnY
	 * 149. Each Y is built from the regions above it, so changing one size moves every region
	 * below it on the sheet.
	 */
	public static void applyLayout() {
		switch (gridSize) {
		case 8:
			gridRows = 19;
			gridCols = 19;
			cellSize = 6;
			// For gridSize 8 the board is 19 * 6 = 114 pixels square.
			boardWidth = gridCols * cellSize;
			boardHeight = gridRows * cellSize;
			boardMargin = 0;
			menuOffset = 20;
			difficultyLabelBottom = 102;
			scoreLabelBottom = 114;
			pointerRowY = 53;
			menuLeftCol = gridCols / 2 - 2;
			menuRightCol = gridCols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			sheetOriginX = 0;
			sheetOriginY = 0;
			tileW = 6;
			tileH = 7;
			tileRowY = 0 + tileH;
			tileW2 = tileW;
			tileH2 = tileH;
			headColX = 0;
			headRowY = tileRowY + tileH2;
			headW = tileW;
			headH = tileH;
			tailColX = 0;
			// The rows at headRowY and headRowY + headH hold the two rows of tail frames, so the
			// next region starts two heights lower.
			tailRowY = headRowY + (headH << 1);
			bodyW = 10;
			bodyH = 10;
			// The body region holds the head frames; two rows of bodyH fit before the eating-head
			// row at bodyRowY.
			bodyRowY = tailRowY + (bodyH << 1);
			bodyW2 = bodyW;
			bodyH2 = bodyH;
			foodX = 0;
			foodY = bodyRowY + bodyH2;
			foodW = bodyW;
			foodH = bodyH;
			growX = tileW * 6;
			growY = 0;
			growW = tileW;
			growH = tileH;
			wallX = tailColX + (bodyW << 2);
			wallY = tailRowY;
			wallW = tileW;
			wallH = tileH;
			spawnX = 0;
			// foodY is followed by four rows of food frames, one per food type, before the
			// spawn-effect strip.
			spawnY = foodY + (foodH << 2);
			spawnW = bodyW;
			spawnH = bodyW;
			gridTileX = tileW2 * 6;
			gridTileY = tileRowY;
			gridTileW = 21;
			gridTileH = 21;
			pelletX = headW << 2;
			pelletY = headRowY;
			pelletW = cellSize;
			pelletH = cellSize;
			powerUpX = pelletX + pelletW;
			powerUpY = pelletY;
			powerUpW = tileW;
			powerUpH = tileH;
			pulseX = wallX + (wallW << 1);
			pulseY = wallY;
			pulseW = foodW;
			pulseH = foodH;
			markerX = headW << 2;
			markerY = headRowY + headH;
			markerW = tileW;
			markerH = tileH;
			dirIconX = 0;
			dirIconY = spawnY + spawnH;
			dirIconW = 9;
			dirIconH = 9;
			pointerX = wallX;
			pointerY = wallY + (wallH << 3);
			pointerW = 7;
			pointerH = 7;
			digitsX = 0;
			digitsY = spawnY + spawnH;
			digitsW = 6;
			digitsH = 7;
			doubleCellSize = 12;
			break;
		
		case 12:
			gridRows = 19;
			gridCols = 19;
			cellSize = 9;
			boardWidth = gridCols * cellSize;
			boardHeight = gridRows * cellSize;
			boardMargin = 0;
			menuOffset = 12;
			difficultyLabelBottom = 141;
			scoreLabelBottom = 160;
			pointerRowY = 70;
			menuLeftCol = gridCols / 2 - 2;
			menuRightCol = gridCols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			sheetOriginX = 0;
			sheetOriginY = 0;
			tileW = 9;
			tileH = 11;
			tileRowY = 0 + tileH;
			tileW2 = tileW;
			tileH2 = tileH;
			headColX = 0;
			headRowY = tileRowY + tileH2;
			headW = tileW;
			headH = tileH;
			tailColX = 0;
			tailRowY = headRowY + (headH << 1);
			bodyW = 15;
			bodyH = 15;
			bodyRowY = tailRowY + (bodyH << 1);
			bodyW2 = bodyW;
			bodyH2 = bodyH;
			foodX = 0;
			foodY = bodyRowY + bodyH2;
			foodW = bodyW;
			foodH = bodyH;
			growX = tileW * 6;
			growY = 0;
			growW = tileW;
			growH = tileH;
			wallX = tailColX + (bodyW << 2);
			wallY = tailRowY;
			wallW = tileW;
			wallH = tileH;
			spawnX = 0;
			spawnY = foodY + (foodH << 2);
			spawnW = bodyW;
			spawnH = bodyW;
			gridTileX = tileW2 * 6;
			gridTileY = tileRowY;
			gridTileW = 32;
			gridTileH = 32;
			pelletX = headW << 2;
			pelletY = headRowY;
			pelletW = cellSize;
			pelletH = cellSize;
			powerUpX = pelletX + pelletW;
			powerUpY = pelletY;
			powerUpW = tileW;
			powerUpH = tileH;
			pulseX = wallX + (wallW << 1);
			pulseY = wallY;
			pulseW = foodW;
			pulseH = foodH;
			markerX = headW << 2;
			markerY = headRowY + headH;
			markerW = tileW;
			markerH = tileH;
			dirIconX = 0;
			dirIconY = spawnY + spawnH;
			dirIconW = 9;
			dirIconH = 9;
			pointerX = spawnW * 5;
			pointerY = spawnY;
			pointerW = 9;
			pointerH = 9;
			digitsX = 0;
			digitsY = spawnY + spawnH;
			digitsW = 7;
			digitsH = 10;
			doubleCellSize = 18;
			break;
		
		case 18:
			gridRows = 19;
			gridCols = 19;
			cellSize = 12;
			boardWidth = gridCols * cellSize;
			boardHeight = gridRows * cellSize;
			// Large screens taller than 290 pixels get a 6-pixel margin below the board for the
			// splash text.
			boardMargin = (BaseCanvas.height > 290 ? 6 : 0);
			menuOffset = 32;
			menuLeftCol = gridCols / 2 - 2;
			menuRightCol = gridCols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			difficultyLabelBottom = 170;
			scoreLabelBottom = 200;
			pointerRowY = 110;
			sheetOriginX = 0;
			sheetOriginY = 0;
			tileW = 12;
			tileH = 14;
			tileRowY = 0 + tileH;
			tileW2 = tileW;
			tileH2 = tileH;
			headColX = 0;
			headRowY = tileRowY + tileH2;
			headW = tileW;
			headH = tileH;
			tailColX = 0;
			tailRowY = headRowY + (headH << 1);
			bodyW = 20;
			bodyH = 20;
			bodyRowY = tailRowY + (bodyH << 1);
			bodyW2 = bodyW;
			bodyH2 = bodyH;
			foodX = 0;
			foodY = bodyRowY + bodyH2;
			foodW = bodyW;
			foodH = bodyH;
			growX = tileW * 6;
			growY = 0;
			growW = tileW;
			growH = tileH;
			wallX = tailColX + (bodyW << 2);
			wallY = tailRowY;
			wallW = tileW;
			wallH = tileH;
			spawnX = 0;
			spawnY = foodY + (foodH << 2);
			spawnW = bodyW;
			spawnH = bodyW;
			gridTileX = tileW2 * 6;
			gridTileY = tileRowY;
			gridTileW = 42;
			gridTileH = 42;
			pelletX = headW << 2;
			pelletY = headRowY;
			pelletW = cellSize;
			pelletH = cellSize;
			powerUpX = pelletX + pelletW;
			powerUpY = pelletY;
			powerUpW = tileW;
			powerUpH = tileH;
			pulseX = wallX + (wallW << 1);
			pulseY = wallY;
			pulseW = foodW;
			pulseH = foodH;
			markerX = headW << 2;
			markerY = headRowY + headH;
			markerW = tileW;
			markerH = tileH;
			dirIconX = 0;
			dirIconY = spawnY + spawnH;
			dirIconW = 9;
			dirIconH = 9;
			pointerX = pulseX;
			pointerY = pulseY + (pulseH << 2);
			pointerW = 10;
			pointerH = 12;
			digitsX = 0;
			digitsY = spawnY + spawnH;
			digitsW = 10;
			digitsH = 12;
			doubleCellSize = 24;
			break;
		
		case 36:
			gridRows = 19;
			gridCols = 19;
			cellSize = 24;
			boardWidth = gridCols * cellSize;
			boardHeight = gridRows * cellSize;
			boardMargin = 12;
			menuOffset = 64;
			menuLeftCol = gridCols / 2 - 2;
			menuRightCol = gridCols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			difficultyLabelBottom = 350;
			scoreLabelBottom = 412;
			pointerRowY = 220;
			sheetOriginX = 0;
			sheetOriginY = 0;
			tileW = 24;
			tileH = 28;
			tileRowY = 0 + tileH;
			tileW2 = tileW;
			tileH2 = tileH;
			headColX = 0;
			headRowY = tileRowY + tileH2;
			headW = tileW;
			headH = tileH;
			tailColX = 0;
			tailRowY = headRowY + (headH << 1);
			bodyW = 40;
			bodyH = 40;
			bodyRowY = tailRowY + (bodyH << 1);
			bodyW2 = bodyW;
			bodyH2 = bodyH;
			foodX = 0;
			foodY = bodyRowY + bodyH2;
			foodW = bodyW;
			foodH = bodyH;
			growX = tileW * 6;
			growY = 0;
			growW = tileW;
			growH = tileH;
			wallX = tailColX + (bodyW << 2);
			wallY = tailRowY;
			wallW = tileW;
			wallH = tileH;
			spawnX = 0;
			spawnY = foodY + (foodH << 2);
			spawnW = bodyW;
			spawnH = bodyW;
			gridTileX = tileW2 * 6;
			gridTileY = tileRowY;
			gridTileW = 84;
			gridTileH = 84;
			pelletX = headW << 2;
			pelletY = headRowY;
			pelletW = cellSize;
			pelletH = cellSize;
			powerUpX = pelletX + pelletW;
			powerUpY = pelletY;
			powerUpW = tileW;
			powerUpH = tileH;
			pulseX = wallX + (wallW << 1);
			pulseY = wallY;
			pulseW = foodW;
			pulseH = foodH;
			markerX = headW << 2;
			markerY = headRowY + headH;
			markerW = tileW;
			markerH = tileH;
			dirIconX = 0;
			dirIconY = spawnY + spawnH;
			dirIconW = 18;
			dirIconH = 18;
			pointerX = pulseX;
			pointerY = pulseY + (pulseH << 2);
			pointerW = 20;
			pointerH = 24;
			digitsX = 0;
			digitsY = spawnY + spawnH;
			digitsW = 20;
			digitsH = 24;
			doubleCellSize = 48;
			break;
		
		default:
			gridRows = 19;
			gridCols = 19;
			// Screens at least 352 wide use 18-pixel cells (board 342), others 16 (board 304); the
			// sheet tiles and grid tile change size to match.
			cellSize = (BaseCanvas.width >= 352 ? 18 : 16);
			boardWidth = gridCols * cellSize;
			boardHeight = gridRows * cellSize;
			boardMargin = 0;
			menuOffset = 16;
			menuLeftCol = gridCols / 2 - 2;
			menuRightCol = gridCols / 2 + 2;
			menuTopRow = 4;
			menuBottomRow = 10;
			scoreLabelBottom = 272;
			difficultyLabelBottom = 236;
			pointerRowY = 150;
			sheetOriginX = 0;
			sheetOriginY = 0;
			tileW = (BaseCanvas.width >= 352 ? 18 : 16);
			tileH = (BaseCanvas.width >= 352 ? 21 : 19);
			tileRowY = 0 + tileH;
			tileW2 = tileW;
			tileH2 = tileH;
			headColX = 0;
			headRowY = tileRowY + tileH2;
			headW = tileW;
			headH = tileH;
			tailColX = 0;
			tailRowY = headRowY + (headH << 1);
			bodyW = 30;
			bodyH = 30;
			bodyRowY = tailRowY + (bodyH << 1);
			bodyW2 = bodyW;
			bodyH2 = bodyH;
			foodX = 0;
			foodY = bodyRowY + bodyH2;
			foodW = bodyW;
			foodH = bodyH;
			growX = tileW * 6;
			growY = 0;
			growW = tileW;
			growH = tileH;
			wallX = tailColX + (bodyW << 2);
			wallY = tailRowY;
			wallW = tileW;
			wallH = tileH;
			spawnX = 0;
			spawnY = foodY + (foodH << 2);
			spawnW = bodyW;
			spawnH = bodyW;
			gridTileX = tileW2 * 6;
			gridTileY = tileRowY;
			gridTileH = gridTileW = (BaseCanvas.width >= 352 ? 63 : 57);
			pelletX = headW << 2;
			pelletY = headRowY;
			pelletW = cellSize;
			pelletH = cellSize;
			powerUpX = pelletX + pelletW;
			powerUpY = pelletY;
			powerUpW = tileW;
			powerUpH = tileH;
			pulseX = wallX + (wallW << 1);
			pulseY = wallY;
			pulseW = foodW;
			pulseH = foodH;
			markerX = headW << 2;
			markerY = headRowY + headH;
			markerW = tileW;
			markerH = tileH;
			dirIconX = 0;
			dirIconY = spawnY + spawnH;
			dirIconW = 9;
			dirIconH = 9;
			pointerX = pulseX;
			pointerY = pulseY + (pulseH << 2);
			pointerW = 14;
			pointerH = 18;
			digitsX = 0;
			digitsY = spawnY + spawnH;
			digitsW = 10;
			digitsH = 12;
			doubleCellSize = 36;
			break;
		}
		
		// The border is gridSize / 2 pixels on each side, e.g. 6 for gridSize 12, giving a
		// 183-pixel offscreen image.
		borderY = borderX = gridSize / 2;
	}
	
	/**
	 * Copies the game area size into the static fields that the layout code centres on.
	 */
	public DeluxeSnakeScreen(GameScreen _host) {
		super(_host);
		screenWidth = GameScreen.gameWidth;
		screenHeight = GameScreen.gameHeight;
		System.out.println("GAME Width is " + screenWidth + " GAME Height is " + screenHeight);
	}
	
	/**
	 * Renders text once into an image and shows it as a layer whose bottom sits boardMargin above
	 * the bottom of this screen's bounds, centred horizontally on the game area.
	 */
	private final void showText(String text) {
		Font2 pf = host.getGameFont();
		TextStyle ps = new TextStyle(-1, 3, 26, BaseCanvas.width);
		TextLabel f = new TextLabel(pf, ps, text, new int[] {0, 0, 0, 0});
		f.setRenderMode(BaseCanvas.renderMode);
		Image pageImage = BaseCanvas.convertImage(f.render(), BaseCanvas.renderMode);
		splashGroup = new Layer();
		splashGroup.addItem(new Sprite(new Animation(pageImage)));
		splashGroup.setBottom(getBounds()[1] - boardMargin);
		splashGroup.position[0] = screenWidth / 2 + GameMenuScreen.originX;
		splashGroup.visibility = Layer.VISIBLE;
		((BaseCanvas) host).addLayer(splashGroup);
		resetOptions();
	}
	
	/**
	 * Drops the splash text and rebuilds the menu view; called whenever a round begins or
	 * restarts.
	 */
	private final void resetRound() {
		splashGroup.dispose();
		onShow();
		updateView();
		applyOptions();
	}
	
	/**
	 * Maps difficulty 1 to 5 onto speed 5 to 1 and point multiplier 1 to 5, and relabels the menu.
	 * Level 3 gives speed 3 and "score x 3". Any other value leaves speed, multiplier and labels
	 * as they were.
	 */
	private final void setDifficulty(int level) {
		difficulty = level;
		
		switch (level) {
		case 4:
			speed = 2;
			pointMultiplier = 4;
			difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY3", "boy racer"));
			scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + pointMultiplier);
			break;
		
		case 1:
			speed = 5;
			pointMultiplier = 1;
			difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY0", "slowcoach"));
			scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + pointMultiplier);
			break;
		
		case 2:
			speed = 4;
			pointMultiplier = 2;
			difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY1", "sunday driver"));
			scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + pointMultiplier);
			break;
		
		case 3:
			speed = 3;
			pointMultiplier = 3;
			difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY2", "cruiser"));
			scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + pointMultiplier);
			break;
		
		case 5:
			speed = 1;
			pointMultiplier = 5;
			difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY4", "mentalist"));
			scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + pointMultiplier);
			break;
		
		default:
			break;
		}
		updateView();
	}
	
	/**
	 * Builds the board for the current level: clears the flags and the sprite registry, reads the
	 * level text, converts it into cell flags and lays out a three-cell snake heading down from
	 * the start cell. Every layout cell is left with the hidden bit 0x10000, so nothing shows
	 * until the reveal sweep clears it.
	 */
	private final void loadLevel() {
		for (int y = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++) {
				cellFlags[x][y] = 0;
			}
		}
		for (int y = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++) {
				spriteGrid[x][y] = null;
			}
		}
		spriteList.removeAllElements();
		moveLayer.clear();
		snakeHead.dispose();
		snakeTail.dispose();
		if (spawnTimer != null) {
			spawnTimer.dispose();
		}
		// tick clears sceneDirty, so the music can start again when the reveal begins.
		tick();
		spawnTimer = new Sprite();
		// Tag 16 routes this sprite's events to the food-spawning branch of onItemSelected; the
		// timer itself is armed once play starts.
		spawnTimer.timers[2] = 16;
		spawnTimer.listener = this;
		addItem(spawnTimer, 0);
		
		pendingGoldCount = 0;
		wormMode = false;
		liveSpriteCount = 0;
		snakeLength = 3;
		nextDirection = -1;
		currentDirection = 8;
		// With gameCount 2 on a fresh game the snake grows one extra cell after the first steps;
		// each later level adds one more.
		pendingSteps = gameCount - 1;
		moveTick = 0;
		wrapAround = true;
		bonusPoints = 10;
		
		snakeHead = new Sprite(headAnims[0]);
		snakeHead.timers[2] = 6;
		snakeTail = new Sprite(tailAnims[0]);
		
		// Levels repeat after 50; the entry named from levelIndex is read out of the levels.bin
		// resource.
		int levelIndex = level % 50;
		byte[][] levelCells = new byte[gridCols][gridRows];
		int byteCount = 0;
		String s = "";
		try {
			InputStream stream = BaseCanvas.resourceClass.getResourceAsStream("/levels.bin");
			byte[] rawlevels = GameScreen.readAudioEntry(stream, BaseCanvas.formatPadded(levelIndex, 2) + ".txt");
			s = new String(rawlevels);
			stream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		// Fills the cells column by column within each row, one significant character per cell. X
		// is a wall, . and G are pellets, O is a power-up, - is a marker and S is a pellet that
		// also sets the start cell; any other character leaves the cell empty.
		for (int y = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++) {
				// Spaces and newlines between cells are skipped, so line breaks in the text do not
				// shift the grid.
				while (s.charAt(byteCount) == ' ' || s.charAt(byteCount) == '\n') {
					byteCount++;
				}
				
				if (s.charAt(byteCount) == 'X') {
					levelCells[x][y] = 9;
				} else if (s.charAt(byteCount) == '.' || s.charAt(byteCount) == 'G') {
					levelCells[x][y] = 11;
				} else if (s.charAt(byteCount) == 'O') {
					levelCells[x][y] = 12;
				} else if (s.charAt(byteCount) == '-') {
					levelCells[x][y] = 14;
				} else if (s.charAt(byteCount) == 'S') {
					levelCells[x][y] = 11;
					startX = x;
					startY = y;
				}
				byteCount++;
			}
		}
		
		parseLevel(levelCells);
		headX = startX;
		headY = startY;
		tailX = headX;
		// The tail is two rows above the start cell, so the level text must place S in row 2 or
		// lower.
		tailY = headY - 2;
		// Both body cells behind the head get down (8) as their outgoing direction and 0x40 as the
		// way back to the previous cell, plus the body bit 0x100; the head cell gets only the
		// back-link and body bits.
		cellFlags[tailX][tailY] |= 0x40;
		cellFlags[tailX][tailY] |= 8;
		cellFlags[tailX][tailY] |= 0x100;
		cellFlags[tailX][tailY + 1] |= 0x40;
		cellFlags[tailX][tailY + 1] |= 8;
		cellFlags[tailX][tailY + 1] |= 0x100;
		cellFlags[headX][headY] |= 0x40;
		cellFlags[headX][headY] |= 0x100;
		// The head is registered in the sprite grid like food, so it is redrawn in the per-frame
		// sprite loop.
		addSprite(snakeHead, headX, headY);
		updateTailSprite();
		drawSnakeHead();
	}
	
	/**
	 * Ends the game once: if the high score was not beaten and the game-over banner is up (state
	 * 12), it shows a try-again dialog and waits in state 13; otherwise it leaves the screen.
	 * State 14 marks the game as finished, so repeat calls return at once.
	 */
	private void endGame() {
		if (state == 14) {
			return;
		}
		if (!host.updateHighScore(score) && state == 12) {
			// Set to 14 while the dialog is built, then to 13 once it is ready for key input.
			state = 14;
			
			dialogGroup = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
			
			host.buildDialogColors(dialogGroup, host.getProperty("M_TRY_AGAIN"), (short) 0, 0, new int[] {4, 4, 4, 4});
			
			// The yes button is placed at the bottom-right; with useYesNoPrefix the "# " and "* "
			// prefixes match the keys keyPressed accepts in state 13.
			Sprite accept = host.buildDialog(dialogGroup,
					GameScreen.useYesNoPrefix ? ("# " + host.getText("M_YES", "yes")) : host.getText("M_YES", "yes"),
					(short) 19, 0);
			accept.setBottom(BaseCanvas.height);
			accept.setRight(BaseCanvas.width);
			accept.listener = this;
			
			Sprite reject = host.buildDialog(dialogGroup,
					GameScreen.useYesNoPrefix ? ("* " + host.getText("M_NO", "no")) : host.getText("M_NO", "no"),
					(short) 20, 0);
			reject.setBottom(BaseCanvas.height);
			reject.setLeft(0);
			reject.listener = this;
			
			state = 13;
			((BaseCanvas) host).addLayer(dialogGroup);
			return;
		}
		// Reached when a new high score was recorded or the state was not 12: the dialog, if any,
		// is removed and the previous font restored.
		if (dialogGroup != null) {
			dialogGroup.dispose();
		}
		state = 14;
		host.requestTransition();
		host.setGameFont(savedFont);
	}
	
	/**
	 * Builds the game-over banner beside the board: a small snake made of a head, two body pieces
	 * and a tail, followed by one sprite per letter of the game-over text. The save slot is
	 * cleared and food spawning stops first.
	 */
	private final void showGameOver() {
		host.clearSaveSlot();
		
		spawnTimer.listener = null;
		spawnTimer.dispose();
		
		gameOverGroup = new Layer();
		
		Sprite s0 = new Sprite(headAnims[1]);
		gameOverGroup.addItem(s0);
		
		Sprite s1 = new Sprite(bodyAnims[1]);
		s1.setLeft(s0.getRight());
		gameOverGroup.addItem(s1);
		
		Sprite s2 = new Sprite(bodyAnims[1]);
		s2.setLeft(s1.getRight());
		gameOverGroup.addItem(s2);
		
		Sprite s3 = new Sprite(tailAnims[0]);
		s3.setLeft(s2.getRight());
		gameOverGroup.addItem(s3);
		
		String gameOverText = host.getText("M_SNAKE_GAMEOVER", "game over");
		// Letters are spaced gridSize / 8 pixels apart, and a space advances twice gridSize / 3,
		// e.g. 8 pixels for gridSize 12.
		int xSpacing = gridSize / 8;
		int posX = s3.getRight() + xSpacing;
		
		TextStyle is = new TextStyle(-1, 0, 50, Integer.MAX_VALUE);
		
		for (int i = 0; i < gameOverText.length(); i++) {
			if (gameOverText.charAt(i) == ' ') {
				posX += (gridSize / 3) << 1;
			} else {
				TextLabel l = new TextLabel(host.getGameFont(), is, "" + gameOverText.charAt(i), null);
				Sprite s = new Sprite(new Animation(l));
				s.setLeft(posX);
				posX = s.getRight() + xSpacing;
				gameOverGroup.addItem(s);
				PropertyTrack spring = new Spring(s);
				spring.setParam(21100213, 0);
				spring.setParam(3, 0);
				// Each letter starts gridSize pixels higher and is driven by a Spring track.
				s.position[1] -= gridSize;
				s.addTrack(spring);
				// stagger each letter by advancing its spring once per preceding letter
				for (int j = 0; j < i; j++) {
					spring.update();
				}
			}
		}
		
		PropertyTrack p0 = new BlinkAnimation(gameOverGroup, 15);
		p0.setParam(3, 0 - Math.max(gridSize / 6, 1));
		p0.setParam(10220222, 0);
		p0.setParam(4, 10);
		
		// The banner starts level with the board sprite and just right of it, and its limits are
		// set so it can travel left until it is fully off screen.
		gameOverGroup.position[1] = timerSprite.position[1];
		gameOverGroup.setLeft(timerSprite.getRight());
		gameOverGroup.addTrack(p0);
		gameOverGroup.setLimits(0 - gameOverGroup.getBounds()[2], Integer.MIN_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE);
		gameOverGroup.initLimitMode((byte) 19);
		// Tag 2 makes this group's expiry call endGame through onSpriteExpired.
		gameOverGroup.timers[2] = 2;
		gameOverGroup.listener = this;
		addItem(gameOverGroup);
		
		state = 12;
	}
	
	/**
	 * Repaints the whole board: background and border first, then every cell with border filling
	 * enabled, then the tail on top.
	 */
	private final void redrawBoard() {
		clearBoard();
		for (int y = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++) {
				drawCell(x, y, true);
			}
		}
		updateTailSprite();
	}
	
	/**
	 * Repaints one cell from its flags: body over wall over a registered food sprite over
	 * hidden-aware pickups. Out-of-range cells are ignored, which lets callers pass neighbours of
	 * edge cells without checks.
	 */
	private final void drawCell(int tileX, int tileY, boolean fillBorder) {
		if (tileX >= gridCols || tileY >= gridRows || tileX < 0 || tileY < 0) {
			return;
		}
		boolean cellDirty = false;
		int i = cellFlags[tileX][tileY];
		if ((i & 0x100) > 0) {
			paintBody(tileX, tileY);
			cellDirty = true;
		} else if ((i & 0x400) > 0) {
			paintWall(tileX, tileY);
			cellDirty = true;
		} else {
			// A cell with a live sprite is repainted with its background and any overlapping
			// sprites through redrawRect, which calls back here with fillBorder false; that false
			// path returns at once, which stops the two methods recursing into each other.
			if ((i & 0x800) > 0) {
				if (!fillBorder) {
					return;
				}
				Sprite f = spriteAt(tileX, tileY);
				int[] bounds = f.getBounds();
				fillBorder(bounds[0], bounds[1], bounds[2], bounds[3]);
				f.hide();
				redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
				f.show();
				// The clip covers the board and the top and side border but not the bottom border,
				// so a sprite overhanging the last row is cut at the board edge.
				offscreenGraphics.setClip(0, 0, boardWidth + (borderX << 1), boardHeight + borderY);
				f.draw(0, 0, offscreenGraphics);
				int[] bounds0 = f.getBounds();
				// Cells along the sprite's bottom edge are repainted after it so their own
				// contents lie over its overhang; col is read before the second pixelToCell call
				// overwrites tmpPoint.
				int col = pixelToCell(bounds0[0], bounds0[1])[0];
				int[] a = pixelToCell(bounds0[0] + bounds0[2], bounds0[1] + bounds0[3]);
				int col_end = a[0];
				int row_end = a[1];
				for (int i1 = col; i1 <= col_end; i1++) {
					paintCell(i1, row_end);
				}
				resetClip();
				return;
			}
			// Pellets, power-ups and markers are drawn only once the reveal has cleared their
			// hidden bit 0x10000.
			if ((i & 0x20000) > 0 && (i & 0x10000) == 0) {
				drawSprite(pelletSprite, tileX, tileY);
			} else if ((i & 0x40000) > 0 && (i & 0x10000) == 0) {
				drawSprite(powerUpSprite, tileX, tileY);
			} else if ((i & 0x100000) > 0 && (i & 0x10000) == 0) {
				drawSprite(markerSprite, tileX, tileY);
			}
		}
		// Body and wall tiles are taller than a cell and overhang the row below, so the cell below
		// is repainted to cover the overhang where it belongs underneath.
		if (cellDirty) {
			paintCell(tileX, tileY + 1);
			resetClip();
		}
	}
	
	/**
	 * Restores the full offscreen clip; the drawing helpers narrow the clip and rely on this
	 * before the next drawing call.
	 */
	private final void resetClip() {
		offscreenGraphics.setClip(0, 0, boardWidth + (borderX << 1), boardHeight + (borderY << 1));
	}
	
	/**
	 * Redraws only a cell's contents, clipped to that cell, without clearing its background; used
	 * to restore a cell after a neighbour's overhang was drawn over it.
	 */
	private final void paintCell(int tileX, int tileY) {
		if (tileX >= gridCols || tileY >= gridRows || tileX < 0 || tileY < 0) {
			return;
		}
		int[] pos = cellToPixel(tileX, tileY);
		int[] clip = tmpRect;
		clip[0] = pos[0];
		clip[1] = pos[1];
		clip[2] = cellSize;
		clip[3] = cellSize;
		offscreenGraphics.setClip(clip[0], clip[1], clip[2], cellSize);
		int i = cellFlags[tileX][tileY];
		if ((i & 0x100) > 0) {
			paintBody(tileX, tileY);
			return;
		}
		if ((i & 0x400) > 0) {
			paintWall(tileX, tileY);
			return;
		}
		if ((i & 0x800) > 0) {
			drawSprite(spriteAt(tileX, tileY), tileX, tileY);
			return;
		}
		if ((i & 0x20000) > 0 && (i & 0x10000) == 0) {
			drawSprite(pelletSprite, tileX, tileY);
			return;
		}
		if ((i & 0x40000) > 0 && (i & 0x10000) == 0) {
			drawSprite(powerUpSprite, tileX, tileY);
			return;
		}
		if ((i & 0x100000) > 0 && (i & 0x10000) == 0) {
			drawSprite(markerSprite, tileX, tileY);
		}
	}
	
	/**
	 * Erases the tail's cell and redraws the tail sprite facing its next segment. The low nibble
	 * of the tail cell gives the direction to the next segment: 1 maps to frame set 0, 2 to 1, 8
	 * to 2 and 4 to 3.
	 */
	private final void updateTailSprite() {
		clearCell(tailX, tailY);
		int[] bounds = cellToPixel(tailX, tailY);
		// The tail is hidden while the area is restored so redrawRect does not paint the old tail
		// back.
		snakeTail.hide();
		redrawRect(bounds[0], bounds[1], tileW, tileH);
		snakeTail.show();
		
		int direction;
		switch (cellFlags[tailX][tailY] & 0xF) {
		case 1:
			direction = 0;
			break;
		
		case 2:
			direction = 1;
			break;
		
		case 4:
			direction = 3;
			break;
		
		case 8:
			direction = 2;
			break;
		
		default:
			direction = 0;
			break;
		}
		bounds = cellToPixel(tailX, tailY);
		
		Sprite f = snakeTail;
		tailAnims[direction].rewind();
		f.setAnimation(tailAnims[direction]);
		switch (direction) {
		// Horizontal tails are centred vertically on the cell, one pixel low, and aligned to the
		// cell edge nearest their next segment; vertical tails are centred horizontally.
		case 0:
			f.position[1] = bounds[1] + cellSize / 2 + 1;
			f.setLeft(bounds[0]);
			break;
		
		case 1:
			f.position[1] = bounds[1] + cellSize / 2 + 1;
			f.setRight(bounds[0] + cellSize);
			break;
		
		case 2:
			f.position[0] = bounds[0] + cellSize / 2;
			f.setBottom(bounds[1] + cellSize);
			break;
		
		case 3:
			f.position[0] = bounds[0] + cellSize / 2;
			f.setTop(bounds[1]);
			break;
		
		default:
			break;
		}
		f.draw(0, 0, offscreenGraphics);
	}
	
	/**
	 * Restores the area under the head, then re-aims the head sprite from the back-link bits of
	 * its cell: 0x10 (previous cell to the left) faces right, 0x20 faces left, 0x40 faces down and
	 * 0x80 faces up.
	 */
	private final void updateHeadSprite() {
		int[] bounds = snakeHead.getBounds();
		fillBorder(bounds[0], bounds[1], bounds[2], bounds[3]);
		snakeHead.hide();
		redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
		snakeHead.show();
		int i = cellFlags[headX][headY];
		
		int direction;
		switch (i & 0xF0) {
		case 16:
			direction = 0;
			break;
		
		case 32:
			direction = 1;
			break;
		
		case 64:
			direction = 3;
			break;
		
		case 128:
			direction = 2;
			break;
		
		default:
			direction = 0;
			break;
		}
		
		bounds = cellToPixel(headX, headY);
		
		Sprite f = snakeHead;
		// Advances the head's animation with the host's frame counter before choosing its next
		// animation.
		f.update((byte) ((BaseCanvas) host).getFrame());
		int col = headX;
		int row = headY;
		// col/row end up on the cell in front of the head
		switch (direction) {
		case 0:
			f.position[1] = bounds[1] + cellSize / 2;
			f.setLeft(bounds[0]);
			// The cell ahead wraps at the board edge even when wrapAround is off, e.g. a head in
			// column 18 facing right looks at column 0.
			col = headX < gridCols - 1 ? headX + 1 : 0;
			break;
		
		case 1:
			f.position[1] = bounds[1] + cellSize / 2;
			f.setRight(bounds[0] + cellSize);
			col = headX > 0 ? headX - 1 : gridCols - 1;
			break;
		
		case 2:
			f.position[0] = bounds[0] + cellSize / 2;
			f.setBottom(bounds[1] + cellSize);
			row = headY > 0 ? headY - 1 : gridRows - 1;
			break;
		
		case 3:
			f.position[0] = bounds[0] + cellSize / 2;
			f.setTop(bounds[1]);
			row = headY < gridRows - 1 ? headY + 1 : 0;
			break;
		
		default:
			break;
		}
		
		// The eating frames show when the snake just ate or when the cell ahead holds edible food
		// (bit 0x200).
		if (!justAte && (cellFlags[col][row] & 0x200) <= 0) {
			f.setAnimation(headAnims[direction]);
			return;
		}
		f.setAnimation(headEatAnims[direction]);
	}
	
	/**
	 * Draws the head clipped to the board, then repaints cells along the row of its bottom edge
	 * whose flags have bit 1 or 8 set, so those cells are drawn over the part of the head that
	 * reaches into them.
	 */
	private final void drawSnakeHead() {
		offscreenGraphics.setClip(borderX, borderY, boardWidth, boardHeight);
		snakeHead.draw(0, 0, offscreenGraphics);
		resetClip();
		int[] bounds = snakeHead.getBounds();
		// currentCol is read before the second pixelToCell call overwrites the shared tmpPoint.
		int currentCol = pixelToCell(bounds[0], bounds[1] + bounds[3])[0];
		int[] a = pixelToCell(bounds[0] + bounds[2], bounds[1] + bounds[3]);
		int col = a[0];
		int row = a[1];
		if (row >= 0 && row < gridRows) {
			for (int i1 = currentCol; i1 <= col; i1++) {
				if (i1 >= 0 && i1 < gridCols && (cellFlags[i1][row] & 9) > 0) {
					paintCell(i1, row);
				}
			}
		}
		resetClip();
	}
	
	/**
	 * Food sprites (tags 7, 8 and 13) keep their own centred positions; every other sprite is
	 * moved to the cell's top-left corner before drawing, which lets one shared sprite draw many
	 * cells.
	 */
	private final void drawSprite(Sprite spr, int col, int row) {
		short tag = spr.timers[2];
		if (tag != 7 && tag != 8 && tag != 13) {
			int[] pos = cellToPixel(col, row);
			spr.setLeft(pos[0]);
			spr.setTop(pos[1]);
		}
		spr.draw(0, 0, offscreenGraphics);
	}
	
	/**
	 * Hidden walls are skipped. The low nibble of a wall cell is its neighbour mask from
	 * updateCellTypes and picks one of the 16 wall frames, e.g. walls to the left and below give 1
	 * | 8 = 9.
	 */
	private final void paintWall(int col, int row) {
		if ((cellFlags[col][row] & 0x10000) > 0) {
			return;
		}
		wallAnim.setFrame(cellFlags[col][row] & 0xF);
		offscreenGraphics.setClip(0, 0, boardWidth + (borderX << 1), boardHeight + borderY);
		drawSprite(wallSprite, col, row);
		resetClip();
	}
	
	/**
	 * Chooses one of six body tiles from the cell's outgoing direction (low nibble) and its
	 * back-link (bits 0xF0): 0 is vertical, 1 horizontal and 2 to 5 the corners. For example,
	 * outgoing left (1) with the previous cell to the right (0x20) gives tile 1, a straight
	 * horizontal piece.
	 */
	private final void paintBody(int tileX, int tileY) {
		// The head and tail cells are left to their own sprites while those sprites have flag 64
		// set.
		if (tileX == headX && tileY == headY && snakeHead.hasFlag(64)) {
			return;
		}
		if (tileX == tailX && tileY == tailY && snakeTail.hasFlag(64)) {
			return;
		}
		int direction = 0;
		switch (cellFlags[tileX][tileY] & 15) {
		case 1:
			switch (cellFlags[tileX][tileY] & 240) {
			case 32:
				direction = 1;
				break;
			
			case 64:
				direction = 4;
				break;
			
			case 128:
				direction = 3;
				break;
			}
			break;
		
		case 2:
			switch (cellFlags[tileX][tileY] & 240) {
			case 16:
				direction = 1;
				break;
			
			case 64:
				direction = 5;
				break;
			
			case 128:
				direction = 2;
				break;
			}
			break;
		
		case 8:
			switch (cellFlags[tileX][tileY] & 240) {
			case 16:
				direction = 3;
				break;
			
			case 32:
				direction = 2;
				break;
			
			case 64:
				direction = 0;
				break;
			}
			break;
		
		case 4:
			switch (cellFlags[tileX][tileY] & 240) {
			case 16:
				direction = 4;
				break;
			
			case 32:
				direction = 5;
				break;
			
			case 128:
				direction = 0;
				break;
			}
			break;
		}
		// Cells where the snake ate (0x1000) use the second row of body tiles.
		if ((cellFlags[tileX][tileY] & 4096) > 0) {
			bodySprite.setAnimation(bonusAnims[direction]);
		} else {
			bodySprite.setAnimation(bodyAnims[direction]);
		}
		drawSprite(bodySprite, tileX, tileY);
	}
	
	private final Sprite spriteAt(int col, int row) {
		return spriteGrid[col][row];
	}
	
	/**
	 * Registers a sprite at a cell. drawOrder is 2 * row + 1, so in row 5 a sprite gets 11 and the
	 * head, set to 2 * row in updateState, gets 10 and sorts before it.
	 */
	private final void addSprite(Sprite spr, int col, int row) {
		spr.userData = new int[] {col, row};
		spr.drawOrder = (row << 1) + 1;
		spriteGrid[col][row] = spr;
		spriteList.addElement(spr);
		moveLayer.addItem(spr);
	}
	
	/**
	 * Removes a cell's sprite from the list, the move layer and the grid and clears bit 0x800; an
	 * empty cell only prints a warning and a stack trace.
	 */
	private final void unregisterSprite(int col, int row) {
		if (spriteGrid[col][row] == null) {
			System.out.println("");
			System.out.println("No live sprite at " + col + ", " + row);
			(new Exception()).printStackTrace();
			System.out.println("");
			return;
		}
		spriteList.removeElement(spriteGrid[col][row]);
		moveLayer.remove(spriteGrid[col][row]);
		spriteGrid[col][row] = null;
		cellFlags[col][row] &= -2049;
	}
	
	/**
	 * Restores a pixel area of the board: draws the head, the tail and every moving sprite that
	 * overlaps it, then repaints each covered cell without border filling. The area is grown one
	 * pixel upward to take in the overhang of tiles from the row above.
	 */
	private final void redrawRect(int x, int y, int width, int height) {
		y--;
		height++;
		int[] clip = tmpRect;
		clip[0] = x;
		clip[1] = y;
		clip[2] = width;
		clip[3] = height;
		// The clip is clamped to the image's top-left corner, e.g. x = -3 with width 10 gives a
		// clip from 0 that is 7 wide; the unclamped rectangle is still used for the overlap tests.
		offscreenGraphics.setClip(x >= 0 ? x : 0, y >= 0 ? y : 0, width + (x >= 0 ? 0 : x), height + (y >= 0 ? 0 : y));
		if (BaseCanvas.rectsIntersect(clip, snakeHead.getBounds())) {
			snakeHead.draw(0, 0, offscreenGraphics);
		}
		
		if (BaseCanvas.rectsIntersect(clip, snakeTail.getBounds())) {
			snakeTail.draw(0, 0, offscreenGraphics);
		}
		Sprite spr = moveLayer.first();
		while (spr != null) {
			if (BaseCanvas.rectsIntersect(clip, spr.getBounds())) {
				spr.draw(0, 0, offscreenGraphics);
			}
			spr = spr.next;
		}
		resetClip();
		
		// Cell bounds are read into locals because the second pixelToCell call reuses tmpPoint.
		int[] a = pixelToCell(x, y);
		int col = a[0];
		int row = a[1];
		a = pixelToCell(x + width, y + height);
		int col_end = a[0];
		int row_end = a[1];
		
		for (int i1 = row; i1 <= row_end; i1++) {
			for (int j1 = col; j1 <= col_end; j1++) {
				drawCell(j1, i1, false);
			}
		}
	}
	
	/**
	 * Clears one cell to background and border, using the tile size so the overhang below the cell
	 * is cleared too, then restores the contents of the cell below.
	 */
	private final void clearCell(int tileX, int tileY) {
		if (tileX >= gridCols || tileY >= gridRows || tileX < 0 || tileY < 0) {
			return;
		}
		int[] pos = cellToPixel(tileX, tileY);
		fillBorder(pos[0], pos[1], tileW, tileH);
		paintCell(tileX, tileY + 1);
		resetClip();
	}
	
	private final void clearBoard() {
		fillBorder(0, 0, boardWidth + (borderX << 1), boardHeight + (borderY << 1));
	}
	
	/**
	 * Paints background over an area: the border rings that fall in it, then the tiled grid
	 * texture inside the board. clipRect narrows the current clip, so the area is intersected with
	 * whatever clip is set, normally the full one from resetClip.
	 */
	private final void fillBorder(int x, int y, int width, int height) {
		offscreenGraphics.clipRect(x, y, width, height);
		int[] c = borderStartColor;
		// Ring 0, next to the board, is black; each ring further out takes the next colour,
		// starting at borderStartColor and advanced by borderColorStep. gridSize 12 draws 6 rings.
		for (int i1 = 0; i1 < borderX; i1++) {
			if (i1 == 0) {
				offscreenGraphics.setColor(0, 0, 0);
			} else {
				offscreenGraphics.setColor(c[0], c[1], c[2]);
				c = BaseCanvas.addColors(c, borderColorStep);
			}
			offscreenGraphics.drawRect(borderX - i1 - 1, borderY - i1 - 1, boardWidth + (i1 << 1) + 1,
					boardHeight + (i1 << 1) + 1);
		}
		
		offscreenGraphics.setClip(borderX, borderY, boardWidth, boardHeight);
		offscreenGraphics.clipRect(x, y, width, height);
		gridSprite.setLeft(borderX);
		gridSprite.setTop(borderY);
		// Steps the grid tile from the board origin to the first tile touching the area, then
		// tiles rows and columns until the area is covered.
		while (gridSprite.getRight() < x) {
			gridSprite.position[0] += gridTileW;
		}
		while (gridSprite.getBottom() < y) {
			gridSprite.position[1] += gridTileH;
		}
		int currentX = gridSprite.position[0];
		for (; gridSprite.getBounds()[1] < y + height; gridSprite.position[1] += gridTileH) {
			for (; gridSprite.getBounds()[0] < x + width; gridSprite.position[0] += gridTileW) {
				gridSprite.draw(0, 0, offscreenGraphics);
			}
			gridSprite.position[0] = currentX;
		}
		resetClip();
	}
	
	/**
	 * Turns the level codes into cell flags (9 wall, 11 pellet, 12 power-up, 14 marker), each with
	 * the hidden bit 0x10000, then computes wall neighbour masks and counts the pellets and
	 * power-ups that must be collected.
	 */
	private final void parseLevel(byte lvl[][]) {
		for (int y = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++) {
				if (lvl[x][y] == 9) {
					cellFlags[x][y] |= 1024;
					cellFlags[x][y] |= 65536;
				} else if (lvl[x][y] == 11) {
					cellFlags[x][y] |= 131072;
					cellFlags[x][y] |= 65536;
				} else if (lvl[x][y] == 12) {
					cellFlags[x][y] |= 262144;
					cellFlags[x][y] |= 65536;
				} else if (lvl[x][y] == 14) {
					cellFlags[x][y] |= 1048576;
					cellFlags[x][y] |= 65536;
				}
			}
		}
		updateCellTypes();
		pendingBonusCount = 0;
		for (int y = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++) {
				if ((cellFlags[x][y] & 131072) > 0) {
					pendingBonusCount++;
				} else if ((cellFlags[x][y] & 262144) > 0) {
					// pendingGoldCount is only added to here; loadLevel zeroes it before calling
					// this.
					pendingGoldCount++;
				}
			}
		}
	}
	
	/**
	 * Rewrites the low nibble of every wall cell with a mask of its visible wall neighbours: 1
	 * left, 2 right, 4 above, 8 below.
	 */
	private final void updateCellTypes() {
		for (int y = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++) {
				if ((cellFlags[x][y] & 1024) > 0) {
					cellFlags[x][y] &= -16;
					if (isWall(x - 1, y)) {
						cellFlags[x][y] |= 1;
					}
					if (isWall(x + 1, y)) {
						cellFlags[x][y] |= 2;
					}
					if (isWall(x, y - 1)) {
						cellFlags[x][y] |= 4;
					}
					if (isWall(x, y + 1)) {
						cellFlags[x][y] |= 8;
					}
				}
			}
		}
	}
	
	/**
	 * Out-of-range cells and hidden walls count as no wall, so masks change as the sweeps reveal
	 * or clear rows.
	 */
	private final boolean isWall(int x, int y) {
		boolean wall = false;
		if (x >= 0 && x < gridCols && y >= 0 && y < gridRows) {
			wall = (cellFlags[x][y] & 1024) > 0 && (cellFlags[x][y] & 65536) == 0;
		}
		return wall;
	}
	
	/**
	 * Sets up the screen's fonts, HUD options, colours, offscreen board, all sprite-sheet
	 * animations and shared drawing sprites; it must run before any board drawing because it
	 * creates offscreenGraphics and the grids.
	 */
	private final void loadAssets() {
		((BaseCanvas) host).setScreenBackground((int[]) null);
		
		try {
			titleFont = new Font2("/fnt_dsnake_8px.gfnt");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The host's font is saved so it can be restored when the game ends or loses focus.
		savedFont = host.getGameFont();
		NumberLabel.setFont(titleFont);
		host.setGameFont(titleFont);
		m_rightMargin = menuOffset;
		// HUD options show the score and the last food type with its point value.
		addIntOption(host.getText("M_SNAKE_SCORE", "score"), 7);
		addImageOption(host.getText("M_SNAKE_FOOD", "food"), new Animation(), 4);
		
		s_fillColor = new int[] {2, 123, 63};
		s_borderColor = paletteC;
		s_panelColor = paletteB;
		s_lineColor = paletteA;
		
		onShow();
		
		setBackgroundColor(paletteC);
		offscreenImage = BaseCanvas.createImage(boardWidth + (borderX << 1), boardHeight + (borderY << 1), 0);
		offscreenGraphics = offscreenImage.getGraphics();
		cellFlags = new int[gridCols][gridRows];
		try {
			spriteSheetImage = new ImageAsset("deluxesnake.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ImageAsset i = spriteSheetImage;
		new Animation();
		
		bodyAnims = new Animation[6];
		bonusAnims = new Animation[6];
		// Six body tiles side by side, with the eaten-cell variants in the row below.
		for (int col = 0, x = 0; col < 6; col++) {
			bodyAnims[col] = new Animation(i, x, 0, tileW, tileH, 1);
			bonusAnims[col] = new Animation(i, x, tileRowY, tileW2, tileH2, 1);
			x += tileW;
		}
		
		tailAnims = new Animation[4];
		// Four tail frame sets, two per row on two rows, each two frames wide, so x steps by two
		// tile widths.
		for (int col = 0, x = headColX; col < 2; col++) {
			tailAnims[col] = new Animation(i, x, headRowY, headW, headH, 2);
			tailAnims[col + 2] = new Animation(i, x, headRowY + headH, headW, headH, 2);
			x += headW << 1;
		}
		
		headAnims = new Animation[4];
		headEatAnims = new Animation[4];
		// Four head directions in a row of two-frame animations, with the single-frame eating
		// heads in the row at bodyRowY.
		for (int x = tailColX, col = 0; col < 4; col++) {
			headAnims[col] = new Animation(i, x, tailRowY, bodyW, bodyH, 2, 16, 127);
			headAnims[col].setFrameSkip(2);
			headEatAnims[col] = new Animation(i, x, bodyRowY, bodyW2, bodyH2, 1);
			x += bodyW;
		}
		
		// Sixteen wall frames, one per neighbour mask value.
		wallAnim = new Animation(i, wallX, wallY, wallW, wallH, 16, 15, 2);
		
		foodAnims = new Animation[4];
		
		// One row of four frames per food type; frame 3 of each doubles as that food's HUD icon in
		// foodLabels.
		foodAnims[0] = new Animation(i, 0, foodY, foodW, foodH, 4);
		foodAnims[1] = new Animation(i, 0, foodY + foodH, foodW, foodH, 4);
		foodAnims[2] = new Animation(i, 0, foodY + (foodH << 1), foodW, foodH, 4);
		foodAnims[3] = new Animation(i, 0, foodY + foodH * 3, foodW, foodH, 4);
		
		foodLabels = new Animation[4];
		foodLabels[0] = new Animation(foodAnims[0].getFrameAt(3));
		foodLabels[1] = new Animation(foodAnims[1].getFrameAt(3));
		foodLabels[2] = new Animation(foodAnims[2].getFrameAt(3));
		foodLabels[3] = new Animation(foodAnims[3].getFrameAt(3));
		
		growAnim = new Animation(i, growX, 0, growW, growH, 2);
		growAnim.setFrameSkip(2);
		
		spawnAnim = new Animation(i, 0, spawnY, spawnW, spawnH, 5);
		// boardAnim wraps the offscreen image itself, so drawing into offscreenGraphics changes
		// what timerSprite shows.
		boardAnim = new Animation(offscreenImage, 0, 0, boardWidth + (borderX << 1), boardHeight + (borderY << 1), 1);
		gridAnim = new Animation(i, gridTileX, gridTileY, gridTileW, gridTileH, 1);
		pelletAnim = new Animation(i, pelletX, pelletY, pelletW, pelletH, 1);
		markerAnim = new Animation(i, markerX, markerY, markerW, markerH, 1);
		powerUpAnim = new Animation(i, powerUpX, powerUpY, powerUpW, powerUpH, 1);
		
		pulseAnim = new Animation(i, pulseX, pulseY, pulseW, pulseH, 4, 16, 127);
		pulseAnim.setFrameSkip(2);
		digitsAnim = new Animation(i, 0, digitsY, digitsW, digitsH, 10);
		
		new Animation(i, 0, dirIconY, dirIconW, dirIconH, 1);
		new Animation(i, dirIconW, dirIconY, dirIconW, dirIconH, 1);
		new Animation(i, dirIconW << 1, dirIconY, dirIconW, dirIconH, 1);
		new Animation(i, dirIconW * 3, dirIconY, dirIconW, dirIconH, 1);
		
		pointerA = new Animation(i, pointerX, pointerY, pointerW, pointerH, 1);
		pointerB = new Animation(i, pointerX + pointerW, pointerY, pointerW, pointerH, 1);
		new Animation(i, pointerX, pointerY + pointerH, pointerW, pointerH, 1);
		pointerC = new Animation(i, pointerX + pointerW, pointerY + pointerH, pointerW, pointerH, 1);
		
		// The board is centred horizontally and placed at the top of the screen; its bounds are
		// the reference for gridToScreen.
		timerSprite = new Sprite(boardAnim);
		timerSprite.position[0] = screenWidth / 2;
		timerSprite.setTop(0);
		timerSprite.listener = this;
		timerSprite.timers[2] = 10;
		addItem(timerSprite, 10);
		
		mainGroup = new Layer();
		addItem(mainGroup, 0);
		
		// These shared sprites are moved and re-animated per cell by the paint methods rather than
		// each cell owning one.
		bodySprite = new Sprite(bodyAnims[0]);
		wallSprite = new Sprite(wallAnim);
		snakeHead = new Sprite(headAnims[0]);
		snakeHead.timers[2] = 6;
		snakeTail = new Sprite(tailAnims[0]);
		pelletSprite = new Sprite(pelletAnim);
		powerUpSprite = new Sprite(powerUpAnim);
		markerSprite = new Sprite(markerAnim);
		
		gridSprite = new Sprite(gridAnim);
		spriteGrid = new Sprite[gridCols][gridRows];
		spriteList = new Vector();
		moveLayer = new Layer();
		clearBoard();
		
		// Menu anchor points are taken from the board position, three cells left of the left menu
		// column and one cell above the top row.
		menuLeftX = gridToScreen(menuLeftCol, 0)[0] - cellSize * 3;
		menuTopY = gridToScreen(0, menuTopRow)[1] - cellSize;
		gridToScreen(menuRightCol, 0);
		gridToScreen(0, menuBottomRow);
		
		layoutStartScreen();
	}
	
	private final void layoutStartScreen() {
		setBounds(timerSprite.getBounds());
	}
	
	/**
	 * Finishes a level: counts it, speeds up the snake by one every 50 levels down to speed 1, and
	 * saves score and progress so loadGame can resume. The fields are written in exactly the order
	 * loadGame reads them. The board then enters state 7 and its tag 10 event shrinks the snake.
	 */
	private final void nextLevel() {
		gameCount++;
		level++;
		
		if (level % 50 == 0 && speed > 1) {
			speed--;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(score);
			dos.writeInt(level);
			dos.writeInt(speed);
			dos.writeInt(pointMultiplier);
			dos.writeInt(foodUnits);
			dos.writeInt(lastFoodType);
			dos.writeInt(gameCount);
			dos.close();
			host.saveProgress(bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		state = 7;
		timerSprite.setEventTimer((short) speed, (byte) 10);
		timerSprite.listener = this;
	}
	
	/**
	 * Starts the level reveal from the middle row: event 14 fires every two frames and opens one
	 * pair of rows each time.
	 */
	private final void startCountdown() {
		wallSweepRow = gridRows / 2;
		state = 11;
		timerSprite.setEventTimer(2, (byte) 14);
	}
	
	/**
	 * Only in play (state 1) can the head die, on a body cell or a wall, including walls that are
	 * still hidden; the menu and exit runs pass through everything.
	 */
	private final boolean hitsObstacle() {
		if (state != 1) {
			return false;
		}
		if ((cellFlags[headX][headY] & 0x100) > 0 || (cellFlags[headX][headY] & 0x400) > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Puts the head back on the cell it came from and enters state 2, where updateState walks back
	 * along the body.
	 */
	private final void onCollision(int lastX, int lastY) {
		snakeHead.dispose();
		state = 2;
		headX = lastX;
		headY = lastY;
		if (!muteFx) {
			GameScreen.playSoundEffect(soundDead, 1);
		}
	}
	
	/**
	 * Plays the one-shot spawn effect over a cell in screen coordinates; tag 1 lets its expiry
	 * trigger the game-over banner once the snake is gone.
	 */
	private final void spawnSprite(int col, int row) {
		int[] pos = gridToScreen(col, row);
		Animation f = spawnAnim.copy();
		f.setMaxLoops(1);
		f.setFrameSkip(2);
		Sprite spr = new Sprite(f);
		spr.setLeft(pos[0]);
		spr.setTop(pos[1]);
		spr.timers[2] = 1;
		spr.listener = this;
		addItem(spr);
	}
	
	/**
	 * Converts a cell to screen pixels by offsetting from the board sprite, e.g. cell (2,3) with
	 * cellSize 9 and border 6 is 24 and 33 pixels from the board's top-left.
	 */
	private int[] gridToScreen(int x, int y) {
		tmpPoint[0] = timerSprite.getBounds()[0] + x * cellSize + borderX;
		tmpPoint[1] = timerSprite.getBounds()[1] + y * cellSize + borderY;
		return tmpPoint;
	}
	
	/**
	 * Converts a cell to pixels in the offscreen image; with cellSize 9 and border 6, cell (2,3)
	 * starts at (24,33).
	 */
	private int[] cellToPixel(int tileX, int tileY) {
		tmpPoint[0] = tileX * cellSize + borderX;
		tmpPoint[1] = tileY * cellSize + borderY;
		return tmpPoint;
	}
	
	/**
	 * Inverse of cellToPixel using integer division; pixels in the border give column or row 0 or
	 * -1, which callers then bound-check.
	 */
	private int[] pixelToCell(int screenX, int screenY) {
		tmpPoint[0] = (screenX - borderX) / cellSize;
		tmpPoint[1] = (screenY - borderY) / cellSize;
		return tmpPoint;
	}
	
	/**
	 * Clears a food cell's edible, registered, type and pulse bits, unregisters its sprite and
	 * repaints the area it covered, then lowers the live food count.
	 */
	private final void removeSprite(int col, int row) {
		cellFlags[col][row] &= -513;
		cellFlags[col][row] &= -2049;
		cellFlags[col][row] &= -24577;
		cellFlags[col][row] &= -524289;
		Sprite f = spriteAt(col, row);
		if (f == null) {
			System.out.println("WARNING: live sprite was null!");
			return;
		}
		unregisterSprite(col, row);
		int[] bounds = f.getBounds();
		fillBorder(bounds[0], bounds[1], bounds[2], bounds[3]);
		redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
		liveSpriteCount--;
	}
	
	/**
	 * Moves the tail one cell along the direction stored in its cell, wrapping at the edges, after
	 * clearing that cell's direction, body and eaten bits (mask 0x11ff) and erasing it.
	 */
	private final void advanceSnakeTail() {
		int direction = cellFlags[tailX][tailY] & 0xF;
		cellFlags[tailX][tailY] &= ~0x11ff;
		clearCell(tailX, tailY);
		int[] bounds = cellToPixel(tailX, tailY);
		snakeTail.hide();
		redrawRect(bounds[0], bounds[1], tileW, tileH);
		snakeTail.show();
		
		switch (direction) {
		case 1:
			tailX--;
			if (tailX < 0) {
				tailX = gridCols - 1;
			}
			break;
		
		case 2:
			tailX++;
			if (tailX == gridCols) {
				tailX = 0;
			}
			break;
		
		case 4:
			tailY--;
			if (tailY < 0) {
				tailY = gridRows - 1;
			}
			break;
		
		case 8:
			tailY++;
			if (tailY == gridRows) {
				tailY = 0;
			}
			break;
		
		default:
			break;
		}
		
		updateTailSprite();
	}
	
	/**
	 * Uses an empty sprite tagged 5 as a timer; after delay its event foodType + 1 makes
	 * onItemSelected spawn that food type.
	 */
	private final void scheduleFood(int foodType, int delay) {
		Sprite spr = new Sprite();
		spr.listener = this;
		spr.setEventTimer(delay, (byte) (foodType + 1));
		spr.timers[2] = 5;
		addItem(spr);
	}
	
	/**
	 * Places a food sprite of the given type on a random free cell. In worm mode the spawn is
	 * postponed by 8 * speed frames instead.
	 */
	private final void spawnFood(int foodType) {
		if (wormMode) {
			scheduleFood(foodType, 8 * speed);
			return;
		}
		int col = BaseCanvas.randomBelow(gridCols);
		int row = BaseCanvas.randomBelow(gridRows);
		// Scans forward from a random cell, left to right and row by row, wrapping to (0,0), until
		// it finds a cell with no body, food, wall, marker or power-up and no food directly left
		// or right of it.
		liveSpriteCount++;
		// scan forward to a free cell that has no food directly left or right of it
		while (true) {
			if ((cellFlags[col][row] & 0x100) <= 0 && (cellFlags[col][row] & 0x200) <= 0
					&& (cellFlags[col][row] & 0x8000) <= 0 && (cellFlags[col][row] & 0x400) <= 0
					&& (cellFlags[col][row] & 0x100000) <= 0 && (cellFlags[col][row] & 0x40000) <= 0
					&& !(col > 0 && ((cellFlags[col - 1][row] & 0x200) > 0 || (cellFlags[col - 1][row] & 0x8000) > 0))
					&& !(col < gridCols - 1
							&& ((cellFlags[col + 1][row] & 0x200) > 0 || (cellFlags[col + 1][row] & 0x8000) > 0))) {
				break;
			}
			col++;
			if (col == gridCols) {
				col = 0;
				row++;
				if (row == gridRows) {
					row = 0;
				}
			}
		}
		// The food starts as appearing (0x8000) rather than edible; the type goes in bits 13 and
		// 14.
		cellFlags[col][row] |= 32768;
		cellFlags[col][row] |= 2048;
		cellFlags[col][row] |= foodType << 13;
		// The sprite grows in with five loops of the grow animation, plays the food animation
		// once, then blinks between its last two frames.
		Animation foodAnim = foodAnims[foodType].copy();
		foodAnim.setMaxLoops(1);
		Animation blinkAnim = new Animation(foodAnim.getFrameAt(2));
		blinkAnim.addFrame(foodAnim.getFrameAt(3));
		blinkAnim.setFrameSkip(2);
		Animation appearAnim = growAnim.copy();
		appearAnim.setMaxLoops(5);
		appearAnim.setNextAnimation(foodAnim);
		foodAnim.setNextAnimation(blinkAnim);
		Sprite spr = new Sprite(appearAnim);
		int[] pos = cellToPixel(col, row);
		spr.position[0] = pos[0] + cellSize / 2;
		spr.position[1] = pos[1] + cellSize / 2;
		spr.userData = new int[] {col, row};
		spr.timers[2] = 8;
		addSprite(spr, col, row);
		// After 44 * speed frames the event type + 5 makes onItemSelected start shrinking the food
		// away.
		spr.setEventTimer(44 * speed, (byte) (foodType + 5));
		spr.listener = this;
	}
	
	/**
	 * Food type 0 to 3 from bits 13 and 14, e.g. flags 0x4000 give type 2.
	 */
	private final int cellType(int col, int row) {
		return (cellFlags[col][row] & 0x6000) >> 13;
	}
	
	/**
	 * Adds points times the difficulty multiplier and updates the HUD. Awards above 1 also float a
	 * four-digit popup over the head, so pellets (1 point) show none; at multiplier 3 a 10-point
	 * food adds 30 and shows 30.
	 */
	private final void addScore(int points) {
		score += points * pointMultiplier;
		
		setIntOption(host.getText("M_SNAKE_SCORE", "score"), score);
		if (points > 1) {
			int[] pos = gridToScreen(headX, headY);
			int x = pos[0];
			int y = pos[1];
			NumericDisplay s = new NumericDisplay(x, y, 4, digitsAnim);
			s.hideLeadingZeros(1);
			s.setOffset(-1);
			s.setCentered(2);
			s.setValue(points * pointMultiplier);
			s.setLifetime((short) 32767);
			s.setFlag(1024, true);
			addItem(s);
			PropertyTrack blink = new BlinkAnimation(s, 16);
			blink.setParam(3, 0 - gridSize / 2);
			blink.setParam(10220222, 0);
			blink.setParam(4, 10);
			s.addTrack(blink);
			s.setLimits(0, 0 - gridSize, BaseCanvas.width, 32767);
			s.initLimitMode((byte) 19);
			s.timers[2] = 15;
		}
	}
	
	/**
	 * Handles sprites that finished: the spawn effect shows the game-over banner when the snake is
	 * gone, food that shrank away is removed and replaced later, and the banner's expiry ends the
	 * game.
	 */
	public final void onSpriteExpired(Sprite f) {
		switch (f.timers[2]) {
		case 1:
			if (state == 3) {
				showGameOver();
				return;
			}
			break;
		
		case 7: {
			int pos[] = (int[]) f.userData;
			removeSprite(pos[0], pos[1]);
			// A random food type is scheduled 24 * speed frames later to replace the removed one.
			scheduleFood(BaseCanvas.randomBelow(4), 24 * speed);
			return;
		}
		
		case 2:
			if (state != 13) {
				endGame();
			}
			break;
		
		case 4:
			showGameOver();
			return;
		
		default:
			break;
		}
	}
	
	/**
	 * Called when a food sprite moves to its next animation: once the grow-in ends, the food
	 * becomes edible and is retagged 7.
	 */
	public final void onAnimationChange(Sprite spr) {
		switch (spr.timers[2]) {
		case 8:
			spr.timers[2] = 7;
			int[] pos = (int[]) spr.userData;
			cellFlags[pos[0]][pos[1]] &= -32769;
			cellFlags[pos[0]][pos[1]] |= 512;
			break;
		
		default:
			break;
		}
	}
	
	public final boolean keepsSprite(Sprite spr) {
		return true;
	}
	
	public final boolean onSpriteMoved(Sprite actor, int event, int value) {
		return false;
	}
	
	/**
	 * Dispatches timed events by the sprite's tag: 5 spawns scheduled food, 7 shrinks food away,
	 * 10 runs the board's phase events and 16 spawns food on a repeating timer.
	 */
	public final void onItemSelected(Sprite spr, int event) {
		switch (spr.timers[2]) {
		case 5:
			// Scheduled food spawns during play while fewer than 6 foods are live, and also while
			// waiting for the first move in state 6; the timer sprite is discarded either way.
			if ((liveSpriteCount < 6 && state == 1) || state == 6) {
				switch (event) {
				case 1:
					spawnFood(0);
					break;
				
				case 2:
					spawnFood(1);
					break;
				
				case 3:
					spawnFood(2);
					break;
				
				case 4:
					spawnFood(3);
					break;
				
				default:
					break;
				}
			}
			spr.listener = null;
			spr.dispose();
			return;
		
		case 7:
			// Food only shrinks away during play or while waiting to start; events at other times
			// are ignored.
			if (state != 1 && state != 6) {
				break;
			}
			switch (event) {
			case 5:
			case 6:
			case 7:
			case 8: {
				// Events 5 to 8 stand for food types 0 to 3; the shrink plays frames 3 down to 0
				// once, and the sprite's expiry then removes it.
				int type = event - 5;
				Animation anm = new Animation(foodAnims[type].getFrameAt(3));
				for (int frm = 2; frm >= 0; frm--) {
					anm.addFrame(foodAnims[type].getFrameAt(frm));
				}
				anm.setMaxLoops(1);
				anm.setFrameSkip(2);
				spr.setAnimation(anm);
				break;
			}
			
			default:
				break;
			}
			break;
		
		case 10:
			switch (event) {
			// Event 10 shrinks the snake one cell per step after a level, every speed frames,
			// until it is 4 long. Then food spawning stops, every food sprite turns into a spawn
			// effect and the clearing sweep starts from the outer rows.
			case 10: {
				advanceSnakeTail();
				snakeLength--;
				if (snakeLength > 4) {
					spr.setEventTimer((short) speed, (byte) 10);
					break;
				}
				wallSweepRow = 0;
				state = 8;
				spawnTimer.listener = null;
				spawnTimer.dispose();
				timerSprite.setEventTimer(2, (byte) 13);
				
				Sprite f = moveLayer.first();
				Vector eatenCells = new Vector();
				for (; f != null; f = f.next) {
					// Tags 13, 7 and 8 are the pulsing, edible and appearing food sprites.
					if (f.timers[2] != 13 && f.timers[2] != 7 && f.timers[2] != 8) {
						continue;
					}
					f.hide();
					int[] bounds = f.getBounds();
					fillBorder(bounds[0], bounds[1], bounds[2], bounds[3]);
					redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
					liveSpriteCount--;
					int pos[] = (int[]) f.userData;
					spawnSprite(pos[0], pos[1]);
					cellFlags[pos[0]][pos[1]] &= -524289;
					cellFlags[pos[0]][pos[1]] &= -513;
					cellFlags[pos[0]][pos[1]] &= -32769;
					cellFlags[pos[0]][pos[1]] &= -2049;
					eatenCells.addElement(pos);
				}
				// The sprites are unregistered in a second pass because unregistering removes them
				// from moveLayer, whose next links the first loop is walking.
				Enumeration cells = eatenCells.elements();
				while (cells.hasMoreElements()) {
					int[] cell = (int[]) cells.nextElement();
					unregisterSprite(cell[0], cell[1]);
				}
				break;
			}
			
			// Events 11 (menu run finished) and 12 (exit run after a level finished) both build
			// the level and start its reveal.
			case 11:
				loadLevel();
				startCountdown();
				break;
			
			case 12:
				loadLevel();
				startCountdown();
				break;
			
			case 13: {
				// clear the board row by row from both edges towards the middle
				for (int row = 0; row < gridCols; row++) {
					if ((cellFlags[row][wallSweepRow] & 0x100) == 0) {
						cellFlags[row][wallSweepRow] = 0;
					}
					if ((cellFlags[row][gridRows - 1 - wallSweepRow] & 0x100) == 0) {
						cellFlags[row][gridRows - 1 - wallSweepRow] = 0;
					}
				}
				updateCellTypes();
				fillBorder(0, wallSweepRow * cellSize, boardWidth + (borderX << 1), tileH << 1);
				fillBorder(0, (gridRows - 1 - wallSweepRow) * cellSize, boardWidth + (borderX << 1), tileH << 1);
				redrawRect(0, wallSweepRow * cellSize, boardWidth + (borderX << 1), tileH << 1);
				redrawRect(0, (gridRows - 1 - wallSweepRow) * cellSize, boardWidth + (borderX << 1), tileH << 1);
				if (wallSweepRow >= gridRows - 1 - wallSweepRow) {
					state = 9;
					wrapAround = false;
					break;
				}
				wallSweepRow++;
				timerSprite.setEventTimer(2, (byte) 13);
				break;
			}
			
			case 14: {
				// reveal the level row by row from the middle towards the edges
				startMusic();
				for (int row = 0; row < gridCols; row++) {
					cellFlags[row][wallSweepRow] &= -65537;
					cellFlags[row][gridRows - 1 - wallSweepRow] &= -65537;
				}
				updateCellTypes();
				redrawRect(0, wallSweepRow * cellSize, boardWidth + (borderX << 1), tileH << 1);
				redrawRect(0, (gridRows - 1 - wallSweepRow) * cellSize, boardWidth + (borderX << 1), tileH << 1);
				if (wallSweepRow == 0) {
					state = 6;
					showText(host.getText("M_SNAKE_MOVETOSTART", "move to start"));
					
					pointerGroup = new Layer();
					int[] screenPos = gridToScreen(headX, headY);
					screenPos[0] += cellSize / 2;
					screenPos[1] += cellSize / 2;
					Sprite f0 = new Sprite(screenPos[0], screenPos[1], pointerA);
					// Pointers sit one and a half cells from the head's centre, away from the up
					// direction, which is blocked because the snake starts heading down.
					f0.setRight(screenPos[0] - (cellSize + cellSize / 2));
					pointerGroup.addItem(f0);
					Sprite f1 = new Sprite(screenPos[0], screenPos[1], pointerB);
					f1.setLeft(screenPos[0] + (cellSize + cellSize / 2));
					pointerGroup.addItem(f1);
					Sprite f2 = new Sprite(screenPos[0], screenPos[1], pointerC);
					f2.setTop(screenPos[1] + (cellSize + cellSize / 2));
					pointerGroup.addItem(f2);
					pointerGroup.startBlink(GameScreen.ALIGN_CENTER);
					addItem(pointerGroup);
					if (!muteFx) {
						GameScreen.playSoundEffect(soundIntro, 1);
					}
					break;
				}
				wallSweepRow--;
				timerSprite.setEventTimer(2, (byte) 14);
				break;
			}
			
			case 15: {
				// worm mode ends: pulsing food turns back into normal food
				wormMode = false;
				for (Sprite f = moveLayer.first(); f != null; f = f.next) {
					if (f.timers[2] == 13) {
						int pos[] = (int[]) f.userData;
						int type = cellType(pos[0], pos[1]);
						f.timers[2] = 7;
						cellFlags[pos[0]][pos[1]] &= -524289;
						cellFlags[pos[0]][pos[1]] |= 512;
						Animation blinkAnim = new Animation(foodAnims[type].getFrameAt(2));
						blinkAnim.addFrame(foodAnims[type].getFrameAt(3));
						blinkAnim.setFrameSkip(2);
						f.setAnimation(blinkAnim);
						f.setEventTimer((short) (BaseCanvas.randomBelow(36) + 8) * speed, (byte) (type + 5));
					}
				}
				break;
			}
			
			case 16: {
				// worm mode is about to expire: pulsing food starts flashing
				timerSprite.setEventTimer(16 * speed, (byte) 15);
				for (Sprite fx = moveLayer.first(); fx != null; fx = fx.next) {
					if (fx.timers[2] == 13) {
						int[] position = (int[]) fx.userData;
						int type = cellType(position[0], position[1]);
						Animation d = new Animation(pulseAnim.getFrameAt(1));
						d.addFrame(foodAnims[type].getFrameAt(3));
						d.setFrameSkip(2);
						fx.setAnimation(d);
					}
				}
				break;
			}
			
			default:
				break;
			}
			return;
		
		// Spawns the next food type in turn (0, 1, 2, 3, 0, ...) while fewer than 6 are live, then
		// re-arms itself every 48 * speed frames.
		case 16:
			if (liveSpriteCount < 6) {
				spawnFood(spawnIndex);
				spawnIndex = (spawnIndex + 1) % 4;
			}
			spr.setEventTimer(48 * speed, (byte) 9);
			return;
		
		default:
			break;
		}
	}
	
	/**
	 * Starting values for a new game; gameCount 2 gives one cell of growth on the first level.
	 */
	private final void resetScores() {
		gameCount = 2;
		score = 0;
		level = 0;
		foodUnits = 5;
	}
	
	public final void initialize() {
		onCancel();
	}
	
	/**
	 * Sets up the menu: loads assets, resets scores, builds the difficulty and score labels and
	 * pointers, and starts a small snake circling the menu rectangle. The last saved difficulty is
	 * read from the record store, falling back to 3 when it cannot be read.
	 */
	public final void onCancel() {
		loadAssets();
		resetScores();
		
		showText(host.getText("M_SNAKE_CHOOSE_SNAKE", "choose your snake..."));
		
		menuGroup = new Layer();
		
		Font2 pf = host.getGameFont();
		TextStyle ps = new TextStyle(-1, 3, 26, BaseCanvas.width);
		
		difficultyLabel = new TextLabel(pf, ps, host.getText("M_SNAKE_DIFFICULTY", "difficulty"), null);
		difficultySprite = new Sprite(new Animation(difficultyLabel));
		difficultySprite.position[0] = screenWidth / 2;
		difficultySprite.setBottom(difficultyLabelBottom);
		menuGroup.addItem(difficultySprite);
		
		scoreLabel = new TextLabel(pf, ps, host.getText("M_SNAKE_SCORE", "score") + " x 0", null);
		scoreSprite = new Sprite(new Animation(scoreLabel));
		scoreSprite.position[0] = screenWidth / 2;
		scoreSprite.setBottom(scoreLabelBottom);
		menuGroup.addItem(scoreSprite);
		addItem(menuGroup);
		
		pointerGroup = new Layer();
		Sprite w0 = new Sprite(pointerA);
		w0.setRight(gridToScreen(menuLeftCol, menuTopRow)[0] - cellSize);
		w0.position[1] = pointerRowY;
		pointerGroup.addItem(w0);
		
		Sprite w1 = new Sprite(pointerB);
		w1.setLeft(gridToScreen(menuRightCol, menuTopRow)[0] + (cellSize << 1));
		w1.position[1] = pointerRowY;
		pointerGroup.addItem(w1);
		
		pointerGroup.startBlink(GameScreen.ALIGN_CENTER);
		addItem(pointerGroup);
		
		// the menu snake circles around the difficulty labels
		nextDirection = 2;
		// Head and tail start in the same cell, and four growth steps make the menu snake five
		// cells long.
		pendingSteps = 4;
		moveTick = 0;
		headX = menuLeftCol;
		headY = menuTopRow;
		tailX = headX;
		tailY = headY;
		wrapAround = false;
		
		cellFlags[tailX][tailY] |= 0x10;
		cellFlags[tailX][tailY] |= 2;
		cellFlags[tailX][tailY] |= 0x100;
		cellFlags[headX][headY] |= 0x10;
		cellFlags[headX][headY] |= 0x100;
		addSprite(snakeHead, headX, headY);
		redrawBoard();
		
		try {
			DataInputStream dis = GameScreen.openRecordStream("dsnake_dif");
			difficulty = dis.readInt();
			dis.close();
			setDifficulty(difficulty);
		} catch (Exception e) {
			setDifficulty(3);
			e.printStackTrace();
		}
		
		state = 4;
		
		setDifficulty(difficulty);
	}
	
	/**
	 * Resumes a saved game: reads the fields nextLevel wrote, in the same order, then rebuilds
	 * assets and HUD and starts the reveal of the saved level.
	 */
	public final void loadGame() throws IOException {
		DataInputStream dis = host.openSaveStream();
		score = dis.readInt();
		level = dis.readInt();
		speed = dis.readInt();
		pointMultiplier = dis.readInt();
		foodUnits = dis.readInt();
		lastFoodType = dis.readInt();
		gameCount = dis.readInt();
		dis.close();
		
		loadAssets();
		setIntOption(host.getText("M_SNAKE_FOOD", "food"), foodUnits * pointMultiplier);
		setImageOption(host.getText("M_SNAKE_FOOD", "food"), foodLabels[lastFoodType]);
		setIntOption(host.getText("M_SNAKE_SCORE", "score"), score);
		
		fillBorder(0, 0, boardWidth + (borderX << 1), boardHeight + (borderY << 1));
		updateView();
		mainGroup.visibility = Layer.VISIBLE;
		((BaseCanvas) host).repaintAll();
		layoutStartScreen();
		loadLevel();
		startCountdown();
	}
	
	/**
	 * Drops the images and graphics, restores the saved font and stops audio when the screen is
	 * discarded.
	 */
	public final void release() {
		spriteSheetImage.image = null;
		spriteSheetImage = null;
		offscreenImage = null;
		offscreenGraphics = null;
		clearMenu();
		boardAnim.clear();
		if (splashGroup != null) {
			splashGroup.dispose();
		}
		host.setGameFont(savedFont);
		BaseCanvas.audio.stopAll();
	}
	
	/**
	 * When focused is true the saved font comes back, the splash is hidden and audio stops; when
	 * false the title font, board, splash and menu are shown again and the music restarts, and the
	 * bounds are reset unless the menu is up.
	 */
	public final void setFocus(boolean focused) {
		super.setFocus(focused);
		
		if (focused) {
			host.setGameFont(savedFont);
			mainGroup.visibility = 804001;
			updateView();
			if (splashGroup != null) {
				splashGroup.hide();
			}
			BaseCanvas.audio.stopAll();
			sceneDirty = false;
			return;
		}
		updateView();
		host.setGameFont(titleFont);
		mainGroup.visibility = Layer.VISIBLE;
		if (splashGroup != null) {
			splashGroup.show();
			splashGroup.visibility = Layer.VISIBLE;
		}
		if (menuGroup != null) {
			menuGroup.show();
			menuGroup.visibility = Layer.VISIBLE;
		}
		((BaseCanvas) host).repaintAll();
		if (state != 4) {
			layoutStartScreen();
		}
		startMusic();
	}
	
	/**
	 * Runs once per frame. For the moving states it advances the snake one cell every speed calls,
	 * updates flags, eating, scoring and growth, then redraws the head and every registered
	 * sprite's cell. It also steps the dying animation, steers the menu snake and checks for the
	 * end of a level.
	 */
	public final boolean updateState() {
		justAte = false;
		move: {
			switch (state) {
			// States 1 (play), 5 (menu snake leaving after a choice) and 9 (snake leaving after a
			// level) just move.
			case 1:
			case 5:
			case 9:
				break;
			
			case 2: {
				// dying: the head eats its way back along the body
				int col = headX;
				int row = headY;
				if ((cellFlags[col][row] & 0x100) == 0) {
					state = 3;
					break move;
				}
				if (col == tailX && row == tailY) {
					snakeTail.dispose();
				}
				switch (cellFlags[col][row] & 0xF0) {
				case 16:
					headX--;
					if (headX < 0) {
						headX = gridCols - 1;
					}
					break;
				
				case 32:
					headX++;
					if (headX >= gridCols) {
						headX = 0;
					}
					break;
				
				case 64:
					headY--;
					if (headY < 0) {
						headY = gridRows - 1;
					}
					break;
				
				case 128:
					headY++;
					if (headY >= gridRows) {
						headY = 0;
					}
					break;
				
				default:
					break;
				}
				cellFlags[col][row] = 0;
				clearCell(col, row);
				spawnSprite(col, row);
				break move;
			}
			
			case 4:
				// the menu snake turns at the corners around the labels
				if (headX == menuLeftCol && headY == menuTopRow) {
					nextDirection = 2;
					break;
				}
				if (headX == menuRightCol && headY == menuTopRow) {
					nextDirection = 8;
					break;
				}
				if (headX == menuLeftCol && headY == menuBottomRow) {
					nextDirection = 4;
					break;
				}
				if (headX == menuRightCol && headY == menuBottomRow) {
					nextDirection = 1;
				}
				break;
			
			// The quit confirmation returns before any movement or drawing.
			case STATE_CONFIRM_CANCEL:
				return true;
			
			default:
				break move;
			}
			
			// At speed 3 the snake steps on every third call.
			moveTick++;
			if (moveTick == speed) {
				moveTick = 0;
				
				// The outgoing direction is written into the cell being left before the head
				// moves, which links the body towards the head.
				cellFlags[headX][headY] |= nextDirection;
				currentDirection = nextDirection;
				
				int col = headX;
				int row = headY;
				switch (nextDirection) {
				case 1:
					headX--;
					if (headX < 0) {
						// Without wrapping the head is put back at the edge and its sprite
						// disposed; later steps repeat this, so the head stays there while the
						// tail is pulled in.
						if (wrapAround) {
							headX = gridCols - 1;
						} else {
							headX++;
							snakeHead.dispose();
						}
					}
					if (hitsObstacle()) {
						onCollision(col, row);
						break move;
					}
					// Each new head cell gets the back-link to the cell it came from: moving left
					// sets 0x20, right 0x10, up 0x80, down 0x40.
					cellFlags[headX][headY] |= 0x20;
					break;
				
				case 2:
					headX++;
					if (headX == gridCols) {
						if (wrapAround) {
							headX = 0;
						} else {
							headX--;
							snakeHead.dispose();
						}
					}
					if (hitsObstacle()) {
						onCollision(col, row);
						break move;
					}
					cellFlags[headX][headY] |= 0x10;
					break;
				
				case 4:
					headY--;
					if (headY < 0) {
						if (wrapAround) {
							headY = gridRows - 1;
						} else {
							headY++;
							snakeHead.dispose();
						}
					}
					if (hitsObstacle()) {
						onCollision(col, row);
						break move;
					}
					cellFlags[headX][headY] |= 0x80;
					break;
				
				case 8:
					headY++;
					if (headY == gridRows) {
						if (wrapAround) {
							headY = 0;
						} else {
							headY--;
							snakeHead.dispose();
						}
					}
					if (hitsObstacle()) {
						onCollision(col, row);
						break move;
					}
					cellFlags[headX][headY] |= 0x40;
					break;
				
				default:
					break;
				}
				cellFlags[headX][headY] |= 0x100;
				// Eating edible food grows the snake by one and scores foodUnits. Same type as
				// last time adds 5 to foodUnits (5, 10, 15, ...), unless that would push foodUnits
				// times the multiplier past 9999; another type resets it to 5. A replacement of
				// the same type is scheduled 24 * speed frames later.
				if ((cellFlags[headX][headY] & 0x200) > 0) {
					int eatX = headX;
					int eatY = headY;
					if (!muteFx) {
						GameScreen.playSoundEffect(soundPowerUp, 1);
					}
					int type = cellType(eatX, eatY);
					removeSprite(eatX, eatY);
					pendingSteps++;
					justAte = true;
					if (type == lastFoodType) {
						foodUnits += 5;
						if (foodUnits * pointMultiplier > 9999) {
							foodUnits -= 5;
						}
					} else {
						foodUnits = 5;
					}
					lastFoodType = type;
					addScore(foodUnits);
					setIntOption(host.getText("M_SNAKE_FOOD", "food"), foodUnits * pointMultiplier);
					setImageOption(host.getText("M_SNAKE_FOOD", "food"), foodLabels[type]);
					scheduleFood(type, 24 * speed);
					cellFlags[headX][headY] |= 0x1000;
				}
				// Pulsing food in worm mode scores bonusPoints (10, 20, 40, ...), shortens the
				// snake by one while it is longer than 4, and schedules a random food.
				if ((cellFlags[headX][headY] & 0x80000) > 0) {
					int eatX = headX;
					int eatY = headY;
					if (!muteFx) {
						GameScreen.playSoundEffect(soundPowerUp, 1);
					}
					removeSprite(eatX, eatY);
					if (liveSpriteCount == 0) {
						wormMode = false;
					}
					if (snakeLength > 4) {
						advanceSnakeTail();
						snakeLength--;
					}
					justAte = true;
					addScore(bonusPoints);
					scheduleFood(BaseCanvas.randomBelow(4), 24 * speed);
					bonusPoints <<= 1;
					cellFlags[headX][headY] |= 0x1000;
				}
				// Pellets are worth 1 and count down pendingBonusCount; the cell keeps its body
				// bit.
				if ((cellFlags[headX][headY] & 0x20000) > 0) {
					cellFlags[headX][headY] &= -131073;
					pendingBonusCount--;
					addScore(1);
				}
				// A power-up starts worm mode: all edible and appearing food turns into pulsing
				// food worth bonus points, and the flash warning is scheduled 48 * speed frames
				// ahead; power-ups met while already in worm mode stay on the board.
				if (!wormMode && (cellFlags[headX][headY] & 0x40000) > 0) {
					int eatX = headX;
					int eatY = headY;
					if (!muteFx) {
						GameScreen.playSoundEffect(soundPowerUp, 1);
					}
					timerSprite.setEventTimer(48 * speed, (byte) 16);
					cellFlags[eatX][eatY] &= -262145;
					wormMode = true;
					bonusPoints = 10;
					pendingGoldCount--;
					Sprite f = moveLayer.first();
					int gap = 0;
					for (; f != null; f = f.next) {
						if (f.getTag() == 8 || f.getTag() == 7) {
							f.setTag((short) 13);
							f.setAnimation(pulseAnim.copy());
							// Every second pulsing sprite starts at frame 2, so neighbouring
							// pulses are out of step.
							if (gap % 2 == 1) {
								f.getAnimation().setFrame(2);
							}
							gap++;
							int pos[] = (int[]) f.userData;
							cellFlags[pos[0]][pos[1]] &= -32769;
							cellFlags[pos[0]][pos[1]] &= -513;
							cellFlags[pos[0]][pos[1]] |= 524288;
						}
					}
				}
				// The cell just left is redrawn now that it holds a body tile with both directions
				// set.
				drawCell(col, row, false);
				// With no growth pending the tail follows. In states 5 and 9 the tail reaching the
				// head's cell means the snake has left the board, which schedules event 11 or 12
				// after 2 * speed frames and parks in state 10.
				if (pendingSteps == 0) {
					if (state == 5 && headX == tailX && headY == tailY) {
						resetRound();
						difficultySprite.dispose();
						scoreSprite.dispose();
						snakeTail.dispose();
						timerSprite.setEventTimer((short) (speed << 1), (byte) 11);
						state = 10;
					} else if (state == 9 && headX == tailX && headY == tailY) {
						timerSprite.setEventTimer((short) (speed << 1), (byte) 12);
						snakeTail.dispose();
						state = 10;
					}
					advanceSnakeTail();
				} else {
					// While growth is pending the tail stays put and the snake lengthens by one.
					snakeLength++;
					pendingSteps--;
				}
			}
		}
		updateHeadSprite();
		// The head sorts just before sprites registered in its own row.
		snakeHead.drawOrder = headY << 1;
		moveLayer.sort();
		
		byte frame = (byte) ((BaseCanvas) host).getFrame();
		Sprite next;
		// next is read first so a sprite removed during its own update does not break the walk;
		// each sprite's cell is redrawn so its animation frame reaches the offscreen image.
		for (Sprite f = moveLayer.first(); f != null; f = next) {
			next = f.next;
			if (f == snakeHead) {
				drawSnakeHead();
			} else {
				f.update(frame);
				int[] pos = (int[]) f.userData;
				drawCell(pos[0], pos[1], true);
			}
		}
		
		// The level ends in play once every pellet and power-up is collected, unless worm mode is
		// still on with food left.
		if (state == 1 && pendingBonusCount == 0 && pendingGoldCount == 0 && (liveSpriteCount == 0 || !wormMode)) {
			nextLevel();
		}
		
		return true;
	}
	
	/**
	 * Handles keys by state using standard game actions (1 up, 2 left, 5 right, 6 down, 8 fire).
	 * The menu changes difficulty or starts, state 6 takes the first move, the banner and the
	 * dialog end or restart the game, and in play the arrows set the next direction.
	 */
	public final void keyPressed(final int keyCode) {
		int action = ((BaseCanvas) host).getGameAction(keyCode);
		switch (state) {
		case 1:
			break;
		
		case 4:
			switch (action) {
			case 2:
				// Difficulty wraps: left from 1 goes to 5 and right from 5 goes to 1.
				difficulty--;
				if (difficulty == 0) {
					difficulty = 5;
				}
				setDifficulty(difficulty);
				moveTick = 0;
				GameScreen.playSoundEffect(soundNav, 1);
				return;
			
			case 5:
				difficulty++;
				if (difficulty > 5) {
					difficulty = 1;
				}
				setDifficulty(difficulty);
				moveTick = 0;
				GameScreen.playSoundEffect(soundNav, 1);
				return;
			
			// Fire starts the game: the labels blink, the menu snake runs off the board in state
			// 5, and the chosen difficulty is saved for next time.
			case 8:
				updateView();
				mainGroup.visibility = Layer.VISIBLE;
				((BaseCanvas) host).repaintAll();
				layoutStartScreen();
				resetRound();
				pointerGroup.dispose();
				difficultySprite.startBlink(1);
				scoreSprite.startBlink(1);
				state = 5;
				GameScreen.playSoundEffect(soundSelect, 1);
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					dos.writeInt(difficulty);
					byte[] data = bos.toByteArray();
					dos.close();
					GameScreen.saveRecord("dsnake_dif", data);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			
			default:
				break;
			}
			return;
		
		// The first move can be left, right or down only; up is not accepted because the snake
		// starts heading down. The key then also sets the direction below.
		case 6:
			switch (action) {
			case 2:
			case 5:
			case 6:
				pointerGroup.dispose();
				resetRound();
				state = 1;
				spawnIndex = BaseCanvas.randomBelow(4);
				spawnTimer.setEventTimer(1, (byte) 9);
				break;
			
			default:
				return;
			}
			break;
		
		case 12:
			if (gameOverGroup != null) {
				gameOverGroup.listener = null;
			}
			endGame();
			return;
		
		// keyCode 42 and 35 are '*' and '#', matching the "* no" and "# yes" button prefixes: '*'
		// or action 15 leaves, '#' or action 17 restarts from level 1 with a fresh score.
		case 13:
			if (action != 15 && keyCode != 42) {
				if (action != 17 && keyCode != 35) {
					return;
				}
				updateView();
				setFlag(1024, true);
				host.setGameFont(titleFont);
				resetRound();
				if (pointerGroup != null) {
					pointerGroup.dispose();
				}
				updateView();
				dialogGroup.dispose();
				if (gameOverGroup != null) {
					gameOverGroup.dispose();
				}
				clearBoard();
				resetScores();
				loadLevel();
				startCountdown();
				updateView();
				mainGroup.visibility = Layer.VISIBLE;
				((BaseCanvas) host).repaintAll();
				layoutStartScreen();
				return;
			}
			dialogGroup.dispose();
			host.setGameFont(savedFont);
			host.requestTransition();
			return;
		
		default:
			return;
		}
		
		// A direction that reverses the last step taken is ignored, e.g. left is refused while
		// currentDirection is 2 (right).
		switch (action) {
		case 1:
			if (currentDirection != 8) {
				nextDirection = 4;
				return;
			}
			break;
		
		case 2:
			if (currentDirection != 2) {
				nextDirection = 1;
				return;
			}
			break;
		
		case 5:
			if (currentDirection != 1) {
				nextDirection = 2;
			}
			break;
		
		case 6:
			if (currentDirection != 4) {
				nextDirection = 8;
				return;
			}
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * The screen reports no focus while the try-again dialog is waiting.
	 */
	public final boolean isFocused() {
		if (state == 13) {
			return false;
		}
		return super.isFocused();
	}
	
	/**
	 * With muteFx set as in the static block, only the music id is fetched; the menu navigation
	 * and select sounds are always loaded.
	 */
	public final void loadSoundIds() {
		if (muteFx) {
			soundDeluxe = host.getSoundId("deluxe");
		} else {
			soundPowerUp = host.getSoundId("arp_down");
			soundIntro = host.getSoundId("r_intro");
			soundDead = host.getSoundId("r_dead");
		}
		soundNav = host.getSoundId("ui_nav");
		soundSelect = host.getSoundId("ui_sel");
	}
	
	public final int getScore() {
		return score;
	}
	
	public final void tick() {
		super.tick();
		sceneDirty = false;
	}
	
	/**
	 * Starts the music once per scene; sceneDirty stays true until tick clears it, so the reveal's
	 * repeated calls play it only once, and it is not started in the menu, the dialog or the quit
	 * confirmation.
	 */
	public final void startMusic() {
		if (!sceneDirty && state != STATE_CONFIRM_QUIT && state != 13 && state != 4) {
			GameScreen.playSoundEffect(soundDeluxe, 0);
			sceneDirty = true;
		}
	}
	
	/**
	 * In the menu or on the game-over banner the screen quits at once; otherwise it shows the quit
	 * dialog and refuses for now.
	 */
	public final boolean requestQuit() {
		if (state != 4 && state != 12) {
			host.setGameFont(titleFont);
			showQuitDialog();
			return false;
		}
		state = 14;
		return true;
	}
	
	public final ButtonItem getBackground() {
		return new Viewport(GameMenuScreen.originX, getBounds()[1] - GameMenuScreen.s_hudHeight, GameScreen.gameWidth,
				GameScreen.gameHeight + GameMenuScreen.s_hudHeight);
	}
	
	/**
	 * Without a HUD sprite the HUD is drawn as horizontal lines on every other row, with the
	 * starting parity taken from the screen's top edge so the stripes line up with it.
	 */
	public final boolean paintHud(Graphics g, int x, int y) {
		if (m_hudSprite == null) {
			g.setColor(s_fillColor[0], s_fillColor[1], s_fillColor[2]);
			for (int i = getBounds()[1] % 2 == 0 ? 0 : 1; i < GameMenuScreen.s_hudHeight; i += 2) {
				g.drawLine(GameMenuScreen.originX, y + i, GameMenuScreen.originX + GameScreen.gameWidth, y + i);
			}
		} else {
			System.out.println("Actor!");
			m_hudSprite.draw(g, super.position[0] + GameScreen.gameWidth / 2, GameMenuScreen.s_hudHeight / 2 + y);
		}
		return true;
	}
}

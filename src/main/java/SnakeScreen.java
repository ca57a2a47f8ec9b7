/*
 * Runs a snake game on a 19 by 19 grid of int cells whose bits mark snake, food and wall and
 * record each cell's entry and exit direction, drawing changes into an offscreen board image shown
 * as a sprite. updateState advances a per-frame state machine: a demo snake circles a rectangle
 * while difficulty and battleground are chosen, then collapses in an intro. After that the
 * player's snake moves once every tickPerStep frames, unwinds cell by cell after a crash and is
 * eaten from the tail after a completed level. keyPressed moves between states and queues turns,
 * and configureBoard must fill the static sizes before onCancel builds sprites.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Receives callbacks for its own sprites: vanish sprites, timer sprites and dialog buttons set
 * their listener to this, and the short stored in timers[2] tells onSpriteExpired and
 * onSpriteMoved which kind of sprite is reporting.
 */
public final class SnakeScreen extends GameMenuScreen implements ButtonItem
{
	/** counts finished flash sprites on the game over screen */
	private int pendingFlashes;

/**
 * State variables
 */
	private Sprite headSprite;
	/** sprite used to show the position of snake body */
	private Sprite bodySprite;
	/** coordinates of the cell that snake head is on */
	private int headX, headY;
	/** step counter */
	private int stepCounter;
	/** length of the snake */
	private int length;
	/** required length to complete level */
	private int targetLength;
	/** difficulty level */
	private int difficulty;
	/** number of frames per step */
	private int tickPerStep;
	/** score multiplier */
	private int scoreMultiplier;
	/** set by user input - direction at the next step */
	private int pendingDir;
	/** direction taken at the last step */
	private int lastDir;
	/** delayed growth */
	private int growth;
	/** each cell is holding an integer - flags of data, such as direction etc. */
	private int cells[][];

	/**
	 * Low-nibble bits record the direction the snake left a cell, ORed in on each step; the moving
	 * tail and removeTailCell follow them forward to find the next tail cell.
	 */
	private static final int DIR_LEFT = 1;
	private static final int DIR_RIGHT = 2;
	private static final int DIR_UP = 4;
	private static final int DIR_DOWN = 8;
	private static final int CELL_DIR_MASK = 0xF;

	/**
	 * Entry bits record which neighbour the segment came from: stepping left onto a cell marks it
	 * IN_RIGHT because the older segment lies to its right. The crash unwinding in updateState
	 * follows them from the head back toward the tail.
	 */
	private static final int CELL_DIR_IN_LEFT = 0x10;
	private static final int CELL_DIR_IN_RIGHT = 0x20;
	private static final int CELL_DIR_IN_UP = 0x40;
	private static final int CELL_DIR_IN_DOWN = 0x80;
	private static final int CELL_DIR_IN_MASK = 0xF0;

	/**
	 * Marks any occupied snake cell; isCollision and spawnFood test it, and drawCell picks the
	 * body or head sprite for such cells.
	 */
	private static final int CELL_SNAKE = 0x100;
	/** food that can still be eaten */
	private static final int CELL_EDIBLE = 0x200;
	/**
	 * Set together with CELL_EDIBLE by spawnFood; cells with this bit are drawn with their sprite
	 * from foodSprites.
	 */
	private static final int CELL_FOOD = 0x800;
	/**
	 * Set on the outer ring of cells when the battleground is enclosed. It has no sprite, so
	 * drawBorder paints the wall, and isCollision treats these cells as a crash.
	 */
	private static final int CELL_BORDER = 0x400;
	/**
	 * Added on the cell where food was eaten; drawCell and redrawCell draw snake cells carrying it
	 * with headSprite instead of bodySprite.
	 */
	private static final int CELL_SNAKE_HEAD = 0x1000;

	/**
	 * Usual order is DIFFICULTY, CHOOSE_DIFFICULTY, ENCLOSED, INTRO, GAME_SPLASH and PLAYING. A
	 * crash goes through CRASHING to CRASHED, onSpriteExpired sets GAME_OVER, and endGame leads to
	 * RETRY or EXIT. GAME_SUBMENU covers the tail removal after a completed level.
	 */
	private static final int STATE_PLAYING = 1;
	private static final int STATE_CRASHING = 2;
	private static final int STATE_CRASHED = 3;
	private static final int STATE_DIFFICULTY = 4;
	private static final int STATE_INTRO = 5;
	private static final int STATE_GAME_SPLASH = 6;
	private static final int STATE_CHOOSE_DIFFICULTY = 7;
	private static final int STATE_ENCLOSED = 8;
	private static final int STATE_GAME_OVER = 9;
	private static final int STATE_RETRY = 10;
	private static final int STATE_GAME_SUBMENU = 11;
	private static final int STATE_EXIT = 13;

	/**
	 * Sound ids stay -1 until loadSoundIds looks them up on the host.
	 */
	private static int sndNav = -1;
	private static int sndSelect = -1;
	private static int sndArp = -1;
	private static int sndIntro = -1;
	private static int sndDead = -1;

	/** enclosed/open toggle */
	private boolean enclosed = false;
	/** snake will wrap when reach map edge, if this flag is set */
	private boolean wrapEdges;

	/** cell that the snake tail is on */
	private int tailX;
	/**
	 * Pairs with tailX; the tail advances along the out bits of its cell and wraps at the grid
	 * edges.
	 */
	private int tailY;

	/**
	 * Reset to zero only in onCancel and on retry, so it carries over from level to level;
	 * addScore scales every award by scoreMultiplier.
	 */
	private int score;

	/**
	 * Copied from GameScreen.gameWidth in the constructor and used to centre the board, dialog and
	 * labels horizontally.
	 */
	private static int areaWidth;

	/** food sprites to animate */
	private Vector foodList;
	/** coordinates to sprite map */
	private Sprite foodSprites[][];
	/** reused result of cellToPixel */
	private int pixelBuffer[] = new int[2];

	/**
	 * Offscreen image of boardPixelW by boardPixelH that all cell drawing goes to through
	 * boardGraphics; boardBgAnim and boardSprite put it on screen.
	 */
	private Image boardImage;
	private Graphics boardGraphics;
	private Sprite boardSprite;
	private Sprite titleSprite;
	private Sprite difficultySprite;
	private Sprite scoreSprite;
	/**
	 * menuLayer holds the blinking arrow hints: left and right beside the menu snake, then four
	 * arrows around the head before play starts.
	 */
	private Layer menuLayer, titleLayer, difficultyLayer;
	private TextLabel difficultyLabel, scoreLabel;

	/**
	 * Sprite sheet loaded from snake.png; release drops its image.
	 */
	private ImageAsset tileImageHolder;

	private Animation bodyAnim;
	private Animation headAnim;
	private Animation cornerAnimA;
	private Animation cornerAnimB;
	private Animation cornerAnimC;
	private Animation cornerAnimD;
	private Animation foodAnim;
	private Animation boardBgAnim;
	private Animation tailAnim;
	private Animation emptyAnim;
	/**
	 * Arrow frames cut side by side on sheet row gapY, used only for the blinking hints in
	 * menuLayer.
	 */
	private Animation turnAnimLeft;
	private Animation turnAnimRight;
	private Animation turnAnimUp;
	private Animation turnAnimDown;
	/**
	 * Holds the latest layer built by showMessage; refreshLayout disposes it, so a message must
	 * have been shown before refreshLayout runs.
	 */
	private Layer dialogLayer;
	private Sprite cornerSpriteA, cornerSpriteB, cornerSpriteC, cornerSpriteD;
	private Layer retryLayer;
	/**
	 * font is the snake font loaded in onCancel; defaultFont is the host font it replaced,
	 * restored on exit, release and focus changes.
	 */
	private Font2 font, defaultFont;

	/**
	 * RGB triples: the face colour becomes the menu panel colour, the background fills the board
	 * and cleared cells, and the border colour is the lighter outline in drawBorder.
	 */
	private static int paletteFace[] = new int[] { 183, 211, 168 };
	private static int paletteBg[] = new int[] { 170, 204, 153 };

	private static int paletteBorder[] = new int[] { 127, 153, 114 };

	/**
	 * Copied into m_rightMargin in onCancel.
	 */
	private static int menuY;

	private static int bodyX, bodyY, bodyW, bodyH;
	public static int foodSheetX, foodSheetY, foodWidth, foodHeight;
	private static int blockX, blockY, blockW, blockH;
	private static int flashX, flashY, flashW, flashH;
	private static int gapY;
	private static int sheetX0, sheetY0;
	private static int dirW, dirH;
	private static int tileW, tileH;
	/**
	 * Grid and pixel sizes set by configureBoard; every case uses a 19 by 19 grid, so boardPixelW
	 * equals boardPixelH, e.g. 19 * 16 = 304 pixels at 16 pixel cells.
	 */
	private static int boardRows, boardCols, boardPixelW, boardPixelH, cellSize;
	private static int menuItemY;
	private static int topPad;
	private static int difficultyY, scoreY;

	/** starting location of snake on main menu */
	private static int startCol, endCol, startRow, endRow;
	/**
	 * x offset of the corner-sprite column in the sheet, four tiles across (4 * tileW).
	 */
	private static int blockSteps;
	/** top of the board sprite */
	private static int boardTop;
	/**
	 * Set in onCancel from cellToPixel: three cells left of the menu rectangle and one cell above
	 * it.
	 */
	private static int menuArrowX, menuArrowY;

	/**
	 * Fills the static layout from gridSize. Every case keeps a 19 by 19 board and only scales
	 * pixel sizes. Tiles are a little larger than cells (26 by 30 pixels on a 24 pixel cell), so
	 * sprites spill into the right and lower neighbours, which the redraw helpers repair. The menu
	 * rectangle runs from column 19 / 2 - 2 = 7 to 11 and from row 4 to row 10.
	 */
	public static void configureBoard()
	{
		switch (gridSize)
		{
			case 36:

				boardCols = 19;
				boardRows = boardCols;
				cellSize = 24;
				boardPixelW = boardRows * cellSize;
				boardPixelH = boardCols * cellSize;
				// topPad is subtracted when showMessage places a dialog above the screen's top
				// bound.
				topPad = 16 - 4;

				menuY = 204;
				startCol = boardRows / 2 - 2;
				endCol = boardRows / 2 + 2;
				startRow = 4;
				endRow = 10;
				difficultyY = 350;
				scoreY = 412;
				menuItemY = 220;
				boardTop = 16;
				sheetX0 = 0;
				sheetY0 = 0;
				tileW = 26;
				tileH = 30;
				// The head frame sits three tiles across the first sheet row; the body is at the
				// origin and food starts one tile across.
				bodyX = tileW * 3;
				bodyY = 0;
				bodyW = tileW;
				bodyH = tileH;
				foodSheetX = tileW;
				foodSheetY = 0;
				foodWidth = tileW;
				foodHeight = tileH;
				blockX = 0;
				// Tail vanish frames start on the second sheet row, one tile high.
				blockY = tileH;
				blockW = tileW;
				blockH = tileH;

				// Corner sprites come from the column four tiles across, stacked flashH apart.
				blockSteps = 0 + (blockW * 4);
				flashX = 0;
				flashW = 16;
				flashH = 16;
				flashY = 0;

				// Arrow frames start on the third sheet row, below the vanish frames.
				gapY = blockY + blockH;
				dirW = 18;
				dirH = 24;

				break;

			case 18:

				boardCols = 19;
				boardRows = boardCols;
				cellSize = 12;
				boardPixelW = boardRows * cellSize;
				boardPixelH = boardCols * cellSize;

				// Screens taller than 290 pixels get 6 pixels of message padding.
				topPad = BaseCanvas.height > 290 ? 6 : 0;
				menuY = 102;
				startCol = boardRows / 2 - 2;
				endCol = boardRows / 2 + 2;
				startRow = 4;
				endRow = 10;
				difficultyY = 170;
				scoreY = 200;
				menuItemY = 110;
				boardTop = 8;
				sheetX0 = 0;
				sheetY0 = 0;
				tileW = 13;
				tileH = 15;
				bodyX = tileW * 3;
				bodyY = 0;
				bodyW = tileW;
				bodyH = tileH;
				foodSheetX = tileW;
				foodSheetY = 0;
				foodWidth = tileW;
				foodHeight = tileH;
				blockX = 0;
				blockY = tileH;
				blockW = tileW;
				blockH = tileH;

				blockSteps = 0 + (blockW * 4);
				flashX = 0;
				flashW = 8;
				flashH = 8;
				flashY = 0;

				gapY = blockY + blockH;
				dirW = 9;
				dirH = 12;

				break;

			case 12:

				boardCols = 19;
				boardRows = boardCols;
				cellSize = 9;
				boardPixelW = boardRows * cellSize;
				boardPixelH = boardCols * cellSize;

				topPad = 0;
				menuY = 76;

				difficultyY = 141;
				scoreY = 160;
				menuItemY = 70;
				startCol = boardRows / 2 - 2;
				endCol = boardRows / 2 + 2;
				startRow = 4;
				endRow = 10;
				boardTop = 6;
				sheetX0 = 0;
				sheetY0 = 0;
				tileW = 10;
				tileH = 11;
				bodyX = tileW * 3;
				bodyY = 0;
				bodyW = tileW;
				bodyH = tileH;
				foodSheetX = tileW;
				foodSheetY = 0;
				foodWidth = tileW;
				foodHeight = tileH;
				blockX = 0;
				blockY = tileH;
				blockW = tileW;
				blockH = tileH;

				blockSteps = 0 + (blockW * 4);
				flashX = 0;
				flashW = 6;
				flashH = 6;
				flashY = 0;

				gapY = blockY + blockH;
				dirW = 9;
				dirH = 12;

				break;

			case 8:

				boardCols = 19;
				boardRows = boardCols;
				cellSize = 6;
				boardPixelW = boardRows * cellSize;
				boardPixelH = boardCols * cellSize;
				topPad = 0;

				menuY = 56;
				difficultyY = 92;
				scoreY = 104;
				menuItemY = 45;
				startCol = boardRows / 2 - 2;
				endCol = boardRows / 2 + 2;
				startRow = 4;
				endRow = 10;
				boardTop = 1;
				sheetX0 = 0;
				sheetY0 = 0;
				tileW = 7;
				tileH = 7;
				bodyX = tileW * 3;
				bodyY = 0;
				bodyW = tileW;
				bodyH = tileH;
				foodSheetX = tileW;
				foodSheetY = 0;
				foodWidth = tileW;
				foodHeight = tileH;
				blockX = 0;
				blockY = tileH;
				blockW = tileW;
				blockH = tileH;

				blockSteps = 0 + (blockW * 4);
				flashX = 0;
				flashW = 4;
				flashH = 4;
				flashY = 0;

				gapY = blockY + blockH;
				dirW = 5;
				dirH = 6;

				break;

			default:

				boardCols = 19;
				boardRows = boardCols;

				// Screens at least 352 pixels wide get 18 pixel cells with 20 by 22 tiles;
				// narrower ones get 16 pixel cells with 16 by 20 tiles.
				cellSize = BaseCanvas.width >= 352 ? 18 : 16;
				boardPixelW = boardRows * cellSize;
				boardPixelH = boardCols * cellSize;

				topPad = 0;
				menuY = BaseCanvas.width >= 352 ? 150 : 120;

				startCol = boardRows / 2 - 2;
				endCol = boardRows / 2 + 2;
				startRow = 4;
				endRow = 10;
				scoreY = 272;
				difficultyY = 236;
				menuItemY = 150;
				boardTop = 10;
				sheetX0 = 0;
				sheetY0 = 0;
				tileW = BaseCanvas.width >= 352 ? 20 : 16;
				tileH = BaseCanvas.width >= 352 ? 22 : 20;
				bodyX = tileW * 3;
				bodyY = 0;
				bodyW = tileW;
				bodyH = tileH;
				foodSheetX = tileW;
				foodSheetY = 0;
				foodWidth = tileW;
				foodHeight = tileH;
				blockX = 0;
				blockY = tileH;
				blockW = tileW;
				blockH = tileH;

				blockSteps = 0 + (blockW * 4);
				flashX = 0;
				flashW = 8;
				flashH = 8;
				flashY = 0;

				gapY = blockY + blockH;
				dirW = 13;
				dirH = 15;

				break;
		}
	}

	/**
	 * onCancel builds images and sprites from the static layout, so configureBoard runs here right
	 * after the base constants.
	 */
	public final void initConstants()
	{
		super.initConstants();
		configureBoard();
	}

	public SnakeScreen(GameScreen host)
	{
		super(host);
		areaWidth = GameScreen.gameWidth;
	}

	/**
	 * Renders the message with the host font into an image and places it as the only sprite of a
	 * new dialogLayer, centred on the play area with its bottom topPad above the screen's top
	 * bound. The layer is added to the host and the menu options are reset. The field is
	 * overwritten, so only the latest layer stays reachable for refreshLayout and release to
	 * dispose.
	 */
	private final void showMessage(String message)
	{
		Font2 font = host.getGameFont();
		TextStyle style = new TextStyle(-1, 3, 26, BaseCanvas.width);

		TextLabel label = new TextLabel(font, style, message, new int[] { 0, 0, 0, 0 });
		label.setRenderMode(BaseCanvas.renderMode);
		Image image = BaseCanvas.convertImage(label.render(), BaseCanvas.renderMode);

		Animation anim = new Animation(image);
		dialogLayer = new Layer();
		dialogLayer.addItem(new Sprite(anim));
		dialogLayer.setBottom(getBounds()[1] - topPad);
		dialogLayer.position[0] = areaWidth / 2 + originX;
		dialogLayer.visibility = Layer.VISIBLE;
		host.addLayer(dialogLayer);

		resetOptions();
	}

	/**
	 * Disposes the current dialog and refreshes the view and options; dialogLayer must already
	 * exist, which the first showMessage in onCancel ensures.
	 */
	private final void refreshLayout()
	{
		dialogLayer.dispose();
		updateView();
		onShow();
		applyOptions();
	}

	/**
	 * Maps level 1 to 5 to speed and scoring: tickPerStep = 6 - level and scoreMultiplier = level,
	 * so level 5 moves every frame and level 1 every fifth frame. The labels must already exist,
	 * which is why onCancel calls this only after building them. The multiplier is reset to the
	 * plain level, dropping any enclosed doubling; values outside 1 to 5 leave speed and
	 * multiplier unchanged.
	 */
	private final void setDifficulty(int dif)
	{
		difficulty = dif;

		switch (difficulty)
		{
			case 1:

				tickPerStep = 5;
				scoreMultiplier = 1;
				difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY0", "slowcoach"));
				scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);

				break;

			case 2:

				tickPerStep = 4;
				scoreMultiplier = 2;
				difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY1", "sunday driver"));
				scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);

				break;

			case 3:

				tickPerStep = 3;
				scoreMultiplier = 3;

				difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY2", "cruiser"));
				scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);

				break;

			case 4:

				tickPerStep = 2;
				scoreMultiplier = 4;

				difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY3", "boy racer"));
				scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);

				break;

			case 5:

				tickPerStep = 1;
				scoreMultiplier = 5;
				difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY4", "mentalist"));
				scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);

				break;
		}

		updateView();
	}

	/**
	 * Resets the board for a new round. It zeroes every cell and places a one-cell snake at the
	 * centre (9, 9) with wrapping on and four cells of growth queued. It then waits in GAME_SPLASH
	 * for a direction key.
	 */
	private final void startGame()
	{
		tick();
		// Disposes the previous message before the splash message below replaces it.
		refreshLayout();

		for (int y = 0; y < boardCols; y++)
		{
			for (int x = 0; x < boardRows; x++)
			{
				cells[x][y] = 0;
			}
		}

		state = STATE_GAME_SPLASH;
		// -1 matches no direction, so keyPressed refuses no first key, and updateState does not
		// step during the splash.
		pendingDir = -1;
		lastDir = -1;
		growth = 4;
		stepCounter = 0;
		length = 1;
		// targetLength counts the free cells: 19 * 19 = 361 when open; when enclosed, 361 - 38 -
		// 34 = 289, the 17 by 17 interior.
		targetLength = boardRows * boardCols;

		if (enclosed)
		{
			// take off top and bottom rows
			targetLength -= (boardCols << 1);

			// take off left and right columns except corner cells
			targetLength -= ((boardRows << 1) - 4);
		}

		headX = boardRows / 2;
		headY = boardCols / 2;

		tailX = headX;
		tailY = headY;
		wrapEdges = true;
		cells[headX][headY] |= CELL_DIR_IN_LEFT;
		cells[headX][headY] |= CELL_SNAKE;

		// The board is drawn before the border flags are set; drawBorder paints the wall, because
		// border cells have no sprite of their own.
		drawBoard();

		if (enclosed)
		{
			// draw border

			for (int y = 0; y < boardCols; y++)
			{
				for (int x = 0; x < boardRows; x++)
				{
					if (x == 0 || x == boardRows - 1 || y == 0 || y == boardCols - 1)
					{
						cells[x][y] |= CELL_BORDER;
					}
				}
			}
		}

		showMessage(host.getText("M_SNAKE_MOVETOSTART", "move to start"));

		menuLayer = new Layer();
		// cellToPixel returns the shared pixelBuffer, which is shifted in place to the head
		// centre; no other cellToPixel call happens before all four arrows are placed.
		int headXY[] = cellToPixel(headX, headY);
		headXY[0] += cellSize / 2;
		headXY[1] += cellSize / 2;
		Sprite sprite = new Sprite(headXY[0], headXY[1], turnAnimLeft);
		// Each arrow sits one and a half cells from the head centre on its own side.
		sprite.setRight(headXY[0] - (cellSize + (cellSize / 2)));
		menuLayer.addItem(sprite);

		sprite = new Sprite(headXY[0], headXY[1], turnAnimRight);
		sprite.setLeft(headXY[0] + (cellSize + (cellSize / 2)));
		menuLayer.addItem(sprite);

		sprite = new Sprite(headXY[0], headXY[1], turnAnimDown);
		sprite.setTop(headXY[1] + (cellSize + (cellSize / 2)));
		menuLayer.addItem(sprite);

		sprite = new Sprite(headXY[0], headXY[1], turnAnimUp);
		sprite.setBottom(headXY[1] - (cellSize + (cellSize / 2)));
		menuLayer.addItem(sprite);

		menuLayer.startBlink(GameScreen.ALIGN_CENTER);

		addItem(menuLayer);
		GameScreen.playSoundEffect(sndIntro, 1);
	}

	/**
	 * Guarded by STATE_EXIT, so repeated calls do nothing. After game over, when
	 * host.updateHighScore returns false, it builds the try-again dialog and waits in STATE_RETRY.
	 * Otherwise it disposes any retry dialog, asks the host for its transition and restores the
	 * host font.
	 */
	private void endGame()
	{
		if (state == STATE_EXIT)
		{
			return;
		}

		if (!host.updateHighScore(score) && state == STATE_GAME_OVER)
		{
			state = STATE_EXIT;

			retryLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
			host.buildDialogColors(retryLayer, host.getProperty("M_TRY_AGAIN"), (short) 0, 0, new int[] { 4, 4, 4, 4 });

			// With useYesNoPrefix the buttons read '#' for yes and '*' for no, matching the key
			// codes 35 and 42 that keyPressed checks in STATE_RETRY.
			Sprite yes = host.buildDialog(retryLayer,
					GameScreen.useYesNoPrefix ? "# " + host.getText("M_YES", "yes") : host.getText("M_YES", "yes"), (short) 9, 0);
			yes.setBottom(BaseCanvas.height);
			yes.setRight(BaseCanvas.width);
			yes.listener = this;

			Sprite no = host.buildDialog(retryLayer,
					GameScreen.useYesNoPrefix ? "* " + host.getText("M_NO", "no") : host.getText("M_NO", "no"), (short) 10, 0);
			no.setBottom(BaseCanvas.height);
			no.setLeft(0);
			no.listener = this;

			state = STATE_RETRY;

			host.addLayer(retryLayer);

			return;
		}

		if (retryLayer != null)
		{
			retryLayer.dispose();
		}

		state = STATE_EXIT;
		host.requestTransition();
		host.setGameFont(defaultFont);
	}

	/**
	 * Repaints the whole image: the background, the wall when enclosed (except during the intro),
	 * then every cell, food sprites included.
	 */
	private final void drawBoard()
	{
		boardGraphics.setColor(paletteBg[0], paletteBg[1], paletteBg[2]);
		boardGraphics.fillRect(0, 0, boardPixelW, boardPixelH);

		if (enclosed && state != STATE_INTRO)
		{
			drawBorder();
		}

		for (int y = 0; y < boardCols; y++)
		{
			for (int x = 0; x < boardRows; x++)
			{
				drawCell(x, y, true);
			}
		}

	}

	/**
	 * Draws three rectangles inset about one cell from the image edge. At cellSize 16 on the 304
	 * pixel board, the first starts at (14, 15) with size 275 by 276.
	 */
	private final void drawBorder()
	{
		boardGraphics.setColor(paletteBorder[0], paletteBorder[1], paletteBorder[2]);
		boardGraphics.drawRect(cellSize - 2, cellSize - 1, boardPixelW - (cellSize << 1) + 3, boardPixelH - (cellSize << 1) + 4);

		boardGraphics.setColor(0, 0, 0);
		boardGraphics.drawRect(cellSize - 2, cellSize - 2, boardPixelW - (cellSize << 1) + 3, boardPixelH - (cellSize << 1) + 4);

		boardGraphics.setColor(0, 0, 0);
		boardGraphics.drawRect(cellSize - 3, cellSize - 3, boardPixelW - (cellSize << 1) + 5, boardPixelH - (cellSize << 1) + 4);
	}

	/**
	 * Called when map is updated - attempts to redraw the block. Also redraws
	 * neigbour cells, if were affected by drawing.
	 */
	private final void drawCell(int cellX, int cellY, boolean drawFood)
	{
		// Coordinates off the grid are ignored, so callers may pass neighbours of edge cells.
		if ((cellX >= boardRows) || (cellY >= boardCols) || cellX < 0 || cellY < 0)
		{
			return;
		}

		boolean handled = false;
		int data = cells[cellX][cellY];

		// Snake cells are drawn over the existing pixels; food cells are cleared and rebuilt,
		// since the food loop in updateState redraws them every frame as their animation advances.
		if ((data & CELL_SNAKE) > 0)
		{
			if ((data & CELL_SNAKE_HEAD) > 0)
			{
				drawSprite(headSprite, cellX, cellY);
			} else
			{
				drawSprite(bodySprite, cellX, cellY);
			}

			handled = true;
		} else if (drawFood && (data & CELL_FOOD) > 0)
		{
			// clear rect first

			boardGraphics.setColor(paletteBg[0], paletteBg[1], paletteBg[2]);
			// Clears a tile-sized rectangle, larger than the cell, which also wipes this cell's
			// old overhang into its right and lower neighbours.
			boardGraphics.fillRect(cellX * cellSize, cellY * cellSize, tileW, tileH);

			// redraw nearby cells

			boardGraphics.setClip(Math.max((cellX - 1) * cellSize, 0), cellY * cellSize, cellSize << 1, cellSize);
			// The left and upper neighbours spill into this cell, so each is redrawn with the clip
			// spanning that neighbour and this cell.
			redrawCell(cellX - 1, cellY);

			boardGraphics.setClip(cellX * cellSize, Math.max((cellY - 1) * cellSize, 0), cellSize, cellSize << 1);
			redrawCell(cellX, cellY - 1);

			// The clip is reset so the food sprite shows its full tile.
			boardGraphics.setClip(0, 0, boardPixelW, boardPixelH);

			drawSprite(spriteAt(cellX, cellY), cellX, cellY);
			handled = true;
		}

		if (handled)
		{
			// redraw affected neigbours
			repaintCell(cellX + 1, cellY);
			// The right and lower neighbours are repainted clipped to their own cells, covering
			// this tile's overhang: 2 pixels right and 6 down for 26 by 30 tiles on 24 pixel
			// cells.
			repaintCell(cellX, cellY + 1);
			// repaintCell leaves its clip set, so it is restored here.
			boardGraphics.setClip(0, 0, boardPixelW, boardPixelH);

			if (enclosed && state == STATE_PLAYING)
			{
				// always redraw border on top
				drawBorder();
			}
		}
	}

	/**
	 * Redraws one cell clipped to its own square and leaves that clip in place; callers reset it.
	 */
	private final void repaintCell(int cellX, int cellY)
	{
		if ((cellX >= boardRows) || (cellY >= boardCols) || cellX < 0 || cellY < 0)
		{
			return;
		}

		boardGraphics.setClip(cellX * cellSize, cellY * cellSize, cellSize, cellSize);

		redrawCell(cellX, cellY);
	}

	/**
	 * Draws a cell's snake or food sprite under whatever clip the caller set, without clearing
	 * first; empty and border-only cells draw nothing.
	 */
	private final void redrawCell(int cellX, int cellY)
	{
		if ((cellX >= boardRows) || (cellY >= boardCols) || cellX < 0 || cellY < 0)
		{
			return;
		}

		int data = cells[cellX][cellY];

		if ((data & CELL_SNAKE) > 0)
		{
			if ((data & CELL_SNAKE_HEAD) > 0)
			{
				drawSprite(headSprite, cellX, cellY);
			} else
			{
				drawSprite(bodySprite, cellX, cellY);
			}
		} else if ((data & CELL_FOOD) > 0)
		{
			drawSprite(spriteAt(cellX, cellY), cellX, cellY);
		}
	}

	/**
	 * Moves the given sprite to the cell's pixel origin on the board image and draws it there;
	 * headSprite and bodySprite are reused for every cell this way.
	 */
	private final void drawSprite(Sprite sprite, int x, int y)
	{
		sprite.setLeft(x * cellSize);
		sprite.setTop(y * cellSize);
		sprite.draw(0, 0, boardGraphics);
	}

	/**
	 * Returns null for cells without food; drawing reaches it only when CELL_FOOD is set.
	 */
	private final Sprite spriteAt(int cellX, int cellY)
	{
		return foodSprites[cellX][cellY];
	}

	/**
	 * Zeroes every flag of the cell, then wipes it on the board image and repairs its neighbours,
	 * as drawCell does for food. Callers that need any flags kept must restore them afterwards, as
	 * the food-eating step does.
	 */
	private final void clearCell(int cellX, int cellY)
	{
		if ((cellX >= boardRows) || (cellY >= boardCols) || cellX < 0 || cellY < 0)
		{
			return;
		}

		cells[cellX][cellY] = 0;

		// clear rect first

		boardGraphics.setColor(paletteBg[0], paletteBg[1], paletteBg[2]);
		boardGraphics.fillRect(cellX * cellSize, cellY * cellSize, tileW, tileH);

		// redraw nearby cells
		boardGraphics.setClip(Math.max((cellX - 1) * cellSize, 0), cellY * cellSize, cellSize << 1, cellSize);
		redrawCell(cellX - 1, cellY);

		boardGraphics.setClip(cellX * cellSize, Math.max((cellY - 1) * cellSize, 0), cellSize, cellSize << 1);
		redrawCell(cellX, cellY - 1);

		repaintCell(cellX + 1, cellY);
		repaintCell(cellX, cellY + 1);

		boardGraphics.setClip(0, 0, boardPixelW, boardPixelH);

		// always redraw border on top
		if (enclosed && state != STATE_INTRO)
		{
			drawBorder();
		}
	}

	/**
	 * Counts only in STATE_PLAYING, so the menu and intro snakes pass through anything. A hit is a
	 * snake or border bit at the already moved head; this step has not marked that cell yet, so
	 * the test sees only its older contents.
	 */
	private final boolean isCollision()
	{
		if (state != STATE_PLAYING)
		{
			return false;
		}

		if (((cells[headX][headY] & CELL_SNAKE) <= 0) && ((cells[headX][headY] & CELL_BORDER) <= 0))
		{
			return false;
		}

		return true;
	}

	/**
	 * Puts the head back on the last occupied cell, so the unwinding in updateState starts from a
	 * snake cell; the cell that was hit is left unchanged.
	 */
	private final void enterCrash(int prevHeadX, int prevHeadY)
	{
		state = STATE_CRASHING;
		headX = prevHeadX;
		headY = prevHeadY;

		GameScreen.playSoundEffect(sndDead, 1);
	}

	/**
	 * removes the tail cell after a completed level; starts the next level
	 * once the tail reaches the head.
	 */
	private final void removeTailCell()
	{
		int oldX = tailX;
		int oldY = tailY;

		// The tail walks forward along the out bits and meets the head last; the level then rises
		// (at most to 5) and a new round starts with the score kept.
		if (oldX == headX && oldY == headY)
		{
			if (difficulty < 5)
			{
				setDifficulty(difficulty + 1);
			}

			// start game

			startGame();
			return;
		}

		switch (cells[oldX][oldY] & CELL_DIR_MASK)
		{
			case DIR_LEFT:

				tailX--;

				if (tailX < 0)
				{
					tailX = boardRows - 1;
				}

				break;

			case DIR_RIGHT:

				tailX++;

				if (tailX >= boardRows)
				{
					tailX = 0;
				}

				break;

			case DIR_UP:
				tailY--;

				if (tailY < 0)
				{
					tailY = boardCols - 1;
				}

				break;

			case DIR_DOWN:
				tailY++;

				if (tailY >= boardCols)
				{
					tailY = 0;
				}
				break;
		}

		clearCell(oldX, oldY);

		int[] pos = cellToPixel(oldX, oldY);
		// Each removed cell gets its own copy of the tail animation (frame skip 1, two loops),
		// tagged 1 for onSpriteExpired.
		Animation thisAnimation = tailAnim.copy();
		thisAnimation.setFrameSkip(1);
		thisAnimation.setMaxLoops(2);
		Sprite cursorSprite = new Sprite(thisAnimation);
		cursorSprite.setLeft(pos[0]);
		cursorSprite.setTop(pos[1]);
		cursorSprite.timers[2] = (short) 1;
		cursorSprite.listener = this;
		addItem(cursorSprite);
	}

	/**
	 * Adds the cell offset to the board sprite's top-left corner. Every call writes the same
	 * buffer, so a second call overwrites the first; read or copy each result before calling
	 * again.
	 */
	private int[] cellToPixel(int cellX, int cellY)
	{
		pixelBuffer[0] = boardSprite.getBounds()[0] + (cellX * cellSize);
		pixelBuffer[1] = boardSprite.getBounds()[1] + (cellY * cellSize);
		return pixelBuffer;
	}

	/**
	 * spawn a food in a random cell - if already occupied, look for the closest
	 * next free cell and put a food there. If no free cell is found, do
	 * nothing.
	 */
	private final void spawnFood()
	{
		// randomise location
		int col = BaseCanvas.randomBelow(boardRows);
		// The start row comes from randomBelow(boardCols - 2) while the column uses the full
		// width; the scan below can still reach every row.
		int row = BaseCanvas.randomBelow(boardCols - 2);

		int startX = col;
		int startY = row;

		do
		{
			// Any cell free of snake and border bits qualifies; its flags are replaced by food and
			// edible.
			if (((cells[col][row] & CELL_SNAKE) <= 0) && ((cells[col][row] & CELL_BORDER) <= 0))
			{
				cells[col][row] = CELL_FOOD | CELL_EDIBLE;
				Sprite foodSprite = new Sprite(foodAnim);
				foodSprite.userData = new int[] { col, row };
				foodSprites[col][row] = foodSprite;
				// Registered in the grid for drawing by cell and in foodList for the per-frame
				// loop in updateState; userData keeps the cell so that loop can redraw it.
				foodList.addElement(foodSprite);
				return;
			}

			// Scans row by row, wrapping from the last row to row 0, and stops after one full lap
			// back at the start cell; starting at (18, 5), the next cell tried is (0, 6).
			col++;

			if (col == boardRows)
			{
				col = 0;
				row++;

				if (row == boardCols)
				{
					row = 0;
				}
			}

		} while (startX != col || startY != row);
	}

	/**
	 * Awards num times scoreMultiplier and shows the total in the score option; at level 3
	 * enclosed the multiplier is 6, so food gives 6 points and level completion gives 600.
	 */
	private final void addScore(int num)
	{
		score += num * scoreMultiplier;
		setIntOption(host.getText("M_SNAKE_SCORE", "score"), score);
	}

	/**
	 * Dispatches on the tag in timers[2]. Vanish sprites (tag 1) raise the popup once the
	 * unwinding has reached STATE_CRASHED; tags 2 and 8 call endGame; tag 4 switches to GAME_OVER
	 * and shows the game-over message.
	 */
	public final void onSpriteExpired(Sprite sprite)
	{
		switch (sprite.timers[2])
		{
			case 1:

				if (state == STATE_CRASHED)
				{
					showPopup(4, 24);
					return;
				}

				break;

			case 2:

				state = STATE_GAME_OVER;
				endGame();

				break;

			case 4:

				state = STATE_GAME_OVER;
				showMessage(host.getText("M_SNAKE_GAMEOVER", "game over"), (short) 2, 100);
				return;

			case 8:

				if (state == STATE_GAME_OVER)
				{
					endGame();
					return;
				}

				break;
		}
	}

	public final void onAnimationChange(Sprite sprite)
	{
	}

	public final boolean keepsSprite(Sprite sprite)
	{
		return true;
	}

	/**
	 * Sprites tagged 5 count once each toward pendingFlashes, because clearing their listener
	 * stops further calls from reaching here; always returns false.
	 */
	public final boolean onSpriteMoved(Sprite sprite, int x, int y)
	{
		switch (sprite.timers[2])
		{
			case 5:

				sprite.listener = null;
				pendingFlashes++;

				break;
		}

		return false;
	}

	/**
	 * Event 1 moves from the confirmed difficulty to the battleground choice: the message is
	 * replaced, both labels blink, the label shows open or enclosed, and the multiplier doubles
	 * when the saved choice is enclosed.
	 */
	public final void onItemSelected(Sprite sprite, int event)
	{
		switch (event)
		{
			case 1:

				refreshLayout();
				showMessage(host.getProperty("M_SNAKE_CHOOSE_BATTLEGROUND"));
				scoreSprite.startBlink(0);
				difficultySprite.startBlink(0);

				if (enclosed)
				{
					difficultyLabel.setText(host.getText("M_SNAKE_ENCLOSED", "enclosed"));
					// setDifficulty left the plain level in the multiplier, so enclosed doubles it
					// here; keyPressed halves or doubles it again on each toggle.
					scoreMultiplier <<= 1;
					scoreLabel.setText(host.getText("M_SCORE", "score") + " x " + scoreMultiplier);
				} else
				{
					difficultyLabel.setText(host.getText("M_SNAKE_OPEN", "open"));
				}

				updateView();
				state = STATE_ENCLOSED;

				break;
		}
	}

	public final void initialize()
	{
		onCancel();
	}

	/**
	 * Builds the whole screen: fonts, the board image and cell grid, animations cut from the
	 * sheet, the board and corner sprites, the labels and the menu arrows. It then places a demo
	 * snake at the menu rectangle's top-left corner heading right and restores the saved
	 * difficulty and battleground. Each call allocates new images and sprites.
	 */
	public final void onCancel()
	{
		defaultFont = host.getGameFont();

		setBackgroundColor(null);

		host.setScreenBackground(null);

		try
		{
			// A failed font load is printed and setup continues.
			font = new Font2("/fnt_rsnake_8px.gfnt");
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Read again before switching, so defaultFont holds the host font that was in place before
		// the snake font.
		defaultFont = host.getGameFont();
		NumberLabel.setFont(font);
		host.setGameFont(font);

		GameMenuScreen.s_lineColor = new int[] { 21, 26, 19 };
		GameMenuScreen.s_borderColor = BaseCanvas.borderColor;
		GameMenuScreen.s_panelColor = paletteFace;
		GameMenuScreen.s_fillColor = paletteBg;

		m_rightMargin = menuY;

		boardImage = BaseCanvas.createImage(boardPixelW, boardPixelH, 0);
		boardGraphics = boardImage.getGraphics();

		// Indexed [x][y], the first index below boardRows and the second below boardCols; on the
		// 19 by 19 grid both limits are 19.
		cells = new int[boardRows][boardCols];

		try
		{
			tileImageHolder = new ImageAsset("snake.png");
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		ImageAsset imageHolder = tileImageHolder;
		emptyAnim = new Animation();
		// Cuts animations using the configureBoard offsets: body at the origin, head three tiles
		// across, two food frames from one tile across, four vanish frames on the second row,
		// corners in the column four tiles across and arrows on the third row. With 20 by 22
		// tiles, that puts the head at x 60, the corners at x 80 and the arrows at y 44.
		bodyAnim = new Animation(imageHolder, 0, 0, tileW, tileH, 1);
		headAnim = new Animation(imageHolder, bodyX, bodyY, bodyW, bodyH, 1);
		foodAnim = new Animation(imageHolder, foodSheetX, 0, foodWidth, foodHeight, 2);

		tailAnim = new Animation(imageHolder, 0, blockY, blockW, blockH, 4);

		boardBgAnim = new Animation(boardImage, 0, 0, boardPixelW, boardPixelH, 1);
		cornerAnimA = new Animation(imageHolder, blockSteps, 0, flashW, flashH, 1);
		cornerAnimB = new Animation(imageHolder, blockSteps, flashH, flashW, flashH, 1);
		cornerAnimC = new Animation(imageHolder, blockSteps, flashH << 1, flashW, flashH, 1);
		cornerAnimD = new Animation(imageHolder, blockSteps, flashH * 3, flashW, flashH, 1);

		turnAnimLeft = new Animation(imageHolder, 0, gapY, dirW, dirH, 1);
		turnAnimRight = new Animation(imageHolder, 0 + dirW, gapY, dirW, dirH, 1);
		turnAnimUp = new Animation(imageHolder, 0 + (dirW << 1), gapY, dirW, dirH, 1);
		turnAnimDown = new Animation(imageHolder, 0 + (dirW * 3), gapY, dirW, dirH, 1);

		// set up background sprite
		boardSprite = new Sprite(boardBgAnim);

		// cellToPixel reads the board sprite's bounds, so this position must be set before any
		// cellToPixel call.
		boardSprite.position[0] = areaWidth / 2;
		boardSprite.setTop(boardTop);
		addItem(boardSprite, 10);

		titleLayer = new Layer();
		titleLayer.setAnimation(new Animation(this));
		titleSprite = new Sprite(emptyAnim);
		titleSprite.setTop(boardSprite.getBottom());
		titleSprite.position[0] = BaseCanvas.width / 2;

		titleLayer.addItem(titleSprite);
		addItem(titleLayer, 0);

		// small corners

		cornerSpriteA = new Sprite(cornerAnimA);
		cornerSpriteB = new Sprite(cornerAnimB);
		cornerSpriteC = new Sprite(cornerAnimC);
		cornerSpriteD = new Sprite(cornerAnimD);

		// One small corner sprite is pinned to each corner of the board sprite.
		cornerSpriteA.setLeft(boardSprite.getBounds()[0]);
		cornerSpriteA.setTop(boardSprite.getBounds()[1]);
		addItem(cornerSpriteA, 11);

		cornerSpriteB.setRight(boardSprite.getRight());
		cornerSpriteB.setTop(boardSprite.getBounds()[1]);
		addItem(cornerSpriteB, 11);

		cornerSpriteC.setLeft(boardSprite.getBounds()[0]);
		cornerSpriteC.setBottom(boardSprite.getBottom());
		addItem(cornerSpriteC, 11);

		cornerSpriteD.setRight(boardSprite.getRight());
		cornerSpriteD.setBottom(boardSprite.getBottom());
		addItem(cornerSpriteD, 11);

		bodySprite = new Sprite(bodyAnim);
		headSprite = new Sprite(headAnim);
		new Sprite(foodAnim);
		foodSprites = new Sprite[boardRows][boardCols];
		foodList = new Vector();

		boardGraphics.setColor(paletteBg[0], paletteBg[1], paletteBg[2]);
		boardGraphics.fillRect(0, 0, boardPixelW, boardPixelH);

		menuArrowX = cellToPixel(startCol, 0)[0] - (cellSize * 3);
		menuArrowY = cellToPixel(0, startRow)[1] - cellSize;

		cellToPixel(endCol, 0);
		cellToPixel(0, endRow);

		addIntOption(host.getText("M_SNAKE_SCORE", "score"), -1);
		resetOptions();

		host.repaintAll();

		updateView();
		score = 0;

		// This first message creates dialogLayer, which refreshLayout later disposes.
		showMessage(host.getText("M_SNAKE_CHOOSE_SNAKE", "choose your snake..."));

		difficultyLayer = new Layer();
		Font2 font = host.getGameFont();
		TextStyle style = new TextStyle(-1, 3, 26, BaseCanvas.width);

		difficultyLabel = new TextLabel(font, style, host.getText("M_SNAKE_DIFFICULTY", "difficulty"), null);

		difficultySprite = new Sprite(new Animation(difficultyLabel));

		difficultySprite.position[0] = areaWidth / 2;
		difficultySprite.setBottom(difficultyY);
		difficultyLayer.addItem(difficultySprite);

		scoreLabel = new TextLabel(font, style, host.getText("M_SNAKE_SCORE", "score") + " x 0", null);

		scoreSprite = new Sprite(new Animation(scoreLabel));

		scoreSprite.position[0] = areaWidth / 2;
		scoreSprite.setBottom(scoreY);
		difficultyLayer.addItem(scoreSprite);

		addItem(difficultyLayer);

		menuLayer = new Layer();
		// Arrows flank the menu rectangle: the left one ends a cell before column startCol, the
		// right one starts two cells past endCol, and both sit at menuItemY.
		Sprite sprite = new Sprite(turnAnimLeft);
		int arrowX = cellToPixel(startCol, startRow)[0];
		sprite.setRight(arrowX - cellSize);
		sprite.position[1] = menuItemY;
		menuLayer.addItem(sprite);

		sprite = new Sprite(turnAnimRight);
		sprite.setLeft(cellToPixel(endCol, startRow)[0] + (cellSize << 1));
		sprite.position[1] = menuItemY;
		menuLayer.addItem(sprite);

		menuLayer.startBlink(GameScreen.ALIGN_CENTER);

		addItem(menuLayer);

		// Demo snake: one cell at (7, 4) on the 19 grid, heading right with four cells of growth
		// and no wrapping; updateState steers it round the rectangle while the menus are up.
		pendingDir = DIR_RIGHT;
		growth = 4;
		stepCounter = 0;
		headX = startCol;
		headY = startRow;
		tailX = headX;
		tailY = headY;
		wrapEdges = false;
		cells[headX][headY] |= CELL_DIR_IN_LEFT;
		cells[headX][headY] |= CELL_SNAKE;
		state = STATE_DIFFICULTY;

		// read difficulty and battleground
		try
		{
			// The record holds an int difficulty followed by a boolean enclosed, the layout
			// keyPressed writes when the battleground is confirmed; any failure falls back to
			// level 3.
			DataInputStream in = GameScreen.openRecordStream("rsnake_dif");
			difficulty = in.readInt();
			enclosed = in.readBoolean();
			in.close();
			setDifficulty(difficulty);
		} catch (Exception e)
		{
			setDifficulty(3);
			e.printStackTrace();
		}

		drawBoard();
		updateView();
		setDifficulty(difficulty);
	}

	public final void loadGame()
	{
	}

	/**
	 * Drops the sheet and board images, hides the popup, disposes the latest dialog and restores
	 * the host font; it requires onCancel to have run, since it dereferences tileImageHolder and
	 * boardBgAnim.
	 */
	public final void release()
	{
		super.clearMenu();

		tileImageHolder.image = null;
		tileImageHolder = null;

		boardImage = null;
		boardGraphics = null;

		hidePopup();

		boardBgAnim.clear();

		if (dialogLayer != null)
		{
			dialogLayer.dispose();
		}

		host.setGameFont(defaultFont);
	}

	/**
	 * Gaining focus hides the message dialog and switches to the host font; losing it shows the
	 * dialog and difficulty labels again with the snake font.
	 */
	public final void setFocus(boolean active)
	{
		super.setFocus(active);

		if (active)
		{
			titleLayer.visibility = 804001;

			updateView();

			host.setGameFont(defaultFont);

			if (dialogLayer != null)
			{
				dialogLayer.hide();
			}
		} else
		{
			updateView();

			host.setGameFont(font);

			if (dialogLayer != null)
			{
				dialogLayer.show();
				dialogLayer.visibility = Layer.VISIBLE;
			}

			if (difficultyLayer != null)
			{
				difficultyLayer.show();
				difficultyLayer.visibility = Layer.VISIBLE;
			}

			host.repaintAll();

			if (state != STATE_DIFFICULTY && state != STATE_ENCLOSED)
			{
				updateView();
			}
		}
	}

	/**
	 * Runs once per frame and always returns true. Inside the labelled block step, a plain break
	 * from the state switch falls into the movement code below it, while break step skips
	 * movement. The food loop after the block runs in every state.
	 */
	public final boolean updateState()
	{
		step:
		{
			switch (state)
			{
				case STATE_PLAYING:
				case STATE_INTRO:

					break;

				case STATE_CRASHING:
				{
					// remove the snake cell by cell, starting at the head
					int cellX = headX;
					int cellY = headY;

					// The tail cell's entry bits point at a cell already cleared, so reaching a
					// non-snake cell ends the unwinding.
					if ((cells[cellX][cellY] & CELL_SNAKE) == 0)
					{
						state = STATE_CRASHED;
						break step;
					}

					// Follows the entry bits back toward the tail, wrapping at the edges, and
					// removes one cell per frame.
					switch (cells[cellX][cellY] & CELL_DIR_IN_MASK)
					{
						case CELL_DIR_IN_LEFT:
							headX--;

							if (headX < 0)
							{
								headX = boardRows - 1;
							}

							break;

						case CELL_DIR_IN_RIGHT:
							headX++;

							if (headX >= boardRows)
							{
								headX = 0;
							}

							break;

						case CELL_DIR_IN_UP:
							headY--;

							if (headY < 0)
							{
								headY = boardCols - 1;
							}

							break;

						case CELL_DIR_IN_DOWN:
							headY++;

							if (headY >= boardCols)
							{
								headY = 0;
							}

							break;
					}

					// The cell is cleared only after the next cell has been chosen, since
					// clearCell erases the bits just read.
					clearCell(cellX, cellY);

					int[] pos = cellToPixel(cellX, cellY);
					Animation thisAnimation = tailAnim.copy();
					thisAnimation.setFrameSkip(1);
					thisAnimation.setMaxLoops(2);
					Sprite vanishSprite = new Sprite(thisAnimation);
					vanishSprite.setLeft(pos[0]);
					vanishSprite.setTop(pos[1]);
					vanishSprite.timers[2] = (short) 1;
					vanishSprite.listener = this;
					addItem(vanishSprite);

					break step;
				}

				case STATE_DIFFICULTY:
				case STATE_ENCLOSED:

					// the menu snake runs around the corners of a rectangle
					if (headX == startCol && headY == startRow)
					{
						// Headings are set at (startCol, startRow), (endCol, startRow), (endCol,
						// endRow) and (startCol, endRow), and these plain breaks fall through to
						// the step. On the 19 grid the loop is 20 cells long, so the five-cell
						// demo snake never meets its tail.
						pendingDir = DIR_RIGHT;
						break;
					}

					if (headX == endCol && headY == startRow)
					{
						pendingDir = DIR_DOWN;
						break;
					}

					if (headX == startCol && headY == endRow)
					{
						pendingDir = DIR_UP;
						break;
					}

					if (headX == endCol && headY == endRow)
					{
						pendingDir = DIR_LEFT;
					}

					break;

				case STATE_GAME_OVER:

					// Waits until eight flash sprites have reported through onSpriteMoved, then
					// resets the count and adds a sprite tagged 8 with lifetime 120, whose expiry
					// calls endGame.
					if (pendingFlashes == 8)
					{
						for (int i = 0; i < 4; i++)
						{
							PropertyTrack blink = new BlinkAnimation(null, 15);
							blink.setParam(3, 0 - (gridSize / 8));
							blink.setParam(1, ((Sprite) null).position[0] - (gridSize / 4));
							blink.setParam(0, ((Sprite) null).position[0] + (gridSize / 4));
							blink.setParam(10220222, 127);
							((Sprite) null).addTrack(blink);
						}
						for (int i = 4; i < 8; i++)
						{
							PropertyTrack blink = new BlinkAnimation(null, 15);
							blink.setParam(3, (gridSize / 8));
							blink.setParam(1, ((Sprite) null).position[0] - (gridSize / 4));
							blink.setParam(0, ((Sprite) null).position[0] + (gridSize / 4));
							blink.setParam(10220222, 127);
							((Sprite) null).addTrack(blink);
						}

						pendingFlashes = 0;
						Sprite sprite = new Sprite();
						sprite.timers[2] = (short) 8;
						sprite.setLifetime((short) 120);
						sprite.listener = this;
						addItem(sprite);
					}

					break step;

				case STATE_GAME_SUBMENU:

					// Removes one tail cell per frame after a completed level, until the tail
					// meets the head and the next level starts.
					removeTailCell();
					break step;

				default:

					// Other states, such as GAME_SPLASH, CHOOSE_DIFFICULTY, CRASHED, RETRY and
					// EXIT, take no step.
					break step;
			}

			stepCounter++;

			// Compared with != rather than >=, so stepCounter must be reset whenever tickPerStep
			// shrinks, as keyPressed does; with the counter at 4 and the speed changed from 5 to
			// 2, it would otherwise climb past 2 and miss the match.
			if (stepCounter != tickPerStep)
			{
				break step;
			}

			stepCounter = 0;

			// Stores the heading as the out bits of the cell being left; the tail follows them
			// later.
			cells[headX][headY] |= pendingDir;
			// keyPressed checks turns against lastDir, so several presses within one step cannot
			// reverse the snake.
			lastDir = pendingDir;

			int prevX = headX;
			int prevY = headY;

			switch (pendingDir)
			{
				case DIR_LEFT:

					headX--;

					if (headX < 0)
					{
						// Without wrapping (the demo snake), the head undoes the move and stays on
						// the same cell.
						if (wrapEdges)
						{
							headX = boardRows - 1;
						} else
						{
							headX++;
						}
					}

					// Collision is tested before the new cell is marked, so the cell that was hit
					// keeps its contents.
					if (isCollision())
					{
						enterCrash(prevX, prevY);
						break step;
					}

					cells[headX][headY] |= CELL_DIR_IN_RIGHT;

					break;

				case DIR_RIGHT:

					headX++;

					if (headX == boardRows)
					{
						if (wrapEdges)
						{
							headX = 0;
						} else
						{
							headX--;
						}
					}

					if (isCollision())
					{
						enterCrash(prevX, prevY);
						break step;
					}

					cells[headX][headY] |= CELL_DIR_IN_LEFT;
					break;

				case DIR_UP:

					headY--;

					if (headY < 0)
					{
						if (wrapEdges)
						{
							headY = boardCols - 1;
						} else
						{
							headY++;
						}
					}

					if (isCollision())
					{
						enterCrash(prevX, prevY);
						break step;
					}

					cells[headX][headY] |= CELL_DIR_IN_DOWN;

					break;

				case DIR_DOWN:

					headY++;

					if (headY == boardCols)
					{
						if (wrapEdges)
						{
							headY = 0;
						} else
						{
							headY--;
						}
					}

					if (isCollision())
					{
						enterCrash(prevX, prevY);
						break step;
					}

					cells[headX][headY] |= CELL_DIR_IN_UP;
					break;

			}

			cells[headX][headY] |= CELL_SNAKE;

			// detect food collision

			if ((cells[headX][headY] & CELL_EDIBLE) > 0)
			{
				int foodX = headX;
				int foodY = headY;

				// The food bits are removed, the sprite is dropped from both the list and the
				// grid, and one more cell of growth is queued.
				cells[foodX][foodY] &= (~CELL_EDIBLE);
				cells[foodX][foodY] &= (~CELL_FOOD);
				foodList.removeElement(foodSprites[foodX][foodY]);
				foodSprites[foodX][foodY] = null;

				growth++;

				// clearCell zeroes the cell, so its flags, now holding this step's entry and snake
				// bits, are saved and restored; the head bit makes this cell draw with headSprite.
				int prev = cells[foodX][foodY];
				clearCell(headX, headY);
				cells[foodX][foodY] = prev;
				cells[foodX][foodY] |= CELL_SNAKE_HEAD;
				cells[foodX][foodY] |= CELL_SNAKE;

				// New food is spawned after the head occupies this cell, so it cannot land under
				// the head.
				spawnFood();
				addScore(1);
				GameScreen.playSoundEffect(sndArp, 1);
			}

			// drawFood is false here; the food loop at the end of the frame redraws food cells.
			drawCell(headX, headY, false);

			// move the tail unless the snake is growing

			if (growth == 0)
			{
				// The out bits are read before clearCell erases them.
				int dir = (cells[tailX][tailY] & CELL_DIR_MASK);
				clearCell(tailX, tailY);

				switch (dir)
				{
					case DIR_LEFT:
						tailX--;

						if (tailX < 0)
						{
							tailX = boardRows - 1;
						}

						break;

					case DIR_RIGHT:
						tailX++;

						if (tailX == boardRows)
						{
							tailX = 0;
						}

						break;

					case DIR_UP:
						tailY--;

						if (tailY < 0)
						{
							tailY = boardCols - 1;
						}

						break;

					case DIR_DOWN:
						tailY++;

						if (tailY == boardCols)
						{
							tailY = 0;
						}
						break;
				}

				// During the intro the demo snake keeps its last heading and, without wrapping,
				// halts at the board edge while the tail catches up; when the tail reaches the
				// head, the labels go and the real round begins.
				if (state == STATE_INTRO && headX == tailX && headY == tailY)
				{
					difficultySprite.dispose();
					scoreSprite.dispose();
					startGame();
				}
			} else
			{
				// While growth is pending, the tail stays put and the snake gains one cell per
				// step.
				growth--;
				length++;

				// Equality suffices because length rises by exactly one per step; on the enclosed
				// board, 289 fills every interior cell.
				if (length == targetLength)
				{
					// level complete!

					addScore(100);
					showMessage(host.getText("M_SNAKE_LEVELCOMPLETE", "Level Complete"));
					state = STATE_GAME_SUBMENU;
					GameScreen.playSoundEffect(sndIntro, 1);
				}
			}
		}

		// Food sprites are advanced and redrawn every frame, whatever the state.
		int frame = host.getFrame();
		Enumeration e = foodList.elements();

		while (e.hasMoreElements())
		{
			Sprite food = (Sprite) e.nextElement();
			food.update((byte) frame);
			int cell[] = (int[]) food.userData;
			drawCell(cell[0], cell[1], true);
		}

		return true;
	}

	/**
	 * Handles input per state. Only PLAYING and the first direction key in GAME_SPLASH fall
	 * through to the turn handling at the end; every other case returns.
	 */
	public final void keyPressed(int code)
	{
		int action = host.getGameAction(code);

		switch (state)
		{
			case STATE_PLAYING:

				break;

			case STATE_DIFFICULTY:

				switch (action)
				{
					case Canvas.LEFT:

						difficulty--;

						// The level wraps: left from 1 gives 5, and right from 5 gives 1.
						if (difficulty == 0)
						{
							difficulty = 5;
						}

						setDifficulty(difficulty);
						// Reset because updateState steps only when stepCounter equals tickPerStep
						// exactly.
						stepCounter = 0;
						GameScreen.playSoundEffect(sndNav, 1);
						return;

					case Canvas.RIGHT:

						difficulty++;

						if (difficulty > 5)
						{
							difficulty = 1;
						}

						setDifficulty(difficulty);

						stepCounter = 0;
						GameScreen.playSoundEffect(sndNav, 1);

						return;

					case Canvas.FIRE:
						updateView();
						GameScreen.playSoundEffect(sndSelect, 1);
						difficultySprite.startBlink(1);
						scoreSprite.startBlink(1);
						difficultySprite.setEventTimer(1, (byte) 1);
						difficultySprite.listener = this;
						// STATE_CHOOSE_DIFFICULTY waits: updateState takes no step and keyPressed
						// ignores keys there, until onItemSelected moves on to the battleground
						// choice.
						state = STATE_CHOOSE_DIFFICULTY;
						break;
				}

				return;

			case STATE_GAME_SPLASH:

				switch (action)
				{
					case Canvas.UP:
					case Canvas.LEFT:
					case Canvas.RIGHT:
					case Canvas.DOWN:
						// gameplay
						refreshLayout();
						menuLayer.dispose();
						state = STATE_PLAYING;
						spawnFood();
						host.setScreenBackground(null);
						setIntOption(host.getText("M_SNAKE_SCORE", "score"), score);
						break;

					default:
						return;
				}

				break;

			case STATE_ENCLOSED:

				switch (action)
				{
					case Canvas.LEFT:
					case Canvas.RIGHT:

						GameScreen.playSoundEffect(sndNav, 1);

						if (enclosed)
						{
							// switch to open

							enclosed = false;
							difficultyLabel.setText(host.getText("M_SNAKE_OPEN", "open"));
							// A multiplier doubled on entering enclosed is even, so halving gives
							// back the level's value: 3 becomes 6 and then 3 again.
							scoreMultiplier /= 2;
							scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
							drawBoard();
						} else
						{
							enclosed = true;
							difficultyLabel.setText(host.getText("M_SNAKE_ENCLOSED", "enclosed"));
							scoreMultiplier <<= 1;
							scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + scoreMultiplier);
							drawBoard();
						}
						updateView();
						return;

					case Canvas.FIRE:
						updateView();
						host.repaintAll();
						updateView();

						GameScreen.playSoundEffect(sndSelect, 1);
						menuLayer.dispose();
						difficultySprite.startBlink(1);
						scoreSprite.startBlink(1);
						// In the intro the demo snake stops steering and collapses, and drawBoard
						// leaves the wall out until startGame.
						state = STATE_INTRO;

						drawBoard();

						// save difficulty and battleground

						try
						{
							// Saved as an int difficulty then a boolean enclosed, the layout
							// onCancel reads back; on success the method returns at once.
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(bout);
							out.writeInt(difficulty);
							out.writeBoolean(enclosed);
							byte[] data = bout.toByteArray();
							out.close();
							GameScreen.saveRecord("rsnake_dif", data);
							return;
						} catch (Exception e)
						{
							e.printStackTrace();
						}

						break;

				}

				return;

			case STATE_GAME_OVER:
				endGame();
				return;

			case STATE_RETRY:

				// '*' (code 42) or action 15 leaves the game. '#' (code 35) or action 17 restarts
				// with score zero at the current difficulty and battleground. Other keys are
				// ignored.
				if (action != 15 && code != 42)
				{
					if (action != 17 && code != 35)
					{
						return;
					}

					// try again
					onShow();
					setFlag(1024, true);
					host.setGameFont(font);
					refreshLayout();

					if (menuLayer != null)
					{
						menuLayer.dispose();
					}

					retryLayer.dispose();
					updateView();
					host.repaintAll();
					updateView();

					score = 0;

					startGame();

					return;
				}

				retryLayer.dispose();
				host.setGameFont(defaultFont);
				host.requestTransition();

				return;

			default:
				return;
		}

		// A turn is refused only when it reverses lastDir, the direction actually taken at the
		// last step, not the queued pendingDir.
		switch (action)
		{
			case Canvas.UP:

				if (lastDir != DIR_DOWN)
				{
					pendingDir = DIR_UP;
				}

				break;

			case Canvas.LEFT:

				if (lastDir != DIR_RIGHT)
				{
					pendingDir = DIR_LEFT;
				}

				break;

			case Canvas.RIGHT:

				if (lastDir != DIR_LEFT)
				{
					pendingDir = DIR_RIGHT;
				}

				break;

			case Canvas.DOWN:

				if (lastDir != DIR_UP)
				{
					pendingDir = DIR_DOWN;
				}

				break;
		}
	}

	/**
	 * Paints the screen below the HUD in the border colour and overlays a line on every other row,
	 * starting one row below the HUD's bottom edge; always returns true.
	 */
	public final boolean draw(Graphics g, int ox, int oy)
	{
		g.setColor(s_borderColor[0], s_borderColor[1], s_borderColor[2]);
		g.fillRect(0, GameMenuScreen.s_hudHeight, BaseCanvas.width, BaseCanvas.height - GameMenuScreen.s_hudHeight);

		for (int i = GameMenuScreen.s_hudHeight; i < BaseCanvas.height; i += 2)
		{
			g.setColor(s_lineColor[0], s_lineColor[1], s_lineColor[2]);
			g.drawLine(0, i + 1, BaseCanvas.width, i + 1);
		}

		return true;
	}

	/**
	 * Reports unfocused while the retry dialog is up.
	 */
	public final boolean isFocused()
	{
		if (state == STATE_RETRY)
		{
			return false;
		}

		return super.isFocused();
	}

	public final void loadSoundIds()
	{
		sndArp = host.getSoundId("arp_down");
		sndIntro = host.getSoundId("r_intro");
		sndDead = host.getSoundId("r_dead");
		sndNav = host.getSoundId("ui_nav");
		sndSelect = host.getSoundId("ui_sel");
	}

	public final int getScore()
	{
		return score;
	}

	public final void startMusic()
	{
	}

	/**
	 * In states other than the difficulty menu and game over, it shows the quit dialog with the
	 * snake font and refuses the quit. From those two states it marks the screen exiting and
	 * allows the quit.
	 */
	public final boolean requestQuit()
	{
		if (state != STATE_DIFFICULTY && state != STATE_GAME_OVER)
		{
			host.setGameFont(font);
			showQuitDialog();
			return false;
		}

		state = STATE_EXIT;
		return true;
	}

	public final ButtonItem getBackground()
	{
		// The viewport covers the game area plus the HUD strip above the screen's top bound.
		return new Viewport(GameMenuScreen.originX, getBounds()[1] - GameMenuScreen.s_hudHeight, GameScreen.gameWidth,
				GameScreen.gameHeight + GameMenuScreen.s_hudHeight);
	}

	/**
	 * Without a HUD sprite, draws a line on every other row of the HUD, starting at row 0 or 1 to
	 * follow the parity of the screen's top bound; otherwise the sprite is drawn centred on the
	 * HUD.
	 */
	public final boolean paintHud(Graphics g, int x, int y)
	{
		if (super.m_hudSprite == null)
		{
			g.setColor(GameMenuScreen.s_lineColor[0], GameMenuScreen.s_lineColor[1], GameMenuScreen.s_lineColor[2]);
			int startY = getBounds()[1] % 2 == 0 ? 0 : 1;

			for (int i = startY; i < GameMenuScreen.s_hudHeight; i += 2)
			{
				g.drawLine(GameMenuScreen.originX, y + i, GameMenuScreen.originX + GameScreen.gameWidth, y + i);
			}
		} else
		{
			super.m_hudSprite.draw(g, position[0] + GameScreen.gameWidth / 2, GameMenuScreen.s_hudHeight / 2 + y);
		}

		return true;
	}

}

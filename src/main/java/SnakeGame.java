/*
 * Runs a snake game on a 19 by 19 grid where every cell is an int of bit flags, drawn into a board
 * bitmap that is repainted only in the cells that change. updateState runs each frame and moves
 * the snake once every stepDelay frames through a state machine: a menu snake circles while the
 * difficulty is chosen, then the level waits for a first direction key, then play, crash, level
 * complete and game over follow. keyPressed feeds pendingDir and drives the menus. Timer sprites
 * come back through onItemSelected and onSpriteExpired, keyed by the tag in timers[2], to add food
 * and release enemies. Enemies are GridWalker objects given this game and the same grid.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnakeGame extends GameMenuScreen {
	/**
	 * Values of state. updateState and keyPressed branch on it, and states missing from their
	 * switches do nothing there.
	 */
	private static final int STATE_PLAYING = 1;
	private static final int STATE_CRASHING = 2;
	private static final int STATE_CRASHED = 3;
	private static final int STATE_DIFFICULTY = 4;
	private static final int STATE_INTRO = 5;
	private static final int STATE_MOVETOSTART = 6;
	private static final int STATE_GAME_OVER = 9;
	private static final int STATE_RETRY = 10;
	private static final int STATE_LEVEL_COMPLETE = 11;
	private static final int STATE_EXIT = 13;

	/** food on the field at once */
	private static final int FOOD_COUNT = 3;
	/** steps between two enemies coming out */
	private static final int RELEASE_STEPS = 32;

	private static final String[] difficultyNames = {"slowcoach", "sunday driver", "cruiser", "boy racer", "mentalist"};

	private static int sndNav = -1;
	private static int sndSelect = -1;
	private static int sndArp = -1;
	private static int sndIntro = -1;
	private static int sndDead = -1;

	/**
	 * RGB triples for the board fill, the HUD panel, the stripe lines and the background, handed
	 * to GameMenuScreen in loadBoard.
	 */
	private static int[] paletteBoard = {15, 17, 78};
	private static int[] paletteHud = {40, 42, 120};
	private static int[] paletteLines = {10, 11, 50};
	private static int[] paletteBg = {5, 6, 30};

	/**
	 * Layout values set by prepareSprites. The grid size, cell size and sheet offsets must be in
	 * place before loadBoard cuts the sheet into animations.
	 */
	static int gridCols;
	static int gridRows;
	static int cellWidth;
	static int cellHeight;
	static int[] trailColor;
	static int[] trailColorStep;
	static int battleFoodX, battleFoodY, battleFoodWidth, battleFoodHeight;
	static int enemyFedX, enemyFrameOffset, enemyY, enemyWidth, enemyHeight;
	static int enemyHeadX, enemyHeadY, enemyHeadWidth, enemyHeadHeight;
	static int enemyTailX, enemyTailY;
	static int generatorX, generatorY, generatorWidth, generatorHeight;
	private static int playerRowY;
	private static int vanishY;
	private static int boardWidth, boardHeight, boardTop;
	private static int menuOffset;
	private static int menuLeftCol, menuRightCol, menuTopRow, menuBottomRow;
	private static int difficultyLabelBottom, scoreLabelBottom, pointerRowY;
	/** cells the enemies come out of */
	private static int[][] generators;

	private ImageAsset sheet;
	private Image boardImage;
	private Graphics boardGraphics;
	private Animation boardAnim;
	Animation[] headFrames, headPoweredFrames, tailFrames, bodyFrames, fullBodyFrames;
	private Animation[] playerHeads, playerTails, playerBodies;
	private Animation foodAnim, vanishAnim;
	private Sprite boardSprite;
	private Sprite painter;
	private Sprite foodSprite;
	private Sprite generatorSprite;
	private Sprite releaseTimer;
	private Sprite difficultySprite, scoreSprite;
	private Layer dialogLayer, pointerLayer, labelLayer, retryLayer;
	private TextLabel difficultyLabel, scoreLabel;

	// per-cell bit flags, see GridWalker; 0x800000 marks a generator
	int[][] grid;
	/**
	 * Food cells as {x, y}, kept in step with the 512 flag so updateState can repaint the animated
	 * food every frame.
	 */
	Vector foodCells = new Vector();
	int playerX, playerY;
	private int tailX, tailY;
	Vector enemies = new Vector();
	/**
	 * Compared with level in updateState: the level ends once it reaches level and no enemy is
	 * left.
	 */
	int catchCount;
	/**
	 * Equals the difficulty; addPoints multiplies by it.
	 */
	int pointMultiplier;
	private int difficulty;
	/**
	 * Frames per snake step, 6 - difficulty, so difficulty 1 steps every 5 frames and difficulty 5
	 * every frame. It is also the enemies' tick delay and a factor of the release timer.
	 */
	private int stepDelay;
	private int stepCounter;
	/**
	 * Direction bits 1 left, 2 right, 4 up, 8 down. pendingDir is the direction the next step
	 * takes and lastDir the one the last step took; both are -1 until the player picks one.
	 */
	private int pendingDir, lastDir;
	/**
	 * Steps left in which the tail stays put, each one lengthening the snake by a cell.
	 */
	private int growth;
	/**
	 * True in play, where leaving the grid re-enters on the opposite side; false for the menu
	 * snake, which then stays where it is.
	 */
	private boolean wrapEdges;
	private int score;
	private int level;
	/**
	 * Enemies released this level; also selects the next generator in turn.
	 */
	private int released;
	/**
	 * Food now on the board, capped by FOOD_COUNT in spawnFood and lowered by reduceFood when one
	 * is eaten.
	 */
	private int foodCount;
	/**
	 * Shared result of gridToScreen, overwritten by each call, so callers read it before calling
	 * again.
	 */
	private int[] tmpPoint = new int[2];

	/**
	 * Sets the static layout: 6-pixel cells give a 114 by 114 board, menu corners at columns 7 and
	 * 11 and rows 4 and 10, and sheet rows at y 0 (enemy bodies), 6 (tails and eating heads), 12
	 * (two-frame heads) and 24 (player).
	 */
	public static void prepareSprites() {
		// GameScreen.initSizes sets tileSize 8 only
		gridCols = 19;
		gridRows = 19;
		cellWidth = 6;
		cellHeight = 6;
		boardWidth = gridCols * cellWidth;
		boardHeight = gridRows * cellHeight;
		boardTop = 1;
		menuOffset = 56;
		menuLeftCol = gridCols / 2 - 2;
		menuRightCol = gridCols / 2 + 2;
		menuTopRow = 4;
		menuBottomRow = 10;
		difficultyLabelBottom = 92;
		scoreLabelBottom = 104;
		pointerRowY = 45;
		// enemy: body pieces 0..5 then fed pieces 0..5 in one row, tails 0..3 and eating heads 0..3
		// in the next, heads 0..3 below with two frames each, stacked
		enemyWidth = cellWidth;
		enemyHeight = cellHeight;
		enemyY = 0;
		enemyFedX = enemyWidth * 6;
		enemyFrameOffset = enemyWidth;
		enemyTailX = 0;
		enemyTailY = enemyY + enemyHeight;
		enemyHeadX = 0;
		enemyHeadY = enemyTailY + enemyHeight;
		enemyHeadWidth = cellWidth;
		enemyHeadHeight = cellHeight;
		// player: body pieces, tails and heads, one row each
		playerRowY = enemyHeadY + (enemyHeadHeight << 1);
		battleFoodX = 0;
		// Food sits below the three player rows: 24 + 3 * 6 = 42. The vanish row follows at 48.
		battleFoodY = playerRowY + cellHeight * 3;
		battleFoodWidth = cellWidth;
		battleFoodHeight = cellHeight;
		generatorX = battleFoodWidth << 2;
		generatorY = battleFoodY;
		generatorWidth = cellWidth;
		generatorHeight = cellHeight;
		vanishY = battleFoodY + battleFoodHeight;
		trailColor = new int[] {255, 240, 120};
		trailColorStep = new int[] {-20, -60, -30};
		// Generator cells three in from each corner: (3,3), (15,15), (15,3), (3,15). Enemies are
		// released from them in this order.
		generators = new int[][] {{3, 3}, {gridCols - 4, gridRows - 4}, {gridCols - 4, 3}, {3, gridRows - 4}};
	}

	/**
	 * Runs the superclass setup first, then the static layout.
	 */
	public final void initConstants() {
		super.initConstants();
		prepareSprites();
	}

	public SnakeGame(GameScreen host) {
		super(host);
	}

	/**
	 * Renders the message into an image and shows it in its own layer, bottom on this screen's top
	 * edge and centred on the game width. The layer replaces dialogLayer, which refreshLayout
	 * disposes.
	 */
	private final void showMessage(String message) {
		TextLabel label = new TextLabel(host.getGameFont(), new TextStyle(-1, 3, 26, BaseCanvas.width), message, new int[] {0, 0, 0, 0});
		label.setRenderMode(BaseCanvas.renderMode);
		Image image = BaseCanvas.convertImage(label.render(), BaseCanvas.renderMode);
		dialogLayer = new Layer();
		dialogLayer.addItem(new Sprite(new Animation(image)));
		dialogLayer.setBottom(getBounds()[1]);
		dialogLayer.position[0] = GameScreen.gameWidth / 2 + originX;
		dialogLayer.visibility = Layer.VISIBLE;
		((BaseCanvas) host).addLayer(dialogLayer);
		resetOptions();
	}

	/**
	 * Disposes the current message, then lets the superclass re-lay out the screen and re-apply
	 * its options.
	 */
	private final void refreshLayout() {
		if (dialogLayer != null) {
			dialogLayer.dispose();
		}
		updateView();
		onShow();
		applyOptions();
	}

	/**
	 * Expects 1 to 5. Difficulty 3, for example, gives 3 frames per step and x3 points. The menu
	 * text comes from the localized table, with the listed name as default.
	 */
	private final void setDifficulty(int dif) {
		difficulty = dif;
		stepDelay = 6 - dif;
		pointMultiplier = dif;
		difficultyLabel.setText(host.getText("M_SNAKE_DIFFICULTY" + (dif - 1), difficultyNames[dif - 1]));
		scoreLabel.setText(host.getText("M_SNAKE_SCORE", "score") + " x " + pointMultiplier);
		updateView();
	}

	/**
	 * Resets grid and counters for the current level and places a one-cell snake in the centre
	 * with 4 cells of growth. It then saves progress and waits in STATE_MOVETOSTART for a
	 * direction key, with four blinking arrows around the head.
	 */
	private final void startLevel() {
		refreshLayout();
		// The previous level's release timer is disposed so it stops firing.
		if (releaseTimer != null) {
			releaseTimer.dispose();
		}
		for (int y = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++) {
				grid[x][y] = 0;
			}
		}
		foodCells.removeAllElements();
		enemies.removeAllElements();
		catchCount = 0;
		released = 0;
		foodCount = 0;

		state = STATE_MOVETOSTART;
		pendingDir = -1;
		lastDir = -1;
		growth = 4;
		stepCounter = 0;
		playerX = gridCols / 2;
		playerY = gridRows / 2;
		tailX = playerX;
		tailY = playerY;
		wrapEdges = true;
		// Head cell: in-bit 16 plus the snake bit; no out-bit until the first step.
		grid[playerX][playerY] |= 16 | 256;
		for (int i = 0; i < generators.length; i++) {
			grid[generators[i][0]][generators[i][1]] |= 0x800000;
		}
		drawBoard();

		// Progress is written in the order loadGame reads it: score, level, step delay,
		// multiplier. A failure is only printed.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(score);
			dos.writeInt(level);
			dos.writeInt(stepDelay);
			dos.writeInt(pointMultiplier);
			dos.close();
			host.saveProgress(bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}

		showMessage(host.getText("M_SNAKE_MOVETOSTART", "move to start"));
		pointerLayer = new Layer();
		// Arrows sit 1.5 cells beyond each side of the head's centre, which is 9 pixels with
		// 6-pixel cells.
		int[] pos = gridToScreen(playerX, playerY);
		int cx = pos[0] + cellWidth / 2;
		int cy = pos[1] + cellHeight / 2;
		Sprite sprite = new Sprite(cx, cy, host.arrowSprites[1]);
		sprite.setRight(cx - (cellWidth + cellWidth / 2));
		pointerLayer.addItem(sprite);
		sprite = new Sprite(cx, cy, host.arrowSprites[3]);
		sprite.setLeft(cx + (cellWidth + cellWidth / 2));
		pointerLayer.addItem(sprite);
		sprite = new Sprite(cx, cy, host.arrowSprites[0]);
		sprite.setBottom(cy - (cellHeight + cellHeight / 2));
		pointerLayer.addItem(sprite);
		sprite = new Sprite(cx, cy, host.arrowSprites[2]);
		sprite.setTop(cy + (cellHeight + cellHeight / 2));
		pointerLayer.addItem(sprite);
		pointerLayer.startBlink(GameScreen.ALIGN_CENTER);
		addItem(pointerLayer);
		GameScreen.playSoundEffect(sndIntro, 1);
	}

	/**
	 * Acts only when not already exiting. If updateHighScore returns false and the game is over,
	 * it shows a yes/no retry dialog and waits in STATE_RETRY. Otherwise it removes any retry
	 * dialog and asks the host to leave.
	 */
	private void endGame() {
		if (state == STATE_EXIT) {
			return;
		}
		if (!host.updateHighScore(score) && state == STATE_GAME_OVER) {
			retryLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
			host.buildDialogColors(retryLayer, host.getProperty("M_TRY_AGAIN"), (short) 0, 0, new int[] {4, 4, 4, 4});
			// The '#' and '*' prefixes name the keys that keyPressed accepts for yes and no.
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
			((BaseCanvas) host).addLayer(retryLayer);
			return;
		}
		if (retryLayer != null) {
			retryLayer.dispose();
		}
		state = STATE_EXIT;
		host.requestTransition();
	}

	/**
	 * Fills the whole bitmap with the board colour and repaints every cell from its flags; used
	 * after the grid is rebuilt.
	 */
	private final void drawBoard() {
		boardGraphics.setColor(paletteBoard[0], paletteBoard[1], paletteBoard[2]);
		boardGraphics.fillRect(0, 0, boardWidth, boardHeight);
		for (int y = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++) {
				drawCell(x, y, true);
			}
		}
	}

	/** paints the cell from its flags; enemies paint their own cells, food only from the board */
	void drawCell(int x, int y, boolean fromBoard) {
		int data = grid[x][y];
		// The snake bit wins over food and generator, so a covered generator shows the snake. The
		// player is not painted where 0x200000 is also set.
		if ((data & 256) > 0) {
			if ((data & 0x200000) == 0) {
				paintPlayer(x, y);
			}
		} else if ((data & 512) > 0) {
			if (fromBoard) {
				placeSprite(foodSprite, x, y);
			}
		} else if ((data & 0x800000) > 0) {
			placeSprite(generatorSprite, x, y);
		}
	}

	/**
	 * Chooses a head, tail or body frame by comparing the cell with the head and tail coordinates.
	 */
	private final void paintPlayer(int x, int y) {
		if (x == playerX && y == playerY) {
			painter.setAnimation(playerHeads[headPiece(x, y)]);
		} else if (x == tailX && y == tailY) {
			painter.setAnimation(playerTails[tailPiece(x, y)]);
		} else {
			painter.setAnimation(playerBodies[bodyPiece(x, y)]);
		}
		placeSprite(painter, x, y);
	}

	/** clears the cell to the board colour */
	void redrawCell(int x, int y) {
		boardGraphics.setColor(paletteBoard[0], paletteBoard[1], paletteBoard[2]);
		boardGraphics.fillRect(x * cellWidth, y * cellHeight, cellWidth, cellHeight);
	}

	/**
	 * Draws onto the board bitmap at the cell's pixel position, not onto the screen.
	 */
	void placeSprite(Sprite sprite, int x, int y) {
		sprite.setLeft(x * cellWidth);
		sprite.setTop(y * cellHeight);
		sprite.draw(0, 0, boardGraphics);
	}

	/** head piece from the direction the body came in */
	int headPiece(int x, int y) {
		// Moving left sets in-bit 32 (body to the right); 32 >> 4 is 2, which piece maps to frame
		// 1, right.
		return piece((grid[x][y] & 0xF0) >> 4);
	}

	/** tail piece from the direction the body leaves */
	int tailPiece(int x, int y) {
		return piece(grid[x][y] & 0xF);
	}

	/** the frame of a direction bit: left 0, right 1, down 2, up 3 */
	private static int piece(int direction) {
		switch (direction) {
		case 2:
			return 1;
		case 4:
			return 3;
		case 8:
			return 2;
		default:
			return 0;
		}
	}

	/** body piece: 0 vertical, 1 horizontal, 2 right+down, 3 left+down, 4 left+up, 5 right+up */
	int bodyPiece(int x, int y) {
		int in = grid[x][y] & 0xF0;
		// Combines out-bits (low nibble) with in-bits (high nibble). Out 1 with in 32 is a
		// straight left-right run, frame 1. Out 2 with in 128, leaving right with the body below,
		// is frame 2. Unmatched pairs fall back to 0.
		switch (grid[x][y] & 0xF) {
		case 1:
			return in == 32 ? 1 : in == 64 ? 4 : in == 128 ? 3 : 0;
		case 2:
			return in == 16 ? 1 : in == 64 ? 5 : in == 128 ? 2 : 0;
		case 4:
			return in == 16 ? 4 : in == 32 ? 5 : 0;
		case 8:
			return in == 16 ? 3 : in == 32 ? 2 : 0;
		default:
			return 0;
		}
	}

	/**
	 * Adds cell offsets to the board sprite's screen position and returns tmpPoint.
	 */
	int[] gridToScreen(int x, int y) {
		tmpPoint[0] = boardSprite.getBounds()[0] + x * cellWidth;
		tmpPoint[1] = boardSprite.getBounds()[1] + y * cellHeight;
		return tmpPoint;
	}

	/**
	 * Clears and repaints the tail cell, then follows its out-bit to the next cell, wrapping at
	 * the edges. That new tail cell is repainted so it shows a tail frame.
	 */
	private final void advanceTail() {
		int dir = grid[tailX][tailY] & 0xF;
		// Clears direction, snake and food bits (0x1ff) and 0x1000, keeping the generator and
		// other high flags.
		grid[tailX][tailY] &= ~0x11ff;
		redrawCell(tailX, tailY);
		drawCell(tailX, tailY, false);
		switch (dir) {
		case 1:
			tailX = tailX > 0 ? tailX - 1 : gridCols - 1;
			break;
		case 2:
			tailX = tailX < gridCols - 1 ? tailX + 1 : 0;
			break;
		case 4:
			tailY = tailY > 0 ? tailY - 1 : gridRows - 1;
			break;
		case 8:
			tailY = tailY < gridRows - 1 ? tailY + 1 : 0;
			break;
		}
		redrawCell(tailX, tailY);
		drawCell(tailX, tailY, false);
	}

	/**
	 * Adds one food unless FOOD_COUNT are out. It starts at a random cell and scans row by row,
	 * wrapping to the start, for a cell without snake, food or generator. With every cell taken it
	 * adds nothing.
	 */
	private final void spawnFood() {
		if (foodCount >= FOOD_COUNT) {
			return;
		}
		int col = BaseCanvas.randomBelow(gridCols);
		int row = BaseCanvas.randomBelow(gridRows);
		int startX = col;
		int startY = row;
		do {
			if ((grid[col][row] & (256 | 512 | 0x800000)) == 0) {
				grid[col][row] |= 512;
				foodCells.addElement(new int[] {col, row});
				foodCount++;
				drawCell(col, row, true);
				return;
			}
			col++;
			if (col == gridCols) {
				// From (18,18) the scan continues at (0,0).
				col = 0;
				row++;
				if (row == gridRows) {
					row = 0;
				}
			}
		} while (startX != col || startY != row);
	}

	/**
	 * Clears the food bit and every foodCells entry for the cell, then blanks it. The count is
	 * lowered separately through reduceFood.
	 */
	void eatFood(int x, int y) {
		grid[x][y] &= ~512;
		for (int i = foodCells.size() - 1; i >= 0; i--) {
			int[] cell = (int[]) foodCells.elementAt(i);
			if (cell[0] == x && cell[1] == y) {
				foodCells.removeElementAt(i);
			}
		}
		redrawCell(x, y);
	}

	void reduceFood() {
		foodCount--;
	}

	/** new food after the delay */
	void scheduleFood(int type, int delay) {
		// Tag 5 makes onItemSelected spawn one food when the timer fires; type + 1 is the timer's
		// event value.
		Sprite spr = new Sprite();
		spr.listener = this;
		spr.setEventTimer(delay, (byte) (type + 1));
		spr.timers[2] = 5;
		addItem(spr);
	}

	/** a cell vanishing; tag 1 ends the player's crash */
	void addVanishSprite(int tag, int x, int y) {
		int[] pos = gridToScreen(x, y);
		Animation anim = vanishAnim.copy();
		anim.setMaxLoops(1);
		anim.setFrameSkip(2);
		Sprite spr = new Sprite(anim);
		spr.setLeft(pos[0]);
		spr.setTop(pos[1]);
		// The tag returns in onSpriteExpired when the single loop ends; tag 19, used as the snake
		// leaves a level, has no case there.
		spr.timers[2] = (short) tag;
		spr.listener = this;
		addItem(spr);
	}

	/**
	 * Adds points times the difficulty multiplier. addScore instead adds the raw amount and shows
	 * it rising from the cell.
	 */
	void addPoints(int points) {
		score += points * pointMultiplier;
		setIntOption(host.getText("M_SNAKE_SCORE", "score"), score);
	}

	void addScore(int points, int x, int y) {
		score += points;
		setIntOption(host.getText("M_SNAKE_SCORE", "score"), score);
		int[] pos = gridToScreen(x, y);
		addRisingValue(pos[0], pos[1], points);
	}

	/** the value rising from the cell at screen position x, y */
	void addRisingValue(int x, int y, int value) {
		TextLabel label = new TextLabel(host.getGameFont(), new TextStyle(-1, 3, 26, BaseCanvas.width), String.valueOf(value), null);
		Sprite s = new Sprite(new Animation(label));
		// Centred on the cell, with its bottom on the cell's lower edge.
		s.position[0] = x + cellWidth / 2;
		s.setBottom(y + cellHeight);
		s.setLifetime((short) 32767);
		addItem(s);
		PropertyTrack rise = new BlinkAnimation(s, 16);
		rise.setParam(3, 0 - gridSize / 4);
		rise.setParam(4, 10);
		s.addTrack(rise);
		s.setLimits(0, 0 - gridSize, BaseCanvas.width, 32767);
		s.initLimitMode((byte) 19);
	}

	/**
	 * Dispatches on the tag in timers[2]. Tag 1, a crash cell vanishing, opens popup 4 once the
	 * crash has reached STATE_CRASHED. Tag 2 ends the game, and tag 4 clears the save and shows
	 * the game-over message.
	 */
	public final void onSpriteExpired(Sprite sprite) {
		switch (sprite.timers[2]) {
		case 1:
			if (state == STATE_CRASHED) {
				showPopup(4, 24);
			}
			break;

		case 2:
			state = STATE_GAME_OVER;
			endGame();
			break;

		case 4:
			host.clearSaveSlot();
			state = STATE_GAME_OVER;
			showMessage(host.getText("M_SNAKE_GAMEOVER", "game over"), (short) 2, 100);
			break;
		}
	}

	/**
	 * Handles timer sprites by tag. Tag 5 spawns one food if still playing and disposes the
	 * one-shot timer; tag 16 is the repeating enemy release timer.
	 */
	public final void onItemSelected(Sprite spr, int event) {
		switch (spr.timers[2]) {
		case 5:
			if (state == STATE_PLAYING) {
				spawnFood();
			}
			spr.listener = null;
			spr.dispose();
			return;

		case 16: {
			// the next enemy comes out once its generator is free
			if (state != STATE_PLAYING) {
				return;
			}
			// Generators are used in turn: release 0 uses (3,3), release 4 uses it again. If the
			// snake covers the generator, the timer is rearmed with delay 1 instead.
			int[] g = generators[released % generators.length];
			if ((grid[g[0]][g[1]] & 256) > 0) {
				spr.setEventTimer(1, (byte) 9);
				return;
			}
			GridWalker walker = new GridWalker(this, grid, g[0], g[1], 2);
			walker.tickDelay = stepDelay;
			enemies.addElement(walker);
			released++;
			// Level n releases n enemies, one every RELEASE_STEPS * stepDelay; at difficulty 3
			// that is 96.
			if (released < level) {
				spr.setEventTimer(RELEASE_STEPS * stepDelay, (byte) 9);
			}
			return;
		}
		}
	}

	/**
	 * Starts at the difficulty menu.
	 */
	public final void initialize() {
		onCancel();
	}

	/**
	 * Sets the palette and score option, creates the board bitmap and an empty grid, and cuts the
	 * sheet into frames. For enemies these are 6 body, 6 fed-body, 4 tail, 4 eating-head and 4
	 * two-frame head animations; for the player, body, tail and head sets.
	 */
	private final void loadBoard() {
		GameMenuScreen.s_lineColor = paletteLines;
		GameMenuScreen.s_borderColor = paletteBg;
		GameMenuScreen.s_panelColor = paletteHud;
		GameMenuScreen.s_fillColor = paletteBoard;
		setBackgroundColor(paletteBg);
		NumberLabel.setFont(host.getGameFont());
		m_rightMargin = menuOffset;
		addIntOption(host.getText("M_SNAKE_SCORE", "score"), -1);

		boardImage = BaseCanvas.createImage(boardWidth, boardHeight, 0);
		boardGraphics = boardImage.getGraphics();
		grid = new int[gridCols][gridRows];
		try {
			sheet = new ImageAsset("battlesnake.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		bodyFrames = new Animation[6];
		fullBodyFrames = new Animation[6];
		playerBodies = new Animation[6];
		for (int k = 0; k < 6; k++) {
			bodyFrames[k] = new Animation(sheet, k * enemyWidth, enemyY, enemyWidth, enemyHeight, 1);
			fullBodyFrames[k] = new Animation(sheet, enemyFedX + k * enemyWidth, enemyY, enemyWidth, enemyHeight, 1);
			playerBodies[k] = new Animation(sheet, k * cellWidth, playerRowY, cellWidth, cellHeight, 1);
		}
		tailFrames = new Animation[4];
		headPoweredFrames = new Animation[4];
		headFrames = new Animation[4];
		playerTails = new Animation[4];
		playerHeads = new Animation[4];
		for (int k = 0; k < 4; k++) {
			tailFrames[k] = new Animation(sheet, enemyTailX + k * enemyWidth, enemyTailY, enemyWidth, enemyHeight, 1);
			headPoweredFrames[k] = new Animation(sheet, (k + 4) * enemyWidth, enemyTailY, enemyWidth, enemyHeight, 1);
			headFrames[k] = new Animation(sheet, enemyHeadX + k * enemyHeadWidth, enemyHeadY, enemyHeadWidth, enemyHeadHeight, 2, 16, 127);
			playerTails[k] = new Animation(sheet, k * cellWidth, playerRowY + cellHeight, cellWidth, cellHeight, 1);
			playerHeads[k] = new Animation(sheet, k * cellWidth, playerRowY + (cellHeight << 1), cellWidth, cellHeight, 1);
		}
		foodAnim = new Animation(sheet, battleFoodX, battleFoodY, battleFoodWidth, battleFoodHeight, 4);
		foodAnim.setFrameSkip(2);
		vanishAnim = new Animation(sheet, 0, vanishY, cellWidth, cellHeight, 4);
		boardAnim = new Animation(boardImage, 0, 0, boardWidth, boardHeight, 1);

		boardSprite = new Sprite(boardAnim);
		// The board sprite is centred on the game width one pixel below the top; gridToScreen
		// measures from it.
		boardSprite.position[0] = GameScreen.gameWidth / 2;
		boardSprite.setTop(boardTop);
		addItem(boardSprite, 10);
		painter = new Sprite();
		foodSprite = new Sprite(foodAnim);
		generatorSprite = new Sprite(new Animation(sheet, generatorX, generatorY, generatorWidth, generatorHeight, 1));
	}

	/**
	 * Builds the difficulty menu. It reloads the board, resets score and level, and shows the
	 * prompt, the difficulty and multiplier labels and two blinking arrows. The menu snake starts
	 * at the corner (7,4) heading right. The difficulty is read from the "bsnake_dif" record, or
	 * is 3 if that read fails.
	 */
	public final void onCancel() {
		loadBoard();
		resetOptions();
		((BaseCanvas) host).repaintAll();
		updateView();
		score = 0;
		level = 1;

		showMessage(host.getText("M_SNAKE_CHOOSE_SNAKE", "choose your snake..."));

		labelLayer = new Layer();
		TextStyle style = new TextStyle(-1, 3, 26, BaseCanvas.width);
		difficultyLabel = new TextLabel(host.getGameFont(), style, host.getText("M_SNAKE_DIFFICULTY", "difficulty"), null);
		difficultySprite = new Sprite(new Animation(difficultyLabel));
		difficultySprite.position[0] = GameScreen.gameWidth / 2;
		difficultySprite.setBottom(difficultyLabelBottom);
		labelLayer.addItem(difficultySprite);
		scoreLabel = new TextLabel(host.getGameFont(), style, host.getText("M_SNAKE_SCORE", "score") + " x 0", null);
		scoreSprite = new Sprite(new Animation(scoreLabel));
		scoreSprite.position[0] = GameScreen.gameWidth / 2;
		scoreSprite.setBottom(scoreLabelBottom);
		labelLayer.addItem(scoreSprite);
		addItem(labelLayer);

		pointerLayer = new Layer();
		Sprite sprite = new Sprite(host.arrowSprites[1]);
		// gridToScreen's shared point is read at once, before the next call overwrites it.
		sprite.setRight(gridToScreen(menuLeftCol, menuTopRow)[0] - cellWidth);
		sprite.position[1] = pointerRowY;
		pointerLayer.addItem(sprite);
		sprite = new Sprite(host.arrowSprites[3]);
		sprite.setLeft(gridToScreen(menuRightCol, menuTopRow)[0] + (cellWidth << 1));
		sprite.position[1] = pointerRowY;
		pointerLayer.addItem(sprite);
		pointerLayer.startBlink(GameScreen.ALIGN_CENTER);
		addItem(pointerLayer);

		// the menu snake circles around the difficulty arrows
		pendingDir = 2;
		growth = 4;
		stepCounter = 0;
		playerX = menuLeftCol;
		playerY = menuTopRow;
		tailX = playerX;
		tailY = playerY;
		wrapEdges = false;
		grid[playerX][playerY] |= 16 | 256;
		state = STATE_DIFFICULTY;

		try {
			DataInputStream in = GameScreen.openRecordStream("bsnake_dif");
			difficulty = in.readInt();
			in.close();
		} catch (Exception e) {
			difficulty = 3;
		}
		setDifficulty(difficulty);
		drawBoard();
	}

	/**
	 * Reads the fields startLevel saved, in the same order, then rebuilds the board and starts
	 * that level. The stored step delay and multiplier are used as saved, not derived again from a
	 * difficulty.
	 */
	public final void loadGame() throws IOException {
		DataInputStream dis = host.openSaveStream();
		score = dis.readInt();
		level = dis.readInt();
		stepDelay = dis.readInt();
		pointMultiplier = dis.readInt();
		dis.close();

		loadBoard();
		setIntOption(host.getText("M_SNAKE_SCORE", "score"), score);
		((BaseCanvas) host).repaintAll();
		startLevel();
	}

	/**
	 * Drops the sheet and board bitmap and disposes the open message.
	 */
	public final void release() {
		clearMenu();
		sheet.image = null;
		sheet = null;
		boardImage = null;
		boardGraphics = null;
		hidePopup();
		boardAnim.clear();
		if (dialogLayer != null) {
			dialogLayer.dispose();
		}
	}

	/**
	 * Gaining focus hides the message layer; losing it shows the layer again and repaints the
	 * screen.
	 */
	public final void setFocus(boolean active) {
		super.setFocus(active);
		updateView();
		if (active) {
			if (dialogLayer != null) {
				dialogLayer.hide();
			}
			return;
		}
		if (dialogLayer != null) {
			dialogLayer.show();
			dialogLayer.visibility = Layer.VISIBLE;
		}
		((BaseCanvas) host).repaintAll();
	}

	/**
	 * Called per frame. Inside the labelled block, each state does its own work; PLAYING, INTRO
	 * and DIFFICULTY then take a snake step once every stepDelay frames. After the block, enemies
	 * tick while playing and the food cells are redrawn.
	 */
	public final boolean updateState() {
		step: {
			switch (state) {
			case STATE_PLAYING:
			case STATE_INTRO:
				break;

			case STATE_CRASHING: {
				// remove the snake cell by cell, from the head back to the tail
				int x = playerX;
				int y = playerY;
				if (x == tailX && y == tailY) {
					state = STATE_CRASHED;
				} else {
					// The head's in-bits point back along the body, so following them reaches the
					// tail. The crash ends in STATE_CRASHED when head and tail meet.
					switch (grid[x][y] & 0xF0) {
					case 16:
						playerX = playerX > 0 ? playerX - 1 : gridCols - 1;
						break;
					case 32:
						playerX = playerX < gridCols - 1 ? playerX + 1 : 0;
						break;
					case 64:
						playerY = playerY > 0 ? playerY - 1 : gridRows - 1;
						break;
					case 128:
						playerY = playerY < gridRows - 1 ? playerY + 1 : 0;
						break;
					}
				}
				// Each removed cell gets a vanish sprite tagged 1, which is how onSpriteExpired
				// learns of the crash.
				grid[x][y] &= ~0x11ff;
				redrawCell(x, y);
				drawCell(x, y, false);
				addVanishSprite(1, x, y);
				break step;
			}

			case STATE_DIFFICULTY:
				// the menu snake turns at the corners
				if (playerX == menuLeftCol && playerY == menuTopRow) {
					// Corners (7,4) right, (11,4) down, (11,10) left and (7,10) up make a
					// clockwise loop.
					pendingDir = 2;
				} else if (playerX == menuRightCol && playerY == menuTopRow) {
					pendingDir = 8;
				} else if (playerX == menuRightCol && playerY == menuBottomRow) {
					pendingDir = 1;
				} else if (playerX == menuLeftCol && playerY == menuBottomRow) {
					pendingDir = 4;
				}
				break;

			case STATE_LEVEL_COMPLETE:
				// the snake leaves tail first, then the next level starts
				if (tailX == playerX && tailY == playerY) {
					level++;
					startLevel();
					break step;
				}
				// One tail cell vanishes per frame, not per step, until the tail reaches the head.
				addVanishSprite(19, tailX, tailY);
				advanceTail();
				break step;

			default:
				break step;
			}

			// The counter must equal stepDelay exactly. keyPressed resets it on a difficulty
			// change, since a counter already past a shorter delay would run on past it.
			stepCounter++;
			if (stepCounter != stepDelay) {
				break step;
			}
			stepCounter = 0;

			// The out-bit goes on the old head before moving, so the body records the path the
			// tail will follow.
			grid[playerX][playerY] |= pendingDir;
			lastDir = pendingDir;
			int prevX = playerX;
			int prevY = playerY;
			int in;
			switch (pendingDir) {
			case 1:
				playerX--;
				in = 32;
				break;
			case 2:
				playerX++;
				in = 16;
				break;
			case 4:
				playerY--;
				in = 128;
				break;
			// Covers 8, down.
			default:
				playerY++;
				in = 64;
				break;
			}
			// Moving left from column 0 gives -1, which wraps to (-1 + 19) % 19 = 18 in play; the
			// menu snake stays put instead.
			if (playerX < 0 || playerX == gridCols || playerY < 0 || playerY == gridRows) {
				if (wrapEdges) {
					playerX = (playerX + gridCols) % gridCols;
					playerY = (playerY + gridRows) % gridRows;
				} else {
					playerX = prevX;
					playerY = prevY;
				}
			}
			// Only PLAYING checks collisions, and any cell with bit 256 counts. The head goes back
			// to its previous cell so the crash removal starts from the real head.
			if (state == STATE_PLAYING && (grid[playerX][playerY] & 256) > 0) {
				// crash
				state = STATE_CRASHING;
				playerX = prevX;
				playerY = prevY;
				GameScreen.playSoundEffect(sndDead, 1);
				break step;
			}
			grid[playerX][playerY] |= in | 256;
			// Food under the new head is cleared, the count is lowered and a replacement comes
			// after delay 24. The snake also gets one cell of growth and one point times the
			// multiplier.
			if ((grid[playerX][playerY] & 512) > 0) {
				eatFood(playerX, playerY);
				reduceFood();
				scheduleFood(0, 24);
				growth++;
				addPoints(1);
				GameScreen.playSoundEffect(sndArp, 1);
			}
			// The old head is repainted as a body frame and the new head as a head frame.
			redrawCell(prevX, prevY);
			drawCell(prevX, prevY, false);
			redrawCell(playerX, playerY);
			drawCell(playerX, playerY, false);

			// While growth is above zero the tail stays, so a fresh start with growth 4 ends 5
			// cells long.
			if (growth == 0) {
				advanceTail();
				// In the intro no corners are set and keys are ignored, so the snake runs to the
				// board edge and stays there until the tail catches up. Then the labels are
				// removed and the first level starts.
				if (state == STATE_INTRO && playerX == tailX && playerY == tailY) {
					difficultySprite.dispose();
					scoreSprite.dispose();
					startLevel();
				}
			} else {
				growth--;
			}
		}

		if (state == STATE_PLAYING) {
			// Enemies whose tick returns false are dropped. Walking backwards keeps the remaining
			// indices valid while removing.
			for (int i = enemies.size() - 1; i >= 0; i--) {
				if (!((GridWalker) enemies.elementAt(i)).tick()) {
					enemies.removeElementAt(i);
				}
			}
			// Level n needs n catches and a board with no enemies left.
			if (catchCount >= level && enemies.isEmpty()) {
				showMessage(host.getText("M_SNAKE_LEVELCOMPLETE", "Level Complete"));
				state = STATE_LEVEL_COMPLETE;
				GameScreen.playSoundEffect(sndIntro, 1);
			}
		}

		// The board bitmap is static, so food cells are repainted each frame to show the food
		// animation's current frame.
		foodSprite.update((byte) ((BaseCanvas) host).getFrame());
		for (int i = 0; i < foodCells.size(); i++) {
			int[] cell = (int[]) foodCells.elementAt(i);
			redrawCell(cell[0], cell[1]);
			drawCell(cell[0], cell[1], true);
		}
		return true;
	}

	/**
	 * Maps the key to a game action and handles it by state. Only PLAYING, and a direction key in
	 * MOVETOSTART, go on to the steering switch at the end.
	 */
	public final void keyPressed(int code) {
		int action = ((BaseCanvas) host).getGameAction(code);

		switch (state) {
		case STATE_PLAYING:
			break;

		case STATE_DIFFICULTY:
			switch (action) {
			case Canvas.LEFT:
				// Left and right cycle through 1 to 5 with wrap-around; left from 1 gives 5.
				setDifficulty(difficulty == 1 ? 5 : difficulty - 1);
				stepCounter = 0;
				GameScreen.playSoundEffect(sndNav, 1);
				return;

			case Canvas.RIGHT:
				setDifficulty(difficulty == 5 ? 1 : difficulty + 1);
				stepCounter = 0;
				GameScreen.playSoundEffect(sndNav, 1);
				return;

			// Fire keeps the chosen difficulty, blinks the labels and enters the intro. The choice
			// is stored in the "bsnake_dif" record that onCancel reads.
			case Canvas.FIRE:
				refreshLayout();
				pointerLayer.dispose();
				difficultySprite.startBlink(1);
				scoreSprite.startBlink(1);
				state = STATE_INTRO;
				GameScreen.playSoundEffect(sndSelect, 1);
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					dos.writeInt(difficulty);
					dos.close();
					GameScreen.saveRecord("bsnake_dif", bos.toByteArray());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			return;

		case STATE_MOVETOSTART:
			switch (action) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				// The first direction key starts play with full food and the enemy release timer
				// tagged 16; the key itself then sets the first direction below.
				refreshLayout();
				pointerLayer.dispose();
				state = STATE_PLAYING;
				for (int i = 0; i < FOOD_COUNT; i++) {
					spawnFood();
				}
				releaseTimer = new Sprite();
				releaseTimer.timers[2] = 16;
				releaseTimer.listener = this;
				releaseTimer.setEventTimer(RELEASE_STEPS * stepDelay, (byte) 9);
				addItem(releaseTimer, 0);
				setIntOption(host.getText("M_SNAKE_SCORE", "score"), score);
				break;

			default:
				return;
			}
			break;

		case STATE_GAME_OVER:
			endGame();
			return;

		case STATE_RETRY:
			// Action 15 or '*' (42) leaves; action 17 or '#' (35) starts over from level 1 with
			// score 0. Other keys are ignored.
			if (action != 15 && code != 42) {
				if (action != 17 && code != 35) {
					return;
				}
				// try again
				setFlag(1024, true);
				retryLayer.dispose();
				((BaseCanvas) host).repaintAll();
				score = 0;
				level = 1;
				startLevel();
				return;
			}
			retryLayer.dispose();
			host.requestTransition();
			return;

		default:
			return;
		}

		// A direction is refused only if it reverses lastDir, the direction of the last step. So
		// pressing up then left within one step while moving right still cannot turn back into the
		// body.
		switch (action) {
		case Canvas.UP:
			if (lastDir != 8) {
				pendingDir = 4;
			}
			break;

		case Canvas.LEFT:
			if (lastDir != 2) {
				pendingDir = 1;
			}
			break;

		case Canvas.RIGHT:
			if (lastDir != 1) {
				pendingDir = 2;
			}
			break;

		case Canvas.DOWN:
			if (lastDir != 4) {
				pendingDir = 8;
			}
			break;
		}
	}

	/**
	 * Reports no focus while the retry dialog is up.
	 */
	public final boolean isFocused() {
		if (state == STATE_RETRY) {
			return false;
		}
		return super.isFocused();
	}

	public final void loadSoundIds() {
		sndArp = host.getSoundId("arp_down");
		sndIntro = host.getSoundId("r_intro");
		sndDead = host.getSoundId("r_dead");
		sndNav = host.getSoundId("ui_nav");
		sndSelect = host.getSoundId("ui_sel");
	}

	public final int getScore() {
		return score;
	}

	public final void startMusic() {
	}

	/**
	 * Quits at once only from the menu or from game over; otherwise it shows the quit dialog and
	 * refuses.
	 */
	public final boolean requestQuit() {
		if (state != STATE_DIFFICULTY && state != STATE_GAME_OVER) {
			showQuitDialog();
			return false;
		}
		state = STATE_EXIT;
		return true;
	}

	/**
	 * Covers the game area plus the HUD strip above it.
	 */
	public final ButtonItem getBackground() {
		return new Viewport(GameMenuScreen.originX, getBounds()[1] - GameMenuScreen.s_hudHeight, GameScreen.gameWidth,
				GameScreen.gameHeight + GameMenuScreen.s_hudHeight);
	}

	/**
	 * Without a HUD sprite, draws lines on every second row of the HUD height, starting at row 0
	 * or 1 by the parity of the screen's top edge; otherwise draws the sprite centred.
	 */
	public final boolean paintHud(Graphics g, int x, int y) {
		if (m_hudSprite == null) {
			g.setColor(GameMenuScreen.s_lineColor[0], GameMenuScreen.s_lineColor[1], GameMenuScreen.s_lineColor[2]);
			for (int i = getBounds()[1] % 2 == 0 ? 0 : 1; i < GameMenuScreen.s_hudHeight; i += 2) {
				g.drawLine(GameMenuScreen.originX, y + i, GameMenuScreen.originX + GameScreen.gameWidth, y + i);
			}
		} else {
			m_hudSprite.draw(g, position[0] + GameScreen.gameWidth / 2, GameMenuScreen.s_hudHeight / 2 + y);
		}
		return true;
	}
}

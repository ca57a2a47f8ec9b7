/*
 * Menu screen for three snake variants chosen by selectedSlot. Slot 0 uses deluxesnake.png and
 * DeluxeSnakeScreen, slot 1 uses snake.png and SnakeScreen, and slot 2 uses battlesnake.png with
 * SnakeGame as the start layer. It sets size-dependent values from tileSize and builds the menu
 * background and two animated snake columns. It also builds the sprites shown on instruction pages
 * from tag strings. Per-slot colour rows, save keys and seed scores are looked up by slot, and the
 * board size comes from DeluxeSnakeScreen's static layout values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SnakeGame2
extends GameScreen
implements ButtonItem {

	private Animation menuBackground;

	private static int arrowWidth;

	private static int arrowHeight;

	private static int[][] shadowColors;

	private static int[][] borderColors;

	private static int[][] colorsX;

	private static int[][] colorsY;

	private static int[][] colorsZ;

	/**
	 * Must run before the colour getters, which index the arrays built here. Arrow size follows
	 * tileSize, and any tile size not listed, such as 36 or 48, gets 20 by 24.
	 */
	public final void initSizes() {
        super.initSizes();

		switch (tileSize) {
			case 8: {
				arrowWidth = 8;
				arrowHeight = 8;
				break;
			}
			case 12: {
				arrowWidth = 10;
				arrowHeight = 12;
				break;
			}
			case 18: {
				arrowWidth = 10;
				arrowHeight = 12;
				break;
			}
			case 24: {
				arrowWidth = 14;
				arrowHeight = 18;
				break;
			}
			default: {
				arrowWidth = 20;
				arrowHeight = 24;
				break;
			}
		}

		// Each table holds one row of three values from 0 to 255 for each slot 0 to 2, read back
		// through selectedSlot by the getters below. colorsX and colorsZ get the same rows, and
		// colorsY matches shadowColors except in slot 1.
		shadowColors = new int[3][3];
		shadowColors[1] = new int[] {
			183,
			211,
			168
		};
		shadowColors[0] = new int[] {
			51,
			144,
			19
		};
		shadowColors[2] = new int[] {
			15,
			17,
			78
		};
		borderColors = new int[3][3];
		borderColors[1] = new int[] {
			0,
			0,
			0
		};
		borderColors[0] = new int[] {
			248,
			215,
			0
		};
		borderColors[2] = new int[] {
			242,
			19,
			255
		};
		colorsX = new int[3][3];
		colorsX[1] = new int[] {
			183,
			211,
			168
		};
		colorsX[0] = new int[] {
			248,
			215,
			0
		};
		colorsX[2] = new int[] {
			242,
			19,
			255
		};
		colorsY = new int[3][3];
		colorsY[1] = new int[] {
			0,
			0,
			0
		};
		colorsY[0] = new int[] {
			51,
			144,
			19
		};
		colorsY[2] = new int[] {
			15,
			17,
			78
		};
		colorsZ = new int[3][3];
		colorsZ[1] = new int[] {
			183,
			211,
			168
		};
		colorsZ[0] = new int[] {
			248,
			215,
			0
		};
		colorsZ[2] = new int[] {
			242,
			19,
			255
		};
	}

	/**
	 * tileSize is read after the GameScreen constructor has run. A tile size outside the six
	 * listed leaves menuSpacing as the superclass set it.
	 */
	public SnakeGame2() {
        super(BaseCanvas.getMIDlet(), -1, -1);
        
		selectedIndex = 3;
		aboutEnabled = true;
		soundVolume = 50;
		menuDelay = 2;
		menuY = 50;
		Config.enabled = true;

		switch (tileSize) {
			case 8: {
				menuSpacing = 1;
				break;
			}
			case 12: {
				menuSpacing = 1;
				break;
			}
			case 18: {
				menuSpacing = 3;
				break;
			}
			case 24: {
				menuSpacing = 5;
				break;
			}
			case 36: {
				menuSpacing = 6;
				break;
			}
			case 48: {
				menuSpacing = 10;
				break;
			}
		}

		useMenuImages = false;
		paletteColors = new int[] {
			0,
			49,
			15
		};
		gmgEnabled = true;
		BaseCanvas.optionEnabled = false;
		keyPauseEnabled = true;
		Inventory.seedName = "maturus";
		// Pushes the chosen volume of 50 to the shared audio player straight away.
		BaseCanvas.audio.setVolume(soundVolume);
	}

	public final void prepareResume() {
		super.prepareResume();
	}

	/**
	 * The three layout routines are called first so that the static sheet coordinates used below
	 * are set. The image is picked by slot and the source rectangle by the tag. A slot other than
	 * 0 to 2, a failed image load or an unknown tag returns null.
	 */
	public final Sprite buildCustomItem(String configId) {
		Image image;
		int scene = selectedSlot;
		DeluxeSnakeScreen.applyLayout();
		SnakeGame.prepareSprites();
		SnakeScreen.configureBoard();
		try {
			switch (scene) {
				case 0: {
					image = BaseCanvas.createImage("deluxesnake.png");
					break;
				}
				case 1: {
					image = BaseCanvas.createImage("snake.png");
					break;
				}
				case 2: {
					image = BaseCanvas.createImage("battlesnake.png");
					break;
				}
				default: {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (configId.equals("<retrofood>")) {
			Animation animation = new Animation(image, SnakeScreen.foodSheetX, 0, SnakeScreen.foodWidth, SnakeScreen.foodHeight, 2);
			animation.setFrameSkip(2);
			Sprite sprite = new Sprite(animation);
			return sprite;
		}
		// Four food frames from the third column of the sheet (x = 2 * foodW), one row further
		// down for each sprite, laid out as two pairs on either side of the layer origin.
		if (configId.equals("<mushrooms>")) {
			Layer layer = new Layer();
			int x = 0;
			x += DeluxeSnakeScreen.foodW << 1;
			int y = DeluxeSnakeScreen.foodY;
			Animation animation = new Animation(image, x, y, DeluxeSnakeScreen.foodW, DeluxeSnakeScreen.foodH, 2);
			animation.setFrameSkip(2);
			Sprite sprite1 = new Sprite(animation);
			// Spacing used by every four-sprite tag. With tileSize 24, sprite 1 starts at 24/4/2 =
			// 3 and sprite 2 starts 6 past its right edge; sprite 3 ends at -3 and sprite 4 ends 6
			// before sprite 3's bounds[0].
			sprite1.setLeft(tileSize / 4 / 2);
			layer.addItem(sprite1);
			y += DeluxeSnakeScreen.foodH;
			animation = new Animation(image, x, y, DeluxeSnakeScreen.foodW, DeluxeSnakeScreen.foodH, 2);
			animation.setFrameSkip(2);
			Sprite sprite2 = new Sprite(animation);
			sprite2.setLeft(sprite1.getRight() + tileSize / 4);
			layer.addItem(sprite2);
			y += DeluxeSnakeScreen.foodH;
			animation = new Animation(image, x, y, DeluxeSnakeScreen.foodW, DeluxeSnakeScreen.foodH, 2);
			animation.setFrameSkip(2);
			Sprite sprite3 = new Sprite(animation);
			sprite3.setRight(0 - tileSize / 4 / 2);
			layer.addItem(sprite3);
			y += DeluxeSnakeScreen.foodH;
			animation = new Animation(image, x, y, DeluxeSnakeScreen.foodW, DeluxeSnakeScreen.foodH, 2);
			animation.setFrameSkip(2);
			Sprite sprite4 = new Sprite(animation);
			sprite4.setRight(sprite3.getBounds()[0] - tileSize / 4);
			layer.addItem(sprite4);
			return layer;
		}
		if (configId.equals("<ghosts>")) {
			System.out.println("ghosts");
			int x = DeluxeSnakeScreen.pulseX;
			int y = DeluxeSnakeScreen.pulseY;
			Layer layer = new Layer();
			Animation animation = new Animation(image, x, y, DeluxeSnakeScreen.pulseW, DeluxeSnakeScreen.pulseH, 4, 16, 127);
			animation.setFrameSkip(2);
			// Each ghost animation is a copy of the previous one. The second and third also get
			// setFrame(2), and the fourth copies the third after that call.
			Animation animation1 = animation.copy();
			Sprite sprite1 = new Sprite(animation1);
			sprite1.setLeft(tileSize / 4 / 2);
			layer.addItem(sprite1);
			Animation animation2 = animation1.copy();
			animation2.setFrame(2);
			Sprite sprite2 = new Sprite(animation2);
			sprite2.setLeft(sprite1.getRight() + tileSize / 4);
			layer.addItem(sprite2);
			Animation animation3 = animation2.copy();
			animation3.setFrame(2);
			Sprite sprite3 = new Sprite(animation3);
			sprite3.setRight(0 - tileSize / 4 / 2);
			layer.addItem(sprite3);
			Animation animation4 = animation3.copy();
			Sprite sprite4 = new Sprite(animation4);
			sprite4.setRight(sprite3.getBounds()[0] - tileSize / 4);
			layer.addItem(sprite4);
			return layer;
		}
		if (configId.equals("<powerpills>")) {
			System.out.println("powerpills");
			Layer layer = new Layer();
			// One Animation object is shared by all four sprites, here and again for the dots.
			Animation animation = new Animation(image, DeluxeSnakeScreen.powerUpX, DeluxeSnakeScreen.powerUpY, DeluxeSnakeScreen.powerUpW, DeluxeSnakeScreen.powerUpH, 1);
			Sprite sprite1 = new Sprite(animation);
			sprite1.setLeft(tileSize / 4 / 2);
			layer.addItem(sprite1);
			Sprite sprite2 = new Sprite(animation);
			sprite2.setLeft(sprite1.getRight() + tileSize / 4);
			layer.addItem(sprite2);
			Sprite sprite3 = new Sprite(animation);
			sprite3.setRight(0 - tileSize / 4 / 2);
			layer.addItem(sprite3);
			Sprite sprite4 = new Sprite(animation);
			sprite4.setRight(sprite3.getBounds()[0] - tileSize / 4);
			layer.addItem(sprite4);
			return layer;
		}
		if (configId.equals("<dots>")) {
			Layer layer = new Layer();
			Animation animation = new Animation(image, DeluxeSnakeScreen.pelletX, DeluxeSnakeScreen.pelletY, DeluxeSnakeScreen.pelletW, DeluxeSnakeScreen.pelletH, 1);
			Sprite sprite1 = new Sprite(animation);
			sprite1.setLeft(tileSize / 4 / 2);
			layer.addItem(sprite1);
			Sprite sprite2 = new Sprite(animation);
			sprite2.setLeft(sprite1.getRight() + tileSize / 4);
			layer.addItem(sprite2);
			Sprite sprite3 = new Sprite(animation);
			sprite3.setRight(0 - tileSize / 4 / 2);
			layer.addItem(sprite3);
			Sprite sprite4 = new Sprite(animation);
			sprite4.setRight(sprite3.getBounds()[0] - tileSize / 4);
			layer.addItem(sprite4);
			return layer;
		}
		if (configId.equals("<battlefood>")) {
			Animation animation = new Animation(image, SnakeGame.battleFoodX, SnakeGame.battleFoodY, SnakeGame.battleFoodWidth, SnakeGame.battleFoodHeight, 4);
			animation.setFrameSkip(2);
			Sprite sprite = new Sprite(animation);
			return sprite;
		}
		if (configId.equals("<enemy>")) {
			Layer layer = new Layer();
			// Sprite 1 starts at 0 and sprite 3 ends at 0, so the middle pair meet with no gap.
			// The head goes to the right of sprite 1 and the tail-sheet sprite to the left of
			// sprite 3.
			Animation animation1 = new Animation(image, SnakeGame.enemyFedX + SnakeGame.enemyFrameOffset, SnakeGame.enemyY, SnakeGame.enemyWidth, SnakeGame.enemyHeight, 1);
			Sprite sprite1 = new Sprite(animation1);
			sprite1.setLeft(0);
			layer.addItem(sprite1);
			Animation animation2 = new Animation(image, SnakeGame.enemyHeadX, SnakeGame.enemyHeadY, SnakeGame.enemyHeadWidth, SnakeGame.enemyHeadHeight, 2, 16, 127);
			animation2.setFrameSkip(2);
			Sprite sprite2 = new Sprite(animation2);
			sprite2.setLeft(sprite1.getRight());
			layer.addItem(sprite2);
			Animation animation3 = new Animation(image, SnakeGame.enemyWidth, SnakeGame.enemyY, SnakeGame.enemyWidth, SnakeGame.enemyHeight, 1);
			Sprite sprite3 = new Sprite(animation3);
			sprite3.setRight(0);
			layer.addItem(sprite3);
			Animation animation4 = new Animation(image, SnakeGame.enemyTailX + SnakeGame.enemyFrameOffset, SnakeGame.enemyTailY, SnakeGame.enemyWidth, SnakeGame.enemyHeight, 1);
			Sprite sprite4 = new Sprite(animation4);
			sprite4.setRight(sprite3.getBounds()[0]);
			layer.addItem(sprite4);
			return layer;
		}
		if (configId.equals("<generator>")) {
			Animation animation = new Animation(image, SnakeGame.generatorX, SnakeGame.generatorY, SnakeGame.generatorWidth, SnakeGame.generatorHeight, 1);
			Sprite sprite = new Sprite(animation);
			return sprite;
		}
		System.out.println("Unknown instructions sprite " + configId);
		return null;
	}

	/**
	 * Slot 2 and any other value fall through to SnakeGame.
	 */
	public final Widget createStartLayer() {
		switch (selectedSlot) {
			case 0: {
				return new DeluxeSnakeScreen(this);
			}
			case 1: {
				return new SnakeScreen(this);
			}
		}
		return new SnakeGame(this);
	}

	/**
	 * The menu sound plays first. If menu_bg.png fails to load, menuBackground becomes an
	 * Animation around this object, so it is set either way before the sprite is built. If
	 * deluxesnake.png fails, both snake columns are skipped.
	 */
	public final void onBuild() {
		Image image;
		playClick();
		try {
			menuBackground = new Animation(BaseCanvas.createImage("menu_bg.png"));
		} catch (Exception e) {
			e.printStackTrace();
			menuBackground = new Animation(this);
		}
		Sprite sprite = new Sprite(menuBackground);
		sprite.position[0] = BaseCanvas.width / 2;
		sprite.setTop(0);
		currentLayer.addItem(sprite);
		try {
			image = BaseCanvas.createImage("deluxesnake.png");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		int headSheetX = DeluxeSnakeScreen.tailColX;
		int headSheetY = DeluxeSnakeScreen.tailRowY;
		int headSheetColumnWidth = DeluxeSnakeScreen.bodyW;
		int headSheetRowHeight = DeluxeSnakeScreen.bodyH;
		int bodyHorizontalSheetX = DeluxeSnakeScreen.headColX;
		int bodyHorizontalSheetY = DeluxeSnakeScreen.headRowY;
		int bodyHorizontalSheetWidth = DeluxeSnakeScreen.headW;
		int bodyHorizontalSheetHeight = DeluxeSnakeScreen.headH;
		int verticalSourceWidth = DeluxeSnakeScreen.tileW;
		int verticalSourceHeight = DeluxeSnakeScreen.tileH;
		// Pixels each body piece overlaps the one before it: 2 for tile sizes 8 to 18 and any
		// unlisted size, 3 for 24 and 4 for 36.
		int verticalVerticalYOverlap = 2;
		switch (tileSize) {
			case 8:
			case 12:
			case 18: {
				verticalVerticalYOverlap = 2;
				break;
			}
			case 24: {
				verticalVerticalYOverlap = 3;
				break;
			}
			case 36: {
				verticalVerticalYOverlap = 4;
			}
		}
		Layer verticalLayer = new Layer();
		// This column is built downward: each piece's top is the previous piece's bottom minus the
		// overlap. With an overlap of 3, a piece ending at y 20 is followed by one starting at 17.
		Animation verticalHeadAnim = new Animation(image, headSheetX + (headSheetColumnWidth << 1), headSheetY, headSheetColumnWidth, headSheetRowHeight, 2, 16, 127);
		verticalHeadAnim.setFrameSkip(2);
		Sprite verticalHeadSprite = new Sprite(verticalHeadAnim);
		verticalLayer.addItem(verticalHeadSprite);
		Animation verticalBodyAnim = new Animation(image, 0, 0, verticalSourceWidth, verticalSourceHeight, 1);
		Sprite verticalBodySprite1 = new Sprite(verticalBodyAnim);
		verticalBodySprite1.setTop(verticalHeadSprite.getBottom());
		verticalLayer.addItem(verticalBodySprite1);
		Animation verticalBodyAnim2 = new Animation(image, 0, 0, verticalSourceWidth, verticalSourceHeight, 1);
		Sprite verticalBodySprite2 = new Sprite(verticalBodyAnim2);
		verticalBodySprite2.setTop(verticalBodySprite1.getBottom() - verticalVerticalYOverlap);
		verticalLayer.addItem(verticalBodySprite2);
		Animation verticalBodyAnim3 = new Animation(image, 0, 0, verticalSourceWidth, verticalSourceHeight, 1);
		Sprite verticalBodySprite3 = new Sprite(verticalBodyAnim3);
		verticalBodySprite3.setTop(verticalBodySprite2.getBottom() - verticalVerticalYOverlap);
		verticalLayer.addItem(verticalBodySprite3);
		Animation verticalBodyAnim4 = new Animation(image, 0, 0, verticalSourceWidth, verticalSourceHeight, 1);
		Sprite verticalBodySprite4 = new Sprite(verticalBodyAnim4);
		verticalBodySprite4.setTop(verticalBodySprite3.getBottom() - verticalVerticalYOverlap);
		verticalLayer.addItem(verticalBodySprite4);
		Animation verticalTailAnim = new Animation(image, bodyHorizontalSheetX + (bodyHorizontalSheetWidth << 1), bodyHorizontalSheetY + bodyHorizontalSheetHeight, bodyHorizontalSheetWidth, bodyHorizontalSheetHeight, 2);
		verticalTailAnim.setFrameSkip(2);
		Sprite verticalTailSprite = new Sprite(verticalTailAnim);
		verticalTailSprite.setTop(verticalBodySprite4.getBottom() - verticalVerticalYOverlap);
		verticalLayer.addItem(verticalTailSprite);
		// Both columns sit at mid-height, a quarter of the width left over by buttonWidth in from
		// each edge. With width 240 and buttonWidth 160, this one is at x 20 and the other at 240
		// - 20 = 220.
		verticalLayer.position[0] = (BaseCanvas.width - buttonWidth) / 4;
		verticalLayer.position[1] = BaseCanvas.height / 2;
		BlinkAnimation verticalBlink = new BlinkAnimation(verticalLayer, 16);
		// The two columns get opposite signs for param 3: -tileSize/4 here and +tileSize/4 on the
		// other.
		verticalBlink.setParam(3, 0 - tileSize / 4);
		verticalBlink.setParam(10220222, 0);
		verticalBlink.setParam(4, 7);
		// Params 1 and 0 come from the finished layer's extent, so every piece must be added
		// before they are set. Param 1 is the anchor y minus the bottom, and param 0 is the screen
		// height plus the anchor y minus bounds[1].
		verticalBlink.setParam(1, verticalLayer.position[1] - verticalLayer.getBottom());
		verticalBlink.setParam(0, BaseCanvas.height + (verticalLayer.position[1] - verticalLayer.getBounds()[1]));
		verticalLayer.addTrack(verticalBlink);
		currentLayer.addItem(verticalLayer);
		Layer horizontalLayer = new Layer();
		// This second column is built upward: each body piece's bottom is the previous piece's
		// bounds[1] plus the overlap, ending with horizontalHeadSprite on top.
		Animation horizontalTailAnim = new Animation(image, headSheetX + headSheetColumnWidth * 3, headSheetY, headSheetColumnWidth, headSheetRowHeight, 2, 16, 127);
		horizontalTailAnim.setFrameSkip(2);
		Sprite horizontalTailSprite = new Sprite(horizontalTailAnim);
		horizontalLayer.addItem(horizontalTailSprite);
		Animation horizontalBodyAnim = new Animation(image, 0, 0, verticalSourceWidth, verticalSourceHeight, 1);
		Sprite horizontalBodySprite1 = new Sprite(horizontalBodyAnim);
		horizontalBodySprite1.setBottom(horizontalTailSprite.getBounds()[1] + verticalVerticalYOverlap);
		horizontalLayer.addItem(horizontalBodySprite1);
		Animation horizontalBodyAnim2 = new Animation(image, 0, 0, verticalSourceWidth, verticalSourceHeight, 1);
		Sprite horizontalBodySprite2 = new Sprite(horizontalBodyAnim2);
		horizontalBodySprite2.setBottom(horizontalBodySprite1.getBounds()[1] + verticalVerticalYOverlap);
		horizontalLayer.addItem(horizontalBodySprite2);
		Animation horizontalBodyAnim3 = new Animation(image, 0, 0, verticalSourceWidth, verticalSourceHeight, 1);
		Sprite horizontalBodySprite3 = new Sprite(horizontalBodyAnim3);
		horizontalBodySprite3.setBottom(horizontalBodySprite2.getBounds()[1] + verticalVerticalYOverlap);
		horizontalLayer.addItem(horizontalBodySprite3);
		Animation horizontalBodyAnim4 = new Animation(image, 0, 0, verticalSourceWidth, verticalSourceHeight, 1);
		Sprite horizontalBodySprite4 = new Sprite(horizontalBodyAnim4);
		horizontalBodySprite4.setBottom(horizontalBodySprite3.getBounds()[1] + verticalVerticalYOverlap);
		horizontalLayer.addItem(horizontalBodySprite4);
		Animation horizontalHeadAnim = new Animation(image, bodyHorizontalSheetX, bodyHorizontalSheetY + bodyHorizontalSheetHeight, bodyHorizontalSheetWidth, bodyHorizontalSheetHeight, 2);
		horizontalHeadAnim.setFrameSkip(2);
		Sprite horizontalHeadSprite = new Sprite(horizontalHeadAnim);
		horizontalHeadSprite.setBottom(horizontalBodySprite4.getBounds()[1] + verticalVerticalYOverlap);
		horizontalLayer.addItem(horizontalHeadSprite);
		horizontalLayer.position[0] = BaseCanvas.width - (BaseCanvas.width - buttonWidth) / 4;
		horizontalLayer.position[1] = BaseCanvas.height / 2;
		BlinkAnimation horizontalBlink = new BlinkAnimation(horizontalLayer, 16);
		horizontalBlink.setParam(3, tileSize / 4);
		horizontalBlink.setParam(10220222, 0);
		horizontalBlink.setParam(4, 7);
		horizontalBlink.setParam(1, horizontalLayer.position[1] - horizontalLayer.getBottom());
		horizontalBlink.setParam(0, BaseCanvas.height + (horizontalLayer.position[1] - horizontalLayer.getBounds()[1]));
		horizontalLayer.addTrack(horizontalBlink);
		currentLayer.addItem(horizontalLayer);
	}

	/**
	 * Adds a fresh menu_bg.png background to the given layer. On failure the layer gets no
	 * background and only the stack trace is printed.
	 */
	public final void onLayoutChanged(Layer layer) {
		Image image;
		try {
			image = BaseCanvas.createImage("menu_bg.png");
			Animation animation = new Animation(image);
			Sprite sprite = new Sprite(animation);
			sprite.position[0] = BaseCanvas.width / 2;
			sprite.setTop(0);
			layer.addItem(sprite);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both null checks allow a reset before onBuild or a second reset in a row. menuBackground is
	 * cleared and dropped, and the next onBuild creates a new one.
	 */
	public final void onReset() {
		if (menuBackground != null) {
			menuBackground.clear();
			menuBackground = null;
		}
		if (currentLayer != null) {
			currentLayer.clear();
		}
	}

	/**
	 * Cuts arrows.png into a two-by-two grid of arrowWidth by arrowHeight cells, so initSizes must
	 * have run first. Index 1 is top-left, 3 top-right, 0 bottom-left and 2 bottom-right. If
	 * either image fails to load, all four become empty Animations and arrowSprite is not
	 * assigned.
	 */
	public final void loadArrowSprites() {
		arrowSprites = new Animation[4];
		System.out.println("Arrow Size " + arrowWidth + "," + arrowHeight + ", Grid Size is " + tileSize);
		Image image = null;
		try {
			image = BaseCanvas.createImage("arrows.png");
			arrowSprite = new Animation(BaseCanvas.createImage("menu_icon.png"));
		} catch (Exception e) {
			arrowSprites[3] = new Animation();
			arrowSprites[1] = new Animation();
			arrowSprites[0] = new Animation();
			arrowSprites[2] = new Animation();
			return;
		}
		arrowSprites[1] = new Animation(image, 0, 0, arrowWidth, arrowHeight, 1);
		arrowSprites[3] = new Animation(image, arrowWidth, 0, arrowWidth, arrowHeight, 1);
		arrowSprites[0] = new Animation(image, 0, arrowHeight, arrowWidth, arrowHeight, 1);
		arrowSprites[2] = new Animation(image, arrowWidth, arrowHeight, arrowWidth, arrowHeight, 1);
	}

	/**
	 * Each colour getter indexes by selectedSlot, so it needs the tables built by initSizes and a
	 * slot from 0 to 2; otherwise it throws.
	 */
	public final int[] getBorderColors() {
		return borderColors[selectedSlot];
	}

	public final int[] getShadowColors() {
		return shadowColors[selectedSlot];
	}

	public final int[] getColorsX() {
		return colorsX[selectedSlot];
	}

	public final int[] getColorsY() {
		return colorsY[selectedSlot];
	}

	public final int[] getColorsZ() {
		return colorsZ[selectedSlot];
	}

	/**
	 * Slot 0 maps to DeluxeSnake, 1 to RetroSnake, and 2 or any other slot to BattleSnake. The
	 * score and save lookups below use the same fallback.
	 */
	public final String getSaveKey(int i) {
		switch (i) {
			case 0: {
				return "DeluxeSnake";
			}
			case 1: {
				return "RetroSnake";
			}
		}
		return "BattleSnake";
	}

	public final int getTopSeedScore(int i) {
		switch (i) {
			case 0: {
				return 5000;
			}
			case 1: {
				return 50;
			}
		}
		return 500;
	}

	/**
	 * Only slot 0 has different top and low seed scores, 5000 against 2500.
	 */
	public final int getLowSeedScore(int i) {
		switch (i) {
			case 0: {
				return 2500;
			}
			case 1: {
				return 50;
			}
		}
		return 500;
	}

	public final boolean hasSave(int i) {
		switch (i) {
			case 0: {
				return true;
			}
			case 1: {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops every playing sound before starting the menu sound, so it plays alone.
	 */
	public final void playClick() {
		BaseCanvas.audio.stopAll();
		playSoundEffect(getSoundId("menu"), 0);
	}

	public final int[] getBounds() {
		return getViewBounds();
	}

	/**
	 * Ignores x and y and always reports success.
	 */
	public final boolean draw(Graphics g, int x, int y) {
		g.setColor(67, 114, 18);
		// a line on every second row
		int i = 0;
		// The line goes at i + 1, so rows 1, 3, 5 and so on are drawn. With a height of 5, the
		// loop draws y 1, 3 and 5.
		while (i < BaseCanvas.height) {
			g.drawLine(0, i + 1, BaseCanvas.width, i + 1);
			++i;
			++i;
		}
		return true;
	}

	protected final void initGameWidth() {
		// Board size plus borderX on each side; the height below also adds borderX twice.
		gameWidth = DeluxeSnakeScreen.boardWidth + (DeluxeSnakeScreen.borderX << 1);
	}

	protected final void initGameHeight() {
		gameHeight = DeluxeSnakeScreen.boardHeight + (DeluxeSnakeScreen.borderX << 1);
	}

}

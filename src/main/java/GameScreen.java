/*
 * Runs the screen flow of a MIDP game on top of BaseCanvas: splash, language choice, the
 * three-slot main menu, the options menu, help and about pages, high scores, confirm dialogs, a
 * landscape warning and the running game. The int field mode records which screen is active.
 * setMode builds a screen's layer and registers it with addLayer. handleKey, updateFrame,
 * onItemSelected and onSpriteExpired branch on mode, or on the id kept in a sprite's timers[2], to
 * move between screens. A paused game is parked in pausedLayer while menus are shown, and
 * setPaused(false) puts it back. Text comes from a binary properties resource filtered by locale
 * suffix, and slot scores, sound state and language persist in one RMS record; onStart prepares
 * sounds, arrows, font, text style, inventory and settings before its first setMode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the game itself through createStartLayer, plus getSaveKey, hasSave and
 * onReset; the listener interfaces route sprite and view callbacks from layers back into this
 * screen.
 */
public abstract class GameScreen extends BaseCanvas implements ActionListener, ViewListener
{
	/**
	 * SPLASH_2 is loaded by setMode(102); onSpriteExpired releases both names when the matching
	 * splash expires.
	 */
	private static String SPLASH_1 = "splash_1.png";
	private static String SPLASH_2 = "splash_2.png";

	// Base size unit used for the layout
	public static int tileSize;
	// The size of the head-up display
	public static int hudSize;
	// The width of the game screen
	public static int gameWidth = -1;
	// The height of the game screen
	public static int gameHeight = -1;
	/**
	 * Cell size inside arrows.png, set by initSizes from tileSize; loadArrowSprites cuts the arrow
	 * cells at multiples of these values.
	 */
	private static int arrowWidth;
	private static int arrowHeight;

	/**
	 * Whether the soft key pauses a running game.
	 */
	public static boolean keyPauseEnabled = false;

	/**
	 * showOptions preselects this entry when it is above 0; updateFrame forwards held up and down
	 * keys to the options menu only while it is above -1.
	 */
	public static int selectedIndex = -1;

	/**
	 * Colors passed to the options menu.
	 */
	public static int[] paletteColors = null;

	/**
	 * menuStep, menuDelay and menuRepeat are handed to each new OptionsMenu in buildOptionsMenu.
	 */
	private static int menuStep = 1;

	/**
	 * Vertical anchor of the options menu.
	 */
	private static int buttonRowY = BaseCanvas.height - GameScreen.tileSize;

	public static int menuDelay = 1;

	private static int menuRepeat = 1;
	/**
	 * Static initialisation runs while tileSize is still 0, so this starts at 0; the constructor
	 * does not recompute it.
	 */
	public static int menuSpacing = GameScreen.tileSize / 4;

	private static boolean debugFlag = false;

	/**
	 * Whether the confirm dialog labels show their key hints.
	 */
	public static boolean useYesNoPrefix = true;

	/**
	 * Chooses between score panels cut from menu_items.png and panels built from text labels, in
	 * both showMainMenu and drawButtonStrip.
	 */
	public static boolean useMenuImages = true;
	/**
	 * When true, showMainMenu builds one score panel per slot and createView stacks it on the slot
	 * button.
	 */
	private static boolean showMenuFrame = true;

	/**
	 * onStart switches this off unless both GMG-Mode and GMG-URL app properties exist and GMG-Mode
	 * is not "off"; while on, options gain a "get more games" entry.
	 */
	public static boolean gmgEnabled = false;

	/**
	 * Whether instructions are offered while a game is paused.
	 */
	private static boolean showInstructions = true;

	private boolean waitingForInput = false;

	private boolean hasPendingLoad = false;

	/**
	 * Width of the language menu items.
	 */
	private static int menuItemWidth;
	private static int menuItemPad;
	/**
	 * Padding on each side of dialog labels built by buildDialogColors when no padding is given.
	 */
	private static int borderWidth;

	public static final byte ALIGN_CENTER = Anchor.ALIGN_CENTER;

	/**
	 * The widget at the top-level of the main menu.
	 */
	private Anchor mainMenu;

	/**
	 * The widget at the top-level of the options menu.
	 */
	private Layer optionsLayer;

	private Anchor tempLayer;

	/**
	 * The list of sprites for the Options menu.
	 */
	private Animation[] optionImages;
	/**
	 * Fifth cell of arrows.png, at x = 2 * arrowWidth; buildBackButton wraps it as the back
	 * button.
	 */
	public Animation arrowSprite;
	/**
	 * Held as Object and cast to Inventory wherever used; onStart creates it with 3 and 10 before
	 * any score screen can open.
	 */
	private Object inventory;

	/**
	 * Set by requestTransition, or by handleOption when the paused game accepts requestQuit;
	 * updateFrame consumes it on its next call to tear the game down.
	 */
	private boolean transitionPending;
	/**
	 * True when "choose game" ended the game: after teardown the main menu stays in slot-browsing
	 * mode 110 instead of reopening options.
	 */
	private boolean resumeAfterTransition;

	/**
	 * The URL opened to get more games.
	 */
	private String gmgUrl = "";

	/**
	 * Flag indicating whether loading properties is attempted.
	 */
	private boolean propertiesLoaded = false;

	/**
	 * Clip saved while paused or in landscape mode.
	 */
	private int[] savedClip;

	/**
	 * Caches file name to sound id so each sound is decoded from audio.dat once; failed loads are
	 * not cached and are tried again on the next call.
	 */
	private Hashtable soundIds = new Hashtable();

	/**
	 * Stays -1 until onStart loads the "click" sound; playClick passes it straight to the audio
	 * player.
	 */
	private static int clickSoundId = -1;

	/**
	 * Non-null while a game is parked behind the options, help or about screens; many branches
	 * test it to tell "paused game" from "fresh menu".
	 */
	private Layer pausedLayer;

	/**
	 * Background given to setScreenBackground when the main menu is built without a paused game.
	 */
	private static int[] menuBackground = {0x00, 0x88, 0x00};

	/**
	 * Root-layer background captured before help or about pages open, restored when handleKey
	 * closes them.
	 */
	private static int[] savedBackground;

	/**
	 * Font for instruction text.
	 */
	private Font normalFont;

	/**
	 * Font for page titles.
	 */
	private Font boldFont;

	/**
	 * The index of the page currently shown on the help screen.
	 */
	private int currentPage;

	/**
	 * The number of pages that contain instructions.
	 */
	private int pageCount;

	/**
	 * The sequential list of text items displayed by the help screen.
	 */
	private Vector pageTexts;

	/**
	 * Layer holding the arrows of the help screen.
	 */
	private Layer helpLayer;

	/**
	 * The arrow at the top of the help screen.
	 */
	private Sprite prevArrow;

	/**
	 * The arrow at the bottom of the help screen.
	 */
	private Sprite nextArrow;

	/**
	 * The arrow pointing to the previous page.
	 */
	private Sprite leftArrow;

	/**
	 * The arrow pointing to the next page.
	 */
	private Sprite rightArrow;

	/**
	 * The height in pixels of the text displayed by the help screen.
	 */
	private int contentHeight;

	// Background and text colors of the help screen
	private static int[] helpBackground;
	private static int[] helpTextColor;

	/**
	 * The width of one slot button.
	 */
	public static int buttonWidth;

	/**
	 * The height of each button.
	 */
	private static int buttonHeight;

	private static int lineSpacing = BaseCanvas.scaled(8);

	/**
	 * Y position of the slot menu, computed when -1.
	 */
	public static int menuY = -1;
	/**
	 * Length of optionImages; onStart adds one when gmgEnabled, which must happen before
	 * getOptionImages first allocates the array.
	 */
	private static int optionCount = 8;
	/**
	 * Computed during static initialisation, when tileSize is still 0.
	 */
	private static int fontSizeLarge = GameScreen.tileSize + GameScreen.tileSize / 2;
	/**
	 * Also 0 at static initialisation; the constructor sets it to tileSize, and buildPage uses it
	 * for the text margin.
	 */
	private static int fontSizeSmall = GameScreen.tileSize;

	private int frameIndex = 0;

	/**
	 * Save slot index 0 to 2; it selects the button frame, score panel, slotScores entry and the
	 * getSaveKey store.
	 */
	public int selectedSlot = 0;

	/**
	 * Best score per slot, loaded by loadSettings and written by saveSettings as three ints.
	 */
	private int[] slotScores = new int[3];

	/**
	 * Created lazily by lookupProperty; besides loaded text it caches "" for keys found nowhere,
	 * so a miss is not searched twice.
	 */
	private Hashtable properties = null;

	/**
	 * The selectable button items shown for each save slot.
	 */
	private Animation buttonSprites;

	/**
	 * Score panels shown with the slot buttons.
	 */
	private Animation panelSprites;

	/**
	 * Images backing the score panels.
	 */
	private Image[] panelImages;

	/**
	 * Digits of the score panels.
	 */
	private Animation digitSprites;

	/**
	 * Label drawn to the left of the seven score digits on each panel.
	 */
	private Animation labelSprite;

	/**
	 * Arrow sprites: up, left, down, right.
	 */
	public Animation[] arrowSprites;

	/**
	 * The screen currently shown by the application.
	 */
	public Layer currentLayer;

	/**
	 * The high score layer.
	 */
	private Layer highScoreLayer;

	/**
	 * Layer holding the bars and arrows of the help screen.
	 */
	private Layer rootLayer;

	// The background layer for the help pages.
	private Layer backgroundLayer;

	/**
	 * Confirm dialog from showConfirm; onCancel disposes it.
	 */
	private Layer dialogLayer;

	private Layer landscapeLayer;

	/**
	 * Code of the active screen; handleKey and updateFrame dispatch on it, and setMode also stores
	 * it in the layer's timers[2].
	 */
	private int mode;

	/**
	 * Mode saved by showLandscapeWarning and restored by sizeChanged when the screen turns
	 * portrait again.
	 */
	private int modeBeforeLandscape;

	/**
	 * Flag indicating whether the about page should be displayed.
	 */
	public static boolean aboutEnabled = false;

	/**
	 * Sound volume, 0 to 100.
	 */
	public static int soundVolume = 100;

	/**
	 * The highlighted item on the language menu.
	 */
	private Sprite highlightItem;

	/**
	 * The items of the language menu.
	 */
	private Vector menuItems;

	/**
	 * The suffix used to look up properties for the current locale.
	 */
	private String localeSuffix;

	/**
	 * The index of the selected menu item.
	 */
	private int selectedMenuIndex;

	/**
	 * Id of the chosen language entry, 12041 to 12045 as assigned in setMode(116); persisted as a
	 * short by saveSettings.
	 */
	private short selectedLanguage = 12041;

	/**
	 * Returned by getViewBounds as the full-screen rectangle for views.
	 */
	private int[] screenBounds = new int[] {0, 0, BaseCanvas.width, BaseCanvas.height};

	private static Image optionsImage;

	/**
	 * colorsX, colorsY and colorsZ are read through overridable getters; createView copies them
	 * back from the getters, and showConfirm overwrites them with fixed values.
	 */
	private static int[] colorsX = {248, 215, 0};
	private static int[] colorsY = {51, 144, 19};
	private static int[] colorsZ = {248, 215, 0};

	private Font2 gameFont;
	private TextStyle textStyle;

	/**
	 * Returned by getShadowColors as the help and high-score background; borderColors is the help
	 * text colour.
	 */
	private static int[] shadowColors = {51, 144, 19};
	private static int[] borderColors = {248, 215, 0};

	/**
	 * With tileSize fixed at 8 the switch takes case 8; initGameWidth gives 128 and initGameHeight
	 * 160 - 12 = 148, and on a 120-pixel-wide screen gameWidth is then clamped to 120.
	 */
	public void initSizes()
	{
		tileSize = 8;
		buttonWidth = tileSize * 8;
		buttonHeight = tileSize * 11;
		hudSize = 12;
		// Both protected hooks read tileSize and hudSize, so they must run after those are set.
		initGameWidth();
		initGameHeight();

		if (gameWidth > BaseCanvas.width)
			gameWidth = BaseCanvas.width;

		// The game area plus HUD must fit; on a 150-pixel-high screen gameHeight becomes 150 - 12
		// = 138.
		if (gameHeight+hudSize > BaseCanvas.height)
			gameHeight = BaseCanvas.height - hudSize;

		System.out.println("***********************************************");
		System.out.println("Movie Width is:"+BaseCanvas.width);
		System.out.println("Movie Height is:"+BaseCanvas.height);
		System.out.println("Game Width is:"+gameWidth);
		System.out.println("Game Height is:"+gameHeight);
		System.out.println("HUD Size is:"+hudSize);
		System.out.println("***********************************************");

		// No case for 24, so that size takes the default row of values.
		switch (tileSize)
		{
		case 8:
			menuItemWidth = 60;
			menuItemPad = 2;
			arrowWidth = 8;
			arrowHeight = 8;
			borderWidth = 4;
			break;
		case 12:
			menuItemWidth = 80;
			menuItemPad = 3;
			arrowWidth = 10;
			arrowHeight = 10;
			borderWidth = 4;
			break;
		case 18:
			menuItemWidth = 120;
			menuItemPad = 4;
			arrowWidth = 12;
			arrowHeight = 12;
			borderWidth = 6;
			break;
		case 36:
			menuItemWidth = 240;
			menuItemPad = 8;
			arrowWidth = 24;
			arrowHeight = 24;
			borderWidth = 12;
			break;
		case 48:
			menuItemWidth = 360;
			menuItemPad = 8;
			arrowWidth = 32;
			arrowHeight = 32;
			borderWidth = 16;
			break;
		default:
			menuItemWidth = 180;
			menuItemPad = 4;
			arrowWidth = 16;
			arrowHeight = 16;
			borderWidth = 8;
			break;
		}
	}

	/**
	 * initSizes must come first because the font choice below depends on tileSize.
	 */
	public GameScreen(MIDlet midlet, int requestedWidth, int requestedHeight)
	{
		super(midlet, -1, -1);
		initSizes();
		switch (tileSize)
		{
		case 8: 
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			break;
		case 12: 
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			break;
		case 18: 
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			break;
		case 24: 
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			break;
		default:
			normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			break;
		}
		// These two depend on tileSize, which was still 0 when the static initialisers ran.
		buttonRowY = BaseCanvas.height - tileSize;
		fontSizeSmall = tileSize;
	}

	/**
	 * Sizes not listed leave gameWidth at its previous value.
	 */
	protected void initGameWidth(){
		switch (tileSize)
		{
		case 8:
			gameWidth = 128;
			break;
		case 12:
			gameWidth = 176;
			break;
		case 18:
			gameWidth = 240;
			break;
		case 24:
			gameWidth = 352;
			break;
		case 36:
			gameWidth = 480;
			break;
		case 48:
			gameWidth = 704;
			break;
		default:
			break;
		}
	}

	/**
	 * Sizes not listed leave the previous gameHeight, which is still reduced by hudSize below.
	 */
	protected void initGameHeight(){
		switch (tileSize)
		{
		case 8:
			gameHeight = 160;
			break;
		case 12:
			gameHeight = 220;
			break;
		case 18:
			gameHeight = 320;
			break;
		case 24:
			gameHeight = 416;
			break;
		case 36:
			gameHeight = 640;
			break;
		case 48:
			gameHeight = 832;
			break;
		default:
			break;
		}
		// Removes the HUD strip so gameHeight covers only the play area.
		gameHeight-=hudSize;
	}

	/**
	 * Clears the background and stops audio before asking the subclass for a new game layer;
	 * setMode then registers it and calls initialize or loadGame.
	 */
	private void prepareNewGame()
	{
		setScreenBackground(null);
		BaseCanvas.audio.stopAll();
		currentLayer = createStartLayer();
	}

	/**
	 * Only sets the flag; the teardown runs in updateFrame, outside the caller's work.
	 */
	public final void requestTransition()
	{
		transitionPending = true;
	}

	/**
	 * Scans menuItems for the entry whose timers[2] holds languageId, then takes its userData as
	 * the locale suffix and moves the highlight onto it; an unknown id leaves the selection
	 * unchanged.
	 */
	private final void selectLanguage(short languageId)
	{
		Enumeration enumeration = menuItems.elements();
		int index = 0;
		while (enumeration.hasMoreElements())
		{
			Sprite item = (Sprite) enumeration.nextElement();
			if (item.timers[2] == languageId)
			{
				localeSuffix = item.userData.toString();
				selectedLanguage = languageId;
				highlightItem.position[0] = item.position[0];
				highlightItem.position[1] = item.position[1];
				selectedMenuIndex = index;
				return;
			}
			index++;
		}
	}

	/**
	 * Turns a list position into the entry's language id so selectLanguage does the rest.
	 */
	private final void selectMenuItem(int index)
	{
		Sprite item = (Sprite) menuItems.elementAt(index);
		selectLanguage(item.timers[2]);
	}

	/**
	 * Builds the slot menu, or with a paused game goes straight to options. Button and panel
	 * sprites are created once and reused until cleanupMenu clears them.
	 */
	private void showMainMenu()
	{
		currentLayer = new Layer();
		if (!OptionsMenu.isInitialized())
		{
			Image image = loadOptionsImage();
			Animation anim = new Animation(image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 127);
			OptionsMenu menu = new OptionsMenu(this, anim, getGameFont());
			// Seven base entries, plus one each for the about page and "get more games".
			int count = 7;
			if (aboutEnabled)
				count++;
			if (gmgEnabled)
				count++;
			menu.setOptionCount(count);
		}
		if (pausedLayer == null)
		{
			setScreenBackground(menuBackground);
			onBuild();
		}
		if (buttonSprites == null)
		{
			ButtonItem[] buttonItems = loadButtonImages();
			buttonSprites = new Animation(false);
			try
			{
				buttonSprites.setFrames(buttonItems);
			}
			catch (Exception ex)
			{
				System.out.println("ERROR: check size of buttons.png");
				ex.printStackTrace();
			}
			// Shows the selected slot's button, and pause keeps the frame from advancing on its
			// own.
			buttonSprites.setFrame(selectedSlot);
			buttonSprites.recalcBounds();
			buttonSprites.pause();
			if (showMenuFrame)
			{
				Image image = null;
				int panelWidth;
				if (useMenuImages)
				{
					try
					{
						image = BaseCanvas.createImage("menu_items.png");
					}
					catch (Exception ex)
					{
					}
					// Digits are ten half-tile cells starting at x = 3 * tileSize; the label cell
					// spans x 1 to 3 * tileSize.
					digitSprites = new Animation(image, tileSize * 3, 0, tileSize / 2, tileSize, 10);
					labelSprite = new Animation(image, 1, 0, tileSize * 3 - 1, tileSize, 1);
					// For tileSize 8 the cells are 23 and 4 pixels wide, so a panel is 23 + 7 * 4
					// + 7 = 58 pixels if the bounds report those widths.
					panelWidth = labelSprite.getBounds()[2] + digitSprites.getBounds()[2] * 7 + 7;
				}
				else
				{
					digitSprites = new Animation(false);
					TextStyle digitStyle = new TextStyle(-1, 0, 48, Integer.MAX_VALUE);
					for (int i = 0; i < 10; i++)
					{
						TextLabel digit = new TextLabel(gameFont, digitStyle, String.valueOf(i), null);
						digitSprites.addFrame(digit);
					}
					String label;
					// The colon is added only when the G_TOP text is not empty.
					if ((label = getText("G_TOP", "")).length() > 0)
						label = label + ":";
					TextLabel labelItem = new TextLabel(gameFont, digitStyle, label, null);
					labelSprite = new Animation(labelItem);
					panelWidth = labelItem.getBounds()[2] + digitSprites.getBounds()[2] * 7;
				}
				panelSprites = new Animation(false);
				// Panel images survive menu rebuilds and are redrawn by drawButtonStrip instead of
				// being recreated.
				if (panelImages == null)
					panelImages = new Image[3];
				for (int i = 0; i < 3; i++)
				{
					if (panelImages[i] == null)
					{
						// One tile plus two pixels high, enough for a row of digits.
						Image panelImage = BaseCanvas.createImage(panelWidth, tileSize + 2, 0);
						panelImages[i] = panelImage;
					}
					Image panelImage = panelImages[i];
					panelSprites.addFrame(new Config(0, 0, panelImage, null, null));
				}
				panelSprites.recalcBounds();
				panelSprites.pause();
				drawButtonStrip();
			}
		}
		if (pausedLayer == null)
		{
			// Three columns: slot 2 gives row 0, column 2.
			int row = selectedSlot / 3;
			int column = selectedSlot - row * 3;
			// The anchor asks createView and initView for each slot view using id 12046.
			mainMenu = new Anchor(12046, this, 3, 1, column, row, BaseCanvas.width / 2, menuY);
			mainMenu.getContainer().frameDelay = 65535;
			mainMenu.listener = this;
			mainMenu.timers[2] = 12046;
			getRootLayer().invalidate();
			mode = 110;
			// Computed once: (height - 3 * optionsHeight + tileSize - buttonHeight) / 3 +
			// buttonHeight / 2, with a floor of buttonHeight / 2 + tileSize. With height 160,
			// options image 40 and buttons 88: (160 - 120 + 8 - 88) / 3 = -13, plus 44 gives 31,
			// raised to 52.
			if (menuY == -1 && (menuY = (BaseCanvas.height - loadOptionsImage().getHeight() * 3 + tileSize - buttonSprites.getBounds()[3]) / 3 + buttonSprites.getBounds()[3] / 2)
					< buttonSprites.getBounds()[3] / 2 + tileSize)
			{
				menuY = buttonSprites.getBounds()[3] / 2 + tileSize;
			}
			mainMenu.setCenterY(menuY);
			return;
		}
		showOptions();
	}

	public final int[] getViewBounds()
	{
		return screenBounds;
	}

	/**
	 * View factory for the anchor and pagers. Case 12046 makes the created slot the selected one;
	 * 12048 builds a help page.
	 */
	public final Sprite createView(int id, int index, int base)
	{
		switch (id)
		{
		case 12046:
			{
				selectedSlot = base + index;
				colorsX = getColorsX();
				colorsZ = getColorsZ();
				colorsY = getColorsY();
				Layer group = new Layer();
				buttonSprites.setFrame(selectedSlot);
				Sprite button = new Sprite(buttonSprites);
				group.addItem(button);
				if (showMenuFrame)
				{
					panelSprites.setFrame(selectedSlot);
					Sprite panel = new Sprite(panelSprites);
					if (useMenuImages)
					{
						// Image panels sit 2 pixels inside the button's bottom-left corner; text
						// panels are flush with its bottom at x 0.
						panel.setBottom(button.getBottom() - 2);
						panel.setLeft(button.getBounds()[0] + 2);
					}
					else
					{
						panel.setBottom(button.getBottom());
						panel.position[0] = 0;
					}
					group.addItem(panel);
				}
				return group;
			}
		case 12047:
			{
				frameIndex = index;
				((Animation) null).setFrame(frameIndex);
				return new Sprite((Animation) null);
			}
		case 12048:
			{
				currentPage = index;
				return buildPage(currentPage);
			}
		default:
			return null;
		}
	}

	/**
	 * Tags slot views with item id 14 and the other pager's views with 16, which onItemSelected
	 * dispatches on, and starts their blink and event timer.
	 */
	public final boolean initView(int id, Sprite view)
	{
		switch (id)
		{
		case 12046:
			view.timers[2] = 14;
			view.listener = this;
			view.startBlink(1);
			view.setEventTimer(23, (byte) 15);
			return true;
		case 12047:
			view.timers[2] = 16;
			view.listener = this;
			view.startBlink(1);
			view.setEventTimer(24, (byte) 18);
			return true;
		default:
			return false;
		}
	}

	/**
	 * After a help page change, updateScroll shows or hides the scroll arrows for the new page
	 * height.
	 */
	public final void onViewChanged(int id)
	{
		switch (id)
		{
		case 12048:
			updateScroll();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the layer for the requested screen, then the shared tail stores the mode, tags the
	 * layer and adds it. Modes 104, 108 and 113 return early because their methods add their own
	 * layers.
	 */
	public final void setMode(byte mode)
	{
		switch (mode)
		{
		case 102:
			{
				// Splash screen; its lifetime runs out and onSpriteExpired moves on to the main
				// menu.
				this.currentLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
				Image image = null;
				int[] colors = {67, 114, 18};
				try
				{
					image = BaseCanvas.createImage(SPLASH_2);
				}
				catch (Exception ex)
				{
				}
				// A first colour of -1 means no background, and the clip is then narrowed to the
				// splash image's bounds.
				if (colors[0] == -1)
					currentLayer.setBackgroundColor(null);
				else
					currentLayer.setBackgroundColor(colors);
				if (image != null)
				{
					Config splash = new Config(image);
					Sprite sprite = new Sprite(new Animation(splash));
					sprite.position[0] = BaseCanvas.width / 2;
					// Top at one third of the free space: height 160 and image 60 give a top of
					// 33.
					sprite.setTop((BaseCanvas.height - sprite.getBounds()[3]) / 3);
					currentLayer.addItem(sprite);
					if (colors[0] == -1)
					{
						BaseCanvas.clip[0] = sprite.getBounds()[0];
						BaseCanvas.clip[1] = sprite.getBounds()[1];
						BaseCanvas.clip[2] = sprite.getBounds()[2];
						BaseCanvas.clip[3] = sprite.getBounds()[3];
						clipApplied = false;
					}
				}
				// After 60 ticks the layer expires and onSpriteExpired receives it with timers[2]
				// = 102.
				currentLayer.setLifetime((short) 60);
				break;
			}
		case 103:
			showMainMenu();
			break;
		case 104:
			showHelpPages();
			return;
		case 107:
			prepareNewGame();
			break;
		case 108:
			{
				helpBackground = getShadowColors();
				helpTextColor = getBorderColors();
				savedBackground = getRootLayer().getBackgroundColor();
				backgroundLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
				backgroundLayer.setBackgroundColor(helpBackground);
				backgroundLayer.frameDelay = 10;
				addLayer(backgroundLayer);
				rootLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
				// Mode must be 108 before showPage runs, because buildPage omits the page title in
				// that mode.
				this.mode = 108;
				if (pausedLayer != null)
					pausedLayer.hide();
				pageTexts = new Vector();
				currentPage = 0;
				pageCount = 1;
				this.mode = 108;
				setScreenBackground(helpBackground);
				// The about page is one page: the slot's AboutText property with the first '*'
				// replaced by the MIDlet-Version app property.
				String prefix = getSaveKey(selectedSlot);
				String property = getProperty(prefix + "AboutText");
				String text = replaceMarker(property, '*', BaseCanvas.getMIDlet().getAppProperty("MIDlet-Version"));
				pageTexts.addElement(text);
				helpLayer = new Layer();
				prevArrow = new Sprite(arrowSprites[0]);
				prevArrow.position[0] = BaseCanvas.width / 2;
				prevArrow.position[1] = tileSize / 2;
				helpLayer.addItem(prevArrow);
				nextArrow = new Sprite(arrowSprites[2]);
				nextArrow.position[0] = BaseCanvas.width / 2;
				nextArrow.position[1] = BaseCanvas.height - tileSize / 2;
				helpLayer.addItem(nextArrow);
				RectItem bar;
				(bar = new RectItem(0, 0, BaseCanvas.width, tileSize)).setColor(helpBackground);
				Animation barAnimation = new Animation(bar);
				Sprite topBar = new Sprite(barAnimation);
				Sprite bottomBar = new Sprite(0, BaseCanvas.height - tileSize, barAnimation);
				helpLayer.startBlink(Anchor.ALIGN_CENTER);
				rootLayer.addItem(topBar);
				rootLayer.addItem(bottomBar);
				showPage(0);
				helpLayer.startBlink(Anchor.ALIGN_CENTER);
				rootLayer.addItem(helpLayer);
				updateScroll();
				addLayer(rootLayer);
				Sprite backButton = buildBackButton();
				rootLayer.addItem(backButton);
				return;
			}
		case 109:
			prepareNewGame();
			break;
		case 113:
			showHighScores();
			return;
		case 116:
			{
				try
				{
					// Reads the saved language so the highlight starts on it; a missing store is
					// ignored.
					loadSettings();
				}
				catch (Exception ex)
				{
				}
				currentLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
				currentLayer.setBackgroundColor(getColorsY());
				Vector languages = BaseCanvas.split("en,fr,it,de,es", ',');
				menuItems = new Vector();
				Layer list = new Layer();
				Enumeration enumeration = languages.elements();
				int top = 0;
				Sprite item = null;
				while (enumeration.hasMoreElements())
				{
					String language = enumeration.nextElement().toString();
					// A non-null placeholder suffix; selectLanguage replaces it with the chosen
					// entry's suffix.
					localeSuffix = "_XX";
					// Labels are read with localized false, so only keys stored from "_ML" entries
					// match, e.g. M_ENGLISH_ML is stored as M_ENGLISH.
					String label = lookupProperty("M_ENGLISH", false);
					int languageId = 12041;
					String suffix = "_EN";
					if (language.equals("en"))
					{
						label = lookupProperty("M_ENGLISH", false);
						suffix = "_EN";
						languageId = 12041;
					}
					else if (language.equals("fr"))
					{
						label = lookupProperty("M_FRENCH", false);
						suffix = "_FR";
						languageId = 12042;
					}
					else if (language.equals("it"))
					{
						label = lookupProperty("M_ITALIAN", false);
						suffix = "_IT";
						languageId = 12043;
					}
					else if (language.equals("de"))
					{
						label = lookupProperty("M_GERMAN", false);
						suffix = "_DE";
						languageId = 12044;
					}
					else if (language.equals("es"))
					{
						label = lookupProperty("M_SPANISH", false);
						suffix = "_ES";
						languageId = 12045;
					}
					// userData carries the suffix and timers[2] the language id; selectLanguage
					// reads both.
					Layer entry;
					(entry = new Layer()).userData = suffix;
					entry.timers[2] = (short) languageId;
					entry.listener = this;
					System.out.println("Text Is " + gameFont + " " + textStyle + " " + label);
					TextLabel text;
					(text = new TextLabel(getGameFont(), getTextStyleOrCreate(), label, null)).setColor(colorsY);
					entry.addItem(new Sprite(new Animation(text)));
					int[] bounds = text.getBounds();
					// Fill, outline and border rectangles are inserted at indices 0 to 2, ahead of
					// the text sprite.
					RectItem fill = new RectItem(0 - menuItemWidth / 2, bounds[1] - menuItemPad, menuItemWidth, bounds[3] + (menuItemPad << 1));
					fill.filled = true;
					fill.setColor(colorsY);
					entry.addItem(new Sprite(new Animation(fill)), 0);
					RectItem frame = new RectItem(0 - menuItemWidth / 2, bounds[1] - menuItemPad, menuItemWidth, bounds[3] + (menuItemPad << 1));
					frame.filled = false;
					frame.setColor(colorsX);
					entry.addItem(new Sprite(new Animation(frame)), 1);
					RectItem border = new RectItem(0 - menuItemWidth / 2 - 1, bounds[1] - menuItemPad - 1, menuItemWidth + 2, bounds[3] + (menuItemPad << 1) + 2);
					border.filled = false;
					border.setColor(BaseCanvas.borderColor);
					entry.addItem(new Sprite(new Animation(border)), 2);
					item = entry;
					entry.setTop(top);
					list.addItem(item);
					menuItems.addElement(item);
					// Entries are stacked downward, each one its height plus menuItemPad below the
					// previous.
					top += item.getBounds()[3] + menuItemPad;
				}
				list.position[0] = BaseCanvas.width / 2;
				list.setTop((BaseCanvas.height - list.getBounds()[3]) / 2);
				currentLayer.addItem(list);
				int[] bounds = item.getBounds();
				// Sized from the last entry's bounds relative to its position, grown by
				// menuItemPad on each side.
				RectItem highlight = new RectItem(bounds[0] - menuItemPad - item.position[0], bounds[1] - menuItemPad - item.position[1], bounds[2] + (menuItemPad << 1), bounds[3] + (menuItemPad << 1));
				highlight.filled = true;
				highlight.setColor(colorsX);
				highlightItem = new Sprite(new Animation(highlight));
				list.addItem(highlightItem, 0);
				// Puts the highlight on the saved or default language.
				selectLanguage(selectedLanguage);
				Sprite upArrow;
				(upArrow = new Sprite(arrowSprites[0])).setBottom(0 - (menuItemPad << 1));
				upArrow.startBlink(ALIGN_CENTER);
				list.addItem(upArrow);
				Sprite downArrow;
				(downArrow = new Sprite(arrowSprites[2])).setTop(top + menuItemPad);
				downArrow.startBlink(ALIGN_CENTER);
				list.addItem(downArrow);
				break;
			}
		default:
			break;
		}
		this.mode = mode;
		// Returning to the main menu while the options menu still exists counts as the options
		// screen.
		if (this.mode == 103 && optionsLayer != null)
			this.mode = 111;
		this.currentLayer.frameDelay = 10;
		// The layer carries its mode as id, which onSpriteExpired and onItemSelected read.
		this.currentLayer.timers[2] = mode;
		if (this.currentLayer.listener == null)
			this.currentLayer.listener = this;
		addLayer(this.currentLayer);
		// A saved game is loaded into the new layer; if loading throws, the game starts fresh
		// instead.
		if (mode == 109)
		{
			try
			{
				((Widget) this.currentLayer).loadGame();
			}
			catch (Exception ex)
			{
				((Widget) this.currentLayer).initialize();
			}
			catch (Throwable ex)
			{
				((Widget) this.currentLayer).initialize();
				return;
			}
		}
		else if (mode == 107)
		{
			((Widget) this.currentLayer).initialize();
		}
	}

	// Replaces the first '*' in the text with the given value.
	private static String replaceMarker(String text, char marker, String value)
	{
		// Only the first marker is replaced: "v*" with "1.0" gives index 1 and "v1.0"; a text
		// without the marker is returned as is.
		int index = text.indexOf(marker);
		if (text.indexOf(marker) == -1)
			return text;
		if (index > 0 && index < text.length())
			return text.substring(0, index) + value + text.substring(index + 1);
		if (index == 0)
			return value + text.substring(index + 1);
		return text.substring(0, index) + value;
	}

	/**
	 * Builds the score table for the selected slot through Inventory; id 12052 makes a selection
	 * close it via onItemSelected, and a back button is added on top.
	 */
	final void showHighScores()
	{
		mode = 113;
		setScreenBackground(getShadowColors());
		this.highScoreLayer = ((Inventory) inventory).buildScoreTable(selectedSlot);
		this.highScoreLayer.timers[2] = 12052;
		this.highScoreLayer.listener = this;
		addLayer(this.highScoreLayer);
		addLayer(buildBackButton());
	}

	/**
	 * Arms an event timer of 240 with action 1 on the score table, with this screen as its
	 * listener.
	 */
	public final void closeHighScoresLater()
	{
		highScoreLayer.listener = this;
		highScoreLayer.setEventTimer(240, (byte) 1);
	}

	/**
	 * Pages come from numbered properties prefix + 0, prefix + 1, and so on until one is missing
	 * or empty; with keys for 0 and 1 and an empty 2, pageCount is 2.
	 */
	private void showHelpPages()
	{
		helpBackground = getShadowColors();
		helpTextColor = getBorderColors();
		savedBackground = getRootLayer().getBackgroundColor();
		backgroundLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
		backgroundLayer.setBackgroundColor(helpBackground);
		backgroundLayer.frameDelay = 10;
		addLayer(backgroundLayer);
		rootLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
		if (pausedLayer != null)
			pausedLayer.hide();
		currentPage = 0;
		mode = 104;
		setScreenBackground(helpBackground);
		pageCount = 0;
		pageTexts = new Vector();
		String prefix = getSaveKey(selectedSlot);
		String property;
		while ((property = getProperty(prefix + pageCount)) != null && property.length() > 0)
		{
			// A page ending in "Version: " gets the MIDlet-Version app property appended.
			if (property.endsWith("Version: "))
				property = property + BaseCanvas.getMIDlet().getAppProperty("MIDlet-Version");
			pageTexts.addElement(property);
			pageCount++;
		}
		helpLayer = new Layer();
		prevArrow = new Sprite(arrowSprites[0]);
		prevArrow.position[0] = BaseCanvas.width / 2;
		prevArrow.position[1] = tileSize / 2;
		helpLayer.addItem(prevArrow);
		nextArrow = new Sprite(arrowSprites[2]);
		nextArrow.position[0] = BaseCanvas.width / 2;
		nextArrow.position[1] = BaseCanvas.height - tileSize / 2;
		helpLayer.addItem(nextArrow);
		RectItem bar;
		(bar = new RectItem(0, 0, BaseCanvas.width, tileSize)).setColor(helpBackground);
		Animation barAnimation = new Animation(bar);
		Sprite topBar = new Sprite(barAnimation);
		Sprite bottomBar = new Sprite(0, BaseCanvas.height - tileSize, barAnimation);
		helpLayer.startBlink(Anchor.ALIGN_CENTER);
		rootLayer.addItem(topBar);
		rootLayer.addItem(bottomBar);
		// The side paging arrows appear only when there is more than one page.
		if (pageCount > 1)
		{
			leftArrow = new Sprite(arrowSprites[1]);
			leftArrow.position[0] = tileSize;
			leftArrow.position[1] = BaseCanvas.height / 2;
			leftArrow.startBlink(Anchor.ALIGN_CENTER);
			rootLayer.addItem(leftArrow);
			rightArrow = new Sprite(arrowSprites[3]);
			rightArrow.position[0] = BaseCanvas.width - tileSize;
			rightArrow.position[1] = BaseCanvas.height / 2;
			rightArrow.startBlink(Anchor.ALIGN_CENTER);
			rootLayer.addItem(rightArrow);
		}
		showPage(0);
		helpLayer.startBlink(Anchor.ALIGN_CENTER);
		rootLayer.addItem(helpLayer);
		updateScroll();
		addLayer(rootLayer);
		Sprite backButton = buildBackButton();
		rootLayer.addItem(backButton);
	}

	/**
	 * The hit area extends the arrow by half a tile left and up and by three quarters of a tile in
	 * size: an 8 by 8 arrow with tileSize 8 gives a 14 by 14 layer. It is pinned to the
	 * bottom-left corner.
	 */
	private Sprite buildBackButton()
	{
		int[] bounds = arrowSprite.getBounds();
		Layer button = new Layer(bounds[0] - tileSize / 2, bounds[1] - tileSize / 2, bounds[2] + tileSize / 4 + tileSize / 2, bounds[3] + tileSize / 4 + tileSize / 2);
		button.addItem(new Sprite(arrowSprite));
		button.timers[2] = 12037;
		button.listener = this;
		button.setLeft(0);
		button.setBottom(BaseCanvas.height);
		return button;
	}

	/**
	 * Replaces the shown page: the previous page layer is disposed, the new one is centred
	 * horizontally and placed one tile down, below the top bar.
	 */
	private void showPage(int index)
	{
		if (currentLayer != null)
			currentLayer.dispose();
		currentLayer = (Layer) buildPage(index);
		currentLayer.position[0] = BaseCanvas.width / 2;
		currentLayer.setTop(tileSize);
		currentLayer.frameDelay = 10;
		addLayer(currentLayer);
	}

	/**
	 * Lays out one page as a title plus one sprite per non-empty line, each a tile below the
	 * previous; contentHeight records the total for scrolling.
	 */
	private Sprite buildPage(int index)
	{
		Layer page = new Layer();
		String text = pageTexts.elementAt(index).toString();
		Sprite title = null;
		if (mode != 108)
		{
			TextBlock heading;
			(heading = new TextBlock(getText("G_INSTRUCTIONS", "instructions") + " (" + (index + 1) + "/" + pageCount + ")")).setFont(boldFont);
			heading.setColor(helpTextColor);
			(title = new Sprite(new Animation(heading))).setTop(0);
			page.addItem(title);
		}
		Vector lines = new Vector();
		int start = 0;
		int end;
		// Lines are cut at each "\n"; each cut also drops the one character just before the
		// newline.
		for (; start < text.length() && (end = text.indexOf("\n", start)) != -1; start = end + 1)
		{
			lines.addElement(text.substring(start, end - 1));
		}
		if (start < text.length())
			lines.addElement(text.substring(start, text.length()));
		Enumeration enumeration = lines.elements();
		int top;
		if (title != null)
			top = title.getBottom() + tileSize;
		else
			top = 0;
		while (enumeration.hasMoreElements())
		{
			String line;
			if ((line = enumeration.nextElement().toString()).length() != 0)
			{
				Sprite item;
				// A whole line in angle brackets is handed to buildCustomItem for a subclass to
				// render.
				if (line.startsWith("<") && line.endsWith(">"))
				{
					item = buildCustomItem(line);
				}
				else
				{
					TextBlock block;
					(block = new TextBlock(line)).setFont(normalFont);
					block.setColor(helpTextColor);
					// Text wraps inside the screen width less twice fontSizeSmall.
					block.setMaxWidth(BaseCanvas.width - (fontSizeSmall << 1));
					item = new Sprite(new Animation(block));
				}
				item.setTop(top);
				page.addItem(item);
				top = item.getBottom() + tileSize;
			}
		}
		// Bottom of the last item plus one tile; updateScroll and updateFrame compare it with the
		// space between the bars.
		contentHeight = top;
		page.layout();
		page.layout();
		return page;
	}

	/**
	 * Subclass hook for tagged help lines; the base returns a placeholder block.
	 */
	public Sprite buildCustomItem(String tag)
	{
		return new Sprite(new Animation(new TextBlock("undefined")));
	}

	/**
	 * Called by showMainMenu when no game is paused.
	 */
	protected void onBuild()
	{
	}

	protected void onLayoutChanged(Layer layer)
	{
	}

	/**
	 * Marks the whole screen for redraw and lets the active game, or else the paused one, re-show
	 * itself.
	 */
	private void refreshLayout()
	{
		BaseCanvas.instance.redrawRegion = new int[] {0, 0, BaseCanvas.width, BaseCanvas.height};

		if (currentLayer instanceof Widget)
			((Widget) currentLayer).onShow();
		else if (pausedLayer != null)
			((Widget)pausedLayer).onShow();

		repaintAll();
	}

	/**
	 * Frees menu sprites before leaving the menu; onReset lets the subclass release its own
	 * resources.
	 */
	private void cleanupMenu()
	{
		if (buttonSprites != null)
		{
			buttonSprites.clear();
			buttonSprites = null;
		}

		if (panelSprites != null)
		{
			panelSprites.clear();
			digitSprites.clear();
			labelSprite.clear();
		}

		onReset();

		if (optionsLayer != null)
			optionsLayer.dispose();

		if (mainMenu != null)
			mainMenu.dispose();

		optionsLayer = null;
		mainMenu = null;

		// With a paused game the menu layers are gone and the game layer must survive, so only a
		// menu-only current layer is disposed.
		if (pausedLayer == null && currentLayer != null)
			currentLayer.dispose();
	}

	public abstract void onReset();

	/**
	 * arrows.png is a 2 by 2 grid with a fifth cell to the right: left at (0,0), right at (w,0),
	 * up at (0,h), down at (w,h), back at (2w,0). If the image fails, the four arrows are empty
	 * animations.
	 */
	public void loadArrowSprites(){
		arrowSprites = new Animation[4];
		Image image = null;
		try
		{
			image = BaseCanvas.createImage("arrows.png");

		}
		catch (Exception ex)
		{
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
		arrowSprite = new Animation(image, arrowWidth*2, 0, arrowWidth, arrowHeight, 1);
	}

	/**
	 * Loaded once and cached; it stays null if the resource cannot be read.
	 */
	private static Image loadOptionsImage() {
		if (optionsImage == null) {
			try {
				optionsImage  = BaseCanvas.createImage("options.png");
			} catch (Exception e) {
			}
		}
		return optionsImage;
	}

	/**
	 * Builds a fresh OptionsMenu for each showOptions call; the image is split into two
	 * half-height frames, and id 12050 routes selections to handleOption.
	 */
	private final void buildOptionsMenu()
	{
		OptionsMenu menu;
		Image image;
		try
		{

			image = loadOptionsImage();
			Animation anim = new Animation(image,0,0,image.getWidth(),image.getHeight()/2,2,16,127);
			menu = new OptionsMenu(this, anim, getGameFont());
			menu.timers[2] = 12050;
			menu.setPadding(tileSize/3);
			menu.setSpacing(menuSpacing);
			menu.setRepeat(menuRepeat);
			menu.setDelay(menuDelay);
			menu.setStep(menuStep);
			menu.setPalette(paletteColors);
			optionsLayer = menu;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Cuts buttons.png into three equal columns of full image height, overwriting buttonWidth and
	 * buttonHeight; a 192 by 88 image gives 64-wide cells at x 0, 64 and 128.
	 */
	private static ButtonItem[] loadButtonImages()
	{
		Image image = null;
		int top = 0;
		int left = 0;
		int index = 0;
		ButtonItem[] imageRects = new ButtonItem[3];

		try
		{
			image = BaseCanvas.createImage("buttons.png");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		buttonHeight = image.getHeight();
		buttonWidth = image.getWidth() / 3;

		while (top < image.getHeight() && index < 3)
		{
			while ((left < image.getWidth()) && (index < 3))
			{
				imageRects[index] = new Config(0, 0, image, new int[] {left, top, buttonWidth, buttonHeight}, null);
				index++;
				left += buttonWidth;
			}
			top += buttonHeight;
			left = 0;
		}
		return imageRects;
	}

	/**
	 * Paints each slot's panel image once: button, label and a seven-digit score. The button frame
	 * is moved for drawing, so it is reset to the selected slot at the end.
	 */
	private void drawButtonStrip()
	{
		NumericDisplay digits = new NumericDisplay(0, 0, 7, digitSprites);
		digits.setOffset(1);
		Sprite label = new Sprite(labelSprite);
		digits.getBounds();
		label.getBounds();
		label.setTop(0);
		digits.setTop(0);
		label.setLeft(0);
		digits.setLeft(label.getRight());

		for (int i=0; i < 3; i++)
		{

			digits.setValue(slotScores[i]);
			Image image = panelImages[i];
			Graphics graphics = image.getGraphics();

			buttonSprites.setFrame(i);
			if (useMenuImages){
				buttonSprites.draw(graphics, buttonWidth/2-2, 0 - buttonHeight/2+(tileSize+2));
				label.draw(0, 0, graphics);
				digits.draw(0, 0, graphics);
			}else{
				digits.setOffset(-1);
				// Centres label plus digits: a 58-pixel image with 20 + 28 pixels of content gives
				// leftX = 5.
				int leftX = (image.getWidth() - (label.getBounds()[2] + digits.getBounds()[2]))/2;
				graphics.setColor(0,0,0);
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
				System.out.println("Button Width and Height Are "+buttonWidth+","+buttonHeight+" "+buttonSprites.getCurrentFrame());
				buttonSprites.draw(graphics, image.getWidth()/2, image.getHeight()-buttonHeight/2);
				label.draw(leftX, 0, graphics);
				digits.draw(leftX, 0, graphics);
			}

		}

		buttonSprites.setFrame(selectedSlot);

	}

	/**
	 * Looks the name up in audio.dat through readAudioEntry; any failure is logged and -1
	 * returned.
	 */
	public final int getSoundId(String fileName)
	{
		if (soundIds.containsKey(fileName))
			return ((Integer) soundIds.get(fileName)).intValue();

		int soundId = -1;
		try
		{
			soundId = BaseCanvas.audio.loadSound(readAudioEntry(resourceClass.getResourceAsStream("/audio.dat"), fileName), 1);
			soundIds.put(fileName, new Integer(soundId));
		}
		catch (Exception ex)
		{
			System.out.println("Error Loading Sound '" + fileName + "'");
		}
		return soundId;
	}

	/**
	 * Order matters: sounds, arrows, font, text style, inventory and settings must exist before
	 * the first setMode builds a screen that uses them.
	 */
	public void onStart()
	{
		setFrameRate(20);
		BaseCanvas.soundEnabled = true;
		BaseCanvas.audio.setVolume(soundVolume);
		clickSoundId = getSoundId("click");
		loadArrowSprites();
		loadFont();
		createTextStyle();
		inventory = new Inventory(this, 3, 10);
		loadSettings();
		if (gmgEnabled)
		{
			String gmgMode = BaseCanvas.getMIDlet().getAppProperty("GMG-Mode");
			gmgUrl = BaseCanvas.getMIDlet().getAppProperty("GMG-URL");
			if (gmgMode == null || gmgUrl == null || gmgMode.toLowerCase().equals("off"))
				gmgEnabled = false;
		}
		// Counted here so getOptionImages sizes its lazily built array for the extra entry.
		if (gmgEnabled)
			optionCount++;
		// Without a Default-Language app property the language menu opens; otherwise "EN" becomes
		// the suffix "_EN" and the splash starts.
		if (BaseCanvas.getMIDlet().getAppProperty("Default-Language") == null)
		{
			setMode((byte) 116);
			if (isLandscape())
			{
				showLandscapeWarning(getWidth(), getHeight());
				return;
			}
			return;
		}
		localeSuffix = "_" + BaseCanvas.getMIDlet().getAppProperty("Default-Language");
		setMode((byte) 102);
		if (isLandscape())
		{
			showLandscapeWarning(getWidth(), getHeight());
			return;
		}
	}

/**
 * Called each frame. First it finishes a requested transition: the game's score is recorded, the
 * game is released and removed, then score entry or the menu follows. Help screens and the options
 * menu are then scrolled while keys are held.
 */
public final void updateFrame()
{
	if (transitionPending)
	{
		if (pausedLayer == null)
			pausedLayer = currentLayer;

		// The finished game is read from pausedLayer, which holds the current layer when nothing
		// was paused.
		int code = ((Widget) pausedLayer).getScore();

		updateHighScore(code);

		((Widget) pausedLayer).release();

		if (optionsLayer != null)
			optionsLayer.dispose();

		pausedLayer.dispose();
		removeLayer(pausedLayer);

		pausedLayer = null;
		currentLayer = null;
		transitionPending = false;

		// A qualifying score opens name entry for the slot in mode 114; otherwise the main menu
		// returns.
		if (((Inventory) inventory).isHighScore(selectedSlot, code, false))
		{
			playClick();

			mode = 114;

			((Inventory) inventory).enterScore(selectedSlot, code);
		}
		else
		{
			setMode((byte) 103);

			// Without resumeAfterTransition the options menu reopens over the main menu; with it
			// the player browses slots in mode 110.
			if (!resumeAfterTransition)
			{
				mode = 111;
				showOptions();
			}
			else
				mode = 110;

			resumeAfterTransition = false;
		}
	}
	if (mode == 104 || mode == 108) // Instruction Screen
	{
		// User wants to scroll text on instruction screen.
		Layer layer = currentLayer;
		// 1 and 6 match Canvas.UP and DOWN, 50 and 56 match KEY_NUM2 and KEY_NUM8.
		if (isKeyDown(1) || isKeyDown(50))
		{
			// Scrolls only when content exceeds the space between the bars. With height 160,
			// tileSize 8 and content 200 (over 144), the top moves in tile steps between 160 - 8 -
			// 200 = -48 and 8.
			if (contentHeight > BaseCanvas.height - (tileSize << 1))
			{
				if (layer.getBounds()[1] < tileSize)
					layer.setTop(Math.min(layer.getBounds()[1] + tileSize, tileSize));
			}
		}
		else if (isKeyDown(6) || isKeyDown(56))
		{
			if (contentHeight > BaseCanvas.height - (tileSize << 1))
			{
				if (layer.getBounds()[1] + contentHeight > BaseCanvas.height - tileSize)
					layer.setTop(Math.max(layer.getBounds()[1] - tileSize, BaseCanvas.height - tileSize - contentHeight));
			}
		}
		return;
	}
	else if (mode == 111 && selectedIndex > -1)
	{
		// Scroll the options menu.
		if (isKeyDown(1))
			handleKey(1);
		else if (isKeyDown(6))
			handleKey(6);
		return;
	}
}

/**
 * Mode 112 means a quit confirmation; handleOption overrides it to 117 for "get more games". Yes
 * sits bottom right with "#" and No bottom left with "*", matching the keys handleKey accepts.
 */
private void showConfirm(String prompt)
{
	mode = 112;
	dialogLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);

	// Fixed colours are set before buildDialog, which reads them for the text and outline.
	colorsX = new int[] {0xF8, 0xD7, 0x00};
	colorsY = new int[] {0x33, 0x90, 0x13};
	colorsZ = new int[] {0xF8, 0xD7, 0x00};

	buildDialog(dialogLayer, prompt, (short) 0, 0);

	Sprite no = null;
	Sprite yes;
	yes = buildDialog(dialogLayer, useYesNoPrefix ? "# " + getText("G_YES", "yes") : getText("G_YES", "yes"), (short) 0, 0);
	yes.setBottom(BaseCanvas.height);
	yes.setRight(BaseCanvas.width);
	yes.timers[2] = 25071;
	yes.listener = this;

	no = buildDialog(dialogLayer, useYesNoPrefix ? "* " + getText("G_NO", "no") : getText("G_NO", "no"), (short) 0, 0);
	no.setBottom(BaseCanvas.height);
	no.setLeft(0);
	no.timers[2] = 25072;
	no.listener = this;

	addLayer(dialogLayer);
}


private boolean isLandscape()
{
	return isLandscapeSize(getWidth(), getHeight());
}

/**
 * Landscape when width exceeds height by more than 12: 241 by 228 counts, 240 by 228 does not.
 */
private static boolean isLandscapeSize(int width, int height)
{
	return width > height + 12;
}

/**
 * Saves the clip, widens it to the new size, hides the current and options layers with flag 1024
 * and records the mode; handleKey ignores every key in mode 115.
 */
private void showLandscapeWarning(int width, int height)
{
	savedClip = BaseCanvas.clip;
	BaseCanvas.clip = new int[]{0, 0, width, height};
	BaseCanvas.instance.clipApplied = false;

	if (currentLayer != null)
		currentLayer.setFlag(1024, false);
	if (optionsLayer != null)
		optionsLayer.setFlag(1024, false);

	modeBeforeLandscape = mode;
	mode = 115;

	landscapeLayer = new Layer(0, 0, width, height);
	landscapeLayer.setBackgroundColor(BaseCanvas.borderColor);
	buildDialog(landscapeLayer, getText("G_LANDSCAPE", "Landscape mode not supported."), (short) 0, 0);
	addLayer(landscapeLayer);
}

/**
 * Stops all sound and ends the MIDlet.
 */
public final void quit()
{
	BaseCanvas.audio.stopAll();
	BaseCanvas.getMIDlet().notifyDestroyed();
}

/**
 * Leaving the warning needs height >= width, so a 230 by 220 size neither shows nor clears it.
 */
public void sizeChanged(int width, int height){
	if (isLandscapeSize(width, height) && mode != 115)
	{
		showLandscapeWarning(width, height);
		return;
	}

	if (height >= width && mode == 115)
	{
		BaseCanvas.clip = savedClip;
		BaseCanvas.instance.clipApplied = false;

		refreshLayout();

		mode = modeBeforeLandscape;

		if (currentLayer != null)
			currentLayer.setFlag(1024, true);
		if (optionsLayer != null)
			optionsLayer.setFlag(1024, true);

		landscapeLayer.dispose();
		landscapeLayer = null;

		// If the warning came during a splash, the splash is dropped and the main menu opens.
		if (mode == 101 || mode == 102)
		{
			currentLayer.listener = null;
			currentLayer.dispose();
			resetClip();
			currentLayer.clear();
			setMode((byte) 103);
		}
		else if (currentLayer instanceof Widget)
		{
			((Widget) currentLayer).updateView();
			((Widget) currentLayer).onShow();
		}
	}
}

/**
 * In menu modes with no paused game this only plays a click; otherwise it refreshes the display,
 * and audio is stopped unless the current widget reports no focus.
 */
public final void resume()
{
	clearKeyStates();

	if (mode != 0 && mode != 107 && mode != 109 && mode != 102 && mode != 101 && pausedLayer == null)
	{
		playClick();
		return;
	}

	refreshLayout();
	if (currentLayer == null || !(currentLayer instanceof Widget) || ((Widget) currentLayer).isFocused())
		BaseCanvas.audio.stopAll();
}

/**
 * Audio always stops; a current game widget that reports no focus returns before setPaused.
 */
public final void pause(){
	clearKeyStates();

	BaseCanvas.audio.stopAll();

	if (currentLayer instanceof Widget && !((Widget) currentLayer).isFocused())
		return;

	setPaused(true);
}

/**
 * Pausing applies only to a running game (mode 107 or 109) with nothing parked: the clip is saved,
 * the layer hidden and parked, and options shown. Unpausing requires pausedLayer and sets mode 107
 * even if the game was continued.
 */
public final void setPaused(boolean pause)
{
	if (pause)
	{
		if (pausedLayer == null && (mode == 107 || mode == 109))
		{
			System.gc();
			savedClip = BaseCanvas.clip;
			BaseCanvas.clip = new int[]{0, 0, BaseCanvas.width, BaseCanvas.height};
			BaseCanvas.instance.clipApplied = false;
			BaseCanvas.audio.stopAll();
			((Widget)currentLayer).setFocus(true);
			currentLayer.setFlag(1024, false);
			pausedLayer = currentLayer;
			currentLayer = null;
			showOptions();
		}
		else
			BaseCanvas.audio.stopAll();
	}
	else
	{
		if (optionsLayer != null)
			optionsLayer.dispose();

		BaseCanvas.clip = savedClip;
		BaseCanvas.instance.clipApplied = false;
		pausedLayer.setFlag(1024, true);
		currentLayer = pausedLayer;
		refreshLayout();
		super.paused = false;
		((Widget)currentLayer).setFocus(false);
		pausedLayer = null;
		mode = 107;
	}
}

/**
 * Dispatches a key by screen mode; some branches compare the game action, others the raw key code.
 */
public final void handleKey(int code)
{
	int action = getGameAction(code);

	switch (mode)
	{
	// On a splash, any key skips to the next screen.
	case 101:
		removeLayer(currentLayer);
		resetClip();
		setMode((byte) 102);
		break;
	case 102:
		removeLayer(currentLayer);
		resetClip();
		setMode((byte) 103);
		break;
	case 103:
	case 110:
		mainMenu.onKey(code);
		break;
	case 104:
	case 108:
		switch (action)
		{
		// Up and down are ignored here because updateFrame scrolls while they are held.
		case Canvas.UP:
		case Canvas.DOWN:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM8:
			return;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			{
				// Paging wraps: left on page 0 goes to the last page, right on the last goes to
				// page 0.
				if (currentPage == 0)
					currentPage = pageCount - 1;
				else
					currentPage--;
				showPage(currentPage);
				updateScroll();
				return;
			}
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			{
				if (currentPage == pageCount - 1)
					currentPage = 0;
				else
					currentPage++;
				showPage(currentPage);
				updateScroll();
				return;
			}
		default:
		{
			// Any other key closes help: the background is restored, the layers disposed, and
			// options reappear over the main menu or over the paused game.
			if (currentLayer != null)
				currentLayer.dispose();
			setScreenBackground(savedBackground);

			rootLayer.clear();
			rootLayer.dispose();
			helpLayer.dispose();
			rootLayer = null;
			this.tempLayer = null;

			System.gc();
			backgroundLayer.dispose();

			if (pausedLayer == null)
			{
				setMode((byte) 103);
				showOptions();
				return;
			}
			pausedLayer.show();
			showOptions();
			return;
		}
		}
	case 107:
	case 109:
		// Pauses on KEY_NUM0, on action 48, or on action 15 when keyPauseEnabled and the game
		// reports focus; every other key goes to the game layer.
		if (code != Canvas.KEY_NUM0 && action != 48 && (action != 15 || !keyPauseEnabled || !((Widget) currentLayer).isFocused()))
		{
			currentLayer.onKey(code);
			return;
		}
		pause();
		return;
	case 111:
		OptionsMenu optionsMenu = (OptionsMenu)optionsLayer;
		int optionId = optionsMenu.getSelectedId();
		// Option 8 is the volume row: left and right step by 10 within 0 to 100, the label shows
		// tens (30 shows "volume: 3"), and reaching 0 turns sound off. The key is then also passed
		// to the menu.
		if (optionId == 8)
		{
			switch (action)
			{
			case Canvas.LEFT:
				soundVolume -= 10;
				if (soundVolume <= 0)
				{
					soundVolume = 0;
					BaseCanvas.soundEnabled = false;
					optionsMenu.setItemText(8, null, getText("G_SOUND_IS_OFF", "sound is off"));
					BaseCanvas.audio.stopAll();
					saveSettings();
					return;
				}
				optionsMenu.setItemText(8, null, getText("G_VOLUME", "volume") + ": " + (soundVolume / 10));
				BaseCanvas.audio.setVolume(soundVolume);
				saveSettings();
				break;
			case Canvas.RIGHT:
				soundVolume += 10;
				if (soundVolume > 100)
					soundVolume = 100;

				boolean prevUseSound = BaseCanvas.soundEnabled;
				BaseCanvas.soundEnabled = true;
				// Raising the volume from off plays a click as feedback, unless a game is paused
				// behind the menu.
				if (!prevUseSound && pausedLayer == null){
					playClick();
				}

				optionsMenu.setItemText(8, null, getText("G_VOLUME", "volume") + ": " + (soundVolume / 10));
				BaseCanvas.audio.setVolume(soundVolume);
				saveSettings();
				break;
			default:
				break;
			}
		}
		optionsLayer.onKey(code);
		return;
	case 112:
	case 117:
		// No is action 15, "*" or 1; Yes is action 17, "#" or 3. Mode 112 quits, and mode 117
		// opens the URL and quits only if that succeeded.
		if (action == 15 || code == Canvas.KEY_STAR || code == Canvas.KEY_NUM1)
		{
			// User selects No.
			onCancel();
			return;
		}
		if (action == 17 || code == Canvas.KEY_POUND || code == Canvas.KEY_NUM3)
		{
			// User selects Yes.
			if (mode == 112)
			{
				quit();
				return;
			}
			boolean connected;
			connected = openUrl();
			if (connected)
			{
				quit();
				mode = 111;
				break;
			}
			onCancel();
			return;
		}
		break;
	case 113:
		closeHighScores();
		return;
	case 114:
		((Inventory) inventory).onKey(code);
		return;
	case 115:
		return;
	case 116:
		// Up and down wrap through the language list: up from the first entry selects the last.
		if (action == Canvas.UP)
		{
			selectedMenuIndex--;
			if (selectedMenuIndex < 0)
				selectedMenuIndex = menuItems.size() - 1;
			selectMenuItem(selectedMenuIndex);
			return;
		}
		if (action == Canvas.DOWN)
		{
			selectedMenuIndex++;
			if (selectedMenuIndex == menuItems.size())
				selectedMenuIndex = 0;
			selectMenuItem(selectedMenuIndex);
			return;
		}
		if (action == Canvas.FIRE)
		{
			saveSettings();
			currentLayer.dispose();
			getRootLayer().remove(currentLayer);
			menuItems = null;
			highlightItem = null;
			System.gc();
			// Localised keys for the new suffix are merged into the table before the splash
			// appears.
			loadProperties(true);
			setMode((byte) 102);
			return;
		}
		break;
	case 118:
		// Only actions 35 and 17 quit here.
		if (action != 35 && action != 17)
			break;
		quit();
		return;
	default:
		break;
	}
}

/**
 * Requires both the dialog and the options menu to exist; the options menu is rebuilt afresh.
 */
private void onCancel()
{
	dialogLayer.dispose();
	optionsLayer.dispose();
	showOptions();
}

/**
 * Both seed scores are 250 for every slot here; subclasses can override them.
 */
public int getTopSeedScore(int slot){
	return 250;
}
public int getLowSeedScore(int slot){
	return 250;
}

/**
 * Clears and drops the score table, then returns to the main menu, reopening options unless the
 * slot browser is to stay active.
 */
private void closeHighScores()
{
	highScoreLayer.clear();
	highScoreLayer.dispose();
	highScoreLayer = null;
	getRootLayer().clear();

	setMode((byte) 103);
	if (!resumeAfterTransition)
	{
		showOptions();
		return;
	}
	mode = 110;
}

/**
 * Resets the shared clip to the full screen and marks it for reapplication.
 */
private final void resetClip()
{
	// Reset clip.
	BaseCanvas.clip[0] = 0;
	BaseCanvas.clip[1] = 0;
	BaseCanvas.clip[2] = BaseCanvas.width;
	BaseCanvas.clip[3] = BaseCanvas.height;
	super.clipApplied = false;
}

/**
 * A splash expiring moves to the next screen (101 to 102, 102 to the main menu) after freeing its
 * image and resetting the clip.
 */
public final void onSpriteExpired(Sprite widget){

	switch (widget.timers[2])
	{
	case 101:
		resetClip();
		currentLayer.setBackgroundColor(null);
		currentLayer.clear();
		BaseCanvas.releaseImage(SPLASH_1);
		setMode((byte) 102);
		return;
	case 102:
		resetClip();
		currentLayer.clear();
		BaseCanvas.releaseImage(SPLASH_2);
		setMode((byte) 103);
		break;
	default:
		break;
	}
}

public final void onAnimationChange(Sprite widget)
{
}

public final boolean keepsSprite(Sprite layer)
{
	return true;
}

public final boolean onSpriteMoved(Sprite layer, int dragDirectionX, int dragDirectionY)
{
	return true;
}


/**
 * The scroll arrows blink only when the page is taller than the screen minus the two bars;
 * otherwise they are hidden.
 */
private final void updateScroll()
{
	if (contentHeight > BaseCanvas.height - (tileSize << 1))
	{
		helpLayer.startBlink(Anchor.ALIGN_CENTER);
		return;
	}
	helpLayer.hide();
}

/**
 * Dispatches on the id stored in timers[2]: 14 is a slot button (action 15 opens options), 101 and
 * 102 treat a tap on a splash like key 8, 12050 is an options entry, and 12052 closes the scores.
 */
public final void onItemSelected(Sprite widget, int action)
{
	switch (widget.timers[2])
	{
	case 14:
		switch (action)
		{
		case 15:
			widget.startBlink(0);
			showOptions();
			return;
		default:
			return;
		}
	case 16:
		switch (action)
		{
		case 18:
			{
				ButtonItem currentItem = ((Animation) null).getCurrentFrame();
				int index;
				for (index = 0; index < ((Object[]) null).length && null != currentItem; index++)
				{
				}
				widget.startBlink(0);
				handleOption(index);
				break;
			}
		default:
			break;
		}
		return;
	case 101:
	case 102:
		handleKey(8);
		return;
	case 12050:
		handleOption(action);
		return;
	case 12052:
		closeHighScores();
		return;
	default:
		break;
	}
}

/**
 * Option ids match those given in showOptions, not menu positions.
 */
private void handleOption(int option)
{
	mode = 18;

	switch (option)
	{
	case 0: // New game or restart game
		cleanupMenu();
		setMode((byte) 107);
		return;
	case 1: // Continue game
		if (pausedLayer == null)
		{
			cleanupMenu();
			setMode((byte) 109);
			return;
		}
		resumeAfterTransition = false;
		setPaused(false);
		return;
	case 2: // Instructions
		if (pausedLayer == null)
			cleanupMenu();
		else
			optionsLayer.dispose();
		setMode((byte) 104);
		return;
	case 3: // Sound off
		BaseCanvas.soundEnabled = false;
		BaseCanvas.audio.stopAll();

		// Make the icon empty
		((Animation) null).getFrames()[((Animation) null).getFrame()] = null;

		((ActionListener) optionsLayer).onItemSelected(null, 12051);
		mode = 111;

		saveSettings();
		return;
	case 4: // Choose game
		if (pausedLayer != null)
		{
			// With a paused game the game is asked to end; if it agrees, updateFrame tears it down
			// and leaves the slot browser active, otherwise it resumes. With no game the options
			// close and the main menu is unlocked.
			resumeAfterTransition = true;
			if (((Widget)pausedLayer).requestQuit())
			{
				transitionPending = true;
				return;
			}
			Layer gameScreen = pausedLayer;
			setPaused(false);
			gameScreen.setFlag(1024, false);
			return;
		}
		frameIndex = 0;
		optionsLayer.dispose();
		mode = 110;
		mainMenu.unlock();
		return;
	case 5: // Exit game
		resumeAfterTransition = false;
		if (pausedLayer != null)
		{
			if (((Widget)pausedLayer).requestQuit())
			{
				transitionPending = true;
				return;
			}
			Layer gameScreen = pausedLayer;
			setPaused(false);
			gameScreen.setFlag(1024, false);
			return;
		}
		showConfirm(getText("G_QUIT", "Are you sure you want to quit?"));
		break;
	case 6: // Sound on
		BaseCanvas.soundEnabled = true;

		// Make the icon empty
		((Animation) null).getFrames()[((Animation) null).getFrame()] = null;

		((ActionListener) optionsLayer).onItemSelected(null, 12051);

		mode = 111;

		saveSettings();

		if (currentLayer instanceof Widget)
		{
			((Widget) currentLayer).startMusic();
			return;
		}
		if (pausedLayer == null)
		{
			playClick();
			return;
		}
		break;
	case 7: // About Game
		if (pausedLayer == null)
			cleanupMenu();
		else
			optionsLayer.dispose();
		setMode((byte) 108);
		return;
	case 8: // Sound
		// Toggle sound switch.
		if (BaseCanvas.soundEnabled)
		{
			((OptionsMenu) optionsLayer).setItemText(8,null,getText("G_SOUND_IS_OFF", "sound is off"));
			BaseCanvas.soundEnabled = false;
			BaseCanvas.audio.stopAll();
		}
		else
		{
			// Turning sound back on restores at least volume 10, so the label never shows 0.
			if (soundVolume < 10)
				soundVolume = 10;
			((OptionsMenu) optionsLayer).setItemText(8,null,getText("G_VOLUME", "volume") + ": " + (soundVolume / 10));
			BaseCanvas.soundEnabled = true;
			if (pausedLayer == null)
				playClick();
		}
		saveSettings();
		mode = 111;
		return;
	case 9: // Highscores
		cleanupMenu();
		setMode((byte) 113);
		return;
	case 10: // Get more games
		showConfirm(getText("G_GMG", "Are you sure you want to quit the application to get more games?"));
		mode = 117;
		return;
	default:
		break;
	}
}

/**
 * Rebuilds the options menu from scratch. Entries depend on whether the slot has a save and
 * whether a game is paused, and each carries its handleOption id. It is anchored at buttonRowY,
 * centred, with mode set to 111.
 */
public final void showOptions()
{
	System.out.println("Adding Options");
	buildOptionsMenu();
	Animation[] optionImages = getOptionImages();
	OptionsMenu optionsMenu = (OptionsMenu)optionsLayer;

	if (mainMenu != null)
		mainMenu.lock();

	if (pausedLayer == null)
	{
		// The first entry's label is "new game" when the slot has a save and "start game" when it
		// does not.
		optionsMenu.addItem(hasSave(selectedSlot) ? getText("G_NEW_GAME", "new game") : getText("G_START_GAME", "start game"), optionImages[0], 0);
	}

	if (hasSave(selectedSlot) && pausedLayer == null)
	{
		try
		{
			// Continue is offered only if the save record can actually be opened; openSaveStream
			// throws otherwise.
			openSaveStream();
			optionsMenu.addItem(getText("G_CONTINUE_GAME", "continue game"), optionImages[1], 1);
		}
		catch (Exception ex)
		{
		}
	}
	else if (pausedLayer != null)
	{
		optionsMenu.addItem(getText("G_CONTINUE_GAME", "continue game"), optionImages[1], 1);
	}

	// Instructions are hidden during a pause only when showInstructions is false.
	if ((showInstructions || pausedLayer == null) )
	{
		optionsMenu.addItem(getText("G_INSTRUCTIONS", "instructions"), optionImages[2], 2);
	}
	if (BaseCanvas.soundEnabled)
	{
		optionsMenu.addItem(getText("G_VOLUME", "volume") + ": " + (soundVolume / 10), optionImages[3], 8,true,false);
	}
	else
	{
		optionsMenu.addItem(getText("G_SOUND_IS_OFF", "sound is off"), optionImages[3], 8,true,false);
	}

	if (pausedLayer == null)
	{
		optionsMenu.addItem(getText("G_HIGHSCORES", "highscores"), optionImages[7], 9);
	}
	if (aboutEnabled && (showInstructions || pausedLayer == null))
	{
		optionsMenu.addItem(getText("G_ABOUT_GAME", "about game"), optionImages[4], 7);
	}

	optionsMenu.addItem(getText("G_CANCEL_CHOICE", "choose game"), optionImages[6], 4);


	optionsMenu.addItem(getText("G_EXIT_GAME", "exit game"), optionImages[5],5);

	// Exit and get-more-games share option image 5.
	if (gmgEnabled)
		optionsMenu.addItem(getText("G_GET_MORE_GAMES", "get more games"), optionImages[5],10);

	if (selectedIndex > 0)
		optionsMenu.select(selectedIndex);

	optionsMenu.position[0] = BaseCanvas.width / 2;

	optionsMenu.setAnchor(2, buttonRowY);

	optionsMenu.setAlign(2);
	mode = 111;
	addLayer(optionsLayer);
}

/**
 * Allocated once with optionCount entries; options.png must load first, otherwise the entries stay
 * null.
 */
private Animation[] getOptionImages()
{
	if (optionImages == null) {
		optionImages = new Animation[optionCount];
		try {
			BaseCanvas.createImage("options.png");
			for (int i=0;i<optionCount;i++){
				optionImages[i] = new Animation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	return optionImages;
}

/**
 * Hands the URL to the platform and returns true on success; on any failure a "Connection Error"
 * dialog with lifetime 36 is added to the root layer and false is returned.
 */
private boolean openUrl()
{
	boolean bFailed = false;
	try
	{
		BaseCanvas.getMIDlet().platformRequest(gmgUrl);
		BaseCanvas.audio.stopAll();
	}
	catch (ConnectionNotFoundException ex)
	{
		ex.getMessage();
		bFailed = true;
	}
	catch (Throwable ex)
	{
		ex.printStackTrace();
		bFailed = true;
	}

	if (bFailed)
	{
		buildDialog(getRootLayer(), getText("G_CONNECTION_ERROR", "Connection Error"), (short) 0, 36);
	}
	return bFailed == false;
}

/**
 * audio.dat is a series of entries: a short name length, the name bytes, an int offset and an int
 * length. A match skips offset bytes and reads length bytes; a miss skips the two ints. At the
 * end, readShort throws, and the error is rethrown unchecked for getSoundId to catch.
 */
public static byte[] readAudioEntry(InputStream is, String nameOfResource ) {
	try {
		DataInputStream dis = new DataInputStream( is );

		while( true )
		{
			short idLength = dis.readShort();
			byte[] idNameBytes = new byte[ idLength ];
			readFully( is, idNameBytes, idNameBytes.length );
			if ( nameOfResource.equals( new String( idNameBytes ) ) ) {
				int index = dis.readInt();
				int resourceLength = dis.readInt();
				// DataInputStream adds no buffering, so skipping on the raw stream stays in step
				// with the reads made through dis.
				is.skip(index);
				byte[] bytes = new byte[ resourceLength ];
				readFully( is, bytes, bytes.length );
				is.close();
				return bytes;
			}
			is.skip( 8L );
		}
	} catch ( Throwable t ) {
		try {
			is.close();
		} catch ( Throwable closeError ) {
		}
		throw rethrow( t );
	}
}

/**
 * Loops because read may return fewer bytes; on end of stream or an exception it returns the count
 * so far, leaving the rest of the buffer unfilled.
 */
private static int readFully( InputStream is, byte[] buffer, int size ) {
	int bytesRead = 0;
	try{
		while ( bytesRead < size ) {
			int n = is.read( buffer, bytesRead, size - bytesRead );
			if( n < 0 )
				return bytesRead;
			bytesRead += n;
		}
		return bytesRead;
	}catch(Exception e){
		return bytesRead;
	}
}

/**
 * properties.txt holds UTF key/value pairs ended by an empty key. Kept are keys ending in the
 * locale suffix (when localized) and keys ending "_ML", stored with their last three characters
 * cut; other values are read and discarded. With suffix "_FR", M_PLAY_FR is kept under that full
 * key.
 */
private void loadProperties(boolean localized)
{
	String fileName = "/properties.txt";
	DataInputStream dis = new DataInputStream(resourceClass.getResourceAsStream(fileName));
	try
	{
		while (true)
		{
			String key = dis.readUTF();
			if (key.length() == 0)
			{
				dis.close();
				if (localized)
					propertiesLoaded = true;
				return;
			}

			// && binds tighter than ||, so "_ML" keys are kept on every load, localised or not.
			if (localized && key.endsWith(localeSuffix) || key.endsWith("_ML"))
			{
				if (key.endsWith("ML"))
					key = key.substring(0, key.length() - 3);

				String value = dis.readUTF();

				properties.put(key, value);
				continue;
			}
			dis.readUTF();
		}
	}
	catch (Exception e)
	{
		// A localised load counts as done even if reading failed part way, so it is not retried.
		if (localized)
			propertiesLoaded = true;
		return;
	}
}

/**
 * A missing or empty value falls back to defValue.
 */
public final String getText(String key, String defValue)
{
	String value;

	if (localeSuffix == null)
		value = lookupProperty(key, false);
	else
		value = lookupProperty(key, true);

	if (value == null || value.length() <= 0)
		value = defValue;

	return value;
}

public final String getProperty(String key)
{
	String value;
	if (localeSuffix == null)
		value = lookupProperty(key, false);
	else
		value = lookupProperty(key, true);
	return value;
}

/**
 * Looks up key + localeSuffix, loading properties if needed. A missing G_ key falls back to M_
 * with the rest unchanged, so G_YES_FR tries M_YES_FR unlocalised. Keys missed before the
 * localised load finished are cached as "".
 */
private String lookupProperty(String key, boolean localized)
{
	String localizedKey = key;

	if (localized)
		localizedKey += localeSuffix;

	if (properties == null)
	{
		properties = new Hashtable();
		loadProperties(localized);
		// The second call finds the table created and takes the normal lookup path.
		return lookupProperty(key, localized);
	}

	String value = (String) properties.get(localizedKey);
	if (value != null)
		return value;

	if (propertiesLoaded)
	{
		if (localizedKey.startsWith("G_"))
		{
			String defaultKey = localizedKey.substring(2);
			return lookupProperty("M_" + defaultKey, false);
		}
		return null;
	}

	loadProperties(localized);

	value = (String) properties.get(localizedKey);
	if (value != null)
		return value;

	if (localizedKey.startsWith("G_"))
	{
		String defaultKey = localizedKey.substring(2);
		return lookupProperty("M_" + defaultKey, false);
	}

	properties.put(localizedKey, "");
	return "";
}

public final Layout createSoundDevice()
{
	return new SoundPlayer(this);
}

/**
 * Plays the given sound id through the shared audio player with the given loop count.
 */
public static void playSoundEffect(int soundId, int loopCount){
	BaseCanvas.audio.play(soundId, loopCount);
}

public abstract Widget createStartLayer();

public abstract String getSaveKey(int slot);


public abstract boolean hasSave(int slot);

/**
 * With a game as current layer the result is the Inventory high-score check and the slot best is
 * raised only if beaten; otherwise it returns whether the score beat the stored best. Example:
 * best 300, score 250 returns false and saves nothing.
 */
public final boolean updateHighScore(int score)
{
	if (currentLayer instanceof Widget)
	{
		boolean highScore = ((Inventory) inventory).isHighScore(selectedSlot, ((Widget) currentLayer).getScore(), false);
		if (slotScores[selectedSlot] < score){
			slotScores[selectedSlot] = score;
			saveSettings();
		}
		return highScore;
	}
	if (slotScores[selectedSlot] >= score)
		return false;
	slotScores[selectedSlot] = score;
	saveSettings();
	return true;
}

/**
 * Record layout: three ints of slot scores, a boolean for sound, an int volume and a short
 * language, in the order saveSettings writes them. The first enumerated record is read; if none
 * can be read, sound is switched on and the other values keep their defaults.
 */
private void loadSettings()
{
	RecordStore recordStore = null;
	slotScores = new int[3]; // 3 = Total number of saves
	try
	{
		recordStore = RecordStore.openRecordStore("save_game", false);
		RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
		int recordId = recordEnum.nextRecordId();

		byte rec[] = recordStore.getRecord(recordId);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));

		for (int i = 0; i < 3; i++)
			slotScores[i] = dis.readInt();
		BaseCanvas.soundEnabled = dis.readBoolean();
		soundVolume = dis.readInt();
		BaseCanvas.audio.setVolume(soundVolume);
		selectedLanguage = dis.readShort();

		recordStore.closeRecordStore();
		dis.close();
		recordStore = null;
		System.gc();
	}

	catch (Exception ex)
	{
		BaseCanvas.soundEnabled = true;
	}

	if (recordStore != null)
	{
		try {
			recordStore.closeRecordStore();
		}
		catch (Exception ex) {
		}
	}
}

/**
 * Deletes every record, then adds one, so the store holds a single settings record; returns false
 * if anything fails.
 */
private boolean saveSettings()
{
	RecordStore recordStore = null;
	try
	{
		recordStore = RecordStore.openRecordStore("save_game", true);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);

		for (int j = 0; j < 3; j++){
			dos.writeInt(slotScores[j]);
		}
		dos.writeBoolean(BaseCanvas.soundEnabled);
		dos.writeInt(soundVolume);
		dos.writeShort(selectedLanguage);
		dos.close();

		byte[] buf = bytes.toByteArray();

		RecordEnumeration recordEnum;
		recordEnum = recordStore.enumerateRecords(null, null, false);

		while (recordEnum.hasNextElement())
		{
			int recordId = recordEnum.nextRecordId();
			recordStore.deleteRecord(recordId);
		}

		recordStore.addRecord(buf, 0, buf.length);

		bytes.close();
		recordStore.closeRecordStore();
		recordStore = null;
	}
	catch (Exception ex)
	{
		if (recordStore != null)
		{
			try {
				recordStore.closeRecordStore();
			}
			catch (Exception e) {
			}
		}
		return false;
	}
	return true;
}

public void playClick()
{
	playSoundEffect(clickSoundId, 1);
}

/**
 * Uses the default border padding.
 */
public final Sprite buildDialog(Layer widget, String title, short action, int delay)
{
	return buildDialogColors(widget, title, action, delay, null);
}

/**
 * Adds a centred label at 7/8 of the widget width (240 gives 210), pushes it down to at least half
 * a tile from the top and frames it with an outline and a border. A positive delay sets a
 * lifetime, and action becomes the id.
 */
public final Sprite buildDialogColors(Layer widget, String title, short action, int delay, int[] padding)
{
	int fieldWidth = (widget.getBounds()[2] / 8) * 7;

	Layer group = new Layer();
	TextLabel titleLabel = null;

	TextStyle textStyle = new TextStyle(-1, 3, 26, fieldWidth);
	titleLabel = new TextLabel(gameFont, textStyle, title, padding == null ? new int[] {borderWidth, borderWidth, borderWidth, borderWidth} : padding);
	titleLabel.setColor(colorsY);

	group.addItem(new Sprite(new Animation(titleLabel)));
	group.position[0] = widget.getBounds()[2] / 2;
	group.position[1] = widget.getBounds()[3] / 2;
	if (group.getBounds()[1] < tileSize / 2)
		group.setTop(tileSize / 2);

	int[] bounds = titleLabel.getBounds();

	RectItem backgroundRectangle = new RectItem(bounds[0], bounds[1], bounds[2], bounds[3]);
	backgroundRectangle.filled = false;
	backgroundRectangle.setColor(colorsX);
	group.addItem(new Sprite(new Animation(backgroundRectangle)));

	RectItem borderRectangle = new RectItem(bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2);
	borderRectangle.filled = false;
	borderRectangle.setColor(BaseCanvas.borderColor);
	group.addItem(new Sprite(new Animation(borderRectangle)));

	if (delay > 0)
		group.setLifetime((short) delay);

	group.timers[2] = action;

	// A widget that is itself an ActionListener receives the group's events.
	if (widget instanceof ActionListener)
		group.listener = (ActionListener) widget;

	widget.addItem(group);
	return group;
}


/**
 * Builds the bitmap font from a resource path; on failure gameFont stays null and getGameFont
 * tries again.
 */
private void loadFont()
{
	try
	{
		String fontPath = "/04b038px.gfnt";
		if ("/04b038px.gfnt".equals(""))
		{
			switch (tileSize)
			{
			case 8:
				fontPath = "/04b038px.gfnt";
				break;
			case 12:
				fontPath = "/TeachersPetBold8px.gfnt";
				break;
			case 18:
				fontPath = "/MaxxiBold20px.gfnt";
				break;
			case 36:
				fontPath = "/MaxxiBold40px.gfnt";
				break;
			case 48:
				fontPath = "/TeachersPetBold32px.gfnt";
				break;
			default:
				fontPath = "/TeachersPetBold16px.gfnt";
				break;
			}
		}

		gameFont = new Font2(fontPath);
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}

}

private void createTextStyle()
{
	// Text wraps at four fifths of the screen width: 240 gives (240 / 5) << 2 = 192.
	textStyle = new TextStyle(-1, 3, 26, (BaseCanvas.width / 5) << 2);
}

/**
 * Loads the font lazily, so callers may run before onStart.
 */
public final Font2 getGameFont()
{
	if (gameFont == null)
		loadFont();

	return gameFont;
}

public final TextStyle getTextStyleOrCreate()
{
	if (textStyle == null)
		createTextStyle();
	return textStyle;
}

public final void setGameFont(Font2 font)
{
	this.gameFont = font;
}

public int[] getBorderColors()
{
	return borderColors;
}

public int[] getShadowColors()
{
	return shadowColors;
}

public int[] getColorsX()
{
	return colorsX;
}

public int[] getColorsY()
{
	return colorsY;
}

public int[] getColorsZ()
{
	return colorsZ;
}

/**
 * Overwrites record 1 of the slot's store with one zero byte; any error, including a missing
 * record 1, is ignored.
 */
public final void clearSaveSlot()
{
	try
	{
		RecordStore recordStore = RecordStore.openRecordStore(getSaveKey(selectedSlot), true/*create if necessary*/);
		try
		{
			recordStore.setRecord(1, new byte[1], 0, 1);
		}
		finally
		{
			recordStore.closeRecordStore();
		}
	}
	catch (Exception ex)
	{

	}
}

public final void saveProgress(byte[] data)
{
	saveRecord(getSaveKey(selectedSlot), data);
}

/**
 * Record 1 holds the save; if it does not exist yet it is added, and on a new store RMS gives the
 * first record id 1. Any failure is rethrown unchecked.
 */
public static void saveRecord(String recordName, byte[] data)
{
	try
	{
		RecordStore store = RecordStore.openRecordStore(recordName, true);
		try
		{
			store.setRecord(1, data, 0, data.length);
		}
		catch (InvalidRecordIDException e)
		{
			store.addRecord(data, 0, data.length);
		}
		finally
		{
			store.closeRecordStore();
		}
	}
	catch (Throwable t)
	{
		throw rethrow(t);
	}
}

public final DataInputStream openSaveStream()
{
	return openRecordStream(getSaveKey(selectedSlot));
}

/**
 * A missing store or record throws unchecked; showOptions relies on that to hide "continue game".
 */
public static DataInputStream openRecordStream(String saveKey)
{
	try
	{
		RecordStore store = RecordStore.openRecordStore(saveKey, false);
		byte[] data;
		try
		{
			data = store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}
	catch (Throwable t)
	{
		throw rethrow(t);
	}
}

// Rethrows any throwable without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
{
	// The cast to T is erased, so the original throwable propagates unchanged; the
	// RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees the
	// path end.
	throw (T) thrown;
}
}

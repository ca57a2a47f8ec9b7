/*
 * Base for an in-game widget hosted by a GameScreen: it centres the game area on the canvas,
 * builds a HUD strip of named value labels, shows timed message popups and runs a quit
 * confirmation. A single state field routes both the per-frame isActive call and onKey. The popup
 * value and the two confirmation values are handled here, and every other value goes to the
 * subclass's updateState and keyPressed. Layout sizes are static, reset by initConstants on each
 * construction and shared by every instance, and tick restarts the music on a fixed period.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameMenuScreen extends Widget implements ActionListener
{
	// State variables.
	static final int STATE_CONFIRM_QUIT = 23010805;
	/**
	 * While state holds this value isFocused is false, star reloads through loadGame and hash
	 * calls onCancel.
	 */
	static final int STATE_CONFIRM_CANCEL = 23010806;
	public GameScreen host;
	public static int s_hudHeight = 12;
	public static int gridSize = GameScreen.tileSize;
	public static int originX;
	private static int s_padTop;
	private static int s_padBottom;
	private static int s_padLeft;
	private static int s_padRight;
	// Margins handed to the message text label.
	private static int[] s_textPadding;
	private static int s_additionalHeight;
	private static int s_animStep;
	/**
	 * showMessage and showPopup set 23010800, which makes isActive animate the popup; the two
	 * confirm values send keys to the dialog handling; any other value is left to updateState and
	 * keyPressed.
	 */
	public int state;
	/**
	 * Saved by showQuitDialog and restored when the quit is declined, so play resumes in the state
	 * it had.
	 */
	private int m_lastIdleState;
	private int m_curMsgState;
	private Layer m_confirmQuitLayer;
	private int m_button0Int = 0;
	private static boolean s_recreateGUI;
	private static Layer s_background;
	public Animation m_hudSprite;
	/**
	 * Start of the music period; back-dating it by 120000 ms means the first restart in tick comes
	 * 30000 ms after class load, because LAUNCH_TIMER is 150000 ms.
	 */
	private static long getSystemTime = System.currentTimeMillis() - 120000L;
	private static long LAUNCH_TIMER = 150000L;
	private Layer m_menu;
	private int m_linePos;
	/**
	 * Instance initialisers run before the constructor calls initConstants, so this gap is half of
	 * whatever gridSize held before that refresh; it separates HUD labels and also sets the right
	 * margin.
	 */
	private int m_hintRowSize = gridSize / 2;
	public int m_rightMargin = m_hintRowSize;
	/**
	 * Maps each option name to its HUD label; addOption starts a fresh map whenever it builds a
	 * new menu layer.
	 */
	private Hashtable m_hudLabels = new Hashtable();
	public static int[] s_lineColor = {8, 39, 3};
	public static int[] s_panelColor = {1, 13, 1};
	public static int[] s_borderColor = {1, 13, 1};
	public static int[] s_fillColor = {1, 13, 1};
	public static int[] m_hintElec = {105, 255, 92};
	public static int[] s_choosedColor = {200, 255, 92};
	private int[] m_messageBounds = new int[4];
	private int[] m_targetBounds = new int[4];
	private Sprite m_hintSprite;
	private int m_curHintDelay;
	private int m_hintDuration;

	public void initConstants()
	{
		gridSize = GameScreen.tileSize;
		s_hudHeight = GameScreen.hudSize;
		LAUNCH_TIMER = 150000L;
		System.out.println("Init ArcadeGame Constants With Grid Size:" + gridSize + "and HUD Size: " + s_hudHeight);
		// Centres the game area: a 240-wide canvas with a 176-wide game gives 32.
		originX = (BaseCanvas.width - GameScreen.gameWidth) / 2;
		s_padTop = 14;
		s_padBottom = 18;
		s_padLeft = 9;
		s_padRight = 9;
		s_additionalHeight = 2;
		s_animStep = 6;
		s_textPadding = new int[] { s_padLeft, s_padTop, s_padRight, s_padBottom };
	}

	public GameMenuScreen(GameScreen gamescreen)
	{
		super(GameScreen.gameWidth, GameScreen.gameHeight);		
		// Must run before the setTop calls below, which read s_hudHeight.
		initConstants();
		host = gamescreen;
		loadSoundIds();
		if(GameScreen.soundVolume >= 0)
		{
			BaseCanvas.audio.setVolume(GameScreen.soundVolume);
		}
		setTop(s_hudHeight);
		s_recreateGUI = false;
		// A third of the spare height goes above the game: canvas 320, game 280 and HUD 12 leave
		// 28, so the top becomes 9 + 12 = 21.
		if(GameScreen.gameHeight + s_hudHeight < BaseCanvas.height)
		{
			setTop((BaseCanvas.height - (GameScreen.gameHeight + s_hudHeight)) / 3 + s_hudHeight);
			System.out.println("Set Top To: " + getBounds()[1]);
			s_recreateGUI = true;
		}
		if(GameScreen.gameWidth < BaseCanvas.width)
		{
			setLeft((BaseCanvas.width - GameScreen.gameWidth) / 2);
			s_recreateGUI = true;
		}
		// The background layer is built only when the game area leaves part of the canvas
		// uncovered.
		if(s_recreateGUI)
		{
			Sprite sprite = new Sprite(new Animation(getBackground()));
			s_background = new Layer();
			s_background.shiftX = 0;
			s_background.visibility = Layer.VISIBLE;
			s_background.addItem(sprite);
			host.addLayer(s_background);
		}
		try
		{
			if(s_hudHeight > 0)
			{
				m_hudSprite = new Animation(BaseCanvas.createImage("hud.png"));
			}
		}
		catch(Exception exception) { }
	}

	public final void clearMenu()
	{
		if(m_menu != null)
		{
			m_menu.dispose();
			m_menu = null;
		}
	}

	public final void onShow()
	{
		if(m_menu != null)
		{
			m_menu.visibility = Layer.VISIBLE;
			m_menu.setBackgroundColor(s_panelColor);
		}
	}

	public final void updateView()
	{
		if(s_background != null)
		{
			s_background.visibility = Layer.VISIBLE;
		}
	}

	public final void showQuitDialog()
	{
		m_lastIdleState = state;
		state = STATE_CONFIRM_QUIT;
		m_confirmQuitLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
		host.buildDialog(m_confirmQuitLayer, host.getText("G_INGAME_QUIT", "Are you sure you want to quit? Unsaved progress will be lost."), (short)0, 0);
		// Yes goes bottom right and no bottom left, both reporting to this screen; with the prefix
		// option their labels show the hash and star keys that onKey accepts.
		Sprite sprite = host.buildDialog(m_confirmQuitLayer, GameScreen.useYesNoPrefix ? "# " + host.getText("G_YES", "yes") : host.getText("G_YES", "yes"), (short)10240, 0);
		sprite.setBottom(BaseCanvas.height);
		sprite.setRight(BaseCanvas.width);
		sprite.listener = this;
		sprite = host.buildDialog(m_confirmQuitLayer, GameScreen.useYesNoPrefix ? "* " + host.getText("G_NO", "no") : host.getText("G_NO", "no"), (short)10241, 0);
		sprite.setBottom(BaseCanvas.height);
		sprite.setLeft(0);
		sprite.listener = this;
		host.addLayer(m_confirmQuitLayer);
	}

	private void hideQuitDialog()
	{
		m_confirmQuitLayer.dispose();
		host.removeLayer(m_confirmQuitLayer);
		m_confirmQuitLayer = null;
	}

	public final void addIntOption(String s, int i)
	{
		addOption(s, new NumberLabel(s, i));
	}

	public final void addImageOption(String s, Animation animation, int i)
	{
		addOption(s, new NumberLabel(animation, 4, 0));
	}

	/**
	 * Builds the HUD layer on first use, with its bottom on this widget's top and its left at
	 * originX, then lays labels right to left: each label's right edge goes at m_linePos, which
	 * then moves left by the label width plus the gap. With a width of 176, a gap and margin of 8
	 * and a 30-wide label, the first label ends at 168 and the next at 130. A repeated name
	 * replaces the map entry while the older label stays on the layer.
	 */
	public final void addOption(String s, NumberLabel numberlabel)
	{
		if(m_menu == null)
		{
			Sprite sprite2 = new Sprite(new Animation(new MenuFrame(this)));
			m_menu = new Layer(0, 0, GameScreen.gameWidth, s_hudHeight);
			m_hudLabels = new Hashtable();
			m_linePos = GameScreen.gameWidth - m_rightMargin;
			m_menu.shiftX = 0;
			host.addLayer(m_menu);
			m_menu.setBackgroundColor(s_panelColor);
			m_menu.addItem(sprite2);
			m_menu.visibility = Layer.VISIBLE;
			m_menu.setBottom(getBounds()[1]);
			m_menu.setLeft(originX);
		}
		m_hudLabels.put(s, numberlabel);
		numberlabel.setRight(m_linePos);
		numberlabel.position[1] = s_hudHeight / 2;
		if(numberlabel.getBounds()[1] < 0)
		{
			numberlabel.setTop(0);
		}
		m_menu.addItem(numberlabel);
		m_linePos -= numberlabel.getBounds()[2] + m_hintRowSize;
	}

	/**
	 * The name must have been added through addOption; an unknown name gives a null label and a
	 * NullPointerException.
	 */
	public final void setIntOption(String s, int i)
	{
		NumberLabel numberlabel = (NumberLabel)m_hudLabels.get(s);
		numberlabel.setValue(i);
		m_menu.visibility = Layer.VISIBLE;
	}

	public final void setImageOption(String s, Animation animation)
	{
		NumberLabel numberlabel = (NumberLabel)m_hudLabels.get(s);
		numberlabel.setValueSprite(animation);
		m_menu.visibility = Layer.VISIBLE;
	}

	public final void resetOptions()
	{
		Enumeration enumeration = m_hudLabels.elements();
		// The work is in the loop update: every label is hidden, then onShow makes the layer
		// visible again.
		for(; enumeration.hasMoreElements(); ((NumberLabel)enumeration.nextElement()).hide())
		;
		onShow();
	}

	public final void applyOptions()
	{
		Enumeration enumeration = m_hudLabels.elements();
		for(; enumeration.hasMoreElements(); ((NumberLabel)enumeration.nextElement()).show())
		;
		onShow();
	}

	public boolean paintHud(Graphics g, int x, int y)
	{
		// Without the HUD image the strip is drawn by hand: horizontal lines on every second row
		// from row 1, an outer border and an inner rectangle one pixel in.
		if(m_hudSprite == null)
		{
			g.setColor(s_lineColor[0], s_lineColor[1], s_lineColor[2]);
			for(int l1 = 1; l1 < s_hudHeight; l1 += 2)
			{
				g.drawLine(originX, y + l1, originX + GameScreen.gameWidth, y + l1);
			}

			g.setColor(s_borderColor[0], s_borderColor[1], s_borderColor[2]);
			g.drawRect(x, y, GameScreen.gameWidth - 1, s_hudHeight - 1);
			g.setColor(s_fillColor[0], s_fillColor[1], s_fillColor[2]);
			g.drawRect(x + 1, y + 1, GameScreen.gameWidth - 3, s_hudHeight - 3);
		}
		else
		{
			m_hudSprite.draw(g, position[0] + GameScreen.gameWidth / 2, s_hudHeight / 2 + y);
		}
		return true;
	}

	public boolean isFocused()
	{
		return state != STATE_CONFIRM_QUIT && state != STATE_CONFIRM_CANCEL;
	}

	public void onSpriteExpired(Sprite sprite)
	{
	}

	public void onAnimationChange(Sprite sprite)
	{
	}

	public boolean keepsSprite(Sprite sprite)
	{
		return true;
	}

	public boolean onSpriteMoved(Sprite sprite, int i, int j)
	{
		return true;
	}

	public void onItemSelected(Sprite sprite, int i)
	{
	}

	public final Sprite showMessage(String s, short word0, int i)
	{
		// Only one message is kept: the old one loses its listener before it is disposed.
		if(m_hintSprite != null)
		{
			m_hintSprite.listener = null;
			m_hintSprite.dispose();
		}
		Layer layer = new Layer();
		TextLabel textlabel;
		(textlabel = new TextLabel(host.getGameFont(), host.getTextStyleOrCreate(), s, s_textPadding)).setColor(s_panelColor);
		Image image = textlabel.render();
		Graphics g = image.getGraphics();
		g.setColor(s_lineColor[0], s_lineColor[1], s_lineColor[2]);
		// Scan lines in the line colour cover every second row of the rendered text image.
		for(int i1 = 0; i1 < image.getHeight(); i1 += 2)
		{
			g.drawLine(0, i1, GameScreen.gameWidth, i1);
		}

		// With its background colour removed, the label is drawn again over the lines so the text
		// sits on top of them.
		textlabel.setColor(null);
		Sprite sprite = new Sprite(new Animation(textlabel));
		sprite.position[0] = image.getWidth() / 2;
		sprite.setTop(0);
		sprite.draw(0, 0, g);
		Sprite sprite2 = new Sprite(new Animation(image));
		// The filled backing grows by s_additionalHeight on each side: an image at 10, 20 sized
		// 100 by 20 gives a rectangle at 8, 18 sized 104 by 24.
		int ai[] = sprite2.getBounds();
		RectItem rectitem;
		(rectitem = new RectItem(ai[0] - s_additionalHeight, ai[1] - s_additionalHeight, ai[2] + (s_additionalHeight << 1), ai[3] + (s_additionalHeight << 1))).filled = true;
		rectitem.setColor(s_fillColor);
		Sprite sprite3 = new Sprite(new Animation(rectitem));
		layer.addItem(sprite3, 0);
		(rectitem = new RectItem(ai[0] - s_additionalHeight, ai[1] - s_additionalHeight, ai[2] + (s_additionalHeight << 1) - 1, ai[3] + (s_additionalHeight << 1) - 1)).filled = false;
		rectitem.setColor(s_borderColor);
		sprite3 = new Sprite(new Animation(rectitem));
		layer.addItem(sprite3, 0);
		layer.addItem(sprite2, 255);
		state = 23010800;
		m_curMsgState = 23010807;
		layer.setLifetime((short) 100);
		layer.position[0] = GameScreen.gameWidth / 2;
		layer.position[1] = GameScreen.gameHeight / 3;
		layer.timers[2] = (short) 2;
		m_curHintDelay = 0;
		m_hintDuration = 100;
		addItem(layer);
		m_hintSprite = layer;
		m_hintSprite.listener = this;
		return sprite2;
	}

	public final boolean isActive()
	{
		switch(state)
		{
			// While a popup is up, isActive returns true and updateState is not called.
			case 23010800:
				switch(m_curMsgState)
				{
					// Growing: each side moves out by s_animStep, so with 6 the width rises by 12
					// per frame until it passes the target width plus 2.
					case 23010801:
						m_messageBounds[0] -= s_animStep;
						m_messageBounds[1] -= s_animStep;
						m_messageBounds[2] += s_animStep << 1;
						m_messageBounds[3] += s_animStep << 1;
						if(m_messageBounds[2] > m_targetBounds[2] + 2)
						{
							m_curMsgState = 23010802;
						}
						break;

					// Holding: counts frames until m_curHintDelay equals m_hintDuration, 100 after
					// showMessage.
					case 23010802:
						m_curHintDelay++;
						if(m_curHintDelay == m_hintDuration)
						{
							m_curMsgState = 23010803;
						}
						break;

					// Shrinking mirrors growing and closes the popup once the width reaches zero
					// or less.
					case 23010803:
						m_messageBounds[0] += s_animStep;
						m_messageBounds[1] += s_animStep;
						m_messageBounds[2] -= s_animStep << 1;
						m_messageBounds[3] -= s_animStep << 1;
						if(m_messageBounds[2] <= 0)
						{
							dismissPopup();
						}
						break;
				}
				return true;

			default:
				return updateState();
		}
	}

	public final void onKey(int keycode)
	{
		int gameAction = host.getGameAction(keycode);
		switch(state)
		{
			case 23010800:
				switch(m_curMsgState)
				{
					// A key during the grow or hold phase starts the shrink instead of closing at
					// once.
					case 23010801:
					case 23010802:
						m_curMsgState = 23010803;
						return;

					case 23010807:
					case 23010800:
						dismissPopup();
						return;
				}
				break;

			case STATE_CONFIRM_QUIT:
				// Star, labelled no, closes the dialog and restores the saved state with the host
				// paused.
				if(keycode == '*' || gameAction == 42 || gameAction == 15)
				{
					hideQuitDialog();
					state = m_lastIdleState;
					host.setPaused(true);
				}
				else if(keycode == '#' || gameAction == 35 || gameAction == 17)
				{
					// Hash, labelled yes, clears state and asks the host for a transition.
					state = 0;
					hideQuitDialog();
					host.requestTransition();
					return;
				}
				break;

			case STATE_CONFIRM_CANCEL:
				if(keycode == '*' || gameAction == 42 || gameAction == 15)
				{
					state = 0;
					m_confirmQuitLayer.dispose();
					updateView();
					try
					{
						loadGame();
					}
					catch(Exception exception)
					{
						exception.printStackTrace();
						onCancel();
					}
				}
				else if(keycode == '#' || gameAction == 35 || gameAction == 17)
				{
					state = 0;
					updateView();
					m_confirmQuitLayer.dispose();
					onCancel();
					return;
				}
				break;

			default:
				keyPressed(keycode);
				break;
		}
	}

	private void dismissPopup()
	{
		// 23010804 is neither the popup nor a confirm value, so isActive and onKey go back to the
		// subclass; clearing the field first makes a repeat call do nothing.
		state = 23010804;
		m_curMsgState = 23010804;
		Sprite sprite = m_hintSprite;
		m_hintSprite = null;
		if(sprite != null)
		{
			sprite.dispose();
		}
	}

	public final void showPopup(int i, int j)
	{
		// Starts a popup with an empty sprite; the first argument goes into the sprite's timer
		// slot 2 and its lifetime is 24.
		m_hintSprite = new Sprite();
		m_hintSprite.timers[2] = (short) i;
		m_hintSprite.setLifetime((short) 24);
		m_hintSprite.listener = this;
		state = 23010800;
		m_curMsgState = 23010800;
		addItem(m_hintSprite);
	}

	public final void hidePopup()
	{
		if(m_hintSprite != null)
		{
			m_hintSprite.listener = null;
		}
	}

	public final void dispose()
	{
		super.dispose();
		// The background layer is static, so disposing it affects every instance that shares it.
		if(s_background != null)
		{
			s_background.dispose();
		}
		clearMenu();
	}

	public void setFocus(boolean flag)
	{
		if(flag)
		{
			if(s_background != null)
			{
				s_background.visibility = 804001;
			}
			if(m_menu != null)
			{
				m_menu.visibility = 804001;
			}
			return;
		}
		if(s_background != null)
		{
			s_background.visibility = Layer.VISIBLE;
		}
		if(m_menu != null)
		{
			m_menu.visibility = Layer.VISIBLE;
		}
	}

	public void tick()
	{
		// Does nothing until LAUNCH_TIMER ms have passed since the stored start, then restamps the
		// start, stops all sounds, starts the music and reshows the layers.
		long l = System.currentTimeMillis() - getSystemTime;
		if(l < LAUNCH_TIMER)
		{
			return;
		}
		getSystemTime = System.currentTimeMillis();
		BaseCanvas.audio.stopAll();
		startMusic();
		onShow();
		updateView();
	}

	public abstract void onCancel();

	public abstract void loadGame() throws IOException;

	/**
	 * Supplies isActive's result whenever no popup is up.
	 */
	public abstract boolean updateState();

	public abstract void keyPressed(int keycode);

	public abstract void loadSoundIds();

	public abstract void startMusic();

	public abstract ButtonItem getBackground();
}

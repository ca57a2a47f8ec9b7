/*
 * Keeps one score table per game slot, each a list of names and scores ordered from highest down.
 * Each table is stored as record slot + 1 of one record store. The constructor loads every table
 * or seeds it from the host. enterScore shows a name-entry layer that onKey edits letter by
 * letter. On fire, insert places the score and rewrites that record, and the host shows the table.
 * buildScoreTable lays a table out as label sprites.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * The high score tables, one per game, kept in RMS, and the name entry for a new high score.
 */
public final class Inventory {

	// the name of the seeded entries
	public static String seedName = "";

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
	private static final int NAME_LENGTH = 3;

	private GameScreen host;
	private String[][] names;
	private int[][] scores;
	private Layer entryLayer;
	private TextLabel entryLabel;
	private int entrySlot;
	private int entryScore;
	private char[] entryName;
	private int cursor;

	public Inventory(GameScreen host, int slots, int entries) {
		this.host = host;
		names = new String[slots][entries];
		scores = new int[slots][entries];
		for (int slot = 0; slot < slots; slot++) {
			try {
				RecordStore store = RecordStore.openRecordStore("highscores", false);
				DataInputStream in;
				try {
					in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot + 1)));
				} finally {
					store.closeRecordStore();
				}
				for (int i = 0; i < entries; i++) {
					names[slot][i] = in.readUTF();
					scores[slot][i] = in.readInt();
				}
			} catch (Exception e) {
				// a new table runs from the game's top seed down to its lowest
				int top = host.getTopSeedScore(slot);
				int low = host.getLowSeedScore(slot);
				for (int i = 0; i < entries; i++) {
					names[slot][i] = seedName;
					scores[slot][i] = top - (top - low) * i / Math.max(1, entries - 1);
				}
			}
		}
	}

	public final boolean isHighScore(int slot, int score, boolean unused) {
		// Only a score above the last entry counts; equalling it does not.
		return score > scores[slot][scores[slot].length - 1];
	}

	public final void enterScore(int slot, int score) {
		entrySlot = slot;
		entryScore = score;
		entryName = new char[NAME_LENGTH];
		for (int i = 0; i < NAME_LENGTH; i++) {
			entryName[i] = 'A';
		}
		cursor = 0;
		entryLayer = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
		entryLayer.setBackgroundColor(host.getShadowColors());
		entryLayer.addItem(label(host.getText("G_HIGHSCORES", "highscores"), BaseCanvas.width / 2, BaseCanvas.height / 3, 50));
		entryLayer.addItem(label(String.valueOf(score), BaseCanvas.width / 2, BaseCanvas.height / 3 + GameScreen.tileSize * 2, 50));
		entryLabel = new TextLabel(host.getGameFont(), new TextStyle(-1, 0, 50, Integer.MAX_VALUE), nameText(), null);
		entryLayer.addItem(new Sprite(BaseCanvas.width / 2, BaseCanvas.height / 2 + GameScreen.tileSize * 2, new Animation(entryLabel)));
		host.addLayer(entryLayer);
	}

	// the name with the letter under the cursor in brackets
	private String nameText() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < NAME_LENGTH; i++) {
			// With the cursor on the second letter the text is " A [A] A ".
			text.append(i == cursor ? "[" + entryName[i] + "]" : " " + entryName[i] + " ");
		}
		return text.toString();
	}

	public final void onKey(int keyCode) {
		int letter = LETTERS.indexOf(entryName[cursor]);
		switch (host.getGameAction(keyCode)) {
			case Canvas.UP:
				// Letters wrap: up from the last character, a space, gives 'A', and down from 'A'
				// gives the space.
				entryName[cursor] = LETTERS.charAt((letter + 1) % LETTERS.length());
				break;
			case Canvas.DOWN:
				entryName[cursor] = LETTERS.charAt((letter + LETTERS.length() - 1) % LETTERS.length());
				break;
			case Canvas.LEFT:
				cursor = (cursor + NAME_LENGTH - 1) % NAME_LENGTH;
				break;
			case Canvas.RIGHT:
				cursor = (cursor + 1) % NAME_LENGTH;
				break;
			case Canvas.FIRE:
				// Trimming drops leading and trailing spaces from the name.
				insert(entrySlot, new String(entryName).trim(), entryScore);
				entryLayer.dispose();
				host.removeLayer(entryLayer);
				entryLayer = null;
				host.showHighScores();
				host.closeHighScoresLater();
				return;
			default:
				return;
		}
		entryLabel.setText(nameText());
	}

	private void insert(int slot, String name, int score) {
		int i = scores[slot].length - 1;
		// Lower entries move down one place, and the last one falls off. An equal score stays
		// above the new one: entering 300 into 500, 300, 100 gives 500, 300, 300, with the new
		// name last.
		while (i > 0 && scores[slot][i - 1] < score) {
			scores[slot][i] = scores[slot][i - 1];
			names[slot][i] = names[slot][i - 1];
			i--;
		}
		scores[slot][i] = score;
		names[slot][i] = name;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int e = 0; e < scores[slot].length; e++) {
				out.writeUTF(names[slot][e]);
				out.writeInt(scores[slot][e]);
			}
			out.close();
			RecordStore store = RecordStore.openRecordStore("highscores", true);
			try {
				// Record ids start at 1, so empty records are added until every slot owns a record
				// for setRecord.
				while (store.getNextRecordID() <= scores.length) {
					store.addRecord(new byte[0], 0, 0);
				}
				byte[] data = bytes.toByteArray();
				store.setRecord(slot + 1, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Layer buildScoreTable(int slot) {
		Layer table = new Layer(0, 0, BaseCanvas.width, BaseCanvas.height);
		// Each row is the font height plus 2 pixels. Names sit one tile in from the left edge and
		// scores one tile in from the right.
		int line = host.getGameFont().ascent + host.getGameFont().descent + 2;
		int y = GameScreen.tileSize + line / 2;
		table.addItem(label(host.getText("G_HIGHSCORES", "highscores"), BaseCanvas.width / 2, y, 50));
		int left = GameScreen.tileSize;
		int right = BaseCanvas.width - GameScreen.tileSize;
		for (int i = 0; i < scores[slot].length; i++) {
			y += line;
			table.addItem(label((i + 1) + ". " + names[slot][i], left, y, 48));
			table.addItem(label(String.valueOf(scores[slot][i]), right, y, 49));
		}
		return table;
	}

	private Sprite label(String text, int x, int y, int anchor) {
		return new Sprite(x, y, new Animation(new TextLabel(host.getGameFont(), new TextStyle(-1, 0, anchor, Integer.MAX_VALUE), text, null)));
	}
}

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game's data and the stages that load and save it; runStage does a stage's work and then
 * turns its eventFlags entry on. Text is kept as glyph codes, one byte each: 0 to 9 digits, 10 to
 * 31 space and punctuation, 32 to 63 upper and 64 to 95 lower case Russian letters, -1 a blank.
 */
public class GameData {

	/**
	 * One flag per stage, 0 to 10.
	 */
	public static boolean[] eventFlags = new boolean[11];

	/**
	 * The 29 text tables; each row starts with its x.
	 */
	public static byte[][][] tables;
	public static byte[] textBuffer;
	/**
	 * 0 plain, 1 selected and 2 other menu items.
	 */
	public static byte textColor;
	static final int[] textColors = { 0xffffff, 0xffff00, 0xa0a0a0 };
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final String glyphMap;

	public static byte level = 1;
	public static byte lives;
	public static int totalScore;
	public static byte award;
	public static byte continueSlot;
	public static byte[] savedName;
	public static Random random = new Random();

	/**
	 * A result: name 8 glyphs, score 4 bytes big-endian, level (99 all levels done); a first byte
	 * of 0 ends the list.
	 */
	public static final int recordSize = 13;
	/**
	 * Ten results of 13 bytes each.
	 */
	public static byte[] records = new byte[recordSize * 10];
	public static int recordIndex;
	/**
	 * A saved game: id (slot number from 1, 0 free), name 8, score 4, level, award, lives.
	 */
	public static final int slotStride = 16;
	public static final int slotCount = 5;
	public static byte[] slotsData = new byte[slotStride * slotCount];
	static RecordStore store;

	/**
	 * The 13 x 15 cells of the level and a copy to restart it from.
	 */
	public static byte[] cells;
	public static byte[] originalCells;
	public static GameActor[] actors;
	public static GameActor hero;
	public static byte[] coinIds;
	public static byte[] pickupIds;
	public static byte[] enemyIds;
	public static byte[] decorIds;
	public static short exitX;
	public static short exitY;
	public static Image[] sprites;

	/**
	 * The sprite sheet while the sprites are cut from it.
	 */
	public static Image cache;
	/**
	 * The maps resource as read, kept for the next levels.
	 */
	public static byte[] mapCache;
	public static Object frameCache;
	public static Object textTable;
	public static Object flagCache;
	public static Object mapTiles;
	public static Object itemData;

	static {
		// Ten digits and 22 symbols make codes 0 to 31. The 64 letters from U+0410 to U+044F make
		// 32 to 95. Any other character gets code -1, a blank.
		StringBuffer map = new StringBuffer("0123456789 .,!?:;-()*=+/'\"%<>#&@");
		for (char letter = '\u0410'; letter <= '\u044f'; ++letter) {
			map.append(letter);
		}
		glyphMap = map.toString();
	}

	/**
	 * Stages: 5 load the saved data, 0 the text, 1 the map of level, 2 its actors, 3 and 4 the
	 * sprites, 6 save the settings, 7 add the finished game to the results, 8 save the current
	 * game, 9 clear the results, 10 clear the saved games.
	 */
	public static void runStage(byte stage) {
		try {
			switch (stage) {
			case 5:
				store = RecordStore.openRecordStore("maze", true);
				// An empty store means a first run: nextMode 5 is set and save writes all three
				// records.
				if (store.getNumRecords() == 0) {
					GameScreen.nextMode = 5;
					save();
				} else {
					byte[] saved = store.getRecord(1);
					GameScreen.settings[0] = saved[0];
					GameScreen.settings[1] = saved[1];
					continueSlot = saved[2];
					records = store.getRecord(2);
					slotsData = store.getRecord(3);
				}

				if (continueSlot != 0) {
					// Slot 2 starts at 17, after its id byte: name 17 to 24, score 25 to 28, level
					// 29, award 30, lives 31.
					int offset = (continueSlot - 1) * slotStride + 1;
					savedName = new byte[8];
					System.arraycopy(slotsData, offset, savedName, 0, 8);
					totalScore = getInt(slotsData, offset + 8);
					level = slotsData[offset + 12];
					award = slotsData[offset + 13];
					lives = slotsData[offset + 14];
				}

				// settings[2] is 1 with no results, and settings[3] is 1 with no slot in use.
				GameScreen.settings[2] = (byte) (records[0] == 0 ? 1 : 0);
				GameScreen.settings[3] = 1;
				for (int offset = 0; offset < slotsData.length; offset += slotStride) {
					if (slotsData[offset] != 0) {
						GameScreen.settings[3] = 0;
					}
				}
				break;
			case 0:
				loadText();
				break;
			case 1:
				loadMap();
				break;
			case 2:
				loadActors();
				break;
			case 3:
			case 4:
				// Stages 3 and 4 share one cut. Frames sit 16 pixels apart on the sheet, and 66 to
				// 69 are 32 high.
				if (sprites == null) {
					cache = Image.createImage("/sprites.png");
					sprites = new Image[70];
					for (int frame = 0; frame < 70; ++frame) {
						sprites[frame] = Image.createImage(cache, frame * 16, 0, 16, frame < 66 ? 16 : 32,
								Sprite.TRANS_NONE);
					}
				}
				break;
			case 6:
				save();
				break;
			case 7: {
				// best score first: the game goes before the first lower score and the rest move
				// down, the last one dropping out
				int offset = 0;
				// Using >= puts a new score after equal ones. If every entry is higher or equal,
				// offset reaches the end and nothing is added.
				while (offset < records.length && records[offset] != 0
						&& getInt(records, offset + 8) >= totalScore) {
					offset += recordSize;
				}

				recordIndex = 0;
				if (offset < records.length) {
					// System.arraycopy copies overlapping ranges correctly. Inserting at 26 moves
					// bytes 26 to 116 to 39 to 129, and the tenth result is lost.
					System.arraycopy(records, offset, records, offset + recordSize,
							records.length - offset - recordSize);
					System.arraycopy(savedName, 0, records, offset, 8);
					putInt(records, offset + 8, totalScore);
					records[offset + 12] = level;
					recordIndex = offset / recordSize;
				}

				GameScreen.settings[2] = 0;
				save();
				break;
			}
			case 8:
				if (continueSlot != 0) {
					int offset = (continueSlot - 1) * slotStride;
					// A nonzero id byte marks the slot as used.
					slotsData[offset] = continueSlot;
					System.arraycopy(savedName, 0, slotsData, offset + 1, 8);
					putInt(slotsData, offset + 9, totalScore);
					slotsData[offset + 13] = level;
					slotsData[offset + 14] = award;
					slotsData[offset + 15] = lives;
					GameScreen.settings[3] = 0;
					// the slots alone: the settings keep the continueSlot that stage 6 saved
					store.setRecord(3, slotsData, 0, slotsData.length);
				}
				break;
			case 9:
				records = new byte[records.length];
				save();
				break;
			case 10:
				slotsData = new byte[slotsData.length];
				continueSlot = 0;
				save();
				break;
			}
		} catch (Exception error) {
			error.printStackTrace();
		}

		// The flag is set even when the stage threw, so the stage still counts as done; the error
		// is only printed.
		eventFlags[stage] = true;
	}

	/**
	 * Writes the settings with continueSlot, the results and the saved games as records 1 to 3.
	 */
	static void save() throws Exception {
		// The array order gives the record ids: 1 settings, 2 results, 3 slots.
		byte[][] data = { { GameScreen.settings[0], GameScreen.settings[1], continueSlot }, records, slotsData };
		for (int id = 1; id <= data.length; ++id) {
			// On a new store addRecord hands out ids 1, 2 and 3 in this order.
			if (store.getNumRecords() < id) {
				store.addRecord(data[id - 1], 0, data[id - 1].length);
			} else {
				store.setRecord(id, data[id - 1], 0, data[id - 1].length);
			}
		}
	}

	static int getInt(byte[] data, int offset) {
		// & 255 undoes sign extension. Bytes 0 1 0 0 give 65536.
		return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8)
				+ (data[offset + 3] & 255);
	}

	static void putInt(byte[] data, int offset, int value) {
		// The low byte goes last. The cast keeps 8 bits, so negative values round-trip.
		for (int index = 3; index >= 0; --index, value >>= 8) {
			data[offset + index] = (byte) value;
		}
	}

	static byte[] read(String name) throws Exception {
		InputStream in = GameData.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		// read gives -1 at the end of the stream.
		for (int count; (count = in.read(buffer)) > 0;) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Tables 0 to 28 from /text.txt: a line a row, a line of # ends a table, an empty line is a
	 * null row, and NN|text puts the row at x NN where other rows are centred.
	 */
	static void loadText() throws Exception {
		String text = new String(read("/text.txt"), "UTF-8");
		tables = new byte[29][][];
		Vector rows = new Vector();
		int table = 0;
		// The file needs 29 lines of "#", and every line must end in a bare '\n'. Otherwise
		// indexOf gives -1 and substring throws.
		for (int start = 0; table < tables.length;) {
			int end = text.indexOf('\n', start);
			String line = text.substring(start, end);
			start = end + 1;
			if (line.equals("#")) {
				tables[table] = new byte[rows.size()][];
				rows.copyInto(tables[table++]);
				rows.removeAllElements();
			} else if (line.length() == 0) {
				rows.addElement(null);
			} else {
				int bar = line.indexOf('|');
				int x = -1;
				// With bar > 0, a line that starts with '|' keeps its bar and is centred.
				if (bar > 0) {
					x = Integer.parseInt(line.substring(0, bar));
					line = line.substring(bar + 1);
				}

				// renderText fills textBuffer, which is copied in after byte 0.
				int width = renderText(line, 0, 0);
				byte[] row = new byte[textBuffer.length + 1];
				System.arraycopy(textBuffer, 0, row, 1, textBuffer.length);
				// Minus binds tighter than >>, so a 60-pixel row on a 176-pixel screen starts at
				// 58.
				row[0] = (byte) (x == -1 ? GameScreen.screenWidth - width >> 1 : x);
				rows.addElement(row);
			}
		}
	}

	/**
	 * Level L plays map (L - 1) mod the number of maps in /maps.txt, 195 numbers each.
	 */
	static void loadMap() throws Exception {
		if (mapCache == null) {
			mapCache = read("/maps.txt");
		}

		cells = new byte[195];
		// the first pass only counts the numbers, the second copies the level's map
		int first = mapCache.length;
		for (int pass = 0; pass < 2; ++pass) {
			int count = 0;
			int value = -1;
			// The extra index feeds a non-digit, so a number at the very end still counts.
			for (int index = 0; index <= mapCache.length; ++index) {
				int digit = index < mapCache.length ? mapCache[index] - '0' : -1;
				if (digit >= 0 && digit <= 9) {
					value = (value < 0 ? 0 : value * 10) + digit;
				} else if (value >= 0) {
					if (count >= first && count < first + 195) {
						cells[count - first] = (byte) value;
					}
					++count;
					value = -1;
				}
			}
			// With 585 numbers (3 maps), level 5 starts at 4 % 3 * 195 = 195, the second map. A
			// partial map at the end is ignored. Fewer than 195 numbers divide by zero, which
			// runStage catches.
			first = (level - 1) % (count / 195) * 195;
		}

		originalCells = new byte[195];
		System.arraycopy(cells, 0, originalCells, 0, 195);
	}

	/**
	 * Actors from the markers and items in cells: the hero (18) and its thrown coin first, then in
	 * cell order coins (104) and bonus coins (105), stars (19), decor (20), walker spawns (21) with
	 * their walker and turrets (22 to 25 facing right, down, left, up) with their shot.
	 */
	static void loadActors() {
		int coins = 0;
		int stars = 0;
		int decors = 0;
		// The hero and its coin take one pair of slots. enemyIds[0] is that coin's slot, 1.
		int enemies = 1;
		for (int cell = 0; cell < 195; ++cell) {
			// Type 104 becomes kind 2 and 105 kind 3, through type - 102.
			if (cells[cell] >= 104) {
				++coins;
			} else if (cells[cell] == 19) {
				++stars;
			} else if (cells[cell] == 20) {
				++decors;
			} else if (cells[cell] >= 21 && cells[cell] <= 25) {
				++enemies;
			} else if (cells[cell] == 15) {
				exitX = (short) (cell % 13 * 16);
				exitY = (short) (cell / 13 * 16);
			}
		}

		actors = new GameActor[coins + stars + decors + enemies * 2];
		coinIds = new byte[coins];
		pickupIds = new byte[stars];
		decorIds = new byte[decors];
		enemyIds = new byte[enemies];
		enemyIds[0] = 1;
		int slot = 2;
		coins = stars = decors = 0;
		enemies = 1;
		for (int cell = 0; cell < 195; ++cell) {
			byte type = cells[cell];
			if (type == 18) {
				hero = place(0, 0, cell);
				// The thrown coin starts gone.
				place(1, 0, cell).state = -1;
			} else if (type >= 104) {
				coinIds[coins++] = (byte) slot;
				place(slot++, type - 102, cell);
			} else if (type == 19) {
				pickupIds[stars++] = (byte) slot;
				place(slot++, 5, cell);
			} else if (type == 20) {
				decorIds[decors++] = (byte) slot;
				place(slot++, 6, cell);
			} else if (type >= 21 && type <= 25) {
				GameActor owner = place(slot++, type == 21 ? 1 : 4, cell);
				// slot already points past the owner, so every enemyIds entry is a follower, with
				// its owner at the entry minus 1.
				enemyIds[enemies++] = (byte) slot;
				GameActor follower = place(slot++, owner.kind, cell);
				if (type == 21) {
					follower.state = 1;
					follower.direction = (byte) random.nextInt(4);
				} else {
					// Types 22 to 25 become directions 0 to 3, the order of steps.
					owner.direction = (byte) (type - 22);
					follower.delay = 30;
				}
			}
		}
	}

	static GameActor place(int slot, int kind, int cell) {
		GameActor actor = actors[slot] = new GameActor();
		actor.slot = (short) slot;
		actor.kind = (byte) kind;
		actor.index = (short) cell;
		actor.x = (short) (cell % 13 * 16);
		actor.y = (short) (cell / 13 * 16);
		return actor;
	}

	/**
	 * The width of count glyphs from start (count 0: to the end). A String is first turned into
	 * glyph codes in textBuffer; a byte[] leaves textBuffer as it is.
	 */
	public static int renderText(Object text, int start, int count) {
		byte[] glyphs;
		if (text instanceof String) {
			String string = (String) text;
			if (count == 0) {
				count = string.length() - start;
			}

			// Each String call replaces textBuffer.
			textBuffer = new byte[count];
			for (int index = 0; index < count; ++index) {
				textBuffer[index] = (byte) glyphMap.indexOf(string.charAt(start + index));
			}
			glyphs = textBuffer;
			start = 0;
		} else {
			glyphs = (byte[]) text;
			if (count == 0) {
				count = glyphs.length - start;
			}
		}

		int width = 0;
		for (int index = start; index < start + count; ++index) {
			width += glyphWidth(glyphs[index]);
		}
		return width;
	}

	/**
	 * Draws a row of glyphs in textColor: x -1 takes x from byte 0 and draws the rest, any other
	 * x draws the whole row. A blank (-1) draws nothing but keeps a letter's width.
	 */
	public static void drawText(Graphics graphics, int x, int y, byte[] glyphs) {
		if (glyphs == null) {
			return;
		}

		int index = 0;
		if (x == -1) {
			x = glyphs[index++];
		}

		graphics.setFont(font);
		graphics.setColor(textColors[textColor]);
		for (; index < glyphs.length; ++index) {
			if (glyphs[index] >= 0 && glyphs[index] < 96) {
				graphics.drawChar(glyphMap.charAt(glyphs[index]), x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += glyphWidth(glyphs[index]);
		}
	}

	static int glyphWidth(byte glyph) {
		// A blank or unknown code is measured as code 32, the first letter.
		return font.charWidth(glyphMap.charAt(glyph >= 0 && glyph < 96 ? glyph : 32));
	}
}

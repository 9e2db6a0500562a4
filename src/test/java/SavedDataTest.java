/*
 * Plays one session through every path that reads or writes saved data: the first-run intro, name
 * entry, continue and load, the full-slot message, the stored settings and slots, the results
 * table, and clearing both. Every test shares the static state of GameScreen and GameData, and the
 * runner keeps the a_ to i_ name order. Tests also write fields directly to set up a case. Stage 6
 * stores the data and stage 5 reads it back, which restart() uses to model a fresh launch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game session from the first run on; each test goes on from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedDataTest extends GameTest {

	/**
	 * Runs once for the whole class, so the menu is reached a single time and no test starts from
	 * scratch.
	 */
	@BeforeClass
	public static void start() {
		startAtMenu();
	}

	/**
	 * Copies count bytes starting at from, so slice(x, 8, 8) gives indices 8 to 15. If the range
	 * runs past the end, copyOfRange pads the copy with zeros.
	 */
	static byte[] slice(byte[] data, int from, int count) {
		return Arrays.copyOfRange(data, from, from + count);
	}

	/**
	 * Menu item 0 opens the start list. Later presses assume mode 9 has reached step 10.
	 */
	static void openStart() {
		openMenuItem(0);
		waitFor(() -> GameScreen.mode == 9 && GameScreen.step == 10);
	}

	/**
	 * Waits on both fields, because the submenu value alone can be set before step 10 is reached.
	 */
	static void waitSubMenu(int subMenu) {
		waitFor(() -> GameScreen.subMenu == subMenu && GameScreen.step == 10);
	}

	/**
	 * Stage 5 as a new start of the app does it: from empty data.
	 */
	static void restart() {
		// The arrays are replaced by zeroed ones of the same size. Any value seen after stage 5
		// must therefore have been loaded by it, not left in memory.
		GameData.records = new byte[GameData.records.length];
		GameData.slotsData = new byte[GameData.slotsData.length];
		GameData.continueSlot = 0;
		GameData.savedName = null;
		// These defaults differ from what f_ stores. For example, settings[1] is 1 here but must
		// come back as 0.
		GameScreen.settings = new byte[] { 0, 1, 1, 1 };
		GameScreen.nextMode = 1;
		GameData.runStage((byte) 5);
	}

	@Test
	public void a_theIntroShowsOnTheFirstRunOnly() {
		// startAtMenu has passed the intro; a later start stays on the menu
		GameScreen.nextMode = 1;
		GameData.runStage((byte) 5);
		assertEquals(1, GameScreen.nextMode);
	}

	@Test
	public void b_newGameNameEntryAndSummaryThenPlayIsSavedInTheFirstSlot() {
		openStart();
		// With no saved game, the start list has only two rows.
		assertEquals(2, GameScreen.scene.length);
		press(FIRE);
		waitSubMenu(2);
		// The test expects left soft not to leave name entry at this point.
		press(LEFT_SOFT);
		assertEquals(2, GameScreen.subMenu);

		// UP and DOWN step the character code, and KEY1 sets it to 64.
		press(UP);
		press(UP);
		assertEquals(33, GameScreen.nameChars[0]);
		press(DOWN);
		assertEquals(32, GameScreen.nameChars[0]);
		press(KEY1);
		assertEquals(64, GameScreen.nameChars[0]);
		press(RIGHT);
		press(UP);
		press(UP);
		assertEquals(65, GameScreen.nameChars[1]);
		press(LEFT);
		press(KEY7);
		// KEY7 removed the character under the cursor and moved the 65 left. A -1 fills each
		// unused place.
		assertArrayEquals(new byte[] { 65, -1, -1, -1, -1, -1, -1, -1 }, GameScreen.nameChars);
		byte[] name = GameScreen.nameChars.clone();

		press(LEFT_SOFT);
		waitSubMenu(1);
		// On the summary, scene row 1 holds the name at bytes 8 to 15.
		assertArrayEquals(name, slice(GameScreen.scene[1], 8, 8));
		assertEquals(0, GameScreen.scene[2][12]);
		assertEquals(5, GameScreen.scene[3][8]);
		assertEquals(1, GameScreen.scene[4][10]);

		press(LEFT_SOFT);
		skipLevelIntro();
		// Starting play writes slot 1. Its first byte is the slot number, bytes 1 to 8 are the
		// name, and settings[3] drops to 0.
		assertEquals(1, GameData.level);
		assertEquals(1, GameData.continueSlot);
		assertEquals(1, GameData.slotsData[0]);
		assertArrayEquals(name, slice(GameData.slotsData, 1, 8));
		assertEquals(5, GameData.slotsData[15]);
		assertEquals(0, GameScreen.settings[3]);
		leaveToMenu();
	}

	@Test
	public void c_continueShowsTheCurrentGameAndPlaysIt() {
		openStart();
		// A current game adds rows. Rows 1 and 3 are the shared table arrays themselves, not
		// copies.
		assertEquals(4, GameScreen.scene.length);
		assertSame(GameData.tables[17][15], GameScreen.scene[1]);
		assertSame(GameData.tables[15][0], GameScreen.scene[3]);
		press(FIRE);
		waitSubMenu(1);
		assertArrayEquals(GameData.savedName, slice(GameScreen.scene[1], 8, 8));
		press(LEFT_SOFT);
		skipLevelIntro();
		leaveToMenu();
	}

	@Test
	public void d_loadGameListsTheSlotsAndPlaysTheChosenOneAtItsLevel() {
		// Puts 3 in slot 1's byte 13, so loading is seen to restore level 3 instead of the current
		// level 1.
		GameData.slotsData[13] = 3;
		openStart();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitSubMenu(3);
		// Only slot 1 is used, so the load list has one entry after its header row.
		assertEquals(2, GameScreen.scene.length);
		assertArrayEquals(slice(GameData.slotsData, 1, 8), slice(GameScreen.scene[1], 8, 8));
		press(LEFT_SOFT);
		waitSubMenu(1);
		assertEquals(3, GameScreen.scene[4][10]);
		press(LEFT_SOFT);
		skipLevelIntro();
		assertEquals(3, GameData.level);
		leaveToMenu();
	}

	@Test
	public void e_newGameWithEverySlotUsedShowsNoFreeSlot() {
		// Slot 1 is already used. A nonzero first byte marks slots 2 to slotCount as used too, at
		// index (slot - 1) * slotStride.
		for (int slot = 2; slot <= GameData.slotCount; ++slot) {
			GameData.slotsData[(slot - 1) * GameData.slotStride] = (byte) slot;
		}
		// back from it the list opens on new game: row 2 under continue, row 1 with no continue row
		for (int newGameRow = 2; newGameRow >= 1; --newGameRow) {
			// With continueSlot 0 there is no continue row, so new game moves up from row 2 to row
			// 1.
			GameData.continueSlot = (byte) (newGameRow - 1);
			openStart();
			if (newGameRow == 2) {
				press(DOWN);
			}
			press(FIRE);
			waitSubMenu(4);
			assertSame(GameData.tables[18], GameScreen.scene);
			press(RIGHT_SOFT);
			waitSubMenu(0);
			assertEquals(newGameRow, GameScreen.selected);
			press(RIGHT_SOFT);
			waitFor(() -> GameScreen.mode == 1);
		}
		// Frees every slot after the first and stores the result, so f_ starts from one used slot.
		GameData.continueSlot = 1;
		Arrays.fill(GameData.slotsData, GameData.slotStride, GameData.slotsData.length, (byte) 0);
		GameData.runStage((byte) 6);
	}

	@Test
	public void f_settingsSlotsAndTheContinueGameSurviveANewStart() {
		// Moves settings 0 and 1 away from restart()'s defaults so that keeping them can be seen.
		GameScreen.settings[0] = 1;
		GameScreen.settings[1] = 0;
		GameData.runStage((byte) 6);
		// Clones are taken because restart() replaces these arrays.
		byte[] slots = GameData.slotsData.clone();
		byte[] name = GameData.savedName.clone();

		restart();
		assertEquals(1, GameScreen.settings[0]);
		assertEquals(0, GameScreen.settings[1]);
		assertEquals(1, GameScreen.settings[2]);
		assertEquals(0, GameScreen.settings[3]);
		assertArrayEquals(slots, GameData.slotsData);
		assertEquals(1, GameData.continueSlot);
		assertArrayEquals(name, GameData.savedName);
		// Level 3 comes from the byte that d_ wrote into slot 1.
		assertEquals(3, GameData.level);
		assertEquals(5, GameData.lives);
		// Restores the defaults that later tests run under.
		GameScreen.settings[0] = 0;
		GameScreen.settings[1] = 1;
	}

	@Test
	public void g_aFinishedGameIsListedBestFirstAndTheListOpensOnIt() {
		// A 13-byte record: the name in bytes 0 to 7, the score that getInt reads from byte 8, and
		// the level in byte 12, as h_ checks.
		byte[] best = { 40, 41, 42, -1, -1, -1, -1, -1, 0, 0, 3, -24, 99 };
		System.arraycopy(best, 0, GameData.records, 0, best.length);
		GameData.runStage((byte) 6);
		GameData.runStage((byte) 5);
		// Once a record is stored and reloaded, settings[2] is 0. i_ shows it return to 1 after
		// clearing.
		assertEquals(0, GameScreen.settings[2]);

		openStart();
		press(FIRE);
		waitSubMenu(1);
		press(LEFT_SOFT);
		skipLevelIntro();
		// Forces an end of game with a score of 500, which the test expects as mode 12 with
		// outcome 4.
		GameData.lives = 1;
		GameData.totalScore = 500;
		GameData.hero.state = 2;
		waitFor(() -> GameScreen.mode == 12 && GameScreen.step == 10);
		assertEquals(4, GameScreen.outcome);
		assertSame(GameData.tables[21], GameScreen.scene);

		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.mode == 8 && GameScreen.step == 10);
		// The stored best is in row 1 and the new entry in rows 5 to 7. Its score of 500 shows as
		// 5, 0, 0 at bytes 12 to 14, and selected points at row 5.
		assertEquals(8, GameScreen.scene.length);
		assertArrayEquals(slice(best, 0, 8), slice(GameScreen.scene[1], 8, 8));
		assertSame(GameData.tables[17][6], GameScreen.scene[3]);
		assertArrayEquals(slice(GameData.slotsData, 1, 8), slice(GameScreen.scene[5], 8, 8));
		assertArrayEquals(new byte[] { 5, 0, 0 }, slice(GameScreen.scene[6], 12, 3));
		assertEquals(3, GameScreen.scene[7][10]);
		assertEquals(5, GameScreen.selected);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 1);
		// A finished game no longer counts as a continue game.
		assertEquals(0, GameData.continueSlot);
		// nor is the ended game offered to continue after a new start
		restart();
		assertEquals(0, GameData.continueSlot);
	}

	@Test
	public void h_resultsKeepTheBestInOrderUpToTheLimit() {
		// kept is how many records fit. Each rising total from 100 is expected to go in at index
		// 0.
		int kept = GameData.records.length / GameData.recordSize;
		GameData.runStage((byte) 9);
		GameData.savedName = new byte[] { 32, -1, -1, -1, -1, -1, -1, -1 };
		GameData.level = 2;
		for (int score = 100; score <= kept * 100; score += 100) {
			GameData.totalScore = score;
			GameData.runStage((byte) 7);
			assertEquals(0, GameData.recordIndex);
		}
		GameData.totalScore = 150;
		GameData.runStage((byte) 7);
		// When kept is 5, the list reads 500, 400, 300, 200, 100, so 150 goes last and pushes out
		// 100.
		assertEquals(kept - 1, GameData.recordIndex);
		GameData.totalScore = 50;
		GameData.runStage((byte) 7);
		// A score below every kept entry gives index 0, and the loop below shows it is not stored.
		assertEquals(0, GameData.recordIndex);

		for (int row = 0; row < kept; ++row) {
			// Row r holds (kept - r) * 100, except the last row, which holds 150.
			int expected = row == kept - 1 ? 150 : (kept - row) * 100;
			assertEquals(expected, GameData.getInt(GameData.records, row * GameData.recordSize + 8));
			assertEquals(2, GameData.records[row * GameData.recordSize + 12]);
		}
	}

	@Test
	public void i_clearingResultsAndSavedGamesEmptiesThem() {
		openMenuItem(2);
		waitSubMenu(10);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitSubMenu(13);
		// The first confirmation shows tables[12]. Accepting it clears the results, and
		// settings[2] goes back to 1.
		assertSame(GameData.tables[12], GameScreen.scene);
		press(LEFT_SOFT);
		waitSubMenu(10);
		assertEquals(1, GameScreen.settings[2]);
		press(FIRE);
		waitSubMenu(13);
		// With the results already empty, the same item shows tables[14], and right soft leaves.
		assertSame(GameData.tables[14], GameScreen.scene);
		press(RIGHT_SOFT);
		waitSubMenu(10);

		press(DOWN);
		press(FIRE);
		waitSubMenu(14);
		// Accepting tables[13] in submenu 14 clears the slots, so the start list drops back to two
		// rows.
		assertSame(GameData.tables[13], GameScreen.scene);
		press(LEFT_SOFT);
		waitSubMenu(10);
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.mode == 1);
		openStart();
		assertEquals(2, GameScreen.scene.length);
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.mode == 1);

		// After the reload, the records, slots and both flags must stay cleared.
		restart();
		assertEquals(0, GameData.records[0]);
		assertArrayEquals(new byte[GameData.slotsData.length], GameData.slotsData);
		assertEquals(1, GameScreen.settings[2]);
		assertEquals(1, GameScreen.settings[3]);
	}
}

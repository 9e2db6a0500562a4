/*
 * Plays one new game from a first run by key presses and by editing the shared statics between
 * checks, with tests that run in name order. start chooses a new game in mode 9 and its two
 * sub-panels. The tests then cover walking, throwing, the map view, finishing and losing level 2,
 * the pause menu, hiding and showing, leaving and continuing, the last life, and level 99. put,
 * walkToWall and turn are the helpers the tests use to place actors and drive the hero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game on the shipped maps; each test goes on from where the one before left it. Walkers
 * and shots are sent away (state -1) where a test does not need them, and actors are put on cells
 * from which a walk ends against a wall, so that every walk stops where the test expects.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {

	/**
	 * From the main menu: item 0, fire, then UP and the left soft key in subMenu 2, and the left
	 * soft key in subMenu 1; a_ picks up from the level start.
	 */
	@BeforeClass
	public static void start() {
		startAtMenu();
		openMenuItem(0);
		waitFor(() -> GameScreen.mode == 9 && GameScreen.step == 10);
		press(FIRE);
		waitFor(() -> GameScreen.subMenu == 2 && GameScreen.step == 10);
		press(UP);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.subMenu == 1 && GameScreen.step == 10);
		press(LEFT_SOFT);
	}

	static GameActor hero() {
		return GameData.hero;
	}

	static GameActor enemy(int index) {
		return GameData.actors[GameData.enemyIds[index]];
	}

	/**
	 * enemyIds[0] is slot 1, the hero's thrown coin, so the loop starts at 1 and sends away only
	 * walkers and shots.
	 */
	static void calmEnemies() {
		for (int index = 1; index < GameData.enemyIds.length; ++index) {
			enemy(index).state = -1;
		}
	}

	/**
	 * Cell and pixels are set together at 16 pixels a cell, and phase and tick go to 0 so the next
	 * move starts on a cell boundary, where move checks for walls; row 5, column 6 gives index 71
	 * and pixels (96, 80).
	 */
	static void put(GameActor actor, int row, int column) {
		actor.index = (short) (row * 13 + column);
		actor.x = (short) (column * 16);
		actor.y = (short) (row * 16);
		actor.phase = actor.tick = 0;
	}

	/**
	 * Holds the arrow until the hero stands still against a wall.
	 */
	static void walkToWall(int key) {
		// Two samples half a second apart that agree count as stopped.
		Main.screen.keyPressed(key);
		int lastX;
		int lastY;
		do {
			lastX = hero().x;
			lastY = hero().y;
			sleep(500);
		} while (lastX != hero().x || lastY != hero().y);
		Main.screen.keyReleased(key);
	}

	/**
	 * Holds the key only until the hero faces direction (0 right, 1 down, 2 left, 3 up, as in
	 * GameActor.steps), then waits for an idle hero on a cell boundary.
	 */
	static void turn(int key, int direction) {
		hold(key, () -> hero().direction == direction);
		waitFor(() -> hero().state == 0 && hero().phase == 0 && hero().tick == 0);
	}

	/**
	 * During the pan the test expects 5 lives as the digits 0, 0, 5 and a total of 0. Fire ends
	 * the pan, and the story is table 23 followed by table 27 without its row 0, hence a length
	 * one less than their sum.
	 */
	@Test
	public void a_levelStartPansTheMapThenTellsTheStoryThenPlays() {
		waitFor(() -> GameScreen.mode == 11 && GameScreen.panning);
		short panStart = GameScreen.viewX;
		waitFor(() -> GameScreen.viewX != panStart && GameScreen.totalDigits != null);
		assertEquals(1, GameData.level);
		assertArrayEquals(new byte[] { 0, 0, 5 }, GameScreen.livesDigits);
		assertArrayEquals(new byte[] { 0 }, GameScreen.totalDigits);

		press(FIRE);
		waitFor(() -> GameScreen.step == 10);
		assertTrue(GameScreen.cutscene);
		assertEquals(GameData.tables[23].length + GameData.tables[27].length - 1, GameScreen.scene.length);
		assertSame(GameData.tables[27][1], GameScreen.scene[GameData.tables[23].length]);
		press(LEFT_SOFT);
		waitFor(() -> !GameScreen.cutscene);
		calmEnemies();
	}

	/**
	 * The hero starts on cell (3, 3). Turning up leaves it in place, the walks stop at x 80, y 16
	 * and x 176, and by then the camera has scrolled 32 pixels. The one coin on the way gives 20
	 * and lowers itemCount by one.
	 */
	@Test
	public void b_theHeroTurnsAtOnceWalksWhileHeldStopsAtWallsAndTheViewFollows() {
		assertEquals(48, hero().x);
		assertEquals(48, hero().y);
		turn(UP, 3);
		assertEquals(48, hero().y);

		walkToWall(RIGHT);
		assertEquals(80, hero().x);
		assertEquals(0, GameScreen.cameraX);
		walkToWall(UP);
		assertEquals(16, hero().y);
		walkToWall(RIGHT);
		assertEquals(176, hero().x);
		assertEquals(-32, GameScreen.cameraX);
		assertEquals(20, GameScreen.score);
		assertEquals(GameData.coinIds.length - 1, GameScreen.itemCount);
	}

	/**
	 * Walking right from (5, 6) takes a bonus coin, which the test expects to give two throws. The
	 * walker at (5, 2) heads right into the coin thrown left, and the throw costs one. The coin is
	 * gone once the walker is stunned, and after the stun the walker is back within one 4-pixel
	 * step of its spawn.
	 */
	@Test
	public void c_aBonusCoinGivesTwoThrowsAndAThrownCoinStunsAWalkerThatComesBackAtItsSpawn() {
		put(hero(), 5, 6);
		walkToWall(RIGHT);
		assertEquals(2, GameScreen.bonusCount);
		assertArrayEquals(new byte[] { 0, 2 }, GameScreen.coinDigits);

		turn(LEFT, 2);
		GameActor walker = enemy(1);
		// loadActors places each spawn in the slot just before its walker.
		GameActor spawn = GameData.actors[GameData.enemyIds[1] - 1];
		walker.direction = 0;
		put(walker, 5, 2);
		walker.state = 1;
		press(FIRE);
		GameActor coin = GameData.actors[1];
		assertEquals(1, GameScreen.bonusCount);
		assertArrayEquals(new byte[] { 0, 1 }, GameScreen.coinDigits);

		waitFor(() -> walker.state == 0);
		assertEquals(-1, coin.state);
		waitFor(() -> walker.state == 1);
		assertTrue(Math.abs(walker.x - spawn.x) + Math.abs(walker.y - spawn.y) <= 4);
		walker.state = -1;
	}

	/**
	 * KEY0 toggles mapView. Holding LEFT moves viewX in multiples of 8, while the walker put on
	 * (9, 6) keeps its pixels, so actors stand still in the map view.
	 */
	@Test
	public void d_zeroSwitchesToAMapViewWhereArrowsMoveTheViewAndNothingElseMoves() {
		GameActor walker = enemy(1);
		put(walker, 9, 6);
		walker.state = 1;
		press(KEY0);
		assertTrue(GameScreen.mapView);
		short x = walker.x;
		short y = walker.y;
		short startX = GameScreen.viewX;
		hold(LEFT, () -> GameScreen.viewX < startX);
		assertEquals(0, (startX - GameScreen.viewX) % 8);
		sleep(300);
		assertEquals(x, walker.x);
		assertEquals(y, walker.y);
		press(KEY0);
		assertTrue(!GameScreen.mapView);
		walker.state = -1;
	}

	/**
	 * Every coin but the one on cell (11, 10) is sent away and itemCount set to 1, so that coin is
	 * the last item. Walking left from (11, 8) stops at x 112 with the star still drawn as
	 * nothing. Walking right then takes the coin (20) and the star (250) and opens the exit, and
	 * holding left reaches the exit for outcome 1.
	 */
	@Test
	public void e_theExitOpensAfterTheLastItemAndEndsTheLevel() {
		for (int index = 0; index < GameData.coinIds.length; ++index) {
			GameActor item = GameData.actors[GameData.coinIds[index]];
			if (item.index != 11 * 13 + 10) {
				item.state = -1;
			}
		}
		GameScreen.itemCount = 1;
		GameActor star = GameData.actors[GameData.pickupIds[0]];
		put(star, 11, 11);
		put(hero(), 11, 8);
		int score = GameScreen.score;

		walkToWall(LEFT);
		assertEquals(112, hero().x);
		assertEquals(0, GameScreen.outcome);
		assertEquals(-1, star.frameIndex());
		walkToWall(RIGHT);
		assertEquals(1, GameScreen.exitOpen);
		assertEquals(-1, star.state);
		assertEquals(1, GameScreen.stars);
		assertEquals(score + 20 + 250, GameScreen.score);

		hold(LEFT, () -> GameScreen.mode == 12);
		waitFor(() -> GameScreen.step == 10);
		assertEquals(1, GameScreen.outcome);
		assertEquals(15, GameScreen.scene.length);
		assertSame(GameData.tables[17][36], GameScreen.scene[14]);
		// the throw kept gives 50, and level 1 gives 500
		assertEquals(score + 20 + 250 + 50 + 500, GameData.totalScore);
		assertEquals(6, GameData.lives);

		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 9 && GameScreen.step == 10);
		// Saved in slot 1, at offset 0: level in byte 13 and the score from byte 9, as stage 8
		// writes them.
		assertEquals(2, GameScreen.scene[4][10]);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 11);
		assertEquals(2, GameData.level);
		assertEquals(2, GameData.slotsData[13]);
		assertEquals(GameData.totalScore, GameData.getInt(GameData.slotsData, 9));
		skipLevelIntro();
		calmEnemies();
	}

	/**
	 * One coin is cleared from cells so the restart can be compared with originalCells. The last
	 * walker whose spawn has kind 1 is put one cell right of the hero, facing left, so it catches
	 * the hero. Outcome stays 0 while the catch plays, then becomes 2 with one life lost, and
	 * after the intro every coin and cell is back.
	 */
	@Test
	public void f_aCatchLosesALifeAndTheLevelRestartsWithEveryItemBack() {
		GameActor item = GameData.actors[GameData.coinIds[0]];
		GameData.cells[item.index] = 0;
		item.state = -1;
		GameActor walker = enemy(GameData.enemyIds.length - 1);
		for (int index = 1; index < GameData.enemyIds.length; ++index) {
			if (GameData.actors[GameData.enemyIds[index] - 1].kind == 1) {
				walker = enemy(index);
			}
		}
		GameActor catcher = walker;
		catcher.direction = 2;
		put(catcher, hero().y / 16, hero().x / 16 + 1);
		catcher.state = 1;
		waitFor(() -> hero().state == 2);
		assertEquals(0, GameScreen.outcome);
		assertTrue(hero().delay > 10);

		waitFor(() -> GameScreen.mode == 12 && GameScreen.step == 10);
		assertEquals(2, GameScreen.outcome);
		assertEquals(5, GameData.lives);
		assertSame(GameData.tables[20], GameScreen.scene);
		assertEquals(5, GameScreen.scene[2][11]);
		press(LEFT_SOFT);
		skipLevelIntro();
		assertEquals(GameData.coinIds.length, GameScreen.itemCount);
		assertArrayEquals(GameData.originalCells, GameData.cells);
		assertEquals(0, GameData.actors[GameData.coinIds[0]].state);
		calmEnemies();
	}

	/**
	 * Waits for the pause panel to finish opening, then moves the selection down to row and fires.
	 */
	static void pauseItem(int row) {
		waitFor(() -> GameScreen.mode == 10 && GameScreen.step == 10);
		while (GameScreen.selected != row) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * Either soft key opens the pause panel and the right soft key resumes. Row 2 asks to restart
	 * with table 19, row 3 opens a 3-row settings panel, row 4 opens help and row 5 the leave
	 * question. The right soft key returns from each to pause, and the left soft key confirms the
	 * final restart.
	 */
	@Test
	public void g_thePauseMenuResumesRestartsAndOpensSettingsHelpAndLeave() {
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 10 && GameScreen.step == 10);
		assertEquals(6, GameScreen.scene.length);
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.mode == 11);

		press(RIGHT_SOFT);
		pauseItem(2);
		waitFor(() -> GameScreen.mode == 12 && GameScreen.step == 10);
		assertSame(GameData.tables[19], GameScreen.scene);
		press(RIGHT_SOFT);

		pauseItem(3);
		waitFor(() -> GameScreen.mode == 7 && GameScreen.step == 10);
		assertEquals(3, GameScreen.scene.length);
		press(RIGHT_SOFT);

		pauseItem(4);
		waitFor(() -> GameScreen.mode == 2 && GameScreen.step == 10);
		press(RIGHT_SOFT);

		pauseItem(5);
		waitFor(() -> GameScreen.mode == 3 && GameScreen.step == 10);
		press(RIGHT_SOFT);

		pauseItem(2);
		waitFor(() -> GameScreen.mode == 12 && GameScreen.step == 10);
		press(LEFT_SOFT);
		skipLevelIntro();
		calmEnemies();
	}

	/**
	 * Showing the canvas after hiding it in play comes back in map view, still mode 11, so KEY0
	 * leaves it. Hiding with the pause panel open makes a new scene array on return.
	 */
	@Test
	public void h_hidingAndShowingTheGameResumesInMapViewOrRebuildsThePanel() {
		Main.screen.hideNotify();
		sleep(300);
		Main.screen.showNotify();
		waitFor(() -> GameScreen.mapView);
		assertEquals(11, GameScreen.mode);
		press(KEY0);

		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 10 && GameScreen.step == 10);
		byte[][] panel = GameScreen.scene;
		Main.screen.hideNotify();
		sleep(300);
		Main.screen.showNotify();
		waitFor(() -> GameScreen.step == 10 && GameScreen.scene != panel);
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.mode == 11);
	}

	/**
	 * Leaving keeps the game in slot 1, and the new-game panel then opens with table 17 row 15,
	 * where fire and a confirm continue it.
	 */
	@Test
	public void i_leavingFromThePauseMenuKeepsTheGameToContinue() {
		leaveToMenu();
		assertEquals(1, GameData.continueSlot);
		openMenuItem(0);
		waitFor(() -> GameScreen.mode == 9 && GameScreen.step == 10);
		assertSame(GameData.tables[17][15], GameScreen.scene[1]);
		press(FIRE);
		waitFor(() -> GameScreen.subMenu == 1 && GameScreen.step == 10);
		press(LEFT_SOFT);
		skipLevelIntro();
		calmEnemies();
	}

	@Test
	public void j_withNoLifeLeftTheGameIsOverAndStartsAgainFromTheResults() {
		// a game loaded from its slot: starting again must not reload the slot's ended game
		leaveToMenu();
		openMenuItem(0);
		waitFor(() -> GameScreen.mode == 9 && GameScreen.step == 10);
		press(UP);
		press(FIRE);
		waitFor(() -> GameScreen.subMenu == 3 && GameScreen.step == 10);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.subMenu == 1 && GameScreen.step == 10);
		press(LEFT_SOFT);
		skipLevelIntro();
		calmEnemies();

		// With one life left a catch ends the game with outcome 4, then the results (mode 8), then
		// mode 9. The new game after it starts with 5 lives and a total of 0.
		GameData.lives = 1;
		hero().state = 2;
		waitFor(() -> GameScreen.mode == 12 && GameScreen.step == 10);
		assertEquals(4, GameScreen.outcome);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 8 && GameScreen.step == 10);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 9 && GameScreen.step == 10);
		assertEquals(5, GameScreen.scene[3][8]);
		assertEquals(0, GameScreen.scene[2][12]);
		press(LEFT_SOFT);
		skipLevelIntro();
		assertEquals(5, GameData.lives);
		assertEquals(0, GameData.totalScore);
		calmEnemies();
	}

	/**
	 * At level 99 with 3 lives and the exit open, the hero one cell right of the exit walks into
	 * it. Outcome 5 comes first, then a panel that clears continueSlot, then the results, where
	 * the record at recordIndex holds the total read on the first panel.
	 */
	@Test
	public void k_finishingLevel99EndsTheRunWithTheLivesBonus() {
		GameData.level = 99;
		GameData.lives = 3;
		GameScreen.exitOpen = 1;
		put(hero(), GameData.exitY / 16, GameData.exitX / 16 + 1);
		hold(LEFT, () -> GameScreen.mode == 12);
		waitFor(() -> GameScreen.step == 10);
		assertEquals(5, GameScreen.outcome);
		assertEquals(13, GameScreen.scene.length);
		int total = GameData.totalScore;

		press(LEFT_SOFT);
		waitFor(() -> GameScreen.step == 10);
		assertEquals(0, GameData.continueSlot);
		assertSame(GameData.tables[17][32], GameScreen.scene[1]);
		assertArrayEquals(new byte[] { 3, 10, 20, 10, 3, 0, 0, 10, 21, 10, 9, 0, 0 },
				Arrays.copyOfRange(GameScreen.scene[2], 1, 14));

		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 8 && GameScreen.step == 10);
		assertSame(GameData.tables[17][6], GameScreen.scene[GameData.recordIndex * 4 + 3]);
		assertEquals(total, GameData.getInt(GameData.records, GameData.recordIndex * GameData.recordSize + 8));
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 1);
	}
}

/*
 * Opens main menu items by key presses from a first run and checks the panels they build: the help
 * list with a topic that pages, and the music and sound settings. Each test starts and ends on the
 * main menu (mode 1) and reads a panel only once step is 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest extends GameTest {

	@BeforeClass
	public static void start() {
		startAtMenu();
	}

	@Test
	public void helpListOpensATopicThatPagesAndBackLeadsToTheListThenTheMenu() {
		openMenuItem(3);
		waitFor(() -> GameScreen.mode == 2 && GameScreen.step == 10);
		assertEquals(9, GameScreen.scene.length);
		assertSame(GameData.tables[7][0], GameScreen.scene[8]);

		press(DOWN);
		press(DOWN);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.subMenu == 3 && GameScreen.step == 10);
		assertSame(GameData.tables[2], GameScreen.scene);
		assertTrue(GameScreen.scene.length - 1 > GameScreen.visibleRows);
		press(DOWN);
		assertEquals(GameScreen.scene.length - GameScreen.visibleRows, GameScreen.firstVisible);
		press(UP);
		assertEquals(1, GameScreen.firstVisible);

		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.subMenu == 0 && GameScreen.step == 10);
		assertEquals(3, GameScreen.selected);
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.mode == 1);
	}

	@Test
	public void musicAndSoundSwitchEachOtherOff() {
		openMenuItem(2);
		waitFor(() -> GameScreen.mode == 7 && GameScreen.step == 10);
		assertEquals(5, GameScreen.scene.length);

		press(FIRE);
		waitFor(() -> GameScreen.subMenu == 11 && GameScreen.step == 10);
		assertSame(GameData.tables[17][13], GameScreen.scene[2]);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.subMenu == 10 && GameScreen.step == 10);
		assertEquals(1, GameScreen.settings[0]);
		assertEquals(0, GameScreen.settings[1]);

		press(DOWN);
		press(FIRE);
		waitFor(() -> GameScreen.subMenu == 12 && GameScreen.step == 10);
		assertSame(GameData.tables[17][13], GameScreen.scene[2]);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.subMenu == 10 && GameScreen.step == 10);
		assertEquals(0, GameScreen.settings[0]);
		assertEquals(1, GameScreen.settings[1]);

		press(FIRE);
		waitFor(() -> GameScreen.subMenu == 12 && GameScreen.step == 10);
		assertSame(GameData.tables[17][12], GameScreen.scene[2]);
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.subMenu == 10 && GameScreen.step == 10);
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.mode == 1);
	}
}

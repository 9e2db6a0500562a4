import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, in the test's own class loader so that the
 * test sees GameScreen's statics, and plays it through the canvas's key events. Each test class
 * runs in a JVM of its own, with a new in-memory record store: the first run.
 */
public abstract class GameTest {

	/**
	 * Canvas key codes for *, #, 5, 2, 8, 4, 6, 0, 1 and 7.
	 */
	static final int LEFT_SOFT = 42;
	static final int RIGHT_SOFT = 35;
	static final int FIRE = 53;
	static final int UP = 50;
	static final int DOWN = 56;
	static final int LEFT = 52;
	static final int RIGHT = 54;
	static final int KEY0 = 48;
	static final int KEY1 = 49;
	static final int KEY7 = 55;

	interface Condition {
		boolean holds();
	}

	static void startGame() {
		Headless.main(new String[] { "--usesystemclassloader", "Main" });
		waitFor(() -> Main.screen != null);
	}

	/**
	 * Starts the game and leaves the first run's intro for the main menu.
	 */
	static void startAtMenu() {
		startGame();
		waitFor(() -> GameScreen.mode == 5);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 1);
	}

	static void waitFor(Condition condition) {
		// A 30-second limit. The failure message gives the screen state it was stuck in.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out in mode " + GameScreen.mode + ", step " + GameScreen.step + ", subMenu "
						+ GameScreen.subMenu + ", selected " + GameScreen.selected);
			}
			sleep(5);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException error) {
			throw new RuntimeException(error);
		}
	}

	/**
	 * Waits until the screen takes keys (a panel has finished opening), then presses the key and
	 * releases it once the game has read it.
	 */
	static void press(int key) {
		// Keys are pressed only while the screen takes input: the menu, play outside a story or
		// pan, or an opened panel.
		waitFor(() -> GameScreen.mode == 1 || (GameScreen.mode == 11 && (GameScreen.panning || !GameScreen.cutscene))
				|| (GameScreen.step >= 10 && GameScreen.step < 50));
		Main.screen.keyPressed(key);
		// The release waits until the game has read the key, so a short press is never lost.
		waitFor(() -> !GameScreen.inputPending);
		Main.screen.keyReleased(key);
	}

	/**
	 * Holds a key down until the condition holds.
	 */
	static void hold(int key, Condition until) {
		Main.screen.keyPressed(key);
		waitFor(until);
		Main.screen.keyReleased(key);
	}

	/**
	 * From the first frames of a level: a key ends the pan, the left soft key closes the story.
	 */
	static void skipLevelIntro() {
		waitFor(() -> GameScreen.mode == 11 && GameScreen.panning);
		press(FIRE);
		// Only levels below 7 show a story to close here.
		if (GameData.level < 7) {
			press(LEFT_SOFT);
		}
		waitFor(() -> !GameScreen.cutscene && !GameScreen.panning);
	}

	/**
	 * From play: pause, leave the game, yes, and wait for the menu.
	 */
	static void leaveToMenu() {
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 10);
		press(UP);
		press(FIRE);
		waitFor(() -> GameScreen.mode == 3);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 1);
	}

	/**
	 * Presses fire on the main menu item with this index.
	 */
	static void openMenuItem(int index) {
		waitFor(() -> GameScreen.mode == 1);
		while (GameScreen.menuIndex != index) {
			press(DOWN);
		}
		press(FIRE);
	}
}

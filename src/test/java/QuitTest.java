/*
 * Drives the menu's quit entry through both confirmation answers. The test expects the second
 * answer to shut the MIDlet down, clear the shared statics and stop the game loop.
 */
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameTest {

	@Test
	public void noReturnsToTheMenuAndYesShowsTheCreditsThenDestroysTheMidlet() {
		startAtMenu();
		openMenuItem(4);
		// Menu item 4 opens mode 3. Right soft answers no and leads back to mode 1.
		waitFor(() -> GameScreen.mode == 3);
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.mode == 1);

		press(FIRE);
		waitFor(() -> GameScreen.mode == 3);
		press(LEFT_SOFT);
		// The first left soft leads to mode 4. The second left soft must end the MIDlet itself.
		waitFor(() -> GameScreen.mode == 4 && GameScreen.step == 10);
		press(LEFT_SOFT);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
		// Once the MIDlet is gone, the screen, tables, sprites and settings are expected to be
		// null.
		assertNull(Main.screen);
		assertNull(GameData.tables);
		assertNull(GameData.sprites);
		assertNull(GameScreen.settings);
		// the game thread ends too, rather than looping over the cleared statics
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
				stack -> Arrays.stream(stack).anyMatch(
						frame -> frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run"))));
	}
}

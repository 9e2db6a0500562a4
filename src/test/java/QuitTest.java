import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameTest {

	@Test
	public void noReturnsToTheMenuAndYesShowsTheCreditsThenDestroysTheMidlet() {
		startAtMenu();
		openMenuItem(4);
		waitFor(() -> GameScreen.mode == 3);
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.mode == 1);

		press(FIRE);
		waitFor(() -> GameScreen.mode == 3);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 4 && GameScreen.step == 10);
		press(LEFT_SOFT);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
		assertNull(Main.sharedData);
		assertNull(GameData.tables);
		assertNull(GameData.sprites);
		assertNull(GameScreen.unlocked);
	}
}

/*
 * Follows a first launch through the splash images and loading to the menu. It checks the level
 * data that loading leaves and that the menu highlight wraps at both ends.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends GameTest {

	@Test
	public void splashesInTurnThenLoadingThenTheMenuWhoseHighlightWraps() {
		startGame();
		List<Object> splashes = new ArrayList<>();
		// Polls every 5 ms and keeps each distinct splash image until step 6 or a change of mode.
		while (GameScreen.mode == 0 && GameScreen.step < 6) {
			Object image = GameScreen.splashImage;
			if (image != null && !splashes.contains(image)) {
				splashes.add(image);
			}
			sleep(5);
		}
		assertEquals(4, splashes.size());

		waitFor(() -> GameScreen.progress == 100 || GameScreen.mode != 0);
		waitFor(() -> GameScreen.mode == 5);
		press(LEFT_SOFT);
		waitFor(() -> GameScreen.mode == 1);
		assertEquals(1, GameData.level);
		assertEquals(195, GameData.cells.length);

		press(UP);
		// UP from row 0 wraps to row 4, and DOWN from row 4 wraps back to row 0.
		assertEquals(4, GameScreen.menuIndex);
		press(DOWN);
		assertEquals(0, GameScreen.menuIndex);
		press(DOWN);
		assertEquals(1, GameScreen.menuIndex);
	}
}

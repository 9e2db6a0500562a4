import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the one game canvas and shows it.
 */
public class Main extends MIDlet {

	public static GameScreen screen;

	public void startApp() {
		// startApp runs again after a pause; the one canvas is kept.
		if (screen == null) {
			screen = new GameScreen(this);
		}

		Display.getDisplay(this).setCurrent(screen);
	}

	/**
	 * Nothing to do: the canvas's hideNotify stops the game thread and the sound.
	 */
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}

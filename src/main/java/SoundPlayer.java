import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource at a time: ids 9 (menu) and 10 (play) are music and loop, the others
 * are sounds. Music plays only while GameScreen.settings[0] is 1, sounds only while
 * GameScreen.settings[1] is 1. A player that fails is ignored, like a missing splash image.
 */
public class SoundPlayer {

	static Player player;

	public static void play(byte id) {
		// Ids below 9 follow settings[1], the rest follow settings[0].
		if (GameScreen.settings[id < 9 ? 1 : 0] != 1) {
			return;
		}

		// The previous player is closed first, so only one resource plays.
		release();
		try {
			player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(new StringBuffer()
					.append('/').append(id).append(".mid").toString()), "audio/midi");
			if (id >= 9) {
				// A loop count of -1 repeats without end.
				player.setLoopCount(-1);
			}

			player.start();
		} catch (Throwable error) {
		}
	}

	public static void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Throwable error) {
		}
	}

	public static void release() {
		try {
			if (player != null) {
				player.close();
			}
		} catch (Throwable error) {
		}

		player = null;
	}
}

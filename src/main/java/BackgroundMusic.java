/*
 * Plays a looping MIDI resource as background music through one shared player, built only when
 * music is enabled and none exists yet. Stopping releases and clears the player, so the next start
 * builds a new one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BackgroundMusic {

	// Members
	public static Player player = null;

	public static void startMusic() {
		if (!GameCanvas.musicEnabled) {
			if (player != null) {
				stopMusic();
			}
			return;
		}
		if (player == null) {
			try {
				String path = "/background.mid";
				InputStream stream = path.getClass().getResourceAsStream(path);
				player = Manager.createPlayer(stream, "audio/midi");
				player.realize();
				player.prefetch();
				// A loop count of -1 repeats the music until the player is stopped.
				player.setLoopCount(-1);
				player.start();
			} catch (Exception ex) {
				System.out.println("sound error = " + ex.toString());
				// A player that failed is released, so that a later call tries again.
				stopMusic();
			}
		}
	}

	public static void stopMusic() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
		} catch (Exception ex) {
		}
	}
}

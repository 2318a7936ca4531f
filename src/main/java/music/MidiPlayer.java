/*
 * Plays a MIDI resource through the MIDP media API using one static Player shared by all
 * instances. play loads or reuses the player for the requested sound, sets its loop count and
 * starts it, while stop halts it; exceptions from either are swallowed.
 */
package music;

import app.game.SettingsStore;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer {
	private static Player player;
	private byte currentSound;

	public final boolean isAvailable() {
		return true;
	}

	public final boolean isMuted() {
		return false;
	}
	public final void setAvailable(boolean flag)
    {
    }
	public final void reset() {
	    }
	public final void resume() {
	}
	
	public final void onDestroy() {
	    }
	public final void playTitle() {
        play((byte) 4, 10);
    }

	public final void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	private void play(byte sound, int loopCount) {
		// Nothing plays while the sound setting is off.
		if (!isAvailable() || !SettingsStore.soundEnabled) {
			return;
		}
		try {
			load(sound);
			if (player != null) {
				player.setLoopCount(loopCount);
				player.start();
			}
		} catch (Exception e) {
		}
	}

	private void load(byte sound) throws IOException, MediaException {
		if (player != null) {
			// setLoopCount may not be called on a started Player, so a reused player is just
			// stopped.
			if (currentSound == sound) {
				player.stop();
				return;
			}
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
		String s = null;
		switch (sound) {
		case 4:
			s = "title";
			break;
		default:
			break;
		}

		InputStream inputStream = getClass().getResourceAsStream("/" + s + ".mid");
		try {
			player = Manager.createPlayer(inputStream, "audio/midi");// get media by system api
			player.realize();//acquire resources
			// Prefetching here keeps the start latency in play low.
			player.prefetch();
		} finally {
			inputStream.close();
		}
		inputStream = null;
		// Recorded only after the player was created without error.
		currentSound = sound;
	}

	public final void dispose() {
	    }
	
}

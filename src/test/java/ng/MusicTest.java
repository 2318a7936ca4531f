/*
 * Follows the menu music through the player that AudioPlayer keeps in a static field, read here
 * with a null instance. The music plays on the menu, stops when a track's start screen opens, and
 * follows the Sound option.
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import audio.AudioPlayer;

public class MusicTest {

	private static Player player() throws Exception {
		return (Player) Phone.field(AudioPlayer.class, null, "player");
	}

	private static void waitForMusic() throws Exception {
		Phone.waitFor("the menu music", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return player() != null && player().getState() == Player.STARTED;
			}
		});
	}

	@Test
	public void menuMusicPlaysWithSoundOnAndStopsForARaceOrSoundOff() throws Exception {
		Phone.start("Speed-factor: 5");
		Phone.waitForMenu();
		waitForMusic();

		Phone.openFirstTrack();
		assertNotEquals("stopped for the race", Player.STARTED, player().getState());

		Phone.command("Back");
		Phone.waitForMenu();
		waitForMusic();
		Phone.action(Canvas.RIGHT);
		// Right opens the options, and two Downs reach the Sound row, the third one.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.DOWN);
		Phone.command("Change");
		assertNotEquals("stopped by Sound: Off", Player.STARTED, player().getState());
		Phone.command("Change");
		// Checked at once, with no wait, since command waits until the input has been handled.
		assertEquals("on again", Player.STARTED, player().getState());
	}
}

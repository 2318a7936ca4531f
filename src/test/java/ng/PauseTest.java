/*
 * Races the first track and checks three ways of stopping it: the Pause command, leaving a paused
 * race for the menu and coming back through Continue, and the phone's own pauseApp and startApp.
 * The road's distance serves as the clock: unchanged over 300 ms means frozen, and a rise within
 * five seconds means moving.
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.game.RaceController;

public class PauseTest {

	private static int position() throws Exception {
		return Phone.getInt(Phone.road(), "distance");
	}

	private static void assertFrozen() throws Exception {
		int before = position();
		Thread.sleep(300);
		assertEquals("the race stands still", before, position());
	}

	private static void assertMoving() throws Exception {
		final int before = position();
		Phone.waitFor("the race to go on", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return position() > before;
			}
		}, 5000);
	}

	@Test
	public void pauseResumeContinueAndThePhonesPauseApp() throws Exception {
		Phone.start("Speed-factor: 5");
		Phone.waitForMenu();
		Phone.openFirstTrack();
		Phone.command("Start");
		Phone.waitFor("the green light", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Phone.getInt(Phone.road(), "state") == 1;
			}
		});
		// Key 2 is the gas, as the Help page says.
		Phone.key(Canvas.KEY_NUM2);
		assertMoving();
		RaceController controller = (RaceController) Phone.controller();

		Phone.command("Pause");
		assertTrue(controller.isPaused());
		assertEquals("[Back, Resume]", Phone.labels());
		assertFrozen();
		// Frames measure the pause, so it can fall short of the wall clock by a frame or two.
		Thread.sleep(200);
		Phone.command("Resume");
		assertFalse(controller.isPaused());
		// The race stayed paused through 300 + 200 ms of sleep, and the check asks only for 300.
		assertTrue("paused time is left out", Phone.getInt(Phone.race(), "pauseTicks") >= 300);
		assertMoving();

		// Back from a paused race: the menu offers Continue (page 0), which goes back to it.
		Phone.command("Pause");
		// Taken while paused, so coming back through Continue must find the same distance.
		int distance = position();
		Phone.command("Back");
		Phone.waitForMenu();
		assertEquals(0, Phone.getInt(Phone.menu(), "index"));
		Phone.action(Canvas.LEFT);
		assertEquals("the menu wraps from Continue", 6, Phone.getInt(Phone.menu(), "index"));
		Phone.action(Canvas.RIGHT);
		Phone.command("Select");
		// The race comes back still paused, so it needs Resume before it moves.
		Phone.waitForRaceState(3);
		assertEquals("the same race", distance, position());
		Phone.command("Resume");
		assertMoving();

		// The phone pauses the MIDlet (a call comes in), then starts it again.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(controller.isPaused());
		assertFrozen();
		MIDletBridge.getMIDletAccess().startApp();
		// startApp keeps the existing controller rather than building a new one.
		assertSame("no second controller", controller, Phone.controller());
		Phone.command("Pause");
		Phone.command("Resume");
		assertMoving();
	}
}

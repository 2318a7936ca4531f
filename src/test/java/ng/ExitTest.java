/*
 * Changes two options, exits, and checks that the game loop thread ends, the controller is gone
 * and the launcher is current. A restart in the same emulator must then read the changed options
 * back from the record store.
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.game.SettingsStore;

public class ExitTest {

	@Test
	public void exitEndsTheMidletAndTheSettingsAreReadBackAtTheNextStart() throws Exception {
		Phone.start("Speed-factor: 5");
		Phone.waitForMenu();
		// Found before Exit, while RaceController.run is still on its stack, so that its end can
		// be awaited.
		final Thread loop = controllerThread();
		Phone.action(Canvas.RIGHT);
		Phone.command("Change");
		Phone.action(Canvas.DOWN);
		Phone.command("Change");
		assertFalse(SettingsStore.assistEnabled);
		assertEquals(2, SettingsStore.difficulty);

		Phone.command("Exit");
		Phone.waitFor("the game loop to end", new Callable<Boolean>() {
			public Boolean call() {
				return !loop.isAlive();
			}
		});
		assertNull(Phone.controller());
		assertFalse("the emulator's launcher is current", MIDletBridge.getCurrentMIDlet() instanceof Race);

		// Forget the settings in memory: the next start must read them from the record store.
		SettingsStore.assistEnabled = true;
		SettingsStore.difficulty = 1;
		Phone.restart();
		Phone.waitForMenu();
		assertFalse(SettingsStore.assistEnabled);
		assertEquals(2, SettingsStore.difficulty);
		// Sound was never changed, so it stays on.
		assertTrue(SettingsStore.soundEnabled);
	}

	/**
	 * Scans every live thread's stack for RaceController.run and fails when no thread has it.
	 */
	private static Thread controllerThread() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("app.game.RaceController") && e.getMethodName().equals("run")) {
					return t;
				}
			}
		}
		throw new AssertionError("no game loop thread");
	}
}

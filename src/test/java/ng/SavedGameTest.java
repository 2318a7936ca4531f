/*
 * Checks that a saved championship survives an exit and a restart. The saved track and time are
 * written, the game exits, memory is cleared and the game is restarted. The saved-game page must
 * show the saved track and time, and continuing must run that last track. The test then drives to
 * the finish and expects the championship to end.
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.game.Level;
import app.game.SettingsStore;

public class SavedGameTest {

	@Test
	public void savedGamePageContinuesFromTheSavedTrackAndTime() throws Exception {
		Phone.start("Speed-factor: 1");
		Phone.waitForMenu();
		// A championship saved before the last track, 2 min 3.45 s in, and five best times under 1 min.
		SettingsStore.setLastRace(2, 123450);
		for (int i = 0; i < 5; i++) {
			SettingsStore.recordTimes[i] = 50000 + i;
		}
		// Written to the record store before exit, so the restart can find it.
		SettingsStore.saveToStore();
		Phone.command("Exit");
		Phone.waitFor("the exit", new Callable<Boolean>() {
			public Boolean call() {
				return Phone.controller() == null;
			}
		});
		// Cleared in memory so only the store can bring back the saved race.
		SettingsStore.setLastRace(0, 0);
		Phone.restart();
		Phone.waitForMenu();

		// Two moves right from page 1 reach page 3.
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.RIGHT);
		assertEquals(3, Phone.getInt(Phone.menu(), "index"));
		String line = ((String[]) Phone.get(Phone.menu(), "savedGameLines"))[0];
		// 123450 ms shows as 02:03:45.
		assertTrue(line, line.startsWith("Canyon.") && line.endsWith("02:03:45"));
		Phone.command("Start");

		Phone.waitForRaceState(2);
		assertEquals(2, ((Level) Phone.get(Phone.race(), "board")).currentIndex());
		assertEquals(123450, Phone.getInt(Phone.race(), "score"));
		Phone.command("Start");
		Phone.driveToFinish();
		assertEquals("the championship ends after the last track", 6, Phone.raceState());
		// The last track adds more than 4000 to the saved total.
		assertTrue(Phone.getInt(Phone.race(), "score") > 123450 + 4000);
		assertEquals("a total that makes no best time has no name entry", "[Back]", Phone.labels());
	}
}

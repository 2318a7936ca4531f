/*
 * Plays a whole championship in the emulator at speed factor 1: each of the three tracks is raced
 * to the finish by Phone.driveToFinish, the run is saved after the first track and skipped after
 * the second, and the total from the last track is saved under a typed name. The checks read
 * SettingsStore, the record store and the menu's best-times lines.
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.game.Level;
import app.game.SettingsStore;
import app.text.TextUtil;

public class ChampionshipTest {

	private static Level board() throws Exception {
		return (Level) Phone.get(Phone.race(), "board");
	}

	private static int score() throws Exception {
		return Phone.getInt(Phone.race(), "score");
	}

	/**
	 * Waits for the start screen, checks that the race is on the expected track with five laps,
	 * then starts it and drives it; it returns once the race screen has left racing and set that
	 * state's commands.
	 */
	private static void raceTrack(int index) throws Exception {
		Phone.waitForRaceState(2);
		assertEquals(index, board().currentIndex());
		assertEquals(5, Phone.getInt(Phone.road(), "lapCount"));
		Phone.command("Start");
		Phone.driveToFinish();
	}

	@Test
	public void racesEveryTrackSavingBetweenThemAndEntersTheNameOnBestTimes() throws Exception {
		Phone.start("Speed-factor: 1");
		Phone.waitForMenu();
		// Select, Down, Select takes the entry one below Single race under New game.
		Phone.command("Select");
		Phone.action(Canvas.DOWN);
		Phone.command("Select");

		raceTrack(0);
		assertEquals("track complete", 5, Phone.raceState());
		assertEquals("[Save, Skip]", Phone.labels());
		int afterFirst = score();
		Phone.command("Save");
		assertEquals("the next track is saved", 1, SettingsStore.lastTrackId);
		assertEquals(afterFirst, SettingsStore.lastTotalTime);
		// Clearing the in-memory total before loadFromStore shows that the value came back from
		// the record store.
		SettingsStore.lastTotalTime = 0;
		SettingsStore.loadFromStore();
		assertEquals("in the record store", afterFirst, SettingsStore.lastTotalTime);
		assertTrue("start screen says saved", ((Boolean) Phone.get(Phone.race(), "newRecord")).booleanValue());

		raceTrack(1);
		assertEquals(5, Phone.raceState());
		assertTrue("times add up", score() > afterFirst);
		Phone.command("Skip");

		raceTrack(2);
		assertEquals("final result", 6, Phone.raceState());
		int total = score();
		assertEquals("[Save, Skip]", Phone.labels());
		Phone.command("Save");
		assertEquals("name entry", 7, Phone.raceState());
		assertEquals("[Back, OK]", Phone.labels());
		// These arrow presses pick the letters that the check below expects to read as czab.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.UP);
		Phone.action(Canvas.UP);
		Phone.action(Canvas.LEFT);
		Phone.action(Canvas.LEFT);
		Phone.action(Canvas.DOWN);
		Phone.command("OK");

		Phone.waitForMenu();
		assertEquals("best times page", 4, Phone.getInt(Phone.menu(), "index"));
		assertEquals("czab", SettingsStore.recordNames[0]);
		assertEquals(total, SettingsStore.recordTimes[0]);
		String line = ((String[]) Phone.get(Phone.menu(), "bestTimeLines"))[0];
		assertTrue(line, line.startsWith("czab.") && line.endsWith(TextUtil.formatTime(total)));
	}
}

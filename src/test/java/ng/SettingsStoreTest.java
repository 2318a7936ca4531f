/*
 * Checks the best-times table and the record-store round trip of settings, both on static fields
 * of SettingsStore. The game is started once so the store exists with its defaults. The helper
 * times() fills all five slots at once, naming empty slots "aaa" and the others after their time.
 * Because the state is static, each test sets every field it checks before checking it.
 */
package ng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.SettingsStore;

public class SettingsStoreTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Phone.start("Speed-factor: 5");
		Phone.waitForMenu();
	}

	private static void times(int... times) {
		for (int i = 0; i < 5; i++) {
			SettingsStore.recordTimes[i] = times[i];
			// A zero time marks an empty slot and gets the default name "aaa".
			SettingsStore.recordNames[i] = times[i] == 0 ? "aaa" : "n" + times[i];
		}
	}

	@Test
	public void bestTimesKeepTheFiveLowestInOrder() {
		times(0, 0, 0, 0, 0);
		// In an empty table the first time takes slot 0 and becomes the player's name.
		assertTrue(SettingsStore.addRecord("abcd", 5000));
		assertArrayEquals(new int[] {5000, 0, 0, 0, 0}, SettingsStore.recordTimes);
		assertEquals("abcd", SettingsStore.playerName);

		times(10, 20, 30, 0, 0);
		// 25 goes between 20 and 30, and 30 moves down one.
		SettingsStore.addRecord("mid", 25);
		assertArrayEquals(new int[] {10, 20, 25, 30, 0}, SettingsStore.recordTimes);
		assertEquals("mid", SettingsStore.recordNames[2]);
		// Adding 5 at the top pushes 30, with its name n30, into the last slot.
		SettingsStore.addRecord("top", 5);
		assertArrayEquals(new int[] {5, 10, 20, 25, 30}, SettingsStore.recordTimes);
		assertEquals("n30", SettingsStore.recordNames[4]);
		SettingsStore.addRecord("last", 40);
		assertArrayEquals("after the last is no place", new int[] {5, 10, 20, 25, 30}, SettingsStore.recordTimes);

		times(10, 20, 30, 40, 50);
		// A time equal to the fifth still qualifies; one slower does not.
		assertTrue(SettingsStore.isTimeQualified(50));
		assertFalse(SettingsStore.isTimeQualified(51));
		assertFalse("no time is no record", SettingsStore.isTimeQualified(0));
		// A tie with 20 is inserted beside it and the slowest time, 50, drops out.
		SettingsStore.addRecord("ties", 20);
		assertArrayEquals(new int[] {10, 20, 20, 30, 40}, SettingsStore.recordTimes);
	}

	@Test
	public void settingsSurviveTheRecordStoreAndStartWithDefaults() {
		// The game's first start wrote the defaults.
		SettingsStore.loadFromStore();
		assertTrue(SettingsStore.assistEnabled && SettingsStore.soundEnabled && SettingsStore.musicEnabled);
		assertEquals(1, SettingsStore.difficulty);
		assertEquals("", SettingsStore.playerName);
		assertEquals("aaa", SettingsStore.recordNames[4]);
		assertFalse(SettingsStore.hasLastRace());

		SettingsStore.assistEnabled = false;
		SettingsStore.soundEnabled = false;
		SettingsStore.difficulty = 2;
		SettingsStore.playerName = "zed";
		times(1, 2, 3, 4, 5);
		// Marks a race at track 1 with total 777 as saved, so hasLastRace must turn true after the
		// reload.
		SettingsStore.setLastRace(1, 777);
		SettingsStore.saveToStore();

		SettingsStore.assistEnabled = true;
		SettingsStore.soundEnabled = true;
		SettingsStore.difficulty = 0;
		SettingsStore.playerName = "";
		times(0, 0, 0, 0, 0);
		SettingsStore.setLastRace(0, 0);
		// Every field was overwritten first, so each value checked below must come from the store.
		SettingsStore.loadFromStore();
		assertFalse(SettingsStore.assistEnabled);
		assertFalse(SettingsStore.soundEnabled);
		assertTrue(SettingsStore.musicEnabled);
		assertEquals(2, SettingsStore.difficulty);
		assertEquals("zed", SettingsStore.playerName);
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, SettingsStore.recordTimes);
		assertEquals("n5", SettingsStore.recordNames[4]);
		assertTrue(SettingsStore.hasLastRace());
		assertEquals(1, SettingsStore.lastTrackId);
		assertEquals(777, SettingsStore.lastTotalTime);
	}
}

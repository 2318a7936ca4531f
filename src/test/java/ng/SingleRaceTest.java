/*
 * Drives one whole single race through the menus, keys and race screen. It picks the second track,
 * starts the race with a key, and waits for the countdown and the green light. It then
 * accelerates, steers, brakes and drives to the finish. It checks the result screen's text layout
 * and that Start restarts the race and Back returns to the menu. The helpers read road fields by
 * name and poll them until a condition holds.
 */
package ng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.game.Fonts;
import app.game.Level;

public class SingleRaceTest {

	private static int road(String field) throws Exception {
		return Phone.getInt(Phone.road(), field);
	}

	private static void waitForRoad(String what, final String field, final int value, final boolean above)
			throws Exception {
		Phone.waitFor(what, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// above picks strictly greater than value, otherwise strictly less.
				return above ? road(field) > value : road(field) < value;
			}
		});
	}

	/** The lowest row of the race screen's picture that is not background, over a few frames. */
	private static int lowestDrawnRow() throws Exception {
		Image picture = (Image) Phone.get(Phone.race(), "bufferImage");
		int[] row = new int[picture.getWidth()];
		int lowest = -1;
		// Every frame clears the picture before it draws the text, so one read may see less text.
		for (int read = 0; read < 5; read++) {
			// Scans from the bottom up only to the lowest row found so far, so later reads can
			// only move it down.
			for (int y = picture.getHeight() - 1; y > lowest; y--) {
				picture.getRGB(row, 0, row.length, 0, y, row.length, 1);
				for (int x = 0; x < row.length && lowest < y; x++) {
					// 0x396A is taken as the background colour; any other pixel counts as drawn.
					if ((row[x] & 0xFFFFFF) != 0x396A) {
						lowest = y;
					}
				}
			}
			Thread.sleep(20);
		}
		return lowest;
	}

	@Test
	public void racesTwoLapsOnTheChosenTrackThenStartsAgainAndGoesBack() throws Exception {
		Phone.start("Speed-factor: 1");
		Phone.waitForMenu();
		Phone.command("Select");
		assertEquals("game mode submenu", 2, Phone.getInt(Phone.menu(), "mode"));
		assertEquals("[Back, Select]", Phone.labels());
		Phone.command("Select");
		// Three rows, with the track name Valley at row 1.
		Vector rows = (Vector) Phone.get(Phone.menu(), "rows");
		assertArrayEquals(new String[] {"Valley"}, (String[]) rows.elementAt(1));
		assertEquals(3, rows.size());
		// Moves to the second track, which the race loads as index 1.
		Phone.action(Canvas.DOWN);
		Phone.command("Select");

		Phone.waitForRaceState(2);
		Level board = (Level) Phone.get(Phone.race(), "board");
		assertEquals(1, board.currentIndex());
		assertEquals(2, road("lapCount"));
		assertEquals("[Back, Start]", Phone.labels());
		Phone.key(Canvas.KEY_NUM5);
		assertEquals("any key starts", 3, Phone.raceState());
		assertEquals("[Back, Pause]", Phone.labels());

		// Waits until stage passes 3, during the countdown, and checks that speed is still 0.
		waitForRoad("the countdown", "stage", 3, true);
		assertEquals("no driving before the green light", 0, road("speed"));
		waitForRoad("the green light", "state", 0, true);

		// Keys 2, 4 and 8 are held and released in turn for gas, left and brake.
		Phone.display().keyPressed(Canvas.KEY_NUM2);
		waitForRoad("speed", "speed", 20, true);
		Phone.display().keyReleased(Canvas.KEY_NUM2);
		Phone.display().keyPressed(Canvas.KEY_NUM4);
		waitForRoad("steering left", "steer", -5, false);
		Phone.display().keyReleased(Canvas.KEY_NUM4);
		waitForRoad("steering back", "steer", -1, true);
		Phone.display().keyPressed(Canvas.KEY_NUM8);
		waitForRoad("braking", "speed", 5, false);
		Phone.display().keyReleased(Canvas.KEY_NUM8);

		Phone.driveToFinish();
		assertEquals("single race result", 4, Phone.raceState());
		// Two laps mean the position is past twice the track length.
		assertTrue(road("position") > 2 * road("trackLength"));
		int time = Phone.getInt(Phone.race(), "score");
		assertTrue("race time " + time, time > 4000);
		// rivalsAhead counts the rivals in front, so the place is that count plus one.
		int place = road("rivalsAhead") + 1;
		assertTrue("place " + place, place >= 1 && place <= 2);
		assertEquals("[Back, Start]", Phone.labels());
		// Track name, place and time stand one under the other from y 4.
		int bottom = 4 + Fonts.main.getHeight() + 2 * Fonts.detail.getHeight();
		int lowest = lowestDrawnRow();
		// The last line's bottom pixel must fall inside the last detail-font line.
		assertTrue("the result's last line ends at " + lowest, lowest >= bottom - Fonts.detail.getHeight() && lowest < bottom);

		// Start on the result screen goes straight into a new race at position 0.
		Phone.command("Start");
		assertEquals(3, Phone.raceState());
		assertEquals("a new race", 0, road("position"));
		Phone.command("Back");
		Phone.waitForMenu();
		assertEquals(1, Phone.getInt(Phone.menu(), "index"));
	}
}

/*
 * Checks Level's track data and art loading, using a Level built on the running controller and the
 * RoadScene that startOnFirstTrack loaded. Each test sets the track index itself. The rival test
 * swaps the road's segData and puts it back in a finally block.
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.Level;
import app.game.RaceController;
import app.game.RoadScene;
import app.timing.PathScroller;

public class LevelTest {

	private static Level level;

	private static RoadScene road;

	@BeforeClass
	public static void startGame() throws Exception {
		Phone.startOnFirstTrack();
		level = new Level((RaceController) Phone.controller());
		road = (RoadScene) Phone.road();
	}

	@Test
	public void everyTrackKeepsTheRoadArithmeticInRange() {
		assertEquals(3, level.levelNames.length);
		for (int track = 0; track < 3; track++) {
			level.setIndex(track);
			int[] points = level.getTrackPoints();
			assertEquals(0, points[0]);
			int lap = points[points.length - 2];
			// The three tracks give laps of 8000, 10000 and 9000.
			assertTrue("lap " + lap, lap % 10 == 0 && lap >= 8000 && lap <= 10000);
			assertEquals("a lap joins the next", points[1], points[points.length - 1]);
			long bend = 0;
			for (int i = 0; i < points.length; i += 2) {
				assertTrue("curve " + points[i + 1], Math.abs(points[i + 1]) <= 45);
				if (i > 0) {
					assertTrue("lengths rise", points[i] > points[i - 2]);
					// Trapezoid sum of curve over length. Harbour's step from 500 to 700, with
					// curves 0 and 45, adds 45 * 200 / 2 = 4500, and the total over the lap must
					// come to zero.
					bend += (long) (points[i + 1] + points[i - 1]) * (points[i] - points[i - 2]) / 2;
				}
			}
			assertEquals("the bends cancel over a lap", 0, bend);

			byte[] objects = level.getSideObjects();
			assertEquals(256, objects.length);
			for (int i = 0; i < 20; i++) {
				assertEquals("nothing on screen at the start", 0, objects[i]);
			}
			assertEquals(String.valueOf(lap), level.distanceLabel());
		}
		assertEquals(50, level.getSteerTable().length);
	}

	@Test
	public void sharpBendsSlowARivalAtTopSpeedAndTheCarOutSteersEveryBend() throws Exception {
		int[] loaded = road.getTrack();
		try {
			for (int track = 0; track < 3; track++) {
				level.setIndex(track);
				int[] points = level.getTrackPoints();
				Phone.set(road, "segData", points);
				int sharp = 0;
				// Counts bends whose two neighbouring points both exceed 40, which is the flat
				// part of a ±45 bend; Harbour has four.
				for (int i = 3; i < points.length; i += 2) {
					if (Math.abs(points[i]) > 40 && Math.abs(points[i - 2]) > 40) {
						sharp++;
					}
				}
				assertTrue("sharp bends " + sharp, sharp >= 2);

				// Over a lap, the rival's speed falls 3 or more below the cap once in each sharp bend.
				PathScroller rival = new PathScroller(road);
				rival.reset();
				rival.velocity = PathScroller.speedCap;
				rival.setThreshold(5);
				int slowed = 0;
				boolean slow = false;
				for (int frame = 1; rival.distance < 4 * points[points.length - 2]; frame++) {
					rival.update(frame);
					// Counts a slow-down once, when speed falls 3 below the cap, and rearms only
					// when speed is back at the cap, so one long bend is not counted twice.
					if (!slow && rival.velocity <= PathScroller.speedCap - 3) {
						slow = true;
						slowed++;
					} else if (rival.velocity == PathScroller.speedCap) {
						slow = false;
					}
				}
				assertEquals("track " + track, sharp, slowed);

				// For each nonzero curve, one update at speed 49 with full steer toward the bend
				// must move the car that way. By driveToFinish's estimate, the steer gives 36 * 6
				// / 4 = 54 and a 45 curve drifts 45 * 49 / 70 = 31, so the car gains 23.
				for (int i = 1; i < points.length; i += 2) {
					int curve = points[i];
					if (curve != 0) {
						road.reset();
						road.position = 0;
						Phone.set(road, "state", 1);
						Phone.set(road, "speed", 49);
						Phone.set(road, "curve", curve);
						Phone.set(road, curve > 0 ? "steerRight" : "steerLeft", true);
						Phone.set(road, "steer", curve > 0 ? 6 : -6);
						road.update(0, 1);
						int moved = Phone.getInt(road, "lateralOffset");
						assertTrue("curve " + curve + " moved " + moved, curve > 0 ? moved > 0 : moved < 0);
					}
				}
			}
		} finally {
			Phone.set(road, "segData", loaded);
		}
	}

	@Test
	public void championshipMovesThroughTheTracksThenEnds() {
		level.setIndex(0);
		assertTrue(level.hasNextTrack());
		assertEquals(1, level.currentIndex());
		assertTrue(level.hasNextTrack());
		assertEquals(2, level.currentIndex());
		// When hasNextTrack returns false, the index stays at 2.
		assertFalse("after the last track", level.hasNextTrack());
		assertEquals(2, level.currentIndex());
	}

	@Test
	public void loadsTheTracksArtOneSlotAStepAndDropsIt() {
		level.setIndex(2);
		for (int step = 0; step < 10; step++) {
			level.loadSlot(step);
		}
		assertEquals("player car poses", 11, ((Image[]) level.fetch(2)).length);
		Image[] rivals = (Image[]) level.fetch(3);
		assertEquals("nearest rival last", 28, rivals[4].getWidth());
		assertEquals("kerbs", 9, ((Image[]) level.fetch(5)).length);
		// Slot 7 comes from createColorStripe(2), whose stripe row repeats one colour.
		assertEquals("sky", 124, ((Image) level.fetch(7)).getWidth());
		assertEquals("hills", 128, ((Image[]) level.fetch(8))[0].getWidth());
		// After release, every slot reads null through fetch.
		level.release();
		for (int slot = 0; slot < 10; slot++) {
			assertNull(level.fetch(slot));
		}
	}
}

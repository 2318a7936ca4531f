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

public class LevelTest {

	private static Level level;

	@BeforeClass
	public static void startGame() throws Exception {
		Phone.start("Speed-factor: 5");
		Phone.waitForMenu();
		level = new Level((RaceController) Phone.controller());
	}

	@Test
	public void everyTrackKeepsTheRoadArithmeticInRange() {
		assertEquals(3, level.levelNames.length);
		for (int track = 0; track < 3; track++) {
			level.setIndex(track);
			int[] points = level.getTrackPoints();
			assertEquals(0, points[0]);
			int lap = points[points.length - 2];
			assertTrue("lap " + lap, lap % 10 == 0 && lap >= 8000 && lap <= 10000);
			assertEquals("a lap joins the next", points[1], points[points.length - 1]);
			long bend = 0;
			for (int i = 0; i < points.length; i += 2) {
				assertTrue("curve " + points[i + 1], Math.abs(points[i + 1]) <= 30);
				if (i > 0) {
					assertTrue("lengths rise", points[i] > points[i - 2]);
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
	public void championshipMovesThroughTheTracksThenEnds() {
		level.setIndex(0);
		assertTrue(level.isLastLevel());
		assertEquals(1, level.currentIndex());
		assertTrue(level.isLastLevel());
		assertEquals(2, level.currentIndex());
		assertFalse("after the last track", level.isLastLevel());
		assertEquals(2, level.currentIndex());
	}

	@Test
	public void loadsTheTracksArtOneSlotAStepAndDropsIt() {
		level.setIndex(2);
		for (int step = 0; step < 10; step++) {
			level.generateRow(step);
		}
		assertEquals("player car poses", 11, ((Image[]) level.fetch(2)).length);
		Image[] rivals = (Image[]) level.fetch(3);
		assertEquals("nearest rival last", 28, rivals[4].getWidth());
		assertEquals("kerbs", 9, ((Image[]) level.fetch(5)).length);
		assertEquals("sky", 124, ((Image) level.fetch(7)).getWidth());
		assertEquals("hills", 128, ((Image[]) level.fetch(8))[0].getWidth());
		level.release();
		for (int slot = 0; slot < 10; slot++) {
			assertNull(level.fetch(slot));
		}
	}
}

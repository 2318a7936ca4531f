/*
 * Checks the road's driving rules on track 1 by writing the road's fields and calling update or
 * paint, then reading the results back. The fields are read and written by name through the Phone
 * helpers set and get. Before each test the road is reset, with position 0 and no curve. Side
 * objects and rival hits are checked in paint, so those tests draw into a small off-screen image.
 * Off-road speed, curve drift and the lap and finish sequence go through update.
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.RoadScene;
import app.timing.PathScroller;

/** The road's rules, on the loaded track 1 while the game waits on its start screen. */
public class RoadRulesTest {

	private static RoadScene road;

	private static Graphics screen;

	@BeforeClass
	public static void loadATrack() throws Exception {
		Phone.startOnFirstTrack();
		road = (RoadScene) Phone.road();
		// Off-screen target for paint, which is where the collisions under test are found.
		screen = Image.createImage(122, 121).getGraphics();
	}

	@Before
	public void freshRound() throws Exception {
		road.reset();
		// The race's first update would take the position from the distance reset zeroed.
		road.position = 0;
		set("curve", 0);
	}

	private static void set(String name, Object value) throws Exception {
		Phone.set(road, name, value);
	}

	private static int get(String name) throws Exception {
		return Phone.getInt(road, name);
	}

	/** Puts one side object on the nearest road row, the one the car can touch. */
	private static void nearestRow(int type) throws Exception {
		// A fresh all-zero table, so the nearest row holds the only object.
		byte[] types = new byte[256];
		types[19] = (byte) type;
		set("segTypes", types);
	}

	@Test
	public void offRoadSlowsTheCarAndCurvesPushItOut() throws Exception {
		set("state", 1);
		set("speed", 30);
		set("lateralOffset", 1500);
		// Off the road a frame costs 5 of speed: 30 becomes 25.
		road.update(0, 1);
		assertEquals(25, get("speed"));
		set("lateralOffset", -1500);
		set("speed", 5);
		road.update(0, 1);
		assertEquals("never below 5 off the road", 5, get("speed"));
		set("lateralOffset", 0);
		set("speed", 30);
		road.update(0, 1);
		assertEquals("on the road", 30, get("speed"));

		set("curve", 20);
		set("speed", 49);
		set("lateralOffset", 0);
		// With speed 49, a right curve of 20 moves the car from 0 to −14 in one update.
		road.update(0, 1);
		assertEquals("a right bend pushes to the left", -14, get("lateralOffset"));
	}

	@Test
	public void boostStripSpeedsUpAndLiftsTheCarUpTo49() throws Exception {
		nearestRow(5);
		set("speed", 20);
		// A boost adds 10 (20 to 30), and the next paint caps it at 49 (45 + 10 gives 49).
		road.paint(screen, 0);
		assertEquals(30, get("speed"));
		assertEquals("lifted by half the car's height", 10, get("liftTimer"));
		set("speed", 45);
		road.paint(screen, 0);
		assertEquals(49, get("speed"));
	}

	@Test
	public void hazardStopsTheCarOnceAndDropsTheGas() throws Exception {
		nearestRow(3);
		set("speed", 30);
		set("throttle", Boolean.TRUE);
		// The hazard sets speed to 5 and releases the gas.
		road.paint(screen, 0);
		assertEquals(5, get("speed"));
		assertFalse(((Boolean) Phone.get(road, "throttle")).booleanValue());
		set("speed", 20);
		// The hit registers once; a second paint on the same hazard leaves speed at 20.
		road.paint(screen, 0);
		assertEquals("still on the same hazard", 20, get("speed"));

		// Clearing onPickup and moving sideways to 600 shows the car is now clear of the hazard,
		// not just already counted.
		road.cameraX = 600;
		set("onPickup", Boolean.FALSE);
		road.paint(screen, 0);
		assertEquals("steered past it", 20, get("speed"));
	}

	@Test
	public void roadsideObjectHitsOnlyAtTheRoadsEdge() throws Exception {
		nearestRow(1);
		set("speed", 30);
		road.paint(screen, 0);
		assertEquals("in the middle of the road", 30, get("speed"));
		road.cameraX = 950;
		// At camera 0 the roadside object misses; at 950 it hits, speed drops to 5 and the car is
		// set back to 70.
		road.paint(screen, 0);
		assertEquals(5, get("speed"));
		assertEquals("pushed back onto the road", 70, get("lateralOffset"));
	}

	@Test
	public void rivalsHitHeadOnOrSwipeFromTheSide() throws Exception {
		set("segTypes", new byte[256]);
		PathScroller rival = ((PathScroller[]) Phone.get(road, "obstacles"))[0];
		rival.step = road.position + 5;
		rival.offset = 0;
		set("speed", 30);
		// Five rows ahead and centred is a head-on hit: 30 becomes 25.
		road.paint(screen, 0);
		assertEquals(25, get("speed"));

		rival.offset = 150;
		// At offset 150 it is a side swipe: 2 off the speed, the car pushed to −70, the rival
		// pushed 70 the other way to 220.
		road.paint(screen, 0);
		assertEquals(23, get("speed"));
		assertEquals(-70, get("lateralOffset"));
		assertEquals(220, rival.offset);

		rival.offset = 500;
		road.paint(screen, 0);
		assertEquals("far enough aside", 23, get("speed"));
		// At maxStep ahead the rival is beyond reach even though it sits in line with the car.
		rival.step = road.position + PathScroller.maxStep;
		rival.offset = -70;
		road.paint(screen, 0);
		assertEquals("too far ahead to touch", 23, get("speed"));
	}

	@Test
	public void lapsCountAtTheEndOfTheTrackAndTheRaceEndsAfterTheLast() throws Exception {
		int[] points = road.getTrack();
		set("state", 1);
		set("segIndex", points.length - 4);
		set("segProgress", (points[points.length - 2] - points[points.length - 4]) << 2);
		road.paint(screen, 0);
		assertEquals(0, get("segIndex"));
		assertEquals(2, get("lap"));
		assertTrue("lap banner", ((Boolean) Phone.get(road, "lapBanner")).booleanValue());

		// The distance is kept at 40 times the position so the two fields agree.
		int line = road.trackLength * road.lapCount;
		road.position = line;
		road.distance = line * 40;
		set("speed", 1);
		road.update(100, 1);
		// Reaching the line exactly is not enough; one past it wins.
		assertEquals("not past the line yet", 1, get("state"));
		road.position = line + 1;
		road.distance = (line + 1) * 40;
		road.update(100, 1);
		assertEquals("won", 2, get("state"));
		road.update(200, 1);
		road.update(300, 1);
		assertEquals("stopped, showing the finish", 3, get("state"));
		// The finish stays up through 2300 and ends at 2301, when the race shows its result
		// screen.
		road.update(2300, 1);
		assertEquals(3, get("state"));
		road.update(2301, 1);
		assertTrue(road.isFinished());
		assertEquals("the result screen", 4, Phone.raceState());
	}
}

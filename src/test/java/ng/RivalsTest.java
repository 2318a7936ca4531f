/*
 * Checks how one rival, a PathScroller, behaves on the first track: how it sways, how it gains
 * speed by frame and difficulty, and how it brakes in bends. The road is loaded once and shared.
 * Before each test the road goes back to position 0, difficulty to 1, and a new rival sits five
 * rows ahead. One test swaps the track's segment data and puts it back in a finally block so later
 * tests see the real track.
 */
package ng;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.RoadScene;
import app.game.SettingsStore;
import app.timing.PathScroller;

/** How the rivals speed up, brake in sharp bends and sway across the road. */
public class RivalsTest {

	private static RoadScene road;

	private PathScroller rival;

	@BeforeClass
	public static void loadATrack() throws Exception {
		Phone.startOnFirstTrack();
		road = (RoadScene) Phone.road();
	}

	@Before
	public void rivalFiveRowsAhead() throws Exception {
		road.position = 0;
		SettingsStore.difficulty = 1;
		rival = new PathScroller(road);
		// The test expects reset to make this step 5, so one step spans 4 × laneCount of distance.
		rival.distance = 5 * 4 * road.laneCount;
		rival.reset();
	}

	@Test
	public void swaysWithinTheToleranceTurningAtItsEdges() {
		assertEquals(5, rival.step);
		// Trace: tolerance − 20 plus drift 15 gives tolerance − 5. The next move would reach
		// tolerance + 10, so the offset stays and the drift flips to −15.
		rival.offset = PathScroller.tolerance - 20;
		rival.drift = 15;
		rival.update(1);
		assertEquals(PathScroller.tolerance - 5, rival.offset);
		rival.update(1);
		assertEquals("stays inside, turns", PathScroller.tolerance - 5, rival.offset);
		assertEquals(-15, rival.drift);
		rival.update(1);
		assertEquals(PathScroller.tolerance - 20, rival.offset);

		// The road at 10 has passed the rival at step 5, so it no longer sways.
		road.position = 10;
		rival.update(1);
		assertEquals("no sway once behind the player", PathScroller.tolerance - 20, rival.offset);
	}

	@Test
	public void speedsUpFastToTenThenByDifficultyUpToTheCap() {
		// A threshold at the cap: no bend of the track slows it.
		rival.setThreshold(0);
		// One more per frame from 0 gives 10 after ten frames.
		for (int frame = 1; frame <= 10; frame++) {
			rival.update(frame);
		}
		assertEquals(10, rival.velocity);
		// Skill 1 with no bias: one more every third frame.
		rival.update(11);
		// At skill 1 the gain lands on frames divisible by 3: 11 and 13 do nothing, 12 adds one.
		rival.update(13);
		assertEquals(10, rival.velocity);
		rival.update(12);
		assertEquals(11, rival.velocity);
		// Enough frames to climb from 11 to the cap, whatever the frame numbers.
		for (int frame = 0; frame < 3000; frame++) {
			rival.update(frame);
		}
		assertEquals(PathScroller.speedCap, rival.velocity);

		SettingsStore.difficulty = 2;
		rival.reset();
		rival.velocity = 20;
		// Difficulty 2 gains on even frames: 3 leaves 20, 4 gives 21.
		rival.update(3);
		assertEquals(20, rival.velocity);
		rival.update(4);
		assertEquals("hard: every second frame", 21, rival.velocity);
	}

	@Test
	public void brakesInBendsSharperThan40() throws Exception {
		int[] points = road.getTrack();
		try {
			// Every bend is 41, one sharper than the limit, so an even frame takes one off the
			// velocity.
			Phone.set(road, "segData", new int[] {0, 41, 10000, 41, 20000, 41});
			rival.velocity = PathScroller.speedCap;
			rival.setThreshold(5);
			rival.update(2);
			assertEquals(PathScroller.speedCap - 1, rival.velocity);
			rival.update(1);
			assertEquals("only on even frames", PathScroller.speedCap - 1, rival.velocity);

			// A bend of exactly 40 brings no braking, so the velocity stays one below the cap.
			Phone.set(road, "segData", new int[] {0, 40, 10000, 40, 20000, 40});
			rival.update(2);
			assertEquals(PathScroller.speedCap - 1, rival.velocity);
		} finally {
			// Puts the real track back into the shared road even if an assertion failed.
			Phone.set(road, "segData", points);
		}
	}
}

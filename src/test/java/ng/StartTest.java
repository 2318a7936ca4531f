/*
 * Checks the start-up sequence from the logo through loading to the main menu. It then opens the
 * first track and checks that, at speed factor 100, each frame adds at least about 90 ms to the
 * race clock.
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {

	@Test
	public void showsLogoThenLoadsThenOpensTheMenuAtOneFrameEverySpeedFactorMs() throws Exception {
		// Factor 100 slows each frame to 100 ms, so the logo and loading states are visible long
		// enough to poll.
		Phone.start("Speed-factor: 100");
		assertEquals("logo first", 0, Phone.state());
		Phone.waitFor("loading", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Phone.state() == 1 || Phone.state() == 2;
			}
		});
		Phone.waitForMenu();
		// Step 15 is one past the 14 loading steps.
		assertEquals("all 14 loading steps and the end", 15, Phone.getInt(Phone.controller(), "loadingStep"));
		assertEquals("main menu", 1, Phone.getInt(Phone.menu(), "mode"));
		assertEquals("page New game", 1, Phone.getInt(Phone.menu(), "index"));
		assertEquals("[Exit, Select]", Phone.labels());
		assertTrue(Phone.display().getCurrent() instanceof app.view.GameCanvas);

		// The race screen's clock adds each frame's length.
		Phone.openFirstTrack();
		int frame = Phone.getInt(Phone.race(), "frame");
		int tick = Phone.getInt(Phone.race(), "tick");
		Thread.sleep(1500);
		int frames = Phone.getInt(Phone.race(), "frame") - frame;
		int ms = Phone.getInt(Phone.race(), "tick") - tick;
		// 90 rather than 100 leaves slack for timing jitter.
		assertTrue(frames + " frames in " + ms + " ms", frames > 0 && ms / frames >= 90);
	}
}

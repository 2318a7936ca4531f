package ng;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import app.game.RoadScene;
import app.timing.PathScroller;

/**
 * Test helper: runs ng.Race in MicroEmulator, headless, in the test JVM, and works it the way the
 * phone does (keys, soft-key commands, pauseApp/startApp).
 */
final class Phone {

	private Phone() {
	}

	/** Starts the MIDlet with the given app properties ("Name: value" lines) and waits for it. */
	static void start(String... properties) throws Exception {
		File jad = File.createTempFile("race", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		for (String line : properties) {
			out.write(line + "\n");
		}
		out.close();
		final String[] args = {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
				jad.getPath(), "ng.Race"};
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(args);
			}
		});
		host.start();
		waitForController();
	}

	/** The launcher starts the MIDlet again, in the same emulator: the record store stays. */
	static void restart() throws Exception {
		// A phone starts a MIDlet in a fresh VM, where this static is still empty.
		Race.display = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitForController();
	}

	private static void waitForController() throws Exception {
		waitFor("the controller", new Callable<Boolean>() {
			public Boolean call() {
				return controller() != null;
			}
		});
	}

	static Object controller() {
		try {
			return field(Race.class, null, "engine");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Reads a field of o, private ones included. */
	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), o, name);
	}

	static int getInt(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = declared(o.getClass(), name);
		f.set(o, value);
	}

	/** Reads a field of class c, private ones included: o's, or a static one when o is null. */
	static Object field(Class c, Object o, String name) throws Exception {
		return declared(c, name).get(o);
	}

	private static Field declared(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The controller's state: 0 logo, 1 loading, 2 menu, 3 race, 4 exit. */
	static int state() throws Exception {
		Object c = controller();
		return c == null ? 4 : getInt(c, "state");
	}

	static Object menu() throws Exception {
		return get(controller(), "menuScreen");
	}

	static Object race() throws Exception {
		return get(controller(), "raceScreen");
	}

	/** The race screen's RoadScene. */
	static Object road() throws Exception {
		return get(race(), "session");
	}

	/** Presses and releases a key, by its key code. */
	static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		settle();
	}

	/** Presses and releases the key of a game action (Canvas.UP, LEFT, FIRE...). */
	static void action(int gameAction) throws Exception {
		key(((Canvas) display().getCurrent()).getKeyCode(gameAction));
	}

	/** The labels of the soft-key commands on the current screen, sorted. */
	static String labels() throws Exception {
		java.util.TreeSet<String> sorted = new java.util.TreeSet<String>();
		for (Object c : commands()) {
			sorted.add(((Command) c).getLabel());
		}
		return sorted.toString();
	}

	/** Picks the soft-key command with this label on the current screen. */
	static void command(String label) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			for (Object c : commands()) {
				if (((Command) c).getLabel().equals(label)) {
					display().commandAction((Command) c, display().getCurrent());
					settle();
					return;
				}
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no command " + label + " among " + labels());
	}

	/** Waits for the game loop to take the key or command given to it. */
	private static void settle() throws Exception {
		// The emulator hands keys and commands on from its event thread: wait for them to pass.
		final java.util.concurrent.CountDownLatch passed = new java.util.concurrent.CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				passed.countDown();
			}
		});
		passed.await(5, java.util.concurrent.TimeUnit.SECONDS);
		waitFor("the input to be handled", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Object c = controller();
				return c == null || (idle(get(c, "menuScreen")) && idle(get(c, "raceScreen")));
			}
		}, 5000);
	}

	private static boolean idle(Object screen) throws Exception {
		return screen == null || (getInt(screen, "pendingKey") == 0 && get(screen, "pendingCommand") == null);
	}

	private static Vector commands() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return new Vector((Vector) m.invoke(display().getCurrent()));
	}

	/** Starts the game and opens the first track's start screen, where its road is loaded. */
	static void startOnFirstTrack() throws Exception {
		start("Speed-factor: 5");
		waitForMenu();
		openFirstTrack();
	}

	/** From the main menu: New game, Single race, the first track; waits for its start screen. */
	static void openFirstTrack() throws Exception {
		command("Select");
		command("Select");
		command("Select");
		waitForRaceState(2);
	}

	/**
	 * Drives as a player does until the race screen leaves the race: the gas on, held 1 or 3 toward
	 * the middle of the road while the car is off centre or out of the way of a centre hazard or a
	 * rival just ahead, and the gas again after a hit drops it.
	 */
	static void driveToFinish() throws Exception {
		long end = System.currentTimeMillis() + 180000;
		int held = 0;
		while (raceState() == 3) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the race does not end");
			}
			RoadScene road = (RoadScene) road();
			// Where the car would be a few ticks on, the way it moves now.
			int speed = getInt(road, "speed");
			int sideways = ((int[]) get(road, "steerTable"))[speed % 50] * getInt(road, "steer") / 4
					- getInt(road, "curve") * speed / 70;
			int ahead = getInt(road, "lateralOffset") + 3 * sideways;
			int aim = aim(road, ahead);
			int key = ahead > aim + 100 ? Canvas.KEY_NUM1 : ahead < aim - 100 ? Canvas.KEY_NUM3 : Canvas.KEY_NUM2;
			if (key != held || !((Boolean) get(road, "throttle")).booleanValue()) {
				if (held != 0) {
					display().keyReleased(held);
				}
				display().keyPressed(key);
				held = key;
			}
			Thread.sleep(1);
		}
		if (held != 0) {
			display().keyReleased(held);
		}
		nextFrame();
	}

	/** Where the driver steers to: the middle, or past a centre hazard or a rival just ahead. */
	private static int aim(RoadScene road, int offset) throws Exception {
		byte[] objects = (byte[]) get(road, "segTypes");
		for (int row = 0; row < 20; row++) {
			if (objects[(row - road.position) & 0xff] == 3) {
				return offset < 0 ? -600 : 600;
			}
		}
		for (PathScroller rival : (PathScroller[]) get(road, "obstacles")) {
			int ahead = rival.step % road.trackLength - road.position % road.trackLength;
			if (ahead >= 0 && ahead < 40) {
				int side = offset >= rival.offset ? 450 : -450;
				return Math.abs(rival.offset + side) > 850 ? rival.offset - side : rival.offset + side;
			}
		}
		return 0;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, condition, 60000);
	}

	static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	static void waitForState(final int state) throws Exception {
		waitFor("controller state " + state, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return state() == state;
			}
		});
	}

	/** Waits for the main menu to be built and ready for keys. */
	static void waitForMenu() throws Exception {
		waitForState(2);
		waitFor("the menu", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.TRUE.equals(get(menu(), "ready"));
			}
		});
	}

	/** The race screen's state: 2 start screen, 3 racing, 4 result, 5 track done, 6 final, 7 name. */
	static int raceState() throws Exception {
		return getInt(race(), "state");
	}

	static void waitForRaceState(final int state) throws Exception {
		waitFor("race screen state " + state, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return raceState() == state;
			}
		}, 120000);
		nextFrame();
	}

	/** The frame that sets the race screen's state sets its commands after it: waits for the next. */
	private static void nextFrame() throws Exception {
		final int frameTick = getInt(race(), "tick");
		waitFor("the state's commands", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return getInt(race(), "tick") != frameTick;
			}
		});
	}
}

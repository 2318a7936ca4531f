/*
 * Runs the game as a state machine on one thread. run shows a splash image, then does one loading
 * step per frame, then sends updates, painting and input to the menu or the race screen according
 * to the current state until stop sets the exit state. The canvas calls back into paint, the key
 * methods and hideNotify, and commands arrive through commandAction; events that come during
 * splash or loading are dropped. The menu, race screen, audio and commands exist only after their
 * loading steps, so code that touches them assumes loading has finished. speedFactor sets the
 * target frame length in milliseconds.
 */
package app.game;

import core.DisplayHelper;

import app.view.GameCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import audio.AudioPlayer;

import ng.Race;

public class RaceController implements Runnable, CommandListener {
	private final Race midlet;

	private final ResourceLoader resources;

	public GameScreen raceScreen;

	private MenuView menuScreen;

	public GameCanvas canvas;

	public AudioPlayer audio;

	public boolean started;

	private boolean paused;

	/**
	 * Number of loading steps the progress bar counts to; it equals the last numbered case in
	 * advanceLoadStep.
	 */
	private final int loadingTotal;

	public int loadingStep;

	// 0 splash, 1 loading, 2 menu, 3 race, 4 exit
	private byte state;

	/**
	 * Monitor the loop waits on between frames; a notify on this object ends that wait early.
	 */
	public static final Object frameLock = new Object();

	private Image splashImage;

	private int frameTime;

	/**
	 * Target frame length in milliseconds; a smaller value gives more frames per second.
	 */
	private int speedFactor;

	public Command exitCommand,

	skipCommand,

	backCommand,

	selectCommand,

	changeCommand,

	startCommand,

	pauseCommand,

	resumeCommand,

	okCommand,

	saveCommand;

	public RaceController(Race midlet) {
		this.midlet = midlet;

		loadingTotal = 14;

		try {
			// A missing or non-numeric property makes parseInt throw, so the 50 ms default is
			// used.
			speedFactor = Integer.parseInt(midlet.getAppProperty("Speed-factor"));
		} catch (Exception e) {
			speedFactor = 50;
		}

		canvas = new GameCanvas(this);
		canvas.setCommandListener(this);

		resources = new ResourceLoader(midlet);

		// The canvas is shown before any loading so the splash and progress bar can be painted.
		DisplayHelper.show(Race.display, canvas);
	}

	public final void run() {
		// MAIN GAME LOOP
		long currentFrame, lastFrame = System.currentTimeMillis();

		// The started flag stops a second call to run from repeating the splash; state 0 makes
		// paint draw the splash image.
		if (!started) {
			started = true;
			state = 0;
			// Load splash screen first
			try {
				splashImage = resources.loadImage("dsp");
				canvas.repaint();
				canvas.serviceRepaints();
				// Holds the splash for two seconds; if the image is missing, loadImage throws and
				// the wait is skipped too.
				Thread.sleep(2000);
			} catch (Exception e) {
				// Just skip the splash, nothing to do
			}
			// The preview image replaces the splash and stays behind the progress bar through all
			// of state 1.
			splashImage = resources.loadPreviewImage();
			canvas.repaint();
			canvas.serviceRepaints();
			state = 1;
		}

		// Main loop limit
		while (state != 4) {
			//get current frame time
			currentFrame = System.currentTimeMillis();

			// Real elapsed time since the last iteration, including the previous wait, which the
			// race screen receives on each tick.
			frameTime = (int) (currentFrame - lastFrame);

			lastFrame = currentFrame;

			// While the canvas is hidden, nothing updates, so loading and racing stall but the
			// loop keeps its pacing.
			if (canvas.isShown()) {
				update();

				canvas.repaint();
				canvas.serviceRepaints();
			}

			// Sleep for speedFactor to avoid too much screen rebuilding							
			synchronized (frameLock) {
				try {
					// Waits out the rest of this iteration against the time its update and paint
					// took. With speedFactor 50 and 20 ms of work, the wait is 30 ms.
					int sleep = speedFactor - (int) (System.currentTimeMillis() - currentFrame);
					if (sleep > 0) {
						frameLock.wait(sleep);
					}
				} catch (Exception e) {
				}
			}
			// Be nice to other threads
			Thread.currentThread().yield();
		}

		midlet.quit();
	}

	/**
	 * Needs the string table from loading step 1; an id missing from the table gives a command
	 * with a null label.
	 */
	private void loadCommands() {
		// Create commands
		this.startCommand = new Command(resources.getString(31), Command.OK, 1);
		this.selectCommand = new Command(resources.getString(24), Command.OK, 1);
		this.pauseCommand = new Command(resources.getString(28), Command.OK, 1);
		this.saveCommand = new Command(resources.getString(26), Command.OK, 1);
		this.resumeCommand = new Command(resources.getString(27), Command.OK, 1);
		this.okCommand = new Command(resources.getString(29), Command.OK, 1);
		this.changeCommand = new Command(resources.getString(25), Command.OK, 1);
		this.skipCommand = new Command(resources.getString(30), Command.BACK, 2);
		this.exitCommand = new Command(resources.getString(23), Command.EXIT, 2);
		this.backCommand = new Command(resources.getString(22), Command.BACK, 2);
	}

	/**
	 * Does one piece of loading per call so the progress bar repaints between steps; the empty
	 * cases only use up a frame. Order matters: strings come before commands, and the race screen
	 * comes before the menu because showMainMenu stops the race screen. Returns true only when
	 * loadingStep reaches 15, after the decoder buffers are released.
	 */
	private boolean advanceLoadStep() {
		loadingStep++;
		switch (loadingStep) {
			case 1:
				resources.loadStrings();
			break;
			case 2:

			break;
			case 3:
				canvas.onShow();
			break;
			case 4:

			break;
			case 5:
				SettingsStore.loadFromStore();
			break;
			case 6:

			break;
			case 7:
				audio = new AudioPlayer();
			break;
			case 8:

			break;
			case 9:
				raceScreen = new GameScreen(this);
			break;
			case 10:

			break;
			case 11:
				menuScreen = new MenuView(this);
			break;
			case 12:

			break;
			case 13:
				loadCommands();
			break;
			case 14:

			break;
			default:
				resources.clearSprites();
			return true;
		}
		return false;
	}

	/**
	 * In splash and loading, the image is centred on a 128 by 127 white area; a 100-pixel-wide
	 * image is drawn at x 14.
	 */
	public final void paint(Graphics g) {
		switch (state) {
			case 0:
			case 1:
				//Draw preview image
				if (splashImage != null) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, 128, 127);
					g.drawImage(splashImage, (128 - splashImage.getWidth()) / 2, (127 - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
				// Draw progress bar
				if (state == 1) {
					// A 100-pixel bar at x 14 sits centred on the 128-pixel width.
					drawProgressBar(14, 120, 100, loadingStep, loadingTotal, g);
				}
			break;
			case 2:
				menuScreen.paint(g);
			break;
			case 3:
				raceScreen.paint(g);
			break;
		}
	}

	/**
	 * The filled width grows with current / total; step 7 of 14 on a width of 100 fills 50 pixels.
	 */
	public final void drawProgressBar(int x, int y, int width, int current, int total, Graphics g) {
		// Draw progress bar
		g.setClip(x, y, width, 5);
		g.clipRect(x, y, width, 5);
		g.setColor(0xACF4FF);

		g.drawRect(x, y, width, 5);

		// Draw progress
		if (current > 0) {
			// The multiply comes before the divide so the integer result is not truncated to zero
			// early.
			g.fillRect(x, y, (current * width / total), 5);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (state == 2) {
			menuScreen.setPendingCommand(command);
		} else
		 if (state == 3) {
			raceScreen.setPending(command);
		}
	}

	/**
	 * A menu key is stored as pending for the menu's own update, while a race key goes straight to
	 * the race screen.
	 */
	public final void keyPressed(int keyCode) {
		if (state == 2) {
			menuScreen.setPendingKey(keyCode);
		} else
		 if (state == 3) {			
			raceScreen.keyPressed(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if (state == 3) {
			raceScreen.keyReleased(keyCode);
		}
	}

	public final void hideNotify() {
		if (state == 3) {
			raceScreen.hideNotify();
		}
	}

	/**
	 * State 1 advances one loading step per frame, and after the last step it moves to the menu
	 * and gives the canvas focus.
	 */
	private final void update() {
		switch (state) {
			case 1:
				if (advanceLoadStep()) {
					showMenuFromIntro();
					// The preview image is no longer painted in state 2, so its reference is
					// dropped.
					splashImage = null;
					canvas.onFocus(true);
				}
			break;
			case 2:
				menuScreen.update();
			break;
			case 3:
				raceScreen.handleTick(frameTime);
			break;
		}
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	/**
	 * The loop is not woken, so it exits once its current wait and iteration end.
	 */
	public final void stop() {
		// Run the game loop next time so that it exits
		state = 4;
	}

	public final ResourceLoader getResources() {
		return resources;
	}

	/**
	 * The race screen is stopped whether or not a race ran, then state 2 sends painting and input
	 * to the menu.
	 */
	private void showMainMenu() {
		raceScreen.stop();
		menuScreen.showMainMenu();
		state = 2;
	}

	public final void showMenuFromIntro() {
		// The menu opens on page 0 after loading and on page 4 after a game.
		menuScreen.setPage(0);
		showMainMenu();
	}

	public final void showMenuFromGame() {
		menuScreen.setPage(4);
		showMainMenu();
	}

	/**
	 * Resumes a championship from the last track and total time kept in SettingsStore.
	 */
	public final void continueChampionship(int row) {
		// Setup the game and start the game loop
		raceScreen.setScore(SettingsStore.lastTotalTime);
		raceScreen.setPosition(SettingsStore.lastTrackId);
		raceScreen.setRaceMode(1);

		enterRaceState();
	}
	
	public final void startChampionship() {
		// Setup the game and start the game loop
		raceScreen.setScore(0);
		raceScreen.setPosition(0);
		raceScreen.setRaceMode(1);

		enterRaceState();
	}
	
	public final void startSingleRace(int trackId) {
		raceScreen.setScore(0);
		// Race mode 0 is a single race and mode 1 a championship, as set by the start methods
		// here.
		raceScreen.setRaceMode(0);
		raceScreen.setPosition(trackId);

		enterRaceState();
	}

	public final void showRaceScreen() {
		enterRaceState();
	}

	/**
	 * The race buffer is created before state changes to 3, so the next paint of the race screen
	 * finds it.
	 */
	private final void enterRaceState() {
		menuScreen.reset();
		raceScreen.createBuffer();
		state = 3;
		audio.stop();
	}

	public final void saveSettings() {
		SettingsStore.saveToStore();
	}
}

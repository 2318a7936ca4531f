package app.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.feedback.SoundManager;
import app.ui.CommandCanvas;
import ng.Race;

/**
 * Runs the whole game on one thread: a splash, then loading, then the menu and race screens. Key
 * and command events are routed by the current state.
 */
public class RaceGame implements Runnable, CommandListener
{
	private static final byte STATE_SPLASH = 0;
	private static final byte STATE_LOADING = 1;
	private static final byte STATE_MENU = 2;
	private static final byte STATE_RACE = 3;
	private static final byte STATE_QUIT = 4;
	private static final int SPLASH_WAIT_MS = 2000;
	
	private static final int COL_WHITE = 0xFFFFFF;	
	private static final int COL_PROGRESS = 0xACF4FF;
	
	/**
	 * The frame loop waits on this monitor between frames, so a notify on it ends the wait early.
	 */
	public final static Object lock = new Object();
	
	private final Race race;
	private final ResourceLoader resources;
	private final int stepCount;
	
	public SoundManager soundManager;
	public CommandCanvas canvas; 
	public InitialsScreen raceScreen;
	private MenuScreen menuScreen;
	
	public int loadStep;
	private boolean paused;
	private byte state;
	public boolean splashShown;
	
	private Image splashImage;
	
	private int frameTime;
	private int frameDelay;

	public Command exitCommand;
	public Command cancelCommand;
	public Command closeCommand;
	public Command selectCommand;
	public Command changeCommand;
	public Command startCommand;
	public Command pauseCommand;
	public Command resumeCommand;
	public Command backCommand;
	public Command saveCommand;

	public RaceGame(Race race)
	{
		this.race = race;
		// Matches the last case in advanceLoading, so the bar is full when step 14 is done.
		stepCount = 14;

		try
		{
			// Target frame length in ms. A missing or non-numeric property falls back to 50.
			frameDelay = Integer.parseInt(race.getAppProperty("Speed-factor"));
		}
		catch (Exception e)
		{
			frameDelay = 50;
		}

		canvas = new CommandCanvas(this);
		canvas.setCommandListener(this);
		resources = new ResourceLoader(race);
		Race.display.setCurrent(canvas);
	}

	/**
	 * Thread run method. Keeps track of frame time and passes the time to the
	 * active screen's update method.
	 */
	public final void run()
	{
		long frameStart = System.currentTimeMillis();
		long lastFrame = frameStart;

		// The splash is shown only once per instance. A later call to run resumes the loop in
		// whatever state it holds.
		if (!splashShown)
		{
			splashShown = true;
			state = STATE_SPLASH;

			// A missing splash image or an interrupted sleep only skips the 2 s wait.
			try
			{
				splashImage = resources.loadImage("dsp");
				canvas.repaint();
				// Forces the splash to be painted before the thread sleeps.
				canvas.serviceRepaints();
				Thread.sleep(SPLASH_WAIT_MS);
			}
			catch (Exception e)
			{
			}

			splashImage = resources.loadProgressImage();
			canvas.repaint();
			canvas.serviceRepaints();
			state = STATE_LOADING;
		}

		while (state != STATE_QUIT)
		{
			frameStart = System.currentTimeMillis();
			// lastFrame was set before the splash, so the first frameTime includes the splash
			// wait.
			frameTime = (int) (frameStart - lastFrame);
			lastFrame = frameStart;

			// While the canvas is hidden nothing is updated or painted, but the loop keeps pacing.
			if (canvas.isShown())
			{
				updateFrame();
				canvas.repaint();
				canvas.serviceRepaints();
			}

			synchronized (lock)
			{
				try
				{
					// Waits out the rest of frameDelay against the time this frame's update and
					// paint took. For example, 50 - 20 = 30 ms. Zero or less skips the wait.
					int sleepTime = frameDelay - (int) (System.currentTimeMillis() - frameStart);

					if (sleepTime > 0)
					{
						// wait(0) would block until notified, hence the guard above.
						lock.wait(sleepTime);
					}
				}
				catch (Exception e)
				{
				}
			}

			Thread.yield();
		}

		// Reached only after quit() sets STATE_QUIT.
		race.quit();
	}

	/**
	 * Must run after loadStrings, or every label is null.
	 */
	private void createCommands()
	{
		changeCommand = new Command(resources.getString(31), Command.OK, 1);
		selectCommand = new Command(resources.getString(24), Command.OK, 1);
		startCommand = new Command(resources.getString(28), Command.OK, 1);
		pauseCommand = new Command(resources.getString(26), Command.OK, 1);
		resumeCommand = new Command(resources.getString(27), Command.OK, 1);
		saveCommand = new Command(resources.getString(29), Command.OK, 1);
		closeCommand = new Command(resources.getString(25), Command.OK, 1);
		cancelCommand = new Command(resources.getString(30), Command.BACK, 2);
		exitCommand = new Command(resources.getString(23), Command.EXIT, 2);
		backCommand = new Command(resources.getString(22), Command.BACK, 2);
	}

	/**
	 * Does one step per frame so the progress bar is redrawn between steps. Returns true once
	 * loadStep passes 14, after releasing the image loader's buffers.
	 */
	private boolean advanceLoading()
	{
		boolean loadingDone = false;

		switch (++loadStep)
		{
			case 1:
				resources.loadStrings();
				break;
			case 2:
			case 4:
			case 6:
			case 8:
			case 10:
			case 12:
			case 14:
				// Even steps only let a frame be drawn
				break;
			case 3:
				canvas.loadSoftKeyImages();
				break;
			case 5:
				RaceSettings.loadSettings();
				break;
			case 7:
				soundManager = new SoundManager();
				break;
			case 9:
				raceScreen = new InitialsScreen(this);
				break;
			case 11:
				menuScreen = new MenuScreen(this);
				break;
			case 13:
				createCommands();
				break;
			default:
				// Reached at step 15. Later calls return true again, but the state has left
				// LOADING by then.
				loadingDone = true;
				resources.unload();
		}

		return loadingDone;
	}

	/**
	 * Paints the current frame.
	 */
	public final void paint(Graphics g)
	{
		switch (state)
		{
			case STATE_SPLASH:
			case STATE_LOADING:

				if (splashImage != null)
				{
					g.setColor(COL_WHITE);
					// Assumes a 96x65 screen. An 80 px wide image is drawn at x = 8.
					g.fillRect(0, 0, 96, 65);
					g.drawImage(splashImage, (96 - splashImage.getWidth()) / 2, (65 - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}

				if (state == STATE_LOADING)
				{
					// The bar is 60 px wide. At step 7 of 14 the fill is 30 px.
					drawProgress(18, 59, 60, loadStep, stepCount, g);
				}

				break;
			case STATE_MENU:
				menuScreen.paint(g);
				break;
			case STATE_RACE:
				raceScreen.paintFrame(g);
				break;
		}
	}

	/**
	 * Draws the loading progress bar
	 * 
	 * @param x Left
	 * @param y Top
	 * @param w Width
	 * @param numerator Step count
	 * @param denominator Step total
	 * @param g Graphics
	 */
	public final void drawProgress(int x, int y, int w, int numerator, int denominator, Graphics g)
	{
		// drawRect covers w+1 by 6 pixels, so this clip trims its right and bottom edges. The clip
		// stays set after the method returns.
		g.setClip(x, y, w, 5);
		g.clipRect(x, y, w, 5);
		g.setColor(COL_PROGRESS);
		g.drawRect(x, y, w, 5);

		if (numerator > 0)
		{
			// Multiplying before dividing keeps integer precision. A denominator of 0 would throw.
			g.fillRect(x, y, numerator * w / denominator, 5);
		}
	}

	/**
	 * Command listener that receives user commands.
	 */
	public final void commandAction(Command command, Displayable display)
	{
		// Commands arriving in any other state are dropped.
		if (state == STATE_MENU)
		{
			menuScreen.setCommand(command);
		}
		else if (state == STATE_RACE)
		{
			raceScreen.setCommand(command);
		}
	}

	/**
	 * Key event listener that receives key events.
	 */
	public final void keyPressed(int keyCode)
	{
		if (state == STATE_MENU)
		{
			menuScreen.postKeyCode(keyCode);
		}
		else if (state == STATE_RACE)
		{
			raceScreen.keyPressed(keyCode);
		}
	}

	/**
	 * Key event listener that receives key events.
	 */
	public final void keyReleased(int keyCode)
	{
		if (state == STATE_RACE)
		{
			raceScreen.keyReleased(keyCode);
		}
	}

	/**
	 * Forwards to the race screen while a race is active.
	 */
	public final void onHide()
	{
		if (state == STATE_RACE)
		{
			raceScreen.onHide();
		}
	}

	/**
	 * Updates the active screen.
	 */
	private final void updateFrame()
	{
		switch (state)
		{
			case STATE_LOADING: // Still loading the game data
				// When loading ends the game goes to the menu, and the splash image reference is
				// released.
				if (advanceLoading())
				{
					showMainMenu();
					splashImage = null;
					canvas.setShowHud(true);
				}

				break;
			case STATE_MENU: // User is in the menu screen
				menuScreen.update();
				break;
			case STATE_RACE: // User is in the game screen
				raceScreen.update(frameTime);
				break;
		}
	}

	/**
	 * Is the game paused?
	 */
	public final boolean isPaused()
	{
		return paused;
	}

	/**
	 * Pause the game.
	 */
	public final void pause()
	{
		paused = true;
	}

	/**
	 * Resume the game.
	 */
	public final void resume()
	{
		paused = false;
	}

	/**
	 * Quit the game.
	 */
	public final void quit()
	{
		state = STATE_QUIT;
	}

	/**
	 * Get the resource loader.
	 */
	public final ResourceLoader getResources()
	{
		return resources;
	}

	/**
	 * Go to the menu screen
	 */
	private void enterMenu()
	{
		// Music plays only while the menu is active. enterRace stops it.
		raceScreen.stop();
		menuScreen.initialize();
		state = STATE_MENU;
		soundManager.startMusic();
	}

	/**
	 * Go to the main menu
	 */
	public final void showMainMenu()
	{
		menuScreen.setScreen(1, 0);
		enterMenu();
	}

	/**
	 * Go to the high scores page
	 */
	public final void showHighScores()
	{
		menuScreen.setScreen(1, 4);
		enterMenu();
	}

	/**
	 * Continue the saved championship
	 */
	public final void continueSavedGame(int playerNumber)
	{
		raceScreen.setFinalTime(RaceSettings.laps);
		raceScreen.setLevel(RaceSettings.track);
		raceScreen.setGameMode(1);
		enterRace();
	}

	/**
	 * Start a championship
	 */
	public final void startChampionship()
	{
		raceScreen.setFinalTime(0);
		raceScreen.setLevel(0);
		raceScreen.setGameMode(1);
		enterRace();
	}

	/**
	 * Start a single race on the given track
	 */
	public final void startSingleRace(int level)
	{
		raceScreen.setFinalTime(0);
		raceScreen.setGameMode(0);
		raceScreen.setLevel(level);
		enterRace();
	}

	/**
	 * Begin a race
	 */
	public final void beginRace()
	{
		enterRace();
	}

	/**
	 * Go to the race screen
	 */
	private final void enterRace()
	{
		menuScreen.reset();
		raceScreen.start();
		state = STATE_RACE;
		soundManager.stopMusic();
	}

	/**
	 * Save the settings
	 */
	public final void saveSettings()
	{
		RaceSettings.saveSettings();
	}
}

/*
 * Runs the game's screens from one thread. The constructor reads the frame budget, creates the
 * canvas and makes it current. run shows two logos once and then loops at a fixed pace: it times
 * the cycle, updates and repaints while the canvas is shown, then waits on frameLock for the rest
 * of the budget. The state byte sends painting, updates, commands and keys to the intro, the
 * loading bar, SplashMenu or GameStatePanel. The menu, the race view and the commands are only
 * created by the loading steps, so they stay null until state 2 is reached.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.screen.GameCanvasAdapter;
import audio.MidiPlayer;
import ng.Race;

/**
 * Drives every screen from one thread through a state byte: 0 shows the first logo, 1 runs one
 * loading step per frame, 2 is the splash menu, 3 is the race, and 4 ends the loop.
 */
public class GameLoop implements Runnable, CommandListener {
   /**
    * Only pause and resume change this flag, and only isPaused reads it; the loop itself never
    * checks it.
    */
   private boolean paused;
   /**
    * Equals the last loading step, so the bar is full at step 14 and step 15 finishes loading.
    */
   private final int maxProgress;
   /**
    * Starts at 0 and is incremented before each loading step runs.
    */
   public int step;
   private byte state;
   /**
    * The loop waits on this shared lock between frames, so a notify on it ends the current wait
    * early.
    */
   public static final Object frameLock = new Object();
   private Image logo;
   public GameCanvasAdapter canvas;
   private final Race race;
   public MidiPlayer midiPlayer;
   public boolean started;
   private int frameTime;
   private int frameDelay;
   public Command cmdExit;
   public Command cmdSkip;
   public Command cmdBack;
   public Command cmdSelect;
   public Command cmdChange;
   public Command cmdStart;
   public Command cmdPause;
   public Command cmdResume;
   public Command cmdOk;
   public Command cmdSave;
   private final ResourceLoader resources;
   public GameStatePanel raceView;
   private SplashMenu splashMenu;

   public GameLoop(Race race) {
      this.race = race;
      this.maxProgress = 14;

      try {
         // The property is read in milliseconds. If it is missing (so parseInt gets null) or not
         // numeric, the catch falls back to 50.
         this.frameDelay = Integer.parseInt(race.getAppProperty("Speed-factor"));
      } catch (Exception e) {
         this.frameDelay = 50;
      }

      this.canvas = new GameCanvasAdapter(this);
      this.canvas.setCommandListener(this);
      this.resources = new ResourceLoader(race);
      Race.display.setCurrent(this.canvas);
   }

   public final void run() {
      long lastTime = System.currentTimeMillis();
      // Guards the intro so that a later call to run goes straight to the loop with the current
      // state.
      if (!this.started) {
         this.started = true;
         this.state = 0;

         try {
            // The first logo stays up for two seconds. If loading or the sleep throws, the rest of
            // the pause is skipped.
            this.logo = this.resources.loadImage("dsp");
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            Thread.sleep(2000L);
         } catch (Exception e) {
         }

         // The second logo stays up behind the progress bar during all of state 1.
         this.logo = this.resources.loadLogo();
         this.canvas.repaint();
         this.canvas.serviceRepaints();
         this.state = 1;
      }

      while(true) {
         if (this.state == 4) {
            this.race.quit();
            return;
         }

         long now = System.currentTimeMillis();
         // Measures the whole previous cycle, including its wait. It feeds raceView.update.
         this.frameTime = (int)(now - lastTime);
         lastTime = now;
         // While the canvas is hidden, loading, menu ticks and the race all stand still, but the
         // loop keeps its timing.
         if (this.canvas.isShown()) {
            this.updateScreen();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
         }

         // Wait out whatever is left of the frame budget.
         synchronized(frameLock) {
            try {
               // The budget is checked against this cycle's update and paint: with frameDelay 50,
               // 30 ms of work waits 20 ms, and 60 ms does not wait.
               int remaining = this.frameDelay - (int)(System.currentTimeMillis() - now);
               if (remaining > 0) {
                  frameLock.wait(remaining);
               }
            } catch (Exception e) {
            }
         }

         Thread.yield();
      }
   }

   private void createCommands() {
      // String indices 22 to 31 need loadStrings (step 1) to have run first. OK commands get
      // priority 1; back and exit get 2.
      this.cmdChange = new Command(this.resources.getString(31), Command.OK, 1);
      this.cmdSelect = new Command(this.resources.getString(24), Command.OK, 1);
      this.cmdStart = new Command(this.resources.getString(28), Command.OK, 1);
      this.cmdPause = new Command(this.resources.getString(26), Command.OK, 1);
      this.cmdResume = new Command(this.resources.getString(27), Command.OK, 1);
      this.cmdSave = new Command(this.resources.getString(29), Command.OK, 1);
      this.cmdOk = new Command(this.resources.getString(25), Command.OK, 1);
      this.cmdSkip = new Command(this.resources.getString(30), Command.BACK, 2);
      this.cmdExit = new Command(this.resources.getString(23), Command.EXIT, 2);
      this.cmdBack = new Command(this.resources.getString(22), Command.BACK, 2);
   }

   // Runs one loading step per call; returns true once loading is complete.
   private boolean advanceInit() {
      boolean done = false;
      switch(++this.step) {
      case 1:
         this.resources.loadStrings();
         break;
      case 2:
      case 4:
      case 6:
      case 8:
      case 10:
      case 12:
      case 14:
         break;
      case 3:
         this.canvas.onResume();
         break;
      case 5:
         GameData.load();
         break;
      case 7:
         this.midiPlayer = new MidiPlayer();
         break;
      case 9:
         // GameStatePanel and SplashMenu get this loop and are built before createCommands, so
         // their constructors run while the command fields are still null.
         this.raceView = new GameStatePanel(this);
         break;
      case 11:
         this.splashMenu = new SplashMenu(this);
         break;
      case 13:
         this.createCommands();
         break;
      default:
         done = true;
         this.resources.releaseDecoder();
      }

      return done;
   }

   public final void paint(Graphics g) {
      switch(this.state) {
      case 0:
      case 1:
         if (this.logo != null) {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 127);
            // The offsets centre the logo on a 128x127 area.
            g.drawImage(this.logo, (128 - this.logo.getWidth()) / 2, (127 - this.logo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         }

         if (this.state == 1) {
            // Example: at step 7 of 14, the fill is 7 * 100 / 14 = 50 pixels of the 100-pixel bar
            // at x 14.
            this.drawProgressBar(14, 120, 100, this.step, this.maxProgress, g);
         }
         break;
      case 2:
         this.splashMenu.paint(g);
         break;
      case 3:
         this.raceView.paintBorder(g);
      }

   }

   /**
    * The filled width is progress * width / max with integer division, so max must be non-zero
    * once progress is positive. The clip is left on the bar area when the method returns.
    */
   public final void drawProgressBar(int x, int y, int width, int progress, int max, Graphics g) {
      g.setClip(x, y, width, 5);
      g.clipRect(x, y, width, 5);
      g.setColor(11334911);
      g.drawRect(x, y, width, 5);
      if (progress > 0) {
         g.fillRect(x, y, progress * width / max, 5);
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      // Commands are ignored during the intro and loading. The menu queues them for its next tick,
      // while the race handles them at once.
      if (this.state == 2) {
         this.splashMenu.setPendingCommand(command);
      } else if (this.state == 3) {
         this.raceView.onCommand(command);
      }

   }

   /**
    * As with commands, the menu queues a key for its next tick and the race reacts at once.
    */
   public final void handleKey(int key) {
      if (this.state == 2) {
         this.splashMenu.setPendingKey(key);
      } else if (this.state == 3) {
         this.raceView.onKeyPressed(key);
      }

   }

   public final void handleKeyReleased(int key) {
      if (this.state == 3) {
         this.raceView.onKeyReleased(key);
      }

   }

   /**
    * Only a race in progress is paused when the canvas is hidden. The other screens have no round
    * to stop.
    */
   public final void onHide() {
      if (this.state == 3) {
         this.raceView.pauseRound();
      }

   }

   private final void updateScreen() {
      switch(this.state) {
      case 1:
         if (this.advanceInit()) {
            // openMenu moves to state 2 and needs the menu and race view from steps 9 and 11.
            // After that the logo is dropped, since only states 0 and 1 draw it.
            this.openMenu();
            this.logo = null;
            this.canvas.setFocused(true);
         }
         break;
      case 2:
         this.splashMenu.tick();
         break;
      case 3:
         this.raceView.update(this.frameTime);
      }

   }

   public final boolean isPaused() {
      return this.paused;
   }

   public final void pause() {
      this.paused = true;
   }

   public final void resume() {
      this.paused = false;
   }

   /**
    * The loop sees state 4 at the top of its next cycle, after the current wait, and then quits
    * the race.
    */
   public final void finish() {
      this.state = 4;
   }

   public final ResourceLoader getResources() {
      return this.resources;
   }

   private void showSplash() {
      // The race view is reset before the menu is shown, so a later start begins from a cleared
      // view.
      this.raceView.reset();
      this.splashMenu.init();
      this.state = 2;
   }

   public final void openMenu() {
      this.splashMenu.selectIndex(0);
      this.showSplash();
   }

   /**
    * Opens the same splash screen as openMenu, but with entry 4 selected instead of entry 0.
    */
   public final void openRecords() {
      this.splashMenu.selectIndex(4);
      this.showSplash();
   }

   public final void startLevel(int level) {
      // Resumes from the elapsed time and picker position stored in GameData, in mode 1.
      this.raceView.setElapsed(GameData.savedElapsed);
      this.raceView.scrollPicker(GameData.savedPicker);
      this.raceView.setMode(1);
      this.startRace();
   }

   public final void startChampionship() {
      // Starts mode 1 from zero elapsed time and the first picker position.
      this.raceView.setElapsed(0);
      this.raceView.scrollPicker(0);
      this.raceView.setMode(1);
      this.startRace();
   }

   public final void startSingleRace(int picker) {
      this.raceView.setElapsed(0);
      // Mode 0 starts at the chosen picker position with zero elapsed time.
      this.raceView.setMode(0);
      this.raceView.scrollPicker(picker);
      this.startRace();
   }

   /**
    * Leaves elapsed time, picker and mode as the race view already holds them.
    */
   public final void continueRace() {
      this.startRace();
   }

   private final void startRace() {
      // The menu is reset and the race view started before the state switch, so the next frame
      // already updates the race.
      this.splashMenu.reset();
      this.raceView.start();
      this.state = 3;
      // Menu music stops whenever a race begins or restarts.
      this.midiPlayer.stop();
   }

   public final void showCredits() {
      GameData.showCredits();
   }
}

/*
 * Acts as the MIDlet entry point: it fetches the Display once, starts one RaceController on its
 * own thread, pauses it on pauseApp and saves its settings on destroy.
 */
package ng;

import app.game.RaceController;

import core.DisplayHelper;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Race extends MIDlet {

    public void startGame() {
        try {
            if (display == null) {
                display = Display.getDisplay(this);
            }
            // The engine is static, so repeated startApp calls while it exists start no second
            // controller thread.
            if (engine == null) {
                engine = new RaceController(this);
                new Thread(engine).start();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Any startup failure shuts the MIDlet down.
            quit();
        }
    }

    public final void pauseApp() {
        if (engine != null) {
            engine.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.saveSettings();
        }
        DisplayHelper.close(4);
    }

    public final void quit() {
        destroyApp(true);
        DisplayHelper.close(4);
        // Clearing the engine lets a later startGame build a fresh controller.
        engine = null;
    }
    private static RaceController engine;
    
    public static Display display;

    public void startApp() {
        DisplayHelper.audio.stop();
        startGame();
    }

    public Race() {
        // Registers this MIDlet with DisplayHelper before any lifecycle method runs.
        DisplayHelper.midlet = this;
    }
}

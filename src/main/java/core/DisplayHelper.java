package core;

import audio.AudioPlayer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the running MIDlet and a player for its sounds, and hands screens to the display.
 */
public class DisplayHelper {
	public static MIDlet midlet;

	public static AudioPlayer audio = new AudioPlayer();

	public static void show(Display display, Displayable screen) {
		display.setCurrent(screen);
	}

	/**
	 * Ends the MIDlet. Race passes 4, the controller's exit state.
	 */
	public static void close(int code) {
		midlet.notifyDestroyed();
	}
}

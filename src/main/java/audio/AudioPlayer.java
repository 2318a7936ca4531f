/*
 * Plays looping MIDI music through one player shared by all instances, but only when the global
 * sound setting is on. playMusic passes sound code 4 and a loop count to playSound, which checks
 * the setting and then calls loadSound. loadSound either stops the existing player when it already
 * holds that code, or closes it and builds a new one from a resource. stop halts the shared player
 * without closing it, and the effect and collision hooks do nothing.
 */
package audio;

import app.game.SettingsStore;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioPlayer {
    /**
     * Static, so every instance shares one player; only loadSound assigns or closes it.
     */
    private static Player player;
    /**
     * Set only after creation, realize and prefetch all succeed.
     */
    private byte currentSound;

    public final boolean isSoundAvailable() {
        return true;
    }

    public final boolean isVibrationAvailable() {
        return false;
    }

    public final void playCountdownBeep(final boolean enabled) {}

    public final void playCrashSound() {}

    public final void playBoostSound() {}

    public final void playLapSound() {}

    public final void playMusic() {
        // Code 4 maps to the title resource in loadSound, and 10 goes to setLoopCount.
        this.playSound((byte)4, 10);
    }

    public final void stop() {
        if (AudioPlayer.player != null) {
            try {
                AudioPlayer.player.stop();
            }
            catch (Exception ex) {}
        }
    }

    private void playSound(final byte sound, final int loopCount) {
        if (this.isSoundAvailable() && SettingsStore.soundEnabled) {
            // Any exception from loading or starting is swallowed, so a failure leaves the game
            // silent.
            try {
                this.loadSound(sound);
                if (AudioPlayer.player != null) {
                    AudioPlayer.player.setLoopCount(loopCount);
                    AudioPlayer.player.start();
                }
            }
            catch (Exception ex) {}
        }
    }

    // Stops the player if it already holds this sound, otherwise replaces it with a new one for the MIDI resource.
    private void loadSound(final byte sound) throws Exception {
        if (AudioPlayer.player != null) {
            if (this.currentSound == sound) {
                AudioPlayer.player.stop();
                return;
            }
            try {
                AudioPlayer.player.close();
            }
            catch (Throwable t) {}
            // Cleared first, so a failed createPlayer leaves no closed player behind.
            AudioPlayer.player = null;
        }
        String name;
        // Only code 4 maps to a resource name.
        if (sound == 4) {
            name = "title";
        }
        else {
            name = null;
        }
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + name + ".mid");
        try {
            AudioPlayer.player = Manager.createPlayer(resourceAsStream, "audio/midi");
            AudioPlayer.player.realize();
            AudioPlayer.player.prefetch();
        } finally {
            // The stream is closed only after prefetch, once the player has read what it needs,
            // or when a step fails.
            resourceAsStream.close();
        }
        this.currentSound = sound;
    }

    public final void onCollision() {}
}

package audio;

import game.Settings;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {
    /**
     * One player is shared by every instance, so only one MIDI resource is loaded at a time.
     */
    private static Player player;
    private byte currentSound;

    public final boolean isAvailable() {
        return true;
    }

    public final boolean isBusy() {
        return false;
    }

    public final void setEnabled(final boolean enabled) {}

    public final void pause() {}

    public final void resume() {}

    public final void reset() {}

    public final void playTitle() {
        // A loop count of 10 plays the title ten times in all, not eleven.
        this.playSound((byte)4, 10);
    }

    public final void stop() {
        if (MidiPlayer.player != null) {
            try {
                MidiPlayer.player.stop();
            }
            catch (Exception ex) {}
        }
    }

    private void playSound(final byte n, final int loopCount) {
        if (this.isAvailable() && Settings.soundEnabled) {
            try {
                this.loadSound(n);
                if (MidiPlayer.player != null) {
                    MidiPlayer.player.setLoopCount(loopCount);
                    MidiPlayer.player.start();
                }
            }
            catch (Exception ex) {}
        }
    }

    // Stops the player if it already holds this sound, otherwise replaces it with a new one for the MIDI resource.
    private void loadSound(final byte b) throws Exception {
        if (MidiPlayer.player != null) {
            if (this.currentSound == b) {
                MidiPlayer.player.stop();
                return;
            }
            try {
                MidiPlayer.player.close();
            }
            catch (Throwable t) {}
            // Cleared before creating the new player, so a failed create leaves null rather than a
            // closed player.
            MidiPlayer.player = null;
        }
        final String s = null;
        String s2;
        if (b == 4) {
            s2 = "title";
        }
        else {
            s2 = s;
        }
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + s2 + ".mid");
        MidiPlayer.player = Manager.createPlayer(resourceAsStream, "audio/midi");
        MidiPlayer.player.realize();
        MidiPlayer.player.prefetch();
        // The stream is closed only after prefetch, once the player has read what it needs.
        resourceAsStream.close();
    }

    public final void release() {}
}

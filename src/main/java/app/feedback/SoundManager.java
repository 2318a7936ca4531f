/*
 * Plays short fixed tone sequences for click, crash, engine and win events, loops a title tune
 * read from a resource, and drives device vibration. Every play request goes through playSound,
 * which checks the global sound setting and stops a sound that is still playing before starting it
 * again. vibrate checks the vibration setting the same way. The tones are built from hex strings
 * by hexToBytes when the class loads. The tune is read once, in the constructor.
 */
package app.feedback;

import app.core.RaceSettings;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;

public class SoundManager
{
	private static final Sound clickSound = new Sound(
		hexToBytes("034a443a78014801a401b8019c01a401b8019c008001d001bc01b80194008000c804000d288610424e1000"),
		Sound.FORMAT_TONE);

	private static final Sound altClickSound = new Sound(
		hexToBytes("034a443a78014801a401b8019c01a401b8019c008001d001bc01b80194008000c404000d28861042899000"),
		Sound.FORMAT_TONE);

	private static final Sound crashSound = new Sound(
		hexToBytes("034a443a78014801a401b8019c01a401b8019c008001d001bc01b80194008000c404000f28a611624e30c30000"),
		Sound.FORMAT_TONE);

	private static final Sound engineSound = new Sound(
		hexToBytes("034a443a78014801a401b8019c01a401b8019c008001d001bc01b80194008000c404000f28961889c89989360000"),
		Sound.FORMAT_TONE);

	private static final Sound winSound = new Sound(
		hexToBytes("034a443a78014801a401b8019c01a401b8019c008001d001bc01b80194008000c404001328961861c61c61c628aa0000"),
		Sound.FORMAT_TONE);

	private Sound musicSound;

	public SoundManager()
	{
		InputStream is = null;

		try
		{
			is = getClass().getResourceAsStream("/title.ott");
			// Takes at most 123 bytes in a single read call. If anything here throws, musicSound
			// stays null and startMusic and stopMusic then do nothing.
			byte[] musicToneSequence = new byte[123];
			is.read(musicToneSequence, 0, musicToneSequence.length);
			musicSound = new Sound(musicToneSequence, Sound.FORMAT_TONE);
			is.close();
		}
		catch (Exception e)
		{
			try
			{
				is.close();
			}
			catch (Exception ignore)
			{
			}
		}

		is = null;
	}

	public final boolean isSoundEnabled()
	{
		return true;
	}

	public final boolean isVibraAvailable()
	{
		try
		{
			// Probes for vibration support by starting a zero-length vibration; any exception is
			// taken to mean vibration is unsupported.
			DeviceControl.startVibra(0, 0);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public final void playFeedback(boolean on)
	{
		// A true flag selects the alternate click tone, false the plain one.
		if (on)
			playSound(altClickSound, 1);
		else
			playSound(clickSound, 1);
	}

	public final void playCrash()
	{
		playSound(crashSound, 1);
	}

	public final void playEngine()
	{
		playSound(engineSound, 1);
	}

	public final void playWin()
	{
		playSound(winSound, 1);
	}

	// a loop count of 0 repeats the music endlessly
	public final void startMusic()
	{
		if (musicSound != null)
			playSound(musicSound, 0);
	}

	public final void stopMusic()
	{
		if (musicSound != null)
			musicSound.stop();
	}

	// plays sound if sound is enabled
	private void playSound(Sound sound, int loopCount)
	{
		if (isSoundEnabled() && RaceSettings.soundEnabled)
		{
			try
			{
				// Stopping a sound that is still playing lets a repeated event start it again from
				// the beginning.
				if (sound.getState() == Sound.SOUND_PLAYING)
					sound.stop();

				sound.play(loopCount);
			}
			catch (Exception ignore)
			{
				ignore.printStackTrace();
			}
		}
	}

	public final void vibrate()
	{
		// isVibraAvailable runs its probe on every call, so each vibrate first starts a
		// zero-length vibration and then the real one.
		if (isVibraAvailable() && RaceSettings.vibraEnabled)
		{
			try
			{
				DeviceControl.startVibra(20, 100);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Converts two hex digits per byte, high digit first; other characters are not rejected, and
	 * an odd length throws at the last pair. For "3a", uppercasing gives "3A": the low digit 'A'
	 * adds 10 and the high digit '3' adds 48, so the byte is 58.
	 */
	public static final byte[] hexToBytes(String hex)
	{
		hex = hex.toUpperCase();
		byte[] result = new byte[(hex.length() / 2)];

		int i = 0, byte_val;
		for (int i_str = 0; i_str < hex.length(); i_str += 2)
		{
			byte_val = 0;
			char c = hex.charAt(i_str + 1);
			byte_val += (c >= '0' && c <= '9') ? (c - '0') : (c - 'A' + 10);
			c = hex.charAt(i_str);
			byte_val += (c >= '0' && c <= '9') ? ((c - '0') * 16) : ((c - 'A' + 10) * 16);

			result[i++] = (byte) byte_val;
		}

		return result;
	}
}

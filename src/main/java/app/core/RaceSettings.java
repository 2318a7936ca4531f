/*
 * Keeps the game's options, player name, difficulty, a five-entry high-score table and the saved
 * track and lap count in static fields, and stores them as one record in the "racesettings" record
 * store. loadSettings must run before the fields are read: on first run it fills in defaults and
 * writes them, otherwise it decodes record 1. saveSettings and loadSettings share the byte layout
 * built by encodeSettings, so both must change together. Lower times rank higher, and a time of 0
 * marks an empty high-score slot.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class RaceSettings
{
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean flipControls;

	public static String playerName;
	public static int difficulty;
	public static boolean hardMode;
	/**
	 * Parallel arrays kept sorted fastest first, so index 0 holds the best time and index 4 the
	 * slowest kept.
	 */
	public static String[] highScoreNames = new String[5];
	public static int[] highScoreTimes = new int[5];
	public static int track;
	public static int laps;

	/* Save all settings to record store */
	public static final void saveSettings()
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("racesettings", true);
			byte[] settings = encodeSettings();
			store.setRecord(1, settings, 0, settings.length);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e1)
			{
			}
		}
	}

	/* Checks whether the current score qualifies for a high score */
	public static final boolean qualifiesForHighScore(int time)
	{
		// A time qualifies when the last slot is empty, or when it is positive and no slower than
		// the last entry.
		return highScoreTimes[4] == 0 || (time <= highScoreTimes[4] && time > 0);
	}

	/* Attempt to add the current score as a high score */
	public static final boolean addHighScore(String name, int time)
	{
		RaceSettings.playerName = name;

		if (qualifiesForHighScore(time))
		{
			// Walks up from the bottom, shifting each entry down one slot before testing it, so
			// the slowest entry drops off the table. For times {10,20,30,40,50} and 35: at slot 4
			// the entry above is 40, which is not faster; at slot 3, 40 moves to slot 4 and 30
			// above is faster, so 35 lands in slot 3. An equal time is placed above the older
			// entry.
			for (int hs = 4; hs >= 0; hs--)
			{
				if (hs != 4)
				{
					highScoreTimes[hs + 1] = highScoreTimes[hs];
					highScoreNames[hs + 1] = highScoreNames[hs];
				}
				// Place the score here if this is the top slot,
				// or this slot is empty or not faster than the score
				// while the slot above is set and faster
				if (hs == 0
					|| (highScoreTimes[hs] == 0 || highScoreTimes[hs] >= time)
					&& highScoreTimes[hs - 1] < time
					&& highScoreTimes[hs - 1] != 0)
				{
					highScoreTimes[hs] = time;
					highScoreNames[hs] = name;
					return true;
				}
			}
		}

		return false;
	}

	/* Sets the current lap count and track number */
	public static final void setTrackAndLaps(int track, int laps)
	{
		RaceSettings.track = track;
		RaceSettings.laps = laps;
	}

	/* Are laps enabled? */
	public static final boolean hasLaps()
	{
		return laps > 0;
	}

	/* Load all settings from the record store */
	public static final void loadSettings()
	{
		RecordStore store = null;
		DataInputStream inputStream = null;

		try
		{
			store = RecordStore.openRecordStore("racesettings", true);

			if (store.getNumRecords() == 0)
			{
				// With no record yet, the defaults are written as the store's first record, which
				// saveSettings later overwrites as record 1; track and laps keep their zero
				// defaults.
				flipControls = true;
				soundEnabled = true;
				vibrationEnabled = true;
				playerName = "";
				difficulty = 1;
				hardMode = true;
				for (int hs = 0; hs < 5; hs++)
				{
					highScoreTimes[hs] = 0;
					highScoreNames[hs] = "aaa";
				}

				byte[] settings = encodeSettings();
				store.addRecord(settings, 0, settings.length);
			}
			else
			{
				inputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				// Flags byte: bit 0 is flipped controls, bit 1 is sound and bit 2 is vibration,
				// the same bits encodeSettings sets.
				byte settings = inputStream.readByte();
				flipControls = (settings & 0x1) == 1;
				soundEnabled = (settings & 0x2) == 2;
				vibrationEnabled = (settings & 0x4) == 4;
				playerName = inputStream.readUTF();
				difficulty = inputStream.readInt();
				hardMode = inputStream.readByte() == 1;
				for (int hs = 0; hs < 5; hs++)
				{
					highScoreNames[hs] = inputStream.readUTF();
					highScoreTimes[hs] = inputStream.readInt();
				}

				// The reads follow the exact order of the writes in encodeSettings.
				track = inputStream.readInt();
				laps = inputStream.readInt();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (Exception e1)
			{
			}

			try
			{
				store.closeRecordStore();
			}
			catch (Exception e1)
			{
			}
		}
	}

	/* Write all settings to a byte array */
	private static final byte[] encodeSettings() throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream outputStream = null;

		try
		{
			byteArrayOutputStream = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(byteArrayOutputStream);
			byte settings = 0;
			if (flipControls)
			{
				settings = (byte) (settings | 0x1);
			}
			if (soundEnabled)
			{
				settings = (byte) (settings | 0x2);
			}
			if (vibrationEnabled)
			{
				settings = (byte) (settings | 0x4);
			}
			// Every field written here must be read back in the same order by loadSettings.
			outputStream.writeByte(settings);
			outputStream.writeUTF(playerName);
			outputStream.writeInt(difficulty);
			outputStream.writeByte(hardMode ? 1 : 0);
			for (int hs = 0; hs < 5; hs++)
			{
				outputStream.writeUTF(highScoreNames[hs]);
				outputStream.writeInt(highScoreTimes[hs]);
			}
			outputStream.writeInt(track);
			outputStream.writeInt(laps);
			return byteArrayOutputStream.toByteArray();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				outputStream.close();
			}
			catch (Exception e1)
			{
			}
		}
	}
}

/*
 * Keeps the player settings, a five-entry best-time table and the last race's track and total time
 * in static fields. It saves them all as one record in the "racesettings" record store.
 * loadFromStore reads record 1 in the same field order that serialize writes, so the two must
 * change together. Store errors are swallowed and leave the fields as they were.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class SettingsStore {
	// Main Settings	
	public static boolean soundEnabled,  vibrateEnabled,  musicEnabled;
	public static String playerName;
	public static int difficulty;
	public static boolean assistEnabled;

	// High Scores
	public static String[] recordNames = new String[5];
	/**
	 * A time of 0 marks an empty slot.
	 */
	public static int[] recordTimes = new int[5];

	// Last Race
	public static int lastTrackId,  lastTotalTime;

	public static final void saveToStore() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("racesettings", true);
			byte[] data = serialize();
			// Record 1 must already exist, as loadFromStore creates it on first run; if it does
			// not, setRecord throws and the save is silently lost.
			rs.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A time qualifies if the bottom slot is empty, or if it is positive and no worse than that
	 * slot: with 9000 at the bottom, 8500 qualifies and 9500 does not.
	 */
	public static final boolean isTimeQualified(int time) {
		return recordTimes[4] == 0 || (time <= recordTimes[4] && time > 0);
	}

	/**
	 * Works from the bottom up, moving each entry down one slot until the entry above is faster.
	 * With times 100, 200, 300, 400, 500, a new 250 lands in slot 2, giving 100, 200, 250, 300,
	 * 400. The name becomes playerName even when the time does not qualify.
	 */
	public static final boolean addRecord(String name, int time) {
		playerName = name;

		boolean added = false;

		if (isTimeQualified(time)) {
			added = true;

			for (int i = 4; i >= 0; i--) {
				// Move scores down one when not at bottom of score list
				if (i != 4) {
					recordTimes[i + 1] = recordTimes[i];
					recordNames[i + 1] = recordNames[i];
				}

				// Look for a higher score to be positioned below
				// (or reach the top of the high score list)
				if (i == 0 || ((recordTimes[i] == 0 || recordTimes[i] >= time) && recordTimes[i - 1] < time && recordTimes[i - 1] != 0)) {
					// Position new score and name
					recordTimes[i] = time;
					recordNames[i] = name;
					break;
				}
			}
		}
		return added;
	}

	public static final void setLastRace(int trackId, int totalTime) {
		lastTrackId = trackId;
		lastTotalTime = totalTime;
	}

	public static final boolean hasLastRace() {
		// Only a positive total time counts as a saved race to continue.
		return lastTotalTime > 0;
	}

	public static final void loadFromStore() {
		RecordStore rs = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("racesettings", true);
			if (rs.getNumRecords() == 0) {
				// First run: the defaults are written at once so record 1 exists for later saves.
				// The last race keeps a total time of 0, so hasLastRace is false.
				musicEnabled = soundEnabled = vibrateEnabled = true;
				playerName = "";
				difficulty = 1;
				assistEnabled = true;
				for (int i = 0; i < 5; i++) {
					recordTimes[i] = 0;
					recordNames[i] = "aaa";
				}

				byte[] data = serialize();
				rs.addRecord(data, 0, data.length);
			} else {
				dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				byte options = dis.readByte();
				// Bit 1 is music, bit 2 sound and bit 4 vibrate, matching serialize.
				musicEnabled = ((options & 1) == 1);
				soundEnabled = ((options & 2) == 2);
				vibrateEnabled = ((options & 4) == 4);

				playerName = dis.readUTF();
				difficulty = dis.readInt();
				assistEnabled = dis.readByte() == 1;

				for (int i = 0; i < 5; i++) {
					recordNames[i] = dis.readUTF();
					recordTimes[i] = dis.readInt();
				}

				lastTrackId = dis.readInt();
				lastTotalTime = dis.readInt();
			}
		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Field order: option bits, name, difficulty, assist flag, five name and time pairs, then the
	 * last track and total time.
	 */
	private final static byte[] serialize() throws IOException {
		ByteArrayOutputStream output = null;
		DataOutputStream dos = null;
		try {
			output = new ByteArrayOutputStream();
			dos = new DataOutputStream(output);
			byte options = 0;
			if (musicEnabled) {
				options |= 1;
			}
			if (soundEnabled) {
				options |= 2;
			}
			if (vibrateEnabled) {
				options |= 4;
			}

			dos.writeByte(options);

			dos.writeUTF(playerName);
			dos.writeInt(difficulty);
			dos.writeByte(assistEnabled ? 1 : 0);

			for (int i = 0; i < 5; i++) {
				dos.writeUTF(recordNames[i]);
				dos.writeInt(recordTimes[i]);
			}

			dos.writeInt(lastTrackId);
			dos.writeInt(lastTotalTime);

			return output.toByteArray();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				dos.close();
			} catch (Exception e) {
			}
		}
	}
}

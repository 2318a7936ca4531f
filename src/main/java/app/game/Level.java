package app.game;

/**
 * The tracks: their names, (length, curve) points, side objects and steering, and the art of the
 * current track, which loadSlot loads one slot a frame.
 */
public class Level {

	private final RaceController controller;

	public final String[] levelNames;

	private final Object[] slots = new Object[10];

	private int index;

	/**
	 * (length, curve) pairs per track. Lengths rise from 0 to the lap length, and the last curve
	 * equals the first so a lap joins the next. The bends of 45 are where the rivals slow down
	 * (beyond 40), and the steer table lets the car hold them at top speed.
	 */
	private static final int[][] TRACK_POINTS = {
		{0, 0, 500, 0, 700, 45, 1200, 45, 1400, 0, 1700, 0, 2000, -20, 2200, -20, 2500, 0,
			2900, 0, 3100, -45, 3600, -45, 3800, 0, 4200, 0, 4500, 20, 4700, 20, 5000, 0,
			5300, 0, 5500, 45, 6000, 45, 6200, 0, 6500, 0, 6700, -45, 7200, -45, 7400, 0, 8000, 0},
		{0, 0, 400, 0, 700, -15, 1000, -15, 1300, 0, 1600, 0, 1900, 15, 2200, 15, 2500, 0,
			2900, 0, 3200, 45, 4200, 45, 4500, 0, 4900, 0, 5200, -45, 6200, -45, 6500, 0,
			6800, 0, 7100, 10, 7600, 10, 7900, 0, 8200, 0, 8500, -10, 9000, -10, 9300, 0, 10000, 0},
		{0, 0, 500, 0, 700, 45, 1100, 45, 1300, 0, 1500, 0, 1700, -45, 2100, -45, 2300, 0,
			2700, 0, 3000, -20, 3300, -20, 3600, 0, 3900, 0, 4200, 20, 4500, 20, 4800, 0,
			5200, 0, 5400, -45, 5800, -45, 6000, 0, 6200, 0, 6400, 45, 6800, 45, 7000, 0,
			7300, 0, 7500, 10, 7800, 10, 8000, 0, 8200, 0, 8400, -10, 8700, -10, 8900, 0, 9000, 0}
	};

	/**
	 * One digit per road row, 256 per track: 0 none, 1/2 object at the left/right edge, 5 boost
	 * strip, 3 centre hazard. The first 20 rows are on screen at the start and stay empty.
	 */
	private static final String[] SIDE_OBJECTS = {
		"00000000000000000000000010000000"
		+ "20000000100000002000000010005000"
		+ "20000000100000002000000010000000"
		+ "20000000100030002000000010000000"
		+ "20000000100000002000000010005000"
		+ "20000000100000002000000010000000"
		+ "20003000100000002000000010000000"
		+ "20000000100050002000000010000000",
		"00000000000000000000001000000000"
		+ "00000000200000000050100000102000"
		+ "10000010000000002000000000300000"
		+ "00002000001000001000001020000000"
		+ "00500000000020000000100000100000"
		+ "20000010003000000000200000000000"
		+ "00001000201000001050001000002000"
		+ "00000000000000002000100000300000",
		"00000000000000000000000000001000"
		+ "02000200020002300200120002000200"
		+ "00000000000010000000500000000000"
		+ "02001200020002000200020002003200"
		+ "00000000000000000000300000000000"
		+ "02000200020012000200520002000200"
		+ "00001000000000000000000000001000"
		+ "02003200020002000200120002000200"
	};

	//! Steering weight by speed 0..49
	private static final int[] STEER_TABLE = {
		0, 0, 1, 2, 3, 3, 4, 5, 6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17, 18,
		18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29, 30, 30, 31, 32, 33, 33, 34, 35, 36, 36
	};

	public Level(RaceController controller) {
		this.controller = controller;
		levelNames = new String[] {"Harbour", "Valley", "Canyon"};
	}

	//! Loads asset slot step (0..9) of the current track
	public final void loadSlot(int step) {
		ResourceLoader res = controller.getResources();
		switch (step) {
			case 0:
				slots[0] = res.loadRoadsideImages();
				break;
			case 1:
				slots[1] = res.loadDustImages();
				break;
			case 2:
				slots[2] = res.loadPlayerImages(index);
				break;
			case 3:
				slots[3] = res.loadOpponentImages(index);
				break;
			case 4:
				slots[4] = res.loadBumperImages();
				break;
			case 5:
				slots[5] = res.loadTrackImages(index);
				break;
			case 6:
				slots[6] = res.loadHudImages();
				break;
			case 7:
				slots[7] = res.createColorStripe(index);
				break;
			case 8:
				slots[8] = res.loadBackgroundImages();
				break;
			case 9:
				slots[9] = res.loadObstacleImages();
				break;
		}
	}

	public final Object fetch(int slot) {
		return slots[slot];
	}

	//! Drops the level's references to the art
	public final void release() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = null;
		}
	}

	public final void reset() {
		release();
	}

	public final int[] getTrackPoints() {
		return TRACK_POINTS[index];
	}

	public final byte[] getSideObjects() {
		byte[] objects = new byte[256];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = (byte) (SIDE_OBJECTS[index].charAt(i) - '0');
		}
		return objects;
	}

	public final int[] getSteerTable() {
		return STEER_TABLE;
	}

	public final int currentIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	// Moves the board to the next track: true while there is one, false after the last.
	public final boolean hasNextTrack() {
		if (index < levelNames.length - 1) {
			index++;
			return true;
		}
		return false;
	}

	//! The lap length in metres
	public final String distanceLabel() {
		int[] points = getTrackPoints();
		return String.valueOf(points[points.length - 2]);
	}
}

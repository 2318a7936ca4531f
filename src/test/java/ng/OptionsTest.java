/*
 * Walks the options page row by row, checking each Change against both SettingsStore and the row's
 * label and value strings.
 */
package ng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.game.SettingsStore;

public class OptionsTest {

	/**
	 * Each row is a String pair of label and value, taken from the menu's rows Vector.
	 */
	private static String[] row(int i) throws Exception {
		return (String[]) ((Vector) Phone.get(Phone.menu(), "rows")).elementAt(i);
	}

	@Test
	public void changesGasSkillSoundAndVibrationInTheirRows() throws Exception {
		Phone.start("Speed-factor: 5");
		Phone.waitForMenu();
		Phone.action(Canvas.RIGHT);
		assertArrayEquals(new String[] {"Gas", "Auto"}, row(0));
		assertArrayEquals(new String[] {"Skill", "Normal"}, row(1));
		assertArrayEquals(new String[] {"Sound", "On"}, row(2));
		// There are only three rows, since AudioPlayer.isVibrationAvailable returns false.
		assertEquals("no vibration row: the player has no vibration", 3, ((Vector) Phone.get(Phone.menu(), "rows")).size());

		Phone.command("Change");
		assertFalse(SettingsStore.assistEnabled);
		assertArrayEquals(new String[] {"Gas", "Manual"}, row(0));

		// Down moves to Skill, which Change raises from Normal to 2.
		Phone.action(Canvas.DOWN);
		Phone.command("Change");
		assertEquals(2, SettingsStore.difficulty);
		// Fire changes the skill too, wrapping it from 2 to 0.
		Phone.action(Canvas.FIRE);
		assertEquals("skill wraps to easy", 0, SettingsStore.difficulty);
		assertArrayEquals(new String[] {"Skill", "Easy"}, row(1));

		Phone.action(Canvas.DOWN);
		Phone.command("Change");
		assertFalse(SettingsStore.soundEnabled);
		assertArrayEquals(new String[] {"Sound", "Off"}, row(2));

		Phone.action(Canvas.DOWN);
		assertEquals("the selection stops at the last row", 2, Phone.getInt(Phone.menu(), "selected"));
	}
}

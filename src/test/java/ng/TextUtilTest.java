/*
 * Checks TextUtil's text handling: wrapping text to a pixel width with the phone's fonts, padding
 * a line with dots, and formatting millisecond times. The game is started once so the fonts exist.
 */
package ng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.Fonts;
import app.text.TextUtil;

public class TextUtilTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// Fonts come from the phone.
		Phone.start("Speed-factor: 5");
		Phone.waitForMenu();
	}

	@Test
	public void wrapBreaksAtSpacesOrInsideLongWordsAndAtNewlines() {
		Font f = Fonts.main;
		// The width fits exactly "aaa bbb", so "ccc" goes to a second line.
		int width = f.stringWidth("aaa bbb");
		assertArrayEquals(new String[] {"aaa bbb", "ccc"}, TextUtil.wrap("aaa bbb ccc", f, width));
		// A word wider than the line is cut into pieces that each fit, and no letters are lost.
		String[] lines = TextUtil.wrap("abcdefghijklmnop", f, f.stringWidth("abcde"));
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], f.stringWidth(lines[i]) <= f.stringWidth("abcde"));
			joined.append(lines[i]);
		}
		assertEquals("no letter lost", "abcdefghijklmnop", joined.toString());
		assertArrayEquals(new String[] {"one", "two"}, TextUtil.wrap("one\ntwo", f, 120));
		// Empty text gives null, not an empty array.
		assertNull(TextUtil.wrap("", f, 120));
		assertArrayEquals(new String[] {"Gas", "Auto"}, TextUtil.splitLines("Gas\nAuto"));
	}

	@Test
	public void padFillsWithDotsUpToTheWidth() {
		Font f = Fonts.detail;
		String line = TextUtil.padTo("ab", "01:02:03", 116, f, '.');
		assertTrue(line, line.startsWith("ab.") && line.endsWith(".01:02:03"));
		assertTrue(f.stringWidth(line) >= 116 && f.stringWidth(line) < 116 + f.charWidth('.'));
		// When the width is already used up, the two parts are joined with no dots.
		assertEquals("no room, no dots", "abcdefgh1", TextUtil.padTo("abcdefgh", "1", f.stringWidth("abcdefgh"), f, '.'));
	}

	@Test
	public void timesShowMinutesSecondsAndHundredths() {
		// 83456 ms is 1 min 23.456 s, and the thousandths are dropped.
		assertEquals("01:23:45", TextUtil.formatTime(83456));
		assertEquals("00:00:00", TextUtil.formatTime(0));
		// 6000999 ms is 100 min 0.999 s, and the minutes grow past two digits.
		assertEquals("100:00:99", TextUtil.formatTime(6000999));
	}
}

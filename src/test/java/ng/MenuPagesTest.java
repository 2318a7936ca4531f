/*
 * Turns the main menu's pages with Right and Left from page 1. It checks each page's soft keys,
 * that page 0 is skipped while no race is paused, and the wrapped About and Help text.
 */
package ng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.Fonts;
import app.text.TextUtil;

public class MenuPagesTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Phone.start("Speed-factor: 5");
		Phone.waitForMenu();
	}

	private static int page() throws Exception {
		return Phone.getInt(Phone.menu(), "index");
	}

	@Test
	public void pagesTurnAndWrapAndTextPagesScroll() throws Exception {
		// Indexed by page; page 0 is never reached here, so it has no entry.
		String[] commands = {null, "[Exit, Select]", "[Change, Exit]", "[Exit, Start]", "[Exit]", "[Exit]",
			"[Exit]"};
		for (int expected = 2; expected <= 6; expected++) {
			Phone.action(Canvas.RIGHT);
			assertEquals(expected, page());
			assertEquals(commands[expected], Phone.labels());
			if (expected == 3) {
				// Page 3's saved-game list is empty, so Down leaves the selection at 0.
				Phone.action(Canvas.DOWN);
				assertEquals("Down on the empty Saved game list", 0, Phone.getInt(Phone.menu(), "selected"));
			}
		}
		// Continue (page 0) is skipped while no race is paused, both ways.
		Phone.action(Canvas.RIGHT);
		assertEquals(1, page());
		Phone.action(Canvas.LEFT);
		assertEquals(6, page());

		assertArrayEquals(TextUtil.wrap("Race\nA racing game for MIDP 2.0 phones.", Fonts.detail, 116),
			(String[]) Phone.get(Phone.menu(), "aboutLines"));
		// The About page scrolls by itself, so its offset changes within 200 ms with no key
		// pressed.
		int scroll = Phone.getInt(Phone.menu(), "scrollOffset");
		Thread.sleep(200);
		assertNotEquals("About scrolls", scroll, Phone.getInt(Phone.menu(), "scrollOffset"));

		Phone.action(Canvas.LEFT);
		assertEquals(5, page());
		String[] help = (String[]) Phone.get(Phone.menu(), "helpLines");
		assertTrue(join(help).startsWith("2/Up: gas. 8/Down: brake."));
		assertTrue(help.length > 5);
	}

	/**
	 * Joins wrapped lines with single spaces, so a sentence split by wrap reads whole.
	 */
	private static String join(String[] lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			sb.append(i > 0 ? " " : "").append(lines[i]);
		}
		return sb.toString();
	}
}

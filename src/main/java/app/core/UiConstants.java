/*
 * Shared drawing constants: colour tables, including colorBands, which
 * ResourceLoader.createColorBand indexes by band id, and three small fonts fetched once when the
 * class is first loaded.
 */
package app.core;

import javax.microedition.lcdui.Font;

public class UiConstants
{
	public static final int[] stripColors = new int[] { 6578, 7354, 7873, 8649, 9168, 9944, 10463, 10981, 11758, 13052 };
	public static final int[][] colorBands = new int[][] { { 0x1647FF }, { 0x6B1950 }, { 0x52A9E6 } };
	public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}

package app.game;

import javax.microedition.lcdui.Font;

public class Fonts {
   public static final int[] bandColors = new int[]{103, 879, 1398, 2174, 2693, 3469, 3988, 4764, 5283, 6059, 6578, 7354, 7873, 8649, 9168, 9944, 10463, 10981, 11758, 13052};
   /**
    * Rows for createColorStripe, so valid indexes are 0 to 2. The last row repeats one colour, which
    * gives a flat fill.
    */
   public static final int[][] colorStripes = new int[][]{{1916393, 1851116, 1786095, 2048498, 1655797, 1590521, 1525759}, {2230297, 2886177, 3542312, 4263728, 4854072, 5903683, 7018832}, {5417446, 5417446, 5417446, 5417446, 5417446, 5417446, 5417446}};
   public static final Font headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static final Font main = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static final Font detail = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}

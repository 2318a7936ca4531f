/*
 * Gives integer cosine and sine in thousandths for whole degrees 0 to 359 by folding each angle
 * into 0 to 90 and interpolating between 10-degree table entries. sine reads the table mirrored,
 * since sin(a) equals cos(90 - a); any angle outside 0 to 359 throws IllegalArgumentException.
 */
package app.trig;

public class SineTable {
    // Cosine of 0..90 degrees in 10 degree steps, scaled by 1000
    private static final int[] COS_TABLE;

    /**
     * For example sin(30) gives index 3, mirrored to 6, which holds 500.
     */
    private static final int tableLookup(int angle, boolean mirrored) {
        int index = angle / 10;
        angle %= 10;
        int nextIndex;
        if (mirrored) {
            index = COS_TABLE.length - index - 1;
            nextIndex = index - 1;
        } else {
            nextIndex = index + 1;
        }

        return angle == 0 ? COS_TABLE[index] : interpolate(index, nextIndex, angle);
    }

    /**
     * The difference is divided by 10 before multiplying, so cos(35) is 866 + (-100 / 10) * 5 =
     * 816.
     */
    private static final int interpolate(int from, int to, int step) {
        return COS_TABLE[from] + (COS_TABLE[to] - COS_TABLE[from]) / 10 * step;
    }

    public static final int cos(int angle) {
        if (angle >= 0 && angle < 90)
            return tableLookup(angle, false);
        else if (angle >= 90 && angle < 180)
            return -tableLookup(180 - angle, false);
        else if (angle >= 180 && angle < 270)
            return -tableLookup(angle - 180, false);
        else if (angle >= 270 && angle < 360)
            return tableLookup(360 - angle, false);
        else
            throw new IllegalArgumentException();
    }

    public static final int sin(int angle) {
        if (angle >= 0 && angle < 90)
            return tableLookup(angle, true);
        else if (angle >= 90 && angle < 180)
            return tableLookup(180 - angle, true);
        else if (angle >= 180 && angle < 270)
            return -tableLookup(angle - 180, true);
        else if (angle >= 270 && angle < 360)
            return -tableLookup(360 - angle, true);
        else
            throw new IllegalArgumentException();
    }

    /**
     * For example cosScaled(60, 40) is 40 * 500 / 1000 = 20.
     */
    public static final int cosScaled(int angle, int length) {
        return length * cos(angle) / 1000;
    }

    public static final int sinScaled(int angle, int length) {
        return length * sin(angle) / 1000;
    }

    static {
        COS_TABLE = new int[]{1000, 985, 940, 866, 766, 643, 500, 342, 174,
                0};
    }
}

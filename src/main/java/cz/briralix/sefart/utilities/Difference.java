/*
 * Compares two colours channel by channel, given either as packed ints or as separate red, green
 * and blue values. getDifference sums the absolute channel gaps, while isSimilar tests each gap on
 * its own against the threshold passed to the constructor.
 */
package cz.briralix.sefart.utilities;

public class Difference {
    private int mDifference;

    public Difference(int difference) {
        mDifference = difference;
    }

    /**
     * Alpha is masked off, so for 0xFF102030 and 0x00203010 the gaps are 16, 16 and 32, giving 64.
     */
    public int getDifference(int color1, int color2) {
        int r1 = (color1 & 0x00FF0000) >> 16;
        int g1 = (color1 & 0x0000FF00) >> 8;
        int b1 = (color1 & 0x000000FF);
        int r2 = (color2 & 0x00FF0000) >> 16;
        int g2 = (color2 & 0x0000FF00) >> 8;
        int b2 = (color2 & 0x000000FF);

        return Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2);
    }

    public int getDifference(int r1, int g1, int b1, int r2, int g2, int b2) {
        return Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2);
    }

    /**
     * Similar only if every channel gap is strictly below the threshold, so a gap equal to it
     * fails and a threshold of 0 never matches.
     */
    public boolean isSimilar(int color1, int color2) {
        int r1 = (color1 & 0x00FF0000) >> 16;
        int g1 = (color1 & 0x0000FF00) >> 8;
        int b1 = (color1 & 0x000000FF);
        int r2 = (color2 & 0x00FF0000) >> 16;
        int g2 = (color2 & 0x0000FF00) >> 8;
        int b2 = (color2 & 0x000000FF);

        return Math.abs(r1 - r2) < mDifference && Math.abs(g1 - g2) < mDifference && Math.abs(b1 - b2) < mDifference;
    }

    public boolean isSimilar(int r1, int g1, int b1, int r2, int g2, int b2) {
        return Math.abs(r1 - r2) < mDifference && Math.abs(g1 - g2) < mDifference && Math.abs(b1 - b2) < mDifference;
    }
}

/*
 * Immutable holder of three channels. The constructor stores the values as given without range
 * checks, so keeping them within 0..255 is the caller's job.
 */
package cz.briralix.sefart.datatypes;

/**
 * One colour split into its red, green and blue channels, 0..255 each.
 */
public class RGB {

    // variables
    private final int mRed;
    private final int mGreen;
    private final int mBlue;

    public RGB(final int red, final int green, final int blue) {
        this.mRed = red;
        this.mGreen = green;
        this.mBlue = blue;
    }

    public int getRed() {
        return this.mRed;
    }

    public int getGreen() {
        return this.mGreen;
    }

    public int getBlue() {
        return this.mBlue;
    }
}

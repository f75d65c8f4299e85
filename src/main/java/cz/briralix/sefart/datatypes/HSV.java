/*
 * Mutable colour triple that stores hue and value as ints and saturation as a float, set all at
 * once through the constructor or setHSV, or one field at a time.
 */
package cz.briralix.sefart.datatypes;

public class HSV {

    // variables
    private int mHue;
    private float mSaturation;
    private int mValue;


    public HSV(final int hue, final float saturation, final int value) {
        this.mHue = hue;
        this.mSaturation = saturation;
        this.mValue = value;
    }

    /**
     * Overwrites all three fields together with no range checks, so callers own the valid ranges.
     */
    public void setHSV(final int hue, final float saturation, final int value) {
        this.mHue = hue;
        this.mSaturation = saturation;
        this.mValue = value;
    }

    public int getHue() {
        return this.mHue;
    }

    public void setHue(final int hue) {
        this.mHue = hue;
    }

    public float getSaturation() {
        return this.mSaturation;
    }

    public void setSaturation(final float saturation) {
        this.mSaturation = saturation;
    }

    public int getValue() {
        return this.mValue;
    }

    public void setValue(final int value) {
        this.mValue = value;
    }

}

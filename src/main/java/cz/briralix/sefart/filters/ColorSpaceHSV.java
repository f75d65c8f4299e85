/*
 * Colours come in through setRGB, which derives hue, saturation and value from clamped channels,
 * and go out through getRGBfromHSV. Every changing method that takes channels follows the same
 * order: load the colour, change one component, convert back. The held colour afterwards is
 * therefore the changed one. The hue tests also load the colour first and then read the held hue.
 */
package cz.briralix.sefart.filters;

/**
 * HSV colour space helper. It holds one colour: hue in degrees 0..359, saturation 0..1 and value
 * 0..255. The setters and the add and multiply methods without channels change that colour; the
 * methods that take channels or a packed colour convert it and return the changed colour. Every
 * colour returned is opaque. One instance is not shared between threads.
 */
public class ColorSpaceHSV {

    /**
     * Kept within 0 up to but excluding 360 by normalizeHue.
     */
    private float mHue;
    private float mSaturation;
    /**
     * Every setter and setRGB store a whole number here, 0..255.
     */
    private float mValue;

    public void setRGB(int rgb) {
        // The masks drop the alpha bits.
        setRGB((rgb & 0x00FF0000) >> 16, (rgb & 0x0000FF00) >> 8, rgb & 0x000000FF);
    }

    /**
     * Channels outside 0..255 are clamped first.
     */
    public void setRGB(int red, int green, int blue) {
        red = clamp(red);
        green = clamp(green);
        blue = clamp(blue);
        int max = Math.max(red, Math.max(green, blue));
        int min = Math.min(red, Math.min(green, blue));
        int delta = max - min;

        mValue = max;
        // Black has no defined saturation, so it is taken as 0.
        mSaturation = max == 0 ? 0.0f : (float) delta / (float) max;
        // Grey, with all channels equal, has no hue; 0 is used.
        if (delta == 0) {
            mHue = 0.0f;
        } else if (max == red) {
            // Red largest: the hue lies near 0 and is negative when blue exceeds green. E.g. (255,
            // 0, 128) gives 60 * -128/255 ≈ -30.1, which normalises to 329.9.
            mHue = 60.0f * (float) (green - blue) / delta;
        } else if (max == green) {
            // Green largest: 120 plus or minus up to 60.
            mHue = 60.0f * (2.0f + (float) (blue - red) / delta);
        } else {
            // Blue largest: 240 plus or minus up to 60.
            mHue = 60.0f * (4.0f + (float) (red - green) / delta);
        }
        mHue = normalizeHue(mHue);
    }

    public void RGBtoHSV(int rgb) {
        setRGB(rgb);
    }

    public int getHue() {
        // The modulo turns a hue of 359.5 or more, which rounds to 360, into 0.
        return Math.round(mHue) % 360;
    }

    public float getSaturation() {
        return mSaturation;
    }

    public int getValue() {
        return (int) mValue;
    }

    public int getValue(int rgb) {
        setRGB(rgb);
        return getValue();
    }

    /**
     * Any angle is taken round to 0..359.
     */
    public void setHue(int hue) {
        mHue = normalizeHue(hue);
    }

    public void setSaturation(float saturation) {
        mSaturation = Math.max(Math.min(saturation, 1.0f), 0.0f);
    }

    public void setValue(int value) {
        mValue = clamp(value);
    }

    /**
     * The held colour as an opaque RGB colour.
     */
    public int getRGBfromHSV() {
        float chroma = mValue * mSaturation;
        float sector = mHue / 60.0f;
        // The middle channel: 0 at hues of 0, 120 and 240, and equal to chroma at 60, 180 and 300.
        float second = chroma * (1.0f - Math.abs(sector % 2.0f - 1.0f));
        float red, green, blue;
        // The sector picks which channel is largest, middle and smallest. A hue below 360 keeps it
        // within 0..5, and default covers 5.
        switch ((int) sector) {
            case 0:
                red = chroma; green = second; blue = 0;
                break;
            case 1:
                red = second; green = chroma; blue = 0;
                break;
            case 2:
                red = 0; green = chroma; blue = second;
                break;
            case 3:
                red = 0; green = second; blue = chroma;
                break;
            case 4:
                red = second; green = 0; blue = chroma;
                break;
            default:
                red = chroma; green = 0; blue = second;
                break;
        }
        // min lifts every channel so the largest equals the value. E.g. value 200 with saturation
        // 0.5 gives chroma 100 and min 100.
        float min = mValue - chroma;
        // Rounding and clamping keep float error from leaving 0..255.
        return 0xFF000000 | (clamp(Math.round(red + min)) << 16) | (clamp(Math.round(green + min)) << 8) | clamp(Math.round(blue + min));
    }

    /**
     * Turns the held hue by the given degrees.
     */
    public void addHueRGB(int degrees) {
        mHue = normalizeHue(mHue + degrees);
    }

    public int addHueRGB(int rgb, int degrees) {
        setRGB(rgb);
        addHueRGB(degrees);
        return getRGBfromHSV();
    }

    public int addHueRGB(int red, int green, int blue, int degrees) {
        setRGB(red, green, blue);
        addHueRGB(degrees);
        return getRGBfromHSV();
    }

    /**
     * Adds to the held value, staying within 0..255.
     */
    public void addValueRGB(int delta) {
        // E.g. 250 + 20 is clamped to 255.
        mValue = clamp((int) mValue + delta);
    }

    public int addValueRGB(int rgb, int delta) {
        setRGB(rgb);
        addValueRGB(delta);
        return getRGBfromHSV();
    }

    public int addValueRGB(int red, int green, int blue, int delta) {
        setRGB(red, green, blue);
        addValueRGB(delta);
        return getRGBfromHSV();
    }

    /**
     * Adds to the held saturation, staying within 0..1.
     */
    public void addSaturationRGB(float delta) {
        setSaturation(mSaturation + delta);
    }

    /**
     * Multiplies the held saturation, staying within 0..1.
     */
    public void multiplySaturationRGB(float factor) {
        setSaturation(mSaturation * factor);
    }

    public int multiplySaturationRGB(int rgb, float factor) {
        setRGB(rgb);
        multiplySaturationRGB(factor);
        return getRGBfromHSV();
    }

    public int multiplySaturationRGB(int red, int green, int blue, float factor) {
        setRGB(red, green, blue);
        multiplySaturationRGB(factor);
        return getRGBfromHSV();
    }

    /**
     * Narrows the hue circle towards a centre hue: the colour's hue distance from the centre is
     * scaled by spread / 360, so every hue ends within spread / 2 degrees of the centre.
     */
    public int reduceHueRGB(int red, int green, int blue, int spread, int center) {
        setRGB(red, green, blue);
        // Distance from the centre taken into -180..180, so hues on either side move towards the
        // centre the short way. E.g. centre 10 and hue 350 give -20; spread 90 turns that into -5,
        // hue 5.
        float distance = normalizeHue(mHue - center);
        if (distance > 180.0f) {
            distance -= 360.0f;
        }
        mHue = normalizeHue(center + distance * spread / 360.0f);
        return getRGBfromHSV();
    }

    /**
     * Whether the colour's hue lies in from..to, both included; a range with from above to wraps
     * through 0.
     */
    public boolean isInHueRGB(int red, int green, int blue, int from, int to) {
        setRGB(red, green, blue);
        // Tests the rounded hue, so e.g. 29.6 counts as 30.
        return isInHueRange(getHue(), from, to);
    }

    public float isInHueRGB(int red, int green, int blue, int fromSoft, int fromHard, int toHard, int toSoft) {
        setRGB(red, green, blue);
        return isInHueRGB(fromSoft, fromHard, toHard, toSoft);
    }

    /**
     * How far the held hue belongs to a soft-edged hue range: 1 within fromHard..toHard, rising
     * linearly from fromSoft to fromHard and falling from toHard to toSoft, 0 outside. Each pair
     * may wrap through 0.
     */
    public float isInHueRGB(int fromSoft, int fromHard, int toHard, int toSoft) {
        // Uses the unrounded hue, unlike the two-bound test.
        float hue = mHue;
        // The hard range is tested first, so a hue on a shared edge counts fully.
        if (isInHueRange(hue, fromHard, toHard)) {
            return 1.0f;
        }
        if (isInHueRange(hue, fromSoft, fromHard)) {
            // Rising ramp, e.g. soft 20, hard 40 and hue 30 give 10 / 20 = 0.5. The width is at
            // least 1, so equal bounds do not divide by zero.
            return normalizeHue(hue - fromSoft) / Math.max(normalizeHue(fromHard - fromSoft), 1.0f);
        }
        if (isInHueRange(hue, toHard, toSoft)) {
            // Falling ramp, measured back from toSoft, e.g. hard 100, soft 140 and hue 130 give 10
            // / 40 = 0.25.
            return normalizeHue(toSoft - hue) / Math.max(normalizeHue(toSoft - toHard), 1.0f);
        }
        return 0.0f;
    }

    /**
     * Posterises the value into steps of the given size, rounding to the nearest step.
     */
    public int normalizeValueRGB(int rgb, int step) {
        setRGB(rgb);
        // Rounds value / step to the nearest whole step, e.g. step 64 and value 100: 1.5625 rounds
        // to 2, giving 128.
        mValue = clamp(Math.round(mValue / step) * step);
        return getRGBfromHSV();
    }

    private static boolean isInHueRange(float hue, int from, int to) {
        // from above to means the range wraps through 0, e.g. 330..30 accepts 350 and 10 but not
        // 180.
        if (from <= to) {
            return hue >= from && hue <= to;
        }
        return hue >= from || hue <= to;
    }

    private static float normalizeHue(float hue) {
        // Java's % keeps the sign of the dividend, so e.g. -30 % 360 is -30, which the next step
        // lifts to 330.
        hue = hue % 360.0f;
        if (hue < 0) {
            hue += 360.0f;
        }
        // a tiny negative angle rounds up to a full turn
        return hue >= 360.0f ? 0.0f : hue;
    }

    private static int clamp(int channel) {
        return Math.max(Math.min(channel, 255), 0);
    }
}

/*
 * Maps a position to a colour by finding the segment between two neighbouring stops and mixing
 * that segment's two end colours channel by channel. The public constructors take two to six
 * colours, and the private one builds the full stop table that process walks.
 */
package cz.briralix.sefart.filters;

import cz.briralix.sefart.datatypes.RGB;

/**
 * A gradient through colours at positions 0..1: the first colour sits at 0, the last at 1 and the
 * ones between at the given inner stops, in rising order. Colours between two stops are mixed
 * linearly; every colour returned is opaque.
 */
public class ColorGradient {

    private final int[] mColors;
    private final float[] mStops;

    public ColorGradient(int color1, int color2) {
        this(new int[]{color1, color2}, new float[]{});
    }

    public ColorGradient(int color1, int color2, int color3, float stop2) {
        this(new int[]{color1, color2, color3}, new float[]{stop2});
    }

    public ColorGradient(int color1, int color2, int color3, int color4, float stop2, float stop3) {
        this(new int[]{color1, color2, color3, color4}, new float[]{stop2, stop3});
    }

    public ColorGradient(int color1, int color2, int color3, int color4, int color5, float stop2, float stop3, float stop4) {
        this(new int[]{color1, color2, color3, color4, color5}, new float[]{stop2, stop3, stop4});
    }

    public ColorGradient(int color1, int color2, int color3, int color4, int color5, int color6, float stop2, float stop3, float stop4, float stop5) {
        this(new int[]{color1, color2, color3, color4, color5, color6}, new float[]{stop2, stop3, stop4, stop5});
    }

    private ColorGradient(int[] colors, float[] innerStops) {
        mColors = colors;
        // One stop per colour: 0 at the front (the array default), the inner stops copied after it
        // and 1 at the end. E.g. three colours with stop2 0.3 give {0, 0.3, 1}.
        mStops = new float[colors.length];
        System.arraycopy(innerStops, 0, mStops, 1, innerStops.length);
        mStops[colors.length - 1] = 1.0f;
    }

    /**
     * The colour at the position; positions outside 0..1 give the end colours.
     */
    public int process(float position) {
        int segment = 0;
        // Moves forward while the position lies past the segment's end, stopping at the last
        // segment, so positions above 1 land in the last segment and positions below 0 in the
        // first.
        while (segment < mStops.length - 2 && position > mStops[segment + 1]) {
            segment++;
        }
        float length = mStops[segment + 1] - mStops[segment];
        // A zero-length segment (two equal stops) takes its end colour outright instead of
        // dividing by zero.
        float ratio = length > 0 ? (position - mStops[segment]) / length : 1.0f;
        // Clamping gives the end colours outside 0..1. E.g. with stops {0, 0.3, 1} and position
        // 0.65: segment 1, ratio (0.65 - 0.3) / 0.7 = 0.5, the midpoint of colours two and three.
        ratio = Math.max(Math.min(ratio, 1.0f), 0.0f);
        int from = mColors[segment];
        int to = mColors[segment + 1];
        int red = Math.round(((from >> 16) & 0xFF) * (1 - ratio) + ((to >> 16) & 0xFF) * ratio);
        int green = Math.round(((from >> 8) & 0xFF) * (1 - ratio) + ((to >> 8) & 0xFF) * ratio);
        int blue = Math.round((from & 0xFF) * (1 - ratio) + (to & 0xFF) * ratio);
        // Alpha in the input colours is ignored; only the three channels are mixed.
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public RGB processToRGB(float position) {
        int color = process(position);
        return new RGB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }
}

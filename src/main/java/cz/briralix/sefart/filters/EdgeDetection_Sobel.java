/*
 * Both checks compute the same gradient from the eight neighbours of (x, y) in the row-major
 * input, at index y * width + x. They differ only in which bytes of each pixel they read and how
 * many channels must pass. Nothing is stored between calls, so interior pixels can be checked in
 * any order.
 */
package cz.briralix.sefart.filters;

/**
 * Sobel edge detector. It answers, pixel by pixel, whether a pixel lies on an edge of the input:
 * the 3x3 Sobel gradient of a channel, divided by the given divider, above the threshold. The
 * neighbours are read without bounds checks, so callers leave out the outer row and column.
 */
public class EdgeDetection_Sobel {

    /**
     * Held by reference, so later changes to the caller's array show in later checks.
     */
    private final int[] mWorkingInputPixels;
    private final int mWidth;

    /**
     * @param pixelsIn  colour pixels, or grey intensities 0..255 for findThreshold
     * @param pixelsOut not written: the checks return their answer
     */
    public EdgeDetection_Sobel(int[] pixelsIn, int[] pixelsOut, int width, int height) {
        mWorkingInputPixels = pixelsIn;
        mWidth = width;
    }

    /**
     * Edge check on grey input, the intensity being the lowest byte of each pixel. With
     * minChannels above 1 no pixel passes, as grey input has one channel.
     */
    public boolean findThreshold(int x, int y, int threshold, float divider, int minChannels) {
        // The boolean becomes a count of 0 or 1, so minChannels works as in the colour check;
        // minChannels 0 passes every pixel.
        return (gradient(x, y, 0) / divider > threshold ? 1 : 0) >= minChannels;
    }

    /**
     * Edge check on colour input: at least minChannels of red, green and blue pass.
     */
    public boolean findThresholdColor(int x, int y, int threshold, int divider, int minChannels) {
        int channels = 0;
        // Shifts 0, 8 and 16 read the lowest three bytes, blue, green and red in an ARGB pixel;
        // alpha is never tested.
        for (int shift = 0; shift <= 16; shift += 8) {
            // The gradient is a float, so dividing by the int divider is not truncated.
            if (gradient(x, y, shift) / divider > threshold) {
                channels++;
            }
        }
        return channels >= minChannels;
    }

    /**
     * Magnitude of the Sobel gradient of the channel at the bit shift.
     */
    private float gradient(int x, int y, int shift) {
        int topLeft = channel(x - 1, y - 1, shift);
        int top = channel(x, y - 1, shift);
        int topRight = channel(x + 1, y - 1, shift);
        int left = channel(x - 1, y, shift);
        int right = channel(x + 1, y, shift);
        int bottomLeft = channel(x - 1, y + 1, shift);
        int bottom = channel(x, y + 1, shift);
        int bottomRight = channel(x + 1, y + 1, shift);

        // gx is the right column minus the left and gy the bottom row minus the top, with the
        // middle entries weighted 2; the centre pixel is never read. E.g. a vertical step from 0
        // to 255 gives gx = 4 * 255 = 1020 and gy = 0.
        int gx = (topRight + 2 * right + bottomRight) - (topLeft + 2 * left + bottomLeft);
        int gy = (bottomLeft + 2 * bottom + bottomRight) - (topLeft + 2 * top + topRight);
        // For 8-bit channels the result ranges from 0 to about 1442.5, when gx and gy are both
        // 1020.
        return (float) Math.sqrt(gx * gx + gy * gy);
    }

    private int channel(int x, int y, int shift) {
        return (mWorkingInputPixels[y * mWidth + x] >> shift) & 0xFF;
    }
}

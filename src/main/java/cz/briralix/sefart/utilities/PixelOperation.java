/*
 * Reads and writes pixels of a packed-RGB int array stored row by row at index x + y*width,
 * keeping every access inside the image. An optional divider first scales incoming coordinates
 * down, so callers can address the array in a larger coordinate space. Reads clamp to the nearest
 * edge pixel. Single-pixel writes ignore out-of-range points. Rectangle operations trim their span
 * to the image bounds.
 */
package cz.briralix.sefart.utilities;

import android.graphics.Color;

public class PixelOperation {
    /**
     * The caller's array is held by reference, so every write here changes that array directly.
     */
    private int[] mPixelArray;
    private int mWidth, mHeight;
    /**
     * Incoming coordinates are integer-divided by this before use, and 1 skips the division.
     */
    private int mDivider;

    public PixelOperation(int[] pixelArray, int width, int height) {
        mPixelArray = pixelArray;
        mWidth = width;
        mHeight = height;
        mDivider = 1;
    }

    public void setDivider(int divider) {
        mDivider = divider;
    }

    /**
     * Divides first, then clamps each coordinate. With divider 2 on a 100x50 image, (250, -3)
     * becomes (125, -1) and then (99, 0).
     */
    public int getSafePixel(int x, int y) {
        int color;

        if (mDivider != 1) {
            x = x / mDivider;
            y = y / mDivider;
        }

        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x >= mWidth)
            x = mWidth - 1;
        if (y >= mHeight)
            y = mHeight - 1;

        color = mPixelArray[x + (y * mWidth)];
        return color;
    }

    public int getSafeIntensity(int x, int y) {
        int color;

        if (mDivider != 1) {
            x = x / mDivider;
            y = y / mDivider;
        }

        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x >= mWidth)
            x = mWidth - 1;
        if (y >= mHeight)
            y = mHeight - 1;

        int red = (mPixelArray[x + (y * mWidth)] & 0x00FF0000) >> 16;
        int green = (mPixelArray[x + (y * mWidth)] & 0x0000FF00) >> 8;
        int blue = (mPixelArray[x + (y * mWidth)] & 0x000000FF);

        // The weights sum to 1, so the truncated brightness stays within 0 to 255.
        color = (int) ((red * 0.3) + (green * 0.5) + (blue * 0.2));
        return color;
    }

    public void setSafePixel(int x, int y, int color) {
        if (mDivider != 1) {
            x = x / mDivider;
            y = y / mDivider;
        }

        // Unlike the getters, a point that falls outside the image after division is ignored
        // rather than clamped.
        if (x < 0 || y < 0 || x >= mWidth || y >= mHeight)
            return;

        mPixelArray[x + (y * mWidth)] = color;
    }

    public void setSafePixelAlpha(int x, int y, int color, float alpha) {
        if (mDivider != 1) {
            x = x / mDivider;
            y = y / mDivider;
        }

        if (x < 0 || y < 0 || x >= mWidth || y >= mHeight)
            return;

        // An alpha of 0.99 or more overwrites the pixel outright. Lower values mix old and new
        // colours: alpha 0.25 over an old red of 200 with a new red of 40 gives 200*0.75 + 40*0.25
        // = 160.
        if (alpha < 0.99f) {
            int red2 = (mPixelArray[x + (y * mWidth)] & 0x00FF0000) >> 16;
            int green2 = (mPixelArray[x + (y * mWidth)] & 0x0000FF00) >> 8;
            int blue2 = (mPixelArray[x + (y * mWidth)] & 0x000000FF);
            int red1 = (color & 0x00FF0000) >> 16;
            int green1 = (color & 0x0000FF00) >> 8;
            int blue1 = (color & 0x000000FF);
            int red = (int) ((red2 * (1 - alpha)) + (red1 * alpha));
            int green = (int) ((green2 * (1 - alpha)) + (green1 * alpha));
            int blue = (int) ((blue2 * (1 - alpha)) + (blue1 * alpha));

            red = Math.min(red, 255);
            green = Math.min(green, 255);
            blue = Math.min(blue, 255);

            // Color.rgb stores the blend as fully opaque, whatever alpha the old pixel had.
            mPixelArray[x + (y * mWidth)] = Color.rgb(red, green, blue);
        } else
            mPixelArray[x + (y * mWidth)] = color;
    }

    /**
     * Negative origins are clamped to 0. The end is exclusive and capped at the image's size, so
     * an empty span draws nothing. Width and height are used without the divider.
     */
    public void setSafeRectangle(int x, int y, int width, int height, int color) {
        if (mDivider != 1) {
            x = x / mDivider;
            y = y / mDivider;
        }

        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;

        int end = width + x;
        if (end > mWidth)
            end = mWidth;
        int endHeight = height + y;
        if (endHeight > mHeight)
            endHeight = mHeight;

        // A negative width or height puts the end before the start, so nothing is drawn.
        if (end < x || endHeight < y)
            return;

        for (int dy = y; dy < endHeight; dy++)
            for (int dx = x; dx < end; dx++)
                mPixelArray[dx + (dy * mWidth)] = color;
    }

    /**
     * Fills this rectangle from op's pixels with each channel scaled by its factor and capped at
     * 255, so a factor of 1.0 keeps a channel and 0.5 halves it.
     */
    public void multiplySafeRectangle(PixelOperation op, int x, int y, int width, int height, float red, float green, float blue) {
        if (mDivider != 1) {
            x = x / mDivider;
            y = y / mDivider;
        }

        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;

        int end = width + x;
        if (end > mWidth)
            end = mWidth;
        int endHeight = height + y;
        if (endHeight > mHeight)
            endHeight = mHeight;

        if (end < x || endHeight < y)
            return;

        for (int dy = y; dy < endHeight; dy++)
            for (int dx = x; dx < end; dx++) {
                // dx and dy are this array's already divided coordinates, but op reads them
                // through its own divider and edge clamping, so op's size and divider decide which
                // source pixel lands here.
                int color = op.getSafePixel(dx, dy);
                int r = (color & 0x00FF0000) >> 16;
                int g = (color & 0x0000FF00) >> 8;
                int b = (color & 0x000000FF);

                r = Math.min((int) (r * red), 255);
                g = Math.min((int) (g * green), 255);
                b = Math.min((int) (b * blue), 255);

                color = Color.rgb(r, g, b);
                mPixelArray[dx + (dy * mWidth)] = color;
            }
    }

    /**
     * Averages the colour of a width-by-height block starting at (x, y), reading each pixel
     * through getSafePixel so the divider and edge clamping apply. A zero width or height makes
     * size 0, and the divisions then throw ArithmeticException.
     */
    public int getSafeIntensityColor(int x, int y, int width, int height) {
        int size = width * height;
        int r = 0;
        int g = 0;
        int b = 0;

        int color;
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                color = getSafePixel(x + dx, y + dy);

                r += (color & 0x00FF0000) >> 16;
                g += (color & 0x0000FF00) >> 8;
                b += (color & 0x000000FF);
            }
        }

        // Each channel sum is divided by the pixel count before the three means are averaged, all
        // in integer steps. Means of 100, 50 and 20 give 170 / 3 = 56.
        return (r / size + g / size + b / size) / 3;
    }
}

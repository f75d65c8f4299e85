/*
 * Holds a pixel buffer of width times height ints along with its size; initialize allocates the
 * buffer, and callers then read it directly or copy whole buffers in and out.
 */
package cz.briralix.sefart.data;

import cz.briralix.sefart.datatypes.EnumRetError;

public class PixelContainer {
    protected int[] mWorkingPixels = null;
    protected int mWidth = 0;
    protected int mHeight = 0;
    protected int mPixelsCount = 0;
    protected boolean mInitialized;

    public EnumRetError initialize(final int width, final int height) {
        this.mWidth = width;
        this.mHeight = height;
        // The count is fixed here, and copyFrom and copyTo always move exactly this many entries,
        // so the other array must be at least this long.
        this.mPixelsCount = this.mWidth * this.mHeight;

        try {
            this.mWorkingPixels = new int[this.mPixelsCount];
            this.mInitialized = true;
        }
        catch (OutOfMemoryError ignored) {
            // A failed allocation leaves the buffer null, which the check below turns into
            // MEMORY_01 with the flag cleared.
            this.mWorkingPixels = null;
        }

        if(this.mWorkingPixels == null) {
            this.mInitialized = false;
            return EnumRetError.MEMORY_01;
        }

        this.mInitialized = true;

        return EnumRetError.NONE;
    }

    public boolean isInitialized() {
        return this.mInitialized;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public int getPixelsCount() {
        return this.mPixelsCount;
    }

    /**
     * Returns the live array, not a copy, so writes by the caller change the container.
     */
    public int[] getPixels() {
        if(this.mWorkingPixels != null) {
            return this.mWorkingPixels;
        }
        return null;
    }

    public void copyFrom(final int[] pixelsArr) {
        if(this.mWorkingPixels != null && pixelsArr != null)
            System.arraycopy(pixelsArr, 0, this.mWorkingPixels, 0, this.mPixelsCount);
    }

    public void copyTo(int[] pixelsArr) {
        if(this.mWorkingPixels != null && pixelsArr != null)
            System.arraycopy(this.mWorkingPixels, 0, pixelsArr, 0, this.mPixelsCount);
    }

}

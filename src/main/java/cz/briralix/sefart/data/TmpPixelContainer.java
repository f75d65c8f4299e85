/*
 * Subclass of PixelContainer with a shared instance from getInstance, starting uninitialized with
 * no buffer and zero size.
 */
package cz.briralix.sefart.data;

public class TmpPixelContainer extends PixelContainer {

    private static final PixelContainer ourInstance = new TmpPixelContainer();

    public static PixelContainer getInstance() {
        return ourInstance;
    }

    public TmpPixelContainer() {
        this.mInitialized = false;

        this.mWorkingPixels = null;
        this.mWidth = 0;
        this.mHeight = 0;
        this.mPixelsCount = 0;
    }

}

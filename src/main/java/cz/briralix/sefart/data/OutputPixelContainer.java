/*
 * Subclass of PixelContainer with one shared instance from getInstance, built at class load with a
 * null buffer and zero dimensions.
 */
package cz.briralix.sefart.data;

public class OutputPixelContainer extends PixelContainer {

    private static final PixelContainer ourInstance = new OutputPixelContainer();

    public static PixelContainer getInstance() {
        return ourInstance;
    }

    public OutputPixelContainer() {
        this.mInitialized = false;

        this.mWorkingPixels = null;
        this.mWidth = 0;
        this.mHeight = 0;
        this.mPixelsCount = 0;
    }

}

package cz.briralix.sefart.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.Toast;

import cz.briralix.sefart.FilterProcess;
import cz.briralix.sefart.R;
import cz.briralix.sefart.datatypes.EnumRetError;

/**
 * Class containing loaded original image.
 * Original image must be Bitmap with RGB_8888 color space.
 */
public class Image {
    /**
     * Singleton.
     */
    private static Image ourInstance = new Image();
    public int ORIENTATION_PORTRAIT = 1;
    public int ORIENTATION_LANDSCAPE = 2;

    /**
     * Original image.
     */
    private Bitmap mOriginalImage = null;
    /**
     * Working image.
     */
    private Bitmap mImage;
    /**
     * Working image array.
     */
    private int[] mImageArray = null;
    /**
     * Image used for blending.
     */
    private Bitmap mBlendedImage = null;
    /**
     * Image used for blending array.
     */
    private int[] mBlendedImageArray = null;
    /**
     * Selection layer for Arthmetic blend.
     */
    private Bitmap mSelectionLayer1 = null;
    /**
     * Selection layer for Arthmetic blend array.
     */
    private int[] mSelectionLayer1Array = null;
    /**
     * Current image width.
     */
    private int mWidth = 0;
    /**
     * Current image height.
     */
    private int mHeight = 0;
    /**
     * Histogram of current image.
     */
    private Histogram mHistogram = null;
    /**
     * Current orientation.
     */
    private EnumOrientation mOrientation;
    /**
     * Save modification for landscape mode.
     */
    private EnumRotation mFileModLandscape;
    /**
     * Save modification for portrait mode.
     */
    private EnumRotation mFileModPortrait;

    /**
     * Image constructor.
     */
    private Image() {
        mOriginalImage = null;
        mImage = null;
        mImageArray = null;
        mBlendedImage = null;
        mBlendedImageArray = null;
        // The histogram is created once and kept for the singleton's lifetime. Loading a new image
        // invalidates it instead of replacing it.
        mHistogram = new Histogram();
    }

    /**
     * Get singleton.
     *
     * @return singleton
     */
    public static Image getInstance() {
        // The instance is created when the class loads, so this never returns null.
        return ourInstance;
    }

    /**
     * Get curren histogram.
     *
     * @return current histogram.
     */
    public Histogram getHistogram() {
        return mHistogram;
    }

    /**
     * Set currently loaded and scaled original image
     * Original image must be Bitmap with RGB_8888 color space.
     *
     * @param original image with properties
     * @param orientation orientation of image
     * @param context context of image
     */
    public void setOriginalBitmap(Bitmap original, EnumOrientation orientation, Context context) {
        Log.i("Image", "[setOriginalBitmap]");
        // Derived state is reset before the bitmaps are swapped, so nothing computed from the
        // previous image survives the load.
        mHistogram.invalidate();
        FilterProcess.getInstance().reinitialize();
        // The blended image is copied from the original, so it is released along with it. The
        // working image is released later, in setBitmap.
        if (mOriginalImage != null) {
            Log.d("Image", "[setOriginalBitmap] RECYCLE 1");
            mOriginalImage.recycle();
        }
        mOriginalImage = null;
        if (mBlendedImage != null) {
            Log.d("Image", "[setOriginalBitmap] RECYCLE 4");
            mBlendedImage.recycle();
        }
        mBlendedImage = null;
        System.gc();

        // make image mutable
        if (original.isMutable()) {
            mOriginalImage = original;
        } else {
            Log.i("Image", "[setOriginalBitmap] Immutable bitmap, creating mutable ...");
            mOriginalImage = original.copy(Bitmap.Config.ARGB_8888, true);
            Log.d("Image", "[setOriginalBitmap] RECYCLE 3");
            original.recycle();
            System.gc();
        }
        // Dimensions are read from the stored bitmap, and every pixel array below uses mWidth as
        // its row stride.
        mOrientation = orientation;
        mWidth = mOriginalImage.getWidth();
        mHeight = mOriginalImage.getHeight();
        // The working image is a separate copy, so filters drawing into it leave the original
        // intact.
        setBitmap(mOriginalImage, context);
    }

    /**
     * Set original image from array.
     *
     * @param array of original image
     */
    public void setOriginalImageFromArray(int[] array) {
        Log.i("Image", "[setOriginalImageFromArray]");
        // Does nothing when no image is loaded or the array is null. The array must hold at least
        // mWidth * mHeight pixels in row order. Only the original bitmap is written; the working
        // image and its array keep their pixels.
        if (mOriginalImage != null && array != null) {
            mHistogram.invalidate();
            FilterProcess.getInstance().reinitialize();
            Log.e("Image", "[setOriginalImageFromArray]");
            mOriginalImage.setPixels(array, 0, mWidth, 0, 0, mWidth, mHeight);
        }
    }

    /**
     * Get reference to currently loaded and scaled original image.
     *
     * @return reference to original image.
     */
    public Bitmap getOriginalBitmap() {
        return mOriginalImage;
    }

    /**
     * Set image from bitmap.
     * Original image must be Bitmap with RGB_8888 color space.
     *
     * @param bitmap loaded
     * @param context context of activity
     */
    private void setBitmap(Bitmap bitmap, Context context) {
        Log.i("Image", "[setBitmap]");
        if (mOriginalImage == null) {
            Log.e("Image", "[setBitmap] Original Image is not set.");
            return;
        }
        // The old working image is recycled before the copy is made, so the two never occupy
        // memory at the same time.
        if (mImage != null) {
            Log.d("Image", "[setBitmap] RECYCLE 1");
            mImage.recycle();
        }
        mImage = null;
        System.gc();

        mImage = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Create working image array
        try {
            // For a 1440 x 1080 image this is 1,555,200 ints, about 6 MB. If the allocation fails
            // the array is null, so callers of getImageArray must handle null.
            mImageArray = new int[mWidth * mHeight];
        } catch (OutOfMemoryError e) {
            mImageArray = null;
        }
        if (mImageArray != null) {
            // Pixel (x, y) lands at index y * mWidth + x.
            mImage.getPixels(mImageArray, 0, mWidth, 0, 0, mWidth, mHeight);
        }
    }

    /**
     * Set image [Bitmap to Array]
     */
    public void setImageArray() {
        Log.i("Image", "[setImageArray]");
        // Copies the working bitmap back into the array after the bitmap was changed directly.
        // Does nothing when the array could not be allocated.
        if (mImageArray != null) {
            mImage.getPixels(mImageArray, 0, mWidth, 0, 0, mWidth, mHeight);
        }
    }

    /**
     * Get image array
     *
     * @return working image array.
     */
    public int[] getImageArray() {
        return mImageArray;
    }

    /**
     * Set all image pixels from array.
     *
     * @param pixels in image from array
     * @param width of pixels array
     * @param height of pixels array
     * @returns EnumRetError
     */
    public EnumRetError setPixels(int[] pixels, int width, int height) {
        Log.i("Image", "[setPixels]");
        // A size mismatch returns IMAGE_SIZE and changes nothing. On a match the bitmap is written
        // first and the array is refreshed from it, which keeps the two in step.
        if (width == mWidth && height == mHeight) {
            System.gc();
            mImage.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
            if (mImageArray != null) {
                mImage.getPixels(mImageArray, 0, mWidth, 0, 0, mWidth, mHeight);
            }
            return EnumRetError.NONE;
        } else {
            return EnumRetError.IMAGE_SIZE;
        }
    }

    /**
     * Get reference to current image.
     *
     * @return reference to very current working image.
     */
    public Bitmap getBitmap() {
        return mImage;
    }

    /**
     * Create blended bitmap from Original image.
     */
    public void createBlendedBitmap() {
        // The blend source is the original, not the working image, so filters applied since
        // loading are not in it. Its array is null if the allocation fails.
        Log.i("Image", "[createBlendedBitmap]");
        // Create blended image
        mBlendedImage = mOriginalImage.copy(Bitmap.Config.ARGB_8888, true);
        // Create blended image array
        try {
            mBlendedImageArray = new int[mWidth * mHeight];
        } catch (OutOfMemoryError e) {
            mBlendedImageArray = null;
        }
        if (mBlendedImageArray != null && mBlendedImage != null) {
            mBlendedImage.getPixels(mBlendedImageArray, 0, mWidth, 0, 0, mWidth, mHeight);
        }
    }

    /**
     * Get reference to blended bitmap.
     *
     * @return reference to blended bitmap.
     */
    public Bitmap getBlendedBitmap() {
        return mBlendedImage;
    }

    /**
     * Get reference to blended image.
     *
     * @return reference to blended image.
     */
    public int[] getBlendedArray() {
        return mBlendedImageArray;
    }

    /**
     * Create Selection Layer for Arthmetic blend.
     */
    public void createSelectionLayer1Bitmap() {
        Log.i("Image", "[createBlendedBitmap]");
        createSelectionLayer1Bitmap(null);
    }

    /**
     * Create Selection Layer for Arthmetic blend.
     *
     * @param sb Selection bitmap
     */
    public void createSelectionLayer1Bitmap(Bitmap sb) {
        // With no argument the layer copies the working image. A passed bitmap is kept by
        // reference, not copied. Either way it is read with the current mWidth and mHeight, so it
        // must be at least that large.
        if (sb == null) {
            // Create selection layer from working image
            mSelectionLayer1 = mImage.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            mSelectionLayer1 = sb;
        }
        // Create selection layer array
        try {
            mSelectionLayer1Array = new int[mWidth * mHeight];
        } catch (OutOfMemoryError e) {
            mSelectionLayer1Array = null;
        }
        if (mSelectionLayer1Array != null && mSelectionLayer1 != null) {
            mSelectionLayer1.getPixels(mSelectionLayer1Array, 0, mWidth, 0, 0, mWidth, mHeight);
        }
    }

    /**
     * Get reference to Selection Layer.
     *
     * @return reference to Selection layer bitmap.
     */
    public Bitmap getSelectionLayer1() {
        return mSelectionLayer1;
    }

    /**
     * Get reference to Selection Layer array.
     *
     * @return reference to Selection layer array.
     */
    public int[] getSelectionLayer1Array() {
        return mSelectionLayer1Array;
    }

    /**
     * Set Selection Bitmap from it's array.
     */
    public void setSelectionLayer1BitmapFromArray() {
        // Writes edits made in the array back to the layer bitmap. Does nothing if either is
        // missing.
        if (mSelectionLayer1Array != null && mSelectionLayer1 != null) {
            mSelectionLayer1.setPixels(mSelectionLayer1Array, 0, mWidth, 0, 0, mWidth, mHeight);
        }
    }

    /**
     * Drops the selection layer, which fits only the image it was made for.
     */
    public void releaseSelectionLayer1() {
        mSelectionLayer1 = null;
        mSelectionLayer1Array = null;
    }

    /**
     * Only logs; no bitmap is recycled here.
     */
    public void recycleBitmaps() {
        Log.i("Image", "[recycleBitmaps]");
        if (mOriginalImage != null) {
            Log.d("Image", "[recycleBitmaps] RECYCLE 1");
        }
    }

    /**
     * Get current image width.
     *
     * @return current image width.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Get current image height.
     *
     * @return current image height.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Get current image shorter side
     *
     * @return shorter size of image
     */
    public int getShorterSide() {
        // For a square image both sides are equal and mHeight is returned.
        return (mHeight > mWidth) ? mWidth : mHeight;
    }

    /**
     * Get orientation of current image.
     *
     * @return current image orientation.
     */
    public EnumOrientation getOrientation() {
        return mOrientation;
    }

    /**
     * Change orientation.
     *
     * @param orientation change to orientation
     * @param context context of activity
     */
    public void changeOrientation(EnumOrientation orientation, Context context) {
        Log.i("Image", "[changeOrientation]");

        // Does nothing when no image is loaded or the orientation already matches.
        if (mOriginalImage != null && mOrientation != orientation) {
            int width;
            int height;
            Matrix matrix = new Matrix();
            Bitmap newBitmap = null;
            Bitmap newLayer = null;

            // This is the size before rotation. The selection layer still has these dimensions
            // after the original is replaced.
            width = mOriginalImage.getWidth();
            height = mOriginalImage.getHeight();

            // Landscape turns the image 90 degrees counterclockwise and portrait turns it 90
            // degrees clockwise, so switching back and forth returns to the start.
            if (orientation == EnumOrientation.LANDSCAPE) {
                matrix.postRotate(-90);
            } else {
                matrix.postRotate(90);
            }
            try {
                // The rotated copy is made before anything is released, so on OutOfMemoryError the
                // current image stays loaded and unchanged.
                newBitmap = Bitmap.createBitmap(mOriginalImage, 0, 0, mOriginalImage.getWidth(), mOriginalImage.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                Log.e("Image", "[changeOrientation] err");
                newBitmap = null;
            }
            if (newBitmap != null) {
                // The old bitmaps are only dereferenced here. The blended image is dropped because
                // its size no longer matches. The old working image is recycled inside setBitmap.
                recycleBitmaps();
                mOriginalImage = null;
                mBlendedImage = null;
                System.gc();

                mOriginalImage = newBitmap;
                mWidth = mOriginalImage.getWidth();
                mHeight = mOriginalImage.getHeight();
                mOrientation = orientation;
                // The working image is rebuilt from the rotated original, so edits held only in
                // the working image are lost.
                setBitmap(mOriginalImage, context);

                Log.e("Image", "[changeOrientation] owo " + width);
                Log.e("Image", "[changeOrientation] oho " + height);
                Log.e("Image", "[changeOrientation] own " + newBitmap.getWidth());
                Log.e("Image", "[changeOrientation] ohn " + newBitmap.getHeight());

                if (mSelectionLayer1 != null) {
                    Log.e("Image", "[changeOrientation] LB " + mSelectionLayer1);
                    Log.e("Image", "[changeOrientation] LB w" + mSelectionLayer1.getWidth());
                    Log.e("Image", "[changeOrientation] LB h" + mSelectionLayer1.getHeight());
                    Log.e("Image", "[changeOrientation] AP " + mSelectionLayer1Array);
                    try {
                        // The layer is turned with the same matrix so it stays aligned with the
                        // new original.
                        newLayer = Bitmap.createBitmap(mSelectionLayer1, 0, 0, width, height, matrix, true);
                    } catch (OutOfMemoryError e) {
                        newLayer = null;
                        Log.e("Image", "[changeOrientation] err");
                    }
                    if (newLayer != null) {
                        createSelectionLayer1Bitmap(newLayer);
                    }
                }
                // Filter state is reset once the dimensions have changed.
                FilterProcess.getInstance().reinitialize();
            } else {
                Log.e("Image", "[changeOrientation]");
                Toast.makeText(context, R.string.memory_error_1, Toast.LENGTH_LONG).show();
            }
            System.gc();
        }
    }

    /**
     * Rotate current bitmap by 180 degrees.
     *
     * @param context context of activity
     */
    public void rotate(Context context) {
        Log.i("Image", "[rotate]");
        // Rotates the working image, not the original, and makes the result the new original, so
        // filters already applied become part of it. A 180-degree turn keeps width and height, so
        // the orientation is left as is.
        if (mImage != null) {
            // rotate image
            Matrix matrix = new Matrix();
            matrix.setRotate(180);
            Bitmap newBitmap = null;
            try {
                // OutOfMemoryError is swallowed here. newBitmap stays null and the user gets a
                // toast instead.
                newBitmap = Bitmap.createBitmap(mImage, 0, 0, mImage.getWidth(), mImage.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {

            }
            if (newBitmap != null) {
                recycleBitmaps();
                mOriginalImage = null;
                mBlendedImage = null;
                System.gc();

                mOriginalImage = newBitmap;
                mWidth = mOriginalImage.getWidth();
                mHeight = mOriginalImage.getHeight();
                setBitmap(mOriginalImage, context);
                // The selection layer turns with the image, so it stays aligned.
                if (mSelectionLayer1 != null) {
                    createSelectionLayer1Bitmap(Bitmap.createBitmap(mSelectionLayer1, 0, 0, mWidth, mHeight, matrix, true));
                }
            } else {
                Toast.makeText(context, R.string.memory_error_1, Toast.LENGTH_LONG).show();
            }
            System.gc();
        }
    }


    /**
     * Create mirror image of current image.
     *
     * @param horizontal true -> horizontal mirror, false -> otherwise
     * @param context context of activity
     */
    public void mirror(boolean horizontal, Context context) {
        Log.i("Image", "[mirror]");
        if (mOriginalImage != null) {
            // mirror image
            Matrix matrix = new Matrix();
            // true negates y, flipping the image top to bottom. false negates x, flipping it left
            // to right.
            if (horizontal) {
                matrix.preScale(1, -1);
            } else {
                matrix.preScale(-1, 1);
            }
            Bitmap newBitmap = null;
            try {
                // Built from the original, so edits held only in the working image are discarded
                // when setBitmap rebuilds it.
                newBitmap = Bitmap.createBitmap(mOriginalImage, 0, 0, mOriginalImage.getWidth(), mOriginalImage.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
            }
            if (newBitmap != null) {
                recycleBitmaps();
                mOriginalImage = null;
                mBlendedImage = null;
                System.gc();

                mOriginalImage = newBitmap;
                mWidth = mOriginalImage.getWidth();
                mHeight = mOriginalImage.getHeight();
                setBitmap(mOriginalImage, context);
            } else {
                Toast.makeText(context, R.string.memory_error_1, Toast.LENGTH_LONG).show();
            }
            System.gc();
        }
    }


    /**
     * File modification between loaded and saved image.
     *
     * @return File modification for landscape
     */
    public EnumRotation getFileModLandscape() {
        return mFileModLandscape;
    }

    /**
     * File modification between loaded and saved image.
     *
     * @return File modification for portrait
     */
    public EnumRotation getFileModPortrait() {
        return mFileModPortrait;
    }

    /**
     * File modification between loaded and saved image.
     *
     * @param fileModLandscape for landscape image
     * @param fileModPortrait for portrait image
     */
    public void setFileMod(EnumRotation fileModLandscape, EnumRotation fileModPortrait) {
        // These are the rotations to apply when saving, one for each display orientation.
        // ImageUtilities.loadImage sets them from the EXIF tag.
        mFileModLandscape = fileModLandscape;
        mFileModPortrait = fileModPortrait;
    }

    /**
     * Rotate current bitmap by angle.
     *
     * @param fileMod mod of filemod image
     * @return modified bitmap
     */
    public Bitmap getBitmap(EnumRotation fileMod) {
        Log.i("Image", "[getBitmap]");
        Bitmap newBitmap = null;

        if (mImage != null) {
            // rotate image
            Matrix matrix = new Matrix();
            // CW_90 turns clockwise and CCW_90 counterclockwise. Any other value, null included,
            // leaves the identity matrix and yields a plain copy.
            if (fileMod == EnumRotation.CW_90) {
                matrix.postRotate(90);
            } else if (fileMod == EnumRotation.CCW_90) {
                matrix.postRotate(-90);
            }
            try {
                newBitmap = Bitmap.createBitmap(mImage, 0, 0, mImage.getWidth(), mImage.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
            }
        }
        // Returns a new bitmap owned by the caller, or null when there is no working image or
        // memory runs out.
        return newBitmap;
    }

    /**
     * Rotate blended bitmap by angle.
     *
     * @param fileMod mod of filemod image
     * @return modified bitmap
     */
    public Bitmap getBlendedBitmap(EnumRotation fileMod) {
        Log.i("Image", "[getBlendedBitmap]");
        Bitmap newBitmap = null;

        if (mBlendedImage != null) {
            // rotate image
            Matrix matrix = new Matrix();
            // Same rotation rules as getBitmap(EnumRotation), applied to the blended image.
            // Returns null when there is no blended image or memory runs out.
            if (fileMod == EnumRotation.CW_90) {
                matrix.postRotate(90);
            } else if (fileMod == EnumRotation.CCW_90) {
                matrix.postRotate(-90);
            }
            try {
                newBitmap = Bitmap.createBitmap(mBlendedImage, 0, 0, mBlendedImage.getWidth(), mBlendedImage.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
            }
        }
        return newBitmap;
    }
}

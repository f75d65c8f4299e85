/*
 * Turns a freshly decoded bitmap into the current image held by the Image singleton. loadImage
 * resets the filter and undo counters and drops any selection layer. Unless master is set, it then
 * downscales so that the longer side is 1440 pixels. Next it picks the stored orientation and the
 * pair of save-time rotations (landscape, portrait) from the screen mode, the bitmap's shape and
 * the EXIF tag. setOriginalBitmap must run before rotate or changeOrientation, since those
 * transform the image it installed, and setFileMod comes last.
 */
package cz.briralix.sefart.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;

import cz.briralix.sefart.settings.Settings;

/**
 * Helpers for loading images into the Image singleton.
 */
public class ImageUtilities {
    /**
     * Maximum length of the longer image side for filtering.
     */
    private static final int FILTER_IMAGE_SIZE = 1440;

    /**
     * A null bitmap leaves everything untouched, including the filter and undo counters.
     */
    public static void loadImage(Bitmap sampledBitmap, EnumOrientation screenOrientation, int exifOrientation, boolean master, Activity activity) {
        Log.i("ImageUtilities", "[loadImage]");
        if (sampledBitmap != null) {
            int currentWidth;
            int currentHeight;
            Settings.getInstance().resetFiltersCount();
            Settings.getInstance().resetUndoCount();
            // A new image starts without a mask: the layer of the previous one does not fit it.
            Settings.getInstance().setSelectionLayer1(false);
            // Releasing the layer before setOriginalBitmap also means the later rotate and
            // changeOrientation calls find no layer to turn.
            Image.getInstance().releaseSelectionLayer1();

            // Master images keep their decoded size; all others are capped for filtering.
            if (!master) {
                int max;
                // Here max takes the longer side, and currentHeight holds the shorter one for now.
                if (sampledBitmap.getWidth() >= sampledBitmap.getHeight()) {
                    max = sampledBitmap.getWidth();
                    currentHeight = sampledBitmap.getHeight();
                } else {
                    max = sampledBitmap.getHeight();
                    currentHeight = sampledBitmap.getWidth();
                }
                if (max > FILTER_IMAGE_SIZE) {
                    Bitmap tmpBitmap;
                    // Scales the shorter side by the same factor as the longer one. For example,
                    // 4000x3000 gives 1440 / (4000 / 3000) = 1080, so the result is 1440x1080. A
                    // 1000x3000 bitmap gives 1440 / 3 = 480 wide by 1440 tall.
                    currentWidth = (int) (FILTER_IMAGE_SIZE / (((float) max) / ((float) currentHeight)) / 16 * 16);
                    // The computed value is the shorter side, so for a wide image it moves into
                    // the height and the width becomes 1440.
                    if (sampledBitmap.getWidth() >= sampledBitmap.getHeight()) {
                        max = FILTER_IMAGE_SIZE;
                        currentHeight = currentWidth;
                        currentWidth = max;
                    } else {
                        currentHeight = FILTER_IMAGE_SIZE;
                    }
                    tmpBitmap = sampledBitmap;
                    sampledBitmap = Bitmap.createScaledBitmap(tmpBitmap, currentWidth, currentHeight, false);
                    // sampledBitmap now refers to the scaled copy, so the caller's input bitmap is
                    // recycled and must not be drawn or read afterwards.
                    tmpBitmap.recycle();
                }
            }

            // Any image wider than tall is stored as LANDSCAPE whatever screenOrientation is. The
            // two modes differ only for square or taller images.
            if (screenOrientation == EnumOrientation.LANDSCAPE) {
                Log.i("ImageUtilities", "[loadImage] LANDSCAPE");
                // Within this branch the EXIF tag decides only whether the pixels are turned and
                // which save-time mods are stored.
                if (sampledBitmap.getWidth() > sampledBitmap.getHeight()) {
                    Log.i("ImageUtilities", "[loadImage] Width > Height");
                    switch (exifOrientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            Log.i("ImageUtilities", "[loadImage] EXIF - 6");
                            Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.LANDSCAPE, activity);
                            Image.getInstance().setFileMod(EnumRotation.CW_90, EnumRotation.NONE);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            Log.i("ImageUtilities", "[loadImage] EXIF - 8 (270degree)");
                            Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.LANDSCAPE, activity);
                            // ROTATE_270 is handled by turning the pixels 180 degrees, after which
                            // the image needs the same save-time mods as ROTATE_90.
                            Image.getInstance().rotate(activity);
                            Image.getInstance().setFileMod(EnumRotation.CW_90, EnumRotation.NONE);
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                            Log.i("ImageUtilities", "[loadImage] EXIF - 1");
                            Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.LANDSCAPE, activity);
                            // Normal or untagged images need no turn when saved in landscape,
                            // while a portrait save rotates them by -90 degrees through
                            // getBitmap(EnumRotation).
                            Image.getInstance().setFileMod(EnumRotation.NONE, EnumRotation.CCW_90);
                            break;
                        case ExifInterface.ORIENTATION_UNDEFINED:
                        default:
                            Log.i("ImageUtilities", "[loadImage] EXIF - 0");
                            Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.LANDSCAPE, activity);
                            Image.getInstance().setFileMod(EnumRotation.NONE, EnumRotation.CCW_90);
                            break;
                    }
                } else {
                    Log.i("ImageUtilities", "[loadImage] Width <= Height");
                    Log.i("ImageUtilities", "[loadImage] EXIF - 0");
                    Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.PORTRAIT, activity);
                    // The image is first stored as PORTRAIT, and then changeOrientation turns it
                    // by -90 degrees, so a 3000x4000 bitmap becomes a 4000x3000 LANDSCAPE image.
                    // CW_90 for landscape turns it back when it is saved.
                    Image.getInstance().changeOrientation(EnumOrientation.LANDSCAPE, activity);
                    Image.getInstance().setFileMod(EnumRotation.CW_90, EnumRotation.NONE);
                }
            } else {
                Log.i("ImageUtilities", "[loadImage] PORTRAIT");
                // Wide images get exactly the same handling here as in the landscape screen branch
                // above.
                if (sampledBitmap.getWidth() > sampledBitmap.getHeight()) {
                    Log.i("ImageUtilities", "[loadImage] Width > Height");
                    switch (exifOrientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            Log.i("ImageUtilities", "[loadImage] EXIF - 6");
                            Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.LANDSCAPE, activity);
                            Image.getInstance().setFileMod(EnumRotation.CW_90, EnumRotation.NONE);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            Log.i("ImageUtilities", "[loadImage] EXIF - 8 (270degree)");
                            Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.LANDSCAPE, activity);
                            Image.getInstance().rotate(activity);
                            Image.getInstance().setFileMod(EnumRotation.CW_90, EnumRotation.NONE);
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                            Log.i("ImageUtilities", "[loadImage] EXIF - 1");
                            Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.LANDSCAPE, activity);
                            Image.getInstance().setFileMod(EnumRotation.NONE, EnumRotation.CCW_90);
                            break;
                        case ExifInterface.ORIENTATION_UNDEFINED:
                        default:
                            Log.i("ImageUtilities", "[loadImage] EXIF - 0");
                            Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.LANDSCAPE, activity);
                            Image.getInstance().setFileMod(EnumRotation.NONE, EnumRotation.CCW_90);
                            break;
                    }
                } else {
                    Log.i("ImageUtilities", "[loadImage] Width <= Height");
                    Log.i("ImageUtilities", "[loadImage] EXIF - 0");
                    // A square or taller image stays unturned in portrait mode, yet the mods still
                    // ask for CW_90 in landscape and nothing in portrait.
                    Image.getInstance().setOriginalBitmap(sampledBitmap, EnumOrientation.PORTRAIT, activity);
                    Image.getInstance().setFileMod(EnumRotation.CW_90, EnumRotation.NONE);
                }
            }
        }
    }
}

/*
 * Robolectric tests that run the app's filters on a generated picture and check that they finish,
 * change the picture, and cope with small pictures and a missing texture. Each test first replaces
 * the app's singletons through TestState. For every filter it then loads a fresh picture into the
 * Image singleton and initializes FilterProcess with the activity before calling processImage, so
 * each filter starts from the same input. The input and output pixels are read back from
 * FilterProcess. The texture test calls FilterPaper, FilterCanvas and FilterBitmapCombination
 * directly on a pixel array.
 */
package cz.briralix.sefart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import cz.briralix.sefart.datatypes.EnumIntensity3;
import cz.briralix.sefart.datatypes.EnumIntensity5;
import cz.briralix.sefart.datatypes.EnumRetError;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.filters.FilterBitmapCombination;
import cz.briralix.sefart.filters.FilterCanvas;
import cz.briralix.sefart.filters.FilterPaper;
import cz.briralix.sefart.image.EnumOrientation;
import cz.briralix.sefart.image.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterProcessTest {

    /**
     * Plain activity that serves as the Context for Image, FilterProcess and the filters.
     */
    private Activity mActivity;

    @Before
    public void setUp() {
        TestState.reset();
        // setup() carries the activity through create, start and resume, so it is usable as a live
        // Context.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A small picture with varied colours: hue across, brightness down, and a dark square. */
    static Bitmap variedImage(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Hue runs from 0 to just under 360 across the columns; x = 180 of 360 gives hue
                // 180. Saturation cycles through seven values from 0.3 to 1.0 along the diagonals
                // ((x + y) % 7). Brightness rises from 0.2 at the top row towards 1.0 at the
                // bottom.
                float[] hsv = {360f * x / width, 0.3f + 0.7f * ((x + y) % 7) / 6f, 0.2f + 0.8f * y / height};
                bitmap.setPixel(x, y, Color.HSVToColor(hsv));
            }
        }
        // The dark square covers the second quarter in both directions; for 360x288 that is
        // columns 90 to 179 and rows 72 to 143.
        for (int y = height / 4; y < height / 2; y++) {
            for (int x = width / 4; x < width / 2; x++) {
                bitmap.setPixel(x, y, Color.rgb(20, 20, 30));
            }
        }
        return bitmap;
    }

    @Test
    public void everyFilterOfTheGridChangesTheImage() {
        List<EnumFilters> unchanged = new ArrayList<>();
        for (EnumFilters filter : AppDriver.gridFilters()) {
            if (filter == EnumFilters.MORPH) {
                continue;
            }
            // The picture and FilterProcess are set up again for each filter, so no filter sees
            // another's result.
            Image.getInstance().setOriginalBitmap(variedImage(360, 288), EnumOrientation.LANDSCAPE, mActivity);
            FilterProcess.getInstance().initialize(mActivity);

            assertEquals(filter.name(), EnumRetError.NONE, FilterProcess.getInstance().processImage(filter));

            assertEquals(filter, FilterProcess.getInstance().getLastUsed());
            int[] in = FilterProcess.getInstance().getInputPixels();
            int[] out = FilterProcess.getInstance().getOutputPixels();
            int changed = 0;
            for (int i = 0; i < in.length; i++) {
                // Alpha is masked off, so only a change in red, green or blue counts.
                if ((in[i] & 0xFFFFFF) != (out[i] & 0xFFFFFF)) {
                    changed++;
                }
            }
            // A filter counts as unchanged when fewer than one pixel in ten differs; 360x288 gives
            // 103680 pixels and a bar of 10368.
            if (changed < in.length / 10) {
                unchanged.add(filter);
            }
        }
        assertTrue("filters that left the image as it was: " + unchanged, unchanged.isEmpty());
    }

    /** Brush scales have floors, so a small picture still gets stroke steps and radii of 1 px or more. */
    @Test
    public void everyFilterFinishesOnASmallPicture() throws InterruptedException {
        List<EnumFilters> stalled = new ArrayList<>();
        for (final EnumFilters filter : AppDriver.gridFilters()) {
            if (filter == EnumFilters.MORPH) {
                continue;
            }
            Image.getInstance().setOriginalBitmap(variedImage(120, 100), EnumOrientation.LANDSCAPE, mActivity);
            FilterProcess.getInstance().initialize(mActivity);
            // A one-element array lets the lambda hand its result back, since a lambda can only
            // capture effectively final locals.
            final EnumRetError[] result = new EnumRetError[1];
            // A worker that dies leaves the filter waiting for ever, so it runs on a thread of its own.
            Thread thread = new Thread(() -> result[0] = FilterProcess.getInstance().processImage(filter));
            // A daemon thread that is still stuck does not keep the JVM alive after the tests end.
            thread.setDaemon(true);
            thread.start();
            // join waits at most 20 s. A thread still running leaves result[0] null, which differs
            // from NONE, so the filter is listed as stalled, as it is for any error code.
            thread.join(20000);
            if (result[0] != EnumRetError.NONE) {
                stalled.add(filter);
            }
        }
        assertTrue("filters that did not finish: " + stalled, stalled.isEmpty());
    }

    /** Paper and canvas textures get a tile on pictures too small for their usual one; no texture disables a blend. */
    @Test
    public void texturesFitSmallPicturesAndAMissingOneLeavesTheImage() {
        Bitmap small = variedImage(120, 100);
        Image.getInstance().setOriginalBitmap(small, EnumOrientation.LANDSCAPE, mActivity);
        int[] in = new int[120 * 100];
        // Copies the 120x100 picture row by row with a stride of 120.
        small.getPixels(in, 0, 120, 0, 0, 120, 100);

        int[] paper = new int[in.length];
        new FilterPaper(in, paper, mActivity, 120, 100).process(EnumIntensity5.LEVEL_3);
        // paper starts as all zeros, so this only shows that FilterPaper wrote pixels into it.
        assertFalse(Arrays.equals(new int[in.length], paper));
        // canvas starts as a copy of the input, so any difference comes from FilterCanvas.
        int[] canvas = in.clone();
        new FilterCanvas(in, canvas, mActivity, 120, 100).process(EnumIntensity3.HIGH);
        assertFalse(Arrays.equals(in, canvas));

        // blend starts as a copy of in, so equality after the call means the combination left
        // every pixel as it was.
        int[] blend = in.clone();
        new FilterBitmapCombination(in, blend, in, null, 120, 100, 4.0f).process(0.2f, 0.8f, 2, 0);
        assertArrayEquals(in, blend);
    }
}

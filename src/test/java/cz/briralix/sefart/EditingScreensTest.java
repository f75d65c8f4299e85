/*
 * Works through the editing screens reached from the main screen: adjust (trim and scale), the
 * colour wheel, the selection mask and morph. Each test gets a started app and main screen from
 * setUp. It opens the child screen from the intent the main screen started and operates it with
 * touches and buttons. backToMain then hands the result back and resumes the main screen, so the
 * effect on the Image singleton, the settings and the displayed bitmap can be checked. The main
 * screen's controller is kept in a field because each child screen pauses and resumes it.
 */
package cz.briralix.sefart;

import static cz.briralix.sefart.AppDriver.touchPicture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditingScreensTest {

    /**
     * Set afresh for each test by setUp.
     */
    private ActivityController<ActivityMain> mMain;

    @Before
    public void setUp() {
        AppDriver.startedApp();
        mMain = AppDriver.mainScreen();
    }

    private ActivityMain main() {
        return mMain.get();
    }


    /** Opens the screen the main screen asked for, the main screen pausing meanwhile. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the main screen asked for a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The main screen is paused before the child is built.
        mMain.pause();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen has finished: its result goes back to the main screen, which resumes. */
    private void backToMain(Activity screen, Intent request) {
        // Only a finished screen hands back. A null request skips the result, for screens that
        // were started without one.
        assertTrue(screen.isFinishing());
        ShadowActivity finished = shadowOf(screen);
        if (request != null) {
            // The result code and data are whatever the finished screen set.
            shadowOf(main()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
        }
        mMain.resume();
    }

    private Intent nextForResult() {
        return shadowOf(main()).getNextStartedActivityForResult().intent;
    }

    private static int[] pixels(Bitmap bitmap) {
        // Row-major order, width pixels per row, so pixel (x, y) sits at y * width + x.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void adjustTrimsToTheFrameAndScalesIntoIt() {
        // portrait screen: the 360x288 picture stands 288 wide and 360 high
        main().filterMainAdjustOnClicked(null);
        AppDriver.pickMenuItem(R.id.trim);
        // Adjust is started without a result, so its effect is read from Image rather than from a
        // returned intent.
        ActivityAdjust adjust = open(ActivityAdjust.class, shadowOf(main()).getNextStartedActivity());
        // the bottom-right corner of the frame follows the touch, 8 pixels beyond it
        touchPicture(adjust, (ImageView) adjust.findViewById(R.id.adjust_preview), 288, 360, 250, 320);
        adjust.adjustOKOnClicked(null);
        backToMain(adjust, null);
        // 250 + 8 + 1 = 259 and 320 + 8 + 1 = 329: the frame ends 8 beyond the touched pixel, and
        // both ends count.
        assertEquals(259, Image.getInstance().getWidth());
        assertEquals(329, Image.getInstance().getHeight());
        // Once resumed, the main screen shows the trimmed bitmap.
        assertEquals(259, AppDriver.shownBitmap(main(), R.id.filter_main_preview).getWidth());

        main().filterMainAdjustOnClicked(null);
        AppDriver.pickMenuItem(R.id.scale);
        adjust = open(ActivityAdjust.class, shadowOf(main()).getNextStartedActivity());
        // the frame starts at four fifths; its top-left corner is pulled in, the frame staying centred
        touchPicture(adjust, (ImageView) adjust.findViewById(R.id.adjust_preview), 259, 329, 60, 70);
        adjust.adjustOKOnClicked(null);
        backToMain(adjust, null);
        // frame 145x198 over the 4/5 preview gives 181x247, rounded down to 16
        assertEquals(176, Image.getInstance().getWidth());
        assertEquals(240, Image.getInstance().getHeight());
    }

    @Test
    public void colourWheelStoresTheHueAndTheFilterRunsAgain() {
        // This filter makes the colour wheel icon appear. Its result is kept so the rerun can be
        // detected later.
        AppDriver.runFilter(main(), EnumFilters.BW_COLOR_RED);
        final int[] redSpot = Image.getInstance().getImageArray().clone();
        assertEquals(View.VISIBLE, main().findViewById(R.id.main_color_wheel_icon).getVisibility());

        // Cancel keeps the hue
        main().findViewById(R.id.main_color_wheel_icon).performClick();
        Intent request = nextForResult();
        ActivityColorWheel wheel = open(ActivityColorWheel.class, request);
        ImageView disc = wheel.findViewById(R.id.color_wheel);
        touchPicture(wheel, disc, 300, 300, 150, 150);
        wheel.colorWheelCancelOnClicked(null);
        backToMain(wheel, request);
        // Despite the touch, Cancel leaves the hue already stored.
        assertEquals(355, Settings.getInstance().getBWColorFilterHue());

        // a touch on the dark corner is ignored, one on the green disc is kept
        main().findViewById(R.id.main_color_wheel_icon).performClick();
        request = nextForResult();
        wheel = open(ActivityColorWheel.class, request);
        disc = wheel.findViewById(R.id.color_wheel);
        touchPicture(wheel, disc, 300, 300, 5, 5);
        wheel.colorWheelOKOnClicked(null);
        // Without backToMain here, this wheel's result is never delivered. A fresh wheel is then
        // built from the same request.
        assertEquals(355, Settings.getInstance().getBWColorFilterHue());

        wheel = open(ActivityColorWheel.class, request);
        disc = wheel.findViewById(R.id.color_wheel);
        touchPicture(wheel, disc, 300, 300, 150, 150);
        wheel.colorWheelOKOnClicked(null);
        backToMain(wheel, request);
        // The centre pixel of the 300x300 disc gives this hue.
        assertEquals(132, Settings.getInstance().getBWColorFilterHue());
        // the filter runs again, now keeping the green parts in colour
        AppDriver.waitFor(() -> !java.util.Arrays.equals(redSpot, Image.getInstance().getImageArray()));

        // the hue is stored: a new start of the app brings it back
        AppDriver.startedApp();
        assertEquals(132, Settings.getInstance().getBWColorFilterHue());
    }

    @Test
    public void maskLimitsTheFilterToItsRectangle() throws IOException {
        AppDriver.runFilter(main(), EnumFilters.SEPIA);
        // Input and output of the sepia run, cloned before the mask changes what FilterProcess
        // holds.
        int[] input = FilterProcess.getInstance().getInputPixels().clone();
        int[] output = FilterProcess.getInstance().getOutputPixels().clone();

        main().findViewById(R.id.main_mask_add).performClick();
        Intent request = nextForResult();
        // The mask is edited on ActivityFilterExtra, which the intFilter extra tells which filter
        // to serve.
        assertEquals(EnumFilters.ADD_SELECT_LAYER.ordinal(), request.getIntExtra("intFilter", -1));
        ActivityFilterExtra extra = open(ActivityFilterExtra.class, request);
        ImageView preview = extra.findViewById(R.id.filter_filter_extra_preview);
        extra.findViewById(R.id.filter_ext_shape).performClick();
        extra.findViewById(R.id.filter_ext_selection_shape_rectangle).performClick();
        // The two touches at picture pixels (40, 40) and (200, 240) span the rectangle.
        touchPicture(extra, preview, 288, 360, 40, 40);
        touchPicture(extra, preview, 288, 360, 200, 240);
        extra.filterExtendOKOnClicked(null);
        backToMain(extra, request);

        assertTrue(Settings.getInstance().isSelectionLayerCreated1());
        assertEquals(View.GONE, main().findViewById(R.id.main_mask_add).getVisibility());
        assertEquals(View.VISIBLE, main().findViewById(R.id.main_mask_edit).getVisibility());
        assertEquals(View.VISIBLE, main().findViewById(R.id.main_mask_remove).getVisibility());
        int[] shown = pixels(AppDriver.shownBitmap(main(), R.id.filter_main_preview));
        // Indices into the 288-wide pixels: (120, 140) lies inside the rectangle and (260, 320)
        // outside it.
        int inside = 140 * 288 + 120;
        int outside = 320 * 288 + 260;
        // Only RGB is compared, since the mask drops alpha. Inside, the filtered pixel shows;
        // outside, the input pixel shows.
        assertEquals(output[inside] & 0xFFFFFF, shown[inside] & 0xFFFFFF);
        assertEquals(input[outside] & 0xFFFFFF, shown[outside] & 0xFFFFFF);
        assertNotEquals(output[outside] & 0xFFFFFF, shown[outside] & 0xFFFFFF);

        main().findViewById(R.id.main_mask_remove).performClick();
        assertFalse(Settings.getInstance().isSelectionLayerCreated1());
        assertEquals(View.VISIBLE, main().findViewById(R.id.main_mask_add).getVisibility());
        shown = pixels(AppDriver.shownBitmap(main(), R.id.filter_main_preview));
        // With the mask removed, the filtered pixel shows outside the rectangle too.
        assertEquals(output[outside] & 0xFFFFFF, shown[outside] & 0xFFFFFF);

        // the layer made for this picture does not come along to a larger one
        File photo = new File(AppDriver.app().getCacheDir(), "large.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 480x400 picture, larger than 360x288 on both sides.
            FilterProcessTest.variedImage(480, 400).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AppDriver.pickPhoto(mMain, photo);
        assertEquals(400, AppDriver.shownBitmap(main(), R.id.filter_main_preview).getWidth());
        // It shows 400 wide on the portrait screen, and no selection layer is carried over to it.
        assertNull(Image.getInstance().getSelectionLayer1());
    }

    @Test
    public void morphBringsTheChangedImageBackAndUndoTakesAStepBack() {
        // Taken before the morph, so any change can be detected.
        int[] original = pixels(Image.getInstance().getOriginalBitmap());
        AppDriver.runFilter(main(), EnumFilters.MORPH);
        // Tapping MORPH in the grid starts ActivityFilterExtra for a result.
        Intent request = nextForResult();
        assertEquals(EnumFilters.MORPH.ordinal(), request.getIntExtra("intFilter", -1));
        ActivityFilterExtra extra = open(ActivityFilterExtra.class, request);
        ImageView preview = extra.findViewById(R.id.filter_filter_extra_preview);

        extra.findViewById(R.id.filter_ext_morph_up).performClick();
        extra.findViewById(R.id.filter_ext_select_morph_twist_left).performClick();
        // Choosing twist-left swaps which direction button is visible.
        assertEquals(View.VISIBLE, extra.findViewById(R.id.filter_ext_morph_left).getVisibility());
        assertEquals(View.GONE, extra.findViewById(R.id.filter_ext_morph_up).getVisibility());
        // Each touch applies one morph step to the Image bitmap at once, so the state after the
        // first step can be captured.
        touchPicture(extra, preview, 288, 360, 100, 120);
        int[] oneStep = pixels(Image.getInstance().getBitmap());
        assertFalse(java.util.Arrays.equals(original, oneStep));
        touchPicture(extra, preview, 288, 360, 190, 250);
        assertFalse(java.util.Arrays.equals(oneStep, pixels(Image.getInstance().getBitmap())));
        extra.findViewById(R.id.filter_ext_undo).performClick();
        // Undo returns to the state after the first step, not to the original.
        assertArrayEquals(oneStep, pixels(Image.getInstance().getBitmap()));

        extra.filterExtendOKOnClicked(null);
        // OK finishes with RESULT_OK, which backToMain then hands to the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(extra).getResultCode());
        backToMain(extra, request);
        assertEquals(EnumFilters.MORPH, FilterProcess.getInstance().getLastUsed());
        // The main screen shows the image as it was after the undo.
        assertArrayEquals(oneStep, pixels(AppDriver.shownBitmap(main(), R.id.filter_main_preview)));
    }
}

/*
 * Tests video handling in two ways. The first goes through the main screen's menu: it picks the
 * load-video item, captures the chooser intent, feeds back a file that holds no video, and checks
 * the settings and icons that remain. The second calls FilterProcess's video methods directly on a
 * generated frame, as a prepare call and then a run call per slot. It checks that several filters
 * change most of the frame in both slots.
 */
package cz.briralix.sefart;

import static cz.briralix.sefart.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import cz.briralix.sefart.datatypes.EnumRetError;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Test
    public void fileWithoutVideoTrackLeavesVideoModeAndSaysItCannotOpen() throws IOException {
        ActivityMain activity = AppDriver.mainScreenWithPicture();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.main_save_icon).performClick();
        AppDriver.pickMenuItem(R.id.load_vid);
        // The chooser wraps the real request; its EXTRA_INTENT carries the type asked for.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The file has an .mp4 name but plain text inside, so only its content makes it
        // unreadable.
        File notVideo = new File(app().getCacheDir(), "notes.mp4");
        try (FileOutputStream out = new FileOutputStream(notVideo)) {
            out.write("no video track here".getBytes("UTF-8"));
        }
        // receiveResult matches the chooser intent to the request code it was started with and
        // delivers the result to onActivityResult.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notVideo)));
        // The toast is checked by polling through AppDriver.waitFor, so it need not have appeared
        // by the time receiveResult returns.
        AppDriver.waitFor(() -> app().getString(R.string.cant_open_video).equals(ShadowToast.getTextOfLatestToast()));

        // Even after the failure, video mode and the chosen URI stay set, and of the icons checked
        // only the process-video icon is shown.
        assertTrue(Settings.getInstance().isVideoProcessing());
        assertEquals(Uri.fromFile(notVideo), Settings.getInstance().getVideoURI());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_process_video_icon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_trim_icon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_share_icon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_mask_add).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_mask_edit).getVisibility());
    }

    @Test
    public void processVideoFiltersAFrame() {
        // This class has no @Before, so this test resets the singletons itself.
        TestState.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (EnumFilters filter : new EnumFilters[]{EnumFilters.SEPIA, EnumFilters.POP_ART_01, EnumFilters.COMICS, EnumFilters.INTERLACE}) {
            // the first filter of a video prepares in step 1 and runs in step 3, the second in 2 and 4
            for (int slot = 1; slot <= 2; slot++) {
                Bitmap frame = FilterProcessTest.variedImage(320, 240);
                Bitmap filtered = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
                // as RunCodec prepares the filter before the frames, then runs it on each
                FilterProcess.getInstance().reinitialize();
                assertEquals(EnumRetError.NONE, FilterProcess.getInstance().initializeForVideo(activity, 320, 240));
                // The prepare call gets a null frame and its return value is not checked; only the
                // run in slot + 2 is asserted.
                FilterProcess.getInstance().processVideo(filter, slot, null, filtered);
                assertEquals(EnumRetError.NONE, FilterProcess.getInstance().processVideo(filter, slot + 2, frame, filtered));

                int changed = 0;
                // Samples every fourth pixel in both directions, which gives 80 x 60 = 4800
                // points. The assertion below needs more than 2400 of them changed.
                for (int y = 0; y < 240; y += 4) {
                    for (int x = 0; x < 320; x += 4) {
                        if ((frame.getPixel(x, y) & 0xFFFFFF) != (filtered.getPixel(x, y) & 0xFFFFFF)) {
                            changed++;
                        }
                    }
                }
                assertTrue(filter + " in slot " + slot + " changed the frame", changed > 80 * 60 / 2);
                // filtered started fully transparent black, so comparing it with a fresh empty
                // bitmap shows the filter wrote into it.
                assertFalse(filtered.sameAs(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
            }
        }
    }
}

/*
 * Drives ActivityMain end to end under Robolectric: loading a picked or shared photo, the ranked
 * filter grid, touch-set strength, adding filters up to the limit, saving, sharing and the
 * first-start and what's-new hints. Most tests begin through AppDriver, which resets state, loads
 * the database and settings and puts a generated picture in the Image singleton. User actions are
 * then replayed by clicks, menu picks, delivered results and touches. Outcomes are read from the
 * displayed bitmap, the Settings and Image singletons, toasts and started intents. Photo tests
 * write real JPEGs with an EXIF orientation tag into the cache directory, so decoding and turning
 * run on actual files.
 */
package cz.briralix.sefart;

import static cz.briralix.sefart.AppDriver.app;
import static cz.briralix.sefart.AppDriver.mainScreenWithPicture;
import static cz.briralix.sefart.AppDriver.shownBitmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.settings.EnumFileFormat;
import cz.briralix.sefart.settings.FavoriteFilter;
import cz.briralix.sefart.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /** A JPEG, wider than tall, with its left half red and its right half blue. */
    static File writePhoto(String name, int exifOrientation) throws IOException {
        // Every pixel is set, so each half is one flat colour. JPEG compression still blurs the
        // boundary, which is why the checks sample well inside a half.
        Bitmap bitmap = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 80; y++) {
                bitmap.setPixel(x, y, x < 80 ? Color.RED : Color.BLUE);
            }
        }
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The tag is written into the file after compression, so the stored pixels stay upright
        // and only the tag says how to turn them.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * Loose thresholds rather than equality, because JPEG shifts colours slightly. Pure red passes
     * and pure blue fails.
     */
    private static boolean isRed(int color) {
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }


    @Test
    public void loadedPhotoIsTurnedByItsExifOrientation() throws IOException {
        ActivityMain activity = mainScreenWithPicture();
        // The read permission is granted before the click, so the test can expect a chooser to
        // have been started for a result.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.filterMainLoadOnClicked(null);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        File photo = writePhoto("turned.jpg", ExifInterface.ORIENTATION_ROTATE_270);
        // The result is delivered against the chooser intent itself, which is how the shadow
        // matches it to the pending request.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // portrait screen: the 160x80 photo stands 80 wide; turned 270 degrees its red half is below
        Bitmap shown = shownBitmap(activity, R.id.filter_main_preview);
        assertEquals(80, shown.getWidth());
        assertEquals(160, shown.getHeight());
        // In the 80x160 picture, (40, 20) lies in the top half and (40, 140) in the bottom half.
        assertFalse(isRed(shown.getPixel(40, 20)));
        assertTrue(isRed(shown.getPixel(40, 140)));

        // A second pick on the same screen with a normal tag shows red at the top again, so the
        // new photo's orientation is applied, not the previous one's.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(writePhoto("upright.jpg", ExifInterface.ORIENTATION_NORMAL))));
        shown = shownBitmap(activity, R.id.filter_main_preview);
        assertTrue(isRed(shown.getPixel(40, 20)));
    }

    @Test
    public void photoSharedByAnotherAppIsShown() throws IOException {
        TestState.reset();
        // Unlike the other tests, no AppDriver.startedApp runs here. The activity is built
        // directly from an ACTION_SEND intent carrying the photo's file URI as EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(writePhoto("shared.jpg", ExifInterface.ORIENTATION_NORMAL)));
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, send).setup().get();

        Bitmap shown = shownBitmap(activity, R.id.filter_main_preview);
        // It gives the same 80-wide picture with red at the top as the upright photo picked in the
        // test above.
        assertEquals(80, shown.getWidth());
        assertTrue(isRed(shown.getPixel(40, 20)));
    }

    @Test
    public void gridListsFiltersRankedByUseAndATapShowsTheResult() {
        AppDriver.startedApp();
        // Six filters get a count of 90 and every other grid filter gets 10, so the leading group
        // is unambiguous.
        List<EnumFilters> top = Arrays.asList(EnumFilters.SEPIA, EnumFilters.CARTOON, EnumFilters.RAIN,
                EnumFilters.HUNTER, EnumFilters.COMICS, EnumFilters.X_PROCESS);
        for (EnumFilters filter : AppDriver.gridFilters()) {
            Settings.getInstance().setFilterCountItem(filter, top.contains(filter) ? 90 : 10);
        }
        // The counts are set before mainScreen builds the activity, so they are in place when the
        // grid is filled.
        ActivityMain activity = AppDriver.mainScreen().get();

        GridView grid = activity.findViewById(R.id.filter_gridview);
        // The adapter holds exactly the filters that generateSupportedList gives.
        assertEquals(AppDriver.gridFilters().size(), grid.getAdapter().getCount());
        // the grid starts with two of the six most used filters
        assertTrue(top.contains(grid.getAdapter().getItem(0)));
        assertTrue(top.contains(grid.getAdapter().getItem(1)));

        // Cloned, so the comparison below is made against the pixels as they were before
        // filtering, even if the array is later rewritten in place.
        int[] before = Image.getInstance().getImageArray().clone();
        AppDriver.runFilter(activity, EnumFilters.SEPIA);

        assertEquals(EnumFilters.SEPIA, FilterProcess.getInstance().getLastUsed());
        Bitmap shown = shownBitmap(activity, R.id.filter_main_preview);
        // The view shows the very bitmap the Image singleton holds, not a copy.
        assertSame(Image.getInstance().getBitmap(), shown);
        int[] after = new int[before.length];
        // The displayed pixels are read row by row into an array the length of the old one, which
        // relies on the filter keeping the picture's size.
        shown.getPixels(after, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        assertFalse(Arrays.equals(before, after));
        // After a filter has run, the add-filter icon is offered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_add_filter_icon).getVisibility());
    }


    @Test
    public void touchSetsTheStrengthAndShowsTheBlend() throws IOException {
        AppDriver.startedApp();
        // The controller is kept and not just the activity, because pickPhoto later pauses and
        // resumes the screen through it.
        ActivityController<ActivityMain> main = AppDriver.mainScreen();
        ActivityMain activity = main.get();
        AppDriver.runFilter(activity, EnumFilters.SEPIA);

        View preview = activity.findViewById(R.id.filter_main_preview);
        AppDriver.touch(activity, preview, 0.5f, 0.5f);

        // half way across is 0.5 * 1.3 = 65 %
        assertEquals("65%", ShadowToast.getTextOfLatestToast());
        // The stored ratio is the fraction behind the toast, so 65% is 0.65.
        assertEquals(0.65f, Settings.getInstance().getVideoBlendRatio1(), 0.02f);
        // At lowered strength the screen shows the blended bitmap instead of the plain filtered
        // one.
        assertSame(Image.getInstance().getBlendedBitmap(), shownBitmap(activity, R.id.filter_main_preview));

        // near the left edge of the picture it is clamped to a quarter
        AppDriver.touch(activity, preview, 0.25f, 0.5f);
        assertEquals("25%", ShadowToast.getTextOfLatestToast());

        // a picked photo of another shape: touches are mapped onto it afresh
        AppDriver.pickPhoto(main, writePhoto("narrow.jpg", ExifInterface.ORIENTATION_NORMAL));
        // The filter runs again because the newly picked photo replaced the filtered picture.
        AppDriver.runFilter(activity, EnumFilters.SEPIA);
        // a third of the way across the 80 pixel wide picture
        AppDriver.touchPicture(activity, (android.widget.ImageView) preview, 80, 160, 30, 80);
        assertEquals("48%", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Finds the count whose FavoriteFilter.getFilter equals the filter's ordinal. A filter that
     * has never been counted gives 0.
     */
    private static int usageCount(EnumFilters filter) {
        for (FavoriteFilter favorite : Settings.getInstance().getFilterCountList()) {
            if (favorite.getFilter() == filter.ordinal()) {
                return favorite.getCount();
            }
        }
        return 0;
    }

    @Test
    public void addFilterKeepsTheResultCountsItAndStopsAtTheLimit() {
        ActivityMain activity = mainScreenWithPicture();
        AppDriver.runFilter(activity, EnumFilters.SEPIA);
        // Cloned right after the run, so it holds the result as it stood before the add.
        int[] result = FilterProcess.getInstance().getOutputPixels().clone();
        int sepiaCount = usageCount(EnumFilters.SEPIA);

        activity.findViewById(R.id.main_add_filter_icon).performClick();

        assertEquals(app().getString(R.string.filter_added), ShadowToast.getTextOfLatestToast());
        // The add raises the number of stacked filters from none to one.
        assertEquals(1, Settings.getInstance().getFiltersCount());
        int[] original = new int[result.length];
        Bitmap kept = Image.getInstance().getOriginalBitmap();
        kept.getPixels(original, 0, kept.getWidth(), 0, 0, kept.getWidth(), kept.getHeight());
        // After the add, the original bitmap holds the filtered result, so the next filter is
        // applied on top of it.
        assertTrue(Arrays.equals(result, original));
        assertEquals(View.GONE, activity.findViewById(R.id.main_add_filter_icon).getVisibility());
        // The add also counts as one more use of the filter.
        assertEquals(sepiaCount + 1, usageCount(EnumFilters.SEPIA));

        // the full version combines five filters: four added ones and the one on screen
        AppDriver.runFilter(activity, EnumFilters.X_PROCESS);
        // Three direct increments take the count from 1 to 4 without running three more filters.
        Settings.getInstance().addFiltersCount();
        Settings.getInstance().addFiltersCount();
        Settings.getInstance().addFiltersCount();
        // At 4, the add is refused: the toast names the limit of five and the count stays at 4.
        activity.findViewById(R.id.main_add_filter_icon).performClick();
        assertEquals(app().getString(R.string.filter_count_restriction_pre) + " 5 " + app().getString(R.string.filter_count_restriction_full_post_photo),
                ShadowToast.getTextOfLatestToast());
        assertEquals(4, Settings.getInstance().getFiltersCount());
    }

    private static File[] savedFiles() {
        // Saved images go to a SEFART folder under the public DCIM directory. listFiles gives null
        // while that folder does not exist, and this becomes an empty array so the count is 0.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SEFART");
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void saveWritesTheImageToDcimAndAsksForStorage() {
        ActivityMain activity = mainScreenWithPicture();

        // without storage permission it is asked for, and a refusal says why it is needed
        activity.filterMainStoreOnClicked(null);
        // The store button raises a popup whose save item is then picked. Without the permission,
        // nothing is written.
        AppDriver.pickMenuItem(R.id.save);
        assertEquals(0, savedFiles().length);
        // The refusal is handed to the activity directly, with the request code the test supplies
        // and a single denied result.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.allow_storage), ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.filterMainStoreOnClicked(null);
        AppDriver.pickMenuItem(R.id.save);
        File[] files = savedFiles();
        assertEquals(1, files.length);
        // The name is SART_, then two groups of six digits, then an upper-case .JPG extension.
        assertTrue(files[0].getName().matches("SART_\\d{6}_\\d{6}\\.JPG"));
        assertTrue(files[0].length() > 0);

        // The first file is deleted, so savedFiles()[0] below can only be the newly saved one.
        files[0].delete();
        Settings.getInstance().setFileFormat(EnumFileFormat.PNG);
        activity.filterMainStoreOnClicked(null);
        AppDriver.pickMenuItem(R.id.save);
        // Once the format setting is PNG, the next save carries a .PNG extension.
        assertTrue(savedFiles()[0].getName().endsWith(".PNG"));
    }

    /** The mean of each colour channel. */
    private static double[] meanColour(Bitmap bitmap) {
        // Sums each channel over all pixels, then divides by the pixel count. Alpha is ignored.
        double[] mean = new double[3];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                mean[0] += Color.red(pixel);
                mean[1] += Color.green(pixel);
                mean[2] += Color.blue(pixel);
            }
        }
        for (int i = 0; i < 3; i++) {
            mean[i] /= bitmap.getWidth() * bitmap.getHeight();
        }
        return mean;
    }

    /**
     * Sum of the absolute channel differences. It is 0 for equal means and at most 765.
     */
    private static double distance(double[] a, double[] b) {
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) + Math.abs(a[2] - b[2]);
    }

    @Test
    public void shareStartsAChooserWithAFileProviderUri() {
        ActivityMain activity = mainScreenWithPicture();
        // a filter at lowered strength: the blend on screen is what is shared
        AppDriver.runFilter(activity, EnumFilters.SEPIA);
        // The touch at the middle lowers the strength to 65%, as the touch test shows, so a blend
        // is on screen.
        AppDriver.touch(activity, activity.findViewById(R.id.filter_main_preview), 0.5f, 0.5f);
        activity.findViewById(R.id.main_share_icon).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI is a content URI under the app's FileProvider authority, and the send
        // intent grants the receiver read access to it.
        assertEquals("content", uri.getScheme());
        assertEquals("cz.briralix.sefart.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The shared file is read back from the cache and compared by mean colour. It must be
        // within 2 of the blend and more than 5 further than that from the full-strength bitmap,
        // which shows that the blend was shared.
        double[] sent = meanColour(BitmapFactory.decodeFile(new File(app().getCacheDir(), "sefart.jpg").getPath()));
        double toBlend = distance(sent, meanColour(Image.getInstance().getBlendedBitmap()));
        assertTrue(toBlend < 2);
        assertTrue(distance(sent, meanColour(Image.getInstance().getBitmap())) > toBlend + 5);
    }

    @Test
    public void firstStartInfoShowsOnceAndWhatsNewAfterAnUpgrade() {
        AppDriver.startedApp();
        // Built without mainScreen, which sets the main-menu info flag, so the first-start hint is
        // left to show.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View info = activity.findViewById(R.id.filter_main_first_start);
        assertEquals(View.VISIBLE, info.getVisibility());
        // A fresh first start shows no what's-new dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        info.performClick();
        assertEquals(View.GONE, info.getVisibility());

        // a restart after an upgrade from version 1
        Settings.getInstance().setFirstInstallVersionInt(1);
        // Stored, so the restart's Settings.load reads the older install version.
        Settings.getInstance().storeSettings();
        AppDriver.startedApp();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.filter_main_first_start).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Extended Morph filter"));
        // After showing the dialog, the stored what's-new version becomes 2.
        assertEquals(2, Settings.getInstance().getWhatsNewVersionInt());
    }
}

/*
 * Reproduces the app's start and a user's actions for the Robolectric tests. startedApp resets
 * state and loads the database and settings. mainScreen then puts a generated landscape picture
 * into the Image singleton and builds ActivityMain over whatever settings are in place, so
 * startedApp goes first. The remaining helpers tap grid items, pick popup menu entries, deliver
 * picker results and send touches. Filters finish on background threads, so waitFor and the looper
 * idling after each action let the tests see completed results.
 */
package cz.briralix.sefart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import cz.briralix.sefart.filters.EnumFilters;

import cz.briralix.sefart.image.EnumOrientation;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.persistance.SefARTDatabase;
import cz.briralix.sefart.settings.Settings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Drives the app in tests the way the start screen and a user do. */
final class AppDriver {

    private AppDriver() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the start screen does before it hands on to the main screen: the database and settings. */
    static void startedApp() {
        // The reset comes first, so the database and settings load into fresh singletons.
        TestState.reset();
        SefARTDatabase.getInstance().initialize(app());
        Settings.getInstance().load();
    }

    /** A started app whose camera took a picture: the main screen shows it, past its first-start hints. */
    static ActivityMain mainScreenWithPicture() {
        startedApp();
        return mainScreen().get();
    }

    /** The main screen, over the settings in place, showing a picture the camera took. */
    static ActivityController<ActivityMain> mainScreen() {
        Settings.getInstance().setMainMenuInfo(true);
        // The 360x288 generated picture is set as the original bitmap before the activity exists.
        Image.getInstance().setOriginalBitmap(FilterProcessTest.variedImage(360, 288), EnumOrientation.LANDSCAPE, app());
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(ActivityMain.class, new Intent(app(), ActivityMain.class)).setup();
    }

    /** A photo picked from the gallery on the main screen, which pauses while the picker shows. */
    static void pickPhoto(ActivityController<ActivityMain> main, File photo) {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.get().filterMainLoadOnClicked(null);
        Intent chooser = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The screen is paused while the picker is in front and resumed after the result arrives.
        main.pause();
        shadowOf(main.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        main.resume();
    }

    /** The filters of the main screen's grid, as its generateSupportedList gives them. */
    @SuppressWarnings("unchecked")
    static List<EnumFilters> gridFilters() {
        try {
            // generateSupportedList is private, so it is reached by reflection and called on a new
            // ActivityMain that was never set up.
            Method supported = ActivityMain.class.getDeclaredMethod("generateSupportedList");
            supported.setAccessible(true);
            return (List<EnumFilters>) supported.invoke(new ActivityMain());
        } catch (ReflectiveOperationException e) {
            // Any reflective failure fails the test.
            throw new AssertionError(e);
        }
    }

    /** A tap on the filter in the main screen's grid, waiting until its result shows. */
    static void runFilter(Activity activity, EnumFilters filter) {
        GridView grid = activity.findViewById(R.id.filter_gridview);
        int position = -1;
        // Every item is scanned, so with a duplicate the last match wins.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) == filter) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError(filter + " is not in the grid");
        }
        // Clicked with a null view; the position also serves as the item id.
        grid.performItemClick(null, position, position);
        final ProgressBar progress = activity.findViewById(R.id.filter_main_progressbar);
        // The progress bar being hidden marks the end of the filter run.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** Runs the main looper until the condition holds, for work that background threads finish. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 60 seconds of wall time.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idles the looper to run whatever has been posted, then sleeps 5 ms so background
            // threads can progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last background step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the popup menu that is showing. */
    static void pickMenuItem(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // The listener is called directly, and the looper then idles so its effects land before
        // the test goes on.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch at the given fraction of the view's width and height, handed to the activity. */
    static void touch(Activity activity, View view, float xFraction, float yFraction) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // A single ACTION_DOWN at screen coordinates: the view's on-screen origin plus the given
        // fraction of its size. No ACTION_UP follows.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                location[0] + view.getWidth() * xFraction, location[1] + view.getHeight() * yFraction, 0);
        // Handed to the activity's onTouchEvent, not dispatched through the view.
        activity.onTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch on the pixel (x, y) of the picture that the image view shows fitted and centred. */
    static void touchPicture(Activity activity, android.widget.ImageView view, int pictureWidth, int pictureHeight, int x, int y) {
        // Fit-centre arithmetic: the smaller ratio scales the picture, the leftover space is split
        // equally, and +0.5 aims at the pixel's centre. For example, a 300x300 picture in a
        // 600x800 view gives scale 2, left 0 and top 100, so pixel (150, 150) lands at (301, 401).
        float scale = Math.min((float) view.getWidth() / pictureWidth, (float) view.getHeight() / pictureHeight);
        float left = (view.getWidth() - pictureWidth * scale) / 2;
        float top = (view.getHeight() - pictureHeight * scale) / 2;
        touch(activity, view, (left + (x + 0.5f) * scale) / view.getWidth(), (top + (y + 0.5f) * scale) / view.getHeight());
    }

    static Bitmap shownBitmap(Activity activity, int imageViewId) {
        android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) activity.findViewById(imageViewId)).getDrawable();
        // Null when the view has no drawable; otherwise the drawable is taken to be a
        // BitmapDrawable.
        return drawable == null ? null : ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
    }
}

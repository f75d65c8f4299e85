/*
 * Starts whatever activity the manifest names as launcher, found from the package manager's launch
 * intent rather than by name. The test answers the camera permission request by calling the
 * activity directly, then renders the window to a PNG. At the end it casts the activity to
 * ActivityCamera, so it only works while the launcher activity is an ActivityCamera.
 */
package cz.briralix.sefart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The phone's part of starting the app: launch the manifest's launcher activity, grant the camera
 * permission it asks for, and save a picture of the screen to target/start-screen.png, naming the
 * preview size the camera opened at.
 * Run it with: mvn -B test -Dtest=StartAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppExample {

    @Test
    public void startTheApp() throws IOException, ReflectiveOperationException {
        // Resolves the manifest's launcher through Robolectric's package manager. If there is
        // none, the intent is null and the next line fails with a NullPointerException.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, launcher).setup();
        Activity activity = controller.get();

        // the user allows the camera when the app asks: the dialog pauses the screen, the answer
        // comes, the screen resumes
        controller.pause();
        // grantPermissions makes later permission checks succeed. The call below then hands the
        // activity the answer that the framework would deliver after the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        activity.onWindowFocusChanged(true);
        // Runs the tasks posted to the main thread during resume and focus, so layout is finished
        // before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the window has zero width or height, so the decor view must
        // already be laid out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Camera.Size preview = ActivityCameraTest.openCamera((ActivityCamera) activity).getParameters().getPreviewSize();
        System.out.println("Screen saved to " + file.getAbsolutePath() + "; camera preview " + preview.width + "x" + preview.height);
    }
}

/*
 * Robolectric tests of the camera start screen. They cover opening the back camera and its
 * preview, switching to the front camera, the flash and resolution menus, taking a picture by
 * button or tap, loading a photo or video, and the permission paths. Each test starts from
 * TestState.reset(), builds ActivityCamera through startScreen with the camera permission granted,
 * and checks the Settings and Image singletons and the intent that opens ActivityMain. Private
 * camera state is read by reflection, and stored choices are checked by resetting and starting
 * again.
 */
package cz.briralix.sefart;

import static cz.briralix.sefart.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cz.briralix.sefart.camera.CameraDeviceManager;
import cz.briralix.sefart.camera.EnumAspectRatio;
import cz.briralix.sefart.datatypes.EnumCameraFlashMode;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.settings.Settings;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityCameraTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    /** The start screen, the user having allowed the camera before. */
    private static ActivityCamera startScreen() {
        // Granted before the activity is built so it opens the camera instead of asking;
        // refusedCameraPermissionShowsAMessage builds without it to get the request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        // Window focus is delivered by hand, since the callers go on to check the open camera and
        // its preview.
        camera.onWindowFocusChanged(true);
        return camera;
    }

    /** The camera the start screen has open. */
    static Camera openCamera(ActivityCamera activity) throws ReflectiveOperationException {
        // Reads the private mCameraManager and its private mCamera by reflection, so renaming
        // either field makes these tests fail with a ReflectiveOperationException.
        Field manager = ActivityCamera.class.getDeclaredField("mCameraManager");
        manager.setAccessible(true);
        Field camera = CameraDeviceManager.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(manager.get(activity));
    }

    private static Intent capture(ActivityCamera activity) {
        // A null view is passed, so the capture handler must not use its argument.
        activity.cameraCaptureOnClicked(null);
        return pictureTaken(activity);
    }

    private static Intent pictureTaken(ActivityCamera activity) {
        // Idling the main looper runs what the capture left queued on the main thread; only after
        // that are the finishing activity and the started ActivityMain visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void startScreenOpensTheCameraAndItsPreview() throws ReflectiveOperationException {
        ActivityCamera activity = startScreen();

        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof SurfaceView);
        Camera camera = openCamera(activity);
        assertNotNull(camera);
        assertTrue(((ShadowCamera) shadowOf(camera)).isPreviewing());
        // Id 0 here and 1 after the switch in the front camera test tell the back and front
        // cameras apart.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_flash_icon).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_back_icon).getVisibility());
        // the back camera's 1600x1200 pictures give a 1440 wide resolution, height a multiple of 16
        assertEquals(1440, Settings.getInstance().getCameraResolutionWidth());
        // 1440 × 1200 / 1600 = 1080, and 1072 = 67 × 16 is the largest multiple of 16 not above
        // it.
        assertEquals(1072, Settings.getInstance().getCameraResolutionHeight());
    }

    @Test
    public void refusedCameraPermissionShowsAMessage() {
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The refusal is delivered by calling onRequestPermissionsResult directly with request
        // code 11 and a denied result.
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.allow_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureOpensTheMainScreenWithThePictureAtTheChosenResolution() {
        capture(startScreen());
        assertEquals(1440, Image.getInstance().getWidth());
        assertEquals(1072, Image.getInstance().getHeight());
        // Pixel (100, 500) lies in the left part of the picture and must be red, so the back
        // camera's picture is not mirrored.
        int left = Image.getInstance().getOriginalBitmap().getPixel(100, 500);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);

        // a tap on the preview takes a picture once touch capture is on; a square is cut from its middle
        TestState.reset();
        ActivityCamera activity = startScreen();
        View preview = activity.findViewById(R.id.camera_preview);
        // With touch capture still off, the tap does nothing, and after idling the activity is
        // still running.
        preview.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        Settings.getInstance().setTouchCapture(true);
        // A 1:1 cut from the 1440 × 1072 picture keeps the shorter side, giving the 1072 × 1072
        // square checked below.
        Settings.getInstance().setCameraAspectRatio(EnumAspectRatio.AR_1_1);
        preview.performClick();
        pictureTaken(activity);
        assertEquals(1072, Image.getInstance().getWidth());
        assertEquals(1072, Image.getInstance().getHeight());
    }

    @Test
    public void switchChangesToTheFrontCameraWhosePictureIsMirrored() {
        ActivityCamera activity = startScreen();
        activity.findViewById(R.id.camera_back_icon).performClick();

        assertTrue(Settings.getInstance().isCameraFront());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The flash button is hidden while the front camera is in use.
        assertEquals(View.GONE, activity.findViewById(R.id.camera_flash_icon).getVisibility());

        capture(activity);
        // 1280x960 front pictures come at 1080x800; green was on the left, mirrored it is on the right
        Bitmap picture = Image.getInstance().getOriginalBitmap();
        // 1080 × 960 / 1280 = 810, and 800 = 50 × 16 is the largest multiple of 16 not above it.
        assertEquals(1080, picture.getWidth());
        assertEquals(800, picture.getHeight());
        // Pixel (1000, 400) near the right edge must be green and (80, 400) must be red, the
        // reverse of the back camera's layout.
        assertTrue(Color.green(picture.getPixel(1000, 400)) > 200 && Color.red(picture.getPixel(1000, 400)) < 60);
        assertTrue(Color.red(picture.getPixel(80, 400)) > 200);
    }

    @Test
    public void flashMenuSetsTheModeOnTheCameraAndTheIcon() throws ReflectiveOperationException {
        ActivityCamera activity = startScreen();
        ImageButton flash = activity.findViewById(R.id.camera_flash_icon);
        flash.performClick();
        android.view.Menu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // All five flash modes are offered for the back camera.
        for (int i = 0; i < 5; i++) {
            assertTrue(menu.getItem(i).isVisible());
        }
        AppDriver.pickMenuItem(R.id.torch);

        // The choice must reach the open camera's parameters, Settings and the button's bitmap,
        // which is compared pixel for pixel with sameAs.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openCamera(activity).getParameters().getFlashMode());
        assertEquals(EnumCameraFlashMode.TORCH, Settings.getInstance().getCameraSelectedFlashMode());
        Bitmap torch = ((BitmapDrawable) app().getResources().getDrawable(R.drawable.flash_torch_metallic)).getBitmap();
        assertTrue(((BitmapDrawable) flash.getDrawable()).getBitmap().sameAs(torch));

        // the choice is stored: the next start brings it back on the camera and the icon
        TestState.reset();
        // After the reset, this start can only take the torch mode from what was stored.
        activity = startScreen();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openCamera(activity).getParameters().getFlashMode());
        flash = activity.findViewById(R.id.camera_flash_icon);
        assertTrue(((BitmapDrawable) flash.getDrawable()).getBitmap().sameAs(torch));
    }

    @Test
    public void resolutionMenuStoresTheChosenSize() {
        ActivityCamera activity = startScreen();
        // Setting 512 × 384 first makes picking res_hi a real change, which the restart below must
        // show.
        Settings.getInstance().setCameraResolution(512, 384);
        activity.cameraResolutionOnClicked(null);
        android.view.Menu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The high item's title is the computed 1440:1072 with a leading space, and the medium
        // item is hidden for this camera.
        assertEquals(" 1440:1072", menu.findItem(R.id.res_hi).getTitle().toString());
        assertFalse(menu.findItem(R.id.res_medium).isVisible());
        AppDriver.pickMenuItem(R.id.res_hi);

        // stored: a restart reads it back
        AppDriver.startedApp();
        // After AppDriver.startedApp the values must come from storage, not from the menu pick.
        assertEquals(1440, Settings.getInstance().getCameraResolutionWidth());
        assertEquals(1072, Settings.getInstance().getCameraResolutionHeight());
    }

    @Test
    public void loadFromTheCameraMenuOpensTheMainScreenWithThePhotoOrVideo() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityCamera activity = startScreen();
        activity.findViewById(R.id.camera_save_icon).performClick();
        AppDriver.pickMenuItem(R.id.load);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = ActivityMainTest.writePhoto("picked.jpg", ExifInterface.ORIENTATION_NORMAL);
        // The picker's reply is simulated with RESULT_OK and a file: URI pointing at the photo
        // just written.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("intLoaded", false));
        assertFalse(next.getBooleanExtra("intVideo", true));
        // The area is compared as a product, so the check holds whichever way the loaded image is
        // turned.
        assertEquals(160 * 80, Image.getInstance().getWidth() * Image.getInstance().getHeight());

        activity = startScreen();
        activity.findViewById(R.id.camera_save_icon).performClick();
        AppDriver.pickMenuItem(R.id.load_vid);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps the actual picker intent in EXTRA_INTENT, and that intent's type asks
        // for video.
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri video = Uri.fromFile(new File(app().getCacheDir(), "clip.mp4"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(video));
        next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("intVideo", false));
        // A video is passed to ActivityMain as a URI string extra, and Settings marks video
        // processing as on.
        assertEquals(video.toString(), next.getStringExtra("intUri"));
        assertTrue(Settings.getInstance().isVideoProcessing());

        // without storage permission the video load asks for it, and the grant opens the video picker
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = startScreen();
        activity.findViewById(R.id.camera_save_icon).performClick();
        AppDriver.pickMenuItem(R.id.load_vid);
        // The request code is taken from the recorded request, so the test does not depend on its
        // value.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is set on the app before the result is delivered, so any permission check made
        // after the result sees it granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void noCameraStartGoesStraightToTheMainScreen() {
        AppDriver.startedApp();
        // Stored before the reset, so the new activity can only get the flag from storage.
        Settings.getInstance().setNoCameraStart(true);
        Settings.getInstance().storeSettings();
        TestState.reset();

        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Going straight to ActivityMain, the screen never asks for the camera permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}

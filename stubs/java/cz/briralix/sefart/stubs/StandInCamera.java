/*
 * open fills each shadow camera's parameters by id and records on the shadow whether it is the
 * front one, which takePicture reads to choose its colours.
 */
package cz.briralix.sefart.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's cameras (android.hardware.Camera) under Robolectric, which reports no
 * camera and takes empty pictures. Camera 0 looks back and has a flash, camera 1 looks to the
 * front; each has picture and preview sizes. takePicture hands the JPEG callback, on the main
 * thread, a real JPEG at the picture size set in the parameters: a generated frame whose left half
 * is red and right half blue on the back camera, green and yellow on the front one.
 */
@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

    private static final int BACK = 0;
    private static final int FRONT = 1;

    @RealObject
    private Camera mCamera;
    private boolean mFront;

    @Implementation
    protected static int getNumberOfCameras() {
        // Always 2 here, whatever the host; on a device the count comes from the hardware.
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = cameraId == FRONT ? 270 : 90;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId != BACK && cameraId != FRONT) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        if (cameraId == BACK) {
            parameters.set("picture-size-values", "1600x1200,1280x720");
            parameters.set("picture-size", "1600x1200");
            parameters.set("preview-size-values", "1280x960,1280x720,640x480");
            parameters.set("preview-size", "1280x960");
            parameters.set("flash-mode-values", "auto,on,off,red-eye,torch");
            parameters.set("flash-mode", "off");
        } else {
            parameters.set("picture-size-values", "1280x960,640x480");
            parameters.set("picture-size", "1280x960");
            parameters.set("preview-size-values", "640x480");
            parameters.set("preview-size", "640x480");
            parameters.remove("flash-mode-values");
            parameters.remove("flash-mode");
        }
        parameters.set("whitebalance-values", "auto,daylight,cloudy-daylight");
        parameters.set("whitebalance", "auto");
        camera.setParameters(parameters);
        StandInCamera standIn = Shadow.extract(camera);
        standIn.mFront = cameraId == FRONT;
        return camera;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        Camera.Size size = mCamera.getParameters().getPictureSize();
        boolean front = mFront;
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        paint.setColor(front ? Color.GREEN : Color.RED);
        canvas.drawRect(0, 0, size.width / 2f, size.height, paint);
        paint.setColor(front ? Color.YELLOW : Color.BLUE);
        canvas.drawRect(size.width / 2f, 0, size.width, size.height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        final byte[] data = out.toByteArray();
        stopPreview();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, mCamera);
                }
            }
        });
    }
}

/*
 * Every open goes through open(), which first closes any camera held, then picks a camera by
 * facing and fixes the picture and preview sizes that the getters report. openCamera adds a single
 * SurfaceView whose holder calls back into this class. mSurfaceReady and mPreviewing together
 * decide when the preview display is attached, so startPreview may run before or after the surface
 * exists. capturePicture needs a running preview and clears mPreviewing when the picture arrives,
 * so startPreview must be called again to resume. releasePreviewImage undoes the view side and
 * closeCamera the camera side, each separately.
 */
package cz.briralix.sefart.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import cz.briralix.sefart.settings.Settings;

import java.io.IOException;
import java.util.List;

/**
 * Drives the back and the front camera through android.hardware.Camera: opens one at its largest
 * picture size, shows its preview in a SurfaceView inside the preview frame, sets the flash and
 * takes pictures. The back camera's flash and white balance modes go to Settings.
 */
public class CameraDeviceManager implements SurfaceHolder.Callback {

    /**
     * Context for the preview and mask views this class creates.
     */
    private final Activity mActivity;
    /**
     * Frame supplied by the caller; this class only adds and removes its own preview and mask
     * views in it.
     */
    private final FrameLayout mPreviewFrame;
    private SurfaceView mPreviewView;
    private MaskView mMaskView;
    /**
     * Null while no camera is open; every public method that touches it checks for null first.
     */
    private Camera mCamera;
    /**
     * True from surfaceCreated until surfaceDestroyed or releasePreviewImage; the preview display
     * can only be attached while it is true.
     */
    private boolean mSurfaceReady = false;
    /**
     * True from startPreview until stopPreview, closeCamera or a taken picture; capturePicture
     * refuses while it is false.
     */
    private boolean mPreviewing = false;
    /**
     * Picture size chosen by open; 0 until a camera has been opened.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Preview size chosen by open, nearest in ratio to the picture size.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    public CameraDeviceManager(Activity activity, FrameLayout previewFrame) {
        mActivity = activity;
        mPreviewFrame = previewFrame;
    }

    /**
     * Id of the first front camera, or -1 when there is none.
     */
    public int findFrontCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Opens the camera to read its picture size and modes; the caller closes it again.
     */
    public boolean preOpenCamera(boolean front) {
        // open releases any camera held first, so a failure here leaves no camera open, e.g.
        // asking for the front camera on a device without one.
        if (!open(front)) {
            return false;
        }
        // Only the back camera's modes are collected into Settings.
        if (!front) {
            Camera.Parameters parameters = mCamera.getParameters();
            Settings settings = Settings.getInstance();
            if (parameters.getSupportedFlashModes() != null) {
                for (String mode : parameters.getSupportedFlashModes()) {
                    // Modes already listed are skipped, so repeated calls add each mode only once;
                    // a null list in Settings means no mode has been added yet.
                    if (settings.getCameraFlashModes() == null || !settings.getCameraFlashModes().contains(mode)) {
                        settings.addCameraFlashMode(mode);
                    }
                }
            }
            if (parameters.getSupportedWhiteBalance() != null) {
                for (String mode : parameters.getSupportedWhiteBalance()) {
                    if (settings.getCameraWhiteModes() == null || !settings.getCameraWhiteModes().contains(mode)) {
                        settings.addCameraWhiteMode(mode);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Opens the camera and puts its preview view into the preview frame.
     */
    public boolean openCamera(boolean front) {
        if (!open(front)) {
            return false;
        }
        // A reopen reuses the view already in the frame, so only one SurfaceView ever reports to
        // this callback.
        if (!isPreviewFrameLayout()) {
            mPreviewView = new SurfaceView(mActivity);
            mPreviewView.getHolder().addCallback(this);
            // Index 0 puts the preview beneath the mask view and anything else in the frame.
            mPreviewFrame.addView(mPreviewView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return true;
    }

    public void closeCamera() {
        if (mCamera != null) {
            // Releasing the camera also ends its preview; the preview view stays in the frame for
            // the next openCamera.
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
    }

    /**
     * Starts the preview turned by the given degrees. It shows once the preview view's surface
     * exists.
     */
    public void startPreview(int rotation) {
        if (mCamera == null) {
            return;
        }
        // Degrees as Camera.setDisplayOrientation takes them: 0, 90, 180 or 270.
        mCamera.setDisplayOrientation(rotation);
        // Without a surface the preview starts with no display; surfaceCreated attaches it later
        // because mPreviewing is already true.
        if (mSurfaceReady) {
            setPreviewDisplay();
        }
        mCamera.startPreview();
        mPreviewing = true;
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        mPreviewing = false;
    }

    /**
     * Takes a picture of the running preview; the callback gets it decoded. False when no preview
     * runs or the camera refuses.
     */
    public boolean capturePicture(final ImageCallback callback) {
        if (mCamera == null || !mPreviewing) {
            return false;
        }
        try {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // the camera stops its preview to take a picture
                    mPreviewing = false;
                    // An empty or missing JPEG gives the callback null, as does a byte array that
                    // does not decode.
                    Bitmap picture = null;
                    if (data != null && data.length > 0) {
                        picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    callback.Callback(picture);
                }
            });
        } catch (RuntimeException e) {
            Log.e("CameraDeviceManager", "[capturePicture] " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Takes the preview view and its mask out of the preview frame.
     */
    public void releasePreviewImage() {
        if (mPreviewView != null) {
            mPreviewFrame.removeView(mPreviewView);
            mPreviewView = null;
        }
        if (mMaskView != null) {
            mPreviewFrame.removeView(mMaskView);
            mMaskView = null;
        }
        // The surface goes with its view, so a new view must report surfaceCreated before a
        // preview can be displayed.
        mSurfaceReady = false;
    }

    /**
     * Whether the preview view stands in the preview frame.
     */
    public boolean isPreviewFrameLayout() {
        // Checking the parent as well catches a view that has been detached from the frame.
        return mPreviewView != null && mPreviewView.getParent() == mPreviewFrame;
    }

    /**
     * Dims the preview outside the part that the aspect ratio keeps; ORIGINAL keeps all.
     */
    public void setMask(EnumAspectRatio aspectRatio) {
        // The mask is created once, over the preview at index 0, and reused for later ratio
        // changes.
        if (mMaskView == null) {
            mMaskView = new MaskView(mActivity);
            mPreviewFrame.addView(mMaskView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        mMaskView.setAspectRatio(aspectRatio);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public void setFlashAuto() {
        setFlash(Camera.Parameters.FLASH_MODE_AUTO);
    }

    public void setFlashOn() {
        setFlash(Camera.Parameters.FLASH_MODE_ON);
    }

    public void setFlashOff() {
        setFlash(Camera.Parameters.FLASH_MODE_OFF);
    }

    public void setFlashRedEye() {
        setFlash(Camera.Parameters.FLASH_MODE_RED_EYE);
    }

    public void setFlashTorch() {
        setFlash(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        // A preview started before the surface existed is attached here; when no preview runs yet,
        // startPreview attaches it instead.
        if (mCamera != null && mPreviewing) {
            setPreviewDisplay();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that startPreview skips attaching until a new surface is created.
        mSurfaceReady = false;
    }

    private int findCamera(int facing) {
        // One CameraInfo is reused for every id.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids run from 0 to the camera count minus one and the first match wins, so with two front
        // cameras the lower id is chosen.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Opens the camera at its largest picture size, with the preview size nearest to the
     * picture's aspect ratio.
     */
    private boolean open(boolean front) {
        // Starts from a closed state, so switching cameras or repeating preOpenCamera never leaves
        // two cameras open.
        closeCamera();
        int id = findCamera(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        if (id < 0) {
            return false;
        }
        try {
            // Camera.open throws when the camera is in use or not allowed; mCamera then stays
            // null.
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e("CameraDeviceManager", "[open] " + e.getMessage());
            mCamera = null;
            return false;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size picture = largest(parameters.getSupportedPictureSizes());
        // Starts from the largest preview size and replaces it only with a strictly nearer ratio.
        // E.g. with a 4000x3000 picture (ratio 1.333), a largest preview of 1920x1080 (1.778,
        // distance 0.444) gives way to 1440x1080 (distance 0), and a later 640x480, also at
        // distance 0, does not replace it.
        Camera.Size preview = largest(parameters.getSupportedPreviewSizes());
        float pictureRatio = (float) picture.width / picture.height;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            float ratio = (float) size.width / size.height;
            if (Math.abs(ratio - pictureRatio) < Math.abs((float) preview.width / preview.height - pictureRatio)) {
                preview = size;
            }
        }
        // JPEG, so the bytes the picture callback receives decode with BitmapFactory.
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setPictureSize(picture.width, picture.height);
        parameters.setPreviewSize(preview.width, preview.height);
        // All settings are applied in one call, and the fields below record the same sizes for the
        // getters.
        mCamera.setParameters(parameters);
        mWidth = picture.width;
        mHeight = picture.height;
        mPreviewWidth = preview.width;
        mPreviewHeight = preview.height;
        return true;
    }

    private static Camera.Size largest(List<Camera.Size> sizes) {
        // The first size is the starting candidate, and equal areas keep the earlier entry.
        Camera.Size largest = sizes.get(0);
        for (Camera.Size size : sizes) {
            // Compares areas as ints, e.g. 4000x3000 gives 12000000.
            if (size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        return largest;
    }

    private void setPreviewDisplay() {
        try {
            // Reached only when a camera is open and the view's surface exists, from startPreview
            // or surfaceCreated.
            mCamera.setPreviewDisplay(mPreviewView.getHolder());
        } catch (IOException e) {
            Log.e("CameraDeviceManager", "[setPreviewDisplay] " + e.getMessage());
        }
    }

    private void setFlash(String mode) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // A mode the camera does not list is ignored, so e.g. setFlashTorch on a camera without a
        // torch leaves the flash as it was; a camera with no flash reports a null list.
        if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(mode)) {
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Dims the preview outside the centred square that a 1:1 picture keeps.
     */
    private static class MaskView extends View {
        private final Paint mPaint = new Paint();
        private EnumAspectRatio mAspectRatio = EnumAspectRatio.ORIGINAL;

        MaskView(Context context) {
            super(context);
            mPaint.setColor(0xA0000000);
        }

        void setAspectRatio(EnumAspectRatio aspectRatio) {
            mAspectRatio = aspectRatio;
            // invalidate makes onDraw run again with the new ratio.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Any ratio other than AR_1_1 draws nothing, which leaves the whole preview clear.
            if (mAspectRatio != EnumAspectRatio.AR_1_1) {
                return;
            }
            int width = getWidth();
            int height = getHeight();
            // The square's side is the shorter dimension, e.g. a 1080x1920 view gives side 1080,
            // so the bars cover rows 0..420 and 1500..1920.
            int side = Math.min(width, height);
            // In a landscape view the bars go left and right of the centred square; otherwise they
            // go above and below it.
            if (width > height) {
                canvas.drawRect(0, 0, (width - side) / 2f, height, mPaint);
                canvas.drawRect((width + side) / 2f, 0, width, height, mPaint);
            } else {
                canvas.drawRect(0, 0, width, (height - side) / 2f, mPaint);
                canvas.drawRect(0, (height + side) / 2f, width, height, mPaint);
            }
        }
    }
}

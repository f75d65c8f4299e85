/*
 * Single-method callback through which a captured picture is handed back to the caller.
 */
package cz.briralix.sefart.camera;

import android.graphics.Bitmap;

/**
 * Receives the picture CameraDeviceManager.capturePicture took; null when the camera gave no
 * picture.
 */
public interface ImageCallback {
    void Callback(Bitmap bmp);
}

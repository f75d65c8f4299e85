/*
 * Runs the camera screen. It probes the front and back cameras for a capture size, shows a preview
 * with border panels filling unused screen space, and hands a captured photo, a picked gallery
 * image or a picked video on to ActivityMain before finishing. Camera work waits for the runtime
 * CAMERA permission; after that, onResume opens the device and onPause closes it, while
 * preOpenCamera opens each camera only briefly to record sizes in the shared Settings singleton.
 * Captures return through CaptureFrontImageCallback, which crops or scales the bitmap into the
 * shared Image singleton, and picker results return through onActivityResult. Flash and resolution
 * choices made in popups are written to Settings and reapplied when the camera next opens or an
 * image is captured.
 */
package cz.briralix.sefart;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import cz.briralix.sefart.camera.CameraDeviceManager;
import cz.briralix.sefart.camera.EnumAspectRatio;
import cz.briralix.sefart.camera.ImageCallback;
import cz.briralix.sefart.datatypes.EnumCameraFlashMode;
import cz.briralix.sefart.image.EnumOrientation;
import cz.briralix.sefart.image.EnumRotation;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.image.ImageUtilities;
import cz.briralix.sefart.persistance.SefARTDatabase;
import cz.briralix.sefart.settings.Settings;
import cz.briralix.sefart.utilities.UriPath;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ActivityCamera extends AppCompatActivity
{
  /**
   * Request codes for the three runtime-permission prompts; onRequestPermissionsResult tells them
   * apart only by these values, so they must stay distinct from one another.
   */
  private static final int MY_PERMISSIONS_REQUEST_CAMERA = 11;
  private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 13;
  private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE_VIDEO = 14;
  /**
   * Request codes for the image and video pickers, matched in onActivityResult; they differ so one
   * picker's result is never handled as the other's.
   */
  private static final int PICK_IMAGE_REQUEST = 22; // The request code
  private static final int PICK_VIDEO_REQUEST = 23; // The request code
  /**
   * Camera wrapper bound to the camera_preview frame; it is replaced whenever it is null or
   * reports no preview frame layout, so code must read it again after any call that may rebuild
   * it.
   */
  private CameraDeviceManager mCameraManager;
  /**
   * True only once CAMERA permission is known to be granted; onResume, onPause, onStop,
   * onWindowFocusChanged and the camera switch leave the camera alone while it is false.
   */
  private boolean            mCameraEnabledPermission;
  /**
   * Created once in the constructor and passed to every capture call, so all captured bitmaps
   * arrive in the same Callback.
   */
  private CaptureFrontImageCallback
                             mImagePostProcessCallback;
  // This activity
  private ActivityCamera     mActivity;

  // Video
  private boolean            mVideo    = false;
  /**
   * mLoaded, mVideo and mURI travel to ActivityMain as extras in nextActivity. A gallery image
   * sets loaded true with no video, a picked video sets all three, and a camera capture sets
   * loaded false.
   */
  private boolean            mLoaded   = false;
  private Uri                mURI      = null;

  /**
   * Only field defaults are set here; mActivity stays null until onCreate assigns it, so nothing
   * that uses it may run before onCreate.
   */
  public ActivityCamera()
  {
    super();
    this.mCameraEnabledPermission = false;
    this.mImagePostProcessCallback = new CaptureFrontImageCallback();

    this.mActivity = null;
  }

  /**
   * Setup order matters: the language is applied before the layout is inflated, and the database
   * and settings are loaded before any setting is read. Camera work starts only after the preview
   * frame exists.
   */
  @Override
  protected void onCreate(Bundle b)
  {
    super.onCreate(b);

    if (getSupportActionBar() != null)
      getSupportActionBar().hide();
    
    // Language
    Settings.getInstance().updateLanguage(this);

    setContentView(R.layout.activity_camera);

    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Initialize images database
    SefARTDatabase.getInstance().initialize(this.getBaseContext());

    // Load preferences
    Settings.getInstance().load();

    // mActivity serves as the context inside listeners and the inner callback, where this refers
    // to another object.
    this.mActivity = this;
    mLoaded = false;

    // Open shutter
    if (Settings.getInstance().isShutterSound() && Settings.getInstance().getShutter() == null)
    {
      // The shutter player is kept in Settings and created only when it is missing, so recreating
      // this activity reuses the same player.
      Settings.getInstance().setShutter(MediaPlayer.create(this.mActivity, R.raw.shutter_01_silent_3));
    }

    // With the no-camera-start option, only the first pass through here skips the camera:
    // setStarted marks it, so a later return to this screen shows the camera as usual.
    if  (Settings.getInstance().isNoCameraStart() && ! Settings.getInstance().isStarted())
    {
      Settings.getInstance().setStarted();

      // Leaves straight for ActivityMain with the default extras: not loaded, no video, empty URI.
      this.nextActivity();
      this.finish();
    }
    else
    {
      FrameLayout previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
      // The manager is built before the permission check so the front camera lookup can run. A
      // negative findFrontCamera result means no front camera; the front choice is then forced
      // off, so a stored front selection cannot be used.
      this.mCameraManager = new CameraDeviceManager(this, previewFrame);
      if (this.mCameraManager != null)
      {
        if ( this.mCameraManager.findFrontCamera() >= 0)
        {
          ImageButton button = (ImageButton) findViewById(R.id.camera_back_icon);
          button.setVisibility(View.VISIBLE);
          Settings.getInstance().setCameraFrontAvailable(true);
        }
        else
        {
          Settings.getInstance().setCameraFrontAvailable(false);
          Settings.getInstance().setCameraFront(false);
        }
      }
      // Without permission the camera stays closed here, and the answer to the request arrives in
      // onRequestPermissionsResult, which finishes the setup. With permission, preOpenCamera
      // probes sizes now and onResume opens the camera.
      mCameraEnabledPermission = false;
      if (ContextCompat.checkSelfPermission(this.mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
      {
        this.requestPermission();
      }
      else
      {
        mCameraEnabledPermission = true;
        this.preOpenCamera();
      }
    }
    
    // First install version
    if (Settings.getInstance().getFirstInstallVersionInt() < 1)
    {
      // 1st install
      Log.e("ActivityMain", "[onCreate] First install");

      // Get version info
      try 
      {
        // Version index
        String vname = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        int    vcode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        // Version name and code are recorded only while the stored first-install code is below 1,
        // so later launches keep the values from the first run. If the package lookup fails,
        // nothing is stored and the check repeats on the next launch.
        Settings.getInstance().setFirstInstallVersionStr(vname);
        Settings.getInstance().setFirstInstallVersionInt(vcode);
        Settings.getInstance().storeSettings();

        Log.e("ActivityMain", "[onCreate] First install - " + String.valueOf(vcode) + ":" + vname);
      } 
      catch (PackageManager.NameNotFoundException e) 
      {
        e.printStackTrace();
      }
    }

  }

  /**
   * Resumes whichever flow had to wait for a permission, chosen by request code. An empty
   * grantResults array counts as denied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
  {
    Log.i("ActivityCamera", "[onRequestPermissionsResult]");
    switch (requestCode)
    {
      case MY_PERMISSIONS_REQUEST_CAMERA:
      {
        // If request is cancelled, the result arrays are empty.
        if  (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // CAMERA permission
          this.mCameraEnabledPermission = true;

          // The manager may be missing here, so it is rebuilt before use; preOpenCamera uses it
          // without a null check.
          if (this.mCameraManager == null)
          {
            FrameLayout previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
            this.mCameraManager      = new CameraDeviceManager(this, previewFrame);
            Log.w("ActivityCamera", "[onRequestPermissionsResult] Recreate Camera Manager");
          }

          // Open camera
          this.preOpenCamera();
          // openCamera is not called here. It runs from onResume, which only opens the camera once
          // mCameraEnabledPermission is true.
          this.prepareLayout();
        }
        else
        {
          this.mCameraEnabledPermission = false;
          Toast.makeText(this, R.string.allow_camera, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case MY_PERMISSIONS_REQUEST_READ_STORAGE:
      {
        // If request is cancelled, the result arrays are empty.
        if  (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Same image picker as loadImageProcess, launched once storage permission has been
          // granted.
          Intent intent = new Intent();
          intent.setType("image/*");
          intent.setAction(Intent.ACTION_GET_CONTENT);
          intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
          startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
        }
        else
        {
          Toast.makeText(this, R.string.allow_storage, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case MY_PERMISSIONS_REQUEST_READ_STORAGE_VIDEO:
      {
        if  (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // loadVideoProcess checks the permission again, now finds it granted and launches the
          // video picker.
          this.loadVideoProcess();
        }
        else
        {
          Toast.makeText(this, R.string.allow_storage, Toast.LENGTH_LONG).show();
        }
        break;
      }
    }
  }

  /**
   * prepareLayout reads view widths and heights, so it runs again on focus changes rather than
   * only in onCreate, where the views have not been measured yet.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) 
  {
    if (this.mCameraEnabledPermission)
    {
      this.prepareLayout();
    }
  }

  @Override
  public void onResume()
  {
    Log.i("ActivityCamera", "[onResume]");
    super.onResume();
    
    if (this.mCameraEnabledPermission)
    {
      // A manager whose preview frame layout is gone is replaced by a fresh one on the
      // camera_preview frame before opening; onPause closed the previous device.
      if (this.mCameraManager == null || ! this.mCameraManager.isPreviewFrameLayout())
      {
        FrameLayout previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
        this.mCameraManager = new CameraDeviceManager(this, previewFrame);
      }
  
      // Open camera
      this.openCamera();
    }

  }

  @Override
  protected void onPause()
  {
    Log.i("ActivityCamera", "[onPause]");

    super.onPause();
    // Pairs with onResume: each resume with permission opens the camera and each pause closes it.
    if (this.mCameraEnabledPermission)
    {
      // Close camera
      this.closeCamera();
    }
  }

  @Override
  protected void onStop()
  {
    Log.i("ActivityCamera", "[onStop]");

    super.onStop();
    if (this.mCameraEnabledPermission)
    {
      // Releases the manager's preview image once the screen is no longer visible. The manager
      // itself is kept, and onResume reuses it if its preview frame is still present.
      this.mCameraManager.releasePreviewImage();
    }
  }

  /**
   * Tap-on-preview capture, active only when the touch-capture setting is on; unlike the capture
   * button, it plays no shutter sound.
   */
  public void captureOnClicked(View view)
  {
    if (Settings.getInstance().isTouchCapture())
    {
      if (this.mCameraManager == null)
      {
        Log.w("ActivityCamera", "[captureOnClicked] Camera pointer is NULL!");
        return;
      }
      // The bitmap comes back through mImagePostProcessCallback; the boolean result only decides
      // whether the log line is written.
      if (this.mCameraManager.capturePicture(this.mImagePostProcessCallback))
      {
        Log.i("ActivityCamera", "[captureOnClicked] Processing picture ...");
      }
    }
  }

  /**
   * Capture button handler. It always requests a capture, and the shutter sound plays whenever the
   * setting is on and a player exists, whatever capturePicture returned.
   */
  public void cameraCaptureOnClicked(View view)
  {
    if (this.mCameraManager == null)
    {
      Log.w("ActivityCamera", "[cameraCaptureOnClicked] Camera pointer is NULL!");
      return;
    }
    if (this.mCameraManager.capturePicture(this.mImagePostProcessCallback))
    {
      Log.i("ActivityCamera", "[cameraCaptureOnClicked] Processing picture ...");
    }

    // Shutter
    if  (Settings.getInstance().isShutterSound() && Settings.getInstance().getShutter() != null)
    {
      Settings.getInstance().getShutter().start();
    }
  }

  /**
   * Builds the flash popup from the flash modes stored in Settings. Choosing an item applies it to
   * the camera, stores it and updates the flash icon, and openCamera reapplies it on the next open
   * of the back camera.
   */
  public void cameraFlashOnClicked(View view)
  {
    Button button = (Button) findViewById(R.id.camera_button_popup_pivot);

    PopupMenu popup = new PopupMenu(this.mActivity, button);
    popup.getMenuInflater().inflate(R.menu.popup_flash, popup.getMenu());

    // Modes
    boolean menu = false;
    if (Settings.getInstance().getCameraFlashModes() != null)
    {
      // Each mode name is lower-cased and matched by substring in the order auto, on, off, red,
      // torch; the first match wins, so one name enables at most one item. Items are addressed by
      // position 0 to 4, so the entries in popup_flash must keep that order to match the ids
      // handled below.
      for (String mode : Settings.getInstance().getCameraFlashModes())
      {
        if (mode.toLowerCase().contains("auto"))
        {
          popup.getMenu().getItem(0).setVisible(true);
          menu = true;
        }
        else if (mode.toLowerCase().contains("on"))
        {
          popup.getMenu().getItem(1).setVisible(true);
          menu = true;
        }
        else if (mode.toLowerCase().contains("off"))
        {
          popup.getMenu().getItem(2).setVisible(true);
          menu = true;
        }
        else if (mode.toLowerCase().contains("red"))
        {
          popup.getMenu().getItem(3).setVisible(true);
          menu = true;
        }
        else if (mode.toLowerCase().contains("torch"))
        {
          popup.getMenu().getItem(4).setVisible(true);
          menu = true;
        }
      }
    }

    // The popup opens only if at least one mode matched; with no modes stored or none recognised,
    // the click does nothing.
    if (menu)
    {
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
      {
        @Override
        public boolean onMenuItemClick(MenuItem item) 
        {
          switch (item.getItemId()) 
          {
            case R.id.auto:
            {
              mCameraManager.setFlashAuto();
              Settings.getInstance().setCameraSelectedFlashMode(EnumCameraFlashMode.AUTO);
              Settings.getInstance().storeSettings();
              setFlashIcon(EnumCameraFlashMode.AUTO);
              return true;
            }
            case R.id.on:
            {
              mCameraManager.setFlashOn();
              Settings.getInstance().setCameraSelectedFlashMode(EnumCameraFlashMode.ON);
              Settings.getInstance().storeSettings();
              setFlashIcon(EnumCameraFlashMode.ON);
              return true;
            }
            case R.id.off:
            {
              mCameraManager.setFlashOff();
              Settings.getInstance().setCameraSelectedFlashMode(EnumCameraFlashMode.OFF);
              Settings.getInstance().storeSettings();
              setFlashIcon(EnumCameraFlashMode.OFF);
              return true;
            }
            case R.id.redeye:
            {
              mCameraManager.setFlashRedEye();
              Settings.getInstance().setCameraSelectedFlashMode(EnumCameraFlashMode.REDEYE);
              Settings.getInstance().storeSettings();
              setFlashIcon(EnumCameraFlashMode.REDEYE);
              return true;
            }
            case R.id.torch:
            {
              mCameraManager.setFlashTorch();
              Settings.getInstance().setCameraSelectedFlashMode(EnumCameraFlashMode.TORCH);
              Settings.getInstance().storeSettings();
              setFlashIcon(EnumCameraFlashMode.TORCH);
              return true;
            }
          }
          return true;
        }
      });

      //force icons
      try 
      {
        // Looks up PopupMenu's private mPopup field by name and calls setForceShowIcon(true) on
        // its helper so item icons are drawn. If the field or method is absent, the Throwable is
        // caught and printed and the popup still opens, just without forced icons.
        Field[] fields = popup.getClass().getDeclaredFields();
        for (Field field : fields) {
          if ("mPopup".equals(field.getName())) {
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popup);
            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                .getClass().getName());
            Method setForceIcons = classPopupHelper.getMethod(
                "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
            break;
          }
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
      popup.show();
    }
  }

  /**
   * Builds the resolution popup from the list that preOpenCamera stored for the current camera. A
   * choice only updates and stores the setting, which the capture callback reads when it scales
   * the next shot.
   */
  public void cameraResolutionOnClicked(View view)
  {
    Button button = (Button) findViewById(R.id.camera_button_popup_pivot);

    PopupMenu popup = new PopupMenu(this.mActivity, button);
    popup.getMenuInflater().inflate(R.menu.popup_resolution, popup.getMenu());

    // Resolutions
    List<Point> resolutionList = null;
    // Only the selected width is kept, so list entries are compared with it by width alone.
    int         resolutionSelected = 0;
    if (Settings.getInstance().isCameraFront())
    {
      resolutionList = Settings.getInstance().getFrontCameraResolutionList();
      resolutionSelected = Settings.getInstance().getFrontCameraResolutionWidth();
    }
    else
    {
      resolutionList = Settings.getInstance().getCameraResolutionList();
      resolutionSelected = Settings.getInstance().getCameraResolutionWidth();
    }

    if (resolutionList != null && resolutionList.size() > 0)
    {
      String   before = "[";
      String   after  = "]";
      // The entry whose width equals the selected one is shown in brackets: with entry 1440x800
      // and 1440 selected the title reads [1440:800], otherwise it reads 1440:800 with a leading
      // space.
      if (resolutionList.get(0).x != resolutionSelected)
      {
        before = " ";
        after  = "";
      }
      popup.getMenu().getItem(0).setTitle(before + String.valueOf(resolutionList.get(0).x) + ":" + String.valueOf(resolutionList.get(0).y) + after);
      popup.getMenu().getItem(0).setVisible(true);

      // Up to three menu items are filled by position from the first three list entries; items
      // past the list size are left as inflated.
      if (resolutionList.size() > 1)
      {
        before = "[";
        after  = "]";
        if (resolutionList.get(1).x != resolutionSelected)
        {
          before = " ";
          after  = "";
        }
        popup.getMenu().getItem(1).setTitle(before + String.valueOf(resolutionList.get(1).x) + ":" + String.valueOf(resolutionList.get(1).y) + after);
        popup.getMenu().getItem(1).setVisible(true);
      }

      if (resolutionList.size() > 2)
      {
        before = "[";
        after  = "]";
        if (resolutionList.get(2).x != resolutionSelected)
        {
          before = " ";
          after  = "";
        }
        popup.getMenu().getItem(2).setTitle(before + String.valueOf(resolutionList.get(2).x) + ":" + String.valueOf(resolutionList.get(2).y) + after);
        popup.getMenu().getItem(2).setVisible(true);
      }

      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
      {
        @Override
        public boolean onMenuItemClick(MenuItem item) 
        {
          switch (item.getItemId()) 
          {
            // Stores entry 0 of the current camera's list as that camera's resolution; the stored
            // width and height are the limits the capture callback scales to.
            case R.id.res_hi:
            {
              if (Settings.getInstance().isCameraFront())
              {
                int w = Settings.getInstance().getFrontCameraResolutionList().get(0).x;
                int h = Settings.getInstance().getFrontCameraResolutionList().get(0).y;
              
                Settings.getInstance().setFrontCameraResolution(w, h);
              }
              else
              {
                int w = Settings.getInstance().getCameraResolutionList().get(0).x;
                int h = Settings.getInstance().getCameraResolutionList().get(0).y;
              
                Settings.getInstance().setCameraResolution(w, h);
              }
              Settings.getInstance().storeSettings();

              return true;
            }
            case R.id.res_medium:
            {
              if (Settings.getInstance().isCameraFront())
              {
                int w = Settings.getInstance().getFrontCameraResolutionList().get(1).x;
                int h = Settings.getInstance().getFrontCameraResolutionList().get(1).y;
              
                Settings.getInstance().setFrontCameraResolution(w, h);
              }
              else
              {
                int w = Settings.getInstance().getCameraResolutionList().get(1).x;
                int h = Settings.getInstance().getCameraResolutionList().get(1).y;
              
                Settings.getInstance().setCameraResolution(w, h);
              }
              Settings.getInstance().storeSettings();

              return true;
            }
            // Stores entry 2 of the back camera list as the back camera resolution.
            case R.id.res_low:
            {
              int w = Settings.getInstance().getCameraResolutionList().get(2).x;
              int h = Settings.getInstance().getCameraResolutionList().get(2).y;
              
              Settings.getInstance().setCameraResolution(w, h);
              Settings.getInstance().storeSettings();

              return true;
            }
          }
          return true;
        }
      });

      //force icons
      try 
      {
        Field[] fields = popup.getClass().getDeclaredFields();
        for (Field field : fields) {
          if ("mPopup".equals(field.getName())) {
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popup);
            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
            break;
          }
        }
      } 
      catch (Throwable e) 
      {
        e.printStackTrace();
      }
      popup.show();
    }
  }

  /**
   * Switches between the front and back cameras; it acts only when a front camera was found in
   * onCreate and camera permission is granted.
   */
  public void cameraCameraSwitchOnClicked(View view)
  {
    if (Settings.getInstance().isCameraFrontAvailable() && this.mCameraEnabledPermission)
    {
      // The open device is stopped and closed and the preview image released before the setting
      // flips, so the other camera can then be probed and opened.
      this.closeCamera();
      this.mCameraManager.releasePreviewImage();
      
      if (Settings.getInstance().isCameraFront())
      {
        Settings.getInstance().setCameraFront(false);

        // Re-Open Camera
        if (this.mCameraManager == null || ! this.mCameraManager.isPreviewFrameLayout())
        {
          FrameLayout  previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
          this.mCameraManager = new CameraDeviceManager(this, previewFrame);
        }
        // preOpenCamera must run before openCamera: it opens the newly selected camera only to
        // record its sizes and flash state, then closes it, and openCamera opens it again for the
        // preview. prepareLayout in between resizes the border panels for the new preview size.
        this.preOpenCamera();
        this.prepareLayout();
        this.openCamera();
      }
      else
      {
        Settings.getInstance().setCameraFront(true);

        // Re-Open Camera
        if (this.mCameraManager == null || ! this.mCameraManager.isPreviewFrameLayout())
        {
          FrameLayout  previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
          this.mCameraManager = new CameraDeviceManager(this, previewFrame);
        }
        this.preOpenCamera();
        this.prepareLayout();
        this.openCamera();
      }
    }
  }

  /**
   * Popup on the load icon offering an image or a video from storage.
   */
  public void cameraLoadOnClicked(View view)
  {
    ImageButton button = (ImageButton) findViewById(R.id.camera_save_icon);

    PopupMenu popup = new PopupMenu(this.mActivity, button);
    popup.getMenuInflater().inflate(R.menu.popup_load_cam, popup.getMenu());

    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        switch (item.getItemId())
        {
          case R.id.load:
          {
            loadImageProcess();
            return true;
          }
          case R.id.load_vid:
          {
            loadVideoProcess();
            return true;
          }
        }
        return true;
      }
    });

    //force icons
    try
    {
      Field[] fields = popup.getClass().getDeclaredFields();
      for (Field field : fields) {
        if ("mPopup".equals(field.getName())) {
          field.setAccessible(true);
          Object menuPopupHelper = field.get(popup);
          Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
          Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
          setForceIcons.invoke(menuPopupHelper, true);
          break;
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    popup.show();
  }

  /**
   * Closes the camera first when permission means it may be open. Without storage permission it
   * only requests it, and onRequestPermissionsResult launches the picker under
   * MY_PERMISSIONS_REQUEST_READ_STORAGE.
   */
  public void loadImageProcess()
  {
    // Close camera
    if (this.mCameraEnabledPermission)
      this.closeCamera();

    // Load image
    if (ContextCompat.checkSelfPermission(this.mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ContextCompat.checkSelfPermission(this.mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
        // Request the permission
        ActivityCompat.requestPermissions(this.mActivity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_READ_STORAGE);
      }
    }
    else
    {
      // EXTRA_LOCAL_ONLY asks the picker for content already on the device; the chosen item comes
      // back to onActivityResult under PICK_IMAGE_REQUEST.
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
      startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }
  }

  /**
   * Video counterpart of loadImageProcess, with its own permission request code so that a grant
   * resumes the video picker rather than the image picker; it does not close the camera.
   */
  private void loadVideoProcess()
  {
    if (ContextCompat.checkSelfPermission(this.mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ContextCompat.checkSelfPermission(this.mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
        // Request the permission
        ActivityCompat.requestPermissions(this.mActivity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_READ_STORAGE_VIDEO);
      }
    }
    else
    {
      Intent intent = new Intent();
      intent.setType("video/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
      startActivityForResult(Intent.createChooser(intent, "Select Video"), PICK_VIDEO_REQUEST);
    }
  }

  /**
   * Handles picker results. Both branches need RESULT_OK and a non-null data URI, so a cancelled
   * picker leaves the user on the camera screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Image
    if  (requestCode == PICK_IMAGE_REQUEST
        && resultCode == RESULT_OK)
    {
      if  (data != null && data.getData() != null)
      {
        // Reset video
        Settings.getInstance().setVideoReset();

        Uri uri = data.getData();

        Log.i("ActivityCamera", "[onActivityResult] " + uri);

        try
        {
          // Get Media data
          Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
          // EXIF orientation needs a file path. When UriPath yields none, or the file cannot be
          // read, orientation stays 0 and that value is passed to loadImage.
          ExifInterface exif = null;
          String inputFile = UriPath.getPath(this, uri);
          if (inputFile != null && inputFile.length() > 0)
          {
            try
            {
              exif = new ExifInterface(inputFile);
            } catch (IOException e)
            {
              e.printStackTrace();
            }
          }
          int orientation = 0;
          if (exif != null)
          {
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
          }
          // loadImage gets the current screen orientation and the EXIF value; afterwards the
          // extras mark a loaded still image with no URI before moving on.
          if (bitmap != null)
          {
            // Load image
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
              ImageUtilities.loadImage(bitmap, EnumOrientation.LANDSCAPE, orientation, false, this.mActivity);
            }
            else
            {
              ImageUtilities.loadImage(bitmap, EnumOrientation.PORTRAIT, orientation, false, this.mActivity);
            }
            mLoaded = true;
            mVideo = false;
            mURI = null;
            mActivity.nextActivity();
          }
        }
        catch (IOException e)
        {
          // If decoding fails, the error is only printed and this activity stays open.
          e.printStackTrace();
        }

      }
    }

    // Video
    if  (requestCode == PICK_VIDEO_REQUEST
        && resultCode == RESULT_OK)
    {
      // Earlier video state is reset, then the video flags are set and the picked video's URI,
      // length and orientation are recorded in Settings.
      if  (data != null && data.getData() != null)
      {
        Settings.getInstance().setVideoReset();
        Settings.getInstance().setVideoFromCamera(true);
        Settings.getInstance().setVideoProcessing(true);

        // Retrieve media data
        Uri    uri          = data.getData();

        Log.i("ActivityCamera", "[onActivityResult] Open video " + uri);

        // Defaults for unreadable metadata are length 0 and orientation -1. Any exception while
        // reading or parsing leaves both at these values, because the orientation is parsed last
        // and the catch resets the length.
        long extractedLength = 0L;
        int extractedOrientation = -1;
        try 
        {
          // Check video duration
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          retriever.setDataSource(this, uri);
          String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
          String orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
          retriever.release();
          // Duration is in milliseconds and rotation in degrees, both returned as strings. A
          // missing key yields null, which the parse rejects, and the catch handles it.
          extractedLength = Long.parseLong(duration);
          extractedOrientation = Integer.parseInt(orientation);
        } 
        catch (Exception e) 
        {
          extractedLength = 0L;
          e.printStackTrace();
        }
        // Set
        // URI
        Settings.getInstance().setVideoURI(uri);
        // Length
        Settings.getInstance().setVideoLength(extractedLength);
        // Orientation
        Settings.getInstance().setVideoOrientation(extractedOrientation);

        // The video proceeds to ActivityMain even with length 0, carrying its URI both in Settings
        // and in the intUri extra.
        mLoaded = true;
        mVideo = true;
        mURI = uri;
        mActivity.nextActivity();
      }
    }
  }

  /**
   * Receives each captured bitmap, fits it to the resolution stored for the current camera, and
   * stores it in the shared Image as the original. It then mirrors front-camera shots and moves on
   * to ActivityMain. As an inner class, it uses the activity's mCameraManager and mActivity.
   */
  class CaptureFrontImageCallback implements ImageCallback
  {

    @Override
    public void Callback(Bitmap bmp)
    {
      // A null capture is logged and dropped, leaving the camera screen as it was.
      if (bmp == null)
      {
        Log.w(getString(R.string.app_name), "[CaptureFrontActivity.Callback] No data.");
        return;
      }

      // For processing if picture is larger than requested, we have to scale it
      // Pointers
      Bitmap scaleBitmap = null;
      Bitmap captureBitmap = bmp;
      int width = captureBitmap.getWidth();
      int height = captureBitmap.getHeight();

      // Size limits come from the setting of the camera that took the shot, as stored by
      // preOpenCamera or the resolution popup.
      int imageMaxWidth;
      int imageMaxHeight;
      if (Settings.getInstance().isCameraFront())
      {
        imageMaxWidth = Settings.getInstance().getFrontCameraResolutionWidth();
        imageMaxHeight = Settings.getInstance().getFrontCameraResolutionHeight();
      }
      else
      {
        imageMaxWidth = Settings.getInstance().getCameraResolutionWidth();
        imageMaxHeight = Settings.getInstance().getCameraResolutionHeight();
      }

      Log.e("ActivityCamera", "[Callback] captured imageSize: " + String.valueOf(width) + ":" + String.valueOf(height));
      // Apply aspect ratio
      if  (Settings.getInstance().getCameraAspectRatio() == EnumAspectRatio.AR_1_1 && ! Settings.getInstance().isCameraFront())
      {
        // Centered square crop for the back camera: a 1920x1080 capture keeps columns 420 to 1499
        // as a 1080x1080 square. This expects a landscape frame whose width is not below its
        // height.
        Bitmap bmp1x1 = Bitmap.createBitmap(captureBitmap, (width-height)/2, 0, height, height);
        mCameraManager.releasePreviewImage();
        captureBitmap.recycle();
        // The square is scaled only when the stored height limit is smaller: a 1080x1080 square
        // with limit 800 becomes 800x800; otherwise it is stored unscaled.
        if (imageMaxHeight < height)
        {
          scaleBitmap = Bitmap.createScaledBitmap(bmp1x1, imageMaxHeight, imageMaxHeight, true);
          bmp1x1.recycle();
          Image.getInstance().setOriginalBitmap(scaleBitmap, EnumOrientation.LANDSCAPE, mActivity);
        }
        else
        {
          Image.getInstance().setOriginalBitmap(bmp1x1, EnumOrientation.LANDSCAPE, mActivity);
        }
      }
      else
      {
        // Is captured image larger than the selected resolution? If so, scale it.
        if (imageMaxHeight < height)
        {
          // Only heights are compared, and the result takes the stored width and height exactly: a
          // 1920x1080 capture with limits 1440x800 becomes 1440x800. A capture no taller than the
          // limit is stored as taken.
          scaleBitmap = Bitmap.createScaledBitmap(bmp, imageMaxWidth, imageMaxHeight, true);
          mCameraManager.releasePreviewImage();
          captureBitmap.recycle();
          Image.getInstance().setOriginalBitmap(scaleBitmap, EnumOrientation.LANDSCAPE, mActivity);
        }
        else
        {
          // With no scaling, the captured bitmap itself becomes the original, so it is not
          // recycled here.
          Image.getInstance().setOriginalBitmap(captureBitmap, EnumOrientation.LANDSCAPE, mActivity);
          mCameraManager.releasePreviewImage();
        }
      }
      // Set image only file
      Image.getInstance().setFileMod(EnumRotation.NONE, EnumRotation.NONE);
      // Mirror front camera image
      if (Settings.getInstance().isCameraFront())
      {
        // Mirroring runs after the image is stored, so every front capture is flipped whether or
        // not it was scaled.
        Image.getInstance().mirror(false, mActivity);
      }

      // System.gc only suggests a collection after the large bitmaps above have been dropped.
      System.gc();
      Log.e("ActivityCamera", "[Callback] final imageSize: " + String.valueOf(Image.getInstance().getWidth()) + ":" + String.valueOf(Image.getInstance().getHeight()));
      // mLoaded false marks the image as a camera capture rather than a loaded file, and the video
      // reset clears any earlier picked video before leaving.
      mLoaded = false;
      Settings.getInstance().setVideoReset();
      mActivity.nextActivity();
    }
  }

  /*
   * @function openCamera
   * @brief Open camera
   */
  private void openCamera()
  {
    // Opens the selected camera and starts its preview, or does nothing when there is no manager.
    Log.i("ActivityCamera", "[openCamera] Opening camera ...");
    if (this.mCameraManager == null)
    {
      return;
    }
    // Icon visibility is only adjusted here when a front camera exists; otherwise it keeps what
    // preOpenCamera set. The flash icon shows only for the back camera and only when flash modes
    // are stored.
    if (Settings.getInstance().isCameraFrontAvailable())
    {
      // Flash
      ImageButton flashIcon = (ImageButton) findViewById(R.id.camera_flash_icon);
      if (Settings.getInstance().getCameraFlashModes() != null && ! Settings.getInstance().isCameraFront())
        flashIcon.setVisibility(View.VISIBLE);
      else
        flashIcon.setVisibility(View.GONE);
    }
    if (this.mCameraManager.openCamera(Settings.getInstance().isCameraFront()))
    {
      // Start preview
      Log.i("ActivityCamera", "[openCamera] Starting preview ...");
      // The preview is started with 0 in landscape and 90 otherwise.
      this.mCameraManager.startPreview(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE?0:90);

      if (!Settings.getInstance().isCameraFront())
      {
        // A stored flash choice is reapplied on each open of the back camera, and the icon is
        // synced to it; the front camera gets no flash call.
        if (Settings.getInstance().isCameraSelectedFlashMode())
        {
          switch (Settings.getInstance().getCameraSelectedFlashMode())
          {
            case AUTO:
              this.mCameraManager.setFlashAuto();
              break;
            case ON:
              this.mCameraManager.setFlashOn();
              break;
            case OFF:
              this.mCameraManager.setFlashOff();
              break;
            case REDEYE:
              this.mCameraManager.setFlashRedEye();
              break;
            case TORCH:
              this.mCameraManager.setFlashTorch();
              break;
            default:
              break;
          }
          this.setFlashIcon(Settings.getInstance().getCameraSelectedFlashMode());
        }
      }
    }
  }

  /*
   * @function closeCamera
   * @brief
   *    Close camera
   */
  private void closeCamera()
  {
    if (this.mCameraManager == null)
    {
      return;
    }
    // The preview is stopped before the device is closed; both calls are skipped when there is no
    // manager.
    this.mCameraManager.stopPreview();
    this.mCameraManager.closeCamera();
  }

  /*
   * @function nextActivity
   * @brief
   *    Enter next activity - Main
   */
  private void nextActivity()
  {
    Log.i("ActivityCamera", "[nextActivity]");
    // The filter and undo counters in Settings are reset before each hand-over to ActivityMain.
    Settings.getInstance().resetFiltersCount();
    Settings.getInstance().resetUndoCount();
    Intent myIntent = new Intent(this, ActivityMain.class);
    // Save
    myIntent.putExtra("intLoaded", mLoaded);
    myIntent.putExtra("intVideo", mVideo);
    // Extras carry the load state; a missing URI is sent as an empty string, never null.
    myIntent.putExtra("intUri", mURI != null ? mURI.toString():"");
    startActivity(myIntent);
    // This activity finishes after starting ActivityMain, so going back does not return to the
    // camera screen.
    this.finish();
  }

  /**
   * Maps each flash mode to its icon on camera_flash_icon; any other value leaves the icon
   * unchanged.
   */
  private void setFlashIcon(EnumCameraFlashMode mode)
  {
    switch (mode)
    {
      case AUTO:
      {
        ImageButton flashIcon = (ImageButton) findViewById(R.id.camera_flash_icon);
        flashIcon.setImageResource(R.drawable.flash_auto_metallic);
        break;
      }
      case ON:
      {
        ImageButton flashIcon = (ImageButton) findViewById(R.id.camera_flash_icon);
        flashIcon.setImageResource(R.drawable.flash_on_metallic);
        break;
      }
      case OFF:
      {
        ImageButton flashIcon = (ImageButton) findViewById(R.id.camera_flash_icon);
        flashIcon.setImageResource(R.drawable.flash_off_metallic);
        break;
      }
      case REDEYE:
      {
        ImageButton flashIcon = (ImageButton) findViewById(R.id.camera_flash_icon);
        flashIcon.setImageResource(R.drawable.flash_redeye_metallic);
        break;
      }
      case TORCH:
      {
        ImageButton flashIcon = (ImageButton) findViewById(R.id.camera_flash_icon);
        flashIcon.setImageResource(R.drawable.flash_torch_metallic);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Probes the cameras to give Settings one suggested capture size per camera and, when none is
   * stored, a default. Each probe opens the device only long enough to read its size, then closes
   * it. When the selected camera cannot be opened, it returns false after a toast and a move to
   * ActivityMain.
   */
  private boolean preOpenCamera()
  {
    List<Point> resolutions = new ArrayList<Point>();

    // Front camera
    if (this.mCameraManager.findFrontCamera() >= 0)
    {
      // Open camera front
      if (this.mCameraManager.preOpenCamera(true))
      {
        // Front camera resolution
        List<Point> resolutionsFront = new ArrayList<Point>();
        // The width comes from the camera's reported width: 1440 from 1440 up, 512 at 512 and
        // below, 1080 in between. The height keeps the aspect ratio, rounded down to a multiple of
        // 16: a 1920x1080 camera gives 1440 divided by 1.778, about 810, so 1440x800.
        float aspectRatioFront = (float) this.mCameraManager.getWidth() / this.mCameraManager.getHeight();
        int imageMaxWidth = 1080;
        int imageMaxHeight = (int)(1080/aspectRatioFront)/16*16;
        // Width 1440 and more
        if (this.mCameraManager.getWidth() >= 1440)
        {
          imageMaxWidth = 1440;
          imageMaxHeight = (int)(1440/aspectRatioFront)/16*16;
        }
        // Less than 1440
        else
        {
          imageMaxWidth = 1080;
          imageMaxHeight = (int)(1080/aspectRatioFront)/16*16;
          if (this.mCameraManager.getWidth() <= 512)
          {
            imageMaxWidth = 512;
            imageMaxHeight = (int)(512/aspectRatioFront)/16*16;
          }
        }
        resolutionsFront.add(new Point(imageMaxWidth, imageMaxHeight));
        // Set default camera resolution
        if  (Settings.getInstance().getFrontCameraResolutionWidth() <= 0 || Settings.getInstance().getFrontCameraResolutionHeight() <= 0)
        {
          // A front default is written only when none is stored yet, so a size chosen earlier
          // survives later probes.
          Settings.getInstance().setFrontCameraResolution(imageMaxWidth, imageMaxHeight);
          Settings.getInstance().store();
        }
        // Resolutions
        if (resolutionsFront != null && resolutionsFront.size() > 0)
        {
          // The front list is filled even while the back camera is selected, so switching cameras
          // finds a list ready.
          Settings.getInstance().setFrontCameraResolutionList(resolutionsFront);
        }

        // Close camera
        this.mCameraManager.closeCamera();
      }
    }

    // Selected camera
    // Open camera
    if (this.mCameraManager.preOpenCamera(Settings.getInstance().isCameraFront()))
    {
      // Flash icon
      ImageButton flashIcon = (ImageButton) findViewById(R.id.camera_flash_icon);

      // Camera resolution
      // Second probe, of the selected camera: it fills that camera's list and default, then closes
      // the camera again.
      float aspectRatio = (float) this.mCameraManager.getWidth() / this.mCameraManager.getHeight();
      int imageMaxWidth = 1080;
      int imageMaxHeight = (int)(1080/aspectRatio)/16*16;
      // Width 1440 and more
      if (this.mCameraManager.getWidth() >= 1440)
      {
        imageMaxWidth = 1440;
        imageMaxHeight = (int)(1440/aspectRatio)/16*16;
      }
      // Less than 1440
      else
      {
        imageMaxWidth = 1080;
        imageMaxHeight = (int)(1080/aspectRatio)/16*16;
        if (this.mCameraManager.getWidth() <= 512)
        {
          imageMaxWidth = 512;
          imageMaxHeight = (int)(512/aspectRatio)/16*16;
        }
      }
      // The sizing rule matches the front probe: a 1280x720 camera gives 1080 divided by 1.778,
      // 607, rounded down to 592, so 1080x592.
      resolutions.add(new Point(imageMaxWidth, imageMaxHeight));
      // Set default camera resolution
      if (Settings.getInstance().isCameraFront())
      {
        // Only an unset default, with width or height at zero or below, is replaced.
        if  (Settings.getInstance().getFrontCameraResolutionWidth() <= 0
            || Settings.getInstance().getFrontCameraResolutionHeight() <= 0)
        {
          Settings.getInstance().setFrontCameraResolution(imageMaxWidth, imageMaxHeight);
          Settings.getInstance().store();
        }
      }
      else
      {
        if  (Settings.getInstance().getCameraResolutionWidth() <= 0
            || Settings.getInstance().getCameraResolutionHeight() <= 0)
        {
          Settings.getInstance().setCameraResolution(imageMaxWidth, imageMaxHeight);
          Settings.getInstance().store();
        }
      }
      // Resolutions
      if (resolutions != null && resolutions.size() > 0)
      {
        if (Settings.getInstance().isCameraFront())
          Settings.getInstance().setFrontCameraResolutionList(resolutions);
        else
          Settings.getInstance().setCameraResolutionList(resolutions);
      }

      // Close camera
      this.mCameraManager.closeCamera();

      // Update icons
      if (Settings.getInstance().getCameraFlashModes() != null && ! Settings.getInstance().isCameraFront())
        flashIcon.setVisibility(View.VISIBLE);
      else
        flashIcon.setVisibility(View.GONE);
    }
    else
    {
      // If the selected camera cannot be opened, the user is told and taken to ActivityMain, which
      // also finishes this activity.
      Toast.makeText(this, R.string.cannot_open_camera, Toast.LENGTH_LONG).show();
      this.nextActivity();
      return false;
    }

    return true;
  }

  /*
   * @function requestPermission
   */
  private boolean requestPermission()
  {
    // Asks for CAMERA only when it is not yet granted; the answer arrives in
    // onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_CAMERA. The method always returns
    // true.
    if (ContextCompat.checkSelfPermission(this.mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
    {
      // Request the permission
      ActivityCompat.requestPermissions(this.mActivity, new String[] { Manifest.permission.CAMERA }, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    return true;
  }

  /**
   * Fills the gap the preview leaves, across the width in landscape and the height in portrait,
   * with border panels at four levels, each twice the size of the next smaller one. Levels are
   * shown from the largest down whenever they fit the remaining half-gap. Finally, the aspect mask
   * is set for the back camera.
   */
  private void prepareLayout()
  {
    if (this.mCameraManager == null)
    {
      return;
    }
    // Hide
    LinearLayout   layoutA1      = (LinearLayout)  findViewById(R.id.camera_border_a1);
    // All eight border panels are hidden first, so the set shown depends only on the current
    // preview and screen sizes.
    layoutA1.setVisibility(View.GONE);
    LinearLayout   layoutB1      = (LinearLayout)  findViewById(R.id.camera_border_b1);
    layoutB1.setVisibility(View.GONE);
    LinearLayout   layoutA2      = (LinearLayout)  findViewById(R.id.camera_border_a2);
    layoutA2.setVisibility(View.GONE);
    LinearLayout   layoutB2      = (LinearLayout)  findViewById(R.id.camera_border_b2);
    layoutB2.setVisibility(View.GONE);
    LinearLayout   layoutA3      = (LinearLayout)  findViewById(R.id.camera_border_a3);
    layoutA3.setVisibility(View.GONE);
    LinearLayout   layoutB3      = (LinearLayout)  findViewById(R.id.camera_border_b3);
    layoutB3.setVisibility(View.GONE);
    LinearLayout   layoutA4      = (LinearLayout)  findViewById(R.id.camera_border_a4);
    layoutA4.setVisibility(View.GONE);
    LinearLayout   layoutB4      = (LinearLayout)  findViewById(R.id.camera_border_b4);
    layoutB4.setVisibility(View.GONE);

    LinearLayout   rootScreen  = (LinearLayout)  findViewById(R.id.camera_screen);

    int px = 0;
    int py = 0;
    int less = 0;

    int border = 0;
    int borderA4Size = 0;
    int borderA3Size = 0;
    int borderA2Size = 0;
    int borderA1Size = 0;
    // Level sizes double from the a4 panel: with a4 at 20 px, a3 is 40, a2 80 and a1 160.
    if ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
    {
      // Panel size
      borderA4Size = findViewById(R.id.camera_border_a4).getWidth();
      borderA3Size = 2*borderA4Size;
      borderA2Size = 2*borderA3Size;
      borderA1Size = 2*borderA2Size;
      // Preview width scaled to the screen height
      px = (int) (mCameraManager.getPreviewWidth() / (float) mCameraManager.getPreviewHeight() * rootScreen.getHeight());
      // With a 1280x720 preview on a 2340x1080 landscape root, px is 1.778 times 1080, which is
      // 1920, leaving 420 px, so border is 210. A preview as wide as the screen or wider gives
      // border 0, and no panel is shown.
      if (px >= rootScreen.getWidth())
      {
        less = 0;
        border = 0;
      }
      else
      {
        less = rootScreen.getWidth() - px;
        border = less / 2;
      }
    }
    else
    {
      // Panel size
      borderA4Size = findViewById(R.id.camera_border_a4).getHeight();
      borderA3Size = 2*borderA4Size;
      borderA2Size = 2*borderA3Size;
      borderA1Size = 2*borderA2Size;
      // Preview height scaled to the screen width
      py = (int) (mCameraManager.getPreviewWidth() / (float) mCameraManager.getPreviewHeight() * rootScreen.getWidth());
      // In portrait the root width is scaled by the same width-to-height ratio: a 1280x720 preview
      // on a 1080x2340 root gives py 1920 and border 210.
      if (py >= rootScreen.getHeight())
      {
        less = 0;
        border = 0;
      }
      else
      {
        less = rootScreen.getHeight() - py;
        border = less / 2;
      }
    }

    // Resize
    if (border > 0)
    {
      // Reset
      LinearLayout   borderA4      = (LinearLayout)  findViewById(R.id.camera_border_a4);
      borderA4.setVisibility(View.GONE);
      LinearLayout   borderB4      = (LinearLayout)  findViewById(R.id.camera_border_b4);
      borderB4.setVisibility(View.GONE);

      // A level is shown and subtracted when the remaining border exceeds it: border 210 with
      // sizes 160, 80, 40 and 20 shows a1 (50 left), skips a2, shows a3 (10 left) and skips a4.
      // The A and B panels of a level are always shown together.
      if (border > borderA1Size)
      {
        LinearLayout   borderA1      = (LinearLayout)  findViewById(R.id.camera_border_a1);
        borderA1.setVisibility(View.VISIBLE);
        LinearLayout   borderB1      = (LinearLayout)  findViewById(R.id.camera_border_b1);
        borderB1.setVisibility(View.VISIBLE);
        // Decrease border
        border -= borderA1Size;
      }
      if (border > borderA2Size)
      {
        LinearLayout   borderA2      = (LinearLayout)  findViewById(R.id.camera_border_a2);
        borderA2.setVisibility(View.VISIBLE);
        LinearLayout   borderB2      = (LinearLayout)  findViewById(R.id.camera_border_b2);
        borderB2.setVisibility(View.VISIBLE);
        // Decrease border
        border -= borderA2Size;
      }
      if (border > borderA3Size)
      {
        LinearLayout   borderA3      = (LinearLayout)  findViewById(R.id.camera_border_a3);
        borderA3.setVisibility(View.VISIBLE);
        LinearLayout   borderB3      = (LinearLayout)  findViewById(R.id.camera_border_b3);
        borderB3.setVisibility(View.VISIBLE);
        // Decrease border
        border -= borderA3Size;
      }
      // Show a4
      if (border > borderA4Size)
      {
        borderA4      = (LinearLayout)  findViewById(R.id.camera_border_a4);
        borderA4.setVisibility(View.VISIBLE);
        borderB4      = (LinearLayout)  findViewById(R.id.camera_border_b4);
        borderB4.setVisibility(View.VISIBLE);
      }
    }

    // Any aspect ratio other than ORIGINAL is passed to the manager as a mask, but only for the
    // back camera; the capture callback likewise crops only back-camera shots, and only for 1:1.
    if  (Settings.getInstance().getCameraAspectRatio() != EnumAspectRatio.ORIGINAL)
    {
      Log.w("ActivityCamera", "Mask");
      if (! Settings.getInstance().isCameraFront())
        this.mCameraManager.setMask(Settings.getInstance().getCameraAspectRatio());
    }
  }

}

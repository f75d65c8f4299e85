/*
 * Main editing screen of a photo and video filter app: it shows the working image held by the
 * Image singleton, a grid of filters ordered from stored usage counts, and toolbar actions to
 * load, save, share, adjust, mask, recolour and process video. A grid click starts RunFilter,
 * which runs FilterProcess off the UI thread; showImage then mixes FilterProcess's input and
 * output pixels at mBlendRatio, optionally through a selection mask, into the preview bitmap.
 * Touches on the image change mBlendRatio, and the add-filter button bakes the current mix into
 * the original image so a further filter stacks on it. In video mode RunPreview loads a preview
 * frame, the chosen filters and blend ratios are kept in Settings, and RunCodec processes the
 * file. Most state is shared through the Settings, Image, FilterProcess and TmpPixelContainer
 * singletons, with mLock and the cached view rectangle kept in fields.
 */
package cz.briralix.sefart;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cz.briralix.sefart.data.TmpPixelContainer;
import cz.briralix.sefart.datatypes.FilterParameters;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.filters.FilterBitmapCombination;
import cz.briralix.sefart.image.CodecOutputSurface;
import cz.briralix.sefart.image.EnumOrientation;
import cz.briralix.sefart.image.EnumRotation;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.image.ImageUtilities;
import cz.briralix.sefart.image.RunCodec;
import cz.briralix.sefart.image.RunCodecParams;
import cz.briralix.sefart.image.RunPreview;
import cz.briralix.sefart.persistance.SefARTDatabase;
import cz.briralix.sefart.settings.FavoriteFilter;
import cz.briralix.sefart.settings.Settings;
import cz.briralix.sefart.utilities.UriPath;
import cz.briralix.sefart.version.FullVersion;
import cz.briralix.sefart.version.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ActivityMain extends AppCompatActivity {
    /**
     * Request codes that route results back here: the pick, colour wheel and mask codes come back
     * through onActivityResult, and the three permission codes come back through
     * onRequestPermissionsResult. Codes must stay distinct within each callback, because a shared
     * value would run the wrong branch.
     */
    private static final int PICK_IMAGE_REQUEST = 22;
    private static final int PICK_VIDEO_REQUEST = 23;
    private static final int MORPH_FILTER_EXTRA_REQUEST = 32;
    private static final int ADD_MASK_FILTER_EXTRA_REQUEST = 33;
    private static final int EDIT_MASK_FILTER_EXTRA_REQUEST = 34;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 12;
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 13;
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE_VIDEO = 14;
    private static final int PICK_COLOR_WHEEL_REQUEST = 31;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] mSettingsMenuTitles;

    private ActivityMain mActivity = null;
    private Context mContext;
    private GridView mGridView;
    private ArrayList<EnumFilters> mSupportedFilters;
    private ArrayAdapterFilter mAdapter;
    private boolean mFilterSelected;

    private EnumFilters mLastFilterSelected = EnumFilters.NONE;
    private Random mRnd;
    private EnumFilters mVideoFilter = EnumFilters.NONE;

    /**
     * Screen-pixel rectangle where the letterboxed image is actually drawn inside the preview
     * view. onTouchEvent computes it lazily when the width or height is zero, and onResume zeroes
     * the width so it is measured again after the image may have changed size.
     */
    private int mImageViewX = 0;
    private int mImageViewY = 0;
    private int mImageViewWidth = 0;
    private int mImageViewHeight = 0;
    /**
     * Strength of the current filter, where 1.0 shows the filter output alone. Touches keep it
     * between 0.25 and 1.0, and RunFilter sets it to the filter's default. showImage, saveImage
     * and shareProcess treat any value above 0.95 as full strength and use the main bitmap rather
     * than the blended one.
     */
    private float mBlendRatio = 1.0f;
    /**
     * Set from RunFilter.onPreExecute until onPostExecute; grid clicks check it, so only one
     * grid-started filter task runs at a time.
     */
    private boolean mLock = false;
    /**
     * One toast reused for the blend percentage, so dragging updates the text of a single message
     * instead of building a new toast per move event.
     */
    private Toast mToast;
    private int mShareSubID = 0;

    private CodecOutputSurface mOutputSurface = null;

    //=======================================
    //Special filters lists
    private ArrayList<EnumFilters> mAClassFilters;
    /**
     * Usage tiers filled by setupFilters from the sorted favourites list: the A list gets the
     * first 6 entries, B the next 7, C the next 7 and the other list the rest. getOneFromList
     * drains the tiers as it picks, so they are rebuilt each time setupFilters runs.
     */
    private ArrayList<EnumFilters> mBClassFilters;
    private ArrayList<EnumFilters> mCClassFilters;
    private ArrayList<EnumFilters> mOtherFilters;

    //=======================================
    //Color Filters
    private int mColorWheelReq;

    /**
     * Builds the screen in a fixed order: language, layout and full screen first; then an image
     * shared in by another app; then version bookkeeping, restrictions, icons, any image already
     * loaded, one-time hint overlays, the filter grid, a camera video handed in by extras, and
     * finally the what's-new dialog. setupIcons and setupFilters read isVideoProcessing, so the
     * settings must be loaded before they run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ActivityMain", "[onCreate]");
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Settings.getInstance().updateLanguage(this);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.mContext = this;
        this.mActivity = this;
        this.mRnd = new Random();

        //Get intent
        Intent startIntent = getIntent();
        // The custom extras "intVideo" and "intUri" carry a video recorded by the camera screen,
        // and the URI string is parsed only when present, so actUri stays null otherwise.
        String action = startIntent.getAction();
        String type = startIntent.getType();
        boolean actVideo = startIntent.getBooleanExtra("intVideo", false);
        String actUriString = startIntent.getStringExtra("intUri");
        Uri actUri = null;
        if (actUriString != null) {
            actUri = Uri.parse(actUriString);
        }

        //Try to load intent image
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Only image MIME types are taken from a share intent. The database and settings are
            // initialised and loaded here, before loadProcessTry reads the stream, because this
            // path can be the first thing to touch them.
            if (type.startsWith("image/")) {
                SefARTDatabase.getInstance().initialize(getBaseContext());
                Settings.getInstance().load();
                Uri imageUri = startIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    loadProcessTry(imageUri);
                }
            }
        }

        //Check for first install
        int curVersionCode = 0;
        // A stored first-install version below 1 means no version was recorded yet. The current
        // versionCode and versionName are saved once and persisted immediately, and curVersionCode
        // keeps the code for the what's-new check further down.
        if (Settings.getInstance().getFirstInstallVersionInt() < 1) {
            Log.e("ActivityMain", "[onCreate] First install");
            try {
                PackageManager manager = this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                String curVersionName = info.versionName;
                curVersionCode = info.versionCode;
                Settings.getInstance().setFirstInstallVersionStr(curVersionName);
                Settings.getInstance().setFirstInstallVersionInt(curVersionCode);
                Settings.getInstance().storeSettings();
                Log.e("ActivityMain", "[onCreate] First install - " + curVersionCode + ":" + curVersionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        //Set restrictions for  versions
        Version.getInstance().setRestrictions(new FullVersion());

        //Setup icons
        setupIcons(Settings.getInstance().isVideoProcessing());

        //Get loaded image if exists
        if (Image.getInstance().getBitmap() != null) {
            // When the process already holds an image (for example after a rotation recreated the
            // activity), it is re-fitted to the current orientation before being shown. If the
            // bitmap were gone by then the activity would finish.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Image.getInstance().changeOrientation(EnumOrientation.LANDSCAPE, this);
            } else {
                Image.getInstance().changeOrientation(EnumOrientation.PORTRAIT, this);
            }
            ImageView imageView = (ImageView) findViewById(R.id.filter_main_preview);
            Bitmap image = Image.getInstance().getBitmap();
            if (image != null) {
                imageView.setImageBitmap(image);
            } else {
                finish();
            }
        }

        //Show first Start
        if (!Settings.getInstance().isMainMenuInfo() && !Settings.getInstance().isVideoProcessing()) {
            // Each hint overlay appears only once: the photo one when not in video mode and the
            // video one when in video mode. The seen flag is stored at the moment the overlay is
            // shown, not when it is dismissed.
            RelativeLayout firstStartLayout = (RelativeLayout) findViewById(R.id.filter_main_first_start);
            firstStartLayout.setVisibility(View.VISIBLE);
            Settings.getInstance().setMainMenuInfo(true);
            Settings.getInstance().storeSettings();
        }

        if (!Settings.getInstance().isMainMenuVideoInfo() && Settings.getInstance().isVideoProcessing()) {
            RelativeLayout firstStartLayout = (RelativeLayout) findViewById(R.id.filter_main_video_first_start);
            firstStartLayout.setVisibility(View.VISIBLE);
            Settings.getInstance().setMainMenuVideoInfo(true);
            Settings.getInstance().storeSettings();
        }

        // The colour wheel button starts hidden and is shown only after a grid click picks one of
        // the recolourable filters.
        ImageButton filterMainColorWheel = (ImageButton) findViewById(R.id.main_color_wheel_icon);
        filterMainColorWheel.setVisibility(View.GONE);

        //Create Filters list and initialize filters
        setupFilters(Settings.getInstance().isVideoProcessing());

        // A camera video is loaded only when Settings also says it came from the camera. The flag
        // is cleared afterwards so it is not loaded again on a later start, and orientation is not
        // read from metadata here (false), which keeps the stored orientation.
        if (actVideo) {
            if (Settings.getInstance().isVideoFromCamera()) {
                if (actUri != null) {
                    Settings.getInstance().setVideoURI(actUri);
                    loadVideoPreviewFromURI(actUri, false);
                    Settings.getInstance().setVideoFromCamera(false);
                }
            }
        }

        // The add-filter button is shown only while a filter result is pending, meaning
        // FilterProcess's last-used filter is not NONE.
        ImageButton filterMainAddFilterButton = (ImageButton) findViewById(R.id.main_add_filter_icon);
        if (FilterProcess.getInstance().getLastUsed() == EnumFilters.NONE) {
            filterMainAddFilterButton.setVisibility(View.GONE);
        } else {
            filterMainAddFilterButton.setVisibility(View.VISIBLE);
        }

        //Check if whats new needs to be displayed
        int newVersionCode = curVersionCode;
        // newVersionCode falls back to curVersionCode, which is still 0 unless the first-install
        // branch ran, so a failed package lookup cannot match a real stored version.
        try {
            newVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The dialog is shown only after an update: a recorded first-install code that differs
        // from the running one, and a what's-new code that is still older. Example: first install
        // 10, current 12, what's-new 10 shows the dialog and stores 12, so it appears once per
        // version. On a fresh install the two codes are equal and nothing is shown.
        if (Settings.getInstance().getFirstInstallVersionInt() > 0 && Settings.getInstance().getFirstInstallVersionInt() != newVersionCode) {
            if (Settings.getInstance().getWhatsNewVersionInt() < newVersionCode) {
                String infoText = "";
                infoText += "Extended Morph filter" + "\n";
                infoText += "  - Twist left" + "\n";
                if (Version.getInstance().isFull()){
                    infoText += "  - Twist right" + "\n";
                }

                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setMessage(infoText).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.setTitle(" What's New?");
                alertDialog.show();
                // The title divider is looked up by its platform resource name at runtime, so it
                // may be absent; the null check leaves the dialog unchanged in that case.
                View dividerView = alertDialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
                if (dividerView != null) {
                    dividerView.setBackgroundColor(getResources().getColor(R.color.gray));
                }

                Settings.getInstance().setWhatsNewVersionInt(newVersionCode);
                Settings.getInstance().storeSettings();
            }
        }
    }

    /**
     * Rebuilds the grid contents and adapter from the stored usage counts, so it can be called
     * again after a new image or video is loaded. The fullList argument is not read. The grid
     * order is partly random because getOneFromList draws from each tier with mRnd.
     */
    private void setupFilters(boolean fullList) {
        this.mSupportedFilters = new ArrayList<>();
        this.mFilterSelected = true;

        // Seeds or tops up the favourites counts first, so the list read on the next line covers
        // every supported filter.
        createDefaultList();
        List<FavoriteFilter> filterList = Settings.getInstance().getFilterCountList();

        mAClassFilters = new ArrayList<>();
        mBClassFilters = new ArrayList<>();
        mCClassFilters = new ArrayList<>();
        mOtherFilters = new ArrayList<>();
        // The list held by Settings is sorted in place using FavoriteFilter's own ordering, and
        // the tier boundaries are then taken by position: indices 0-5 go to A, 6-12 to B, 13-19 to
        // C and 20 onward to the other list.
        if (filterList != null && Settings.getInstance().getFilterCountList().size() > 0) {
            Collections.sort(Settings.getInstance().getFilterCountList());
            for (int i = 0; i < Settings.getInstance().getFilterCountList().size(); i++) {
                if (i < 6) {
                    mAClassFilters.add(EnumFilters.getEnum(Settings.getInstance().getFilterCountList().get(i).getFilter()));
                } else if (i < 13) {
                    mBClassFilters.add(EnumFilters.getEnum(Settings.getInstance().getFilterCountList().get(i).getFilter()));
                } else if (i < 20) {
                    mCClassFilters.add(EnumFilters.getEnum(Settings.getInstance().getFilterCountList().get(i).getFilter()));
                } else {
                    mOtherFilters.add(EnumFilters.getEnum(Settings.getInstance().getFilterCountList().get(i).getFilter()));
                }
            }
        }

        // The first fourteen slots follow a fixed tier pattern (A A B, A B A, B B C, A C B, C C),
        // which takes 5 of the 6 A entries, 5 of the 7 B entries and 4 of the 7 C entries. A tier
        // that is already empty yields NONE, and that slot is simply skipped.
        EnumFilters newFilter = getOneFromList(mAClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        newFilter = getOneFromList(mAClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        newFilter = getOneFromList(mBClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);

        newFilter = getOneFromList(mAClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        newFilter = getOneFromList(mBClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        newFilter = getOneFromList(mAClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);

        newFilter = getOneFromList(mBClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        newFilter = getOneFromList(mBClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        newFilter = getOneFromList(mCClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);


        newFilter = getOneFromList(mAClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        newFilter = getOneFromList(mCClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        newFilter = getOneFromList(mBClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);

        newFilter = getOneFromList(mCClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        newFilter = getOneFromList(mCClassFilters);
        if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);

        // Drains what is left, one pick per tier per round, until the tiers are empty. Since each
        // pick removes its entry, every entry of the favourites list is placed once, as long as no
        // tier still holds more than 100 entries after the fixed slots.
        for (int i = 0; i < 100; i++) {
            newFilter = getOneFromList(mAClassFilters);
            if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
            newFilter = getOneFromList(mBClassFilters);
            if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
            newFilter = getOneFromList(mCClassFilters);
            if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
            newFilter = getOneFromList(mOtherFilters);
            if (newFilter != EnumFilters.NONE) mSupportedFilters.add(newFilter);
        }

        // The adapter is replaced rather than updated, and grid positions index mSupportedFilters,
        // which the click listener reads through the field and therefore always sees the current
        // list.
        this.mAdapter = new ArrayAdapterFilter(this.getBaseContext(), this.mSupportedFilters);
        this.mGridView = (GridView) this.findViewById(R.id.filter_gridview);

        this.mGridView.setAdapter(this.mAdapter);

        // FilterProcess is initialised against this activity after the grid is built; it is called
        // on every rebuild.
        FilterProcess.getInstance().initialize(this.mActivity);
    }

    /**
     * Refreshes the preview after returning from another screen, attaches the grid click handler,
     * and syncs the add-filter button with FilterProcess's last-used filter.
     */
    @Override
    public void onResume() {
        Log.i("ActivityMain", "[onResume]");
        super.onResume();

        //get loaded image if exists
        if (Image.getInstance().getBitmap() != null) {
            // With no filter pending the untouched original bitmap is shown, otherwise the
            // filtered bitmap, so returning from the adjust screen without a filter shows the
            // adjusted original.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Image.getInstance().changeOrientation(EnumOrientation.LANDSCAPE, this);
            } else {
                Image.getInstance().changeOrientation(EnumOrientation.PORTRAIT, this);
            }
            // A picked or adjusted image may differ in size: the on-screen rectangle that touches
            // map to is worked out again at the next touch.
            mImageViewWidth = 0;
            ImageView imageView = (ImageView) findViewById(R.id.filter_main_preview);
            Bitmap image;
            if (FilterProcess.getInstance().getLastUsed() == EnumFilters.NONE) {
                image = Image.getInstance().getOriginalBitmap();
            } else {
                image = Image.getInstance().getBitmap();
            }
            if (image != null) {
                imageView.setImageBitmap(image);
            } else {
                finish();
            }
        }
        // The click listener is set on every resume and reads mSupportedFilters at click time, so
        // it stays valid after setupFilters swaps the list.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clicks are ignored while a filter task runs or a video is being encoded.
                if (!mLock && !Settings.getInstance().isVideoProcessRunning()) {
                    //Video preprocess
                    EnumFilters selectedFilter = mSupportedFilters.get(position);
                    // Remembered for the colour wheel and for video processing, even when the
                    // filter is MORPH and opens another screen.
                    mLastFilterSelected = selectedFilter;
                    if (selectedFilter != EnumFilters.MORPH) {
                        ProgressBar preLoader = (ProgressBar) findViewById(R.id.filter_main_progressbar);
                        preLoader.setVisibility(View.VISIBLE);
                    }

                    // In video mode up to two filters are chained: before the first add, the
                    // choice goes to slot 1, and after it, to slot 2.
                    if (Settings.getInstance().getFiltersCount() == 0) {
                        Settings.getInstance().setVideoFilterSelected1(selectedFilter);
                    } else {
                        Settings.getInstance().setVideoFilterSelected2(selectedFilter);
                    }
                    //Setup color change
                    ImageButton filterMainColorWheel = (ImageButton) findViewById(R.id.main_color_wheel_icon);
                    // Only these three filters take a user-chosen hue, so only they show the
                    // colour wheel button.
                    if (selectedFilter == EnumFilters.BW_COLOR_RED || selectedFilter == EnumFilters.DUO_CHROME_RED_YELLOW || selectedFilter == EnumFilters.SILHOUETTE) {
                        filterMainColorWheel.setVisibility(View.VISIBLE);
                    } else {
                        filterMainColorWheel.setVisibility(View.GONE);
                    }

                    //Morph needs extra input, other filters run directly
                    if (selectedFilter == EnumFilters.MORPH) {
                        // MORPH needs parameters from ActivityFilterExtra and is only offered for
                        // photos; in video mode the click records the filter but starts nothing,
                        // which is why no progress bar was shown for it.
                        if (!Settings.getInstance().isVideoProcessing()) {
                            Intent filterExtra = new Intent(mActivity, ActivityFilterExtra.class);
                            filterExtra.putExtra("intFilter", EnumFilters.MORPH.ordinal());
                            startActivityForResult(filterExtra, MORPH_FILTER_EXTRA_REQUEST);
                        }
                    } else {
                        // Every other filter runs straight away on the shared thread pool
                        // executor; the task's onPostExecute hides the progress bar shown above.
                        FilterParameters params1 = new FilterParameters(selectedFilter, false);
                        RunFilter runFilter = new RunFilter();
                        runFilter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params1);
                    }
                }
            }
        });

        ImageButton filterMainAddFilterButton = (ImageButton) findViewById(R.id.main_add_filter_icon);
        if (FilterProcess.getInstance().getLastUsed() == EnumFilters.NONE) {
            filterMainAddFilterButton.setVisibility(View.GONE);
        } else {
            filterMainAddFilterButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In portrait only, switches the preview to FIT_CENTER when the view is relatively wider than
     * the image. Example: a 1080x1920 view has ratio 0.5625; a 720x1600 image (0.45) switches,
     * while a 3000x4000 image (0.75) keeps the layout's scale type.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        //Resize Image for portrait mode
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout parentView = (RelativeLayout) findViewById(R.id.filter_main_parent);
            // Both heights must be positive, because the ratios divide by them and the view has no
            // size before its first layout.
            if (parentView.getHeight() > 0 && Image.getInstance().getHeight() > 0) {
                float viewScale = (float) parentView.getWidth() / (float) parentView.getHeight();
                float imgScale = (float) Image.getInstance().getWidth() / (float) Image.getInstance().getHeight();
                if (viewScale > imgScale) {
                    ImageView mainImg = (ImageView) findViewById(R.id.filter_main_preview);
                    mainImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        }
    }

    /**
     * Hides the photo hint overlay; the seen flag was already stored when onCreate showed it.
     */
    public void filterMainFirstInfoOnClicked(View v) {
        RelativeLayout firstStartLayout = (RelativeLayout) findViewById(R.id.filter_main_first_start);
        firstStartLayout.setVisibility(View.GONE);
    }

    public void filterMainVideoFirstInfoOnClicked(View v) {
        RelativeLayout firstStartLayout = (RelativeLayout) findViewById(R.id.filter_main_video_first_start);
        firstStartLayout.setVisibility(View.GONE);
    }

    /**
     * The camera is not opened while a video encode is running.
     */
    public void filterMainCameraOnClicked(View v) {
        if (!Settings.getInstance().isVideoProcessRunning()) {
            Intent newCameraIntent = new Intent(this, ActivityCamera.class);
            startActivity(newCameraIntent);
        }
    }

    /**
     * Shows the adjust menu anchored to the camera icon view; both entries open ActivityAdjust
     * with the chosen operation's ordinal in "intFilter".
     */
    public void filterMainAdjustOnClicked(View v) {
        ImageButton adjustIcon = (ImageButton) findViewById(R.id.main_camera_icon);
        PopupMenu popup = new PopupMenu(this.mContext, adjustIcon);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.popup_adjust, popup.getMenu());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(mActivity, ActivityAdjust.class);
                switch (item.getItemId()) {
                    case R.id.scale: {
                        intent.putExtra("intFilter", EnumFilters.SCALE.ordinal());
                        startActivity(intent);
                        return true;
                    }
                    case R.id.trim: {
                        intent.putExtra("intFilter", EnumFilters.TRIM.ordinal());
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
        });

        // PopupMenu hides item icons by default. Its private "mPopup" helper is reached by
        // reflection to call setForceShowIcon(true), and any failure is caught so the menu still
        // opens, just without icons.
        try {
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
        } catch (Throwable e) {
            e.printStackTrace();
        }
        popup.show();
    }

    /**
     * Commits the pending filter so another can be applied on top of it. Nothing happens unless a
     * filter result is pending; what counts as the new base image and how many adds are allowed
     * differ between video and photo mode.
     */
    public void filterMainAddFilterOnClicked(View v) {
        Log.e("MainAddFilterOnClicked", "RUN 1");
        if (FilterProcess.getInstance().getLastUsed() != EnumFilters.NONE) {
            Log.e("MainAddFilterOnClicked", "RUN 2");
            if (Settings.getInstance().isVideoProcessing()) {
                Log.e("MainAddFilterOnClicked", "RUN 3");
                // Video allows exactly one add, so a second filter can fill slot 2. The base
                // becomes the blended pixels when the strength was lowered and a blended bitmap
                // exists, otherwise the full-strength image array, matching what the preview
                // shows.
                if (Settings.getInstance().getFiltersCount() == 0) {
                    Log.e("MainAddFilterOnClicked", "RUN 4");

                    Settings.getInstance().addFiltersCount();
                    if (this.mBlendRatio <= 0.95f && Image.getInstance().getBlendedBitmap() != null) {
                        Image.getInstance().setOriginalImageFromArray(Image.getInstance().getBlendedArray());
                    } else {
                        Image.getInstance().setOriginalImageFromArray(Image.getInstance().getImageArray());
                    }
                    // Clearing the last-used filter is what hides the add button and makes the
                    // next grid pick start from the committed image.
                    FilterProcess.getInstance().forceLastUsed(EnumFilters.NONE);

                    ImageButton filterMainAddFilterButton = (ImageButton) findViewById(R.id.main_add_filter_icon);
                    filterMainAddFilterButton.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.filter_added, Toast.LENGTH_SHORT).show();
                } else {
                    // The video limit message always states 2, because the branch above allows
                    // only one add on top of the first filter.
                    String sToastRestriction = "";
                    sToastRestriction += (this.getResources().getString(R.string.filter_count_restriction_pre) + " 2 " + this.getResources().getString(R.string.filter_count_restriction_full_post_video));
                    Toast.makeText(mContext, sToastRestriction, Toast.LENGTH_LONG).show();
                }
            } else {
                Log.e("MainAddFilterOnClicked", "RUN 6");

                // Free builds cannot build on filters reserved for the full version.
                if (Version.getInstance().isFree() && FilterUtilities.isFullVersionFilter(FilterProcess.getInstance().getLastUsed())) {
                    Toast.makeText(this, this.getResources().getString(R.string.this_filter) + " " + this.getResources().getString(R.string.post_not_available), Toast.LENGTH_SHORT).show();
                } else if (Settings.getInstance().getFiltersCount() < Version.getInstance().getFiltersCount() - 1) {
                    // The photo limit is one fewer than the version's filter count, because the
                    // filter shown but not yet added also counts. Example: a limit of 3 allows
                    // adds while the counter is 0 or 1. The temporary buffer is sized to the image
                    // here before its first use.
                    if (!TmpPixelContainer.getInstance().isInitialized()) {
                        TmpPixelContainer.getInstance().initialize(Image.getInstance().getWidth(), Image.getInstance().getHeight());
                    }
                    // Bakes exactly what the preview shows: input and output pixels mixed at
                    // mBlendRatio, through the selection mask when one exists, into the temporary
                    // buffer.
                    if (Settings.getInstance().isSelectionLayerCreated1()) {
                        FilterBitmapCombination.blend2BitmapsWithMask(FilterProcess.getInstance().getInputPixels(), FilterProcess.getInstance().getOutputPixels(), TmpPixelContainer.getInstance().getPixels(), Image.getInstance().getWidth() * Image.getInstance().getHeight(), Image.getInstance().getSelectionLayer1Array(), this.mBlendRatio);
                    } else {
                        FilterBitmapCombination.blend2Bitmaps(FilterProcess.getInstance().getInputPixels(), FilterProcess.getInstance().getOutputPixels(), TmpPixelContainer.getInstance().getPixels(), Image.getInstance().getWidth() * Image.getInstance().getHeight(), this.mBlendRatio);
                    }

                    // The filter is read before forceLastUsed clears it below, so the favourites
                    // entry gets its +1 credit.
                    EnumFilters addedFilter = FilterProcess.getInstance().getLastUsed();
                    // The baked pixels become the new original, so the next filter works on the
                    // combined result.
                    Image.getInstance().setOriginalImageFromArray(TmpPixelContainer.getInstance().getPixels());
                    Settings.getInstance().addFiltersCount();
                    Settings.getInstance().addFilterCountItem(addedFilter, 1);
                    Settings.getInstance().storeFavorites();
                    FilterProcess.getInstance().forceLastUsed(EnumFilters.NONE);

                    ImageButton filterMainAddFilterButton = (ImageButton) findViewById(R.id.main_add_filter_icon);
                    filterMainAddFilterButton.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.filter_added, Toast.LENGTH_SHORT).show();
                } else {
                    String sToastRestriction = "";
                    // The message names the version's filter limit, with separate wording for free
                    // and full builds.
                    if (Version.getInstance().isFree()) {
                        sToastRestriction += (this.getResources().getString(R.string.filter_count_restriction_pre) + " " + String.valueOf(Version.getInstance().getFiltersCount()) + " " + this.getResources().getString(R.string.filter_count_restriction_free_post));
                    } else {
                        sToastRestriction += (this.getResources().getString(R.string.filter_count_restriction_pre) + " " + String.valueOf(Version.getInstance().getFiltersCount()) + " " + this.getResources().getString(R.string.filter_count_restriction_full_post_photo));
                    }
                    Toast.makeText(mContext, sToastRestriction, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void filterMainLoadOnClicked(View v) {
        this.loadImageProcess();
    }

    /**
     * Encodes the loaded video with the filters and blend ratios stored in Settings. It needs a
     * first filter and no encode already running, and it runs RunCodec on the thread pool with
     * progress reported through the toast passed in the params.
     */
    public void filterMainProcessVideoOnClicked(View v) {
        if (Settings.getInstance().getVideoFilterSelected1() != EnumFilters.NONE && !Settings.getInstance().isVideoProcessRunning()) {
            if (Version.getInstance().isFree() && FilterUtilities.isFullVersionFilter(FilterProcess.getInstance().getLastUsed())) {
                Toast.makeText(this, this.getResources().getString(R.string.this_filter) + " " + this.getResources().getString(R.string.post_not_available), Toast.LENGTH_SHORT).show();
            } else {
                // The running flag is set before the task starts, so grid clicks, touches, the
                // camera button and the store menu are ignored from this point on.
                Settings.getInstance().setVideoProcessRunning(true);
                // Pins the screen to its current orientation family, using the sensor variant so
                // it can still flip within that family.
                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

                ProgressBar preLoader = (ProgressBar) findViewById(R.id.filter_main_progressbar);
                preLoader.setVisibility(View.VISIBLE);
                this.mVideoFilter = mLastFilterSelected;
                Log.e("RunCodec", "Start video process ... ");
                RunCodecParams codecParams = new RunCodecParams();
                codecParams.mActivity = this.mActivity;
                codecParams.mURI = Settings.getInstance().getVideoURI();
                codecParams.mAbsolutePath = UriPath.getPath(this, Settings.getInstance().getVideoURI());
                codecParams.mFilter1 = Settings.getInstance().getVideoFilterSelected1();
                codecParams.mFilter2 = Settings.getInstance().getVideoFilterSelected2();
                // The toast is created here with a 0% text and handed to the codec task, which
                // reuses it for progress.
                codecParams.mToast = Toast.makeText(this.mActivity, this.getString(R.string.completed) + " " + "0" + "%", Toast.LENGTH_LONG);
                codecParams.mBlend1 = Settings.getInstance().getVideoBlendRatio1();
                codecParams.mBlend2 = Settings.getInstance().getVideoBlendRatio2();
                codecParams.mVideoLength = Settings.getInstance().getVideoLength();
                codecParams.mVideoRotation = Settings.getInstance().getVideoOrientation();

                // A stored length of 0 or less (a newly picked video is stored as -1) is read from
                // the file's duration metadata in milliseconds; any failure leaves 0.
                if (codecParams.mVideoLength <= 0) {
                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(this, Settings.getInstance().getVideoURI());
                        codecParams.mVideoLength = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    } catch (Exception e) {
                        codecParams.mVideoLength = 0;
                        e.printStackTrace();
                    }
                }

                // Free builds only warn when the video is longer than the allowed seconds: the
                // limit is compared in milliseconds, so 15 s becomes 15000 ms. The encode still
                // starts.
                if (Version.getInstance().isFree() && codecParams.mVideoLength > Version.getInstance().getVideoSeconds() * 1000) {
                    Toast.makeText(this, this.getResources().getString(R.string.free_process_only_pre) + " " + String.valueOf(Version.getInstance().getVideoSeconds()) + " " + this.getResources().getString(R.string.free_process_only_post), Toast.LENGTH_LONG).show();
                }

                RunCodec runCodec = new RunCodec();
                runCodec.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, codecParams);
                // Encoding credits the last-used filter with 2 in the favourites counts, the same
                // as saving.
                Settings.getInstance().addFilterCountItem(FilterProcess.getInstance().getLastUsed(), 2);
                Settings.getInstance().storeFavorites();
                Log.e("RunCodec", "Finish video process ");
            }
        }
    }

    /**
     * Sharing is refused in the free build when the pending filter is reserved for the full
     * version; otherwise shareProcess writes and sends the image.
     */
    public void filterMainShareOnClicked(View v) {
        if (Version.getInstance().isFree() && FilterUtilities.isFullVersionFilter(FilterProcess.getInstance().getLastUsed())) {
            Toast.makeText(this, this.getResources().getString(R.string.this_filter) + " " + this.getResources().getString(R.string.post_not_available), Toast.LENGTH_SHORT).show();
        } else {
            this.shareProcess();
        }
    }

    /**
     * Opens the help/load/save menu unless a video is encoding. The save entry is hidden in video
     * mode, because saveImage writes only still images.
     */
    public void filterMainStoreOnClicked(View v) {
        if (!Settings.getInstance().isVideoProcessRunning()) {
            ImageButton saveIcon = (ImageButton) findViewById(R.id.main_save_icon);
            PopupMenu popup = new PopupMenu(mContext, saveIcon);
            //Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.popup_load_main, popup.getMenu());
            MenuItem saveItem = popup.getMenu().findItem(R.id.save);
            if (Settings.getInstance().isVideoProcessing() && saveItem != null) {
                saveItem.setVisible(false);
            } else {
                saveItem.setVisible(true);
            }

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.help: {
                            Intent intent = new Intent(mActivity, ActivityHelp.class);
                            startActivity(intent);
                            return true;
                        }
                        case R.id.load_vid: {
                            loadVideoProcess();
                            return true;
                        }
                        case R.id.load: {
                            loadImageProcess();
                            return true;
                        }
                        // Saving a free build image made with a full-version filter is refused
                        // with a toast; otherwise saveProcess checks the write permission first.
                        case R.id.save: {
                            if (Version.getInstance().isFree() && FilterUtilities.isFullVersionFilter(FilterProcess.getInstance().getLastUsed())) {
                                String sToastRestriction = "";
                                sToastRestriction += (getResources().getString(R.string.this_filter) + " " + getResources().getString(R.string.post_not_available));
                                Toast.makeText(mActivity, sToastRestriction, Toast.LENGTH_SHORT).show();
                            } else {
                                saveProcess();
                            }
                            return true;
                        }
                    }
                    return true;
                }
            });

            // Same reflection as in the adjust menu, forcing icons to show, with failures ignored.
            try {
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
            } catch (Throwable e) {
                e.printStackTrace();
            }
            popup.show();
        }
    }

    public void filterMainColorWheelOnClicked(View v) {
        // Captures the chosen filter's current hue before the wheel opens; onActivityResult
        // compares it with the stored value afterwards to decide whether to rerun the filter.
        if (mLastFilterSelected == EnumFilters.BW_COLOR_RED) {
            this.mColorWheelReq = Settings.getInstance().getBWColorFilterHue();
        } else if (mLastFilterSelected == EnumFilters.DUO_CHROME_RED_YELLOW) {
            this.mColorWheelReq = Settings.getInstance().getDuoFilterHue();
        } else if (mLastFilterSelected == EnumFilters.SILHOUETTE) {
            this.mColorWheelReq = Settings.getInstance().getSilhouetteHue();
        }

        if (mLastFilterSelected == EnumFilters.BW_COLOR_RED ||
                mLastFilterSelected == EnumFilters.DUO_CHROME_RED_YELLOW ||
                mLastFilterSelected == EnumFilters.SILHOUETTE) {
            //Pick a color for the filter
            Intent filterExtra = new Intent(this, ActivityColorWheel.class);
            // The filter ordinal tells ActivityColorWheel which hue setting to edit.
            filterExtra.putExtra("intFilter", mLastFilterSelected.ordinal());

            startActivityForResult(filterExtra, PICK_COLOR_WHEEL_REQUEST);
        }
    }


    /**
     * Each request code continues the action that needed the permission, and a denial only shows
     * the storage toast. A result with an empty array (an interrupted request) counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("ActivityMain", "[onRequestPermissionsResult]");
        switch (requestCode) {
            // The video loader asks under its own code, so a grant opens the picker it asked for.
            case MY_PERMISSIONS_REQUEST_READ_STORAGE_VIDEO:
                // The video loader asks under its own code, so a grant re-enters loadVideoProcess,
                // which now passes the check and opens the picker.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.loadVideoProcess();
                } else {
                    Toast.makeText(this, R.string.allow_storage, Toast.LENGTH_LONG).show();
                }
                return;
            // When granted, this opens the image picker.
            case MY_PERMISSIONS_REQUEST_READ_STORAGE:
                // The chooser is built here rather than by calling loadImageProcess again, and it
                // asks for local images only.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, pick an image
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
                } else {
                    Toast.makeText(this, R.string.allow_storage, Toast.LENGTH_LONG).show();
                }
                return;
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
                // A null bitmap makes saveImage pick the preview bitmap itself, as a direct save
                // does.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Do the file write
                    this.saveImage(null);
                } else {
                    Toast.makeText(this, R.string.allow_storage, Toast.LENGTH_LONG).show();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps touches on the displayed image to a blend strength: the horizontal position across the
     * image sets mBlendRatio, which is stored in the video slot of the current filter and shown in
     * the preview. Every event is consumed (true), including those outside the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!Settings.getInstance().isVideoProcessRunning()) {
            // Only down and move events adjust the strength, so dragging along the image changes
            // it continuously.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                int imgWidth = Image.getInstance().getWidth();
                int imgHeight = Image.getInstance().getHeight();
                EnumFilters lastUsed = FilterProcess.getInstance().getLastUsed();
                int posX = (int) event.getX();
                int posY = (int) event.getY();
                // Finds where the letterboxed image sits in the view. Example: a 1080x1920 view
                // with a 4000x3000 image has aspect ratios 0.5625 and 1.333, so the image fills
                // the width at 1080x810, and the vertical margin (1920 - 810) / 2 = 555 is added
                // to the view's screen Y.
                if (mImageViewWidth == 0 || mImageViewHeight == 0) {
                    //Calculate margins
                    ImageView imageView = (ImageView) findViewById(R.id.filter_main_preview);
                    // Screen coordinates are used because the touch event comes to the activity,
                    // and for a full-screen window they share an origin with event.getX and getY.
                    int[] Location = new int[2];
                    imageView.getLocationOnScreen(Location);
                    mImageViewX = Location[0];
                    mImageViewY = Location[1];
                    double scrAspectRatio = (double) imageView.getWidth() / (double) imageView.getHeight();
                    double imgAspectRatio = (double) imgWidth / (double) imgHeight;
                    // Whichever side the image fills sets the drawn size, and the other side is
                    // scaled by the image's aspect ratio.
                    if (imgAspectRatio > scrAspectRatio) {
                        mImageViewWidth = imageView.getWidth();
                        mImageViewHeight = (int) (imageView.getWidth() * ((float) imgHeight / (float) imgWidth));
                    } else {
                        mImageViewHeight = imageView.getHeight();
                        mImageViewWidth = (int) (imageView.getHeight() * ((float) imgWidth / (float) imgHeight));
                    }
                    // The margin goes on the axis that is not filled; the two comparisons are
                    // opposite tests of the same ratios, so exactly one axis gets a margin unless
                    // the aspects are equal.
                    if (scrAspectRatio > imgAspectRatio) {
                        float imgWidthRatio = (float) (imageView.getHeight() * imgWidth) / (float) imgHeight;
                        int imgWidthMargin = (int) (imageView.getWidth() - imgWidthRatio) / 2;
                        mImageViewX += imgWidthMargin;
                    } else {
                        float imgHeightRatio = (float) (imageView.getWidth() * imgHeight) / (float) imgWidth;
                        int imgHeightMargin = (int) (imageView.getHeight() - imgHeightRatio) / 2;
                        mImageViewY += imgHeightMargin;
                    }
                }

                // Touches do nothing until a filter result is pending, and only points strictly
                // inside the drawn rectangle count.
                if (lastUsed != EnumFilters.NONE) {
                    if (posX > mImageViewX && posY > mImageViewY && posX < (mImageViewX + mImageViewWidth) && posY < (mImageViewY + mImageViewHeight)) {
                        // Converts from view pixels to image pixels by proportion, then clamps
                        // into 0..width-1 and 0..height-1 so integer rounding cannot index past
                        // the image.
                        int imgPosX = ((posX - mImageViewX) * imgWidth) / mImageViewWidth;
                        int imgPosY = ((posY - mImageViewY) * imgHeight) / mImageViewHeight;
                        imgPosX = Math.max(imgPosX, 0);
                        imgPosY = Math.max(imgPosY, 0);
                        imgPosX = Math.min(imgPosX, imgWidth - 1);
                        imgPosY = Math.min(imgPosY, imgHeight - 1);

                        // Only filters FilterUtilities marks as blendable react, and both pixel
                        // arrays must exist to mix.
                        if (FilterUtilities.isBlendableFilter(lastUsed) && Image.getInstance().getImageArray() != null && FilterProcess.getInstance().getInputPixels() != null) {
                            // Dividing by width/1.3 reaches full strength at about 77% of the
                            // image width. Example: width 1000, touch at x=500 gives 500/769.2 =
                            // 0.65 (65%); x=100 gives 0.13, raised to the 0.25 floor; anything
                            // past x=770 is capped at 1.0.
                            mBlendRatio = (float) imgPosX / ((float) imgWidth / 1.3f);
                            mBlendRatio = Math.max(mBlendRatio, 0.25f);
                            mBlendRatio = Math.min(mBlendRatio, 1.0f);
                            // Saved per filter slot, so RunCodec later mixes each video filter at
                            // the strength chosen for it.
                            if (Settings.getInstance().getFiltersCount() == 0) {
                                Settings.getInstance().setVideoBlendRatio1(mBlendRatio);
                            } else {
                                Settings.getInstance().setVideoBlendRatio2(mBlendRatio);
                            }
                            if (this.mToast == null) {
                                this.mToast = Toast.makeText(this.mActivity, String.valueOf((int) (mBlendRatio * 100)) + "%", Toast.LENGTH_SHORT);
                            }
                            if (this.mToast != null) {
                                this.mToast.setText(String.valueOf((int) (mBlendRatio * 100)) + "%");
                                this.mToast.show();
                            }

                            // The blended bitmap is created on first need, and showImage is called
                            // only once both the bitmap and its pixel array exist.
                            if (Image.getInstance().getBlendedBitmap() == null || Image.getInstance().getBlendedArray() == null) {
                                Image.getInstance().createBlendedBitmap();
                            }

                            if (Image.getInstance().getBlendedBitmap() != null && Image.getInstance().getBlendedArray() != null) {
                                showImage();
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Handles returns from the image and video pickers, the colour wheel and the mask editor. The
     * pickers need RESULT_OK with a data URI; the wheel and mask branches run on any result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A new image leaves video mode and clears all pending filter state before loading, so the
        // grid, icons and add button match a fresh photo.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && intent != null && intent.getData() != null) {
            ImageButton filterMainColorWheel = (ImageButton) findViewById(R.id.main_color_wheel_icon);
            filterMainColorWheel.setVisibility(View.GONE);

            Settings.getInstance().setVideoReset();
            // The grid is rebuilt after the video reset, so the filter list matches the mode that
            // is now active.
            setupFilters(Settings.getInstance().isVideoProcessing());

            ImageView imgPreview = (ImageView) findViewById(R.id.filter_main_preview);
            imgPreview.setImageBitmap(null);

            Uri imageUri = intent.getData();
            setupIcons(Settings.getInstance().isVideoProcessing());
            // Clearing the stored video URI keeps a later video encode from using the previous
            // file.
            Settings.getInstance().setVideoURI(null);
            mLastFilterSelected = EnumFilters.NONE;
            FilterProcess.getInstance().forceLastUsed(EnumFilters.NONE);
            ImageButton filterMainAddFilterButton = (ImageButton) findViewById(R.id.main_add_filter_icon);
            filterMainAddFilterButton.setVisibility(View.GONE);
            this.loadProcessTry(imageUri);
        }

        if (requestCode == PICK_VIDEO_REQUEST && resultCode == RESULT_OK && intent != null && intent.getData() != null) {
            ImageButton filterMainColorWheel = (ImageButton) findViewById(R.id.main_color_wheel_icon);
            filterMainColorWheel.setVisibility(View.GONE);

            Settings.getInstance().setVideoReset();
            // A length of -1 makes filterMainProcessVideoOnClicked read the real duration from the
            // file's metadata.
            Settings.getInstance().setVideoLength(-1);
            mLastFilterSelected = EnumFilters.NONE;
            // The chained-filter counter starts again from 0, so the first grid pick goes to video
            // slot 1.
            Settings.getInstance().resetFiltersCount();
            FilterProcess.getInstance().forceLastUsed(EnumFilters.NONE);
            ImageButton filterMainAddFilterButton = (ImageButton) findViewById(R.id.main_add_filter_icon);
            filterMainAddFilterButton.setVisibility(View.GONE);

            // true asks loadVideoPreviewFromURI to read the rotation from the picked file's
            // metadata.
            this.loadVideoPreviewFromURI(intent.getData(), true);
        }

        if (requestCode == PICK_COLOR_WHEEL_REQUEST) {
            // The hue captured before the wheel opened is compared with the value stored now, and
            // the filter reruns only if they differ. For any filter other than the first two,
            // originalColor stays -1, so it reruns unless the captured value is also -1.
            int originalColor = -1;
            if (this.mLastFilterSelected == EnumFilters.BW_COLOR_RED) {
                originalColor = Settings.getInstance().getBWColorFilterHue();
            } else if (this.mLastFilterSelected == EnumFilters.DUO_CHROME_RED_YELLOW) {
                originalColor = Settings.getInstance().getDuoFilterHue();
            }
            if (this.mColorWheelReq != originalColor) {
                FilterParameters params1 = new FilterParameters(mLastFilterSelected, false);
                RunFilter runFilter = new RunFilter();
                runFilter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params1);
            }
        }

        // After the mask editor returns, the mask buttons are refreshed and a pending filter is
        // redrawn through the new mask.
        if (requestCode == ADD_MASK_FILTER_EXTRA_REQUEST) {
            this.setupIcons(Settings.getInstance().isVideoProcessing());
            this.newSelectionMask();
            Log.e("ActivityMain", "[onActivityResult] Add Mask");
        }

        if (requestCode == EDIT_MASK_FILTER_EXTRA_REQUEST) {
            this.setupIcons(Settings.getInstance().isVideoProcessing());
            this.newSelectionMask();
            Log.e("ActivityMain", "[onActivityResult] Edit Mask");
        }
    }

    /**
     * Switches to video mode for the given URI and starts RunPreview to produce a preview frame.
     * Orientation is read from metadata only when asked; otherwise the stored orientation is used.
     */
    private void loadVideoPreviewFromURI(Uri videoURI, boolean loadOrientation) {
        // Video mode is set first, because setupFilters and setupIcons below read it.
        Settings.getInstance().setVideoProcessing(true);
        this.setupFilters(Settings.getInstance().isVideoProcessing());

        ImageView imgPreview = (ImageView) findViewById(R.id.filter_main_preview);
        imgPreview.setImageBitmap(null);
        Log.i("ActivityMain", "[loadVideoPreviewFromURI] Open video " + videoURI);
        this.setupIcons(Settings.getInstance().isVideoProcessing());

        this.mVideoFilter = null;
        Settings.getInstance().setVideoURI(videoURI);

        RunCodecParams codecParams = new RunCodecParams();
        // The rotation metadata is read in degrees; a missing value or a parse failure stores -1.
        // The retriever is released right after reading.
        if (loadOrientation) {
            int orientation = -1;
            try {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(this, videoURI);
                String rotation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                metaRetriever.release();
                orientation = Integer.parseInt(rotation);
            } catch (Exception e) {
                e.printStackTrace();
                orientation = -1;
            }
            Settings.getInstance().setVideoOrientation(orientation);
        }
        // The preview runs with no filters, full blend ratios, length -1 and no toast, so it only
        // decodes and shows a frame.
        codecParams.mActivity = this.mActivity;
        codecParams.mURI = Settings.getInstance().getVideoURI();
        codecParams.mAbsolutePath = UriPath.getPath(this, Settings.getInstance().getVideoURI());
        codecParams.mFilter1 = EnumFilters.NONE;
        codecParams.mFilter2 = EnumFilters.NONE;
        codecParams.mToast = null;
        codecParams.mVideoLength = -1;
        codecParams.mVideoRotation = Settings.getInstance().getVideoOrientation();
        codecParams.mBlend1 = 1.0f;
        codecParams.mBlend2 = 1.0f;

        RunPreview runPreview = new RunPreview();
        runPreview.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, codecParams);
    }

    /**
     * Redraws the preview only when a filter result is pending; otherwise there is nothing to
     * mask.
     */
    private void newSelectionMask() {
        if (FilterProcess.getInstance().getLastUsed() != EnumFilters.NONE) {
            Log.e("ActivityMain", "[newSelectionMask] showImage");
            this.showImage();
        }
    }

    /**
     * Opens the system image picker, or first asks for read permission under the image code, so
     * the grant in onRequestPermissionsResult opens this same picker.
     */
    private void loadImageProcess() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //request permission
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
        }
    }

    /**
     * Same flow for videos, under a separate permission code so a grant returns to
     * loadVideoProcess.
     */
    private void loadVideoProcess() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //request permission
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE_VIDEO);
            }
        } else {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, "Select Video"), PICK_VIDEO_REQUEST);
        }
    }

    /**
     * Loads an image URI into the Image singleton and shows it. The MediaStore decode failing with
     * IOException aborts everything, with the error only logged.
     */
    private void loadProcessTry(Uri imageUri) {
        try {
            Bitmap load_bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            // A file path is needed only for EXIF. When the path cannot be resolved, or the file
            // cannot be read, the orientation stays 0, the same value as
            // ExifInterface.ORIENTATION_UNDEFINED.
            String path = UriPath.getPath(this, imageUri);
            ExifInterface exif = null;
            if (path != null && path.length() > 0) {
                try {
                    exif = new ExifInterface(path);//load exif data
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            int exifOrientation = 0;
            if (exif != null) {
                exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
            // ImageUtilities.loadImage gets the bitmap, the screen orientation and the EXIF
            // orientation so it can store the image upright for the current layout.
            if (load_bitmap != null) {
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ImageUtilities.loadImage(load_bitmap, EnumOrientation.LANDSCAPE, exifOrientation, false, mActivity);
                } else {
                    ImageUtilities.loadImage(load_bitmap, EnumOrientation.PORTRAIT, exifOrientation, false, mActivity);
                }
            }

            //Get loaded image if exists
            if (Image.getInstance().getBitmap() != null) {
                // The orientation is applied again, and the preview is set only if a bitmap was
                // stored, so a failed load leaves the view as it was.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Image.getInstance().changeOrientation(EnumOrientation.LANDSCAPE, this);
                } else {
                    Image.getInstance().changeOrientation(EnumOrientation.PORTRAIT, this);
                }
            }
            ImageView imageView = (ImageView) findViewById(R.id.filter_main_preview);
            Bitmap image = Image.getInstance().getBitmap();
            if (image != null) {
                imageView.setImageBitmap(image);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the image once write permission is held; otherwise it asks, and the grant in
     * onRequestPermissionsResult calls saveImage.
     */
    private void saveProcess() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //request permission
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
            }
        } else {
            this.saveImage(null);
        }
    }

    /**
     * Shares the image on screen (the blend where the strength is lowered) as a JPEG through the
     * system chooser. Share quality (85/90/95) is higher than save quality for LOW and MEDIUM.
     */
    private void shareProcess() {
        // The same intent is first used to ask whether any app accepts image/jpeg, and it is then
        // filled and sent; with no receiver the method does nothing.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");

        // Nothing to share before an image is loaded.
        if (Image.getInstance().getBitmap() == null) return;

        List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intent, 0);
        if (!resInfoList.isEmpty()) {
            // Quality comes from the file-quality setting: LOW gives 85, HIGH gives 95, and
            // anything else, MEDIUM included, gives 90.
            int intQuality = 0;
            switch (Settings.getInstance().getFileQuality()) {
                case LOW: {
                    intQuality = 85;
                    break;
                }
                case HIGH: {
                    intQuality = 95;
                    break;
                }
                default: {
                    intQuality = 90;
                    break;
                }
            }
            try {
                // The blend shown on screen is shared, as saving does
                boolean blended = mBlendRatio <= 0.95f && Image.getInstance().getBlendedBitmap() != null;
                // The rotated variant is fetched only when the file must be stored rotated for the
                // current orientation; the Image singleton provides it for both the blended and
                // the plain bitmap.
                Bitmap b = blended ? Image.getInstance().getBlendedBitmap() : Image.getInstance().getBitmap();

                EnumRotation requiredRotation = EnumRotation.NONE;
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    requiredRotation = Image.getInstance().getFileModLandscape();
                } else {
                    requiredRotation = Image.getInstance().getFileModPortrait();
                }
                if (requiredRotation != EnumRotation.NONE) {
                    b = blended ? Image.getInstance().getBlendedBitmap(requiredRotation) : Image.getInstance().getBitmap(requiredRotation);
                }

                // Always the same cache file, so each share overwrites the previous one. The
                // world-readable flag is set after the stream is closed.
                File file = new File(mContext.getCacheDir(), "sefart.jpg");
                try (FileOutputStream fOut = new FileOutputStream(file)) {
                    b.compress(Bitmap.CompressFormat.JPEG, intQuality, fOut);
                    fOut.flush();
                }
                file.setReadable(true, false);

                // The FileProvider authority depends on the build, because each build declares its
                // own provider; the URI must come from a matching authority or getUriForFile
                // throws, which the catch turns into not sharing.
                Uri imageUri = null;
                if (Version.getInstance().isFree()) {
                    imageUri = FileProvider.getUriForFile(this, "cz.briralix.sefart.fileprovider.free", file);
                } else {
                    imageUri = FileProvider.getUriForFile(this, "cz.briralix.sefart.fileprovider", file);
                }

                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI
                // without storage permission.
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } catch (Exception e) {
                e.printStackTrace();
                // no image to hand on
                return;
            }
            // Reached only when the file and URI were built; the chooser lets the user pick any
            // receiving app.
            startActivity(Intent.createChooser(intent, "Select"));
        }

    }

    /**
     * Writes the image to the public DCIM/SEFART folder as SART_ plus a yyMMdd_HHmmss timestamp,
     * with a PNG or JPG extension from settings. A null bitmap means use what the preview shows,
     * rotated as stored files require.
     */
    private void saveImage(Bitmap bitmap) {
        // Nothing is written before an image is loaded.
        if (Image.getInstance().getBitmap() == null) return;
        //Save output image
        String fileExtension = ".JPG";
        String dateFormat;
        File outFile;

        // JPG is the default; only the PNG setting changes the extension and, further down, the
        // encoder.
        switch (Settings.getInstance().getFileFormat()) {
            case PNG: {
                fileExtension = ".PNG";
                break;
            }
        }

        // The name has one-second resolution, so two saves within the same second share a file
        // name; the older file is deleted before writing.
        dateFormat = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
        File dirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/SEFART");
        outFile = new File(dirFile, "SART_" + dateFormat + fileExtension);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // LOW gives 70, HIGH gives 95, anything else gives 85. The PNG encoder ignores quality
        // because PNG is lossless.
        int intQuality = 0;
        switch (Settings.getInstance().getFileQuality()) {
            case LOW: {
                intQuality = 70;
                break;
            }
            case HIGH: {
                intQuality = 95;
                break;
            }
            default: {
                intQuality = 85;
                break;
            }
        }
        if (outFile.exists()) {
            outFile.delete();
        }
        outFile.setReadable(true);
        outFile.setWritable(true);
        try {
            // Same choice as sharing: the blended bitmap when strength was lowered, then its
            // rotated variant when the current orientation needs one.
            if (bitmap == null) {
                Bitmap b = null;
                if (mBlendRatio <= 0.95f && Image.getInstance().getBlendedBitmap() != null) {
                    b = Image.getInstance().getBlendedBitmap();
                } else {
                    b = Image.getInstance().getBitmap();
                }

                EnumRotation requiredRotation = EnumRotation.NONE;
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    requiredRotation = Image.getInstance().getFileModLandscape();
                } else {
                    requiredRotation = Image.getInstance().getFileModPortrait();
                }
                if (requiredRotation != EnumRotation.NONE) {
                    if (mBlendRatio <= 0.95f && Image.getInstance().getBlendedBitmap() != null) {
                        b = Image.getInstance().getBlendedBitmap(requiredRotation);
                    } else {
                        b = Image.getInstance().getBitmap(requiredRotation);
                    }


                }
                bitmap = b;
            }
            // The stream is closed by try-with-resources before the media scanner is told about
            // the file.
            try (FileOutputStream fOut = new FileOutputStream(outFile)) {
                switch (Settings.getInstance().getFileFormat()) {
                    case PNG: {
                        bitmap.compress(Bitmap.CompressFormat.PNG, intQuality, fOut);
                        break;
                    }
                    default: {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, intQuality, fOut);
                        break;
                    }
                }
                fOut.flush();
            }
            // Scanning makes the new file visible to gallery apps. The last-used filter earns 2
            // favourites points, and the success toast appears only if nothing threw.
            MediaScannerConnection.scanFile(this, new String[]{outFile.toString()}, null, null);
            Settings.getInstance().addFilterCountItem(FilterProcess.getInstance().getLastUsed(), 2);
            Settings.getInstance().storeFavorites();
            Toast.makeText(this, this.getString(R.string.image) + " " + outFile.getName() + " " + this.getString(R.string.saved) + ".", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any failure (directory not creatable, encode or write errors) is only logged; no
            // toast is shown.
            e.printStackTrace();
        }
    }

    private void initShareIntent(String type) {
        boolean found = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        PackageManager pm = getPackageManager();

        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);

        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type)) {
                    int intQuality = 0;
                    switch (Settings.getInstance().getFileQuality()) {
                        case LOW: {
                            intQuality = 85;
                            break;
                        }
                        case MEDIUM: {
                            intQuality = 90;
                            break;
                        }
                        case HIGH: {
                            intQuality = 95;
                            break;
                        }
                    }
                    try {
                        Bitmap b = null;
                        if (mBlendRatio <= 0.95f && Image.getInstance().getBlendedBitmap() != null) {
                            b = Image.getInstance().getBlendedBitmap();
                        } else {
                            b = Image.getInstance().getBitmap();
                        }
                        EnumRotation requiredRotation = EnumRotation.NONE;
                        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            requiredRotation = Image.getInstance().getFileModLandscape();
                        } else {
                            requiredRotation = Image.getInstance().getFileModPortrait();
                        }
                        if (requiredRotation != EnumRotation.NONE) {
                            if (mBlendRatio <= 0.95f && Image.getInstance().getBlendedBitmap() != null) {
                                b = Image.getInstance().getBlendedBitmap(requiredRotation);
                            } else {
                                b = Image.getInstance().getBitmap(requiredRotation);
                            }
                        }

                        File file = new File(mContext.getCacheDir(), "sefART.jpg");
                        try (FileOutputStream fOut = new FileOutputStream(file)) {
                            b.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                            fOut.flush();
                        }
                        file.setReadable(true, false);
                        Uri imageUri = null;
                        if (Version.getInstance().isFree()) {
                            imageUri = FileProvider.getUriForFile(this, "cz.briralix.sefart.fileprovider.free", file);
                        } else {
                            imageUri = FileProvider.getUriForFile(this, "cz.briralix.sefart.fileprovider", file);
                        }
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        share.setPackage(info.activityInfo.packageName);
                        Settings.getInstance().addFilterCountItem(FilterProcess.getInstance().getLastUsed(), 3);
                        Settings.getInstance().storeFavorites();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    found = true;
                    break;
                }
            }
            if (found) {
                this.startActivity(Intent.createChooser(share, "Select"));
            }
        }
    }


    private final String bluetooth = "bluetooth";
    private final String email = "email";
    private final String facebook = "com.facebook";
    private final String gmail = "google.android.gm";
    private final String googleplus = "google.android.apps.plus";
    private final String hangouts = "google.android.talk";
    private final String instagram = "com.instagram.android";
    private final String mms = "android.mms";
    private final String mms_conv = "conversation";
    private final String photos = "google.android.apps.photos";
    private final String pinterest = "com.pinterest";

    /**
     * Opens ActivityFilterExtra to draw a new selection mask, only once an image is loaded; the
     * result is handled under the add-mask code.
     */
    public void filterMainSelectionAddOnClicked(View view) {
        if (Image.getInstance().getBitmap() != null) {
            //Request new selection mask
            Intent filterExtra = new Intent(mActivity, ActivityFilterExtra.class);
            filterExtra.putExtra("intFilter", EnumFilters.ADD_SELECT_LAYER.ordinal());
            startActivityForResult(filterExtra, ADD_MASK_FILTER_EXTRA_REQUEST);
        }
    }

    /**
     * Same editor in edit mode for the existing mask, returning under its own code.
     */
    public void filterMainSelectionEditOnClicked(View view) {
        if (Image.getInstance().getBitmap() != null) {
            //Request selection mask edit
            Intent filterExtra = new Intent(mActivity, ActivityFilterExtra.class);
            filterExtra.putExtra("intFilter", EnumFilters.EDIT_SELECT_LAYER.ordinal());
            startActivityForResult(filterExtra, EDIT_MASK_FILTER_EXTRA_REQUEST);
        }
    }

    /**
     * Dropping the mask restores the add button and redraws a pending filter without masking.
     */
    public void filterMainSelectionRemoveOnClicked(View view) {
        Settings.getInstance().setSelectionLayer1(false);
        this.setupIcons(Settings.getInstance().isVideoProcessing());
        this.newSelectionMask();
    }


    //===================================================================================================================================
    //Helper methods
    private void createDefaultList() {
        // Seeds the favourites counts with defaults when there are none or the first entry's count
        // is 0. Otherwise every supported filter missing from the favourites gets 35, which places
        // it between the default counts 36 and 34. The result is stored either way.
        List<FavoriteFilter> filterList = Settings.getInstance().getFilterCountList();
        if (filterList == null) {
            filterList = new ArrayList<>();
            generateDefaultList();
        } else if (filterList.size() == 0) {
            generateDefaultList();
        } else if (filterList.get(0).getCount() == 0) {
            generateDefaultList();
        } else {
            List<EnumFilters> supportedFilters = generateSupportedList();
            for (int i = 0; i < supportedFilters.size(); i++) {
                if (!Settings.getInstance().checkFavoriteFilter(supportedFilters.get(i))) {
                    Settings.getInstance().setFilterCountItem(supportedFilters.get(i), 35);
                }
            }
        }
        Settings.getInstance().storeFavorites();
    }

    /**
     * Starting usage counts for every supported filter; setupFilters tiers the grid from these
     * numbers.
     */
    private void generateDefaultList() {
        Settings.getInstance().setFilterCountItem(EnumFilters.COLOR_NEO_YELLOW, 46);
        Settings.getInstance().setFilterCountItem(EnumFilters.PENCIL, 46);
        Settings.getInstance().setFilterCountItem(EnumFilters.VINTAGE_05, 44);
        Settings.getInstance().setFilterCountItem(EnumFilters.CHARCOAL, 42);
        Settings.getInstance().setFilterCountItem(EnumFilters.WATERCOLOR, 42);
        Settings.getInstance().setFilterCountItem(EnumFilters.MORPH, 40);
        Settings.getInstance().setFilterCountItem(EnumFilters.IMPRESSIONISM_VAN_GOGH, 40);
        Settings.getInstance().setFilterCountItem(EnumFilters.POP_ART_01, 36);
        Settings.getInstance().setFilterCountItem(EnumFilters.COMICS, 36);
        Settings.getInstance().setFilterCountItem(EnumFilters.DUO_CHROME_RED_YELLOW, 34);
        Settings.getInstance().setFilterCountItem(EnumFilters.COLOR_NEO_BLUE, 34);
        Settings.getInstance().setFilterCountItem(EnumFilters.DAWN, 32);
        Settings.getInstance().setFilterCountItem(EnumFilters.BW_PHOTO, 32);
        Settings.getInstance().setFilterCountItem(EnumFilters.X_PROCESS, 31);
        Settings.getInstance().setFilterCountItem(EnumFilters.FLARE, 30);
        Settings.getInstance().setFilterCountItem(EnumFilters.COLOR_NEO_RED, 30);
        Settings.getInstance().setFilterCountItem(EnumFilters.BLUE_METAL, 24);
        Settings.getInstance().setFilterCountItem(EnumFilters.IMPRESSIONISM_SIGNAC, 24);
        Settings.getInstance().setFilterCountItem(EnumFilters.CARTOON, 24);
        Settings.getInstance().setFilterCountItem(EnumFilters.PHOTO_LOWKEY, 22);
        Settings.getInstance().setFilterCountItem(EnumFilters.HUNTER, 22);
        Settings.getInstance().setFilterCountItem(EnumFilters.SILHOUETTE, 22);
        Settings.getInstance().setFilterCountItem(EnumFilters.NEWSPAPERS, 22);
        Settings.getInstance().setFilterCountItem(EnumFilters.PENCIL_BW, 20);
        Settings.getInstance().setFilterCountItem(EnumFilters.BW_COLOR_RED, 20);
        Settings.getInstance().setFilterCountItem(EnumFilters.CHROMATIC_ABERRATION, 18);
        Settings.getInstance().setFilterCountItem(EnumFilters.OLD_PHOTO, 16);
        Settings.getInstance().setFilterCountItem(EnumFilters.COLOR_NEO_VIOLET, 14);
        Settings.getInstance().setFilterCountItem(EnumFilters.SEPIA, 14);
        Settings.getInstance().setFilterCountItem(EnumFilters.VINTAGE_01, 14);
        Settings.getInstance().setFilterCountItem(EnumFilters.RAIN, 12);
        Settings.getInstance().setFilterCountItem(EnumFilters.POP_ART_02, 12);
        Settings.getInstance().setFilterCountItem(EnumFilters.COLOR_NEO_GREEN, 10);
    }

    /**
     * Every filter offered in the grid; createDefaultList adds any of these missing from the
     * stored favourites.
     */
    private List<EnumFilters> generateSupportedList() {
        List<EnumFilters> returnList = new ArrayList<EnumFilters>();

        returnList.add(EnumFilters.COLOR_NEO_YELLOW);
        returnList.add(EnumFilters.DAWN);
        returnList.add(EnumFilters.VINTAGE_05);

        returnList.add(EnumFilters.CHARCOAL);
        returnList.add(EnumFilters.WATERCOLOR);

        returnList.add(EnumFilters.IMPRESSIONISM_VAN_GOGH);
        returnList.add(EnumFilters.POP_ART_01);
        returnList.add(EnumFilters.X_PROCESS);
        returnList.add(EnumFilters.COMICS);

        returnList.add(EnumFilters.COLOR_NEO_BLUE);
        returnList.add(EnumFilters.PENCIL);
        returnList.add(EnumFilters.BW_PHOTO);

        returnList.add(EnumFilters.DUO_CHROME_RED_YELLOW);
        returnList.add(EnumFilters.FLARE);
        returnList.add(EnumFilters.COLOR_NEO_RED);
        returnList.add(EnumFilters.BLUE_METAL);
        returnList.add(EnumFilters.IMPRESSIONISM_SIGNAC);

        returnList.add(EnumFilters.RAIN);
        returnList.add(EnumFilters.PHOTO_LOWKEY);
        returnList.add(EnumFilters.HUNTER);
        returnList.add(EnumFilters.VINTAGE_01);

        returnList.add(EnumFilters.PENCIL_BW);
        returnList.add(EnumFilters.BW_COLOR_RED);
        returnList.add(EnumFilters.OLD_PHOTO);
        returnList.add(EnumFilters.POP_ART_02);

        returnList.add(EnumFilters.CARTOON);
        returnList.add(EnumFilters.CHROMATIC_ABERRATION);
        returnList.add(EnumFilters.COLOR_NEO_VIOLET);
        returnList.add(EnumFilters.NEWSPAPERS);
        returnList.add(EnumFilters.SEPIA);
        returnList.add(EnumFilters.COLOR_NEO_GREEN);
        returnList.add(EnumFilters.SILHOUETTE);

        returnList.add(EnumFilters.MORPH);

        return returnList;
    }

    /**
     * Takes a random entry from the list and removes it, so repeated calls never return the same
     * entry twice. An empty list returns NONE, which callers skip. remove(Object) drops the first
     * equal element, so a duplicate would still be returned on a later call.
     */
    private EnumFilters getOneFromList(ArrayList<EnumFilters> listReference) {
        EnumFilters selectedFilter = EnumFilters.NONE;
        int listSize = listReference.size();
        if (listSize > 0) {
            selectedFilter = listReference.get(mRnd.nextInt(listSize));
            listReference.remove(selectedFilter);
        }
        return selectedFilter;
    }

    /**
     * Shows the controls for the current mode: video mode shows process-video and hides trim,
     * share and all mask buttons. Photo mode shows trim and share, then either the add-mask button
     * or the edit and remove pair, depending on whether a selection layer exists.
     */
    private void setupIcons(boolean videoProcessing) {
        if (videoProcessing) {
            ((ImageButton) findViewById(R.id.main_trim_icon)).setVisibility(View.GONE);
            ((ImageButton) findViewById(R.id.main_share_icon)).setVisibility(View.GONE);
            ((ImageButton) findViewById(R.id.main_process_video_icon)).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.main_mask_add)).setVisibility(View.GONE);
            ((ImageButton) findViewById(R.id.main_mask_edit)).setVisibility(View.GONE);
            ((ImageButton) findViewById(R.id.main_mask_remove)).setVisibility(View.GONE);
        } else {
            ((ImageButton) findViewById(R.id.main_trim_icon)).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.main_share_icon)).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.main_process_video_icon)).setVisibility(View.GONE);
            if (Settings.getInstance().isSelectionLayerCreated1()) {
                ((ImageButton) findViewById(R.id.main_mask_add)).setVisibility(View.GONE);
                ((ImageButton) findViewById(R.id.main_mask_edit)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.main_mask_remove)).setVisibility(View.VISIBLE);
            } else {
                ((ImageButton) findViewById(R.id.main_mask_add)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.main_mask_edit)).setVisibility(View.GONE);
                ((ImageButton) findViewById(R.id.main_mask_remove)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders the pending filter result into the preview. Above 0.95 the main bitmap is
     * overwritten at full strength; otherwise the mix goes into the separate blended bitmap and
     * array, which saving and sharing pick up when the ratio is 0.95 or less.
     */
    private void showImage() {
        ImageView imgPreview = (ImageView) findViewById(R.id.filter_main_preview);
        int imgWidth = Image.getInstance().getWidth();
        int imgHeight = Image.getInstance().getHeight();
        if (mBlendRatio > 0.95f) {
            if (Settings.getInstance().isSelectionLayerCreated1()) {
                // With a mask, full strength still goes through the mask, so unmasked pixels keep
                // the input. This relies on TmpPixelContainer already holding a width*height
                // buffer.
                FilterBitmapCombination.blend2BitmapsWithMask(FilterProcess.getInstance().getInputPixels(), FilterProcess.getInstance().getOutputPixels(), TmpPixelContainer.getInstance().getPixels(), imgWidth * imgHeight, Image.getInstance().getSelectionLayer1Array(), 1.0f);
                Image.getInstance().getBitmap().setPixels(TmpPixelContainer.getInstance().getPixels(), 0, imgWidth, 0, 0, imgWidth, imgHeight);
            } else {
                // Without a mask, the filter output is copied straight into the main bitmap, row
                // stride being the image width.
                Image.getInstance().getBitmap().setPixels(FilterProcess.getInstance().getOutputPixels(), 0, imgWidth, 0, 0, imgWidth, imgHeight);
            }
            imgPreview.setImageBitmap(Image.getInstance().getBitmap());
        } else {
            // The blended bitmap and array are created lazily on first use, and drawing happens
            // only when both exist.
            if (Image.getInstance().getBlendedBitmap() == null || Image.getInstance().getBlendedArray() == null) {
                Image.getInstance().createBlendedBitmap();
            }

            if (Image.getInstance().getBlendedBitmap() != null && Image.getInstance().getBlendedArray() != null) {
                if (Settings.getInstance().isSelectionLayerCreated1()) {
                    FilterBitmapCombination.blend2BitmapsWithMask(FilterProcess.getInstance().getInputPixels(), FilterProcess.getInstance().getOutputPixels(), Image.getInstance().getBlendedArray(), imgWidth * imgHeight, Image.getInstance().getSelectionLayer1Array(), mBlendRatio);
                } else {
                    FilterBitmapCombination.blend2Bitmaps(FilterProcess.getInstance().getInputPixels(), FilterProcess.getInstance().getOutputPixels(), Image.getInstance().getBlendedArray(), imgWidth * imgHeight, mBlendRatio);
                }
                // The mix is written into the array first and then copied into the blended bitmap,
                // so the two stay in step for saving and sharing.
                Image.getInstance().getBlendedBitmap().setPixels(Image.getInstance().getBlendedArray(), 0, imgWidth, 0, 0, imgWidth, imgHeight);
                imgPreview.setImageBitmap(Image.getInstance().getBlendedBitmap());
            }
        }
    }

    //===================================================================================================================================
    //Threads
    private class RunFilter extends AsyncTask<FilterParameters, Integer, Integer> {
        private boolean mATaskPreview;
        private EnumFilters mATaskFilter;

        /**
         * Runs on the UI thread before the worker starts; taking the lock here, not in
         * doInBackground, closes the window between the click and the worker starting.
         */
        protected void onPreExecute() {
            mLock = true;
        }

        /**
         * Runs on a worker thread. The lock, taken on the UI thread in onPreExecute, blocks further
         * grid clicks until onPostExecute releases it on the UI thread. The blend ratio is reset
         * to the filter's default before processing, so a new filter never inherits the previous
         * filter's strength.
         */
        protected Integer doInBackground(FilterParameters... params) {
            mATaskPreview = params[0].isPreview();
            mATaskFilter = params[0].getFilter();
            mBlendRatio = FilterUtilities.filterDefaultIntensityRatio(mATaskFilter);
            FilterProcess.getInstance().processImage(mATaskFilter);
            return 0;
        }

        /**
         * Unused: doInBackground never publishes progress.
         */
        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Back on the UI thread: draws the result at the strength doInBackground set, refreshes
         * the icons, shows the add button if FilterProcess now has a last-used filter, and
         * releases the lock last.
         */
        protected void onPostExecute(Integer result) {
            ProgressBar preLoader = (ProgressBar) findViewById(R.id.filter_main_progressbar);
            preLoader.setVisibility(View.INVISIBLE);
            showImage();
            setupIcons(Settings.getInstance().isVideoProcessing());
            ImageButton filterMainAddFilterButton = (ImageButton) findViewById(R.id.main_add_filter_icon);
            if (FilterProcess.getInstance().getLastUsed() == EnumFilters.NONE) {
                filterMainAddFilterButton.setVisibility(View.GONE);
            } else {
                filterMainAddFilterButton.setVisibility(View.VISIBLE);
            }
            mLock = false;
        }
    }
}

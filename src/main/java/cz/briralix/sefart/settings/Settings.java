/*
 * Keeps the app's shared runtime state in one instance, created when the class loads: user
 * preferences, camera capabilities and choices, video-processing state, filter usage counts and
 * edit counters. Groups of boolean flags are packed into single ints with bit masks and unpacked
 * again, so a set of flags can travel as one number. Persistence goes through the SefARTDatabase
 * singleton: load reads the main settings and replaces the favorites list, while store,
 * storeSettings and storeFavorites write them back. Most members are plain getters and setters
 * over fields that any caller of getInstance reads and changes directly.
 */
package cz.briralix.sefart.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import cz.briralix.sefart.camera.EnumAspectRatio;
import cz.briralix.sefart.datatypes.EnumCameraFlashMode;
import cz.briralix.sefart.datatypes.LoadDataType;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.persistance.SefARTDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Settings
{

    // FS01 Main Menu
    private static final int FS_01_MAIN_MENU_INFO = 0x0002;
    private static final int FS_01_MAIN_MENU_VIDEO_INFO = 0x0004;


    // HW SETTINGS
    private static final int MASK_CAMERA_SHUTTER_SOUND = 0x0001;
    private static final int MASK_GRID = 0x0002;
    private static final int MASK_TOUCH_CAPTURE = 0x0004;
    private static final int MASK_NO_CAMERA_START = 0x0010;
    private static final int MASK_LOAD_ADJUST_DIALOG = 0x0020;
    private static final int MASK_FILTER_DESIGN_SIMPLE = 0x0040;

    /**
     * Created eagerly during class initialization, so getInstance never returns null and every
     * caller shares this one object.
     */
    private static Settings ourInstance = new Settings();

    private Activity mMainActivity;
    private Toast mMainActivityToast;
    /**
     * Null until setShutter is called; getShutter hands back whatever was stored, including null.
     */
    private MediaPlayer mShutter01 = null;
    /**
     * A value of -1 or any other non-positive number means the core count has not been read yet;
     * getCPUCoreNum fills it in lazily.
     */
    private int mCPUCoreNum = -1;

    public static Settings getInstance()
    {
        return ourInstance;
    }

    /**
     * Sets mFavoriteFilters to 4, while setDefaultSettings uses 6; the constructor also clears the
     * load-files data and directory, which setDefaultSettings leaves alone.
     */
    private Settings()
    {
        mCPUCoreNum = -1;
        mCameraShutterSound = false;
        mPreviewGrid = false;
        mTouchCapture = false;
        mNoCameraStart = false;
        mLoadAdjustDialog = false;

        mLanguage = EnumLanguage.PHONE;
        mCameraAspectRatio = EnumAspectRatio.ORIGINAL;
        mFavoriteFilters = 4;
        mFileFormat = EnumFileFormat.JPG;
        mFileQuality = EnumFileQuality.HIGH;
        mCameraFrontAvailable = false;
        mCameraFront = false;
        mLoadFilesData = null;
        mLoadFilesDataDir = "";
    }

    /**
     * Restores only the user-facing preferences listed below; video state, resolutions, flash and
     * white modes, the favorites list, load data, the first-start flags and mFilterDesignSimple
     * keep their current values.
     */
    public void setDefaultSettings()
    {
        mCameraShutterSound = false;
        mPreviewGrid = false;
        mTouchCapture = false;
        mNoCameraStart = false;
        mLoadAdjustDialog = false;

        mLanguage = EnumLanguage.PHONE;
        mCameraAspectRatio = EnumAspectRatio.ORIGINAL;
        mFavoriteFilters = 6;
        mFileFormat = EnumFileFormat.JPG;
        mFileQuality = EnumFileQuality.HIGH;
        mCameraFrontAvailable = false;
        mCameraFront = false;
    }


    /**
     * One-way flag: setStarted can only turn it on, and nothing shown here turns it off again.
     */
    private boolean mStarted = false;

    public boolean isStarted()
    {
        return mStarted;
    }
    public void setStarted()
    {
        mStarted = true;
    }

    /**
     * Version bookkeeping with defaults of an empty string and 0 until the setters fill them in.
     */
    private String mFirstInstallVersionStr = "";
    private int mFirstInstallVersionInt = 0;
    private int mWhatsNewVersionInt = 0;

    public String getFirstInstallVersionStr() {
        return mFirstInstallVersionStr;
    }
    public void setFirstInstallVersionStr(String firstInstallVersionStr) {
        this.mFirstInstallVersionStr = firstInstallVersionStr;
    }
    public int getFirstInstallVersionInt() {
        return mFirstInstallVersionInt;
    }
    public void setFirstInstallVersionInt(int firstInstallVersionInt) {
        this.mFirstInstallVersionInt = firstInstallVersionInt;
    }
    public int getWhatsNewVersionInt() {
        return mWhatsNewVersionInt;
    }
    public void setWhatsNewVersionInt(int whatsNewVersionInt) {
        this.mWhatsNewVersionInt = whatsNewVersionInt;
    }

    /**
     * Queries the runtime only while the cached value is non-positive, so a positive count is read
     * once and then reused. A result below 1 is never returned: it is clamped to 1 and left
     * uncached, so the next call queries again. Callers can therefore use the value as a thread
     * count or divisor without checking it.
     */
    public int getCPUCoreNum ()
    {
        if (mCPUCoreNum <= 0)
        {
            mCPUCoreNum = Runtime.getRuntime().availableProcessors();
        }
        if (mCPUCoreNum < 1)
        {
            return 1;
        }
        return mCPUCoreNum;
    }

    public MediaPlayer getShutter()
    {
        return mShutter01;
    }
    public void setShutter(MediaPlayer shutter01)
    {
        mShutter01 = shutter01;
    }




    /**
     * Builds the int from the two main-menu flags; for example, both set gives 2 + 4 = 6, and only
     * the video flag set gives 4.
     */
    public int getFirstStart01()
    {
        int value = 0;

        if (mFS_01_MainMenuInfo)
        {
            value = value + FS_01_MAIN_MENU_INFO;
        }

        if (mFS_01_MainMenuVideoInfo)
        {
            value = value + FS_01_MAIN_MENU_VIDEO_INFO;
        }

        return value;
    }
    /**
     * Both flags are cleared first, so any bit missing from value turns its flag off; for example,
     * 6 sets both flags, while 1 sets neither because 0x0001 has no meaning here.
     */
    public void setFirstStart01(int value)
    {
        mFS_01_MainMenuInfo = false;
        mFS_01_MainMenuVideoInfo = false;

        if ((value & FS_01_MAIN_MENU_INFO) == FS_01_MAIN_MENU_INFO)
        {
            mFS_01_MainMenuInfo = true;
        }
        if ((value & FS_01_MAIN_MENU_VIDEO_INFO) == FS_01_MAIN_MENU_VIDEO_INFO)
        {
            mFS_01_MainMenuVideoInfo = true;
        }
    }
    public int getFirstStart02()
    {
        int value = 0;

        return value;
    }
    public void setFirstStart02(int value)
    {

    }
    public int getFirstStart03()
    {
        int value = 0;

        return value;
    }
    public void setFirstStart03(int value)
    {
    }



    /**
     * Backing flags for the two bits packed by getFirstStart01; they also have their own getters
     * and setters below.
     */
    private boolean mFS_01_MainMenuInfo;
    private boolean mFS_01_MainMenuVideoInfo;

    private boolean mFS_01_SpeechBubbleInfo;
    private boolean mFS_01_UserFavorites;
    private boolean mFS_01_TapImageToChangeIntensity;
    private boolean mFS_01_DrawSelectColor;
    private boolean mFS_01_SelectFilterInfo;
    private boolean mFS_01_FavoritesInfo;

    public boolean isMainMenuInfo()
    {
        return mFS_01_MainMenuInfo;
    }
    public void setMainMenuInfo(boolean mainMenuInfo)
    {
        mFS_01_MainMenuInfo = mainMenuInfo;
    }
    public boolean isMainMenuVideoInfo()
    {
        return mFS_01_MainMenuVideoInfo;
    }
    public void setMainMenuVideoInfo(boolean mainMenuVideoInfo)
    {
        mFS_01_MainMenuVideoInfo = mainMenuVideoInfo;
    }
    public boolean isTapImageToChangeIntensity() {
        return mFS_01_TapImageToChangeIntensity;
    }
    public void setTapImageToChangeIntensity(boolean tapImageToChangeIntensity) {
        this.mFS_01_TapImageToChangeIntensity = tapImageToChangeIntensity;
    }



    private boolean mCameraShutterSound;
    private boolean mPreviewGrid;
    private boolean mTouchCapture;
    private boolean mNoCameraStart;
    private boolean mLoadAdjustDialog;
    private boolean mFilterDesignSimple;

    /**
     * Builds the int from the six hardware flags; for example, grid and touch capture set gives 2
     * + 4 = 6, and all six set gives 1 + 2 + 4 + 16 + 32 + 64 = 119.
     */
    public int getHW_Settings()
    {
        int value = 0;

        if (mCameraShutterSound)
            value = value + MASK_CAMERA_SHUTTER_SOUND;

        if (mPreviewGrid)
            value = value + MASK_GRID;

        if (mTouchCapture)
            value = value + MASK_TOUCH_CAPTURE;

        if (mNoCameraStart)
            value = value + MASK_NO_CAMERA_START;

        if (mLoadAdjustDialog)
            value = value + MASK_LOAD_ADJUST_DIALOG;

        if (mFilterDesignSimple)
            value = value + MASK_FILTER_DESIGN_SIMPLE;

        return value;
    }

    /**
     * Every flag is reset before the bits are tested, so setHW_Settings(0) disables all six; for
     * example, 18 (0x12) turns on only the grid and no-camera-start flags.
     */
    public void setHW_Settings(int value)
    {
        // default
        mCameraShutterSound = false;
        mPreviewGrid = false;
        mTouchCapture = false;
        mNoCameraStart = false;
        mLoadAdjustDialog = false;
        mFilterDesignSimple = false;

        if ((value & MASK_CAMERA_SHUTTER_SOUND) == MASK_CAMERA_SHUTTER_SOUND)
            mCameraShutterSound = true;

        if ((value & MASK_GRID) == MASK_GRID)
            mPreviewGrid = true;

        if ((value & MASK_TOUCH_CAPTURE) == MASK_TOUCH_CAPTURE)
            mTouchCapture = true;

        if ((value & MASK_NO_CAMERA_START) == MASK_NO_CAMERA_START)
            mNoCameraStart = true;

        if ((value & MASK_LOAD_ADJUST_DIALOG) == MASK_LOAD_ADJUST_DIALOG)
            mLoadAdjustDialog = true;

        if ((value & MASK_FILTER_DESIGN_SIMPLE) == MASK_FILTER_DESIGN_SIMPLE)
            mFilterDesignSimple = true;
    }
    public boolean isPreviewGrid()
    {
        return mPreviewGrid;
    }
    public void setPreviewGrid(boolean previewGrid)
    {
        mPreviewGrid = previewGrid;
    }
    public boolean isTouchCapture()
    {
        return mTouchCapture;
    }
    public void setTouchCapture(boolean touchCapture)
    {
        mTouchCapture = touchCapture;
    }

    // the shutter sound is always reported as enabled
    public boolean isShutterSound()
    {
        return true;
    }

    /**
     * The stored value still takes part in getHW_Settings and setHW_Settings, although
     * isShutterSound does not read it.
     */
    public void setShutterSound(boolean shutterSound)
    {
        mCameraShutterSound = shutterSound;
    }

    public boolean isNoCameraStart()
    {
        return mNoCameraStart;
    }
    public void setNoCameraStart(boolean noCameraStart)
    {
        mNoCameraStart = noCameraStart;
    }
    public boolean isLoadAdjustDialog()
    {
        return mLoadAdjustDialog;
    }
    public void setLoadAdjustDialog(boolean loadAdjustDialog)
    {
        mLoadAdjustDialog = loadAdjustDialog;
    }
    public boolean isFilterDesignSimple()
    {
        return mFilterDesignSimple;
    }
    public void setFilterDesignSimple(boolean filterDesignSimple)
    {
        mFilterDesignSimple = filterDesignSimple;
    }

    /**
     * Starting hue values used until a setter changes them; the setters store any int without a
     * range check.
     */
    private int mBWColorFilterHue = 355;
    private int mDuoFilterHue = 28;
    private int mSilhouetteHue = 225;

    public int getBWColorFilterHue() {
        return mBWColorFilterHue;
    }

    public void setBWColorFilterHue(int bwColorFilterHue) {
        this.mBWColorFilterHue = bwColorFilterHue;
    }

    public int getDuoFilterHue() {
        return mDuoFilterHue;
    }

    public void setDuoFilterHue(int duoFilterHue) {
        this.mDuoFilterHue = duoFilterHue;
    }

    public int getSilhouetteHue() {
        return mSilhouetteHue;
    }

    public void setSilhouetteHue(int silhouetteHue) {
        this.mSilhouetteHue = silhouetteHue;
    }


    // video processing
    private boolean mVideoFromCamera = false;  // video comes from gallery user has to select it
    private boolean mVideoProcessing = false; // if mVideoFromCamera was true, means video is processed at the moment
    /**
     * Null until setVideoURI is called and again after setVideoReset.
     */
    private Uri mVideoURI = null;
    /**
     * Every read and write of this flag is logged at error level, with writes also logging the
     * previous value, so state changes can be followed in the log.
     */
    private boolean mVideoProcessRunning = false;



    /**
     * Declared without initializers, so before the first setVideoReset the length is 0 and the
     * orientation is 0; after a reset the orientation becomes -1.
     */
    private long mVideoLength;
    private int mVideoOrientation;
    private EnumFilters mVideoFilterSelected1 = EnumFilters.NONE;
    private EnumFilters mVideoFilterSelected2 = EnumFilters.NONE;
    private float mVideoBlendRatio1 = 1.0f;
    private float mVideoBlendRatio2 = 1.0f;


    /**
     * Returns all video fields to their starting state: no source, no URI, not running, both
     * filters NONE and both blend ratios 1.0.
     */
    public void setVideoReset(){
        mVideoFromCamera = false; // video comes from gallery user has to select it
        mVideoProcessing = false; // if mVideoFromCamera was true, means video is processed at the moment
        mVideoURI = null;
        mVideoProcessRunning = false;

        mVideoLength = 0;
        mVideoOrientation = -1;
        mVideoFilterSelected1 = EnumFilters.NONE;
        mVideoFilterSelected2 = EnumFilters.NONE;
        mVideoBlendRatio1 = 1.0f;
        mVideoBlendRatio2 = 1.0f;
    }

    public boolean isVideoFromCamera() {
        return mVideoFromCamera;
    }

    public void setVideoFromCamera(boolean videoFromCamera) {
        this.mVideoFromCamera = videoFromCamera;
    }

    public boolean isVideoProcessing() {
        return mVideoProcessing;
    }

    public void setVideoProcessing(boolean videoProcessing) {
        this.mVideoProcessing = videoProcessing;
    }

    public Uri getVideoURI() {
        return mVideoURI;
    }

    public void setVideoURI(Uri videoURI) {
        this.mVideoURI = videoURI;
    }

    public boolean isVideoProcessRunning() {
        Log.e("Settings", "[isVideoProcessRunning] " + String.valueOf(mVideoProcessRunning));
        return mVideoProcessRunning;
    }



    public void setVideoProcessRunning(boolean videoProcessRunning) {

        Log.e("Settings", "[setVideoProcessRunning] " + String.valueOf(videoProcessRunning) + " was:" + String.valueOf(mVideoProcessRunning));
        this.mVideoProcessRunning = videoProcessRunning;
    }

    public long getVideoLength() {
        return mVideoLength;
    }

    public void setVideoLength(long videoLength) {
        this.mVideoLength = videoLength;
    }

    public int getVideoOrientation() {
        return mVideoOrientation;
    }

    public void setVideoOrientation(int videoOrientation) {
        this.mVideoOrientation = videoOrientation;
    }

    public EnumFilters getVideoFilterSelected1() {
        return mVideoFilterSelected1;
    }

    public void setVideoFilterSelected1(EnumFilters videoFilterSelected1) {
        this.mVideoFilterSelected1 = videoFilterSelected1;
    }

    public EnumFilters getVideoFilterSelected2() {
        return mVideoFilterSelected2;
    }

    public void setVideoFilterSelected2(EnumFilters videoFilterSelected2) {
        this.mVideoFilterSelected2 = videoFilterSelected2;
    }

    public float getVideoBlendRatio1() {
        return mVideoBlendRatio1;
    }

    public void setVideoBlendRatio1(float videoBlendRatio1) {
        this.mVideoBlendRatio1 = videoBlendRatio1;
    }

    public float getVideoBlendRatio2() {
        return mVideoBlendRatio2;
    }

    public void setVideoBlendRatio2(float videoBlendRatio2) {
        this.mVideoBlendRatio2 = videoBlendRatio2;
    }


    // selection layer
    private boolean mIsSelectionLayer1;
    private boolean mIsSelected_SelectionLayer1;



    // Camera
    private EnumAspectRatio mCameraAspectRatio;
    /**
     * Packed rear-camera size: width in the high 16 bits and height in the low 16 bits.
     */
    private int mCameraResolution;
    private int mFrontCameraResolution;
    private String mLoadFilesDataDir = "";
    private List<Point> mCameraResolutionList = null;
    private List<Point> mFrontCameraResolutionList = null;
    private EnumCameraFlashMode mCameraSelectedFlashMode = EnumCameraFlashMode.NONE;
    private boolean mCameraFrontAvailable = false;
    private boolean mCameraFront = false;
    private List<String> mCameraFlashModes;
    private List<String> mCameraWhiteModes;

    // File save
    private EnumFileQuality mFileQuality;
    private EnumFileFormat mFileFormat;
    private EnumLanguage mLanguage;
    private ArrayList<LoadDataType> mLoadFilesData;
    // DB
    private boolean mModified = false;
    /**
     * Stays -1 until setDB_ID stores a row id.
     */
    private int mDB_ID = -1;
    private int mFavoriteFilters;
    private List<FavoriteFilter> mFavoritesList;
    private int mUndoCount;
    private int mFiltersCount;


    public EnumAspectRatio getCameraAspectRatio() {
        return mCameraAspectRatio;
    }

    public void setCameraAspectRatio(EnumAspectRatio cameraAspectRatio) {
        mCameraAspectRatio = cameraAspectRatio;
    }
    public void setCameraAspectRatio(int cameraAspectRatioInt) {
        mCameraAspectRatio = EnumAspectRatio.values()[cameraAspectRatioInt];
    }

    public int getCameraResolution() {
        return mCameraResolution;
    }
    public int getCameraResolutionWidth() {
        // Masks the high half and shifts it down; 1920x1080 is stored as (1920 << 16) + 1080 =
        // 125830200 and decodes back to 1920. The shift is arithmetic, so only widths up to 32767
        // decode as positive numbers.
        return (mCameraResolution & 0xffff0000)>>16;
    }
    public int getCameraResolutionHeight() {
        return (mCameraResolution & 0x0000ffff);
    }


    public void setCameraResolution(int cameraResolution) {
        this.mCameraResolution = cameraResolution;
    }
    public void setCameraResolution(int cameraResolutionWidth, int cameraResolutionHeight)
    {
        // Each dimension is cut to 16 bits before packing; a width of 70000 would be stored as
        // 70000 - 65536 = 4464.
        mCameraResolution = ((cameraResolutionWidth & 0x0000ffff)<<16)+(cameraResolutionHeight & 0x0000ffff);
    }

    public int getFrontCameraResolution() {
        return mFrontCameraResolution;
    }
    public int getFrontCameraResolutionWidth() {
        // Same packing as the rear camera: width in the high 16 bits, height in the low 16 bits.
        return (mFrontCameraResolution & 0xffff0000)>>16;
    }
    public int getFrontCameraResolutionHeight() {
        return (mFrontCameraResolution & 0x0000ffff);
    }


    public void setFrontCameraResolution(int frontCameraResolution) {
        this.mFrontCameraResolution = frontCameraResolution;
    }
    public void setFrontCameraResolution(int cameraResolutionWidth, int cameraResolutionHeight)
    {
        // Same 16-bit truncation as setCameraResolution applies to both dimensions.
        mFrontCameraResolution = ((cameraResolutionWidth & 0x0000ffff)<<16)+(cameraResolutionHeight & 0x0000ffff);
    }

    public int getFavoriteFilters() {
        return mFavoriteFilters;
    }
    public void setFavoriteFilters(int favoriteFilters) {
        this.mFavoriteFilters = favoriteFilters;
    }
    public List<FavoriteFilter> getFilterCountList(){
        return mFavoritesList;
    }
    /**
     * Creates the list on first use and then scans all of it, matching entries by the filter's
     * ordinal. addCount is called on every matching entry, since the loop does not stop at the
     * first one. When nothing matches, a new entry is added whose count is pos.
     */
    public void addFilterCountItem(EnumFilters filter, int pos) {

        if (mFavoritesList == null) {
            mFavoritesList = new ArrayList<>();
        }

        if (mFavoritesList != null){
            boolean is = false;
            for (int i = 0; i<mFavoritesList.size(); i++) {
                if (mFavoritesList.get(i).getFilter() == filter.ordinal()) {
                    mFavoritesList.get(i).addCount(pos);
                    is = true;
                }
            }
            if (!is) {
                FavoriteFilter ff = new FavoriteFilter();
                ff.setFilter(filter.ordinal());
                ff.setCount(pos);
                mFavoritesList.add(ff);
            }
        }
    }

    /**
     * Works like addFilterCountItem, except that matching entries get their count replaced by pos
     * rather than added to.
     */
    public void setFilterCountItem(EnumFilters filter, int pos) {

        if (mFavoritesList == null){
            mFavoritesList = new ArrayList<>();
        }

        if (mFavoritesList != null) {
            boolean is = false;
            for (int i = 0; i<mFavoritesList.size(); i++) {
                if (mFavoritesList.get(i).getFilter() == filter.ordinal()) {
                    mFavoritesList.get(i).setCount(pos);
                    is = true;
                }
            }
            if (!is) {
                FavoriteFilter ff = new FavoriteFilter();
                ff.setFilter(filter.ordinal());
                ff.setCount(pos);
                mFavoritesList.add(ff);
            }
        }
    }

    /**
     * Reports only whether an entry for the filter's ordinal exists; an entry whose count is 0, as
     * after resetFavoriteFilters, still returns true. A null list gives false.
     */
    public boolean checkFavoriteFilter(EnumFilters filter) {

        if (mFavoritesList == null) {
            return false;
        }

        boolean isFav = false;

        if (mFavoritesList != null){
            for (int i = 0; i<mFavoritesList.size(); i++) {
                if (mFavoritesList.get(i).getFilter() == filter.ordinal()) {
                    isFav = true;
                }
            }
        }
        return isFav;
    }


    /**
     * Keeps every entry but sets its count to 0, then writes the list to the database at once;
     * nothing happens while the list is null.
     */
    public void resetFavoriteFilters() {

        if (mFavoritesList != null){
            for (int i = 0; i<mFavoritesList.size(); i++) {
                mFavoritesList.get(i).setCount(0);
            }
            Settings.getInstance().storeFavorites();
        }
    }

    public EnumFileQuality getFileQuality() {
        return mFileQuality;
    }
    public void setFileQuality(EnumFileQuality fileQuality) {
        mFileQuality = fileQuality;
    }
    /**
     * The int is an enum ordinal; a value outside 0..values().length - 1 throws
     * ArrayIndexOutOfBoundsException, and the same applies to the other int overloads here.
     */
    public void setFileQuality(int fileQualityInt) {
        mFileQuality = EnumFileQuality.values()[fileQualityInt];
    }
    public EnumFileFormat getFileFormat() {
        return mFileFormat;
    }
    public void setFileFormat(EnumFileFormat fileFormat) {
        mFileFormat = fileFormat;
    }
    public void setFileFormat(int fileFormatInt) {
        mFileFormat = EnumFileFormat.values()[fileFormatInt];
    }

    public EnumLanguage getLanguage() {
        return mLanguage;
    }
    public void setLanguage(EnumLanguage language) {
        mLanguage = language;
    }
    public void setLanguage(int languageInt) {
        mLanguage = EnumLanguage.values()[languageInt];
    }

    /**
     * Maps the stored language to a Locale. PHONE and any value without a case fall through to
     * Locale.getDefault().
     */
    public void updateLanguage(Context context) {
        Locale locale;

        switch (Settings.getInstance().getLanguage())
        {
            case ENGLISH:
                locale = Locale.ENGLISH;
                break;
            case GERMAN:
                locale = Locale.GERMAN;
                break;
            case CZECH:
                locale = new Locale("cs", "CZ");
                break;
            case SLOVAK:
                locale = new Locale("sk", "SK");
                break;
            case POLISH:
                locale = new Locale("pl", "PL");
                break;
            case SPAIN:
                locale = new Locale("es", "ES");
                break;
            case PORTUGUESE:
                locale = new Locale("pt", "PT");
                break;
            case ITALIAN:
                locale = Locale.ITALIAN;
                break;
            default:
                locale = Locale.getDefault();
                break;
        }

        // A fresh Configuration is used, so only its locale is set; that configuration is applied
        // to the application context's resources, which affects resources read through them
        // afterwards.
        Configuration config = new Configuration();
        config.locale = locale;
        context.getApplicationContext().getResources().updateConfiguration(config, null);
    }

    public List<Point> getCameraResolutionList() {
        return mCameraResolutionList;
    }
    public void setCameraResolutionList(List<Point> cameraResolutionList) {
        mCameraResolutionList = cameraResolutionList;
    }

    public List<Point> getFrontCameraResolutionList() {
        return mFrontCameraResolutionList;
    }
    public void setFrontCameraResolutionList(List<Point> cameraResolutionList) {
        mFrontCameraResolutionList = cameraResolutionList;
    }

    public int getFiltersCount(){
        return mFiltersCount;
    }

    /**
     * The list is created on the first add, so getCameraFlashModes returns null until then;
     * duplicates are appended as given.
     */
    public void addCameraFlashMode(String flashMode)
    {
        if (mCameraFlashModes == null)
        {
            mCameraFlashModes = new ArrayList<>();
        }
        if (mCameraFlashModes != null) {
            mCameraFlashModes.add(flashMode);
        }
    }
    public List<String> getCameraFlashModes()
    {
        return mCameraFlashModes;
    }

    public EnumCameraFlashMode getCameraSelectedFlashMode() {
        return mCameraSelectedFlashMode;
    }
    public void setCameraSelectedFlashMode(EnumCameraFlashMode cameraSelectedFlashMode) {
        mCameraSelectedFlashMode = cameraSelectedFlashMode;
    }
    public void setCameraSelectedFlashMode(int cameraSelectedFlashModeInt) {
        mCameraSelectedFlashMode = EnumCameraFlashMode.values()[cameraSelectedFlashModeInt];
    }
    /**
     * True for any selected mode other than NONE.
     */
    public boolean isCameraSelectedFlashMode()
    {
        if (mCameraSelectedFlashMode != EnumCameraFlashMode.NONE)
        {
            return true;
        }
        return false;
    }



    /**
     * Behaves like addCameraFlashMode: lazy creation, null before the first add, and no duplicate
     * check.
     */
    public void addCameraWhiteMode(String whiteMode)
    {
        if (mCameraWhiteModes == null)
        {
            mCameraWhiteModes = new ArrayList<>();
        }
        if (mCameraWhiteModes != null) {
            mCameraWhiteModes.add(whiteMode);
        }
    }
    public List<String> getCameraWhiteModes()
    {
        return mCameraWhiteModes;
    }



    /**
     * Plain counters with no upper bound; each reset sets its counter back to 0.
     */
    public void resetFiltersCount(){
        mFiltersCount = 0;
    }
    public void addFiltersCount(){
        mFiltersCount++;
    }
    public int getUndoCount() {
        return mUndoCount;
    }
    public void resetUndoCount(){
        mUndoCount = 0;
    }
    public void addUndoCount(){
        mUndoCount++;
    }

    public boolean isCameraFrontAvailable() {
        return mCameraFrontAvailable;
    }
    public void setCameraFrontAvailable(boolean cameraFrontAvailable) {
        this.mCameraFrontAvailable = cameraFrontAvailable;
    }

    public boolean isCameraFront() {
        return mCameraFront;
    }

    public void setCameraFront(boolean cameraFront) {
        this.mCameraFront = cameraFront;
    }

    public void setSelectionLayer1(boolean isSelectionLayer1)
    {
        mIsSelectionLayer1 = isSelectionLayer1;
    }
    public boolean isSelectionLayerCreated1() {
        return mIsSelectionLayer1;
    }

    public void setSelected_SelectionLayer1(boolean isSelected_SelectionLayer1) {
        mIsSelected_SelectionLayer1 = isSelected_SelectionLayer1;
    }
    public boolean isSelected_SelectionLayer1() {
        return mIsSelected_SelectionLayer1;
    }


    public void setModified(boolean is)
    {
        mModified = is;
    }
    public boolean isModified()
    {
        return mModified;
    }
    public String getLoadFilesDataDir()
    {
        return mLoadFilesDataDir;
    }

    public void setLoadFilesDataDir(String loadFilesDataDir)
    {
        mLoadFilesDataDir = loadFilesDataDir;
    }


    public ArrayList<LoadDataType> getLoadFilesData()
    {
        return mLoadFilesData;
    }


    public void setLoadFilesData(ArrayList<LoadDataType> loadFilesData)
    {
        mLoadFilesData = loadFilesData;
    }

    public int getDB_ID()
    {
        return mDB_ID;
    }
    public void setDB_ID(int db_ID)
    {
        mDB_ID = db_ID;
    }


    /**
     * Reads the main settings through the database singleton, then replaces the favorites list
     * with what the database returns, discarding any entries held in memory.
     */
    public void load()
    {
        SefARTDatabase.getInstance().getMainDBData();
        mFavoritesList = SefARTDatabase.getInstance().getFavoritesDBData();
    }
    /**
     * Writes the main settings, and the favorites only when a list exists; storeSettings and
     * storeFavorites below each perform one of these two steps on its own.
     */
    public void store()
    {
        SefARTDatabase.getInstance().updateMainDBData();

        if (mFavoritesList != null) {
            SefARTDatabase.getInstance().updateFavoritesDBData(mFavoritesList);
        }
    }
    public void storeSettings()
    {
        SefARTDatabase.getInstance().updateMainDBData();
    }

    public void storeFavorites()
    {
        if (mFavoritesList != null) {
            SefARTDatabase.getInstance().updateFavoritesDBData(mFavoritesList);
        }
    }

}

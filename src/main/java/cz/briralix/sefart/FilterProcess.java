/*
 * Applies one chosen artistic filter either to the whole still image or, frame by frame, to video
 * bitmaps, with pixels passed through shared singleton containers and buffers. For a still image,
 * initialize copies the original bitmap's pixels into the input container, and processImage builds
 * the filter object for the id and runs it. The result then goes either from the output container
 * into the image or from the image's bitmap back into the output container. For video,
 * processVideo must be driven by step: steps 1 and 2 build the filter for slot 1 or 2, steps 3 and
 * 4 read a frame from workingBitmap1 and run that slot into workingBitmap2, and step 5 drops the
 * threaded objects. Random choices and the aberration data made by a still run stay in fields, so
 * later video runs of the same filter reuse them.
 */
package cz.briralix.sefart;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import cz.briralix.sefart.data.InputPixelContainer;
import cz.briralix.sefart.data.OutputPixelContainer;
import cz.briralix.sefart.data.TmpPixelContainer;
import cz.briralix.sefart.datatypes.EnumChromaticAberrationMode;
import cz.briralix.sefart.datatypes.EnumRetError;
import cz.briralix.sefart.datatypes.EnumStrokeModification;
import cz.briralix.sefart.filters.ChromaticAberrationLinear;
import cz.briralix.sefart.filters.ChromaticAberrationRadial;
import cz.briralix.sefart.filters.ColorFilter;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.filters.FilterAbstractBlueMetal;
import cz.briralix.sefart.filters.FilterAbstractDawn;
import cz.briralix.sefart.filters.FilterAbstractFlare;
import cz.briralix.sefart.filters.FilterAbstractRain;
import cz.briralix.sefart.filters.FilterBWColor;
import cz.briralix.sefart.filters.FilterBWPhoto;
import cz.briralix.sefart.filters.FilterCartoon;
import cz.briralix.sefart.filters.FilterCharcoal;
import cz.briralix.sefart.filters.FilterChromaticAberration;
import cz.briralix.sefart.filters.FilterColorNeo;
import cz.briralix.sefart.filters.FilterComics;
import cz.briralix.sefart.filters.FilterDuoChrome;
import cz.briralix.sefart.filters.FilterHunter;
import cz.briralix.sefart.filters.FilterImpressionism;
import cz.briralix.sefart.filters.FilterInterlace;
import cz.briralix.sefart.filters.FilterLowKey;
import cz.briralix.sefart.filters.FilterNewspapers;
import cz.briralix.sefart.filters.FilterOldPhoto;
import cz.briralix.sefart.filters.FilterPencil;
import cz.briralix.sefart.filters.FilterPointillism;
import cz.briralix.sefart.filters.FilterPopArt;
import cz.briralix.sefart.filters.FilterProcessInterface;
import cz.briralix.sefart.filters.FilterSepia;
import cz.briralix.sefart.filters.FilterSilhouette;
import cz.briralix.sefart.filters.FilterThreadProcess;
import cz.briralix.sefart.filters.FilterThreadProcessSimpleInterface;
import cz.briralix.sefart.filters.FilterVintage;
import cz.briralix.sefart.filters.FilterWatercolor;
import cz.briralix.sefart.filters.FilterXProcess;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.settings.Settings;

import java.util.Random;

/**
 * This class provides image filter processing.
 */
public class FilterProcess {

    /**
     * Created eagerly, and the constructor is private, so every caller shares the fields below,
     * including the random variants chosen by a still run.
     */
    private static FilterProcess mInstance = new FilterProcess();
    /**
     * Stored by initialize and initializeForVideo; processImage passes it back into initialize
     * when it re-initializes, so it is the activity from the last of those calls.
     */
    private Activity mActivity;
    /**
     * Slot 1 and slot 2 filters built in video steps 1 and 2 and run with process() in steps 3 and
     * 4 respectively.
     */
    private FilterProcessInterface mFilterSimple1;
    private FilterProcessInterface mFilterSimple2;
    /**
     * Filters that are not run directly but are handed to the matching FilterThreadProcess runner
     * below, in steps 3 and 4.
     */
    private FilterThreadProcessSimpleInterface mFilterThreadSimple1;
    private FilterThreadProcessSimpleInterface mFilterThreadSimple2;
    /**
     * Runners created in steps 1 and 2 for the threaded filters; step 5 and releaseVideoProcess
     * set them back to null.
     */
    private FilterThreadProcess mFilterThreadProcess1;
    private FilterThreadProcess mFilterThreadProcess2;
    /**
     * Still image size read from Image in initialize; the pixel count is their product, e.g. 1920
     * x 1080 gives 2,073,600 pixels.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mPixelsCount = 0;
    /**
     * Aberration mode for slot 1 or slot 2, picked at random by processImage; the video steps read
     * it back, so the video uses the mode of the last still run in that slot.
     */
    private EnumChromaticAberrationMode mChromaticAberrationMode1;
    private EnumChromaticAberrationMode mChromaticAberrationMode2;
    /**
     * Video working buffers of one frame each, allocated by initializeForVideo; the video filters
     * are built around these same arrays and read or write them in place.
     */
    private int[] mVideoWorkingInputPixels = null;
    private int[] mVideoWorkingOutputPixels = null;
    /**
     * Frame size taken from workingBitmap1 on the first step 1, used as width, height and row
     * stride for every later frame copy.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoPixelsCount = 0;
    /**
     * -1 means no variant chosen yet; processImage picks new ones on each run, while processVideo
     * only picks when the value is still negative.
     */
    private int mColorVariant = -1; // Old photo filter
    private int mTextureVariant = -1; // Old photo filter
    /**
     * Direction value in the range 20..55 once chosen; -1 until the first flare run.
     */
    private int mFlareDirection = -1; // Lens flare filter
    /**
     * Data objects given to the filters; processImage makes new ones and keeps them here so that
     * the video steps can pass the same objects to their filters.
     */
    private ChromaticAberrationRadial mRadialDataClass1;
    private ChromaticAberrationRadial mRadialDataClass2;
    private ChromaticAberrationLinear mLinearDataClass1;
    private ChromaticAberrationLinear mLinearDataClass2;
    /**
     * True when the device was in portrait orientation at the time the still aberration ran for
     * that slot; handed to the video filter of the same slot.
     */
    private boolean mRotatedContext1;
    private boolean mRotatedContext2;
    /**
     * Thread count passed to the runners in video steps 3 and 4.
     */
    private int mThreadNum = 1;
    /**
     * One generator for all random variants of both still and video runs.
     */
    private Random mRnd = new Random();
    /**
     * Still and video readiness flags; reinitialize clears both, so the next call allocates and
     * copies again.
     */
    private boolean mInitialized = false;
    private boolean mVideoInitialized = false;
    /**
     * Id of the last filter passed to processImage, including ids that match no case.
     */
    private EnumFilters mLastUsed = EnumFilters.NONE;

    /**
     * Constructor.
     */
    private FilterProcess() {
        // Leaves one core free but never goes below one thread: 8 cores give 7 threads, 1 core
        // gives max(0, 1) = 1.
        mThreadNum = Math.max(Settings.getInstance().getCPUCoreNum() - 1, 1);
    }

    /**
     * Gets instance of singleton class.
     *
     * @return instance of FilterProcess class
     */
    public static FilterProcess getInstance() {
        return mInstance;
    }

    /**
     * Initializes image filter processing.
     *
     * @param activity activity for context access
     * @return result error
     */
    public EnumRetError initialize(Activity activity) {
        // Starts as success and is replaced by MEMORY_01 on any allocation failure or missing
        // original bitmap.
        EnumRetError ret = EnumRetError.NONE;
        mActivity = activity;
        // A new image has no filter applied yet.
        mLastUsed = EnumFilters.NONE;
        // The size is read before the containers are sized, since each container and the pixel
        // copy below use it.
        mWidth = Image.getInstance().getWidth();
        mHeight = Image.getInstance().getHeight();
        mPixelsCount = mWidth * mHeight;
        // Allocation of the three full-size arrays may throw OutOfMemoryError; it is caught here
        // so the failure turns into a returned error instead of a crash.
        try {
            InputPixelContainer.getInstance().initialize(mWidth, mHeight);
            OutputPixelContainer.getInstance().initialize(mWidth, mHeight);
            // The blends of the main screen and the masks use it at the image's size too.
            TmpPixelContainer.getInstance().initialize(mWidth, mHeight);
            // This value is provisional; the checks below set the final state of the flag in every
            // case.
            mInitialized = true;
        } catch (OutOfMemoryError ex) {
            mInitialized = false;
        }
        // The outcome is decided by the containers' own state, not only by whether the catch ran.
        if (InputPixelContainer.getInstance().isInitialized() && OutputPixelContainer.getInstance().isInitialized()) {
            Bitmap copyBitmap = Image.getInstance().getOriginalBitmap();
            if (copyBitmap != null) {
                // Copies the whole original bitmap as ARGB ints into the input array, row by row
                // with stride mWidth, so every filter starts from the unmodified original.
                copyBitmap.getPixels(InputPixelContainer.getInstance().getPixels(), 0, mWidth, 0, 0, mWidth, mHeight);
                mInitialized = true;
            } else {
                // A missing original bitmap is reported with the same memory error code, and
                // processImage then runs no filter.
                ret = EnumRetError.MEMORY_01;
                mInitialized = false;
            }
        } else {
            // Either container not ready after the try: same error and not initialized.
            ret = EnumRetError.MEMORY_01;
            mInitialized = false;
        }
        return ret;
    }

    /**
     * Initializes video filter processing.
     *
     * @param activity       activity for context access
     * @param videoNormWidth width of video
     * @param videoNormHeight height of video
     * @return result error
     */
    public EnumRetError initializeForVideo(Activity activity, int videoNormWidth, int videoNormHeight) {
        // Allocates the two frame buffers; it runs from processVideo only on step 1 while video is
        // not initialized.
        EnumRetError ret = EnumRetError.NONE;
        mActivity = activity;
        mVideoWidth = videoNormWidth;
        mVideoHeight = videoNormHeight;
        // One int per pixel: a 640 x 360 frame gives 230,400 ints, about 900 KB per buffer.
        mVideoPixelsCount = mVideoWidth * mVideoHeight;
        try {
            // The flag set right after allocation is provisional; the null check below gives the
            // final value.
            mVideoWorkingInputPixels = new int[mVideoPixelsCount];
            mVideoWorkingOutputPixels = new int[mVideoPixelsCount];
            mVideoInitialized = true;
        } catch (OutOfMemoryError ex) {
            // Both buffers are dropped together, so a half allocation where only the input array
            // succeeded is not kept.
            mVideoWorkingInputPixels = null;
            mVideoWorkingOutputPixels = null;
        }
        // Both arrays must exist for the video steps, which read and write them without further
        // checks.
        if ((mVideoWorkingInputPixels != null) && (mVideoWorkingOutputPixels != null)) {
            mVideoInitialized = true;
        } else {
            ret = EnumRetError.MEMORY_01;
            mVideoInitialized = false;
        }
        return ret;
    }

    /**
     * Makes reinitialization in next filter execution.
     */
    public void reinitialize() {
        // Only clears flags; the next processImage re-reads the size and original pixels, and the
        // next step 1 of processVideo allocates new buffers.
        mInitialized = false;
        mVideoInitialized = false;
        // No filter counts as applied after a reset.
        mLastUsed = EnumFilters.NONE;
    }

    /**
     * Gets last used filter.
     *
     * @return last used filter
     */
    public EnumFilters getLastUsed() {
        // Reflects the last processImage call, or whatever forceLastUsed set afterwards.
        return mLastUsed;
    }

    /**
     * Forces filters to last used value.
     *
     * @param lastUsed last used filter
     */
    public void forceLastUsed(EnumFilters lastUsed) {
        // Sets the value without running any filter, so it can differ from the pixels actually
        // shown.
        mLastUsed = lastUsed;
    }

    /**
     * Gets input pixel array.
     *
     * @return input pixel array
     */
    public int[] getInputPixels() {
        // Array held by the shared input container; after initialize it holds the original image
        // pixels.
        return InputPixelContainer.getInstance().getPixels();
    }

    /**
     * Gets output pixel array.
     *
     * @return output pixel array
     */
    public int[] getOutputPixels() {
        // Array held by the shared output container; after processImage it holds the filtered
        // pixels.
        return OutputPixelContainer.getInstance().getPixels();
    }

    /**
     * Process still image.
     *
     * @param idFilter ID of filter
     * @return result error
     */
    public EnumRetError processImage(EnumFilters idFilter) {
        // Result code; a failed lazy initialize stops the method before any filter runs.
        EnumRetError ret = EnumRetError.NONE;
        FilterProcessInterface filterClass = null;
        // Lazy initialization on first use or after reinitialize, with the activity stored by an
        // earlier call.
        if (!mInitialized) {
            ret = initialize(mActivity);
        }
        if (ret == EnumRetError.NONE) {
            // True for filters that write into the output array, which is then copied into the
            // image; set false for filters that draw straight into the image's bitmap.
            boolean copyPixelsToBitmap = true;
            switch (idFilter) {
                case POP_ART_01:
                case POP_ART_02:
                    copyPixelsToBitmap = false;
                    // Pop art draws onto the image's bitmap, so there is no output-array copy;
                    // both pop art ids share this constructor and pass the id through.
                    filterClass = new FilterPopArt(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, idFilter);
                    break;
                case COMICS:
                    filterClass = new FilterComics(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight, false);
                    break;
                case OLD_PHOTO:
                    // New variants on every still run: texture 0..3 and color 0..5; they stay in
                    // the fields so video steps reuse the same look.
                    mTextureVariant = mRnd.nextInt(4);
                    mColorVariant = mRnd.nextInt(6);
                    filterClass = new FilterOldPhoto(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(),
                            mWidth, mHeight, mColorVariant, mTextureVariant, mActivity, false);
                    break;
                case IMPRESSIONISM_VAN_GOGH:
                    copyPixelsToBitmap = false;
                    // Both impressionism cases differ only in the style id passed; each draws onto
                    // the bitmap.
                    filterClass = new FilterImpressionism(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, EnumFilters.IMPRESSIONISM_VAN_GOGH, mActivity, false);
                    break;
                case IMPRESSIONISM_SIGNAC:
                    copyPixelsToBitmap = false;
                    filterClass = new FilterImpressionism(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, EnumFilters.IMPRESSIONISM_SIGNAC, mActivity, false);
                    break;
                case DAWN:
                    copyPixelsToBitmap = false;
                    filterClass = new FilterAbstractDawn(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, mActivity, false);
                    break;
                case RAIN:
                    copyPixelsToBitmap = false;
                    filterClass = new FilterAbstractRain(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, mActivity, false);
                    break;
                case PENCIL:
                    copyPixelsToBitmap = false;
                    filterClass = new FilterPencil(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, EnumStrokeModification.PEN_COLOR_ROUND, mActivity, false);
                    break;
                case PENCIL_BW:
                    copyPixelsToBitmap = false;
                    filterClass = new FilterPencil(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, EnumStrokeModification.PEN_BW_ROUND, mActivity, false);
                    break;
                case WATERCOLOR:
                    copyPixelsToBitmap = false;
                    filterClass = new FilterWatercolor(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, mActivity, false);
                    break;
                case FLARE:
                    copyPixelsToBitmap = false;
                    // nextInt(36) yields 0..35, so the direction is 20..55; it is stored for reuse
                    // by video steps.
                    mFlareDirection = mRnd.nextInt(36) + 20;
                    filterClass = new FilterAbstractFlare(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, mFlareDirection, false);
                    break;
                case POINTILLISM:
                    copyPixelsToBitmap = false;
                    // Pointillism is only applied to stills; the video steps build and run nothing
                    // for it.
                    filterClass = new FilterPointillism(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight);
                    break;
                case CARTOON:
                    filterClass = new FilterCartoon(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight, false);
                    break;
                case CHROMATIC_ABERRATION:
                    // nextInt(4) yields 0..3: 1 is horizontal, 2 is vertical, and 0 and 3 both
                    // fall to radial, so radial comes out half the time.
                    switch (mRnd.nextInt(4)) {
                        case 1:
                            // A filters count of 0 selects the slot 1 fields, any other count slot
                            // 2; the same test is used below and in setChromaticAberrationData, so
                            // mode, orientation and data all land in one slot.
                            if (Settings.getInstance().getFiltersCount() == 0) {
                                mChromaticAberrationMode1 = EnumChromaticAberrationMode.HORIZONTAL;
                            } else {
                                mChromaticAberrationMode2 = EnumChromaticAberrationMode.HORIZONTAL;
                            }
                            break;
                        case 2:
                            if (Settings.getInstance().getFiltersCount() == 0) {
                                mChromaticAberrationMode1 = EnumChromaticAberrationMode.VERTICAL;
                            } else {
                                mChromaticAberrationMode2 = EnumChromaticAberrationMode.VERTICAL;
                            }
                            break;
                        default:
                            if (Settings.getInstance().getFiltersCount() == 0) {
                                mChromaticAberrationMode1 = EnumChromaticAberrationMode.RADIAL;
                            } else {
                                mChromaticAberrationMode2 = EnumChromaticAberrationMode.RADIAL;
                            }
                            break;
                    }
                    // The filter is built with the mode just chosen for the selected slot.
                    if (Settings.getInstance().getFiltersCount() == 0) {
                        filterClass = new FilterChromaticAberration(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(),
                                mWidth, mHeight, mChromaticAberrationMode1);
                        // Portrait orientation at this moment is stored with the slot and passed
                        // to the video filter later.
                        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            mRotatedContext1 = true;
                        } else {
                            mRotatedContext1 = false;
                        }
                    } else {
                        filterClass = new FilterChromaticAberration(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(),
                                mWidth, mHeight, mChromaticAberrationMode2);
                        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            mRotatedContext2 = true;
                        } else {
                            mRotatedContext2 = false;
                        }
                    }
                    ((FilterChromaticAberration) filterClass).setDeltas();
                    // Runs after setDeltas; attaches fresh radial or linear data matching the mode
                    // and keeps it in the slot's field for the video steps.
                    setChromaticAberrationData((FilterChromaticAberration) filterClass);
                    break;
                case SILHOUETTE:
                    // Silhouette writes into the output array and uses radial data like the radial
                    // aberration.
                    filterClass = new FilterSilhouette(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight);
                    ((FilterSilhouette) filterClass).setDeltas();
                    // Always stored in the slot 1 field, whatever the filters count is.
                    mRadialDataClass1 = new ChromaticAberrationRadial();
                    ((FilterSilhouette) filterClass).setRadialData(mRadialDataClass1);
                    break;
                case PHOTO_LOWKEY:
                    // Low key has no filter object: generateLowKey fills the output array
                    // directly, filterClass stays null and the copy flag stays true.
                    generateLowKey();
                    break;
                case NEWSPAPERS:
                    copyPixelsToBitmap = false;
                    filterClass = new FilterNewspapers(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight);
                    break;
                case BLUE_METAL:
                    copyPixelsToBitmap = false;
                    filterClass = new FilterAbstractBlueMetal(InputPixelContainer.getInstance().getPixels(), Image.getInstance().getBitmap(), mWidth, mHeight, false);
                    break;
                case CHARCOAL:
                    filterClass = new FilterCharcoal(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight, mActivity, false);
                    break;
                case X_PROCESS:
                    // Per-pixel filters get the pixel count instead of width and height.
                    filterClass = new FilterXProcess(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mPixelsCount);
                    break;
                case SEPIA:
                    filterClass = new FilterSepia(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mPixelsCount);
                    break;
                case BW_COLOR_RED:
                    // The hue comes from the settings at the moment the filter is built.
                    filterClass = new FilterBWColor(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mPixelsCount, Settings.getInstance().getBWColorFilterHue(), idFilter);
                    break;
                case DUO_CHROME_RED_YELLOW:
                    filterClass = new FilterDuoChrome(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mPixelsCount, idFilter);
                    break;
                case BW_PHOTO:
                    filterClass = new FilterBWPhoto(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight);
                    break;
                case COLOR_NEO_VIOLET:
                case COLOR_NEO_BLUE:
                case COLOR_NEO_GREEN:
                case COLOR_NEO_YELLOW:
                case COLOR_NEO_RED:
                    filterClass = new FilterColorNeo(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight, idFilter);
                    break;
                case VINTAGE_01:
                case VINTAGE_05:
                    filterClass = new FilterVintage(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight, idFilter);
                    break;
                case INTERLACE:
                    filterClass = new FilterInterlace(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight, false);
                    break;
                case HUNTER:
                    filterClass = new FilterHunter(InputPixelContainer.getInstance().getPixels(), OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight, false);
                    break;
                // Ids with no case run nothing and take the bitmap branch below, which re-reads
                // the current bitmap into the output array.
                default:
                    copyPixelsToBitmap = false;
                    break;
            }
            // Recorded even when the id matched no case.
            mLastUsed = idFilter;
            if (filterClass != null) {
                // Null only for low key and for ids with no case.
                filterClass.process();
            }
            if (copyPixelsToBitmap) {
                // The error returned by the image's setPixels becomes the method's result.
                ret = Image.getInstance().setPixels(OutputPixelContainer.getInstance().getPixels(), mWidth, mHeight);
            } else {
                // Bitmap-drawing filters: the image updates its own array, then its bitmap is read
                // back so the output container matches what was drawn.
                Image.getInstance().setImageArray();
                Image.getInstance().getBitmap().getPixels(OutputPixelContainer.getInstance().getPixels(), 0, mWidth, 0, 0, mWidth, mHeight);
            }
        }
        // NONE on success, or the initialize or setPixels error.
        return ret;
    }

    /**
     * Process video (uses several threads).
     *
     * @param idFilter ID of filter
     * @param step step of filter process
     * @param workingBitmap1 bitmap 1
     * @param workingBitmap2 bitmap 2
     * @return result error
     */
    public EnumRetError processVideo(EnumFilters idFilter, int step, Bitmap workingBitmap1, Bitmap workingBitmap2) {
        // Stays NONE unless buffer allocation fails; null bitmaps in steps 3 and 4 are only logged
        // and still return NONE.
        EnumRetError ret = EnumRetError.NONE;
        // Buffers are allocated only on step 1, sized from workingBitmap1, which therefore must be
        // non-null then; later steps rely on the buffers already existing.
        if (!mVideoInitialized && (step == 1)) {
            ret = initializeForVideo(mActivity, workingBitmap1.getWidth(), workingBitmap1.getHeight());
        }
        if (ret == EnumRetError.NONE) {
            // Step 1 builds the slot 1 filter around the shared video buffers; filters that draw
            // onto a bitmap get the workingBitmap2 passed with this step.
            if (step == 1) {
                switch (idFilter) {
                    case POP_ART_01:
                    case POP_ART_02:
                        // Pop art keeps this workingBitmap2 and draws onto it in step 3.
                        mFilterSimple1 = new FilterPopArt(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, idFilter);
                        break;
                    case COMICS:
                        mFilterSimple1 = new FilterComics(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, true);
                        break;
                    case OLD_PHOTO:
                        // Reuses the variants picked by the last still run so the video matches
                        // the still; picks new ones only if none were ever chosen.
                        if (mTextureVariant < 0) {
                            mTextureVariant = mRnd.nextInt(4);
                        }
                        if (mColorVariant < 0) {
                            mColorVariant = mRnd.nextInt(6);
                        }
                        mFilterSimple1 = new FilterOldPhoto(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, mColorVariant, mTextureVariant, mActivity, true);
                        break;
                    case IMPRESSIONISM_VAN_GOGH:
                        // No activity is passed in video mode, unlike the still case.
                        mFilterSimple1 = new FilterImpressionism(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, EnumFilters.IMPRESSIONISM_VAN_GOGH, null, true);
                        break;
                    case IMPRESSIONISM_SIGNAC:
                        mFilterSimple1 = new FilterImpressionism(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, EnumFilters.IMPRESSIONISM_SIGNAC, null, true);
                        break;
                    case DAWN:
                        mFilterSimple1 = new FilterAbstractDawn(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, mActivity, true);
                        break;
                    case RAIN:
                        mFilterSimple1 = new FilterAbstractRain(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, mActivity, true);
                        break;
                    case PENCIL:
                        mFilterSimple1 = new FilterPencil(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, EnumStrokeModification.PEN_COLOR_ROUND, null, true);
                        break;
                    case PENCIL_BW:
                        mFilterSimple1 = new FilterPencil(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, EnumStrokeModification.PEN_BW_ROUND, null, true);
                        break;
                    case WATERCOLOR:
                        mFilterSimple1 = new FilterWatercolor(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, null, true);
                        break;
                    case FLARE:
                        // Same reuse rule as the old photo variants: the direction from the still
                        // run is kept, and a new one is drawn only while it is -1.
                        if (mFlareDirection < 0) {
                            mFlareDirection = mRnd.nextInt(36) + 20;
                        }
                        mFilterSimple1 = new FilterAbstractFlare(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, mFlareDirection, true);
                        break;
                    case CHROMATIC_ABERRATION:
                        // Uses the mode, data objects and orientation stored for slot 1 by
                        // processImage; if processImage never ran this filter in slot 1, they
                        // still hold their defaults or an earlier run's values.
                        mFilterSimple1 = new FilterChromaticAberration(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight,
                                mChromaticAberrationMode1, mRadialDataClass1, mLinearDataClass1, mRotatedContext1, true);
                        break;
                    case NEWSPAPERS:
                        mFilterSimple1 = new FilterNewspapers(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight);
                        break;
                    case BLUE_METAL:
                        mFilterSimple1 = new FilterAbstractBlueMetal(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, true);
                        break;
                    case CHARCOAL:
                        mFilterSimple1 = new FilterCharcoal(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, null, true);
                        break;
                    case BW_PHOTO:
                        mFilterSimple1 = new FilterBWPhoto(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight);
                        break;
                    case HUNTER:
                        mFilterSimple1 = new FilterHunter(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, true);
                        break;
                    // Nothing is built, and steps 3 and 4 have no case for it, so workingBitmap2
                    // is not written for pointillism.
                    case POINTILLISM:
                        break;
                    case CARTOON:
                        // Threaded filters get a new runner of their own plus the filter it will
                        // run in step 3.
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        mFilterThreadSimple1 = new FilterCartoon(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, true);
                        break;
                    case SILHOUETTE:
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        // setDeltas and fresh radial data are set up here in the same order as in
                        // the still case.
                        mFilterThreadSimple1 = new FilterSilhouette(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight);
                        ((FilterSilhouette) mFilterThreadSimple1).setDeltas();
                        mRadialDataClass1 = new ChromaticAberrationRadial();
                        ((FilterSilhouette) mFilterThreadSimple1).setRadialData(mRadialDataClass1);
                        break;
                    case PHOTO_LOWKEY:
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        // Low key gets a filter object in video mode, while the still case
                        // computes it in generateLowKey.
                        mFilterThreadSimple1 = new FilterLowKey(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount);
                        break;
                    case BW_COLOR_RED:
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        // The hue is read from the settings when the slot is built, so later
                        // setting changes do not reach this slot until step 1 runs again.
                        mFilterThreadSimple1 = new FilterBWColor(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount, Settings.getInstance().getBWColorFilterHue(), idFilter);
                        break;
                    case DUO_CHROME_RED_YELLOW:
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        mFilterThreadSimple1 = new FilterDuoChrome(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount, idFilter);
                        break;
                    case SEPIA:
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        mFilterThreadSimple1 = new FilterSepia(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount);
                        break;
                    case X_PROCESS:
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        mFilterThreadSimple1 = new FilterXProcess(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount);
                        break;
                    case COLOR_NEO_VIOLET:
                    case COLOR_NEO_BLUE:
                    case COLOR_NEO_GREEN:
                    case COLOR_NEO_YELLOW:
                    case COLOR_NEO_RED:
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        mFilterThreadSimple1 = new FilterColorNeo(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, idFilter);
                        break;
                    case VINTAGE_01:
                    case VINTAGE_05:
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        mFilterThreadSimple1 = new FilterVintage(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, idFilter);
                        break;
                    case INTERLACE:
                        mFilterThreadProcess1 = new FilterThreadProcess();
                        mFilterThreadSimple1 = new FilterInterlace(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, false);
                        break;
                }
            } else if (step == 2) {
                // Step 2 mirrors step 1 into the slot 2 fields, with aberration mode, data and
                // orientation taken from slot 2.
                switch (idFilter) {
                    case POP_ART_01:
                    case POP_ART_02:
                        mFilterSimple2 = new FilterPopArt(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, idFilter);
                        break;
                    case COMICS:
                        mFilterSimple2 = new FilterComics(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, true);
                        break;
                    case OLD_PHOTO:
                        // Both slots share the variant fields, so slot 2 gets the same old photo
                        // look as slot 1.
                        if (mTextureVariant < 0) {
                            mTextureVariant = mRnd.nextInt(4);
                        }
                        if (mColorVariant < 0) {
                            mColorVariant = mRnd.nextInt(6);
                        }
                        mFilterSimple2 = new FilterOldPhoto(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, mColorVariant, mTextureVariant, mActivity, true);
                        break;
                    case IMPRESSIONISM_VAN_GOGH:
                        mFilterSimple2 = new FilterImpressionism(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, EnumFilters.IMPRESSIONISM_VAN_GOGH, null, true);
                        break;
                    case IMPRESSIONISM_SIGNAC:
                        mFilterSimple2 = new FilterImpressionism(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, EnumFilters.IMPRESSIONISM_SIGNAC, null, true);
                        break;
                    case DAWN:
                        mFilterSimple2 = new FilterAbstractDawn(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, mActivity, true);
                        break;
                    case RAIN:
                        mFilterSimple2 = new FilterAbstractRain(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, mActivity, true);
                        break;
                    case PENCIL:
                        mFilterSimple2 = new FilterPencil(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, EnumStrokeModification.PEN_COLOR_ROUND, null, true);
                        break;
                    case PENCIL_BW:
                        mFilterSimple2 = new FilterPencil(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, EnumStrokeModification.PEN_BW_ROUND, null, true);
                        break;
                    case WATERCOLOR:
                        mFilterSimple2 = new FilterWatercolor(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, null, true);
                        break;
                    case FLARE:
                        // Both slots share the direction field, so the same flare direction is
                        // used in each.
                        if (mFlareDirection < 0) {
                            mFlareDirection = mRnd.nextInt(36) + 20;
                        }
                        mFilterSimple2 = new FilterAbstractFlare(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, mFlareDirection, true);
                        break;
                    case CHROMATIC_ABERRATION:
                        // Slot 2 data comes from a still run made with a non-zero filters count.
                        mFilterSimple2 = new FilterChromaticAberration(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight,
                                mChromaticAberrationMode2, mRadialDataClass2, mLinearDataClass2, mRotatedContext2, true);
                        break;
                    case NEWSPAPERS:
                        mFilterSimple2 = new FilterNewspapers(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight);
                        break;
                    case BLUE_METAL:
                        mFilterSimple2 = new FilterAbstractBlueMetal(mVideoWorkingInputPixels, workingBitmap2, mVideoWidth, mVideoHeight, true);
                        break;
                    case CHARCOAL:
                        mFilterSimple2 = new FilterCharcoal(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, null, true);
                        break;
                    case BW_PHOTO:
                        mFilterSimple2 = new FilterBWPhoto(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight);
                        break;
                    case HUNTER:
                        mFilterSimple2 = new FilterHunter(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, true);
                        break;
                    case POINTILLISM:
                        break;
                    case CARTOON:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterCartoon(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, true);
                        break;
                    case SILHOUETTE:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterSilhouette(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight);
                        ((FilterSilhouette) mFilterThreadSimple2).setDeltas();
                        // Silhouette in slot 2 gets its own radial data object, stored in the slot
                        // 2 field.
                        mRadialDataClass2 = new ChromaticAberrationRadial();
                        ((FilterSilhouette) mFilterThreadSimple2).setRadialData(mRadialDataClass2);
                        break;
                    case PHOTO_LOWKEY:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterLowKey(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount);
                        break;
                    case BW_COLOR_RED:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterBWColor(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount, Settings.getInstance().getBWColorFilterHue(), idFilter);
                        break;
                    case DUO_CHROME_RED_YELLOW:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterDuoChrome(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount, idFilter);
                        break;
                    case SEPIA:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterSepia(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount);
                        break;
                    case X_PROCESS:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterXProcess(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoPixelsCount);
                        break;
                    case COLOR_NEO_VIOLET:
                    case COLOR_NEO_BLUE:
                    case COLOR_NEO_GREEN:
                    case COLOR_NEO_YELLOW:
                    case COLOR_NEO_RED:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterColorNeo(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, idFilter);
                        break;
                    case VINTAGE_01:
                    case VINTAGE_05:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterVintage(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, idFilter);
                        break;
                    case INTERLACE:
                        mFilterThreadProcess2 = new FilterThreadProcess();
                        mFilterThreadSimple2 = new FilterInterlace(mVideoWorkingInputPixels, mVideoWorkingOutputPixels, mVideoWidth, mVideoHeight, false);
                        break;
                }
            } else if (step == 3) {
                // Both bitmaps are needed; if either is null the frame is skipped with a log entry
                // and the result stays NONE.
                if ((workingBitmap1 != null) && (workingBitmap2 != null)) {
                    // Each frame is copied into the shared input buffer that the slot 1 filter was
                    // built around, so the filter sees the new frame without being rebuilt.
                    workingBitmap1.getPixels(mVideoWorkingInputPixels, 0, mVideoWidth, 0, 0, mVideoWidth, mVideoHeight);
                    switch (idFilter) {
                        // These filters draw directly onto the bitmap they were given in step 1,
                        // so no copy from the output buffer follows.
                        case POP_ART_01:
                        case POP_ART_02:
                        case IMPRESSIONISM_VAN_GOGH:
                        case IMPRESSIONISM_SIGNAC:
                        case DAWN:
                        case RAIN:
                        case PENCIL:
                        case PENCIL_BW:
                        case WATERCOLOR:
                        case FLARE:
                        case NEWSPAPERS:
                        case BLUE_METAL:
                            mFilterSimple1.process();
                            break;

                        // These write into the output buffer, which is then copied into
                        // workingBitmap2.
                        case COMICS:
                        case CHROMATIC_ABERRATION:
                        case BW_PHOTO:
                        case CHARCOAL:
                        case HUNTER:
                        case OLD_PHOTO:
                            // Requires step 1 to have built a filter for this same id; otherwise
                            // mFilterSimple1 is null or holds another filter.
                            mFilterSimple1.process();
                            workingBitmap2.setPixels(mVideoWorkingOutputPixels, 0, mVideoWidth, 0, 0, mVideoWidth, mVideoHeight);
                            break;

                        case BW_COLOR_RED:
                        case DUO_CHROME_RED_YELLOW:
                        case SEPIA:
                        case X_PROCESS:
                        case PHOTO_LOWKEY:
                        case COLOR_NEO_VIOLET:
                        case COLOR_NEO_BLUE:
                        case COLOR_NEO_GREEN:
                        case COLOR_NEO_YELLOW:
                        case COLOR_NEO_RED:
                            // Per-pixel filters: the runner is given the pixel count as the work
                            // size.
                            mFilterThreadProcess1.processInThreadsSimple(mThreadNum, mFilterThreadSimple1, mVideoPixelsCount);
                            workingBitmap2.setPixels(mVideoWorkingOutputPixels, 0, mVideoWidth, 0, 0, mVideoWidth, mVideoHeight);
                            break;

                        case CARTOON:
                        case SILHOUETTE:
                        case VINTAGE_01:
                        case VINTAGE_05:
                        case INTERLACE:
                            // These filters get the row count as the work size instead of the
                            // pixel count.
                            mFilterThreadProcess1.processInThreadsSimple(mThreadNum, mFilterThreadSimple1, mVideoHeight);
                            workingBitmap2.setPixels(mVideoWorkingOutputPixels, 0, mVideoWidth, 0, 0, mVideoWidth, mVideoHeight);
                            break;
                    }
                } else {
                    Log.e("FilterProcess", "[processVideo] Bitmap is NULL!");
                }
            } else if (step == 4) {
                // Step 4 repeats step 3 for slot 2, reading the same input and output buffers.
                if ((workingBitmap1 != null) && (workingBitmap2 != null)) {
                    workingBitmap1.getPixels(mVideoWorkingInputPixels, 0, mVideoWidth, 0, 0, mVideoWidth, mVideoHeight);
                    switch (idFilter) {
                        case POP_ART_01:
                        case POP_ART_02:
                        case IMPRESSIONISM_VAN_GOGH:
                        case IMPRESSIONISM_SIGNAC:
                        case DAWN:
                        case RAIN:
                        case PENCIL:
                        case PENCIL_BW:
                        case WATERCOLOR:
                        case FLARE:
                        case NEWSPAPERS:
                        case BLUE_METAL:
                            mFilterSimple2.process();
                            break;

                        case COMICS:
                        case CHROMATIC_ABERRATION:
                        case BW_PHOTO:
                        case CHARCOAL:
                        case HUNTER:
                        case OLD_PHOTO:
                            mFilterSimple2.process();
                            workingBitmap2.setPixels(mVideoWorkingOutputPixels, 0, mVideoWidth, 0, 0, mVideoWidth, mVideoHeight);
                            break;

                        case BW_COLOR_RED:
                        case DUO_CHROME_RED_YELLOW:
                        case SEPIA:
                        case X_PROCESS:
                        case PHOTO_LOWKEY:
                        case COLOR_NEO_VIOLET:
                        case COLOR_NEO_BLUE:
                        case COLOR_NEO_GREEN:
                        case COLOR_NEO_YELLOW:
                        case COLOR_NEO_RED:
                            // Uses the slot 2 runner and filter built in step 2, with the same
                            // work size rule as slot 1.
                            mFilterThreadProcess2.processInThreadsSimple(mThreadNum, mFilterThreadSimple2, mVideoPixelsCount);
                            workingBitmap2.setPixels(mVideoWorkingOutputPixels, 0, mVideoWidth, 0, 0, mVideoWidth, mVideoHeight);
                            break;

                        case CARTOON:
                        case SILHOUETTE:
                        case VINTAGE_01:
                        case VINTAGE_05:
                        case INTERLACE:
                            mFilterThreadProcess2.processInThreadsSimple(mThreadNum, mFilterThreadSimple2, mVideoHeight);
                            workingBitmap2.setPixels(mVideoWorkingOutputPixels, 0, mVideoWidth, 0, 0, mVideoWidth, mVideoHeight);
                            break;
                    }
                } else {
                    Log.e("FilterProcess", "[processVideo] Bitmap is NULL!");
                }
            } else if (step == 5) {
                // Step 5 drops only the threaded runners and filters; the simple filters, the
                // buffers and the chosen variants are kept.
                mFilterThreadProcess1 = null;
                mFilterThreadSimple1 = null;
                mFilterThreadProcess2 = null;
                mFilterThreadSimple2 = null;
            }
        }
        // Step numbers outside 1..5 do nothing and return NONE.
        return ret;
    }

    /**
     * Releases video processing.
     */
    public void releaseVideoProcess() {
        // Same release as step 5, callable outside the step sequence.
        mFilterThreadProcess1 = null;
        mFilterThreadSimple1 = null;
        mFilterThreadProcess2 = null;
        mFilterThreadSimple2 = null;
    }

    /**
     * Converts photo to low key photo.
     */
    private void generateLowKey() {
        double lowKeyIntensity;
        // The RGB histogram is built from the input pixels only when the image does not already
        // hold a valid one.
        boolean loadedArray = Image.getInstance().getHistogram().isValidRGB();
        if (!loadedArray) {
            Image.getInstance().getHistogram().createRGB(InputPixelContainer.getInstance().getPixels(), mPixelsCount);
        }
        // Stretch factor that maps the histogram's maximum gray intensity to 255: a maximum of 200
        // gives 255 / 200 = 1.275.
        double lowGrayscaleCoef = 255.0f / Image.getInstance().getHistogram().getMaxBWIntensity();
        for (int i = 0; i < mPixelsCount; i++) {
            // Gray value with weights 0.22, 0.69 and 0.09, which sum to 1.0, so white stays at 255
            // before stretching.
            float graySingle = (float) ColorFilter.convertToGrayIntensity(InputPixelContainer.getInstance().getPixels()[i], 0.22f, 0.69f, 0.09f);
            double intensity = graySingle;
            intensity *= lowGrayscaleCoef;
            // Darkens by pulling each value down by its distance from 255 divided by 1.25: 200
            // gives 200 - 55 / 1.25 = 156, 100 gives -24, and any stretched value below about 113
            // ends below zero.
            lowKeyIntensity = intensity - (255 - intensity) / 1.25f;
            // Clamped to 0..255 before the cast to int.
            if (lowKeyIntensity > 255) {
                lowKeyIntensity = 255;
            }
            if (lowKeyIntensity < 0) {
                lowKeyIntensity = 0;
            }
            // Color.rgb gives an opaque gray pixel, written straight into the output array that
            // processImage then copies into the image.
            OutputPixelContainer.getInstance().getPixels()[i] = Color.rgb((int) lowKeyIntensity, (int) lowKeyIntensity, (int) lowKeyIntensity);
        }
    }

    /**
     * Sets chromatic aberration data for current filter.
     *
     * @param classRef instance of Chromatic aberration filter
     */
    private void setChromaticAberrationData(FilterChromaticAberration classRef) {
        // Called from processImage only, right after setDeltas, with the filter just built there.
        if (classRef != null) {
            // Same slot test as in processImage, so the data goes with the mode stored for that
            // slot.
            if (Settings.getInstance().getFiltersCount() == 0) {
                if (mChromaticAberrationMode1 == EnumChromaticAberrationMode.RADIAL) {
                    // A new radial data object on each still run replaces the earlier one for this
                    // slot; the linear field is left as it was.
                    mRadialDataClass1 = new ChromaticAberrationRadial();
                    classRef.setRadialData(mRadialDataClass1);
                }
                // Horizontal and vertical share the linear data type; only the field for the
                // current mode is replaced.
                if ((mChromaticAberrationMode1 == EnumChromaticAberrationMode.HORIZONTAL) || (mChromaticAberrationMode1 == EnumChromaticAberrationMode.VERTICAL)) {
                    mLinearDataClass1 = new ChromaticAberrationLinear();
                    classRef.setLinearData(mLinearDataClass1);
                }
            } else {
                // Slot 2 follows the same rule with its own mode and fields.
                if (mChromaticAberrationMode2 == EnumChromaticAberrationMode.RADIAL) {
                    mRadialDataClass2 = new ChromaticAberrationRadial();
                    classRef.setRadialData(mRadialDataClass2);
                }
                if ((mChromaticAberrationMode2 == EnumChromaticAberrationMode.HORIZONTAL) || (mChromaticAberrationMode2 == EnumChromaticAberrationMode.VERTICAL)) {
                    mLinearDataClass2 = new ChromaticAberrationLinear();
                    classRef.setLinearData(mLinearDataClass2);
                }
            }
        }
    }

}

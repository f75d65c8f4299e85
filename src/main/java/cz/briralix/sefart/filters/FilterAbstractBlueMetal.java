/*
 * Turns an image into a blue-toned painting. process() maps each pixel's stretched luminance onto
 * a fixed colour gradient and writes it to the output bitmap. It then runs four brush-stroke
 * passes that paint onto that same bitmap, reads the painted bitmap back, softens it and blends it
 * with the original input. The first pass is split over three threads by
 * brushStrokesProcessThread, with one BrushStrokes per band; the later passes run on
 * mBrushStrokes1 alone. mTemporaryPixels is shared working memory: first the blurred input, then
 * the gradient image wrapped by mPixelOperationIn, then the painted pixels.
 */
package cz.briralix.sefart.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

public class FilterAbstractBlueMetal implements FilterProcessInterface {
    /**
     * False when the output bitmap is immutable or a buffer could not be allocated; process() and
     * brushStrokesProcessThread then return without doing anything.
     */
    private boolean mInitialized;

    private BrushStrokes mBrushStrokes1;

    private BrushStrokes mBrushStrokes2;
    private BrushStrokes mBrushStrokes3;

    private int mBrushLength;
    private int mBrushLengthFront;
    private int mBrushLengthBack;
    private float mBrushRad;
    private float mBrushRad2;
    private float mBrushRad3;
    private float mBrushRad4;
    private float mMinBrushRadius;
    private int mDiagonal;
    private boolean mVideo;

    private int mWorkingInputPixels[] ;
    private Bitmap mWorkingOutputBitmap;
    private int mWorkingOutputPixels[] ;
    private int mHeight ;
    private int mWidth ;
    private int mPixelsCount;
    private Canvas mOutputCanvas;

    private int mTemporaryPixels[] ;

    ColorSpaceHSV mHSV;
    EdgeDetection_Sobel mEdge;

    private PixelOperation mPixelOperationIn;

    /**
     * Set by the band threads and polled by brushStrokesProcessThread; volatile so the waiting
     * thread sees each write.
     */
    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;

    public FilterAbstractBlueMetal(int inputPixels[], Bitmap output, int width, int height, boolean video) {
        mInitialized = true;

        mWidth = width;
        mHeight = height;
        mWorkingInputPixels = inputPixels;
        mWorkingOutputBitmap = output;
        mPixelsCount = mWidth * mHeight;

        mVideo = video;

        // The diagonal sets the brush sizes, e.g. 1920x1080 gives (int)sqrt(4852800) = 2202.
        mDiagonal = (int) Math.sqrt(mWidth * mWidth + mHeight * mHeight);

        // A Canvas can only be made over a mutable bitmap, so an immutable output disables the
        // filter.
        if (mWorkingOutputBitmap.isMutable()) {
            try {
                mOutputCanvas = new Canvas(mWorkingOutputBitmap);
            } catch (OutOfMemoryError ex) {
                mInitialized = false;
                mOutputCanvas = null;
            }
        } else {
            mInitialized = false;
        }

        try {
            mTemporaryPixels = new int[mPixelsCount];
        } catch (OutOfMemoryError ex) {
            mInitialized = false;
            mTemporaryPixels = null;
        }

        try {
            mWorkingOutputPixels = new int[mPixelsCount];
        } catch (OutOfMemoryError ex) {
            mInitialized = false;
            mWorkingOutputPixels = null;
        }
        // All three stroke engines share one PixelOperation built over mTemporaryPixels and the
        // same output bitmap, so that array must hold the gradient image before any pass runs.
        if (mInitialized) {
            mPixelOperationIn = new PixelOperation(mTemporaryPixels,mWidth,mHeight);
            mBrushStrokes1 = new BrushStrokes(mPixelOperationIn, mWorkingOutputBitmap, mWidth, mHeight);
            mBrushStrokes2 = new BrushStrokes(mPixelOperationIn, mWorkingOutputBitmap, mWidth, mHeight);
            mBrushStrokes3 = new BrushStrokes(mPixelOperationIn, mWorkingOutputBitmap, mWidth, mHeight);
        }
    }

    @Override
    public void process() {
        if (mInitialized == false) {
            return;
        }

        BrushStrokeDirection strokeDirection = new BrushStrokeDirection();
        BrushStrokeSteps strokeSteps = new BrushStrokeSteps();
        BrushStrokeColor strokeColor = new BrushStrokeColor();
        Random random = new Random();

        // Still images are blurred into mTemporaryPixels first; video frames skip the blur and are
        // read straight from the input below.
        if (!mVideo) {
            new FilterBlur(mWorkingInputPixels, mTemporaryPixels, mWidth, mHeight).processThread(1, 2);
        }

        // The histogram belongs to the shared Image instance and is built only when not yet valid,
        // so repeated runs reuse it.
        if (!Image.getInstance().getHistogram().isValidRGB()) {
            Image.getInstance().getHistogram().createRGB(mWorkingInputPixels, mPixelsCount);
        }
        // Stretch factor from the histogram's brightest grey level, e.g. a maximum of 240 gives
        // 255/240 = 1.0625.
        float mEnhanceBW = 255.0f/(float)Image.getInstance().getHistogram().getMaxBWIntensity();
        int value;
        float R, G, B;
        float fKey = 0;

        // Map the stretched luminance of each pixel onto the metal colour gradient
        ColorGradient colorGradient = new ColorGradient(0x00061a,0x0e2147,0x2f2f75,0x4c79a3,0x7dc0d1,0xffffff,0.16f, 0.32f, 0.48f, 0.64f);
        for (int i = 0; i < mPixelsCount; i++) {
            if (mVideo) {
                value = mWorkingInputPixels[i];
            } else {
                value = mTemporaryPixels[i];
            }
            B = (value & 0x000000FF);
            G = (float)((value & 0x0000FF00) >> 8);
            R = (float)((value & 0x00FF0000) >> 16);

            // Weighted luminance (weights sum to 1), boosted by 1.25 and lowered by 10, then
            // shifted by the histogram minimum, stretched and clamped to 0..1. For R=G=B=200 with
            // minimum 20 and maximum 240: 200*1.25-10 = 240, minus 20 = 220, times 1.0625 =
            // 233.75, divided by 255 gives about 0.917.
            fKey = (float)(int)((int)((R*0.3d) + (G*0.55d) + (B*0.15d)) * 1.25d) - 10;
            fKey = fKey - (float) Image.getInstance().getHistogram().getMinBWIntensity();

            fKey = fKey * mEnhanceBW;
            fKey = fKey / 255f;
            fKey = Math.max( Math.min( fKey, 1.0f ), 0.0f );

            mTemporaryPixels[i] = colorGradient.process(fKey);
            // The gradient image stays in mTemporaryPixels, which mPixelOperationIn wraps, and is
            // also the background the strokes paint over.
            mWorkingOutputPixels[i] = mTemporaryPixels[i];
        }
        mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);

        mBrushLength = 24;
        // First-pass radius from the diagonal: 2202/240 is about 9.2, giving a stroke step of
        // (int)(9.2*1.3) = 11 and a next-stroke step of 9.
        mBrushRad = (float)mDiagonal/240.0f;
        // At least 1, so small pictures still get stroke steps of 1 px or more.
        if (mBrushRad < 1.0f) mBrushRad = 1.0f;

        strokeSteps.mStrokeMinSteps = 4;
        strokeSteps.mStrokeMaxSteps = 24;

        // mNextStrokeStep must be at least 1 because the band bounds in brushStrokesProcessThread
        // divide by it; the floor of mBrushRad above keeps it so.
        strokeSteps.mStrokeStep = (int) ((mBrushRad * 1.3f) * 1.0f);
        strokeSteps.mStrokeMaxSteps = mBrushLength;
        strokeSteps.mNextStrokeStep = (int) ((mBrushRad * 1.0f) * 1.0f);
        strokeSteps.mRound = false;

        BrushSubStroke mask4 = new BrushSubStroke(2,54, 7,1,196);

        // The same settings objects are mutated between passes, so any field not reset before a
        // pass keeps its value from the previous one.
        strokeDirection.mDetectionMin = 0;
        strokeDirection.mDetectionMax = 64;
        strokeDirection.mDetectionSteps = 2;
        strokeColor.mColorTolerance = 55;
        strokeColor.mTransparency = 196;
        strokeColor.mMinIntensity = 162;
        strokeColor.mMaxIntensity = 255;
        strokeSteps.mOccurencePercentage = 90;
        // First pass: bright tones only (162..255), painted in three bands at once with mask4 as
        // the first sub-stroke.
        brushStrokesProcessThread((int)mBrushRad, strokeSteps, strokeDirection, strokeColor, mask4, null, null, false);

        strokeColor.mMinIntensity = 0;
        strokeColor.mMaxIntensity = 255;

        mBrushLength = 28;
        // Larger brush for the remaining passes: 2202/160 is about 13.8, giving a stroke step of
        // 19 and a next-stroke step of 26.
        mBrushRad = (float)mDiagonal/160.0f;
        if (mBrushRad < 1.0f) mBrushRad = 1.0f;

        BrushSubStroke mask0 = new BrushSubStroke(1,86,   7,1,96);
        BrushSubStroke mask1 = new BrushSubStroke(1,116,   7,1,192);

        strokeSteps.mStrokeStep = (int) ((mBrushRad * 1.4f) * 1.0f);
        strokeSteps.mStrokeMaxSteps = mBrushLength;
        strokeSteps.mNextStrokeStep = (int) ((mBrushRad * 1.9f) * 1.0f);
        strokeSteps.mOccurencePercentage = 60;
        strokeSteps.mStrokeMinSteps = 8;
        strokeSteps.mRound = false;
        strokeDirection.mDetectionSteps = 2;
        // The detection window is random per run and then moved for each pass: a start of 37 gives
        // 37..46, then 21..30, then 23..28.
        strokeDirection.mDetectionMin = random.nextInt(5) + 35;
        strokeDirection.mDetectionMax = strokeDirection.mDetectionMin + 9;
        strokeColor.mColorTolerance = 65;
        strokeColor.mTransparency = 32;

        // These passes run on mBrushStrokes1 alone over the whole picture, in order, each painting
        // over the previous result.
        mBrushStrokes1.brushStrokesProcess(new BrushStrokeRadius((int) mBrushRad), strokeSteps, strokeDirection, strokeColor, mask1, null, null, null, false);

        strokeSteps.mStrokeMinSteps = 12;
        strokeColor.mMinIntensity = 0;
        strokeColor.mMaxIntensity = 196;
        strokeDirection.mDetectionMin -= 16;
        strokeDirection.mDetectionMax = strokeDirection.mDetectionMin + 9;

        // Dark to mid tones (0..196), with mask0 as the second sub-stroke and at least 12 steps, a
        // setting the next pass keeps.
        mBrushStrokes1.brushStrokesProcess(new BrushStrokeRadius((int) mBrushRad), strokeSteps, strokeDirection, strokeColor, null, mask0, null, null, false);

        strokeColor.mMinIntensity = 128;
        strokeColor.mMaxIntensity = 255;
        strokeColor.mColorTolerance = 50;

        BrushSubStroke mask3 = new BrushSubStroke(1,48,   8,1,72);

        strokeDirection.mDetectionMin += 2;
        strokeDirection.mDetectionMax -= 2;
        strokeSteps.mOccurencePercentage = 50;

        mBrushStrokes1.brushStrokesProcess(new BrushStrokeRadius((int) mBrushRad), strokeSteps, strokeDirection, strokeColor, null, mask3, null, null, false);

        // Reads the painted bitmap back; the gradient image in mTemporaryPixels is no longer
        // needed at this point.
        mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);
        // Video blends the painted pixels with the input directly at weight 0.93; stills first
        // blur them into mWorkingOutputPixels and then blend in place.
        if (mVideo) {
            FilterBitmapCombination.blend2Bitmaps(mWorkingInputPixels,
                    mTemporaryPixels,
                    mWorkingOutputPixels,
                    mPixelsCount, 0.93f);
        } else {
            new FilterBlur(mTemporaryPixels, mWorkingOutputPixels, mWidth, mHeight).processThread(1, 2);
            FilterBitmapCombination.blend2Bitmaps(mWorkingInputPixels,
                    mWorkingOutputPixels,
                    mWorkingOutputPixels,
                    mPixelsCount, 0.93f);
        }
        mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }

    /**
     * Runs one stroke pass split across mBrushStrokes1..3 and returns only when all three threads
     * have set their flags. All three threads read the settings objects at once, so the caller
     * must not change them until this returns. Band edges are the thirds of the height rounded
     * down to a multiple of mNextStrokeStep: height 100 with step 7 gives 0..28, 28..63 and
     * 63..100, so the last band takes the remainder.
     */
    public void brushStrokesProcessThread(final int brushRad, final BrushStrokeSteps strokeSteps, final BrushStrokeDirection strokeDirection, final BrushStrokeColor strokeColor, final BrushSubStroke mask1, final BrushSubStroke mask2, final BrushStrokeRegion excludeReg, final boolean round) {
        if (mInitialized == false) {
            return;
        }
        // The flags must be cleared before the threads start, or flags left set by an earlier call
        // would end the wait at once.
        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;

        // The image is split into three horizontal bands, each painted by its own thread
        new Thread(new Runnable() {
            public void run() {
                int sY = 0;
                int eY = (mHeight / 3) / strokeSteps.mNextStrokeStep;
                eY = eY * strokeSteps.mNextStrokeStep;
                mBrushStrokes1.brushStrokesProcessThr(sY,
                    eY,
                    new BrushStrokeRadius(brushRad), strokeSteps, strokeDirection, strokeColor, mask1, mask2, excludeReg, null, round);
            mThreadDone_1 = true;
            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                int sY = (mHeight / 3) / strokeSteps.mNextStrokeStep;
                sY = sY * strokeSteps.mNextStrokeStep;
                int eY = ((mHeight / 3) * 2) / strokeSteps.mNextStrokeStep;
                eY = eY * strokeSteps.mNextStrokeStep;
                mBrushStrokes2.brushStrokesProcessThr(sY,
                        eY,
                        new BrushStrokeRadius(brushRad), strokeSteps, strokeDirection, strokeColor, mask1, mask2, excludeReg, null, round);
                mThreadDone_2 = true;
            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                int sY = ((mHeight / 3) * 2) / strokeSteps.mNextStrokeStep;
                sY = sY * strokeSteps.mNextStrokeStep;
                int eY = mHeight;
                mBrushStrokes3.brushStrokesProcessThr(sY,
                        eY,
                        new BrushStrokeRadius(brushRad), strokeSteps, strokeDirection, strokeColor, mask1, mask2, excludeReg, null, round);
                mThreadDone_3 = true;
            }
        }).start();

        // Busy-wait until all three bands are done
        while (mThreadDone_1 == false || mThreadDone_2 == false || mThreadDone_3 == false) {
        }

    }
}

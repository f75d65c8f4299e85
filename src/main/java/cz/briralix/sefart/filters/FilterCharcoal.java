/*
 * Turns an ARGB image into a gray charcoal-style drawing in mWorkingOutputPixels. The constructor
 * sizes a scratch buffer, mTemporaryPixels. process() uses that buffer first to build 28 random
 * round brush stamps, then refills it with a contrast-stretched gray copy of the input. From that
 * copy it lays a light gray base, runs BrushStrokes over three horizontal bands on a shared
 * bitmap, then stamps three passes of charcoal dabs. Each pass is split across threads that write
 * into the same output array, and process() spins on volatile flags between passes. A FilterPaper
 * pass finishes the image when a Context was given.
 */
package cz.briralix.sefart.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import cz.briralix.sefart.datatypes.EnumIntensity5;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

//########################################################################################
// - FILTER CHARCOAL -                                                                  #
//########################################################################################
public class FilterCharcoal implements FilterProcessInterface {

    /**
     * Number of brush stamps; stamp i is i * BRUSH_MULTI + BRUSH_ADD pixels wide, so widths run 3,
     * 5, ... 57, always odd so each stamp has a center pixel.
     */
    private final int BRUSHES = 28;
    private final int BRUSH_MULTI = 2;
    private final int BRUSH_ADD = 3;
    private final int LAYERS = 5;


    // members
    private int[] mWorkingInputPixels;
    private int[] mWorkingOutputPixels;
    /**
     * Scratch buffer used by brush generation, the gray image and the PixelOperation handed to the
     * stroke renderers; stays null when allocation fails.
     */
    private int[] mTemporaryPixels = null;
    private int mWidth;
    private int mHeight;
    /**
     * Only used to scale the brush sizes in setBrushes().
     */
    private int mShorterSide;
    private int mPixelsCount;
    private Bitmap mWorkingBitmap;
    private Brush[] mBrushes;
    private PixelOperation mPixelOperationIn;
    private Context mContex;
    private boolean mVideo;


    /**
     * Cleared when the scratch buffer can't be allocated or a stamp is missing; process() then
     * skips all drawing and only runs the paper pass.
     */
    private boolean mInitialized = true;


    /**
     * Three stroke renderers built over the same PixelOperation and bitmap, one per horizontal
     * band so each band can run on its own thread.
     */
    private BrushStrokes mBrushStrokes1;
    private BrushStrokes mBrushStrokes2;
    private BrushStrokes mBrushStrokes3;

    private Random mRnd;

    /**
     * Random row offset of 0 to 59, drawn once per process() call and shared by the band splits of
     * the second and third charcoal passes.
     */
    private int mRandomDelta;

    // brush for 1st characoal layer
    private int mBrush1Size;
    /**
     * Size picks the stamp, step is the grid spacing between dabs and step random is the jitter
     * range; all three are set by setBrushes().
     */
    private int mBrush1Step;
    private int mBrush1StepRandom;

    // brush for 2nd characoal layer
    private int mBrush2Size;
    private int mBrush2Step;
    private int mBrush2StepRandom;

    // brush for 3rd characoal layer
    private int mBrush3Size;
    private int mBrush3Step;
    private int mBrush3StepRandom;

    // brush processing thread results
    public volatile boolean mThreadDone_1;
    /**
     * Set by worker threads when their band is done; process() spins on them, and volatile makes
     * each write visible to the waiting thread.
     */
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;

    //--------------------------------------
    private class Brush {
        private int mSize;
        /**
         * Stamp texels indexed [x][y], read by drawBrush() as stroke strength where 255 is full
         * strength.
         */
        private int[][] mData;

        private Brush(int size) {
            this.mSize = size;

            mData = new int[this.mSize][this.mSize];
            for (int y = 0; y < this.mSize; y++) {
                for (int x = 0; x < this.mSize; x++) {
                    mData[x][y] = 0;
                }
            }
        }

        /**
         * Writes outside the square are ignored, so generateBrushes() can write 2x2 blocks without
         * bounds checks.
         */
        private void set (int x, int y, int value) {
            if ((x < 0) || (y < 0) || (x >= this.mSize) || (y >= this.mSize)) {
                return;
            }
            mData [x][y] = value;
        }

        /**
         * Returns 0 outside the square, so the 3x3 smoothing in generateBrushes() treats the
         * border as empty.
         */
        private int get (int x, int y) {
            if ((x < 0) || (y < 0) || (x >= this.mSize) || (y >= this.mSize)) {
                return 0;
            }
            return mData [x][y];
        }

    }


    //#################################
    public FilterCharcoal(int[] inputPixels
            , int[] outputPixels
            , int width
            , int height
            , Context context
            , boolean video) {


        mWidth = width;
        mHeight = height;
        mWorkingInputPixels = inputPixels;
        mWorkingOutputPixels = outputPixels;
        mPixelsCount = mWidth * mHeight;
        mContex = context;
        mVideo = video;

        mRnd = new Random();


        if (mWidth <  mHeight) {
            mShorterSide = mWidth;
        } else {
            mShorterSide = mHeight;
        }

        try {
            // The buffer has at least 59*59 entries because generateBrushes() stores a whole stamp
            // in it, the largest being 57*57 = 3249, even for images smaller than that.
            if (mPixelsCount < 59*59) {
                mTemporaryPixels = new int [59*59];
            } else {
                mTemporaryPixels = new int [mPixelsCount];
            }
        } catch (OutOfMemoryError e) {
            // On failure the filter is marked uninitialized so process() skips every step that
            // touches the buffer.
            mInitialized = false;
            mTemporaryPixels = null;
        }


        mWorkingBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        // Built over mTemporaryPixels, which gray() fills with the gray image before the stroke
        // threads start.
        mPixelOperationIn = new PixelOperation(mTemporaryPixels, mWidth, mHeight);
        mBrushStrokes1 = new BrushStrokes(mPixelOperationIn, mWorkingBitmap, mWidth, mHeight);
        mBrushStrokes2 = new BrushStrokes(mPixelOperationIn, mWorkingBitmap, mWidth, mHeight);
        mBrushStrokes3 = new BrushStrokes(mPixelOperationIn, mWorkingBitmap, mWidth, mHeight);
    }




    //#################################
    @Override
    public void process() {

        // Brushes must be generated before gray(), because generation overwrites mTemporaryPixels,
        // which gray() then fills with the source image. Without that buffer nothing is drawn.
        if (mInitialized) {
            generateBrushes();
        }
        // Brush sizes depend only on mShorterSide, so they are recomputed on every call.
        setBrushes();

        if (mInitialized) {
            gray();
            // Overwrites whatever the output array held with the light base derived from the gray
            // image.
            setWhite();
            // Flags are reset before any thread starts, or the spin loop below could pass on
            // results of an earlier stage or call.
            mThreadDone_1 = false;
            mThreadDone_2 = false;
            mThreadDone_3 = false;

            final int finalBrushStrokeColorSize = mBrush3Size;
            final BrushStrokeSteps brushStrokeSteps = new BrushStrokeSteps();
            final BrushStrokeColor brushStrokeColor = new BrushStrokeColor();
            final BrushStrokeDirection brushStrokeDirection = new BrushStrokeDirection();

            final BrushSubStroke subStrokeDark = new BrushSubStroke(0+3,4+3,3,1,24);

            // Stroke spacing scales with the smallest brush; a 1080-pixel shorter side gives size
            // 6, so a stroke step of 7 and a next-stroke step of 10.
            brushStrokeSteps.mStrokeStep = (int) (1.2f * finalBrushStrokeColorSize);
            brushStrokeSteps.mNextStrokeStep = (int) (1.8f * finalBrushStrokeColorSize);
            brushStrokeSteps.mNextStrokeStepRandomDivider = 2.0f;
            brushStrokeSteps.mStrokeMaxSteps = 22;

            brushStrokeDirection.mDetectionSteps = 2;

            brushStrokeColor.mColorTolerance = 30 + 22;

            if (mVideo) {
                brushStrokeColor.mTransparency = 99;
            } else {
                brushStrokeColor.mTransparency = 29;
            }

            // Strokes draw on the bitmap, so the white base is copied in first and copied back out
            // once all three bands finish.
            mWorkingBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);

            final Runnable runnable1 = new Runnable() {
                @Override
                public void run() {

                    // Band edges are rounded down to a multiple of mNextStrokeStep; e.g. height
                    // 1000 with step 10 splits at rows 330 and 660.
                    mBrushStrokes1.brushStrokesProcessThr(0, mHeight / 3 / brushStrokeSteps.mNextStrokeStep * brushStrokeSteps.mNextStrokeStep
                            , new BrushStrokeRadius(finalBrushStrokeColorSize)
                            , brushStrokeSteps
                            , brushStrokeDirection
                            , brushStrokeColor
                            , null
                            , subStrokeDark
                            , null
                            , null
                            , false);

                    mThreadDone_1 = true;
                }
            };
            new Thread(runnable1).start();

            final Runnable runnable2 = new Runnable() {
                @Override
                public void run() {

                    mBrushStrokes2.brushStrokesProcessThr(
                            0 + mHeight / 3 / brushStrokeSteps.mNextStrokeStep * brushStrokeSteps.mNextStrokeStep
                            , (mHeight / 3 * 2) / brushStrokeSteps.mNextStrokeStep * brushStrokeSteps.mNextStrokeStep
                            , new BrushStrokeRadius(finalBrushStrokeColorSize)
                            , brushStrokeSteps
                            , brushStrokeDirection
                            , brushStrokeColor
                            , null
                            , subStrokeDark
                            , null
                            , null
                            , false);
                    mThreadDone_2 = true;

                }
            };
            new Thread(runnable2).start();

            final Runnable runnable3 = new Runnable() {
                @Override
                public void run() {

                    mBrushStrokes3.brushStrokesProcessThr(mHeight / 3 * 2 / brushStrokeSteps.mNextStrokeStep * brushStrokeSteps.mNextStrokeStep
                            , mHeight
                            , new BrushStrokeRadius(finalBrushStrokeColorSize)
                            , brushStrokeSteps
                            , brushStrokeDirection
                            , brushStrokeColor
                            , null
                            , subStrokeDark
                            , null
                            , null
                            , false);
                    mThreadDone_3 = true;
                }
            };
            new Thread(runnable3).start();

            // Busy-waits on the volatile flags instead of joining the threads; the calling thread
            // does nothing else until all bands are done.
            while ((!mThreadDone_1) || (!mThreadDone_2) || (!mThreadDone_3)) {}

            mWorkingBitmap.getPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);


            // Only two threads run in this pass, so only the first two flags are reset and
            // checked.
            mThreadDone_1 = false;
            mThreadDone_2 = false;

            final Runnable runnable4 = new Runnable() {
                @Override
                public void run() {


                    // First pass, largest dabs: the image splits at the middle row and the lower
                    // thread starts half a step below it.
                    charcoalBrush(0,mHeight / 2, mBrush1Size, mBrush1Step, mBrush1StepRandom, false);


                    mThreadDone_1 = true;
                }
            };
            new Thread(runnable4).start();

            final Runnable runnable5 = new Runnable() {
                @Override
                public void run() {

                    charcoalBrush(mHeight / 2 + mBrush1Step / 2,mHeight , mBrush1Size, mBrush1Step, mBrush1StepRandom, false);
                    mThreadDone_2 = true;

                }
            };
            new Thread(runnable5).start();

            while ((!mThreadDone_1) || (!mThreadDone_2)) {}

            mThreadDone_1 = false;
            mThreadDone_2 = false;

            mRandomDelta = mRnd.nextInt(60);

            final Runnable runnable6 = new Runnable() {
                @Override
                public void run() {

                    // Second pass splits at mHeight / 2 - 100 + mRandomDelta and the lower thread
                    // starts half a step above it. E.g. height 1000, delta 30, step 6: the upper
                    // grid's last row is 427 and the lower grid starts at 428.
                    charcoalBrush(0,mHeight / 2 - 100 + mRandomDelta, mBrush2Size, mBrush2Step, mBrush2StepRandom, false);

                    mThreadDone_1 = true;
                }
            };
            new Thread(runnable6).start();

            final Runnable runnable7 = new Runnable() {
                @Override
                public void run() {

                    charcoalBrush(mHeight / 2 - 100 + mRandomDelta - mBrush2Step / 2,mHeight, mBrush2Size, mBrush2Step, mBrush2StepRandom, false);
                    mThreadDone_2 = true;
                }
            };
            new Thread(runnable7).start();

            while ((!mThreadDone_1) || (!mThreadDone_2)) {}


            mThreadDone_1 = false;
            mThreadDone_2 = false;
            mThreadDone_3 = false;

            final Runnable runnable8 = new Runnable() {
                @Override
                public void run() {

                    // Third, finest pass uses three bands split at a third and two thirds of the
                    // height plus 100 plus the delta; the later bands start half a step early, as
                    // in the second pass.
                    charcoalBrush(0,mHeight / 3 + 100 + mRandomDelta, mBrush3Size, mBrush3Step, mBrush3StepRandom, false);
                    mThreadDone_1 = true;
                }
            };
            new Thread(runnable8).start();


            final Runnable runnable9 = new Runnable() {
                @Override
                public void run() {

                    charcoalBrush(mHeight / 3 + 100 + mRandomDelta - mBrush3Step / 2,mHeight / 3 * 2 + 100 + mRandomDelta - mBrush3Step / 2
                            , mBrush3Size, mBrush3Step, mBrush3StepRandom, false);
                    mThreadDone_2 = true;
                }
            };
            new Thread(runnable9).start();

            final Runnable runnable10 = new Runnable() {
                @Override
                public void run() {

                    charcoalBrush(mHeight / 3 * 2 + 100 + mRandomDelta - mBrush3Step / 2,mHeight, mBrush3Size, mBrush3Step, mBrush3StepRandom, false);
                    mThreadDone_3 = true;
                }
            };
            new Thread(runnable10).start();

            while ((!mThreadDone_1) || (!mThreadDone_2) || (!mThreadDone_3)) {}

        }

        // The paper texture is applied in place, with the output array as both source and target;
        // it also runs when drawing was skipped.
        if (mContex != null) {
            FilterPaper filterPaint = new FilterPaper(mWorkingOutputPixels
                    , mWorkingOutputPixels
                    , mContex
                    , mWidth
                    , mHeight);
            filterPaint.process(EnumIntensity5.LEVEL_3);
        }

        return;

     }


    //#################################
    //#################################
    //#################################

    //-------------------------------------------------------
    private void setWhite() {

        int x;
        int color;

        for ( int i = 0; i < mPixelsCount; i++) {
            // Base tone is 150 plus a third of the gray value, so it lies between 150 for black
            // and 235 for white; only the blue channel is read because gray() stores equal
            // channels.
            color = 150 + (mTemporaryPixels[i] & 0x000000ff)  / 3;
            color = Math.min(color, 255);
            x = Color.rgb(color , color , color );
            mWorkingOutputPixels[i] = x;
        }


    }

    //-------------------------------------------------------
    private void gray() {


        // Still images are blurred from the input into mTemporaryPixels and converted from there;
        // video frames skip the blur and read the input directly.
        if (!mVideo) {
            FilterBlur filterBlur;
            filterBlur = new FilterBlur(mWorkingInputPixels, mTemporaryPixels, mWidth, mHeight);
            filterBlur.processThread(4, 2);
        }

        float r;
        float g;
        float b;
        int p;



        for (int i = 0; i < mPixelsCount; i++) {
            if (mVideo) {
                p = mWorkingInputPixels[i];
            } else {
                p = mTemporaryPixels[i];
            }

            g = (float) ((p & 0x0000ff00) >> 8);
            b = (float) ((p & 0x000000ff));
            r = (float) ((p & 0x00ff0000) >> 16);

            //---------------------------------------------- GRAY
            p = (int) (0.3 * r + 0.5 * g + 0.2 * b);
            // The weighted gray is stretched around 128, which maps to itself: 43 and below become
            // 0, 213 and above become 255, and e.g. 100 gives 86.
            p = (int)(1.5 * p) - 64;
            p = Math.max(Math.min(p, 255), 0);
            mTemporaryPixels[i] = Color.rgb(p, p, p);
            //----------------------------------------------------
        }

    }

    //-------------------------------------------------------
    private void charcoalBrush(int top, int bottom, int brushSize, int step, int stepRandom, boolean leaveOnlyBrush) {

        int gray;
        int colorCenter;
        int colorRef;
        int cnt;
        int size;
        int halfStepRandom = (stepRandom / 2);
        int halfBrushSize = (brushSize / 2);

        // Random.nextInt needs a positive bound, so halfBrushSize is kept at 1 or more for the
        // size jitter below.
        if (halfBrushSize < 1) {
            halfBrushSize = 1;
        }

        PixelOperation pixelOperationIn;
        PixelOperation pixelOperationOut;

        if (leaveOnlyBrush) {
            pixelOperationIn = new PixelOperation(mTemporaryPixels, mWidth, mHeight);
        } else {
            pixelOperationIn = new PixelOperation(mTemporaryPixels, mWidth, mHeight);
        }

        pixelOperationOut = new PixelOperation(mWorkingOutputPixels, mWidth, mHeight);

        // Dabs sit on a grid of step pixels from one row below top to before bottom. Each dab is
        // shifted by nextInt(stepRandom) - halfStepRandom, e.g. -3..2 for stepRandom 6.
        for (int y = top + 1; y < bottom; y += step) {
            for (int x = 0; x < mWidth; x += step) {
                int kx = x + mRnd.nextInt(stepRandom) - halfStepRandom;
                int ky = y + mRnd.nextInt(stepRandom) - halfStepRandom;
                // Only the blue channel is read, since the gray image has equal channels.
                colorRef = colorCenter = pixelOperationIn.getSafePixel(kx, ky) & 0x000000ff;
                cnt = 1;
                // average similar tones around the stroke center
                for ( int gy = -6; gy <= 6; gy += 6) {
                    for (int gx = -6; gx <= 6; gx += 6) {
                        gray = pixelOperationIn.getSafePixel(kx + gx, ky + gy) & 0x000000ff;
                        // The 3x3 grid includes the center itself, so the center counts twice.
                        // E.g. center 100 with four neighbours at 110 and four at 200 gives cnt 6,
                        // sum 640, colorRef 106.
                        if (Math.abs(colorCenter  - gray) < 15) {
                            cnt++;
                            colorRef += gray;
                        }
                    }
                }
                colorRef = colorRef / cnt;
                colorRef = Math.min(colorRef, 255);
                colorRef = Math.max(colorRef, 0);

                // Stamp index is half of brushSize plus a random 0..halfBrushSize-1; for brushSize
                // 12 that is 6..8, stamps 15 to 19 pixels wide.
                size = (brushSize + mRnd.nextInt(halfBrushSize)) / 2;
                // 256 is above any gray value and tells drawBrush() to paint a light highlight
                // instead of darkening.
                if ((leaveOnlyBrush) && (colorRef > 200)) {
                    drawBrush(pixelOperationOut, kx, ky, size, 256);
                } else {
                    drawBrush(pixelOperationOut, kx, ky, size, colorRef);
                }

            }
        }
    }

    //-------------------------------------------------------
    private void drawBrush(PixelOperation pixelOperationOut, int x, int y, int size, int colorRef) {
        int px, py, brightness;
        float cx, cy, toneRate, color, tone;

        // Large images can ask for a stamp past the last one; e.g. brushSize 44 gives indexes up
        // to 32, which are logged and clamped to 27.
        if (size >= BRUSHES) {
            Log.e("FilterCharcoal", "[drawBrush] SIZE! " + String.valueOf(size));
            size = BRUSHES - 1;
        }

        // Darkening divisor: a full-strength texel with a black reference scales the pixel by 1 -
        // 1/4.1666665 = 0.76.
        final float LIGHT_BRUSH = 4.1666665f;

        // Half-width of the chosen stamp, e.g. 7 for the 15-pixel stamp at index 6, so offsets run
        // -7..7 around the dab center.
        final int TRESH_SIZE = (mBrushes[size].mSize - 1) / 2;


        for (py = -TRESH_SIZE ; py <= TRESH_SIZE; py++) {
            for (px = -TRESH_SIZE; px <= TRESH_SIZE; px++) {

                toneRate = (float)(mBrushes[size].get(TRESH_SIZE + px, TRESH_SIZE + py)) / 255f;
                // Texels at or below 0.1 strength are skipped, which leaves the zeroed corners
                // outside the stamp's circle untouched.
                if (toneRate > 0.1f) {
                    cx = (float)(x + px);
                    cy = (float)(y + py);


                    if (colorRef > 255) {
                        // Highlight mode paints only texels above 0.25 strength, replacing the
                        // pixel with 90 plus up to 150, capped at 240, rather than blending.
                        if (toneRate > 0.25f) {
                            brightness = (int)(toneRate * 150) + 90;
                            brightness = Math.min(brightness, 240);
                            brightness = Math.max(brightness, 0);
                            pixelOperationOut.setSafePixel((int)cx, (int)cy, Color.rgb(brightness , brightness , brightness ));
                        }
                        continue;
                    } else {
                        color = pixelOperationOut.getSafePixel((int)cx, (int)cy) & 0x000000ff;
                    }


                    // Darkening multiplies the current output pixel, so overlapping dabs compound;
                    // e.g. pixel 235, colorRef 0 and texel 255 give 178.
                    tone = (255f - colorRef) / 255f;
                    color *= 1f - (tone * toneRate) / LIGHT_BRUSH;
                    brightness = (int)color;
                    brightness = Math.min( brightness, 255);
                    brightness = Math.max( brightness, 0);
                    pixelOperationOut.setSafePixel((int)cx, (int)cy, Color.rgb(brightness , brightness , brightness ));


                }
            }
        }
    }

    //-------------------------------------------------------
    private void setBrushes() {
        // Brush scale grows with the shorter side, at least 2.5 so every step and random range
        // rounds to 1 or more, e.g. 1080 gives 9.82: layer 1 size 12, step 8, random 6; layer 2 9,
        // 6, 4; layer 3 6, 3, 2.
        float x = (float) mShorterSide / 110f;

        if (x < 2.5f) {
            x = 2.5f;
        }

        mBrush1Size = Math.round(1.2f * x);
        mBrush1Step = Math.round(0.8f * x);
        mBrush1StepRandom = Math.round(0.6f * x);

        mBrush2Size = Math.round(0.9f * x);
        mBrush2Step = Math.round(0.6f * x);
        mBrush2StepRandom = Math.round(0.4f * x);

        mBrush3Size = Math.round(0.6f * x);
        mBrush3Step = Math.round(0.3f * x);
        mBrush3StepRandom = Math.round(0.2f * x);
    }

    //-------------------------------------------------------
    private void generateBrushes() {
        int cx;
        int cy;
        int x;
        int y;
        int y2;
        float r;
        int brushSize;
        int v;

        mBrushes = new Brush [BRUSHES];
        int i;

        Random rnd = new Random();

        if (mBrushes != null) {
            for (i = 0; i < BRUSHES; i++) {
                brushSize = i * BRUSH_MULTI + BRUSH_ADD;
                mBrushes[i] = new Brush(brushSize);

                if (mBrushes[i] != null) {
                    // Texture is laid in 2x2 blocks from (1,1). Each block shares one random
                    // level, a multiple of 16 from 16 to 224, shifted by small fixed amounts per
                    // cell. Row and column 0 stay 0.
                    for (y = 1; y < brushSize - 1; y += 2) {
                        for (x = 1; x < brushSize - 1; x += 2) {

                            v = (rnd.nextInt(200) + 25) / 16 * 16;
                            mBrushes[i].set(x, y, v + 4);
                            mBrushes[i].set(x + 1, y , v - 6);
                            mBrushes[i].set(x, y + 1, v + 7);
                            mBrushes[i].set(x + 1, y + 1, v - 5);
                        }
                    }

                    // The center is (size - 1) / 2, at least 1 for the 3-pixel stamp, so the
                    // division by cx below never meets zero.
                    cx = cy = ((brushSize - 1) / 2);

                    for (y = 0; y < brushSize; y++) {
                        for (x = 0; x < brushSize; x++) {
                            r = (float)Math.sqrt(Math.abs((float)(x - cx)) * Math.abs((float)(x - cx)) + Math.abs((float)(y - cy)) * Math.abs((float)(y - cy)));
                            // Texels beyond radius cx are cleared. Inside, strength scales by 1.2
                            // - r/cx capped at 1, so the inner fifth keeps full value and the rim
                            // drops to 0.2; for the 15-pixel stamp, cx 7 and r 3.5 keep 0.7.
                            if (r > cx) {
                                mBrushes[i].set(x, y,  0);
                            } else {
                                r = Math.min(1f, (1.2f - (r / (float) cx)));
                                mBrushes[i].set(x, y, (int) ((float) (mBrushes[i].get(x, y)) * r));

                            }
                        }
                    }

                    for (y = 0; y < brushSize; y++) {
                        for (x = 0; x < brushSize; x++) {
                            // 3x3 smoothing with weights 4, 2 and 1 summing to 16; neighbours
                            // outside the square read as 0, which softens the edge.
                            v =  mBrushes[i].get(x, y) * 4 +
                                    mBrushes[i].get(x - 1, y) * 2 +
                                    mBrushes[i].get(x + 1, y) * 2 +
                                    mBrushes[i].get(x, y - 1) * 2 +
                                    mBrushes[i].get(x, y + 1) * 2 +
                                    mBrushes[i].get(x - 1, y - 1) +
                                    mBrushes[i].get(x + 1, y - 1) +
                                    mBrushes[i].get(x - 1, y + 1) +
                                    mBrushes[i].get(x + 1, y + 1);

                            v = Math.min(v / 16, 255);
                            v = Math.max(v, 0);
                            // Results go to the scratch buffer rather than back into the stamp, so
                            // later texels still read unsmoothed neighbours; the row stride is the
                            // stamp width.
                            mTemporaryPixels[x + y * brushSize] = v;
                        }
                    }

                    for (y = 0; y < brushSize; y++) {
                        y2 = y * brushSize;
                        for (x = 0; x < brushSize; x++) {
                            // Copies the smoothed stamp back before the next stamp reuses the
                            // scratch buffer.
                            mBrushes[i].set(x, y, mTemporaryPixels[y2 + x]);
                        }
                    }

                } else {
                    // A missing stamp stops generation and disables all drawing in process().
                    mInitialized = false;
                    return;
                }
            }

        } else {
            mInitialized = false;
        }
    }

}


//########################################################################################
// - FILTER CHARCOAL -                                                                  #
//########################################################################################

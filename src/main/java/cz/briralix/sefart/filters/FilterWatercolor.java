/*
 * Renders a picture as a watercolor painting, for a still image or for a video frame. The
 * constructor allocates the work buffers. For stills it blurs the input into mTemporaryPixels and
 * gives three BrushStrokes workers one shared pixel source and the output bitmap. process() first
 * builds a pale, washed-out base from the source and darkens edge pixels on three threads. In
 * sketch mode it fades the borders toward white. It then copies the base into the bitmap and
 * paints two or four stroke passes over it, each split into three row bands on separate threads,
 * and for stills it finishes with a blur and a paper texture. Both threaded methods share the
 * mThreadDone flags and block until all three bands set them, so calls run strictly one after
 * another.
 */
package cz.briralix.sefart.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cz.briralix.sefart.datatypes.EnumIntensity5;
import cz.briralix.sefart.datatypes.EnumStrokeLength;
import cz.briralix.sefart.datatypes.EnumStrokeModification;
import cz.briralix.sefart.image.EnumOrientation;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

/**
 * Filter to create image to seem like it was painted by watercolor
 */
public class FilterWatercolor implements FilterProcessInterface {

    /**
     * Receives the base layer through setPixels and is also handed to every BrushStrokes worker.
     * process() later reads it back with getPixels, so after the stroke passes this bitmap, not
     * mWorkingOutputPixels, holds the current picture.
     */
    private Bitmap mWorkingOutputBitmap = null;
    /**
     * Created only when the bitmap is mutable; if creating it runs out of memory, mInitialized is
     * cleared.
     */
    private Canvas mOutputCanvas = null;

    /**
     * Caller's array, stored by reference. Video mode reads strokes and edges straight from it. In
     * both modes the edge-darkening step takes its colors from it.
     */
    private int[] mWorkingInputPixels;
    /**
     * Base layer: the washed-out copy plus darkened edges and fades, written to the bitmap before
     * strokes are painted.
     */
    private int[] mWorkingOutputPixels;
    /**
     * In still mode holds the blurred input, which backs the stroke source and the edge detector.
     * Sketch mode fades it in place. It is reused afterwards as scratch space for reading the
     * bitmap back.
     */
    private int[] mTemporaryPixels;

    private int mWidth;
    private int mHeight;
    /**
     * Length of each full-size buffer, e.g. 1920x1080 gives 2,073,600 ints, roughly 8.3 MB per
     * array.
     */
    private int mPixelsCount;

    /**
     * For 1920x1080 this is sqrt(3686400 + 1166400) = 2202.9, truncated to 2202; every brush
     * radius is scaled from it.
     */
    private int mDiagonal;
    //min. brushRadius (in px)
    private float mMinBrushRadius;
    //brushes radius (4 sizes)
    private float mBrushRad1, mBrushRad2, mBrushRad3, mBrushRad4;
    //max. stroke lengths
    private int mBrushLengthBack, mBrushLength, mBrushLengthFront;

    /**
     * Starts true and is cleared by any failed allocation or an immutable bitmap; process and both
     * threaded methods then do nothing.
     */
    private boolean mInitialized = true;
    private EdgeDetection_Sobel mEdge;
    private ColorSpaceHSV mHSV;
    /**
     * One worker per row band, so the three band threads never share a worker object.
     */
    private BrushStrokes mBrushStrokes1, mBrushStrokes2, mBrushStrokes3;
    private PixelOperation mPixelOperationIn;
    private Context mContex;
    private boolean mVideo;
    /**
     * Completion flags shared by both threaded methods. They are volatile so the spinning caller
     * sees the writes made by the worker threads.
     */
    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;

    /**
     * Any allocation failure is caught and only recorded in mInitialized, so a caller that skips
     * checking gets an untouched bitmap from process().
     */
    public FilterWatercolor(int[] inputPixels, Bitmap outputBitmap, int width, int height, Context context, boolean isVideo)
    {
        mWidth = width;
        mHeight = height;
        mWorkingInputPixels = inputPixels;
        mWorkingOutputBitmap = outputBitmap;
        mPixelsCount = mWidth * mHeight;
        mContex = context;
        mVideo = isVideo;
        //image diagonal (in px)
        mDiagonal = (int)Math.sqrt(mWidth * mWidth + mHeight * mHeight);

        // A Canvas can only wrap a mutable bitmap, so an immutable one is treated as an
        // initialization failure.
        if (mWorkingOutputBitmap.isMutable() == true)
        {
            try {
                mOutputCanvas = new Canvas(mWorkingOutputBitmap);
            }catch (OutOfMemoryError e) {
                mInitialized = false;
                mOutputCanvas = null;
            }
        }
        else
        {
            //bitmap is not mutable - cant use canvas
            mInitialized = false;
        }

        // Each buffer is allocated separately so one failure still lets the other attempt run;
        // either failure disables the filter.
        try {
            mTemporaryPixels = new int[mPixelsCount];
        }catch (OutOfMemoryError e) {
            mInitialized = false;
            mTemporaryPixels = null;
        }

        try {
            mWorkingOutputPixels = new int[mPixelsCount];
        }catch (OutOfMemoryError e) {
            mInitialized = false;
            mWorkingOutputPixels = null;
        }

        if(mInitialized == true)
        {
            // Video reads straight from the input frame. Stills first blur the input into
            // mTemporaryPixels and take that blurred copy as the stroke source.
            if(mVideo == true)
            {
                mPixelOperationIn = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);
            }
            else
            {
                FilterBlur blur = new FilterBlur(mWorkingInputPixels, mTemporaryPixels, mWidth, mHeight);
                blur.processThread(1, 2);

                mPixelOperationIn = new PixelOperation(mTemporaryPixels, mWidth, mHeight);
            }
            // All three workers read the same PixelOperation and draw into the same bitmap; they
            // differ only in the row band each thread assigns them.
            mBrushStrokes1 = new BrushStrokes(mPixelOperationIn, outputBitmap, mWidth, mHeight);
            mBrushStrokes2 = new BrushStrokes(mPixelOperationIn, outputBitmap, mWidth, mHeight);
            mBrushStrokes3 = new BrushStrokes(mPixelOperationIn, outputBitmap, mWidth, mHeight);
        }
    }

    /**
     * Runs the whole pipeline synchronously on the calling thread, which waits on each threaded
     * stage in turn; nothing happens if construction failed.
     */
    @Override
    public void process() {

        if(mInitialized == true)
        {
            // Stroke length is fixed to SHORT here, so the switch below sets lengths 2, 3 and 5.
            EnumStrokeLength strokeLength = EnumStrokeLength.SHORT;
            EnumStrokeModification stroke = EnumStrokeModification.NONE;
            int passes;

            // Video gets plain strokes in two passes; stills get the sketch look in four passes.
            if(mVideo == true) {
                stroke = EnumStrokeModification.NONE;
                passes = 2;
            }
            else {
                stroke = EnumStrokeModification.SKETCH;
                passes = 4;
            }

            EnumIntensity5 paperTexture = EnumIntensity5.LEVEL_2;

            BrushStrokeSteps strokeSteps = new BrushStrokeSteps();
            BrushStrokeSteps strokeSteps_front = new BrushStrokeSteps();
            BrushStrokeColor strokeColor = new BrushStrokeColor();
            BrushStrokeColor strokeColor_front = new BrushStrokeColor();
            BrushSubStroke subStroke_light = null;
            BrushSubStroke subStroke_dark = null;
            BrushStrokeRegion region_coarse = null, region_fine = null;
            BrushStrokeDirection direction = new BrushStrokeDirection();
            int strokeRandomDeltaX, strokeRandomDeltaY;
            boolean specialBorder = false;
            //transparency shift of the background and the foreground strokes
            int transparencyBack = 0, transparencyFront = 0;

            // Front strokes push saturation slightly up, while the background passes below set
            // multipliers under 1.
            strokeColor_front.mColorSaturationMultiplier = 1.05f;

            // The transparency shifts are added to each pass's base value below. For a still image
            // in sketch mode the four passes get -20+70=50, -20+60=40, 10+50=60 and 10+40=50.
            switch(stroke)
            {
                case NONE:
                    subStroke_light = new BrushSubStroke(3, 7, 3, 1, 64);
                    subStroke_dark = new BrushSubStroke(3, 6, 4, 1, 56);
                    transparencyBack = 10;
                    transparencyFront = -5;
                    break;

                // Builds the two regions handed to brushStrokesProcessThread as excludeReg.
                // Because process() pairs SKETCH with stills, video leaves both regions null.
                case SKETCH:
                    subStroke_light = new BrushSubStroke(2, 5, 3, 1, 64);
                    subStroke_dark = new BrushSubStroke(2, 5, 4, 1, 56);
                    transparencyBack = -20;
                    transparencyFront = 10;
                    if(mVideo == true)
                    {
                        region_coarse = new BrushStrokeRegion();
                    }
                    else
                    {
                        region_coarse = new BrushStrokeRegion();
                    }
                    region_fine = new BrushStrokeRegion();

                    // Random deltas scale with the longer side. For 1000x800 the fine delta is 90
                    // and the coarse 130, the fine box spans x 100..900 and y 96..704, and the
                    // coarse box spans x 50..950 and y 48..752.
                    if(mWidth > mHeight)
                    {
                        strokeRandomDeltaX = (int)(0.09f * mWidth);
                        strokeRandomDeltaY = (int)(0.13f * mWidth);

                        region_fine.mRandomDelta = strokeRandomDeltaX;
                        region_coarse.mRandomDelta = strokeRandomDeltaY;

                        region_fine.mLeft = (int)(0.10f * mWidth);
                        region_fine.mRight = (int)(0.9f * mWidth);
                        region_fine.mTop = (int)(0.12f * mHeight);
                        region_fine.mBottom = (int)(0.88f * mHeight);

                        region_coarse.mLeft = (int)(0.05f * mWidth);
                        region_coarse.mRight = (int)(0.95f * mWidth);
                        region_coarse.mTop = (int)(0.06f * mHeight);
                        region_coarse.mBottom = (int)(0.94f * mHeight);
                    }
                    else
                    {
                        strokeRandomDeltaX = (int)(0.09f * mHeight);
                        strokeRandomDeltaY = (int)(0.13f * mHeight);

                        region_fine.mRandomDelta = strokeRandomDeltaX;
                        region_coarse.mRandomDelta = strokeRandomDeltaY;

                        region_fine.mLeft = (int)(0.12f * mWidth);
                        region_fine.mRight = (int)(0.88f * mWidth);
                        region_fine.mTop = (int)(0.10f * mHeight);
                        region_fine.mBottom = (int)(0.9f * mHeight);

                        region_coarse.mLeft = (int)(0.06f * mWidth);
                        region_coarse.mRight = (int)(0.94f * mWidth);
                        region_coarse.mTop = (int)(0.05f * mHeight);
                        region_coarse.mBottom = (int)(0.95f * mHeight);
                    }
                    break;
            }

            // Washed-out base: each channel keeps 35% and is lifted by 165, so 0 maps to 165 and
            // 255 maps to 89+165=254; the result stays within 165..254 and is fully opaque.
            for (int pixel = 0; pixel < mPixelsCount ; pixel++)
            {
                int pixelColor;
                if(mVideo == true)
                {
                    pixelColor = mWorkingInputPixels[pixel];
                }
                else
                {
                    pixelColor = mTemporaryPixels[pixel];
                }
                int r = (int)(((pixelColor & 0x00FF0000) >> 16) * 0.35f);
                int g = (int)(((pixelColor & 0x0000FF00) >> 8) * 0.35f);
                int b = (int)(((pixelColor & 0x000000FF)) * 0.35f);

                b += 165;
                r += 165;
                g += 165;

                mWorkingOutputPixels[pixel] = Color.rgb(r, g, b);
            }

            // Passed as the delta that addValueRGB applies to each pixel the edge detector flags.
            int deltaColor = -128;
            edgeDetectionProcessThread(deltaColor);

            // Fades the stroke source and the base toward white at the borders. Stills fade the
            // base with the stronger non-sketch limits, while video uses the sketch limits for
            // both buffers.
            if(stroke == EnumStrokeModification.SKETCH)
            {
                fadeout(mTemporaryPixels, mTemporaryPixels, true);
                if(mVideo == true)
                {
                    fadeout(mWorkingOutputPixels, mWorkingOutputPixels, true);
                }
                else
                {
                    fadeout(mWorkingOutputPixels, mWorkingOutputPixels, false);
                }
            }

            // The base must reach the bitmap before any stroke pass, because the strokes are
            // painted on the bitmap.
            mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0,  mWidth, 0, 0, mWidth, mHeight);

            // For 1920x1080 the minimum radius is 2202/175 = 12.58 px; for 1280x720 it is 1468/175
            // = 8.39 px.
            float coef = 175.0f;
            mMinBrushRadius = mDiagonal / coef;
            // At least 1, so on small pictures every pass's stroke steps stay 1 px or more.
            if (mMinBrushRadius < 1.0f) mMinBrushRadius = 1.0f;

            switch(strokeLength)
            {
                case SHORT:
                    mBrushLengthBack = 2;
                    mBrushLength = 3;
                    mBrushLengthFront = 5;
                    break;
                case LONG:
                    mBrushLengthBack = 3;
                    mBrushLength = 4;
                    mBrushLengthFront = 7;
                    break;
            }

            // Two-pass plan for video. For 1280x720, mBrushRad2 is 15.1 and mBrushRad1 is 5.87,
            // giving background steps of 25 and 15 at radius 15, and front steps of 10 and 9 at
            // radius 5.
            if(passes == 2)
            {
                if(mVideo == true)
                {
                    mBrushRad2 = mMinBrushRadius * 1.8f;
                }
                else
                {
                    mBrushRad2 = mMinBrushRadius * 2.1f;
                }
                mBrushRad1 = mMinBrushRadius * 0.7f;

                float strokeStep_coef = 1.0f;
                strokeSteps.mStrokeStep = (int)(mBrushRad2 * 1.7f * strokeStep_coef);
                strokeSteps.mStrokeMaxSteps = mBrushLengthBack;
                strokeSteps.mNextStrokeStep = (int)(mBrushRad2 * strokeStep_coef * strokeStep_coef);

                direction.mDetectionSteps = 5;
                strokeColor.mColorTolerance = 155;
                // Video uses NONE, so the background transparency is 10+60=70 and the front one
                // -5+50=45.
                strokeColor.mTransparency = transparencyBack + 60;
                strokeColor.mColorSaturationMultiplier = 0.95f;

                if(mVideo == true)
                {
                    brushStrokesProcessThread((int)mBrushRad2, strokeSteps, direction, strokeColor, subStroke_light, subStroke_dark, null, specialBorder);
                }
                else
                {
                    brushStrokesProcessThread((int)mBrushRad2, strokeSteps, direction, strokeColor, subStroke_light, subStroke_dark, region_coarse, specialBorder);
                }

                strokeSteps_front.mStrokeStep = (int)(mBrushRad1 * 1.8f * strokeStep_coef);
                strokeSteps_front.mStrokeMaxSteps = mBrushLengthFront;
                strokeSteps_front.mNextStrokeStep = (int)(mBrushRad1 * 1.6f * strokeStep_coef * strokeStep_coef);

                direction.mDetectionSteps = 7;
                strokeColor_front.mColorTolerance = 80;
                strokeColor_front.mTransparency = transparencyFront + 50;
                brushStrokesProcessThread((int)mBrushRad1, strokeSteps_front, direction, strokeColor_front, null, null, region_fine, specialBorder);
            }
            else
            {
                // Four-pass plan for stills, from large, tolerant background strokes to small,
                // strict front strokes. For 1920x1080 the radii are 27.7, 21.4, 13.8 and 7.6, and
                // the first pass uses steps int(27.7*2.1)=58 and int(27.7*1.2)=33.
                float strokeStep_coef = 1;

                mBrushRad4 = mMinBrushRadius * 2.2f;
                mBrushRad3 = mMinBrushRadius * 1.7f;
                mBrushRad2 = mMinBrushRadius * 1.1f;
                mBrushRad1 = mMinBrushRadius * 0.6f;

                strokeSteps.mStrokeStep = (int)(mBrushRad4 * 2.1f * strokeStep_coef);
                strokeSteps.mStrokeMaxSteps = mBrushLengthBack;
                strokeSteps.mNextStrokeStep = (int)(mBrushRad4 * strokeStep_coef * 1.2f);

                direction.mDetectionSteps = 2;
                strokeColor.mColorTolerance = 155;
                strokeColor.mTransparency = transparencyBack + 70;
                strokeColor.mColorSaturationMultiplier = 0.90f;
                if(mVideo == true)
                {
                    brushStrokesProcessThread((int)mBrushRad4, strokeSteps, direction, strokeColor, null, null, null, specialBorder);
                }
                else
                {
                    brushStrokesProcessThread((int)mBrushRad4, strokeSteps, direction, strokeColor, null, null, region_coarse, specialBorder);
                }

                // strokeSteps, direction and strokeColor are changed between passes. This works
                // only because each brushStrokesProcessThread call returns after all three of its
                // bands have finished.
                strokeSteps.mStrokeStep = (int)(mBrushRad3 * 2.0f * strokeStep_coef);
                strokeSteps.mStrokeMaxSteps = mBrushLength - 1;
                strokeSteps.mNextStrokeStep = (int)(mBrushRad3 * 1.5f * strokeStep_coef);

                direction.mDetectionSteps = 3;
                strokeColor.mColorTolerance = 120;
                strokeColor.mTransparency = transparencyBack + 60;
                strokeColor.mColorSaturationMultiplier = 0.95f;
                if(mVideo == true)
                {
                    brushStrokesProcessThread((int)mBrushRad3, strokeSteps, direction, strokeColor, null, null, null, specialBorder);
                }
                else
                {
                    brushStrokesProcessThread((int)mBrushRad3, strokeSteps, direction, strokeColor, null, null, region_coarse, specialBorder);
                }

                strokeSteps.mStrokeStep = (int)(mBrushRad2 * 2.0f * strokeStep_coef);
                strokeSteps.mStrokeMaxSteps = mBrushLength;
                strokeSteps.mNextStrokeStep = (int)(mBrushRad2 * 1.7f * strokeStep_coef);

                direction.mDetectionSteps = 5;
                strokeColor.mColorTolerance = 90;
                strokeColor.mTransparency = transparencyFront + 50;
                brushStrokesProcessThread((int)mBrushRad2, strokeSteps, direction, strokeColor, subStroke_light, subStroke_dark, region_fine, specialBorder);

                // With the minimum radius clamped to 1, mBrushRad1 is at least 0.6 and this next
                // step is at least int(0.6*1.9)=1, which keeps the band division in
                // brushStrokesProcessThread valid.
                strokeSteps_front.mStrokeStep = (int)(mBrushRad1 * 1.8f * strokeStep_coef);
                strokeSteps_front.mStrokeMaxSteps = mBrushLengthFront;
                strokeSteps_front.mNextStrokeStep = (int)(mBrushRad1 * 1.9f * strokeStep_coef * strokeStep_coef);

                direction.mDetectionSteps = 7;
                strokeColor_front.mColorTolerance = 65;
                strokeColor_front.mTransparency = transparencyFront + 40;
                brushStrokesProcessThread((int)mBrushRad1, strokeSteps_front, direction, strokeColor_front, null, null, region_fine, specialBorder);
            }

            // Only stills with a context get the finishing steps. The bitmap is read back first
            // because the strokes exist only there, then blurred into mWorkingOutputPixels,
            // textured in place and written back.
            if( mContex != null && mVideo == false )
            {
                mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);

                FilterBlur blur = new FilterBlur(mTemporaryPixels, mWorkingOutputPixels,  mWidth, mHeight);
                blur.processThread(1, 3);

                FilterPaper paper = new FilterPaper(mWorkingOutputPixels, mWorkingOutputPixels, mContex, mWidth, mHeight);
                paper.process(paperTexture);

                mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0,  mWidth, 0, 0, mWidth, mHeight);
            }
        }
    }

    /**
     * Paints one stroke pass by splitting the rows into three bands, one per worker and thread,
     * and blocks the caller until every band reports done.
     */
    public void brushStrokesProcessThread(final int strokeRadius, final BrushStrokeSteps strokeStep, final BrushStrokeDirection direction, final BrushStrokeColor color, final BrushSubStroke lightSubStroke, final BrushSubStroke darkSubStroke, final BrushStrokeRegion excludeReg, final boolean specialBorder)
    {
        if(mInitialized == true)
        {
            // Flags are reset before any thread starts, so a flag left true by an earlier call
            // cannot end the wait early.
            mThreadDone_1 = false;
            mThreadDone_2 = false;
            mThreadDone_3 = false;

            new Thread(new Runnable() {
                public void run() {

                    // Each band boundary is rounded down to a multiple of mNextStrokeStep so the
                    // stroke grid stays aligned across the three bands. With mHeight 1000 and a
                    // step of 14, the bands are [0,322), [322,658) and [658,1000). mNextStrokeStep
                    // must be at least 1, or the integer division throws ArithmeticException. The
                    // flag is set even when a band fails, so the wait below ends.
                    try {
                        mBrushStrokes1.brushStrokesProcessThr(0, (mHeight/3/strokeStep.mNextStrokeStep)*strokeStep.mNextStrokeStep, new BrushStrokeRadius(strokeRadius), strokeStep, direction, color, lightSubStroke, darkSubStroke, excludeReg, null, specialBorder);
                    } finally {
                        mThreadDone_1 = true;
                    }
                }
            }).start();

            // Starts exactly where the first band stops, using the same rounded boundary, so no
            // row is painted twice or skipped.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        mBrushStrokes2.brushStrokesProcessThr((mHeight/3/strokeStep.mNextStrokeStep)*strokeStep.mNextStrokeStep, ((mHeight/3*2)/strokeStep.mNextStrokeStep)*strokeStep.mNextStrokeStep, new BrushStrokeRadius(strokeRadius), strokeStep, direction, color, lightSubStroke, darkSubStroke, excludeReg, null, specialBorder);
                    } finally {
                        mThreadDone_2 = true;
                    }
                }
            }).start();

            // The last band always runs to mHeight, taking the rows left over by the rounding.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        mBrushStrokes3.brushStrokesProcessThr(((mHeight/3*2)/strokeStep.mNextStrokeStep)*strokeStep.mNextStrokeStep, mHeight, new BrushStrokeRadius(strokeRadius), strokeStep, direction, color, lightSubStroke, darkSubStroke, excludeReg, null, specialBorder);
                    } finally {
                        mThreadDone_3 = true;
                    }
                }
            }).start();

            // Spins without sleeping or a timeout, so the calling thread is busy until all three
            // flags turn true.
            while(mThreadDone_1 != true || mThreadDone_2 != true || mThreadDone_3 != true)
            {

            }
        }
    }

    /**
     * Darkens edge pixels of the base in three row bands. Where the Sobel test passes for a pixel,
     * the base pixel is replaced by the input pixel with addValueRGB applied, so edges carry the
     * unblurred input color.
     */
    public void edgeDetectionProcessThread(final int delta)
    {
        if(mInitialized == true)
        {
            // Cleared here so the wait below counts only this call's threads.
            mThreadDone_1 = false;
            mThreadDone_2 = false;
            mThreadDone_3 = false;

            // Video has no blurred copy in mTemporaryPixels: its edges come from the input frame.
            mEdge = new EdgeDetection_Sobel( mVideo ? mWorkingInputPixels : mTemporaryPixels, null, mWidth, mHeight);
            // The single detector and HSV helper are shared by all three threads.
            mHSV = new ColorSpaceHSV();

            new Thread(new Runnable(){
                public void run() {
                    // Starts at row 1 and column 1, and the last band stops before mHeight-1, so
                    // the outer one-pixel frame keeps the base color. For mHeight 1000 the bands
                    // are rows 1..332, 333..665 and 666..998.
                    for(int y = 1; y < mHeight/3; y++)
                    {
                        for(int x = 1; x < mWidth - 1; x++)
                        {
                            if (mEdge.findThresholdColor(x, y, 28, 4, 2))
                            {
                                mWorkingOutputPixels[mWidth * y + x ] = mHSV.addValueRGB(mWorkingInputPixels[mWidth * y + x ], delta);
                            }
                        }
                    }
                    // Unlike the stroke threads, these flags are set after the loop without a
                    // finally block.
                    mThreadDone_1 = true;
                }
            }).start();

            new Thread(new Runnable(){
                public void run() {
                    for(int y = mHeight/3; y < mHeight/3 *2 ; y++)
                    {
                        for(int x = 1; x < mWidth - 1; x++)
                        {
                            if (mEdge.findThresholdColor(x, y, 28, 4, 2))
                            {
                                mWorkingOutputPixels[mWidth * y + x ] = mHSV.addValueRGB(mWorkingInputPixels[mWidth * y + x ], delta);
                            }
                        }
                    }
                    mThreadDone_2 = true;
                }
            }).start();

            new Thread(new Runnable(){
                public void run() {
                    for(int y = mHeight/3 *2; y < mHeight - 1; y++)
                    {
                        for(int x = 1; x < mWidth - 1; x++)
                        {
                            if (mEdge.findThresholdColor(x, y, 28, 4, 2))
                            {
                                mWorkingOutputPixels[mWidth * y + x ] = mHSV.addValueRGB(mWorkingInputPixels[mWidth * y + x ], delta);
                            }
                        }
                    }
                    mThreadDone_3 = true;
                }
            }).start();

            while(mThreadDone_1 != true || mThreadDone_2 != true || mThreadDone_3 != true)
            {

            }
        }
    }

    /**
     * Blends pixels toward white by the strongest of a radial fade and two axis fades, with random
     * jitter so the border looks ragged.
     */
    private void fadeout(int[] inPixels, int[] outPixels, boolean sketchStyle)
    {
        int centerX = mWidth/2;
        int centerY = mHeight/2;
        int radius = centerX;

        Random rand = new Random();

        // The radius comes from the shared Image orientation, not from comparing this buffer's
        // width and height.
        if(Image.getInstance().getOrientation() == EnumOrientation.LANDSCAPE)
        {
            radius = centerX;
        }
        else //EnumOrientation.PORTRAIT
        {
            radius = centerY;
        }

        int fadeStart;
        int fadeEnd;
        //fade limits measured from the center along the x and y axis
        int fadeStartX, fadeEndX, fadeStartY, fadeEndY;
        // Sketch limits end beyond the image, at 1.2 times the half-diagonal and 1.5 to 1.6 times
        // the half sizes, so the fade stays partial at the edges.
        if(sketchStyle == true)
        {
            fadeStart = (int)(radius * 0.55f);
            fadeEnd = (int)((float)Math.sqrt(centerX*centerX + centerY*centerY)*1.2f);

            if(mWidth > mHeight)
            {
                fadeStartY = (int)(centerY*0.6f);
                fadeEndY = (int)(centerY*1.5f);
                fadeStartX = (int)(centerX*0.65f);
                fadeEndX = (int)(centerX*1.6f);
            }
            else
            {
                fadeStartY = (int)(centerY*0.65f);
                fadeEndX = (int)(centerX*1.5f);
                fadeStartX = (int)(centerX*0.6f);
                fadeEndY = (int)(centerY*1.6f);
            }
        }
        else
        {
            // Non-sketch limits end inside the image. For 1000x800 landscape the radial fade runs
            // from 325 to 544, the side fade from 350 to 490, and the vertical fade from 240 to
            // 380.
            fadeStart = (int)(radius * 0.65f);
            fadeEnd = (int)((float)Math.sqrt(centerX*centerX + centerY*centerY)*0.85f);

            if(mWidth > mHeight)
            {
                fadeStartX = (int)(centerX*0.7f);
                fadeEndX = (int)(centerX*0.98f);
                fadeStartY = (int)(centerY*0.6f);
                fadeEndY = (int)(centerY*0.95f);
            }
            else
            {
                fadeStartX = (int)(centerX*0.6f);
                fadeEndX = (int)(centerX*0.95f);
                fadeStartY = (int)(centerY*0.7f);
                fadeEndY = (int)(centerY*0.98f);
            }
        }

        for(int y = 0; y < mHeight; y++)
        {
            for(int x = 0; x < mWidth; x++)
            {
                float dx = Math.abs(x - centerX);
                float dy = Math.abs(y - centerY);
                float distance = (float)Math.sqrt(dx*dx + dy*dy);
                float mix = 0.0f;

                int rgbIn = inPixels[mWidth * y + x];

                int rIn = (rgbIn & 0x00FF0000) >> 16;
                int gIn = (rgbIn & 0x0000FF00) >> 8;
                int bIn = (rgbIn & 0x000000FF);

                if(distance <= fadeStart)
                {
                    mix = 0.0f;
                }
                else
                {
                    mix = (distance - fadeStart)/(fadeEnd - fadeStart);
                }
                // Axis terms are negative well inside the picture and exceed 1 past their end.
                // Taking the maximum lets whichever fade is strongest win.
                float mix_side = (dx - fadeStartX)/(fadeEndX - fadeStartX);
                float mix_vertical = (dy - fadeStartY)/(fadeEndY - fadeStartY);
                // Subtracting up to 0.1 at random makes the edge ragged. In the 1000x800
                // non-sketch case, pixel (990,400) has radial 165/219=0.75 and side 140/140=1.0,
                // so mix lands between 0.9 and 1.0.
                mix = Math.max(mix, Math.max(mix_side, mix_vertical)) - (rand.nextFloat()/10);
                if(sketchStyle == true)
                {
                    mix *= 0.6f;
                }
                if(mVideo == true)
                {
                    mix *= 0.5f;
                }
                // After clamping, mix is exactly 1 only when the jittered value still reached 1 or
                // more.
                mix = Math.min(Math.max(mix, 0), 1);

                if( mix == 1)
                {
                    outPixels[mWidth * y + x] = Color.rgb(255, 255, 255); //white if its totaly faded out
                }
                else if(mix > 0)
                {
                    float keep = 1 - mix;
                    float white = mix * 255;
                    int r = Math.min( (int)(rIn * keep + white), 255);
                    int g = Math.min( (int)(gIn * keep + white), 255);
                    int b = Math.min( (int)(bIn * keep + white), 255);
                    r = Math.max(r, 0);
                    g = Math.max(g, 0);
                    b = Math.max(b, 0);

                    outPixels[mWidth * y + x] = Color.rgb(r, g, b);
                }
            }
        }
    }
}

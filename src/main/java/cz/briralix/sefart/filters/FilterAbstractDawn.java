/*
 * Renders an image in dawn tones. process() maps each pixel's stretched luminance onto a fixed
 * colour gradient and writes it to the output bitmap. It then paints one pass of short brush
 * strokes onto that bitmap, combines the painted result with the input and a texture drawable, and
 * blends a second gradient map of the input over the result. mTemporaryPixels is reused in turn
 * for the blurred input, the gradient image wrapped by mPixelOperationIn, the combination result
 * on stills and the final gradient map; mTemporaryPixels_2 holds the painted bitmap.
 */
package cz.briralix.sefart.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import cz.briralix.sefart.image.Histogram;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

public class FilterAbstractDawn implements FilterProcessInterface {
    /**
     * False if the output bitmap is immutable or a buffer allocation failed; process() then leaves
     * the output untouched.
     */
    private boolean mInitialized;

    private Context mContex;
    private BrushStrokes mBrushStrokes;
    private BitmapFactory.Options mOptions;
    private int mBrushLength;
    private float mBrushRad;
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
    private int mTemporaryPixels_2[] ;

    private PixelOperation mPixelOperationIn;

    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;

    public FilterAbstractDawn(int inputPixels[], Bitmap output, int width, int height, Context contex, boolean video) {
        mInitialized = true;

        mWidth = width;
        mHeight = height;
        mWorkingInputPixels = inputPixels;
        mWorkingOutputBitmap = output;
        mPixelsCount = mWidth * mHeight;

        mVideo = video;
        mContex = contex;

        mOptions = new BitmapFactory.Options();
        // inScaled = false decodes the texture at its stored pixel size instead of scaling it for
        // screen density.
        mOptions.inScaled = false;

        mDiagonal = (int) Math.sqrt(mWidth * mWidth + mHeight * mHeight);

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
            // Both scratch buffers are allocated in one try, so a failure on either clears both.
            mTemporaryPixels_2 = new int[mPixelsCount];
        } catch (OutOfMemoryError ex) {
            mInitialized = false;
            mTemporaryPixels = null;
            mTemporaryPixels_2 = null;
        }

        try {
            mWorkingOutputPixels = new int[mPixelsCount];
        } catch (OutOfMemoryError ex) {
            mInitialized = false;
            mWorkingOutputPixels = null;
        }
        if (mInitialized) {
            new ColorSpaceHSV();

            mPixelOperationIn = new PixelOperation(mTemporaryPixels,mWidth,mHeight);
            mBrushStrokes = new BrushStrokes(mPixelOperationIn, mWorkingOutputBitmap, mWidth, mHeight);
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

        if (!mVideo) {
            new FilterBlur(mWorkingInputPixels, mTemporaryPixels, mWidth, mHeight).processThread(1, 2);
        }

        Histogram histogram = Image.getInstance().getHistogram();
        int value;
        float R, G, B;
        float fKey = 0;

        float mEnhanceBW;

        if (!histogram.isValidRGB()) {
            histogram.createRGB(mWorkingInputPixels, mPixelsCount);
        }

        // Stretch factor for the luminance range; avoids dividing by zero on flat images
        if (histogram.getMaxBWIntensity() - histogram.getMinBWIntensity() == 0) {
            mEnhanceBW = 1.0f;
        } else {
            // e.g. a minimum of 20 and a maximum of 220 give 255/200 = 1.275.
            mEnhanceBW = 255.0f / ((float) histogram.getMaxBWIntensity() - (float) histogram.getMinBWIntensity());
        }

        ColorGradient colorGradient = new ColorGradient(0,0x23396c,0x786164,0xe4e1b7,0xafcbd5,0.45f, 0.76f, 0.9f);
        for (int i = 0; i < mPixelsCount; i++) {
            if (mVideo) {
                value = mWorkingInputPixels[i];
            } else {
                value = mTemporaryPixels[i];
            }
            B = (value & 0x000000FF);
            G = (float) ((value & 0x0000FF00) >> 8);
            R = (float) ((value & 0x00FF0000) >> 16);

            // Luminance boosted by 1.15 and lowered by 19, then shifted and stretched: luminance
            // 130 with the range above gives (int)149.5 = 149, minus 19 = 130, minus 20 = 110,
            // times 1.275 = 140.25, divided by 255 is about 0.55.
            fKey = (float) (int) ((int) ((R * 0.3d) + (G * 0.55d) + (B * 0.15d)) * 1.15d) - 19;
            fKey = fKey - (float) histogram.getMinBWIntensity();

            fKey = fKey * mEnhanceBW;
            fKey = fKey / 255f;
            fKey = Math.max(Math.min(fKey, 1.0f), 0.0f);

            mTemporaryPixels[i] = colorGradient.process(fKey);
            mWorkingOutputPixels[i] = mTemporaryPixels[i];
        }
        mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);

        mBrushLength = 5;
        // Small brush: a 1920x1080 frame gives 2202/350, about 6.3, so a stroke step of 8 and a
        // next-stroke step of 11, with strokes at most 5 steps long.
        mBrushRad = (float) mDiagonal / 350.0f;
        // At least 1, so small pictures still get stroke steps of 1 px or more.
        if (mBrushRad < 1.0f) mBrushRad = 1.0f;

        // The window start is random in 20..55 and the window is 10 wide, e.g. 42..52.
        strokeDirection.mDetectionMin = random.nextInt(36) + 20;
        strokeDirection.mDetectionMax = strokeDirection.mDetectionMin + 10;
        strokeSteps.mStrokeStep = (int) ((mBrushRad * 1.3f) * 1.0f);
        strokeSteps.mStrokeMaxSteps = mBrushLength;
        strokeSteps.mNextStrokeStep = (int) ((mBrushRad * 1.8f) * 1.0f);
        strokeDirection.mDetectionSteps = 6;
        strokeColor.mColorTolerance = 500;
        strokeColor.mTransparency = 255;
        strokeSteps.mRound = false;
        strokeColor.mStrokeEdgeColorIntensityDelta = 32;

        // A single pass on the calling thread over the whole picture, painting onto the gradient
        // background in the output bitmap.
        mBrushStrokes.brushStrokesProcess(new BrushStrokeRadius((int) mBrushRad), strokeSteps, strokeDirection, strokeColor, null, null, null, null, false);

        // The painted bitmap is copied to mTemporaryPixels_2 as the first input of the texture
        // combination.
        mWorkingOutputBitmap.getPixels(mTemporaryPixels_2, 0, mWidth, 0, 0, mWidth, mHeight);

        Bitmap textureBitmap;
        // The combination writes into its second array: mWorkingOutputPixels for video, and
        // mTemporaryPixels for stills, which is then blurred into mWorkingOutputPixels.
        if (mVideo) {
            textureBitmap = BitmapFactory.decodeResource(mContex.getResources(), cz.briralix.sefart.R.drawable.abstract_dawn, mOptions);
            FilterBitmapCombination filter = new FilterBitmapCombination(mTemporaryPixels_2, mWorkingOutputPixels, mWorkingInputPixels, textureBitmap, mWidth, mHeight, 8.0f);
            filter.process(0f, 1f, 768, -128);
        } else {
            textureBitmap = BitmapFactory.decodeResource(mContex.getResources(), cz.briralix.sefart.R.drawable.abstract_dawn, mOptions);
            FilterBitmapCombination filter = new FilterBitmapCombination(mTemporaryPixels_2, mTemporaryPixels, mWorkingInputPixels, textureBitmap, mWidth, mHeight, 8.0f);
            filter.process(0f, 1f, 768, -128);
            new FilterBlur(mTemporaryPixels, mWorkingOutputPixels, mWidth, mHeight).processThread(1, 2);
        }

        colorGradient = new ColorGradient(0,0x23396c,0x786164,0xe4e1b7,0xafcbd5,0.45f, 0.76f, 0.9f);

        // Gradient map of the unblurred input, blended over the textured result
        for (int i = 0; i < mPixelsCount; i++) {
            value = mWorkingInputPixels[i];
            B = (value & 0x000000FF);
            G = (float) ((value & 0x0000FF00) >> 8);
            R = (float) ((value & 0x00FF0000) >> 16);

            // No 1.15 boost or -19 offset here, so this map differs from the first one for the
            // same pixel.
            fKey = (float) (int) (((R * 0.3d) + (G * 0.55d) + (B * 0.15d)));
            fKey = fKey - (float) histogram.getMinBWIntensity();

            fKey = fKey * mEnhanceBW;
            fKey = fKey / 255f;
            fKey = Math.max(Math.min(fKey, 1.0f), 0.0f);

            // mTemporaryPixels can be overwritten because its earlier content has already been
            // consumed by the combination step.
            mTemporaryPixels[i] = colorGradient.process(fKey);
        }
        // Blend weight 0.84 between the gradient map and the textured result, written in place
        // into mWorkingOutputPixels.
        FilterBitmapCombination.blend2Bitmaps(mTemporaryPixels,
                mWorkingOutputPixels,
                mWorkingOutputPixels,
                mPixelsCount, 0.84f);

        mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }
}

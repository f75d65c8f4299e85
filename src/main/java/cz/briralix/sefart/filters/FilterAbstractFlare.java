/*
 * Turns a picture into an abstract painting by mapping each pixel's gray level onto a black, dark
 * red, orange and light blue gradient, painting brush strokes over that base, and blending the
 * strokes with a gradient-colored copy of the original. The constructor allocates two image-sized
 * work arrays and wires BrushStrokes to the output bitmap and, through PixelOperation, to
 * mTemporaryPixels, so process() must fill that array before the strokes run. Still images are
 * blurred before coloring and again after the strokes; video frames skip both blurs.
 */
package cz.briralix.sefart.filters;

import android.graphics.Bitmap;

import cz.briralix.sefart.image.Histogram;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.utilities.PixelOperation;


public class FilterAbstractFlare implements FilterProcessInterface {

	final private int[] mWorkingInputPixels;
	final private Bitmap mWorkingOutputBitmap;
	final private int mWidth;
	final private int mHeight;
	final private int mPixelsCount;
	final private int mDiagonal;
	final private boolean mVideo;
	private float mMinBrushRadius;
	private int[] mTemporaryPixels;
	private int mDirection;
	private int mBrushLength;
	private int[] mWorkingOutputPixels;
	private float mBrushRad;
	private PixelOperation mPixelOperationIn;
	/**
	 * Starts true and is cleared by any failed setup step; process() then returns at once.
	 */
	private boolean mInitialized = true;
	private BrushStrokes mBrushStrokes;
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;

	public FilterAbstractFlare(int[] pixels, Bitmap bitmap, int width, int height, int direction, boolean isVideo) {
		mWidth = width;
		mHeight = height;
		mWorkingInputPixels = pixels;
		mWorkingOutputBitmap = bitmap;
		mPixelsCount = mWidth * mHeight;
		mVideo = isVideo;
		mDiagonal = (int) Math.sqrt(mWidth*mWidth + mHeight*mHeight);
		mDirection = direction;

		// output bitmap must be mutable
		if (!mWorkingOutputBitmap.isMutable()) {
			// Pixels are later written back into this bitmap with setPixels, which needs a mutable
			// bitmap.
			mInitialized = false;
		}

		try {
			mTemporaryPixels = new int[mPixelsCount];
		} catch (OutOfMemoryError e) {
			mInitialized = false;
			mTemporaryPixels = null;
		}
		try {
			mWorkingOutputPixels = new int[mPixelsCount];
		} catch (OutOfMemoryError e) {
			mInitialized = false;
			mWorkingOutputPixels = null;
		}

		if (mInitialized) {
			// Strokes take their colors from mTemporaryPixels, so the gradient pass in process()
			// has to write there before brushStrokesProcess runs.
			mPixelOperationIn = new PixelOperation(mTemporaryPixels, mWidth, mHeight);
			mBrushStrokes = new BrushStrokes(mPixelOperationIn, mWorkingOutputBitmap, mWidth, mHeight);
		}
	}

	@Override
	public void process() {

		if (!mInitialized) return;

		BrushStrokeSteps strokeSteps = new BrushStrokeSteps();
		BrushStrokeColor strokeColor = new BrushStrokeColor();
		BrushStrokeDirection strokeDirection = new BrushStrokeDirection();

		// smooth background
		if (!mVideo) {
			FilterBlur filter = new FilterBlur(mWorkingInputPixels, mTemporaryPixels, mWidth, mHeight);
			filter.processThread(1, 2);
		}

		// colorize picture by its gray intensity
		Histogram histogram = Image.getInstance().getHistogram();
		// The shared histogram is built from the unblurred input only if it is not already valid;
		// otherwise the existing one is reused.
		if (!histogram.isValidRGB()) { histogram.createRGB(mWorkingInputPixels, mPixelsCount);}
		// Stretches the gray range so the darkest level maps to 0 and the brightest to 1. A flat
		// image divides by zero, which yields Infinity in float math rather than an exception, so
		// the next line replaces it with 1.
		float colorIntensity = 255.0f/(histogram.getMaxBWIntensity() - histogram.getMinBWIntensity());
		if ((histogram.getMaxBWIntensity() - histogram.getMinBWIntensity()) == 0) { colorIntensity = 1.0f; }

		ColorGradient colorGradient =
				new ColorGradient(
						0,               // black
						0x84000f,      // dark red
						0xffc412,     // orange
						0x81b9ff,    // light blue
						0.2f, 0.6f);

		int mask_I;

		for (int i = 0; i < mPixelsCount; i++) {
			if (mVideo) {
				mask_I = mWorkingInputPixels[i];
			} else {
				mask_I = mTemporaryPixels[i];
			}
			int mask_green = (mask_I & 0x0000FF00) >> 8;
			int mask_blue = (mask_I & 0x000000FF);
			// Weights 0.3, 0.55 and 0.15 add up to 1. For 0x804020 the gray is 128*0.3 + 64*0.55 +
			// 32*0.15 = 78.4, truncated to 78; with a histogram range of 0..255 it lands at
			// 78/255, about 0.31, on the gradient.
			float grayIntensity = (int) (((mask_I & 0x00FF0000) >> 16) * 0.3 + mask_green * 0.55 + mask_blue * 0.15);
			mTemporaryPixels[i] = colorGradient.process(Math.max(Math.min(((grayIntensity - (float)histogram.getMinBWIntensity()) * colorIntensity / 255.0f), 1.0f), 0.0f));
			mWorkingOutputPixels[i] = mTemporaryPixels[i];
		}
		// The colorized base goes into the bitmap first so the strokes painted into it land on top
		// of it.
		mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);

		// For 1920x1080 the diagonal is 2202, giving a radius of about 5.79, a stroke step of 8, a
		// next-stroke step of 12 and a BrushStrokeRadius of 5.
		mMinBrushRadius = ((float) mDiagonal) / 380.0f;  // brush radius constant
		mBrushLength = 5;

		mBrushRad = 1.0f*mMinBrushRadius;
		// At least 1, so small pictures still get stroke steps of 1 px or more.
		if (mBrushRad < 1.0f) mBrushRad = 1.0f;
		strokeDirection.mDetectionMin = mDirection;
		strokeDirection.mDetectionMax = (strokeDirection.mDetectionMin + 12);
		strokeSteps.mStrokeStep = (int)(1.4f*mBrushRad*1.0f); // brush stroke steps
		strokeSteps.mStrokeMaxSteps = mBrushLength;
		strokeSteps.mNextStrokeStep = (int)(2.1f*mBrushRad*1.0f);
		strokeDirection.mDetectionSteps = 6;
		strokeColor.mColorTolerance = 500;
		strokeColor.mTransparency = 255;
		strokeSteps.mRound = false;
		strokeColor.mStrokeEdgeColorIntensityDelta = -96;

		mBrushStrokes.brushStrokesProcess(
				new BrushStrokeRadius((int)mBrushRad),
				strokeSteps, strokeDirection, strokeColor,
				null, null, null, null, false);

		// copy working bitmap into memory
		if (mVideo) {
			// Video frames take the strokes as they are; still images read them into
			// mTemporaryPixels and blur them into the output array.
			mWorkingOutputBitmap.getPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		} else {
			mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);

			// smooth border between brush lines
			FilterBlur filter = new FilterBlur(mTemporaryPixels, mWorkingOutputPixels, mWidth, mHeight);
			filter.processThread(1, 2);
		}

		// colorize original picture by its gray intensity
		ColorGradient colorGradient2 =
				new ColorGradient(
						0,               // black
						0x84000f,      // dark red
						0xffc412,     // orange
						0x81b9ff,    // light blue
						0.2f, 0.6f);
		// mTemporaryPixels is reused here, so this loop must follow the blur that reads it; it
		// colors the unblurred input with the same histogram scaling as the first pass.
		for (int i = 0; i < mPixelsCount; i++) {
			mask_I = mWorkingInputPixels[i];
			int mask_green = (mask_I & 0x0000FF00) >> 8;
			int mask_blue = (mask_I & 0x000000FF);
			float grayIntensity = (int) (((mask_I & 0x00FF0000) >> 16) * 0.3 + mask_green * 0.55 + mask_blue * 0.15);
			mTemporaryPixels[i] = colorGradient2.process(Math.max(Math.min(((grayIntensity - (float)histogram.getMinBWIntensity()) * colorIntensity / 255.0f), 1.0f), 0.0f));
		}

		// combine colorized original to smoothed brush strokes
		FilterBitmapCombination.blend2Bitmaps(
				mTemporaryPixels, mWorkingOutputPixels, mWorkingOutputPixels, mPixelsCount, 
				0.89f);

		// copy final to output bitmap
		mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
	}
}

/*
 * Builds a rainy abstract look: the image is mapped by gray level onto a dark green to near-white
 * gradient, overdrawn with short brush strokes whose direction range is picked at random on each
 * call, combined with the abstract_rain drawable and finally blended with the original input. The
 * constructor allocates two image-sized arrays and a canvas on the output bitmap, and any failure
 * there leaves process() doing nothing. BrushStrokes samples mTemporaryPixels through
 * PixelOperation and draws into the output bitmap, so the gradient pass must fill both before the
 * strokes run. Still images are blurred before coloring; video frames use the input directly.
 */
package cz.briralix.sefart.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import cz.briralix.sefart.R;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

public class FilterAbstractRain implements FilterProcessInterface {

	final private int[] mWorkingInputPixels;
	final private Bitmap mWorkingOutputBitmap;
	private Canvas mOutputCanvas;
	final private int mWidth;
	final private int mHeight;
	final private int mPixelsCount;
	final private Context mContex;
	final private BitmapFactory.Options mOptions;
	final private int mDiagonal;
	final private boolean mVideo;
	ColorSpaceHSV mHSV;
	EdgeDetection_Sobel mEdge;
	private int[] mTemporaryPixels;
	private int mBrushLength;
	private int[] mWorkingOutputPixels;
	private float mBrushRad;
	private PixelOperation mPixelOperationIn;
	private boolean mInitialized = true;
	private BrushStrokes mBrushStrokes;
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;

	public FilterAbstractRain(int[] pixels, Bitmap bitmap, int width, int height, Context context, boolean isVideo) {
		mWidth = width;
		mHeight = height;
		mWorkingInputPixels = pixels;
		mWorkingOutputBitmap = bitmap;
		mPixelsCount = mWidth * mHeight;
		mVideo = isVideo;
		mContex = context;
		mOptions = new BitmapFactory.Options();
		// Keeps the pattern drawable at its stored pixel size instead of scaling it to the screen
		// density.
		mOptions.inScaled = false;
		mDiagonal = (int) Math.sqrt(mWidth*mWidth + mHeight*mHeight);

		// create canvas for drawing in the output bitmap
		if (mWorkingOutputBitmap.isMutable()) {
			try {
				mOutputCanvas = new Canvas(mWorkingOutputBitmap);
			} catch (OutOfMemoryError e) {
				// error
				mInitialized = false;
				mOutputCanvas = null;
			}
		} else {
			// error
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

		Random rand = new Random();

		// smooth background
		if (!mVideo) {
			FilterBlur filter = new FilterBlur(mWorkingInputPixels, mTemporaryPixels, mWidth, mHeight);
			filter.processThread(1, 2);
		}

		// colorize picture by its gray intensity
		if (!Image.getInstance().getHistogram().isValidRGB()) { Image.getInstance().getHistogram().createRGB(mWorkingInputPixels, mPixelsCount);}
		// Scales by the brightest gray level only, so the minimum subtracted below shifts the
		// levels without widening the range.
		float colorIntensity = 255.0f/Image.getInstance().getHistogram().getMaxBWIntensity();

		ColorGradient colorGradient =
				new ColorGradient(
						0x0c231b, // very dark green
						0x042c45,// dark blue
						0x446260, // gray teal
						0x6fa4b5, // steel blue
						0x99ece5, // light cyan
						0xfdfaf0, // near white
						0.15f, 0.45f, 0.65f, 0.9f);

		int mask_I;

		for (int i = 0; i < mPixelsCount; i++) {
			if (mVideo) {
				mask_I = mWorkingInputPixels[i];
			} else {
				mask_I = mTemporaryPixels[i];
			}
			int mask_green = (mask_I & 0x0000FF00) >> 8;
			int mask_blue = (mask_I & 0x000000FF);
			float tmpGray = (int) (((mask_I & 0x00FF0000) >> 16) * 0.3 + mask_green * 0.55 + mask_blue * 0.15);
			// Raises contrast and darkens slightly: a gray of 100 becomes (int)115.0 - 19 = 96,
			// while a gray of 16 or less goes negative and is clamped to 0 on the next line.
			float grayIntensity = (int)(tmpGray * 1.15) - 19;
			mTemporaryPixels[i] = colorGradient.process(Math.max(Math.min(((grayIntensity - (float)Image.getInstance().getHistogram().getMinBWIntensity()) * colorIntensity / 255.0f), 1.0f), 0.0f));
			mWorkingOutputPixels[i] = mTemporaryPixels[i];
		}
		// The colored base is written to the bitmap before the strokes are painted onto it.
		mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);

		// Integer division runs before the float conversion: a diagonal of 1000 gives 4, not 4.54,
		// with steps 5 and 5. A diagonal under 220 gives radius 0, raised to 1 below.
		final float mMinBrushRadius = mDiagonal / 220;  // brush radius constant
		// Strokes here run up to 24 steps, against 5 in the flare filter.
		mBrushLength = 24;

		mBrushRad = 1.0f*mMinBrushRadius;
		// At least 1, so small pictures still get stroke steps of 1 px or more.
		if (mBrushRad < 1.0f) mBrushRad = 1.0f;
		strokeSteps.mStrokeStep = (int)(1.3f*mBrushRad*1.0f); // brush stroke steps
		strokeSteps.mStrokeMaxSteps = mBrushLength;
		strokeSteps.mNextStrokeStep = (int)(1.35f*mBrushRad*1.0f);
		strokeSteps.mOccurencePercentage = 65;
		strokeSteps.mRound = false;
		strokeDirection.mDetectionSteps = 2;
		// nextInt(6) gives 0 to 5, so the range starts anywhere from 12 to 17 and spans 5 more,
		// for example 14 to 19.
		strokeDirection.mDetectionMin = 12 + rand.nextInt(6);
		strokeDirection.mDetectionMax = (strokeDirection.mDetectionMin + 5);
		strokeColor.mColorTolerance = 250;
		strokeColor.mTransparency = 28;

		mBrushStrokes.brushStrokesProcess(
				new BrushStrokeRadius((int)mBrushRad),
				strokeSteps, strokeDirection, strokeColor,
				null, null, null, null, true);

		// copy working bitmap into memory
		mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);

		// combine with pattern
		Bitmap pattern = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.abstract_rain, mOptions);
		// Combines the stroked pixels with the abstract_rain drawable, which is decoded anew on
		// every call, and with the original input; the blend that follows reads mTemporaryPixels
		// and writes its result there before it is copied to the output bitmap.
		FilterBitmapCombination filterRain = new FilterBitmapCombination(mTemporaryPixels, mTemporaryPixels, mWorkingInputPixels, pattern, mWidth, mHeight, 4.0f);
		filterRain.process(0.0f, 1.0f, 768, 0);

		// combine combined pixels with original
		FilterBitmapCombination.blend2Bitmaps(
				mWorkingInputPixels, mTemporaryPixels, mTemporaryPixels, mPixelsCount, 
				0.9f);

		// copy final to output bitmap
		mWorkingOutputBitmap.setPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);
	}

}

/*
 * Redraws a source image, read through a PixelOperation, as brush strokes painted onto a mutable
 * output bitmap. For each sample point, taken from a grid or at random, brushStrokesProcessThr
 * grows a polyline of up to 31 steps through the neighbouring pixels whose colour stays closest to
 * the starting pixel. It then averages the sampled colours and adjusts the result through an
 * optional filter, palette replacement and HSV shifts. Finally it hands the points to drawStroke,
 * after linearize optionally flattens them to one segment. The stroke points live in instance
 * arrays that are rebuilt for every stroke and read by those helpers, so each stroke is finished
 * before the next one is built. The palette used by replaceColor is filled beforehand through
 * addReplaceColor or copyReplaceColor and weighted by setReplaceColorRation.
 */
package cz.briralix.sefart.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import cz.briralix.sefart.utilities.Difference;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BrushStrokes {
	//	Radius can be SET or IS GENERATED
	//	COLOR CAN BE ALSO FILTERED
	public final static int DIRECTION_VARIANTS = 64;

	/**
	 * A palette entry holds the colour as given, a copy scaled so that its strongest channel is
	 * 255, and optional darker variants; generate must run before replaceColor reads it, which
	 * both add methods ensure.
	 */
	private class ReplaceColor {
		int mColor;
		int mNormR, mNormG, mNormB;
		int mR, mG, mB;
		int[] mListColor;
		int[] mListR, mListG, mListB;
		int mVariantsCnt;
		boolean mSet = false;
		boolean mVariants = false;

		/**
		 * The channels are masked out of the int, while mColor keeps the int exactly as passed,
		 * alpha bits included.
		 */
		private ReplaceColor(int color, int variantsCnt) {
			mR = (color & 0xff0000) >> 16;
			mG = (color & 0xff00) >> 8;
			mB = color & 0x0000ff;
			mColor = color;
			mVariantsCnt = variantsCnt;
		}

		private ReplaceColor(int r, int g, int b, int variantsCnt) {
			mR = r;
			mG = g;
			mB = b;
			mColor = Color.rgb(mR, mG, mB);
			mVariantsCnt = variantsCnt;
		}

		/**
		 * Copies only the base colour and the variant count; the normalized values and variant
		 * tables are rebuilt by generate.
		 */
		private ReplaceColor(ReplaceColor rplc) {
			mR = rplc.mR;
			mG = rplc.mG;
			mB = rplc.mB;
			mColor = rplc.mColor;
			mVariantsCnt = rplc.mVariantsCnt;
		}

		/**
		 * For the colour (51,20,10) the coefficient is 255/51 = 5, giving the normalized colour
		 * (255,100,50); with mVariantsCnt 5 the variants are that colour scaled by 1/5 up to 5/5,
		 * so red runs 51,102,153,204,255 and green runs 20,40,60,80,100. With a count of 1 or less
		 * the lists stay null and only mColor is used.
		 */
		private void generate() {
			float coefficient = getNormalizeCoefficient(mR, mG, mB);
			float rf = mR * coefficient;
			float gf = mG * coefficient;
			float bf = mB * coefficient;
			mNormR = (int) rf;
			mNormG = (int) gf;
			mNormB = (int) bf;
			// Keeps every channel within 0..255 in case the float product lands above 255.
			mNormR = Math.min(mNormR, 255);
			mNormG = Math.min(mNormG, 255);
			mNormB = Math.min(mNormB, 255);
			mSet = true;
			if (mVariantsCnt > 1) {
				mListColor = new int[mVariantsCnt];
				mListR = new int[mVariantsCnt];
				mListG = new int[mVariantsCnt];
				mListB = new int[mVariantsCnt];
				float dR = (float) mNormR / (float) mVariantsCnt;
				float dG = (float) mNormG / (float) mVariantsCnt;
				float dB = (float) mNormB / (float) mVariantsCnt;
				for (int i = 1; i <= mVariantsCnt; i++) {
					mListR[i - 1] = Math.min((int) (dR * (float) i), 255);
					mListG[i - 1] = Math.min((int) (dG * (float) i), 255);
					mListB[i - 1] = Math.min((int) (dB * (float) i), 255);
					mListColor[i - 1] = Color.rgb(mListR[i - 1], mListG[i - 1], mListB[i - 1]);
				}
				mVariants = true;
			}
		}
	}

	private int mWidth;
	private int mHeight;
	private Bitmap mOutputBitmap;
	private Canvas mOutputCanvas;
	private PixelOperation mPixelOperationIn;
	/**
	 * Pixel offsets of one step of length mStrokeStep for each direction, recomputed at the start
	 * of every processing call.
	 */
	private int[] mDeltaX;
	private int[] mDeltaY;
	/**
	 * Per-point data of the stroke being built: position, radius, sampled colour and chosen
	 * direction; 32 slots because steps are capped at 31 and a stroke writes up to index maxSteps.
	 */
	private int[] mStrokeX;
	private int[] mStrokeY;
	private int[] mStrokeR;
	private int[] mStrokeColor;
	private int[] mStrokeDir;
	private Random mRnd;
	/**
	 * One path reused for every draw; drawStroke resets it before each use.
	 */
	private Path mBrushStroke;
	private List<ReplaceColor> mReplaceColors = null;
	/**
	 * Percent weights for picking the closest, second and third palette match in replaceColor;
	 * with these defaults the closest match is always chosen.
	 */
	private int mReplaceColorRatio1 = 100;
	private int mReplaceColorRatio2 = 0;
	private int mReplaceColorRatio3 = 0;

	//	Constructor
	public BrushStrokes(PixelOperation pixelOperationIn, Bitmap output, int width, int height) {
		mPixelOperationIn = pixelOperationIn;
		mOutputBitmap = output;
		// Drawing needs a Canvas over the output, which requires a mutable bitmap; if that fails,
		// the canvas and every buffer stay null and brushStrokesProcessThr returns without
		// drawing.
		if (mOutputBitmap.isMutable()) {
			try {
				mOutputCanvas = new Canvas(mOutputBitmap);
			} catch (OutOfMemoryError oome) {
				return;
			}
		} else {
			return;
		}
		mWidth = width;
		mHeight = height;
		mDeltaX = new int[DIRECTION_VARIANTS];
		mDeltaY = new int[DIRECTION_VARIANTS];
		mStrokeX = new int[32];
		mStrokeY = new int[32];
		mStrokeR = new int[32];
		mStrokeColor = new int[32];
		mStrokeDir = new int[32];
		mRnd = new Random();
		mBrushStroke = new Path();
	}

	/**
	 * The list is created on the first add and entries are appended in order, duplicates included;
	 * an earlier entry wins a tie in replaceColor because its ranking uses strict comparisons.
	 */
	public void addReplaceColor(int color, int variantsCnt) {
		if (mReplaceColors == null) {
			mReplaceColors = new ArrayList<ReplaceColor>();
		}
		if (mReplaceColors != null) {
			ReplaceColor rplc = new ReplaceColor(color, variantsCnt);
			rplc.generate();
			mReplaceColors.add(rplc);
		}
	}

	/**
	 * A fresh copy is stored, so regenerating it never touches the entry passed in.
	 */
	public void addReplaceColor(ReplaceColor rplc) {
		if (mReplaceColors == null) {
			mReplaceColors = new ArrayList<ReplaceColor>();
		}
		if (mReplaceColors != null) {
			ReplaceColor lnRplc = new ReplaceColor(rplc);
			lnRplc.generate();
			mReplaceColors.add(lnRplc);
		}
	}

	/**
	 * Throws NullPointerException when nothing has been added since construction or since the last
	 * resetReplaceColor.
	 */
	public int getReplaceColorListSize() {
		return mReplaceColors.size();
	}

	public ReplaceColor getReplaceColor(int index) {
		return mReplaceColors.get(index);
	}

	/**
	 * Appends the source palette after any entries already held, then takes over its three ratios;
	 * the source must currently hold a palette.
	 */
	public void copyReplaceColor(BrushStrokes copy) {
		for (int i = 0; i < copy.getReplaceColorListSize(); i++)
			this.addReplaceColor(copy.getReplaceColor(i));
		this.mReplaceColorRatio1 = copy.mReplaceColorRatio1;
		this.mReplaceColorRatio2 = copy.mReplaceColorRatio2;
		this.mReplaceColorRatio3 = copy.mReplaceColorRatio3;
	}

	/**
	 * Setting the list to null, not just emptying it, is what makes brushStrokesProcessThr skip
	 * replaceColor entirely.
	 */
	public void resetReplaceColor() {
		if (mReplaceColors != null) {
			mReplaceColors.clear();
			mReplaceColors = null;
		}
	}

	/**
	 * Example with (70, 20, 10): a random probe of 1..10 picks the third closest match, 11..30 the
	 * second, and 31..100 the closest, so the weights are 10%, 20% and 70%.
	 */
	public void setReplaceColorRation(int ratio1, int ratio2, int ratio3) {
		mReplaceColorRatio1 = ratio1;
		mReplaceColorRatio2 = ratio2;
		mReplaceColorRatio3 = ratio3;
	}

	/**
	 * Leaves the third-closest weight at 0, so only the first and second matches can be chosen.
	 */
	public void setReplaceColorRation(int ratio1, int ratio2) {
		mReplaceColorRatio1 = ratio1;
		mReplaceColorRatio2 = ratio2;
		mReplaceColorRatio3 = 0;
	}

	/**
	 * Processes the whole height as a single band.
	 */
	public void brushStrokesProcess(BrushStrokeRadius brushStrokeRadius, BrushStrokeSteps brushStrokeSteps,
			BrushStrokeDirection brushStrokeDirection, BrushStrokeColor brushStrokeColor,
			BrushSubStroke brushStrokeExtra1, BrushSubStroke brushStrokeExtra2,
			BrushStrokeRegion brushStrokeRegion, BrushStrokeBitmap brushStrokeBitmap,
			boolean restore) {
		brushStrokesProcessThr(0, mHeight, brushStrokeRadius, brushStrokeSteps, brushStrokeDirection,
				brushStrokeColor, brushStrokeExtra1, brushStrokeExtra2, brushStrokeRegion, brushStrokeBitmap, restore);
	}

	/**
	 * Draws strokes for the rows in [top, bottom), so the image can be processed band by band; in
	 * random-selection mode bottom must be greater than top, because nextInt(bottom - top) needs a
	 * positive bound.
	 */
	public void brushStrokesProcessThr(int top, int bottom, BrushStrokeRadius brushStrokeRadius,
			BrushStrokeSteps brushStrokeSteps, BrushStrokeDirection brushStrokeDirection, BrushStrokeColor brushStrokeColor,
			BrushSubStroke brushStrokeExtra1, BrushSubStroke brushStrokeExtra2, BrushStrokeRegion brushStrokeRegion,
			BrushStrokeBitmap brushStrokeBitmap, boolean restore) {

		// Without a canvas the constructor made no buffers either: there is nothing to draw on.
		if (mOutputCanvas == null)
			return;
		final Paint paint = new Paint();
		int jumpX = brushStrokeSteps.mNextStrokeStep;
		int jumpY = brushStrokeSteps.mNextStrokeStep;
		// Jitter range: with a step of 20 and a divider of 2 the coefficient is 10 and the offset
		// 5, so a point moves by -5..4 on each axis.
		int randomizeCoefficient = (int) (brushStrokeSteps.mNextStrokeStep / brushStrokeSteps.mNextStrokeStepRandomDivider);
		// The offset is taken before the clamp below, so a coefficient of 0 becomes 1 with offset
		// 0, and the jitter is nil.
		int randomizeOffset = randomizeCoefficient / 2;
		if (randomizeCoefficient < 1)
			randomizeCoefficient = 1;
		int maxSteps = brushStrokeSteps.mStrokeMaxSteps;
		int brushStrokeExtra1Alpha;
		int brushStrokeExtra2Alpha;
		Difference difference = new Difference(0);
		ColorSpaceHSV colorSpace = new ColorSpaceHSV();

		int fixedRadius = brushStrokeRadius.mRadius;
		int minRadius = brushStrokeRadius.mRadiusMin;
		// Count of radii in the inclusive range: with min 3 and max 7 this is 5, so nextInt(5) + 3
		// gives 3..7.
		int randomRadius = brushStrokeRadius.mRadiusMax - brushStrokeRadius.mRadiusMin + 1;

		int colorTolerance = brushStrokeColor.mColorTolerance;
		int transparency = brushStrokeColor.mTransparency;
		// Clamped to the 0..255 range that Paint.setAlpha accepts.
		int trans = Math.max(Math.min(transparency, 255), 0);

		BrushStrokeColor brushStrokeColorAlternative;
		// Passed to drawStroke only when a per-segment shift exists, which makes the main stroke
		// change colour from segment to segment.
		if (brushStrokeColor.mIntensityDelta != 0 || brushStrokeColor.mHueDelta != 0 ||
				brushStrokeColor.mSaturationDelta != 0f)
			brushStrokeColorAlternative = brushStrokeColor;
		else
			brushStrokeColorAlternative = null;

		// The point arrays have 32 slots and a stroke writes up to index maxSteps, so larger
		// values are cut to 31, and the caller's settings object is changed as well.
		if (brushStrokeSteps.mStrokeMaxSteps >= 32) {
			Log.e("FilterBrushStrokes", "[brushStrokesProcess] strokeMaxSteps: " + String.valueOf(brushStrokeSteps.mStrokeMaxSteps));
			brushStrokeSteps.mStrokeMaxSteps = 31;
			maxSteps = 31;
		}

		int strokeStep = brushStrokeSteps.mStrokeStep;

		// With a step of 10, direction 8 (45 degrees) gives 7.07 on both axes, truncated to (7,7).
		for (int i = 0; i < DIRECTION_VARIANTS; i++) {
			float grad = (float) i * (360f / (float) DIRECTION_VARIANTS);
			double gradd = Math.toRadians(grad);
			mDeltaX[i] = (int) ((float) strokeStep * Math.cos(gradd));
			mDeltaY[i] = (int) ((float) strokeStep * Math.sin(gradd));
		}

		int incomingXstart, incomingYstart;
		int tileSelectionWindow;
		// Random mode loops only to count the strokes: y takes the two values top - h and top, and
		// x runs from -1 to window, so a count of 100 gives window 48, 50 x values, and 100
		// strokes at random points.
		if (brushStrokeSteps.mRandomSelection) {
			jumpX = 1;
			tileSelectionWindow = brushStrokeSteps.mRandomSelectionCount / 2 - 2;
			jumpY = Math.max(bottom - top, 1);
			incomingXstart = 0 - jumpX;
			incomingYstart = top - jumpY;
		} else {
			// The grid starts one step before the left and top edges and ends one step past the
			// right edge, so strokes also reach the borders.
			tileSelectionWindow = mWidth;
			incomingXstart = 0 - jumpX;
			incomingYstart = top - jumpY;
		}

		int incomingX = 0;
		int incomingY = 0;
		int strokeCnt;
		int bitmapColor = -1;

		for (int y = incomingYstart; y < bottom; y += jumpY) {
			for (int x = incomingXstart; x < tileSelectionWindow + jumpX; x += jumpX) {
				// nextInt(100) yields 0..99, so a percentage of 30 keeps about 30% of the points.
				if (brushStrokeSteps.mOccurencePercentage < 100 && mRnd.nextInt(100) >=
						brushStrokeSteps.mOccurencePercentage)
					continue;
				// The rectangle is widened on every side by a fresh random margin of
				// 0..mRandomDelta-1 for each point, which roughens the region edges; the test uses
				// the grid position x, y.
				if (brushStrokeRegion != null) {
					int randomizeRegion = 0;
					if (brushStrokeRegion.mRandomDelta > 0)
						randomizeRegion = mRnd.nextInt(brushStrokeRegion.mRandomDelta);
					if (x < brushStrokeRegion.mLeft - randomizeRegion || x > brushStrokeRegion.mRight + randomizeRegion ||
							y < brushStrokeRegion.mTop - randomizeRegion || y > brushStrokeRegion.mBottom + randomizeRegion)
						continue;
				}
				// Draws mOnePointMultiplyStart + 1 strokes per point; in random mode the start is
				// drawn only at o == 0, so the repeats share that start and differ only in radius
				// and direction.
				for (int o = 0; o <= brushStrokeSteps.mOnePointMultiplyStart; o++) {
					if (brushStrokeSteps.mRandomSelection) {
						if (o == 0) {
							incomingX = mRnd.nextInt(mWidth);
							incomingY = mRnd.nextInt(bottom - top) + top;
						}
					} else {
						if (brushStrokeSteps.mRandomStep) {
							incomingX = mRnd.nextInt(randomizeCoefficient) - randomizeOffset + x;
							incomingY = mRnd.nextInt(randomizeCoefficient) - randomizeOffset + y;
						} else {
							incomingX = x;
							incomingY = y;
						}
					}
					//	brush stroke listing

					int origColor = mPixelOperationIn.getSafePixel(incomingX, incomingY);

					mStrokeX[0] = incomingX;
					mStrokeY[0] = incomingY;
					// A negative fixed radius switches to a random radius from the inclusive
					// min..max range.
					if (fixedRadius >= 0) {
						mStrokeR[0] = fixedRadius;
					} else {
						mStrokeR[0] = mRnd.nextInt(randomRadius) + minRadius;
					}
					mStrokeColor[0] = origColor;

					//	select starting direction
					int firstStep = -1;
					int firstDiff = Integer.MAX_VALUE;
					int firstColor = 0;
					// Scanning from a random direction means that, among equally close neighbours,
					// the first one met in scan order wins, so ties go to a random direction.
					int initialDirection = mRnd.nextInt(DIRECTION_VARIANTS);
					int directionStop = initialDirection + DIRECTION_VARIANTS;
					for (int i = initialDirection; i < directionStop; i += brushStrokeDirection.mFirstDetectionDelta) {
						// Directions are scanned over one full turn and wrapped back into 0..63,
						// such as 70 to 6.
						int compareNum = (i >= DIRECTION_VARIANTS) ? i - DIRECTION_VARIANTS : i;
						// The start range is used only when both of its bounds are non-negative;
						// otherwise the general detection range limits the first step as well.
						if ((brushStrokeDirection.mDetectionStartMin >= 0) && (brushStrokeDirection.mDetectionStartMax >= 0)) {
							if ((compareNum < brushStrokeDirection.mDetectionStartMin) ||
									(compareNum > brushStrokeDirection.mDetectionStartMax)) continue;
						} else {
							if ((compareNum < brushStrokeDirection.mDetectionMin) ||
									(compareNum > brushStrokeDirection.mDetectionMax)) continue;
						}
						int pixel = mPixelOperationIn.getSafePixel(incomingX + mDeltaX[compareNum], incomingY + mDeltaY[compareNum]);
						// A smaller difference means a closer match; the strict comparison keeps
						// the first of any equal candidates.
						int diff = difference.getDifference(origColor, pixel);
						if (diff < firstDiff) {
							firstDiff = diff;
							firstColor = pixel;
							firstStep = compareNum;
						}
					}
					mStrokeDir[0] = firstStep;

					// A first step that is missing or not within tolerance leaves a single-point
					// stroke, which is drawn only in restore mode.
					if ((firstDiff >= colorTolerance) || (firstStep < 0)) {
						//	no direction found or the neighbouring color is too different
						strokeCnt = 1;
					} else {
						//	continue in selected direction
						mStrokeX[1] = mStrokeX[0] + mDeltaX[firstStep];
						mStrokeY[1] = mStrokeY[0] + mDeltaY[firstStep];
						// Each point's radius is one less than the previous one, but only
						// mStrokeR[0] sets the width of what is drawn.
						mStrokeR[1] = mStrokeR[0] - 1;
						mStrokeColor[1] = firstColor;

						int secondStep = -1;
						int secondDiff = Integer.MAX_VALUE;
						int secondColor = 0;
						strokeCnt = 1;
						// Each further step may turn at most mDetectionSteps directions away from
						// the previous one. It is compared against the start colour, not the
						// previous point's colour, so the stroke stays inside one area of similar
						// colour instead of drifting.
						for (int i = 1; i < maxSteps; i++) {
							secondStep = -1;
							secondDiff = Integer.MAX_VALUE;
							secondColor = 0;
							for (int d = -brushStrokeDirection.mDetectionSteps; d <= brushStrokeDirection.mDetectionSteps; d += brushStrokeDirection.mDetectionDelta) {
								int compareNum = mStrokeDir[i - 1] + d;
								// Wraps around the circle, so a previous direction of 62 with d =
								// +4 becomes 66 - 64 = 2.
								if (compareNum < 0) compareNum += DIRECTION_VARIANTS;
								if (compareNum >= DIRECTION_VARIANTS) compareNum -= DIRECTION_VARIANTS;
								if ((compareNum < brushStrokeDirection.mDetectionMin) ||
										(compareNum > brushStrokeDirection.mDetectionMax)) continue;
								int pixel = mPixelOperationIn.getSafePixel(mStrokeX[i] + mDeltaX[compareNum], mStrokeY[i] + mDeltaY[compareNum]);
								int diff = difference.getDifference(origColor, pixel);
								if (diff < secondDiff) {
									secondDiff = diff;
									secondColor = pixel;
									secondStep = compareNum;
								}
							}
							mStrokeDir[i] = secondStep;
							// A direction of -1 only comes with a difference of Integer.MAX_VALUE,
							// so the loop ends before the -1 could index the offsets.
							if (secondDiff >= colorTolerance) {
								//	direction not found or not similar enough
								break;
							} else {
								mStrokeX[i + 1] = mStrokeX[i] + mDeltaX[secondStep];
								mStrokeY[i + 1] = mStrokeY[i] + mDeltaY[secondStep];
								mStrokeR[i + 1] = mStrokeR[i] - 1;
								mStrokeColor[i + 1] = secondColor;
								// strokeCnt starts at 1 after the first step and grows by one per
								// accepted step, so it ends one below the number of filled points;
								// averaging and drawing read only indices below strokeCnt.
								strokeCnt++;
							}
						}
					}

					int red = 0, green = 0, blue = 0;
					// Channel sums fit easily in an int: at most 31 values of 255 each; integer
					// division truncates the mean.
					for (int i = 0; i < strokeCnt; i++) {
						red += (mStrokeColor[i] & 0x00ff0000) >> 16;
						green += (mStrokeColor[i] & 0x0000ff00) >> 8;
						blue += mStrokeColor[i] & 0x000000ff;
					}
					red = red / strokeCnt;
					green = green / strokeCnt;
					blue = blue / strokeCnt;
					int pixel;
					// Blends linearly toward the filter colour: a multiplier of 0.25 turns red 200
					// with filter red 0 into 150.
					if (brushStrokeColor.mColorFilterMultiplier > 0.0f) {
						int r2 = (brushStrokeColor.mColorFilter & 0x00ff0000) >> 16;
						int g2 = (brushStrokeColor.mColorFilter & 0x0000ff00) >> 8;
						int b2 = (brushStrokeColor.mColorFilter & 0x000000ff);
						r2 = (int) ((float) red * (1.0f - brushStrokeColor.mColorFilterMultiplier) +
								(float) r2 * brushStrokeColor.mColorFilterMultiplier);
						g2 = (int) ((float) green * (1.0f - brushStrokeColor.mColorFilterMultiplier) +
								(float) g2 * brushStrokeColor.mColorFilterMultiplier);
						b2 = (int) ((float) blue * (1.0f - brushStrokeColor.mColorFilterMultiplier) +
								(float) b2 * brushStrokeColor.mColorFilterMultiplier);

						r2 = Math.min(r2, 255);
						g2 = Math.min(g2, 255);
						b2 = Math.min(b2, 255);

						pixel = Color.rgb(r2, g2, b2);
					} else {
						pixel = Color.rgb(red, green, blue);
					}
					// Palette replacement runs before the hue, saturation and intensity changes,
					// so those changes still apply to the palette colour.
					if (mReplaceColors != null) {
						pixel = replaceColor(pixel);
					}
					if (brushStrokeColor.mColorShift != 0) {
						pixel = colorSpace.addHueRGB(pixel, brushStrokeColor.mColorShift);
					}
					if (brushStrokeColor.mColorSaturationMultiplier != 0.0f) {
						pixel = colorSpace.multiplySaturationRGB(pixel, brushStrokeColor.mColorSaturationMultiplier);
					}
					// A random spread of 20 with a delta of 0 shifts the value by -10..9.
					if (brushStrokeColor.mStrokeColorIntensityRandom > 0) {
						pixel = colorSpace.addValueRGB(pixel, mRnd.nextInt(brushStrokeColor.mStrokeColorIntensityRandom)
								- brushStrokeColor.mStrokeColorIntensityRandom / 2 +
								brushStrokeColor.mStrokeColorIntensityDelta);
					} else {
						pixel = colorSpace.addValueRGB(pixel, brushStrokeColor.mStrokeColorIntensityDelta);
					}

					int strokeColorSetting = pixel;
					// setColor also replaces the alpha, so the transparency is applied after it
					// each time the colour changes.
					paint.setColor(pixel);
					paint.setAlpha(trans);
					if (strokeCnt > 1) {
						paint.setStyle(Paint.Style.STROKE);
						// The stroke width is the diameter given by the start radius.
						paint.setStrokeWidth(mStrokeR[0] * 2);
						if (brushStrokeSteps.mRound)
							paint.setStrokeCap(Paint.Cap.ROUND);
						else
							paint.setStrokeCap(Paint.Cap.SQUARE);
						if (brushStrokeSteps.mLinear) {
							linearize(strokeCnt);
							strokeCnt = 2;
						}
						// bitmapColor is updated only when an intensity limit is active, and that
						// condition is fixed for the whole call; otherwise it stays -1, which
						// turns off the intensity gate in drawStroke.
						if (brushStrokeColor.mMinIntensity > 0 || brushStrokeColor.mMaxIntensity < 255) {
							bitmapColor = colorSpace.getValue(pixel);
						}
						// Draws a slightly wider stroke in the shifted colour first, so that the
						// main stroke drawn over it leaves a rim: a radius of 14 gives width 28
						// for the main stroke and 30 for the edge.
						if (brushStrokeColor.mStrokeEdgeColorIntensityDelta != 0) {
							pixel = colorSpace.addValueRGB(pixel, brushStrokeColor.mStrokeEdgeColorIntensityDelta);
							paint.setColor(pixel);
							paint.setAlpha(trans);
							int width = Math.max(mStrokeR[0] / 7, 1);
							paint.setStrokeWidth(mStrokeR[0] * 2 + width);
							// Strokes with fewer than mStrokeMinSteps counted points are not
							// drawn, edge rim included.
							if (strokeCnt >= brushStrokeSteps.mStrokeMinSteps)
								drawStroke(0, strokeCnt - 1, paint, 0, 0, bitmapColor, brushStrokeColor.mMinIntensity,
										brushStrokeColor.mMaxIntensity, null, false);
							paint.setColor(strokeColorSetting);
							paint.setAlpha(trans);
							paint.setStrokeWidth(mStrokeR[0] * 2);
						}
						if (strokeCnt >= brushStrokeSteps.mStrokeMinSteps) {
							if (brushStrokeColor.mForceColor) {
								paint.setColor(brushStrokeColor.mForcedColor);
								paint.setAlpha(trans);
							}
							drawStroke(0, strokeCnt - 1, paint, 0, 0, bitmapColor, brushStrokeColor.mMinIntensity,
									brushStrokeColor.mMaxIntensity, brushStrokeColorAlternative, false);
						}
						//	darker sub strokes
						if (brushStrokeExtra2 != null && brushStrokeExtra2.mCount > 0) {
							// Width is the start radius divided by the divider, but never less
							// than 1.
							int w = mStrokeR[0] / brushStrokeExtra2.mRadiusDivider;
							if (w < 1)
								paint.setStrokeWidth(1f);
							else
								paint.setStrokeWidth(w);
							int offsetX = 0, offsetY = 0;
							for (int i = 0; i < brushStrokeExtra2.mCount; i++) {
								// Sub strokes are offset across the stroke: sideways in x for a
								// mostly vertical stroke and in y otherwise, by -r..r-1; nextInt
								// needs a positive bound, so the start radius must be at least 1
								// here.
								if (Math.abs(mStrokeX[0] - mStrokeX[strokeCnt - 1]) < Math.abs(mStrokeY[0] - mStrokeY[strokeCnt - 1])) {
									offsetX = mRnd.nextInt(mStrokeR[0] * 2) - mStrokeR[0];
								} else {
									offsetY = mRnd.nextInt(mStrokeR[0] * 2) - mStrokeR[0];
								}
								brushStrokeExtra2Alpha = Math.max(Math.min(brushStrokeExtra2.mTransparency, 255), 0);
								// Darkens by a value of I..2I-1 for mIntensity I, which must be
								// positive for nextInt.
								paint.setColor(colorSpace.addValueRGB(strokeColorSetting, (mRnd.nextInt(brushStrokeExtra2.mIntensity) +
										brushStrokeExtra2.mIntensity) * -1));
								paint.setAlpha(brushStrokeExtra2Alpha);
								// Without full length the end points are left out; linear strokes
								// keep only two points, so they always use the full length.
								if (!brushStrokeExtra2.mFullLength && !brushStrokeSteps.mLinear)
									drawStroke(1, strokeCnt - 2, paint, offsetX, offsetY, bitmapColor, brushStrokeColor.mMinIntensity,
											brushStrokeColor.mMaxIntensity, null, brushStrokeExtra2.mExtraLength);
								else
									drawStroke(0, strokeCnt - 1, paint, offsetX, offsetY, bitmapColor, brushStrokeColor.mMinIntensity,
											brushStrokeColor.mMaxIntensity, null, brushStrokeExtra2.mExtraLength);
							}
						}
						//	lighter sub strokes
						if (brushStrokeExtra1 != null && brushStrokeExtra1.mCount > 0) {
							int w = mStrokeR[0] / brushStrokeExtra1.mRadiusDivider;
							if (w < 1)
								paint.setStrokeWidth(1f);
							else
								paint.setStrokeWidth(w);
							int offsetX = 0, offsetY = 0;
							for (int i = 0; i < brushStrokeExtra1.mCount; i++) {
								if (Math.abs(mStrokeX[0] - mStrokeX[strokeCnt - 1]) < Math.abs(mStrokeY[0] - mStrokeY[strokeCnt - 1])) {
									offsetX = mRnd.nextInt(mStrokeR[0] * 2) - mStrokeR[0];
								} else {
									offsetY = mRnd.nextInt(mStrokeR[0] * 2) - mStrokeR[0];
								}
								brushStrokeExtra1Alpha = Math.max(Math.min(brushStrokeExtra1.mTransparency, 255), 0);
								// Brightens by the same I..2I-1 range that the darker sub strokes
								// subtract.
								paint.setColor(colorSpace.addValueRGB(strokeColorSetting, mRnd.nextInt(brushStrokeExtra1.mIntensity) +
										brushStrokeExtra1.mIntensity));
								paint.setAlpha(brushStrokeExtra1Alpha);
								if (!brushStrokeExtra1.mFullLength && !brushStrokeSteps.mLinear)
									drawStroke(1, strokeCnt - 2, paint, offsetX, offsetY, bitmapColor, brushStrokeColor.mMinIntensity,
											brushStrokeColor.mMaxIntensity, null, brushStrokeExtra1.mExtraLength);
								else
									drawStroke(0, strokeCnt - 1, paint, offsetX, offsetY, bitmapColor, brushStrokeColor.mMinIntensity,
											brushStrokeColor.mMaxIntensity, null, brushStrokeExtra1.mExtraLength);
							}
						}
					} else {
						// A single-point stroke in restore mode becomes a filled dot with the
						// start radius.
						if (restore) {
							paint.setStyle(Paint.Style.FILL);
							mOutputCanvas.drawCircle(mStrokeX[0], mStrokeY[0], mStrokeR[0], paint);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws points fromIndex..toIndex, shifted by the offsets, either as one path in the paint's
	 * colour or one segment at a time with the colour changing after each segment; extraLength
	 * extends both ends by the length of their end segment.
	 */
	private void drawStroke(int fromIndex, int toIndex, Paint paint, int xOffset, int yOffset,
			int bitmapColor, int minIntensity, int maxIntensity, BrushStrokeColor brushStrokeColorAlternative,
			boolean extraLength) {

		int strokeCnt = toIndex - fromIndex + 1;
		// Fewer than two points make no line; sub strokes on two points ask for 1..0 and return
		// here.
		if (strokeCnt <= 1)
			return;

		// A non-negative bitmapColor is the stroke's HSV value; strokes whose value lies outside
		// min..max are skipped.
		if ((bitmapColor >= 0) && ((bitmapColor < minIntensity) || (bitmapColor > maxIntensity)))
			return;

		boolean solidColor = true;

		if (brushStrokeColorAlternative != null) {
			if (brushStrokeColorAlternative.mIntensityDelta != 0 || brushStrokeColorAlternative.mSaturationDelta != 0f ||
					brushStrokeColorAlternative.mHueDelta != 0)
				solidColor = false;
		}

		if (brushStrokeColorAlternative == null || solidColor) {
			// The extension mirrors the first segment backwards: points (10,10) and (20,10) make
			// the path start at (0,10).
			if (extraLength && (strokeCnt > 1)) {
				mBrushStroke.reset();
				mBrushStroke.moveTo(
						(float) mStrokeX[fromIndex] + ((float) mStrokeX[fromIndex] -
								(float) mStrokeX[fromIndex + 1]) + xOffset,
						(float) mStrokeY[fromIndex] + ((float) mStrokeY[fromIndex] -
								(float) mStrokeY[fromIndex + 1]) + yOffset);
				mBrushStroke.lineTo((float) mStrokeX[fromIndex] + xOffset,
						(float) mStrokeY[fromIndex] + yOffset);
			} else {
				mBrushStroke.reset();
				mBrushStroke.moveTo((float) mStrokeX[fromIndex] + xOffset,
						(float) mStrokeY[fromIndex] + yOffset);
			}
			for (int i = fromIndex + 1; i <= toIndex; i++) {
				mBrushStroke.lineTo((float) mStrokeX[i] + xOffset, (float) mStrokeY[i] + yOffset);
			}
			if (extraLength && (strokeCnt > 1)) {
				// The end is extended likewise by repeating the last segment's vector past the
				// final point.
				mBrushStroke.lineTo((float) mStrokeX[toIndex] + ((float) mStrokeX[toIndex] -
						(float) mStrokeX[toIndex - 1]) + xOffset,
						(float) mStrokeY[toIndex] + ((float) mStrokeY[toIndex] -
								(float) mStrokeY[toIndex - 1]) + yOffset);
			}
			mOutputCanvas.drawPath(mBrushStroke, paint);
		} else {
			//	draw segment by segment, shifting the color after each one
			int brushColor = paint.getColor();
			ColorSpaceHSV colorSpace = new ColorSpaceHSV();
			// Each segment gets its own path so that it can be drawn in its own colour; extension
			// and first segment share the first path when extraLength is set.
			for (int i = fromIndex; i < toIndex; i++) {
				if (extraLength && (strokeCnt > 1) && (i == fromIndex)) {
					mBrushStroke.reset();
					mBrushStroke.moveTo(
							(float) mStrokeX[i] + ((float) mStrokeX[i] -
									(float) mStrokeX[i + 1]) + xOffset,
							(float) mStrokeY[i] + ((float) mStrokeY[i] -
									(float) mStrokeY[i + 1]) + yOffset);
					mBrushStroke.lineTo((float) mStrokeX[i + 1] + xOffset,
							(float) mStrokeY[i + 1] + yOffset);
				} else if (extraLength && (strokeCnt > 1) && (i == (toIndex - 1))) {
					mBrushStroke.reset();
					mBrushStroke.moveTo((float) mStrokeX[i] + xOffset,
							(float) mStrokeY[i] + yOffset);
					mBrushStroke.lineTo((float) mStrokeX[i] + ((float) mStrokeX[i] -
							(float) mStrokeX[i - 1]) + xOffset,
							(float) mStrokeY[i] + ((float) mStrokeY[i] -
									(float) mStrokeY[i - 1]) + yOffset);
				} else {
					mBrushStroke.reset();
					mBrushStroke.moveTo((float) mStrokeX[i] + xOffset, (float) mStrokeY[i] + yOffset);
					mBrushStroke.lineTo((float) mStrokeX[i + 1] + xOffset, (float) mStrokeY[i + 1] + yOffset);
				}
				paint.setColor(brushColor);
				mOutputCanvas.drawPath(mBrushStroke, paint);
				// After each segment the colour is moved by the configured hue, saturation and
				// value deltas in HSV and converted back for the next segment.
				colorSpace.setRGB(brushColor);
				if (brushStrokeColorAlternative.mHueDelta != 0)
					colorSpace.addHueRGB(brushStrokeColorAlternative.mHueDelta);
				if (brushStrokeColorAlternative.mSaturationDelta != 0f)
					colorSpace.addSaturationRGB(brushStrokeColorAlternative.mSaturationDelta);
				if (brushStrokeColorAlternative.mIntensityDelta != 0)
					colorSpace.addValueRGB(brushStrokeColorAlternative.mIntensityDelta);
				brushColor = colorSpace.getRGBfromHSV();
			}
		}
	}


	/**
	 * Replaces the stroke with one axis-aligned segment through the mean position: points (0,0),
	 * (10,4) and (20,2) have mean y 2 and span more in x, so they become (0,2) to (20,2);
	 * linearize expects strokeCnt of at least 1.
	 */
	private void linearize(int strokeCnt) {
		int xAverage = 0, yAverage = 0;
		for (int i = 0; i < strokeCnt; i++) {
			xAverage += mStrokeX[i];
			yAverage += mStrokeY[i];
		}
		xAverage = xAverage / strokeCnt;
		yAverage = yAverage / strokeCnt;
		if (Math.abs(mStrokeX[0] - mStrokeX[strokeCnt -1]) > Math.abs(mStrokeY[0] - mStrokeY[strokeCnt -1])) {
			mStrokeY[0] = yAverage;
			mStrokeX[1] = mStrokeX[strokeCnt - 1];
			mStrokeY[1] = yAverage;
		} else {
			mStrokeX[0] = xAverage;
			mStrokeX[1] = xAverage;
			mStrokeY[1] = mStrokeY[strokeCnt - 1];
		}
	}

	/**
	 * Ranks the palette by distance after both colours are scaled to full brightness, so matching
	 * follows hue rather than brightness. It then picks the first, second or third match by the
	 * ratios and, if that entry has variants, the variant closest to the unscaled colour. If no
	 * entry is within reach, the colour comes back unchanged.
	 */
	private int replaceColor(int color) {
		final int rplcColorRatioRnd = 100;
		int rplcColor = color;
		if (mReplaceColors.size() > 0) {
			int r = (color & 0x00ff0000) >> 16;
			int g = (color & 0x0000ff00) >> 8;
			int b = (color & 0x000000ff);
			int closestIndx = -1;
			int secondClosestIndx = -1;
			int thirdClosestIndx = -1;
			int closestDiff = Integer.MAX_VALUE;
			int secondClosestDiff = Integer.MAX_VALUE;
			int thirdClosestDiff = Integer.MAX_VALUE;
			int diff;
			float coefficient = getNormalizeCoefficient(r, g, b);
			int rNormalized = Math.min((int) ((float) r * coefficient), 255);
			int gNormalized = Math.min((int) ((float) g * coefficient), 255);
			int bNormalized = Math.min((int) ((float) b * coefficient), 255);
			// Entries at Integer.MAX_VALUE never pass the strict comparisons, so they are never
			// ranked; if all entries are out of reach, closestIndx stays -1.
			for (int i = 0; i < mReplaceColors.size(); i++) {
				int rNorm = mReplaceColors.get(i).mNormR;
				int gNorm = mReplaceColors.get(i).mNormG;
				int bNorm = mReplaceColors.get(i).mNormB;

				diff = getColorDistance(rNormalized, gNormalized, bNormalized, rNorm, gNorm, bNorm);
				if (diff < closestDiff) {
					thirdClosestIndx = secondClosestIndx;
					thirdClosestDiff = secondClosestDiff;
					if (closestIndx >= 0) {
						secondClosestIndx = closestIndx;
						secondClosestDiff = closestDiff;
					}
					closestIndx = i;
					closestDiff = diff;
				} else if (diff < secondClosestDiff) {
					thirdClosestIndx = secondClosestIndx;
					thirdClosestDiff = secondClosestDiff;
					if (closestIndx >= 0) {
						secondClosestIndx = i;
						secondClosestDiff = diff;
					}
				} else if (diff < thirdClosestDiff) {
					thirdClosestIndx = i;
					thirdClosestDiff = diff;
				}
			}
			int ratio = -1;
			int ratioProbe;
			int selectIndx = -1;
			// A first ratio of 100 or more always picks the closest; below that, a probe of 1..100
			// is checked against the third ratio and then against the second and third combined,
			// and a missing rank falls back to the closest.
			if (mReplaceColorRatio1 < rplcColorRatioRnd) {
				ratioProbe = mRnd.nextInt(rplcColorRatioRnd) + 1;
				ratio = mReplaceColorRatio3;
				if (ratioProbe <= ratio) {
					if (thirdClosestIndx >= 0) {
						selectIndx = thirdClosestIndx;
					} else {
						selectIndx = closestIndx;
					}
				} else {
					ratio += mReplaceColorRatio2;
					if (ratioProbe <= ratio) {
						if (secondClosestIndx >= 0) {
							selectIndx = secondClosestIndx;
						} else {
							selectIndx = closestIndx;
						}
					} else {
						selectIndx = closestIndx;
					}
				}
			} else {
				selectIndx = closestIndx;
			}
			if (selectIndx >= 0) {
				rplcColor = mReplaceColors.get(selectIndx).mColor;
			}
			if ((selectIndx >= 0) && (mReplaceColors.get(selectIndx).mVariantsCnt > 1)) {
				// The entry's own colour is the baseline, so a variant replaces it only when it is
				// strictly closer to the unscaled pixel.
				int closestDiffVariant = getColorDistance(r, g, b, mReplaceColors.get(selectIndx).mR,
						mReplaceColors.get(selectIndx).mG, mReplaceColors.get(selectIndx).mB);
				for (int i = 0; i < mReplaceColors.get(selectIndx).mVariantsCnt; i++) {
					diff = getColorDistance(r, g, b, mReplaceColors.get(selectIndx).mListR[i],
							mReplaceColors.get(selectIndx).mListG[i],
							mReplaceColors.get(selectIndx).mListB[i]);
					if (diff < closestDiffVariant) {
						closestDiffVariant = diff;
						rplcColor = mReplaceColors.get(selectIndx).mListColor[i];
						// A distance below 45 counts as close enough, and the search stops at that
						// variant.
						if (closestDiffVariant < 45) {
							break;
						}
					}
				}
			}
		}
		return rplcColor;
	}

	/**
	 * Largest difference allowed in the first colour's strongest channel; with both colours scaled
	 * to 255, an entry is rejected when that channel is below 230.
	 */
	private final static int BIG_DIFF = 25;

	//	the dominant channel must be close enough; the other channels weigh double
	private int getColorDistance(int r, int g, int b, int r2, int g2, int b2) {
		// For (255,100,50) against (240,120,50), red is the strongest channel and differs by 15,
		// so the distance is 15 squared times 1 plus 20 squared times 2, which is 225 + 800 =
		// 1025; if channels tie for strongest, red and then green take the lighter weight.
		int r_d = Math.abs(r - r2);
		int g_d = Math.abs(g - g2);
		int b_d = Math.abs(b - b2);
		int rKoef = 2, gKoef = 1, bKoef = 2;
		int max = Math.max(r, g);
		max = Math.max(max, b);
		if (r == max) {
			rKoef = 1;
			gKoef = bKoef = 2;
			if (r_d > BIG_DIFF)
				return Integer.MAX_VALUE;
		} else if (g == max) {
			gKoef = 1;
			rKoef = bKoef = 2;
			if (g_d > BIG_DIFF)
				return Integer.MAX_VALUE;
		} else {
			bKoef = 1;
			rKoef = gKoef = 2;
			if (b_d > BIG_DIFF)
				return Integer.MAX_VALUE;
		}
		int closestDiff = r_d * r_d * rKoef + g_d * g_d * gKoef + b_d * b_d * bKoef;
		return closestDiff;
	}

	/**
	 * Returns the factor that lifts the strongest channel to 255: (51,20,10) gives 255/51 = 5.
	 */
	private float getNormalizeCoefficient(int r, int g, int b) {
		int max = Math.max(r, g);
		max = Math.max(max, b);
		float minf;
		if (max == r)
			minf = (float) r;
		else if (max == g)
			minf = (float) g;
		else
			minf = (float) b;
		return 255f / minf;
	}

}

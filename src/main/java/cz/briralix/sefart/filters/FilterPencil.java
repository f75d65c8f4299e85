/*
 * Turns a picture into a pencil-style sketch drawn onto a mutable bitmap. The constructor
 * allocates the work arrays and three BrushStrokes workers, one per horizontal band, and clears
 * mInitialized on any failure, which makes every later call return at once. process blurs the
 * input for photos, paints a light gray or tinted background into the bitmap, then runs two to
 * four stroke passes from coarse to fine radii. It ends by blurring the result and, when a Context
 * is present, laying a paper texture over it. brushStrokesProcessThread splits each pass across
 * three threads and blocks until all of them finish, so the passes stack on the bitmap in order.
 */
package cz.briralix.sefart.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cz.briralix.sefart.datatypes.EnumIntensity5;
import cz.briralix.sefart.datatypes.EnumStrokeLength;
import cz.briralix.sefart.datatypes.EnumStrokeModification;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

public class FilterPencil implements FilterProcessInterface
{
		
	/**
	 * Caller's source pixels, mWidth * mHeight entries in row order; blurred or gray-converted
	 * into mTemporaryPixels, or sampled directly in animated color mode.
	 */
	private int[] mWorkingInputPixels;
	private Bitmap mWorkingOutputBitmap;
	private int[] mWorkingOutputPixels;
	/**
	 * Scratch buffer reused in turn as the blurred input, its gray version, and the bitmap read
	 * back before the final blur.
	 */
	private int[] mTemporaryPixels;
	private int mHeight;
	private int mWidth;
	private int mPixelsCount;
	private float mMinBrushRadius;
	private int mDiagonal;

	/**
	 * Starts true and is cleared by an immutable bitmap or a failed allocation; process and
	 * brushStrokesProcessThread do nothing once it is false.
	 */
	private boolean mInitialized = true;
	private boolean mAnimateFrames;
	
	private Context mContex;
	private EnumStrokeModification mModification;

	private PixelOperation mPixelOperationIn;

	private BrushStrokes mBrushStrokesTop, mBrushStrokesMiddle, mBrushStrokesBottom;

	private Canvas mOutputCanvas;
	
	ColorSpaceHSV mHSV;
	EdgeDetection_Sobel mEdge;
	
	/**
	 * Set by the three band workers and polled by the caller; volatile makes each worker's write
	 * visible to the waiting thread.
	 */
	public volatile boolean mThreadDone_1 = false;
	public volatile boolean mThreadDone_2 = false;
	public volatile boolean mThreadDone_3 = false;
	
	private float mBrushRadSmallest, mBrushRadSmall, mBrushRadMedium, mBrushRadLarge;
	private int mBrushLengthBack;
	private int mBrushLengthFront;
	private int mBrushLength;

	public FilterPencil(int[] workingPixels, Bitmap workingBitmap, int width, int height, EnumStrokeModification strokeModification, Context context, boolean animateFrames)
    {
		
		mWidth = width;
		mHeight = height;
		
		mWorkingInputPixels = workingPixels;
		mWorkingOutputBitmap = workingBitmap;

		mPixelsCount = mWidth * mHeight;
		mModification = strokeModification;
		
		mContex = context;
		mAnimateFrames = animateFrames;

		// Used to scale brush radii to the picture size, e.g. 1000x750 gives 1250.
		mDiagonal = (int) Math.sqrt(mWidth*mWidth + mHeight*mHeight);
		
		// A Canvas can only wrap a mutable bitmap, so an immutable one leaves the filter
		// uninitialized.
		if(mWorkingOutputBitmap.isMutable()) {
			try {
				mOutputCanvas = new Canvas(mWorkingOutputBitmap);	
			}
			catch(OutOfMemoryError e) {
				mInitialized = false;
				mOutputCanvas = null;
			}
		}
		else
			mInitialized = false;

		try {
			mTemporaryPixels = new int[mPixelsCount];
		}
		catch(OutOfMemoryError e) {
			mInitialized = false;
			mTemporaryPixels = null;	
		}
		try {
			mWorkingOutputPixels = new int[mPixelsCount];
		}
		catch(OutOfMemoryError e) {
			mInitialized = false;
			mWorkingOutputPixels = null;	
		}
		
		if(mInitialized)
		{			
			// Strokes sample through mPixelOperationIn. Except for animated color, they read
			// mTemporaryPixels, so whatever is written there before the passes is what they see.
			if(mAnimateFrames)
			{
				if(mModification == EnumStrokeModification.PEN_COLOR_ROUND || mModification == EnumStrokeModification.PEN_COLOR_STRAIGHT) {
					// Animated color frames sample the unblurred input directly, so nothing has to
					// be copied into mTemporaryPixels first.
					mPixelOperationIn = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);
				} else {
					mPixelOperationIn = new PixelOperation(mTemporaryPixels, mWidth, mHeight);
				}
			}
			else { // photo
				
				mPixelOperationIn = new PixelOperation(mTemporaryPixels, mWidth, mHeight);
			}

			// One worker per band, so the three threads each use their own instance while sharing
			// the sampler and the bitmap.
			mBrushStrokesTop = new BrushStrokes(mPixelOperationIn, workingBitmap, mWidth, mHeight);
			mBrushStrokesMiddle = new BrushStrokes(mPixelOperationIn, workingBitmap, mWidth, mHeight);
			mBrushStrokesBottom = new BrushStrokes(mPixelOperationIn, workingBitmap, mWidth, mHeight);

		}
		
	}
	
	@Override
	public void process()
    {		
		Random rand = new Random();
		
		EnumStrokeLength length = EnumStrokeLength.LONG;
		int strokeDetail = 4;
		// nextInt(44) yields 0..43, so the density falls in 12..55.
		int strokeDensity = 12 + rand.nextInt(44);
		process(2, length, strokeDetail, mModification, strokeDensity, 0);		
		
	}
	
	public void process(int illuminateLevel, EnumStrokeLength strokeLength, int strokeDetail, EnumStrokeModification strokeModification, int strokeDensity, int illuminationColor)
    {
		if(!mInitialized)
			return;

		BrushStrokeSteps brushStrokesBack = new BrushStrokeSteps();
		BrushStrokeSteps brushStrokesFront = new BrushStrokeSteps();
		BrushStrokeColor brushColorBack = new BrushStrokeColor();
		BrushStrokeColor brushColorFront = new BrushStrokeColor();
		BrushStrokeDirection brushDirection = new BrushStrokeDirection();
		
		int blackAdd, colorAdd;
		int pixel;
		int r,g,b;
		int addR=0,addG=0,addB=0;
		
		if(!mAnimateFrames)
		{ // blur pixels #1
			// Photos are blurred into mTemporaryPixels, which both the background and the stroke
			// sampler then read.
			new FilterBlur(mWorkingInputPixels, mTemporaryPixels, mWidth, mHeight).processThread(1, 2);
		}
		
		// The color is read as 0xRRGGBB; zero or negative values take the untinted branch.
		if(illuminationColor > 0) // if illumination color is defined
		{
	      	addR = (illuminationColor&0xff0000) >> 16;
	      	addG = (illuminationColor&0xff00) >>8;
	      	addB = (illuminationColor&0xff);
	      	
		} // if illumination color is defined
		
		// set background pixels - tinted color or gray color
		if(strokeModification == EnumStrokeModification.PEN_COLOR_STRAIGHT || strokeModification == EnumStrokeModification.PEN_COLOR_ROUND)
				for(int i=0;i<mPixelsCount;i++)
				{
					if(mAnimateFrames) pixel = mWorkingInputPixels[i];
					else pixel = mTemporaryPixels[i];

					if(illuminationColor > 0) // if illumination color is defined
					{
				    	// Keeps 15% of the source and adds the tint, e.g. red 200 with tint red
				    	// 100 gives 30 + 100 = 130.
				    	r = (int)(((pixel&0xff0000)>>16) * 0.15f) + addR;
				    	g = (int)(((pixel&0xff00)>>8) * 0.15f) + addG;
				    	b = (int)((pixel&0xff) * 0.15f) + addB;

					} // if illumination color is defined
					else {
						if(mAnimateFrames) {
					    	// Animated frames keep 38% plus 80, so a channel ranges from 80 to
					    	// 176.
					    	r = (int)(((pixel&0xff0000)>>16) * 0.38f) + 80;
					    	g = (int)(((pixel&0xff00)>>8) * 0.38f) + 80;
					    	b = (int)((pixel&0xff) * 0.38f) + 80;
						}
						else {
					    	// Photos keep 35% plus 90, e.g. 200 becomes 70 + 90 = 160, and 255 at
					    	// most becomes 179.
					    	r = (int)(((pixel&0xff0000)>>16) * 0.35f) + 90;
					    	g = (int)(((pixel&0xff00)>>8) * 0.35f) + 90;
					    	b = (int)((pixel&0xff) * 0.35f) + 90;
						}
					}

					// A bright tint can lift a channel past 255.
					mWorkingOutputPixels[i] = Color.rgb(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
				}	
			else 
			{
				// For photos this converts mTemporaryPixels in place, so the stroke sampler
				// reading that buffer sees gray values.
				ColorFilter.convertToGrayColor(mAnimateFrames ? mWorkingInputPixels : mTemporaryPixels, mTemporaryPixels, mPixelsCount, 0.3f, 0.5f, 0.2f);

				for(int i=0;i<mPixelsCount;i++)
				{
					 // Only the red channel is read, since the pixel is already gray; 30% of it
					 // plus 170 puts every value in 170..246.
					 b = (int)(((mTemporaryPixels[i]&0xff0000)>>16) * 0.3f)+170;
					 // Gray 0 gives 170, then 182 for NONE or 176 otherwise; gray 255 gives 246,
					 // then 277 or 263, which the clamp below cuts to 255.
					 b = strokeModification == EnumStrokeModification.NONE ? (int)(b*1.25f)-30 : (int)(b*1.15f)-19;
					 
					 b = Math.max(Math.min(b, 255), 0);
					 
					 mWorkingOutputPixels[i] = Color.rgb(b,b,b);
					 
				}
			}

		// set background pixels
		mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		
		switch(illuminateLevel)
		{
		default:
		case 2:
			// Higher levels give a larger base radius, e.g. a 1250 px diagonal gives 6.25 here,
			// about 5.2 for level 1 and about 9.6 for level 3.
			mMinBrushRadius = mDiagonal/200.0f;
			break;
		case 1:
			mMinBrushRadius = mDiagonal/240.0f;
			break;
		case 3:
			mMinBrushRadius = mDiagonal/130.0f;
			break;
		}
		// At least 1.5, so on small pictures every pass's stroke steps stay 1 px or more.
		if (mMinBrushRadius < 1.5f) mMinBrushRadius = 1.5f;
		
		float brushRadiusMul=1;
		
		// Other values leave the three length fields as the previous call set them, zero on the
		// first call, and keep the multiplier at 1.
		switch(strokeLength)
		{
		default:
			break;
		case SHORT:
			mBrushLength = mBrushLengthBack = 3;
			mBrushLengthFront = 5;
			brushRadiusMul = 0.9f;

			break;
		case LONG:
			mBrushLength = 4;
			mBrushLengthBack = 3;
			mBrushLengthFront = 8;
			brushRadiusMul = 1.1f;
			break;
		}

		// Detail 2 sets only the small and smallest radii, the only two its passes use, with the
		// small one enlarged to 1.8 times the base.
		switch(strokeDetail)
		{
		default:
			mBrushRadLarge = mMinBrushRadius * 1.9f;
			mBrushRadMedium = mMinBrushRadius * 1.4f;
			mBrushRadSmall = mMinBrushRadius * 1.0f;
			mBrushRadSmallest = mMinBrushRadius * 0.7f;
			break;
		case 2:
			mBrushRadSmall = mMinBrushRadius * 1.8f;
			mBrushRadSmallest = mMinBrushRadius * 0.8f;
			break;
		}
		
		float stepMul = 1;
		
		// Round strokes divide the second substroke argument by 1.5, e.g. 26 becomes 17.
		float strokeSizeMul = strokeModification == EnumStrokeModification.PEN_BW_ROUND || strokeModification == EnumStrokeModification.PEN_COLOR_ROUND ? 1.5f : 1.0f;
		
		BrushSubStroke brushSubstrokeBack = null, brushSubstrokeBackDark = null, brushSubstrokeBack2 = null, brushSubstrokeBack2Dark = null, brushSubstrokeFront = null,  brushSubstrokeFrontDark = null;

		// Detail 2 creates only the two dark back substrokes; together with the top pair these are
		// all its passes use, so the others stay null.
		switch(strokeDetail)
		{
		default:
		case 1:
		case 3:
		case 4:
			brushSubstrokeBack = new BrushSubStroke(1, (int) (26 / strokeSizeMul), 10, 1, 28);
			brushSubstrokeBack2 = new BrushSubStroke(1, (int) (20 / strokeSizeMul), 10, 1, 28);
			brushSubstrokeFront = new BrushSubStroke(1, (int) (36 / strokeSizeMul), 8, 1, 32);
			brushSubstrokeFrontDark = new BrushSubStroke(1, (int) (24 / strokeSizeMul), 8, 1, 32);
			
			if(mAnimateFrames) {
				brushSubstrokeBackDark = new BrushSubStroke(3, (int) (56 / strokeSizeMul), 7, 2, 52);
				brushSubstrokeBack2Dark = new BrushSubStroke(3, (int) (28 / strokeSizeMul), 7, 2, 52);
			} else {
				brushSubstrokeBackDark = new BrushSubStroke(2, (int) (52 / strokeSizeMul), 6, 2, 40);
				brushSubstrokeBack2Dark = new BrushSubStroke(2, (int) (28 / strokeSizeMul), 6, 2, 40);
			}

			break;
		case 2:
			brushSubstrokeBackDark = new BrushSubStroke(3, (int) (56 / strokeSizeMul), 7, 2, 48);
			brushSubstrokeBack2Dark = new BrushSubStroke(3, (int) (28 / strokeSizeMul), 7, 2, 48);

			break;
		}
		
		BrushSubStroke brushSubstrokeTopDark, brushSubstrokeTopLight;
		
		if(mAnimateFrames)			
		{
			brushSubstrokeTopDark = new BrushSubStroke(2, (int) (64 / strokeSizeMul), 6, 2, 40);
			brushSubstrokeTopLight = new BrushSubStroke(2, (int) (32 / strokeSizeMul), 6, 2, 40);
		}
		else
		{
			brushSubstrokeTopDark = new BrushSubStroke(2, (int) (64 / strokeSizeMul), 6, 2, 42);
			brushSubstrokeTopLight = new BrushSubStroke(2, (int) (32 / strokeSizeMul), 6, 2, 42);
		}

		// These offsets feed the pass transparencies below, e.g. blackAdd + 40 is 25 by default
		// and 10 for color pens.
		switch(strokeModification)
		{
		default:
			blackAdd = -15;
			colorAdd = -5;

			break;
		case PEN_COLOR_ROUND:
		case PEN_COLOR_STRAIGHT:
			brushColorFront.mColorSaturationMultiplier = 1.1f;
			strokeLength = EnumStrokeLength.SHORT;
			blackAdd = -30;
			colorAdd = -35;

			break;
		}
		
		int strokeToleranceDev = 1;
		int strokeInsideRegionMul = 1;
		
		// Round pens shorten steps by 5%, halve the color tolerances, and widen each detection
		// window a hundredfold, e.g. from 30±8 to 30±800 for density 30.
		if(strokeModification == EnumStrokeModification.PEN_BW_ROUND || strokeModification == EnumStrokeModification.PEN_COLOR_ROUND)
		{
			stepMul = 0.95f;
			strokeToleranceDev = 2;
			strokeInsideRegionMul = 100;
		}


		// Passes run from the largest radius to the smallest, each painting over the previous one;
		// the large pass runs only for photos.
		switch(strokeDetail)
		{
		default:
		case 1:
			if(!mAnimateFrames)
			{
				// With a base of 6.25 the large radius is 11.875, giving a step of 24 and a
				// next-step of 22.
				brushStrokesBack.mStrokeStep = (int) (mBrushRadLarge * 2.1f * stepMul);
				brushStrokesBack.mStrokeMaxSteps = mBrushLengthBack;
				brushStrokesBack.mNextStrokeStep = (int) (mBrushRadLarge * 1.9f * stepMul);
				brushDirection.mDetectionSteps = 2;
				brushColorBack.mColorTolerance = 300/strokeToleranceDev;
				brushColorBack.mTransparency = blackAdd+40;
				int strokeInsideRegion = 8*strokeInsideRegionMul;
				brushDirection.mDetectionMin = strokeDensity - strokeInsideRegion;
				brushDirection.mDetectionMax = strokeDensity + strokeInsideRegion;
				brushStrokesProcessThread((int) mBrushRadLarge,
						brushStrokesBack, brushDirection, brushColorBack,

						brushSubstrokeBack2, brushSubstrokeBack, null, false);
				
			}
			// The same step, direction and color objects are reused between passes; this works
			// only because each brushStrokesProcessThread call returns after all its threads
			// finish.
			brushStrokesBack.mStrokeStep = (int) (mBrushRadMedium * 2.0f * stepMul);
			brushStrokesBack.mStrokeMaxSteps = mBrushLength-1;
			brushStrokesBack.mNextStrokeStep = (int) (mBrushRadMedium * 1.8f * stepMul);
			brushDirection.mDetectionSteps = 3;
			brushColorBack.mColorTolerance = 450/strokeToleranceDev;
			if(mAnimateFrames) 
				brushColorBack.mTransparency = blackAdd+60;
			else
				brushColorBack.mTransparency = blackAdd+40;
			int strokeInsideRegion = 6*strokeInsideRegionMul;
			brushDirection.mDetectionMin = strokeDensity - strokeInsideRegion;
			brushDirection.mDetectionMax = strokeDensity + strokeInsideRegion;
			
			brushStrokesProcessThread((int) mBrushRadMedium,
					brushStrokesBack, brushDirection, brushColorBack,

					brushSubstrokeFrontDark, brushSubstrokeFront, null, false);
			brushStrokesBack.mStrokeStep = (int) (mBrushRadSmall * 1.9f * stepMul);
			brushStrokesBack.mStrokeMaxSteps = mBrushLength;
			brushStrokesBack.mNextStrokeStep = (int) (mBrushRadSmall * 1.6f * stepMul);
			brushDirection.mDetectionSteps = 4;
			brushColorBack.mColorTolerance = 200/strokeToleranceDev;
			if(mAnimateFrames) 
				brushColorBack.mTransparency = colorAdd+50;
			else
				brushColorBack.mTransparency = colorAdd+40;
			strokeInsideRegion = 4*strokeInsideRegionMul;
			brushDirection.mDetectionMin = strokeDensity - strokeInsideRegion;
			brushDirection.mDetectionMax = strokeDensity + strokeInsideRegion;
			
			brushStrokesProcessThread((int) mBrushRadSmall,
					brushStrokesBack, brushDirection, brushColorBack,

					brushSubstrokeBack2Dark, brushSubstrokeBackDark, null, true);
			// The front pass uses its own step and color objects, so the saturation multiplier set
			// for color pens reaches only this pass.
			brushStrokesFront.mStrokeStep = (int) (mBrushRadSmallest * 1.7f * stepMul);
			brushStrokesFront.mStrokeMaxSteps = mBrushLengthFront;
			// brushRadiusMul lengthens or shortens the spacing of the finest strokes: 0.9 for
			// SHORT, 1.1 for LONG.
			brushStrokesFront.mNextStrokeStep = (int) (mBrushRadSmallest * 1.4f * stepMul * brushRadiusMul);
			brushDirection.mDetectionSteps = 5;
			brushColorFront.mColorTolerance = 220/strokeToleranceDev;
			if(mAnimateFrames) 
				brushColorFront.mTransparency = colorAdd+50;
			else
				brushColorFront.mTransparency = colorAdd+35;
			strokeInsideRegion = 2*strokeInsideRegionMul;
			brushDirection.mDetectionMin = strokeDensity - strokeInsideRegion;
			brushDirection.mDetectionMax = strokeDensity + strokeInsideRegion;
			
			brushStrokesProcessThread((int) mBrushRadSmallest,
					brushStrokesFront, brushDirection, brushColorFront,
					
					brushSubstrokeTopLight, brushSubstrokeTopDark, null, true);
			break;
			
		case 2:
			brushStrokesBack.mStrokeStep = (int) (mBrushRadSmall * 1.8f * stepMul);
			brushStrokesBack.mStrokeMaxSteps = mBrushLengthBack;
			brushStrokesBack.mNextStrokeStep = (int) (mBrushRadSmall * 1.2f * stepMul);
			brushDirection.mDetectionSteps = 3;
			brushColorBack.mColorTolerance = 450/strokeToleranceDev;
			brushColorBack.mTransparency = blackAdd+40;
			strokeInsideRegion = 8*strokeInsideRegionMul;
			brushDirection.mDetectionMin = strokeDensity - strokeInsideRegion;
			brushDirection.mDetectionMax = strokeDensity + strokeInsideRegion;
			
			brushStrokesProcessThread((int) mBrushRadSmall,
					brushStrokesBack, brushDirection, brushColorBack,

					brushSubstrokeBack2Dark, brushSubstrokeBackDark, null, true);
			brushStrokesFront.mStrokeStep = (int) (mBrushRadSmallest * 1.7f * stepMul);
			brushStrokesFront.mStrokeMaxSteps = mBrushLengthFront;
			brushStrokesFront.mNextStrokeStep = (int) (mBrushRadSmallest * 1.4f * stepMul * brushRadiusMul);
			brushDirection.mDetectionSteps = 5;
			brushColorFront.mColorTolerance = 220/strokeToleranceDev;
			brushColorFront.mTransparency = colorAdd+40;
			strokeInsideRegion = 3*strokeInsideRegionMul;
			brushDirection.mDetectionMin = strokeDensity - strokeInsideRegion;
			brushDirection.mDetectionMax = strokeDensity + strokeInsideRegion;
			
			brushStrokesProcessThread((int) mBrushRadSmallest,
					brushStrokesFront, brushDirection, brushColorFront,
					
					brushSubstrokeTopLight, brushSubstrokeTopDark, null, true);

			break;
		}
		
		// Reads back the background with all strokes so the final blur softens the drawn lines.
		mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		FilterBlur blur = new FilterBlur(mTemporaryPixels, mWorkingOutputPixels, mWidth, mHeight);

		// Level 1 calls the blur with 3 instead of 2 as its second argument.
		switch(illuminateLevel)
		{
		default:
			blur.processThread(1,2); // blur pixels #3
			break;
		case 1:
			blur.processThread(1,3); // blur pixels #3
			break;
		}

		// Without a Context no paper texture is applied, and the blurred pixels are written as
		// they are.
		if(mContex == null)
			mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		else {
			// Input and output are the same array, so the texture is applied in place before the
			// final write.
			FilterPaper paper = new FilterPaper(mWorkingOutputPixels, mWorkingOutputPixels, mContex, mWidth, mHeight);
			paper.process(EnumIntensity5.LEVEL_2);
			mWorkingOutputBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		}

    }
	
	public void brushStrokesProcessThread(final int strokeRadius, final BrushStrokeSteps strokeStep, final BrushStrokeDirection direction,
			final BrushStrokeColor color, final BrushSubStroke brushSubLight, final BrushSubStroke brushSubDark,
			final BrushStrokeRegion exR, final boolean firstProcess)
	{
		if(!mInitialized)
			return;
		// Flags are cleared before any thread starts, so the wait below cannot see a finish left
		// over from a previous pass.
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;
		
		Runnable myRunnableTop = new Runnable() {
			public void run() {
				// Band borders are rounded down to a multiple of mNextStrokeStep, e.g. height 750
				// and next-step 22 give 242 and 484.
				mBrushStrokesTop.brushStrokesProcessThr(0, mHeight/3/strokeStep.mNextStrokeStep * strokeStep.mNextStrokeStep, new BrushStrokeRadius(strokeRadius), strokeStep, direction, color, brushSubLight, brushSubDark, exR, null, firstProcess);
				mThreadDone_1 = true;
			}
		};
		Thread thread = new Thread(myRunnableTop);
		thread.start();
	      
		Runnable myRunnableMiddle = new Runnable() {
			public void run() {
				mBrushStrokesMiddle.brushStrokesProcessThr(mHeight/3/strokeStep.mNextStrokeStep * strokeStep.mNextStrokeStep, mHeight/3*2/strokeStep.mNextStrokeStep * strokeStep.mNextStrokeStep, new BrushStrokeRadius(strokeRadius), strokeStep, direction, color, brushSubLight, brushSubDark, exR, null, firstProcess);
				mThreadDone_2 = true;
			}
		};
		thread = new Thread(myRunnableMiddle);
		thread.start();

		Runnable myRunnableBottom = new Runnable() {
			public void run() {
				// The bottom band runs to mHeight, so the rows dropped by that rounding still get
				// strokes.
				mBrushStrokesBottom.brushStrokesProcessThr(mHeight/3*2/strokeStep.mNextStrokeStep * strokeStep.mNextStrokeStep, mHeight, new BrushStrokeRadius(strokeRadius), strokeStep, direction, color, brushSubLight, brushSubDark, exR, null, firstProcess);
				mThreadDone_3 = true;
			}
		};
		thread = new Thread(myRunnableBottom);
		thread.start();
		
		// wait until all three parts are done
		while(mThreadDone_1 == false || mThreadDone_2 == false || mThreadDone_3 == false) {}
	}
	
}

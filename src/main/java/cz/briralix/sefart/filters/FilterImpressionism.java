package cz.briralix.sefart.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import cz.briralix.sefart.datatypes.EnumIntensity2;
import cz.briralix.sefart.datatypes.EnumIntensity3;
import cz.briralix.sefart.datatypes.EnumStrokeLength;
import cz.briralix.sefart.datatypes.EnumStrokeModification;
import cz.briralix.sefart.utilities.PixelOperation;

/**
 * Paints three layers of brush strokes onto a mutable bitmap, from the largest radius to the
 * smallest. Colors are sampled from the input pixels, and each layer is split by rows across three
 * threads.
 */
public class FilterImpressionism implements FilterProcessInterface{
	
	/*
	 * Variables
	 */
	
	/* Output canvas */
	private Canvas mOutputCanvas;
	/* Input pixels */
	private int mWorkingInputPixels[];
	/* Pixels count */
	private int mPixelsCount;
	/* Height of the image */
	private int mHeight;
	/* Width of the image */
	private int mWidth;
	/* Used filter */
	private EnumFilters mFilter;
	/* Image diagonal */
	private int mDiagonal;
	/* Minimum brush radius */
	private float mMinBrushRadius;
	/* Brush radius 1 */
	private float mBrushRad1;
	/* Brush radius 2 */
	private float mBrushRad2;
	/* Brush radius 3 */
	private float mBrushRad3;
	/* Brush length */
	private int mBrushLength;
	/* Brush front length */
	private int mBrushLengthFront;
	/* Brush back length */
	private int mBrushLengthBack;
	/* Temporary pixels */
	private int mTemporaryPixels[];
	/* Instance of the pixel operation class over the input pixels */  
	private PixelOperation mPixelOperationIn;
	/* Application context*/
	private Context mContex;
	/* Output bitmap */
	private Bitmap mWorkingOutputBitmap; 
	/* True if we draw in video mode */
	private boolean mVideo;
	/* True if there is enough memory to apply used filter*/
	private boolean mInitialized;
	/* Instances of class used to draw the brush strokes */
	private BrushStrokes mBrushStrokes1;
	private BrushStrokes mBrushStrokes2;
	private BrushStrokes mBrushStrokes3;
	/**
	 * These flags are written by the worker threads and read by the waiting loop. They are
	 * volatile so the loop sees those writes.
	 */
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;

	public FilterImpressionism(int in[], Bitmap out, int width, int height, EnumFilters FilterSelected, Context context,
			boolean video) {
		super();
		mInitialized = true;
		// Set the width & height 
		mWidth = width;
		mHeight = height;
		// Set bitmaps
		mWorkingInputPixels = in;
		mWorkingOutputBitmap = out;
		// Calculate the pixels count
		mPixelsCount = mWidth*mHeight;
		// Filter
		mFilter = FilterSelected;
		// Context
		mContex = context;
		// Video mode
		mVideo = video;
		// Calculate diagonal
		mDiagonal = (int)Math.sqrt(mWidth*mWidth + mHeight*mHeight);
		// Try to create our output canvas
		if(mWorkingOutputBitmap.isMutable())
		{
			/*
			 * Try to allocate resources...
			 */
			try{
				// Output canvas
				mOutputCanvas = new Canvas(mWorkingOutputBitmap);
			}catch(OutOfMemoryError e){
				// Not enough memory...
				mInitialized = false;
				mOutputCanvas = null;
			}
		}else{
			// If we have not mutable bitmap we cannot apply image filters
			mInitialized = false;
		}
		/*
		 * Try to allocate resources...
		 */
		try{
			// Temporary pixels needed to store temporary pixel results
			mTemporaryPixels = new int[mPixelsCount];
		}catch(OutOfMemoryError e){
			// Out of memory...
			mInitialized = false;
			mTemporaryPixels = null;
		}
		
		if(mInitialized)
		{

			/*
			 * Initialize pixel operation class. In video mode it works on the input
			 * pixels, otherwise on the blurred input pixels.
			 */
			if(mVideo){
				mPixelOperationIn = new PixelOperation(mWorkingInputPixels,mWidth,mHeight);			
			}else{
				new FilterBlur(mWorkingInputPixels,mTemporaryPixels,mWidth,mHeight).processThread(EnumIntensity2.HIGH, true);
				mPixelOperationIn = new PixelOperation(mTemporaryPixels,mWidth,mHeight);	
			}
			/*
			 * One brush strokes engine for each of the three drawing threads.
			 */
			mBrushStrokes1 = new BrushStrokes(mPixelOperationIn,mWorkingOutputBitmap, mWidth, mHeight);
			mBrushStrokes2 = new BrushStrokes(mPixelOperationIn,mWorkingOutputBitmap, mWidth, mHeight);
			mBrushStrokes3 = new BrushStrokes(mPixelOperationIn,mWorkingOutputBitmap, mWidth, mHeight);
		}
	} 
	
	/*
	 * Initialize the brush strokes canvas and start drawing
	 * 
	 * @see cz.briralix.sefart.filters.FilterProcessInterface#process()
	 */
	@Override
	public void process() {
		/*
		 * Do we have enough memory to apply the filter
		 */
		if(mInitialized)
		{
			/* First we need to set some variable parameters */
			EnumStrokeLength strokeLength;
			EnumStrokeModification strokeModification;
			int precisionValue;
			// Only SIGNAC gets its own settings. Every other filter value falls back to van Gogh
			// strokes with long length and precision 1.
			switch(mFilter)
			{
				case IMPRESSIONISM_SIGNAC:
					strokeModification = EnumStrokeModification.SIGNAC;
					strokeLength = EnumStrokeLength.SHORT;
					precisionValue = 2;
				break;
				default:
					strokeModification = EnumStrokeModification.VAN_GOGH;
					strokeLength = EnumStrokeLength.LONG;
					precisionValue = 1;
				break;
			}
			// If the videomode is enabled then process will be quicker
			boolean videoMode = mVideo;
			/*
			 * Create the stroke settings used by the drawing threads.
			 */
			BrushStrokeSteps brushStrokeStep1 = new BrushStrokeSteps();
			BrushStrokeSteps brushStrokeStep2 = new BrushStrokeSteps();
			BrushStrokeColor brushStrokeColor1 = new BrushStrokeColor();
			BrushStrokeColor brushStrokeColor2 = new BrushStrokeColor();
			BrushStrokeDirection brushStrokeDirection = new BrushStrokeDirection();
			// Sub-strokes
			BrushSubStroke top1 = null;
			BrushSubStroke top2 = null;
			BrushSubStroke bottom1 = null;
			BrushSubStroke bottom2 = null;
			// Output canvas bitmap fill
			mWorkingOutputBitmap.setPixels(mTemporaryPixels, 0,mWidth, 0,0, mWidth,mHeight);
			/* Reset the replace colors of all brush strokes engines. */
			mBrushStrokes1.resetReplaceColor();
			mBrushStrokes2.resetReplaceColor();
			mBrushStrokes3.resetReplaceColor();
			/*
			 * The minimal brush radius depends on the precision value...
			 */
			switch(precisionValue)
			{
				case 1:
					mMinBrushRadius = mDiagonal / 260f;
				break;
				case 3:
					mMinBrushRadius = mDiagonal / 110f;
				break;
				case 4:
					mMinBrushRadius = mDiagonal / 65f;
				break;
				default:
					mMinBrushRadius = mDiagonal / 210f;
				break;
			}
			// At least 2, so on small pictures every layer's brush radius and stroke steps stay
			// 1 px or more.
			if (mMinBrushRadius < 2.0f) mMinBrushRadius = 2.0f;
			/*
			 * Here we set the back, middle & front brush stroke length 
			 * depending on the brush stroke length.
			 */
			switch(strokeLength)
			{
				case SHORT:
					mBrushLengthBack = 3;
					mBrushLength = 3;
					mBrushLengthFront = 4;
				break;
				case MEDIUM:
					mBrushLengthBack = 3;
					mBrushLength = 4;
					mBrushLengthFront = 5;	
				break;
				case LONG:
					mBrushLengthBack = 3;
					mBrushLength = 5;
					mBrushLengthFront = 7;	
				break;	
			}
			
			/*
			 * Brush size depends on the image size.
			 */
			mBrushRad3 = 1.95f * mMinBrushRadius;
			mBrushRad2 = 1.3f * mMinBrushRadius;
			mBrushRad1 = 0.65f * mMinBrushRadius;
			
			float numberOfStrokesMultiplier = 1.0f;
			float strokesLengthMultiplier=1.9f;
			int detectionStepsDecimate = 1;
			
			float sizeMultiplier = 1f;
			
			/*
			 * Specific brush style settings
			 */
			switch(strokeModification)
			{
				case MONET:
					mBrushLength = 3;
					switch(strokeLength)
					{
						case SHORT:
							mBrushLengthFront = 4;
						break;
						case MEDIUM:
							mBrushLengthFront = 5;	
						break;
						case LONG:
							mBrushLengthFront = 6;	
						break;	
					}
					top1 = new BrushSubStroke(3,7,3,1,160); 
					bottom1 = new BrushSubStroke(3,6,4,1,160); 
					top2 = new BrushSubStroke(3,7,3,1,160); 
					bottom2 = new BrushSubStroke(3,6,4,1,160);
					/*
					 *  mColorShift - Color cube size
					 *  mColorSaturationMultiplier - Color saturation multiplier
					 *  mStrokeColorIntensityRandom - Intensity, color component random range.
					 */
					brushStrokeColor1.mColorShift = 2;
					brushStrokeColor1.mColorSaturationMultiplier = 0.92f;
					brushStrokeColor1.mStrokeColorIntensityRandom = 25;
					brushStrokeColor2.mColorShift = 4;
					brushStrokeColor2.mColorSaturationMultiplier = 1.25f;
					brushStrokeColor2.mStrokeColorIntensityRandom = 25;
					// Random divider of the next stroke step
					brushStrokeStep2.mNextStrokeStepRandomDivider = 0.25f;
					// Radius of the brush depends on image size
					switch(precisionValue)
					{
						case 1:
							mBrushRad1 = mBrushRad1 * 1.65f;
							numberOfStrokesMultiplier = 2.1f;
						break;
						case 3:
							mBrushRad1 = mBrushRad1 * 1.35f;
							numberOfStrokesMultiplier = 2.1f;
						break;
						case 4:
							mBrushRad1 = mBrushRad1 * 1.2f;
							numberOfStrokesMultiplier = 2.1f;
							detectionStepsDecimate = 1;
						break;
						default:
							mBrushRad1 = mBrushRad1 * 1.5f;
							numberOfStrokesMultiplier = 2.1f;
						break;
					}	
					// Some additional size manipulations using some brush size multiplier
					sizeMultiplier = 0.9f;
				break;
				case SIGNAC:
					mBrushLength = 2;
					switch(strokeLength)
					{
						case SHORT:
							mBrushLengthFront = 2;
							brushStrokeColor1.mHueDelta = 10;
							brushStrokeColor2.mHueDelta = 14;
						break;
						case MEDIUM:
							mBrushLengthFront = 3;
							brushStrokeColor1.mHueDelta = 6;
							brushStrokeColor2.mHueDelta = 9;
						break;
						case LONG:
							mBrushLengthFront = 4;
							brushStrokeColor1.mHueDelta = 4;
							brushStrokeColor2.mHueDelta = 6;
						break;	
					}
					top1 = new BrushSubStroke(2,15,2,1,192); 
					bottom2 = new BrushSubStroke(2,10,5,2,192); 
					top2 = new BrushSubStroke(2,12,2,2,192); 
					// We can lightly chang the brush stroke angle. This adds some natural look.
					brushStrokeDirection.mFirstDetectionDelta = 4;
					// The intensity of the random color diff is 25.
					brushStrokeColor1.mStrokeColorIntensityRandom = 25;
					// Sampled color intensity offset.
					brushStrokeColor1.mStrokeColorIntensityDelta = 9;
					// Cube size
					brushStrokeColor1.mColorShift = 8;
					// Saturation multiplier
					brushStrokeColor1.mColorSaturationMultiplier = 1.2f;					
					// Sampled color intensity offset.
					brushStrokeColor1.mStrokeColorIntensityDelta = 12;
					/* 
					 * With using R,G&B box fill we replace a samplet colors with some full saturated one.
					 */
					brushStrokeColor1.mColorFilter = 0xA59EFF; // Filter color
					brushStrokeColor1.mColorFilterMultiplier = 0.05f; // Filter color multiplier
					// Radius of the brush depends on image size
					switch(precisionValue)
					{
						case 1:
							mBrushRad2 = mBrushRad2 * 1.07f;
							mBrushRad1 = mBrushRad1 * 1.15f;
						break;
						case 3:
							mBrushRad2 = mBrushRad2 * 0.96f;
							mBrushRad1 = mBrushRad1 * 0.91f;
						break;
						case 4:
							mBrushRad2 = mBrushRad2 * 0.92f;
							mBrushRad1 = mBrushRad1 * 0.82f;
						break;
						default:
							mBrushRad2 = mBrushRad2 * 1.02f;
							mBrushRad1 = mBrushRad1 * 1.05f;
						break;
					}
					
					// From here on both names refer to one object. The tolerance and transparency
					// set later for the last layer therefore also change brushStrokeColor1, whose
					// layers have already finished by then.
					brushStrokeColor2 = brushStrokeColor1; // Both layers share the same color settings
					sizeMultiplier = 0.8f;
					numberOfStrokesMultiplier = 1.f;
					// This is an integer divisor: with 3, the medium layer gets 5/3 = 1 detection
					// step and the last layer gets 7/3 = 2.
					detectionStepsDecimate = 3;
					
					mBrushStrokes1.addReplaceColor(0xFFB0BC,30); // Add some colors to the RGB box
					mBrushStrokes1.addReplaceColor(0xFFBDE3,30);
					mBrushStrokes1.addReplaceColor(0xFF389F,30);
					mBrushStrokes1.addReplaceColor(0xFFA347,30);
					mBrushStrokes1.addReplaceColor(0xFF8B52,30);
					mBrushStrokes1.addReplaceColor(0xFFD7C9,30);
					mBrushStrokes1.addReplaceColor(0xFFEBF4,30);
					mBrushStrokes1.addReplaceColor(0xFFC300,30);
					mBrushStrokes1.addReplaceColor(0xFFEECC,30);
					mBrushStrokes1.addReplaceColor(0xFFE92C,30);
					mBrushStrokes1.addReplaceColor(0xFF0054,30);
					mBrushStrokes1.addReplaceColor(0xFF7235,30);
					mBrushStrokes1.addReplaceColor(0xFF8454,30);
					mBrushStrokes1.addReplaceColor(0xFFCB49,30);
					mBrushStrokes1.addReplaceColor(0xFFC4A8,30);
					mBrushStrokes1.addReplaceColor(0xF8FF29,30);
					mBrushStrokes1.addReplaceColor(0xF7FFDB,30);
					mBrushStrokes1.addReplaceColor(0xABFFE7,30);
					mBrushStrokes1.addReplaceColor(0x03FF85,30);
					mBrushStrokes1.addReplaceColor(0xB5FF80,30);
					mBrushStrokes1.addReplaceColor(0x5EFFF7,30);
					mBrushStrokes1.addReplaceColor(0xEDF7FF,30);
					mBrushStrokes1.addReplaceColor(0x80F2FF,30);
					mBrushStrokes1.addReplaceColor(0xCCDAFF,30);
					mBrushStrokes1.addReplaceColor(0xA59EFF,30);
					mBrushStrokes1.addReplaceColor(0x7381FF,30);
					mBrushStrokes1.addReplaceColor(0xCCBCFF,30);
					mBrushStrokes1.addReplaceColor(0x8C48FF,30);
					mBrushStrokes1.addReplaceColor(0x00EBFF,30);
					mBrushStrokes1.addReplaceColor(0x5DFFFF,30);
					mBrushStrokes1.addReplaceColor(0x81BCFF,30);
					mBrushStrokes1.addReplaceColor(0x88A6FF,30);
					mBrushStrokes1.addReplaceColor(0x62BAFF,30);
					// Also we need to set some additional filter parameters...
					mBrushStrokes1.setReplaceColorRation(60, 30, 10);
					
					// Next threads needs the same brush settings...
					mBrushStrokes2.copyReplaceColor(mBrushStrokes1);		
					mBrushStrokes3.copyReplaceColor(mBrushStrokes1);
				break;
				case VAN_GOGH:
					top1 = new BrushSubStroke(2,17,6,1); 
					bottom1 = new BrushSubStroke(1, 11,4,1); 
					// Video mode lengthens the front strokes by 4 instead of 2 and passes a fifth
					// sub-stroke argument of 144.
					if(videoMode)
					{
						/*
						 * Brush length depending on brush length filter settings
						 */
						mBrushLengthFront += 4;
						top2 = new BrushSubStroke(2,20,5,2,144); 
						bottom2 = new BrushSubStroke(1,15,3,2,144);
					}else{
						/*
						 * Brush length depending on brush length filter settings
						 */
						mBrushLengthFront += 2;
						top2 = new BrushSubStroke(2,22,5,2); 
						bottom2 = new BrushSubStroke(1,15,3,2);
					}
					
					brushStrokeColor1.mColorSaturationMultiplier = 1.05f;
				break;	
				default:
					top1 = new BrushSubStroke(2,5,4,0);
					bottom1 = new BrushSubStroke(2,5,4,0);
					top2 = new BrushSubStroke(3,4,4,0);
					bottom2 = new BrushSubStroke(2,4,3,1);
				break;
			}

			if(videoMode)
			{
				brushStrokeStep1.mRandomStep = false;
				brushStrokeStep2.mRandomStep = false;
			}
			// Top brush strokes layer
			brushStrokeStep1.mStrokeStep =(int)(mBrushRad3 * strokesLengthMultiplier * sizeMultiplier);
			brushStrokeStep1.mStrokeMaxSteps = mBrushLengthBack; 
			brushStrokeStep1.mNextStrokeStep = (int)(mBrushRad3 * 1.1f * sizeMultiplier);
			
			// The direction, step and color objects are changed between layers. This works only
			// because each brushStrokesProcessThread call returns after all of its threads finish.
			brushStrokeDirection.mDetectionSteps = 2;
			brushStrokeColor1.mColorTolerance = 110;
			
			brushStrokeColor1.mTransparency = 255;
			// Only the first layer runs with painter set to true and without sub-strokes.
			brushStrokesProcessThread((int)mBrushRad3,brushStrokeStep1,brushStrokeDirection,brushStrokeColor1,null,null,true);
			// Medium brush strokes layer
			brushStrokeStep1.mStrokeStep = (int)(2.2d * mBrushRad2 * sizeMultiplier);
			brushStrokeStep1.mStrokeMaxSteps = mBrushLength; 
			brushStrokeStep1.mNextStrokeStep =(int)( 1.5f * mBrushRad2 * sizeMultiplier);
			
			brushStrokeDirection.mDetectionSteps = 5/detectionStepsDecimate;
			brushStrokeColor1.mColorTolerance = 65;
			
			brushStrokeColor1.mTransparency = 215;					
			brushStrokesProcessThread((int)mBrushRad2,brushStrokeStep1,brushStrokeDirection,brushStrokeColor1,top1,bottom1,false);
			// Last brush strokes layer
			brushStrokeStep2.mStrokeStep = (int)(1.8f * mBrushRad1 * sizeMultiplier);
			brushStrokeStep2.mStrokeMaxSteps = mBrushLengthFront; 
			// numberOfStrokesMultiplier widens the spacing of the last layer only; a larger value
			// gives fewer, sparser strokes.
			brushStrokeStep2.mNextStrokeStep = (int)(1.8f * mBrushRad1 * sizeMultiplier * numberOfStrokesMultiplier);	
			
			brushStrokeDirection.mDetectionSteps = 7/detectionStepsDecimate;
			// For video we have greater tolerance 
			if(videoMode)
			{
				brushStrokeColor2.mColorTolerance = 45;
			}else{
				brushStrokeColor2.mColorTolerance = 40;	
			}
			
			// Also we need to add some randomization to the brush strokes 
			brushStrokeStep2.mRandomSelection = true;
			// One random selection per 400 pixels, for example 2500 for a 1000x1000 image.
			brushStrokeStep2.mRandomSelectionCount = mWidth * mHeight / 400;
			
			brushStrokeColor2.mTransparency = 180;	
			brushStrokesProcessThread((int)mBrushRad1,brushStrokeStep2,brushStrokeDirection,brushStrokeColor2,top2,bottom2,false);
			
			/* 
			 *  If we have context of the activity we apply additional filter - emboss canvas.
			 */
			if(mContex!=null)
			{
				mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0,mWidth, 0,0, mWidth,mHeight);
				new FilterCanvas(mTemporaryPixels,mTemporaryPixels,mContex, mWidth,mHeight).process(EnumIntensity3.HIGH);
				mWorkingOutputBitmap.setPixels(mTemporaryPixels, 0,mWidth, 0,0, mWidth,mHeight);
			}
		}
	}

	
	/*
	 * Brush strokes multi-threaded processing...
	 * Create three threads, each drawing one third of the image, and wait for all of them.
	 */
	public void brushStrokesProcessThread(final int brushRadius, final BrushStrokeSteps brushStrokeStep, final BrushStrokeDirection brushStrokeDirection,
			final BrushStrokeColor brushStrokeColor, final BrushSubStroke top, final BrushSubStroke bottom, final boolean painter) {
		
		// We have enough memory
		if(mInitialized)
		{			
			// The flags are reset before any thread starts; otherwise true values left from the
			// previous layer would end the wait below at once.
			mThreadDone_1 = false;
			mThreadDone_2 = false;
			mThreadDone_3 = false;
			new Thread(new Runnable() {			
				@Override
				public void run() {
					// mNextStrokeStep must be nonzero, because it divides the height. Band bounds
					// are rounded down to a multiple of it: height 1000 with step 30 gives 0, 330,
					// 660 and 1000, so the bands meet without a gap. The flag is set even when a
					// band fails, so the wait below ends.
					try {
						mBrushStrokes1.brushStrokesProcessThr( 0, mHeight/3/brushStrokeStep.mNextStrokeStep * brushStrokeStep.mNextStrokeStep, new BrushStrokeRadius(brushRadius), brushStrokeStep, brushStrokeDirection, brushStrokeColor, top, bottom, null, null, painter);
					} finally {
						mThreadDone_1 = true;
					}
				}
			}).start();
			new Thread(new Runnable() {			
				@Override
				public void run() {
					try {
						mBrushStrokes2.brushStrokesProcessThr( mHeight/3/brushStrokeStep.mNextStrokeStep * brushStrokeStep.mNextStrokeStep, mHeight/3*2/brushStrokeStep.mNextStrokeStep * brushStrokeStep.mNextStrokeStep, new BrushStrokeRadius(brushRadius), brushStrokeStep, brushStrokeDirection, brushStrokeColor, top, bottom, null, null, painter);	
					} finally {
						mThreadDone_2 = true;
					}
				}
			}).start(); 
			new Thread(new Runnable() {			
				@Override
				public void run() {
					// The last band always ends at mHeight, so rows lost to rounding in the upper
					// bounds fall to this thread.
					try {
						mBrushStrokes3.brushStrokesProcessThr( mHeight/3*2/brushStrokeStep.mNextStrokeStep * brushStrokeStep.mNextStrokeStep, mHeight, new BrushStrokeRadius(brushRadius), brushStrokeStep, brushStrokeDirection, brushStrokeColor, top, bottom, null, null, painter);	
					} finally {
						mThreadDone_3 = true;
					}
				}
			}).start();
	        // Blocks the calling thread until all three bands are drawn, so when this method
	        // returns the bitmap is complete.
	        while(((!mThreadDone_1)||(!mThreadDone_2)||(!mThreadDone_3))){}
		}
	}
}

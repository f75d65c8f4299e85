/*
 * Turns a pixel array into a painterly image by drawing semi-transparent filled ovals onto a
 * Canvas wrapped around the output bitmap. The constructor ties the input pixels, a mutable output
 * bitmap and a scratch array together, and clears mInitialized if any of them cannot be set up;
 * both process variants then do nothing. Either variant first copies the input into the bitmap,
 * sets brush sizes in setBrushes, paints a coarse pass with painting, and snapshots the bitmap
 * into mTemporaryPixels so later brushes can tell which areas that pass covered. process then runs
 * two finer painting passes, while processThread blurs the input first and runs two rounds of
 * stroke drawing on three threads over horizontal bands.
 */
package cz.briralix.sefart.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import cz.briralix.sefart.datatypes.EnumIntensity3;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

public class FilterPainting implements FilterProcessInterface{

	private Canvas mOutputCanvas;
	private PixelOperation mPixelOperationIn;
	/**
	 * Source colors as packed ARGB ints; painting and the stroke workers read colors from here,
	 * while all drawing goes to the output bitmap.
	 */
	private int[] mWorkingInputPixels;
	/**
	 * Copy of the output bitmap taken right after the brush-1 pass, one int per pixel; finer
	 * brushes in painting compare against it.
	 */
	private int[] mTemporaryPixels;
	private Bitmap mWorkingOutputBitmap;
	private int mWidth;
	private int mHeight;
	private int mPixelsCount;
	
	private int mShorterSide;
	
	/**
	 * Per-brush color tolerance (Delta), grid spacing (Step) and jitter range (StepRandom), filled
	 * by setBrushes; painting identifies the brush it is running by comparing its delta with these
	 * fields.
	 */
	private int mBrush1Delta;
	private int mBrush1Step;
	private int mBrush1StepRandom;
	private int mBrush2Delta;
	private int mBrush2Step;
	private int mBrush2StepRandom;
	private int mBrush3Delta;
	private int mBrush3Step;
	private int mBrush3StepRandom;
	private int mBrush4Delta;
	private int mBrush4Step;
	private int mBrush4StepRandom;
	
	/**
	 * First ring radius and growth per ring used by painting's radius search.
	 */
	private int mRadiusStart;
	private int mRadiusAdd;
	private int mRadiusColor;
	/**
	 * Base values for mRadiusStart and mRadiusAdd, doubled by setBrushes for coarse strokes.
	 */
	private int RADIUS_START = 3;
	private int RADIUS_ADD = 3;
	
	/**
	 * Cleared when the bitmap is immutable or an allocation fails; both process methods check it
	 * and return without drawing.
	 */
	private boolean mInitialized = true;

	/**
	 * One stroke painter per worker thread in processThread; all three read the same input
	 * PixelOperation and draw into the same bitmap.
	 */
	private BrushStrokes mBrushStrokes1;
	private BrushStrokes mBrushStrokes2;
	private BrushStrokes mBrushStrokes3;
	
 /**
  * Set by the worker threads and spun on by processThread; volatile so the waiting thread sees the
  * workers' writes.
  */
 public volatile boolean mThreadDone_1;
 public volatile boolean mThreadDone_2;
 public volatile boolean mThreadDone_3;
	
	/** 
	 * Default Constructor
	 * 
	 * @param aWorkingPixels
	 * @param aWorkingBitmap
	 * @param aWidth
	 * @param aHeight
	 */	
	public FilterPainting(final int[] aWorkingPixels, final Bitmap aWorkingBitmap, final int aWidth, final int aHeight){
		mWidth  = aWidth;
		mHeight = aHeight;
		mWorkingInputPixels = aWorkingPixels;
		mWorkingOutputBitmap = aWorkingBitmap;
		mPixelsCount = mWidth * mHeight;
		
		mPixelOperationIn = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);
		
		if (mWidth < mHeight)
	  	mShorterSide = mWidth;
	  else
	  	mShorterSide = mHeight;
		
	  // Canvas needs a mutable bitmap, so an immutable one leaves mInitialized false and no
	  // canvas.
	  if (mWorkingOutputBitmap.isMutable()){
	  	try{
	  		mOutputCanvas = new Canvas(mWorkingOutputBitmap);
	  	}
	  	catch (java.lang.OutOfMemoryError e){
	  		mInitialized = false;
	  		mOutputCanvas = null;
	  	}	  		
	  }
	  else{
	  	mInitialized = false;
	  }    		
		
	  try{
  		// Allocated once and reused by every process call; an OutOfMemoryError marks the filter
  		// uninitialised.
  		mTemporaryPixels = new int[mPixelsCount];
  	}
  	catch (java.lang.OutOfMemoryError e){
  		mInitialized = false;
  		mTemporaryPixels = null;
  	}
  	
	 mBrushStrokes1 = new BrushStrokes(mPixelOperationIn, aWorkingBitmap, mWidth, mHeight);
	 mBrushStrokes2 = new BrushStrokes(mPixelOperationIn, aWorkingBitmap, mWidth, mHeight);
	 mBrushStrokes3 = new BrushStrokes(mPixelOperationIn, aWorkingBitmap, mWidth, mHeight);
	}
	
	
	/** 
	 * Call Painting
	 */
	public void process(final EnumIntensity3 aIntensity, final boolean aFineStrokes){		
  	if (mInitialized){
  		// Start from an exact copy of the input so areas no oval covers keep their original
  		// colors.
  		mWorkingOutputBitmap.setPixels(mWorkingInputPixels, 0, mWidth, 0, 0, mWidth, mHeight);

  		// Must run before painting, which reads the deltas, steps and radii set here.
  		setBrushes(aIntensity, aFineStrokes);

  		//run in sequence
  		painting(0, mHeight, mBrush1Delta, mBrush1Step, mBrush1StepRandom);
  		// The finer brushes check what brush 1 painted, as processThread does.
  		mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);
	  	// Brushes 2 and 3 both compare against the same snapshot of brush 1's output, not against
	  	// each other's ovals.
	  	painting(0, mHeight, mBrush2Delta, mBrush2Step, mBrush2StepRandom);
	  	painting(0, mHeight, mBrush3Delta, mBrush3Step, mBrush3StepRandom);
  	}
	}
	
	/**
	 * The no-argument entry point uses HIGH intensity (multiplier 1) with coarse strokes.
	 */
	@Override
	public void process(){
		processThread(EnumIntensity3.HIGH, false, 3);
	}
	
	
	/** 
	 * Call Painting
	 */
	public void processThread(final EnumIntensity3 aIntensity, final boolean aFineStrokes, final int aTemp){
  	if (mInitialized){
  		// Blurs mWorkingInputPixels in place, so the caller's array changes and every later color
  		// sample, including the workers', reads the blurred image.
  		new FilterBlur(mWorkingInputPixels, mWorkingInputPixels, mWidth, mHeight).processThread(2,1);
  		
  		mWorkingOutputBitmap.setPixels(mWorkingInputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
  		
  		setBrushes(aIntensity, aFineStrokes);

  		// Only the coarse brush-1 pass uses painting here; the detail comes from the BrushStrokes
  		// rounds below.
  		painting(0, mHeight, mBrush1Delta, mBrush1Step, mBrush1StepRandom);
  		
  		mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);
  	
	  	// Cleared before any worker starts so the wait loop cannot see a true left over from an
	  	// earlier call.
	  	mThreadDone_1 = false;
		  mThreadDone_2 = false;
		  mThreadDone_3 = false;
		
  	  // These three objects are shared by all workers of a round and edited for round two only
  	  // after the wait loop shows round one has finished.
  	  BrushStrokeSteps steps = new BrushStrokeSteps();
  		BrushStrokeColor color = new BrushStrokeColor();
  		BrushStrokeDirection direction = new BrushStrokeDirection();
  		BrushSubStroke subStroke_light = new BrushSubStroke(3, 16, 3, 2, 128); 
  		BrushSubStroke subStroke_dark = new BrushSubStroke(2, 12, 2, 2, 96);
	  
	  
		  // (int)(7 × 1.6) = (int)11.2 = 11, so round-one strokes get BrushStrokeRadius(5, 22).
		  int radius = (int)(7f * 1.6f);
	  
		  //first pass of brush strokes, image split into three bands processed in parallel
			steps.mStrokeStep = 7;
			steps.mStrokeMaxSteps = 8;
			// (int)(7 × 3.8) = (int)26.6 = 26; band boundaries are rounded down to multiples of
			// this.
			steps.mNextStrokeStep = (int)(7f * 3.8f);
			steps.mNextStrokeStepRandomDivider = 0.5f;
			steps.mRandomSelection = true;
			steps.mRandomSelectionCount = 600;
			
			direction.mFirstDetectionDelta = 1;
			direction.mDetectionSteps = 1;
			direction.mDetectionDelta = 1;
			direction.mDetectionStartMin = 0;
			direction.mDetectionStartMax = 4;
			
			color.mColorTolerance = 75;
			color.mTransparency = 116;
			color.mIntensityDelta = 4;
			color.mSaturationDelta = -0.03f;
			color.mColorSaturationMultiplier = 1.15f;
			
		  Runnable doparallel_1 = new Runnable(){
		  	public void run(){
		  		// Band rows are rounded down to multiples of mNextStrokeStep: for height 300,
		  		// 300/3 = 100 becomes 78 and 200 becomes 182, so the threads get 0–78, 78–182 and
		  		// 182–300.
		  		mBrushStrokes1.brushStrokesProcessThr(0, 
		  				(mHeight/3)/steps.mNextStrokeStep*steps.mNextStrokeStep,
		  				new BrushStrokeRadius((int)(radius*0.5f), radius*2), 
		  				steps, direction, color,
	  					subStroke_light, subStroke_dark, null, null, false);
		  		
	  			// Set only after the stroke call returns.
	  			mThreadDone_1 = true;
		  	}
		  };
		  new Thread(doparallel_1).start();
		  
		  Runnable doparallel_2 = new Runnable(){
		  	public void run(){
		  		mBrushStrokes2.brushStrokesProcessThr((mHeight/3)/steps.mNextStrokeStep*steps.mNextStrokeStep, 
		  				(mHeight/3*2)/steps.mNextStrokeStep*steps.mNextStrokeStep,
		  				new BrushStrokeRadius((int)(radius*0.5f), radius*2), 
		  				steps, direction, color, 
	  					subStroke_light, subStroke_dark, null, null, false);
		  		
	  			mThreadDone_2 = true;
		  	}
		  };
		  
		  new Thread(doparallel_2).start();
		  
		  Runnable doparallel_3 = new Runnable(){
		  	public void run(){
		  		// The last band ends at mHeight itself, so rows lost to the rounding are still
		  		// covered.
		  		mBrushStrokes3.brushStrokesProcessThr((mHeight/3*2)/steps.mNextStrokeStep*steps.mNextStrokeStep, 
		  				mHeight,
		  				new BrushStrokeRadius((int)(radius*0.5f), radius*2), 
		  				steps, direction, color,
	  					subStroke_light, subStroke_dark, null, null, false);
	  			mThreadDone_3 = true;
		  	}
		  };
		  new Thread(doparallel_3).start();
		  
		  //wait for threads to finish
		  while((!mThreadDone_1)||(!mThreadDone_2)||(!mThreadDone_3)){
		  	//do nothing
		  }
		  
		  //brush strokes some details
	  	mThreadDone_1 = false;
		  // The previous wait loop already saw all three true, so clearing them here loses no
		  // signal.
		  mThreadDone_2 = false;
		  mThreadDone_3 = false;
		
		  // (int)(4 × 1.6) = 6, giving BrushStrokeRadius(3, 12) for the detail round.
		  int radius2 = (int)(4f * 1.6f);
	  
		  BrushSubStroke subStroke_light2 = new BrushSubStroke(3, 16, 3, 2, 96); 
		  BrushSubStroke subStroke_dark2 = new BrushSubStroke(2, 12, 2, 2, 76);
		  
			steps.mStrokeStep = 4;
			// (int)(4 × 3.8) = 15, so for height 300 the band boundaries move to 90 and 195.
			steps.mNextStrokeStep = (int)(4f * 3.8f);
			steps.mRandomSelection = true;
			// Three times as many random picks as round one; mStrokeMaxSteps, the direction
			// settings and the other color fields keep their round-one values.
			steps.mRandomSelectionCount = 1800;
			
			color.mTransparency = 84;
			
			//second pass, again in three parallel bands
			Runnable doparallel_4 = new Runnable(){
			  public void run(){
			  	
			  	mBrushStrokes1.brushStrokesProcessThr(0, 
			  			(mHeight/3)/steps.mNextStrokeStep*steps.mNextStrokeStep,
			  				new BrushStrokeRadius((int)(radius2*0.5f), radius2*2), 
			  				steps, direction, color,
			  				subStroke_light2, subStroke_dark2, null, null, false);
			  	
			  	mThreadDone_1 = true;
		  	}
			};
			new Thread(doparallel_4).start();
			
		  Runnable doparallel_5 = new Runnable(){
			  public void run(){
			  	
			  	mBrushStrokes2.brushStrokesProcessThr((mHeight/3)/steps.mNextStrokeStep*steps.mNextStrokeStep, 
			  			(mHeight/3*2)/steps.mNextStrokeStep*steps.mNextStrokeStep,
			  				new BrushStrokeRadius((int)(radius2*0.5f), radius2*2), 
			  				steps, direction, color,
			  				subStroke_light2, subStroke_dark2, null, null, false);
			  	
			  	mThreadDone_2 = true;
		  	}
			};
			new Thread(doparallel_5).start();
			  
			Runnable doparallel_6 = new Runnable(){
				public void run(){
			  	mBrushStrokes3.brushStrokesProcessThr((mHeight/3*2)/steps.mNextStrokeStep*steps.mNextStrokeStep, 
			  			mHeight,
			  				new BrushStrokeRadius((int)(radius2*0.5f), radius2*2), 
			  				steps, direction, color, 
			  				subStroke_light2, subStroke_dark2, null, null, false);
			  	
			  	mThreadDone_3 = true;
			  }
			};
			new Thread(doparallel_6).start();
			  
		  // Busy-waits at full CPU until all three round-two workers have set their flags, so
		  // processThread returns only after all drawing is done.
		  while((!mThreadDone_1)||(!mThreadDone_2)||(!mThreadDone_3)){
		  	//donothing
		  }
		  
  	}
	}
	
	
	
	/** 
	 * Oil Painting
	 * 
	 * @param aStartY
	 * @param aStopY
	 * @param aColorDelta
	 * @param aStep
	 * @param aRandRange
	 */
	private void painting(final int aStartY, final int aStopY, final int aColorDelta, final int aStep, final int aRandRange) {
		
		// Jitter is nextInt(aRandRange) − aRandRange/2, e.g. −15..14 for 30; aRandRange must be
		// positive or nextInt throws IllegalArgumentException.
		final int mid = aRandRange/2;		
		// Ring growth stops once the radius reaches 1.5 × aStep, e.g. 90 for a step of 60.
		final int randomCircleAdd = (int)((float)aStep * 1.5f);	//upper limit of the tested radius
		
		int JumpX = aStep;
		int JumpY = aStep;
		int TestRadius;
		// The delta also serves as the brush identity: later checks compare it with
		// mBrush1Delta..mBrush4Delta, so brushes with equal deltas are treated alike.
		int ColorValueDelta = aColorDelta;
		int RandomRadiusRange;
		
		RectF rect = new RectF();
		ColorSpaceHSV HSVColorSpace = new ColorSpaceHSV();
		Random randomGenerator = new Random();
		Paint paint = new Paint();
		// Readers over the input and the brush-1 snapshot; getSafePixel is given jittered and ring
		// coordinates that can lie outside the image.
		PixelOperation mPixelOperation = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);
		PixelOperation mTemporaryPixelOperation = new PixelOperation(mTemporaryPixels, mWidth, mHeight);
		
		int PixelColor, RPixelColor, GPixelColor, BPixelColor;
		int PixelColor1_2, RPixelColor1_2, GPixelColor1_2, BPixelColor1_2;
		int PixelColorPrevious;
		
		int PixelColorNew, RPixelColorNew, GPixelColorNew, BPixelColorNew;
		int RPixelColorNewSum, GPixelColorNewSum, BPixelColorNewSum;
		
		int RPixelColorSum;
		int GPixelColorSum;
		int BPixelColorSum;
		
		// Declared outside the loops, so it keeps its last value when the delta matches none of
		// the four brushes.
		int AlphaChanValue = 255;
		int RadiusX, RadiusY;	
		int CenterTestX, CenterTestY;
		float AngleF;

		int CounterRadius, CounterRadius2;
		int PixelsNearerCount;
		int CounterPixel;
		
		// Grid with spacing aStep over the full width and rows aStartY up to aStopY − 1; only
		// centers whose HSV value is at most 160 are painted.
		for (int j = aStartY; j < aStopY; j += JumpY) {
			for (int i = 0; i < mWidth; i += JumpX) {
				//pixel position with random offset
				CenterTestX = i + (randomGenerator.nextInt(aRandRange) - mid);
				CenterTestY = j + (randomGenerator.nextInt(aRandRange) - mid);
								
				//pixel color
				PixelColor = mPixelOperation.getSafePixel(CenterTestX, CenterTestY); 										
				// Unpacks red, green and blue from the ARGB int; alpha is ignored.
				RPixelColor = (PixelColor & 0x00FF0000) >> 16;	
				GPixelColor = (PixelColor & 0x0000FF00) >> 8;
				BPixelColor = PixelColor & 0x000000FF;
				
				//convert to HSV
				HSVColorSpace.setRGB(RPixelColor, GPixelColor, BPixelColor);					
				
				//small filter test
				if (HSVColorSpace.getValue() <= 160) {
					
					//color of the already painted image at the center
					PixelColor1_2 = mTemporaryPixelOperation.getSafePixel(CenterTestX, CenterTestY);
					// Snapshot color at the center, the reference for the exact-match test on
					// finer brushes.
					RPixelColor1_2 = (PixelColor1_2 & 0x00FF0000) >> 16;	
					GPixelColor1_2 = (PixelColor1_2 & 0x0000FF00) >> 8;
					BPixelColor1_2 = PixelColor1_2 & 0x000000FF;		
					
					TestRadius = mRadiusStart;
	
					// The average starts with the center pixel, so CounterPixel is at least 1 and
					// the later divisions never divide by zero.
					RPixelColorNewSum = RPixelColor;
					GPixelColorNewSum = GPixelColor;
					BPixelColorNewSum = BPixelColor;
					CounterPixel = 1;
					
					PixelsNearerCount = 0;
					// Both start at 12 so the first ring is always tested when mRadiusStart is
					// below the limit; later rings follow only while more than 10 of 12 samples
					// match the center and fewer than 12 match the snapshot.
					CounterRadius = 12;
					CounterRadius2 = 12;
					
					//grow the radius while enough pixels on the circle have a similar color
					while ((CounterRadius > 10)&&(TestRadius < randomCircleAdd)&&
							(PixelsNearerCount < CounterRadius2)) {
						
						//adapt the count of already painted pixels
						if (ColorValueDelta == mBrush1Delta){
							// For brush 1 the count starts at −25 and is never incremented, since
							// the snapshot test only runs for smaller deltas, so it neither stops
							// the loop nor blocks drawing.
							PixelsNearerCount = -25;
						}
						else{
							PixelsNearerCount = 0;
						}
						
						//init
						CounterRadius = 0;
									
						// Angles advance 0.5279988 rad from 0 while below 2π, giving 12 samples
						// per ring; "more than 10" therefore means at least 11 of 12.
						for (AngleF = 0; AngleF < 6.2831855f; AngleF += 0.5279988f){
	
							// Offsets truncate toward zero, so on small rings several angles can
							// hit the same pixel.
							RadiusX = (int)(Math.cos(AngleF) * (double)TestRadius); //float must be converted to int
							RadiusY = (int)(Math.sin(AngleF) * (double)TestRadius);
														
							//pixel result
							PixelColorNew = mPixelOperation.getSafePixel(CenterTestX+RadiusX, CenterTestY+RadiusY);									
							RPixelColorNew = (PixelColorNew & 0x00FF0000) >> 16;
							GPixelColorNew = (PixelColorNew & 0x0000FF00) >> 8;
							BPixelColorNew = PixelColorNew & 0x000000FF;
								 							
							// Strictly below delta in every channel: with delta 14 a difference of
							// 13 matches, 14 does not.
							if ((Math.abs(RPixelColor - RPixelColorNew) < ColorValueDelta) &&
									(Math.abs(GPixelColor - GPixelColorNew) < ColorValueDelta) &&
									(Math.abs(BPixelColor - BPixelColorNew) < ColorValueDelta)) {										

								// Matches from every tested ring feed the average, not only the
								// last ring.
								RPixelColorNewSum += RPixelColorNew;
								GPixelColorNewSum += GPixelColorNew;
								BPixelColorNewSum += BPixelColorNew;							
								
								CounterPixel++;
								CounterRadius++;
							}
								
							// Finer brushes count ring points whose snapshot color equals the
							// snapshot center exactly, which happens when one flat brush-1 oval
							// covers the whole ring.
							if (ColorValueDelta < mBrush1Delta){
								//previous colors											
								PixelColorPrevious = mTemporaryPixelOperation.getSafePixel(CenterTestX+RadiusX, CenterTestY+RadiusY);
			  							
								if ((Math.abs(RPixelColor1_2 - ((PixelColorPrevious & 0x00FF0000) >> 16)) == 0) &&
										(Math.abs(GPixelColor1_2 - ((PixelColorPrevious & 0x0000FF00) >> 8)) == 0) &&
										(Math.abs(BPixelColor1_2 - (PixelColorPrevious & 0x000000FF)) == 0)) {
									PixelsNearerCount++;
								}
							}
						}
						
						// Also grows after a failing ring: if the ring at 6 matches and the ring
						// at 12 does not, the loop exits with 18, and that value sizes the oval.
						TestRadius += mRadiusAdd;
					}
					
					//draw circle					
					if ((PixelsNearerCount < 12)||(ColorValueDelta == mBrush1Delta)) {
						
						//set color
						RPixelColorSum = RPixelColorNewSum / CounterPixel;
						// Reached when fewer than 12 snapshot matches remain on the last ring, or
						// always for brush 1; each channel is the integer mean of the center and
						// all matching samples.
						GPixelColorSum = GPixelColorNewSum / CounterPixel;
						BPixelColorSum = BPixelColorNewSum / CounterPixel;
						
						// Means of 0..255 values already stay in range, so these clamps leave the
						// color unchanged.
						RPixelColorSum = Math.min(RPixelColorSum, 255);
						GPixelColorSum = Math.min(GPixelColorSum, 255);
						BPixelColorSum = Math.min(BPixelColorSum, 255);
						
						RPixelColorSum = Math.max(RPixelColorSum, 0);
						GPixelColorSum = Math.max(GPixelColorSum, 0);
						BPixelColorSum = Math.max(BPixelColorSum, 0);
						
						paint.setColor(Color.rgb(RPixelColorSum, GPixelColorSum, BPixelColorSum));
						
						//set transperency
						if (ColorValueDelta == mBrush1Delta)
							AlphaChanValue = 240;
						// Checked in order, so a later equal delta wins; coarser brushes are more
						// opaque: 240, 192, 160, 64.
						if (ColorValueDelta == mBrush2Delta)
							AlphaChanValue = 192;
						if (ColorValueDelta == mBrush3Delta)
							AlphaChanValue = 160;
						if (ColorValueDelta == mBrush4Delta)
							AlphaChanValue = 64;
	
						//draw circle oval
						RandomRadiusRange = (int)((float)TestRadius * 0.9f);
						// nextInt needs a positive bound; for TestRadius 18 the range is 16 and
						// each radius is 18 − (0..15) + 8, i.e. 11..26.
						if (RandomRadiusRange < 2)
							RandomRadiusRange = 2;
						RadiusX = (TestRadius - randomGenerator.nextInt(RandomRadiusRange)) + RandomRadiusRange/2;
						RadiusY = (TestRadius - randomGenerator.nextInt(RandomRadiusRange)) + RandomRadiusRange/2;
						
						// Bounds may extend past the bitmap; Canvas clips the oval.
						rect.left = (float) (CenterTestX - RadiusX);
						rect.top = (float) (CenterTestY - RadiusY);
						rect.right = (float) (CenterTestX + RadiusX);
						rect.bottom = (float) (CenterTestY + RadiusY);
						
						paint.setStyle(Paint.Style.FILL);						
						paint.setAlpha(AlphaChanValue); //0=transparent, 255=opaque							
						// Draws into the output bitmap at once, so later ovals blend over earlier
						// ones while the snapshot stays unchanged.
						mOutputCanvas.drawOval(rect, paint);
	
					}	//if count
				} //get pixel if						
			}	//for X with step				
		} //for Y with step		
	}
	
	
	
	/**
	 * Sets brush parameters
	 * 
	 * @param aIntensity
	 * @param aFineStrokes
	 */
	private void setBrushes(final EnumIntensity3 aIntensity, final boolean aFineStrokes){
	
		float mMultiplyIntensity;		
		// LOW uses 1.5, HIGH 1, any other value 1.25; a larger multiplier widens tolerance and
		// spacing, so LOW paints coarser.
		switch (aIntensity){
		case LOW:  mMultiplyIntensity = 1.5f;  break;
		case HIGH: mMultiplyIntensity = 1f;  break;
		default:   mMultiplyIntensity = 1.25f; break;
		}
		
		int mMultiplySize = 1;
		// Coarse strokes double radii and grid steps but not the color deltas.
		if (!aFineStrokes)
	 		mMultiplySize = 2;
			
		mRadiusStart = RADIUS_START * mMultiplySize;
		mRadiusAdd = RADIUS_ADD * mMultiplySize;
		mRadiusColor = RADIUS_START + RADIUS_ADD + RADIUS_ADD;
	
		// HIGH coarse gives delta 21, step 60, jitter 30; LOW fine gives (int)31.5 = 31, 45 and
		// (int)22.5 = 22, truncated before the size factor.
		mBrush1Delta = (int) (21f * mMultiplyIntensity);
		mBrush1Step = ((int) (30f * mMultiplyIntensity)) * mMultiplySize; 
		mBrush1StepRandom = ((int) (15f * mMultiplyIntensity))* mMultiplySize; 
		
		mBrush2Delta = (int) (14f * mMultiplyIntensity);
		mBrush2Step = ((int) (18f * mMultiplyIntensity)) * mMultiplySize; 
		mBrush2StepRandom = ((int) (9f * mMultiplyIntensity)) * mMultiplySize; 
		
		mBrush3Delta = (int) (7f * mMultiplyIntensity);
		// Brush 3's step reuses its delta, e.g. 7 × 2 = 14 for HIGH coarse.
		mBrush3Step = mBrush3Delta * mMultiplySize; 
		mBrush3StepRandom = ((int) (5f * mMultiplyIntensity)) * mMultiplySize; 

		mBrush4Delta = (int) (2f * mMultiplyIntensity);
		mBrush4Step = ((int) (4f * mMultiplyIntensity)) * mMultiplySize; 
		mBrush4StepRandom = ((int) (3f * mMultiplyIntensity)) * mMultiplySize; 		
	}
	
	
	
	/** 
	 * Pointillism
	 * 
	 * @param aStartY
	 * @param aStopY
	 * @param aRadius
	 * @param aStep
	 * @param aRandRange
	 * @param aDouble
	 */
	private void pointillism(final int aStartY, final int aStopY, final int aRadius, final int aStep, final int aRandRange, final boolean aDouble) {
		// Same jitter as painting; aRandRange must be positive.
		final int mid = aRandRange/2;		
		// At least 1 so nextInt(SmallRad) has a valid bound; with 1 the shrink is always 0.
		int SmallRad = aRadius/3;

		ColorSpaceHSV HSVColorSpace = new ColorSpaceHSV();
		RectF rect = new RectF();
		if (SmallRad < 1) SmallRad = 1;
		Random randomGenerator = new Random();
		Paint paint = new Paint();

		PixelOperation mPixelOperation = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);

		int PixelColor;
		int PixelColorNew;
		int RPixelColor;
		int GPixelColor;
		int BPixelColor;
		int RPixelColorSum;
		int GPixelColorSum;
		int BPixelColorSum;
		int RPixelColorNew;
		int GPixelColorNew;
		int BPixelColorNew;		
		int CenterTestX;
		int CenterTestY;
		int RadiusX;
		int RadiusY;
		int AlphaChanValue;
		int Counter = 1;
				
		int JumpX = aStep, JumpY = aStep;
		
		int eLow = -12, eHigh = 12;
		int jLow = aStartY, jHigh = aStopY;

		// Skips row 0, the last row and the edge columns as grid origins, though jitter can still
		// move a center onto them.
		if (jLow == 0)
			jLow = 1;
		if (jHigh == mHeight)
			jHigh = mHeight-1;
		
		for (int j = jLow; j < jHigh; j += JumpY) {
			for (int i = 1; i < mWidth-1; i += JumpX) {
				//pixel position with random offset
				CenterTestX = i + (randomGenerator.nextInt(aRandRange) - mid);
				CenterTestY = j + (randomGenerator.nextInt(aRandRange) - mid);
								
				//pixel color
				PixelColor = mPixelOperation.getSafePixel(CenterTestX, CenterTestY); 										
				RPixelColor = (PixelColor & 0x00FF0000) >> 16;	
				GPixelColor = (PixelColor & 0x0000FF00) >> 8;
				BPixelColor = PixelColor & 0x000000FF;
			
				//Sum for color averaging
				RPixelColorSum = RPixelColor;
				GPixelColorSum = GPixelColor;
				BPixelColorSum = BPixelColor;
				
				Counter = 1; //contains itself one
				// e and e2 take −12, −4, 4 and 12, so 16 neighbours on an 8-pixel grid; those
				// within 15 per channel join the average.
				for (int e = eLow; e <= eHigh; e+=8) {
					for (int e2 = eLow; e2 <= eHigh; e2+=8) {
						//pixel result
						PixelColorNew = mPixelOperation.getSafePixel(CenterTestX+e2, CenterTestY+e);									
						RPixelColorNew = (PixelColorNew & 0x00FF0000) >> 16;	
						GPixelColorNew = (PixelColorNew & 0x0000FF00) >> 8;						
						BPixelColorNew = PixelColorNew & 0x000000FF;
						
						if ((Math.abs(RPixelColor - RPixelColorNew) < 15) &&
								(Math.abs(GPixelColor - GPixelColorNew) < 15) &&
								(Math.abs(BPixelColor - BPixelColorNew) < 15)) {
							
							RPixelColorSum += RPixelColorNew;
							GPixelColorSum += GPixelColorNew;
							BPixelColorSum += BPixelColorNew;
							
							Counter++;
						}
					}
				}
				//Set color
				RPixelColorSum = RPixelColorSum / Counter;
				GPixelColorSum = GPixelColorSum / Counter;
				BPixelColorSum = BPixelColorSum / Counter;
										
				// aDouble keeps the averaged color; otherwise gray with weights 0.25, 0.6 and
				// 0.15, which sum to 1 so the result stays in 0..255.
				if (aDouble){							
					RPixelColor = Math.max(Math.min(RPixelColorSum, 255), 0);
					GPixelColor = Math.max(Math.min(GPixelColorSum, 255), 0);
					BPixelColor = Math.max(Math.min(BPixelColorSum, 255), 0);
				}
				else {
					//grayscale
					RPixelColor = (int)((double)RPixelColorSum * 0.25 + (double)GPixelColorSum * 0.6 + (double)BPixelColorSum * 0.15);
					RPixelColor = Math.max(Math.min(RPixelColor, 255), 0);
					GPixelColor = RPixelColor;
					BPixelColor = RPixelColor;
				}
				
				// Random alpha from 148 to 211.
				AlphaChanValue = (148 + randomGenerator.nextInt(64));

				//draw circle oval
				RadiusX = (aRadius - randomGenerator.nextInt(SmallRad)) + aRadius;
				// RadiusX is 2 × aRadius minus up to SmallRad − 1 and RadiusY about aRadius, so
				// dabs are twice as wide as tall: aRadius 6 gives 11..12 by 5..6.
				RadiusY = (aRadius - randomGenerator.nextInt(SmallRad));	
				
				rect.left = (float) (CenterTestX - RadiusX);
				rect.top = (float) (CenterTestY - RadiusY);
				rect.right = (float) (CenterTestX + RadiusX);
				rect.bottom = (float) (CenterTestY + RadiusY);
				
				//convert RGB into HSV
				HSVColorSpace.setRGB(RPixelColor, GPixelColor, BPixelColor);							
				// Reuses RPixelColor to hold the HSV value of the chosen color.
				RPixelColor = HSVColorSpace.getValue();							

				// Values above 128 pass a saturation factor above 1 and a positive value shift,
				// others the reverse: 200 gives 1.28125 and +12, 64 gives 0.75 and −8 by integer
				// division.
				if (RPixelColor > 128){
					HSVColorSpace.multiplySaturationRGB( ((float)RPixelColor - 128f)/256f + 1f);	
					HSVColorSpace.addValueRGB( (RPixelColor - 128)/6);
				}
				else {
					HSVColorSpace.multiplySaturationRGB( 1f - (128f - (float)RPixelColor)/256f);			
					HSVColorSpace.addValueRGB( ((128 - RPixelColor)/8) * (-1));
				}
				
				// setAlpha below replaces whatever alpha getRGBfromHSV returned.
				PixelColorNew = (HSVColorSpace.getRGBfromHSV());
				paint.setColor(PixelColorNew);
				
				paint.setStyle(Paint.Style.FILL);						
				paint.setAlpha(AlphaChanValue); //0=transparent, 255=opaque					
				mOutputCanvas.drawOval(rect, paint);									
			}							
		}				
	}
}

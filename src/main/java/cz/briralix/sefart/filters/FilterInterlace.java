/*
 * Darkens and desaturates an image in alternating bands of rows, or of columns when rotated, to
 * look like interlaced scan lines, then fades the result out at medium strength. process splits
 * the rows into three ranges, runs interlace on each in its own thread, and spins until all three
 * done flags are set before the fade-out. The thread-interface methods let an outside scheduler
 * run the same steps on its own row ranges.
 */
package cz.briralix.sefart.filters;

import cz.briralix.sefart.datatypes.EnumIntensity3;

import java.util.Random;

public class FilterInterlace implements FilterProcessInterface, FilterThreadProcessSimpleInterface{
	
	private int[] mWorkingInputPixels;
	private int[] mWorkingOutputPixels;
	
	private int mWidth;
	private int mHeight;
	
	private int mFactor;
	private boolean mRotated;
	private boolean mCommonProcess;
	private Random mRnd;
	
	public volatile boolean mThreadDone_1, mThreadDone_2, mThreadDone_3;

	
	public FilterInterlace(int[] pInputPixels, int[] pOutputPixels, int pWidth, int pHeight, boolean rotated){
		mWidth = pWidth;
		mHeight = pHeight;
		mWorkingInputPixels = pInputPixels;
		mWorkingOutputPixels = pOutputPixels;
		
		if (mWidth > mHeight) {
			// Band period is twice the number of whole 256-pixel blocks in the shorter side:
			// 1080x1920 gives (int)(1080/256) = 4, so 8 px. A shorter side under 256 gives 0,
			// which is raised to 2 below.
			mFactor = (int)((float)mHeight / 256) * 2;
		}
		else{
			mFactor = (int)((float)mWidth / 256) * 2;
		}
		if (mFactor < 2) mFactor = 2; 
		
		mRotated = rotated;
		mCommonProcess = true;
		mRnd = new Random();
	}
	

	@Override
	public void process() {
		
		// Reset before the threads start, because the wait loop ends only when all three are true.
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;
		new Thread(new Runnable() {
			@Override
			public void run() {	
				  interlace(0, mHeight / 3);
				  mThreadDone_1 = true;
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {	
				  // The thirds meet end to end and the last ends at mHeight, so rows left over by
				  // mHeight / 3 go to the third range: height 10 gives 0-3, 3-6, 6-10.
				  interlace(mHeight / 3, (mHeight / 3) * 2);
				  mThreadDone_2 = true;
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {	
				  interlace((mHeight / 3) * 2, mHeight);
				  mThreadDone_3 = true;
			}
		}).start();
		
		// wait for all threads to ending
		while (!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3){
		}
		
		//////////////////////////////////////////////////////////////////////////
		// finishing - fade out
		//////////////////////////////////////////////////////////////////////////		
		BasicFilters.fadeoutThread(mWorkingOutputPixels, mWorkingOutputPixels, mWidth, mHeight, EnumIntensity3.MEDIUM);
				
	}
	
	/**
	 * Each pixel is read and written at the same index, so ranges that don't overlap can run in
	 * parallel. A local HSV helper keeps conversion state per call.
	 */
	private void interlace(int startY, int endY){
		
		ColorSpaceHSV hsv = new ColorSpaceHSV();
		int halfFactor = mFactor / 2;

		for (int y = startY; y < endY; y++){
			for (int x = 0; x < mWidth; x++){
				
				// The first half of each period is lit (value +20 to 29, saturation 80%) and the
				// second half darkened (value -51 to -70, saturation 75%). With mFactor 8,
				// positions 0-3 are light and 4-7 are dark.
				if ( ((mRotated) ? (x) : (y)) % mFactor < halfFactor){					
					hsv.setRGB(mWorkingInputPixels[(mWidth * y) + x]);
					hsv.addValueRGB(mRnd.nextInt(10) + 20);
					hsv.multiplySaturationRGB(0.8f);
					mWorkingOutputPixels[(mWidth * y) + x] = hsv.getRGBfromHSV();
				}
				else{					
					hsv.setRGB(mWorkingInputPixels[(mWidth * y) + x]);
					hsv.addValueRGB(mRnd.nextInt(20) - 70);
					hsv.multiplySaturationRGB(0.75f);
					mWorkingOutputPixels[(mWidth * y) + x] = hsv.getRGBfromHSV();
				}
			}
		}
	}



	@Override
	public void processFilterInThreadsPreProcess() {
		
	}

	@Override
	public void processFilterInThreads(int startRow, int endRow) {
		interlace(startRow, endRow);
	}


	@Override
	public void processFilterInThreadsPostProcess() {
		// The fade covers the whole image in place, so it must run after every row range has
		// finished.
		BasicFilters.fadeoutThread(mWorkingOutputPixels, mWorkingOutputPixels, mWidth, mHeight, EnumIntensity3.MEDIUM);
	}
	
	
}

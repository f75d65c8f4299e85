/*
 * Turns an image into a dark grayscale low-key picture. Pre-processing builds an RGB histogram of
 * the input and picks a multiplier that stretches the brightest gray to 255. Each pixel is then
 * made gray, scaled, clamped and mapped through a fixed table that pushes the darker half of the
 * tones to black. process runs pre-processing and then three threads over thirds of the flat pixel
 * array. Through the thread interface the row arguments are pixel indices, and the pre-process
 * step must run first.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

import cz.briralix.sefart.image.Histogram;

public class FilterLowKey implements FilterProcessInterface, FilterThreadProcessSimpleInterface{

	private int[] mWorkingInputPixels;
	private int[] mWorkingOutputPixels;
	private int mPixelsCount;
	
	private Histogram mHistogram;
	private int[] mLookUpTable;
	private float mMultiplier;

	public volatile boolean mThreadDone_1, mThreadDone_2, mThreadDone_3;
	
	
	public FilterLowKey(int[] pInputPixels, int[] pOutputPixels, int pPixelsCount){
		mPixelsCount = pPixelsCount;
		mWorkingInputPixels = pInputPixels;
		mWorkingOutputPixels = pOutputPixels;
		
		mHistogram = new Histogram();

		// The table depends on nothing but constants, so it is built once per instance.
		generateLookUpTable();
	}

	@Override
	public void process() {	
		
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;
		
		processFilterInThreadsPreProcess();

		new Thread(new Runnable() {
			@Override
			public void run() {	
				  generateLowKey(0, mPixelsCount / 3);
				  mThreadDone_1 = true;
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {	
				  generateLowKey(mPixelsCount / 3, (mPixelsCount / 3) * 2);
				  mThreadDone_2 = true;
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {	
				  generateLowKey((mPixelsCount / 3) * 2, mPixelsCount);
				  mThreadDone_3 = true;
			}
		}).start();
		
		// wait for all threads to ending
		while (!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3){
		}
		
	}

	@Override
	public void processFilterInThreadsPreProcess() {
		mHistogram.createRGB(mWorkingInputPixels, mPixelsCount);
		// A histogram with no spread keeps the multiplier at 1. An all-black image has max and min
		// both 0 and also keeps 1, so no division by zero happens. Otherwise a max of 200 gives
		// 255/200 = 1.275.
		if (mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity() == 0) 
			mMultiplier = 1;
		else
			mMultiplier = 255.0f / mHistogram.getMaxBWIntensity();
	}

	@Override
	public void processFilterInThreadsPostProcess() {
		// nothing..
	}

	@Override
	public void processFilterInThreads(int startRow, int endRow) {
		generateLowKey(startRow, endRow);
	}
	
	private void generateLowKey(int startPixel, int endPixel){
		
		int tmpGreyValue;
		
		for (int i = startPixel; i < endPixel; i++){
			
			// convert pixel to BW stretched by the histogram maximum
			tmpGreyValue = (int)(ColorFilter.convertToGrayIntensity(mWorkingInputPixels[i], 0.22f, 0.69f, 0.09f) * mMultiplier);
			// The multiplier can push the gray past 255, and the value is used as an index into
			// the 256-entry table.
			tmpGreyValue = Math.max(Math.min(tmpGreyValue, 255), 0);						
			
			mWorkingOutputPixels[i] = mLookUpTable[tmpGreyValue];
			
		}
	}
	
	private void generateLookUpTable(){
		mLookUpTable = new int[256];
		int tmpGrayValue;
		for (int i = 0; i < 256; i++){			
			// Each level i becomes i - (255 - i) / 1.25, truncated and clamped. 255 stays 255, 200
			// gives 200 - 44 = 156, and every level up to 113 gives 0.
			tmpGrayValue = (int) (i - ((255 - i) / 1.25f));
			tmpGrayValue = Math.max(Math.min(tmpGrayValue, 255), 0);
			mLookUpTable[i] = Color.rgb(tmpGrayValue, tmpGrayValue, tmpGrayValue);
		}
	}

}

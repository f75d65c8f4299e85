/*
 * Blurs an image by averaging each pixel with eight neighbours spaced a chosen radius apart, with
 * the centre pixel counting more. Either processThread sets the radius and centre weight, splits
 * the rows into three overlapping bands for worker threads and spins until all three finish. blur
 * walks one band, and gaussMatrix computes and writes each output pixel from the input array.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;
import android.util.Log;

import cz.briralix.sefart.datatypes.EnumIntensity2;
import cz.briralix.sefart.utilities.PixelOperation;

public class FilterBlur {
	
    private boolean mInitialized = true;
    private int [] mWorkingInputPixels; // bude obsahovat vstupni obrazcek
    private int [] mWorkingOutputPixels; // bude obsahovat zpracovany obrazek
    private int mPixelsCount;
    private int mWidth;
    private int mHeight;
    private int mRadius;
    private int mCenterStrength;

    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;
    
    public FilterBlur(int[] inputParent, int[] outputParent, int aWidth, int aHeight) {
    	mWidth = aWidth;
    	mHeight = aHeight;
    	mWorkingInputPixels = inputParent;
    	mWorkingOutputPixels = outputParent;
        mPixelsCount = mWidth * mHeight;

	}
    
    
	/**
	 * LOW intensity uses centre weight 3 with radius 1 (small size) or 4. Any other intensity uses
	 * weight 2 with radius 2 or 6, which gives a wider, flatter blur.
	 */
	public void processThread(EnumIntensity2 aIntensity, boolean aSmallSize) {
		if(aIntensity == EnumIntensity2.LOW) {
			mCenterStrength = 3;
			if(aSmallSize) {
				mRadius = 1;
			} else {
				mRadius = 4;
			}
			
		} else {
			mCenterStrength = 2;
			if(aSmallSize) {
				mRadius = 2;
			} else {
				mRadius = 6;
			}
			
		}
		
        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;
        java.lang.System.currentTimeMillis();
        
		new Thread(new Runnable() {
			public void run() {
				// Bands overlap by five rows. The overlapping rows are computed twice from the
				// unchanged input and so get the same value, provided input and output are
				// different arrays.
				blur(0, mHeight / 3 + 5);
				mThreadDone_1 = true;
			} }).start();
		new Thread(new Runnable() {
			public void run() {
				blur( mHeight / 3, mHeight / 3 * 2); 
				mThreadDone_2 = true;
			}			}).start();
		new Thread(new Runnable() {
			public void run() {
				blur( mHeight / 3 * 2 - 5, mHeight);
				mThreadDone_3 = true;
			}			}).start();
        // Returns only after all three bands have finished.
        while (! mThreadDone_1 || ! mThreadDone_2 || ! mThreadDone_3) {}
		
	}
	

	/**
	 * Runs the same banded blur with a caller-chosen radius and centre weight.
	 */
	public void processThread(int aRadius, int aCenterStrength) {
		
		this.mCenterStrength = aCenterStrength;
		this.mRadius = aRadius;
		
        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;
        java.lang.System.currentTimeMillis();
        
		new Thread(new Runnable() {
			public void run() {
				blur(0, mHeight / 3 + 5);
				mThreadDone_1 = true;
			} }).start();
		new Thread(new Runnable() {
			public void run() {
				blur( mHeight / 3, mHeight / 3 * 2); 
				mThreadDone_2 = true;
			}			}).start();
		new Thread(new Runnable() {
			public void run() {
				blur( mHeight / 3 * 2 - 5, mHeight);
				mThreadDone_3 = true;
			}			}).start();
        while (! mThreadDone_1 || ! mThreadDone_2 || ! mThreadDone_3) {}
		
	}
	


    private void blur(int start, int end) {
    	
    	// Each band logs its own elapsed time.
    	long startTime = java.lang.System.currentTimeMillis();
        PixelOperation mPixelOperation = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);
        for (int y = start; y < end; y++) {
        	for (int x = 0; x < mWidth; x++) {
        		gaussMatrix(mPixelOperation, x, y, mRadius, mCenterStrength );
        	}
        }
        long time = java.lang.System.currentTimeMillis() - startTime;
		Log.i("ActivityFilterBlur", "[gauss] Time: " + String.valueOf(time));

    }

    
    
    private void gaussMatrix(PixelOperation aPixelOperation, int aX, int aY, int aRadius, int aCenterStrength) {
        int red = 0;
        int green = 0;
        int blue = 0;
        int cntPixels = 0;
        int multiplyCoeficient;

        // The nine sample points form a grid with spacing aRadius. Because the grid is symmetric,
        // pairing dy with x and dx with y still visits the same nine points.
        for (int dy = -1; dy <= 1; dy++) {
        	for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) {
                    multiplyCoeficient = aCenterStrength;
                } else {
                    multiplyCoeficient = 1;
                }
        		
            int pixel = aPixelOperation.getSafePixel(aX + dy * aRadius, aY + dx * aRadius);
            red += ((pixel & 0x00FF0000) >> 16) * multiplyCoeficient;
            green += ((pixel & 0xFF00) >> 8) * multiplyCoeficient;
            blue += (pixel & 0xFF) * multiplyCoeficient;
            // The total weight is 8 plus the centre strength. For example, weight 3 with eight
            // neighbours at red 110 and a centre red of 0 gives 880 / 11 = 80.
            cntPixels += multiplyCoeficient;
        	}

        }
        if(cntPixels > 1) {
        	
	        red /= cntPixels;
	        green /= cntPixels;
	        blue /= cntPixels;
	        
        }
        
		// Written as opaque RGB from integer averages, so fractions are truncated.
		mWorkingOutputPixels[aY*mWidth+aX] = Color.rgb(red, green, blue);
    }

}

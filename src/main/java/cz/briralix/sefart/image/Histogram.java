/*
 * Builds per-channel histograms and intensity ranges from packed pixels, in RGB through createRGB
 * and in HSV through createHSV. Each method sets its own validity flag, and invalidate clears
 * both. The getters return the internal arrays themselves.
 */
package cz.briralix.sefart.image;

import cz.briralix.sefart.filters.ColorSpaceHSV;

public class Histogram {
	
	private int mMinCLIntensity;
	private int mMaxCLIntensity;
	private int mMinHSVIntensity;
	private int mMaxHSVIntensity;
	private int mMinBWIntensity;
	private int mMaxBWIntensity;
	
	private int[] mRedHst = new int[256];
	private int[] mGreenHst = new int[256];
	private int[] mBlueHst = new int[256];
	private int[] mHHst = new int[360];
	private int[] mSHst = new int[256];
	private int[] mVHst = new int[256];
	
	private boolean mValidRGB = false;
	private boolean mValidHSV = false;

	public Histogram() {
	}

	public void invalidate() {
		mValidRGB = false;
		mValidHSV = false;
	}
	
	public boolean isValidRGB() {
		return mValidRGB;
	}
	
	public boolean isValidHSV() {
		return mValidHSV;
	}
	
	/**
	 * Counts are added to the existing arrays, and nothing here clears them, so a repeated call
	 * adds to the earlier counts. With size 0 the stored minimums stay 255 and the maximums 0.
	 */
	public void createRGB (int[] pixels, int size) {
		int grayValue;
		int grayMinCL  = 255;
		int grayMaxCL = 0;
		int grayMinBW  = 255;
		int grayMaxBW = 0;
		
		for(int i=0; i<size; i++) {
			int r = (pixels[i] & 0x00FF0000) >> 16;
			int g = (pixels[i] & 0x0000FF00) >> 8;
			int b = pixels[i] & 0x000000FF;
			
			// The luma weights sum to 1, which keeps grayValue within 0 to 255.
			grayValue = (int) (0.3f * (float)r + 0.55f * (float)g + 0.15f * (float)b);
			
			mRedHst[r]++;
			mGreenHst[g]++;
			mBlueHst[b]++;
			
			// The colour range tracks the darkest channel and the brightest channel seen in any
			// pixel, not the range of one channel alone.
			int i_min = Math.min(r, Math.min(g, b));
			if(i_min < grayMinCL) grayMinCL = i_min;
			
		    int i_max = Math.max(r, Math.max(g, b));
		    if(i_max > grayMaxCL) grayMaxCL = i_max;
		    
		    if(grayValue < grayMinBW) grayMinBW = grayValue;
		    
		    if(grayValue > grayMaxBW) grayMaxBW = grayValue;
		}
		
		mMinCLIntensity = grayMinCL;
		mMaxCLIntensity = grayMaxCL;
		mMinBWIntensity = grayMinBW;
		mMaxBWIntensity = grayMaxBW;
		
		mValidRGB = true;
	}
	
	public void createHSV(int[] pixels, int size) {

		ColorSpaceHSV hsv = new ColorSpaceHSV();
		int grayMinHSV  = 255;
		int grayMaxHSV = 0;
		
		for(int i=0; i<size; i++) {
			
			hsv.RGBtoHSV(pixels[i]);
			mHHst[hsv.getHue()]++;
			// Saturation is scaled by 255 and truncated to form its histogram index.
			mSHst[(int)(hsv.getSaturation()*255.0f)]++;
			mVHst[hsv.getValue()]++;
			
			// The HSV range uses value only, starting from 255 and 0 as createRGB does.
			if(hsv.getValue() < grayMinHSV) grayMinHSV = hsv.getValue();
		    if(hsv.getValue() > grayMaxHSV) grayMaxHSV = hsv.getValue();
		}
		
		mMinHSVIntensity = grayMinHSV;
		mMaxHSVIntensity = grayMaxHSV;
		
		mValidHSV = true;
	}
	
	public int[] getHHst() {
	    return mHHst;
	}
	
    public int getHHst(int index) {
        return mHHst[index];
    }
	
	public int[] getSHst() {
	    return mSHst;
	}
	
	public int[] getVHst() {
	    return mVHst;
	}
	
	public int getMinCLIntensity() {
		return mMinCLIntensity;
	}
	
	public int getMaxCLIntensity() {
		return mMaxCLIntensity;
	}

	public int getMinBWIntensity() {
		return mMinBWIntensity;
	}
	
	public int getMaxBWIntensity() {
		return mMaxBWIntensity;
	}
}

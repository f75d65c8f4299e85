/*
 * Turns an image gray while keeping the colors of pixels whose hue is close to a chosen hue,
 * fading between the two in a soft band. process() splits the pixel array into three ranges, runs
 * each on its own thread through processFilterInThreads, and spins until all three volatile done
 * flags are set, so it returns only after every output pixel is written.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

public class FilterBWColor implements FilterProcessInterface, FilterThreadProcessSimpleInterface {

	final private int[] mWorkingInputPixels;
	final private int[] mWorkingOutputPixels;
	final private int mPixelsCount;
	private EnumFilters	mFilter;
	private int mHue;
	private int	mHueFromSoft;
	private int	mHueFromHard;
	private int	mHueToHard;
	private int	mHueToSoft;

	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;

	public FilterBWColor(int[] pixels, int[] workPixels, int count, int hue, EnumFilters filterName) {
		mPixelsCount = count;
		mWorkingInputPixels = pixels;
		mWorkingOutputPixels = workPixels;
		mHue = hue;
		// Hues within 15 degrees of mHue keep full color and the band out to 30 degrees fades;
		// wrapping keeps the bounds in 0..359, so hue 10 gives 340, 355, 25 and 40.
		mHueFromSoft = normalizeHue(mHue-30);
		mHueFromHard = normalizeHue(mHue-15);
		mHueToHard = normalizeHue(mHue+15);
		mHueToSoft = normalizeHue(mHue+30);
		mFilter = filterName;
	}

	@Override
	public void process() {
    	mThreadDone_1 = false;
    	mThreadDone_2 = false;
    	mThreadDone_3 = false;

		// run threads
		new Thread(new Runnable(){ 
			public void run(){
				// Each thread passes an exclusive end index, and the last range takes the
				// remainder, so 10 pixels split as 0-3, 3-6 and 6-10.
				processFilterInThreads(0, mPixelsCount/3); 
				mThreadDone_1 = true;
			} 
		}).start();  

		new Thread(new Runnable(){ 
			public void run(){
				processFilterInThreads(mPixelsCount/3, (mPixelsCount/3)*2); 
				mThreadDone_2 = true;
			} 
		}).start();  

		new Thread(new Runnable(){ 
			public void run(){
				processFilterInThreads((mPixelsCount/3)*2, mPixelsCount);
				mThreadDone_3 = true;
			} 
		}).start();

		// thread synchronization during execution
		while ( !mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3) {
		}
	}

	@Override
	public void processFilterInThreadsPreProcess() {
	}
	
	@Override
	public void processFilterInThreadsPostProcess() {
	}
	
	@Override
	public void processFilterInThreads(int firstPixel, int countPixel) {
		// The second argument is used as the exclusive end index, not as a count.
		bw_color(firstPixel, countPixel);
	}

	private void bw_color(int pixelStart, int pixelFinish) {
		ColorSpaceHSV hsv = new ColorSpaceHSV();

		for (int i = pixelStart; i < pixelFinish; i++) {
			int rgb = mWorkingInputPixels[i];
			int mask_red = (rgb & 0x00FF0000) >> 16;
			int mask_green = (rgb & 0x0000FF00) >> 8;
			int mask_blue = (rgb & 0x000000FF);
			float percentage = 0.0f;
			// Any other filter leaves percentage at 0, so every pixel becomes gray.
			if (mFilter == EnumFilters.BW_COLOR_RED) {
				percentage = hsv.isInHueRGB(mask_red, mask_green, mask_blue, mHueFromSoft, mHueFromHard, mHueToHard, mHueToSoft);
			}

			if (percentage <= 0.05f) {
				// Luminance weights 0.22, 0.69 and 0.09 add up to 1.
				int intensity = Math.max(Math.min((int)(mask_red * 0.22 + mask_green * 0.69 + mask_blue * 0.09),255),0);
				mWorkingOutputPixels[i] = Color.rgb(intensity, intensity, intensity);
			} else if (percentage >= 0.95f) {
				mWorkingOutputPixels[i] = mWorkingInputPixels[i];
			} else {
				// mix gray intensity with original color by hue match
				float intensity = (int)(mask_red * 0.22 + mask_green * 0.69 + mask_blue * 0.09) * (1.0f - percentage);
				int red = Math.min((int)(mask_red * percentage + intensity),255);
				int green = Math.min((int)(mask_green * percentage + intensity),255);
				int blue = Math.min((int)(mask_blue * percentage + intensity),255);
				red = Math.max(red, 0);
				green = Math.max(green, 0);
				blue = Math.max(blue, 0);
				mWorkingOutputPixels[i] = Color.rgb(red, green, blue);
			}
		}
	}

	/**
	 * Corrects a single wrap, which is enough for mHue in 0..359 plus or minus 30.
	 */
	private int normalizeHue(int hue) {
		if (hue >= 360) { return (hue - 360); }
		if (hue < 0) { return (hue + 360); }
		return hue;
	}
}

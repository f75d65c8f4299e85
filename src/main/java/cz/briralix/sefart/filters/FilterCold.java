/*
 * Gives each input pixel a cool, blue-weighted tone and writes the result at the same index of the
 * output array. process splits the pixels into three ranges and runs cold on each range in its own
 * thread. It then spins until all three done flags are set. processFilterInThreads lets an outside
 * caller run any sub-range instead, and its pre- and post-steps are empty.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

public class FilterCold implements FilterProcessInterface, FilterThreadProcessSimpleInterface {

	private int mPixelsCount;
	private int[] mWorkingInputPixels;
	private int[] mWorkingOutputPixels;
	/**
	 * A worker sets its flag only after its whole range is written. Because the flag is volatile,
	 * reading true also makes that worker's pixel writes visible to the thread waiting in process.
	 */
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;

	public FilterCold(int[] inputPixels, int[] outputPixels, int pixelsCount) {

		mPixelsCount = pixelsCount;
		mWorkingInputPixels = inputPixels;
		mWorkingOutputPixels = outputPixels;

	}

	@Override
	public void process() {

		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;

		// the image is processed in three parallel parts
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The ranges come from integer division, so the last range takes the remainder:
				// for 10 pixels the ranges are 0 to 3, 3 to 6 and 6 to 10.
				cold(0, mPixelsCount / 3);
				mThreadDone_1 = true;
			}

		}).start();

		new Thread(new Runnable() {

			@Override
			public void run() {
				cold(mPixelsCount / 3, mPixelsCount / 3 * 2);
				mThreadDone_2 = true;
			}

		}).start();

		new Thread(new Runnable() {

			@Override
			public void run() {
				cold(mPixelsCount / 3 * 2, mPixelsCount);
				mThreadDone_3 = true;
			}

		}).start();

		// busy-wait until all parts are finished
		while (!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3) {
		}

	}

	@Override
	public void processFilterInThreads(int from, int to) {
		cold(from, to);
	}

	@Override
	public void processFilterInThreadsPreProcess() {
	}

	@Override
	public void processFilterInThreadsPostProcess() {
	}

	private void cold(int from, int to) {

		for (int i = from; i < to; i++) {

			float r, g, b;
			double intensity;

			final int id = mWorkingInputPixels[i];
			r = (id & 0x00FF0000) >> 16;
			g = (id & 0x0000FF00) >> 8;
			b = (id & 0x000000FF);

			int sepIntensityRed, sepIntensityGreen, sepIntensityBlue;

			// Each channel gets its own weighted mix, with blue weighted most, then scaled and
			// lifted by a constant; black (0,0,0) gives 49, 46 and 41 here.
			intensity = (0.25 * r + 0.25 * g + 0.79 * b);
			sepIntensityRed = (int) (.75 * intensity + 49.6);
			intensity = (0.35 * r + 0.35 * g + 0.88 * b);
			sepIntensityGreen = (int) (.76 * intensity + 46.4);
			intensity = (0.45 * r + 0.55 * g + 1.05 * b);
			sepIntensityBlue = (int) (.78 * intensity + 41.85);

			// Keeps 36% of the original channel and adds 57% of the mix, so black becomes (27, 26,
			// 23) after truncation.
			r = (int) (0.36 * r + 0.57 * sepIntensityRed);
			g = (int) (0.36 * g + 0.57 * sepIntensityGreen);
			b = (int) (0.36 * b + 0.57 * sepIntensityBlue);

			// Only the top is clamped; white reaches 260 in red here and is cut to 255.
			r = Math.min((int) r, 255);
			g = Math.min((int) g, 255);
			b = Math.min((int) b, 255);

			mWorkingOutputPixels[i] = Color.rgb((int) r, (int) g, (int) b);

		}

	}

}

/*
 * Maps each pixel's stretched grey intensity to a four-colour gradient whose hues are rotated by a
 * value read from Settings, giving a two-tone look. The constructor builds the gradient once from
 * four fixed base colours. processFilterInThreadsPreProcess rebuilds the histogram from the input
 * and sets the contrast multiplier. duoChrome then reads the input array and writes gradient
 * colours to the same indices of the output array. process runs that setup and then three threads
 * over disjoint thirds, spinning on volatile flags until all are done.
 */
package cz.briralix.sefart.filters;

import cz.briralix.sefart.image.Histogram;
import cz.briralix.sefart.settings.Settings;

public class FilterDuoChrome implements FilterProcessInterface, FilterThreadProcessSimpleInterface {

	private ColorGradient mColorGradient;
	private int mPixelsCount;
	private int[] mWorkingInputPixels;
	private int[] mWorkingOutputPixels;
	private float mMultiplier;
	private EnumFilters mFilter;
	private Histogram mHistogram;

	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;

	public FilterDuoChrome(final int[] inputPixels, final int[] outputPixels, final int pixelsCount,
			final EnumFilters mFilter) {

		mPixelsCount = pixelsCount;
		mWorkingInputPixels = inputPixels;
		mWorkingOutputPixels = outputPixels;
		this.mFilter = mFilter;

		mHistogram = new Histogram();

		int black, shadow, light, core;

		ColorSpaceHSV hsv = new ColorSpaceHSV();
		// The hue is read once here, so a later change in Settings only takes effect in a new
		// instance.
		int duoFilterHue = Settings.getInstance().getDuoFilterHue();

		// base gradient colors shifted by the hue chosen in the settings
		hsv.setRGB(0x6E2626);
		// One ColorSpaceHSV is reused, so each colour must run setRGB, then addHueRGB, then
		// getRGBfromHSV in that order. All four colours get the same shift; a setting of 28 passes
		// 0.
		hsv.addHueRGB(duoFilterHue - 28);
		black = hsv.getRGBfromHSV();

		hsv.setRGB(0xA30606);
		hsv.addHueRGB(duoFilterHue - 28);
		shadow = hsv.getRGBfromHSV();

		hsv.setRGB(0xF0E350);
		hsv.addHueRGB(duoFilterHue - 28);
		light = hsv.getRGBfromHSV();

		hsv.setRGB(0xFEE7B0);
		hsv.addHueRGB(duoFilterHue - 28);
		core = hsv.getRGBfromHSV();

		// The four rotated colours are joined with two stops at 0.15 and 0.82.
		mColorGradient = new ColorGradient(black, shadow, light, core, 0.15f, 0.82f);

	}

	@Override
	public void process() {

		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;

		processFilterInThreadsPreProcess();

		// the image is processed in three parallel parts
		new Thread(new Runnable() {

			@Override
			public void run() {
				duoChrome(0, mPixelsCount / 3);
				mThreadDone_1 = true;
			}

		}).start();

		new Thread(new Runnable() {

			@Override
			public void run() {
				duoChrome(mPixelsCount / 3, mPixelsCount / 3 * 2);
				mThreadDone_2 = true;
			}

		}).start();

		new Thread(new Runnable() {

			@Override
			public void run() {
				duoChrome(mPixelsCount / 3 * 2, mPixelsCount);
				mThreadDone_3 = true;
			}

		}).start();

		// busy-wait until all parts are finished
		while (!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3) {
		}

	}

	@Override
	public void processFilterInThreadsPreProcess() {
		// Must run before duoChrome, which divides nothing itself but needs the minimum and the
		// multiplier. A zero intensity span falls back to a multiplier of 1.
		mHistogram.createRGB(mWorkingInputPixels, mPixelsCount);
		if (mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity() == 0)
			mMultiplier = 1;
		else
			mMultiplier = 255f / (mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity());
	}

	@Override
	public void processFilterInThreadsPostProcess() {
	}

	@Override
	public void processFilterInThreads(int from, int to) {
		duoChrome(from, to);
	}

	private void duoChrome(int from, int to) {

		for (int i = from; i < to; i++) {

			float intensity = ColorFilter.convertToGrayIntensity(mWorkingInputPixels[i], 0.3f, 0.55f, 0.15f);

			// Same mapping as the other tone filters: with a minimum of 0 and a multiplier of 1,
			// intensity 128 lands at about 0.50, and values below about 33.3 go to the gradient's
			// first colour.
			float tmp = (intensity - mHistogram.getMinBWIntensity()) * mMultiplier;
			tmp *= 1.35f;
			tmp -= 45;
			tmp /= 255f;
			tmp = Math.min(tmp, 1f);
			tmp = Math.max(tmp, 0f);
			mWorkingOutputPixels[i] = mColorGradient.process(tmp);
		}

	}

}

/*
 * Recolours an image into one of several tinted styles picked by an EnumFilters value. Both entry
 * paths first compute a contrast multiplier from the histogram's black-and-white range and run
 * BasicFilters.fadeoutThread on the input and output arrays. The per-pixel pass then reads from
 * the output array and rewrites it in place, so it works on whatever that step leaves there.
 * process does this setup and then runs three threads over disjoint thirds of the pixels, spinning
 * on volatile flags until all three finish. A caller using processFilterInThreads must call
 * processFilterInThreadsPreProcess first, because mHistogram and mMultiplier are set there.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

import cz.briralix.sefart.datatypes.EnumIntensity3;
import cz.briralix.sefart.image.Histogram;
import cz.briralix.sefart.image.Image;

public class FilterColorNeo implements FilterProcessInterface, FilterThreadProcessSimpleInterface {

	private int mWidth;
	private int mHeight;
	private int mPixelsCount;
	private int[] mWorkingInputPixels;
	private int[] mWorkingOutputPixels;
	private Histogram mHistogram;
	/**
	 * Stretches the histogram's black-and-white intensity span to 0..255; for a span of 0..127 it
	 * is 255/127, about 2.01.
	 */
	private float mMultiplier;
	private EnumFilters mFilterSpecific;
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;

	public FilterColorNeo(int[] inputPixels, int[] outputPixels, final int width, final int height, final EnumFilters specificFilterType) {

		mWidth = width;
		mHeight = height;
		mWorkingInputPixels = inputPixels;
		mWorkingOutputPixels = outputPixels;
		mPixelsCount = mWidth * mHeight;
		mFilterSpecific = specificFilterType;

	}

	@Override
	public void process() {

		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;

		// process reuses the histogram held by the Image singleton and builds RGB data only when
		// that histogram reports it is not valid.
		mHistogram = Image.getInstance().getHistogram();
		if (!mHistogram.isValidRGB())
			mHistogram.createRGB(mWorkingInputPixels, mPixelsCount);
		// A flat image has a zero span; a multiplier of 1 avoids dividing by zero.
		if (mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity() == 0)
			mMultiplier = 1;
		else
			mMultiplier = 255f / (mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity());

		// Runs before any worker starts, because every worker reads its pixels from the output
		// array this call is given.
		BasicFilters.fadeoutThread(mWorkingInputPixels, mWorkingOutputPixels, mWidth, mHeight, EnumIntensity3.LOW);

		// the image is processed in three parallel parts
		new Thread(new Runnable() {

			@Override
			public void run() {
				colorNeoThread(0, mPixelsCount / 3);
				mThreadDone_1 = true;
			}

		}).start();

		new Thread(new Runnable() {

			@Override
			public void run() {
				colorNeoThread(mPixelsCount / 3, mPixelsCount / 3 * 2);
				mThreadDone_2 = true;
			}

		}).start();

		new Thread(new Runnable() {

			@Override
			public void run() {
				colorNeoThread(mPixelsCount / 3 * 2, mPixelsCount);
				mThreadDone_3 = true;
			}

		}).start();

		// busy-wait until all parts are finished
		while (!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3) {
		}

	}

	@Override
	public void processFilterInThreadsPreProcess() {
		// Unlike process, this path always rebuilds the RGB histogram from the current input,
		// keeping an existing Histogram object if there is one.
		if (mHistogram == null)
			mHistogram = new Histogram();
		mHistogram.createRGB(mWorkingInputPixels, mPixelsCount);
		if (mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity() == 0)
			mMultiplier = 1;
		else
			mMultiplier = 255f / (mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity());

		BasicFilters.fadeoutThread(mWorkingInputPixels, mWorkingOutputPixels, mWidth, mHeight, EnumIntensity3.LOW);
	}

	@Override
	public void processFilterInThreadsPostProcess() {
	}

	@Override
	public void processFilterInThreads(int from, int to) {
		colorNeoThread(from, to);
	}

	/**
	 * Each call builds its own ColorSpaceHSV and gradient as locals, so concurrent calls share
	 * only the pixel arrays, the histogram and the multiplier. Each call reads and writes only
	 * indices from..to-1.
	 */
	private void colorNeoThread(int from, int to) {

		float r1, g1, b1, intensity;
		final ColorSpaceHSV hsv = new ColorSpaceHSV();
		ColorGradient colorGradient = null;

		switch (mFilterSpecific) {
		case COLOR_NEO_RED:

			int col1 = 0x380034;
			int col2 = 0x433927;
			int col3 = 0xA6472C;
			int col4 = 0xF42800;
			int col5 = 0xFF8558;
			int col6 = 0xF2DEDD;
			colorGradient = new ColorGradient(col1, col2, col3, col4, col5, col6, .2f, .4f, .6f, .8f);

			for (int i = from; i < to; i++) {

				final int id = mWorkingOutputPixels[i];
				r1 = (id & 0x00FF0000) >> 16;
				g1 = (id & 0x0000FF00) >> 8;
				b1 = (id & 0x000000FF);

				intensity = ColorFilter.convertToGrayIntensity(r1, g1, b1, .3f, .55f, .15f);
				// Maps intensity to a gradient position in [0,1]: stretch, raise contrast by 1.35,
				// drop by 45, then normalise. With a minimum of 0 and a multiplier of 1, intensity
				// 128 gives (172.8 − 45) / 255 ≈ 0.50. Anything below about 33.3 becomes 0, and
				// anything above about 222.2 becomes 1.
				float tmp = (intensity - mHistogram.getMinBWIntensity()) * mMultiplier;
				tmp *= 1.35f;
				tmp -= 45f;
				tmp /= 255f;
				tmp = Math.min(tmp, 1f);
				tmp = Math.max(tmp, 0f);
				final int colInt = colorGradient.process(tmp);
				int colorNeo;
				// The shift darkens shadows and lifts highlights: intensity 0 gives −19.6, 128
				// gives about +3.0 and 255 gives +25.5.
				float w = (255 - intensity) / 1.3f;
				float shift = (intensity - w) * .1f;

				float reductionMultiplier = 0.90f;

				// Mixes 35% gradient colour with 65% of the pixel, scales by 0.9 and adds the
				// shift. Each cast truncates toward zero before the next step.
				colorNeo = (colInt & 0x00FF0000) >> 16;
				r1 = (int) ((colorNeo * 0.35f + r1 * 0.65f) * reductionMultiplier + shift);
				colorNeo = (colInt & 0x0000FF00) >> 8;
				g1 = (int) ((colorNeo * 0.35f + g1 * 0.65f) * reductionMultiplier + shift);
				colorNeo = (colInt & 0x000000FF);
				b1 = (int) (shift + (colorNeo * 0.35f + b1 * 0.65f) * reductionMultiplier);

				int overlayStrengthFallout = 100;
				int overlayStrengthStart = 115;
				// Whatever colour reduceHueRGB returns for these two strength values is blended in
				// at only 16% before clamping to 0..255.
				int overlayHue = hsv.reduceHueRGB((int) r1, (int) g1, (int) b1, overlayStrengthFallout,
						overlayStrengthStart);
				int overlayRed = (overlayHue & 0x00FF0000) >> 16;
				int overlayGreen = (overlayHue & 0x0000FF00) >> 8;
				int overlayBlue = (overlayHue & 0x000000FF);

				r1 = (int) (overlayRed * 0.16f + 0.84f * r1);
				g1 = (int) (overlayGreen * 0.16f + 0.84f * g1);
				b1 = (int) (overlayBlue * 0.16f + 0.84f * b1);

				r1 = Math.max(r1, 0);
				g1 = Math.max(g1, 0);
				b1 = Math.max(b1, 0);
				r1 = Math.min(r1, 255);
				g1 = Math.min(g1, 255);
				b1 = Math.min(b1, 255);

				mWorkingOutputPixels[i] = Color.rgb((int) r1, (int) g1, (int) b1);
			}

			break;

		case COLOR_NEO_GREEN:

			int col1green = 0x380034;
			int col2green = 0x817561;
			int col3green = 0xF2DEDD;
			// Uses a three-colour gradient with a single stop at 0.5, and gives the gradient the
			// larger 65% share.
			colorGradient = new ColorGradient(col1green, col2green, col3green, .5f);

			for (int i = from; i < to; i++) {

				final int id = mWorkingOutputPixels[i];
				r1 = (id & 0x00FF0000) >> 16;
				g1 = (id & 0x0000FF00) >> 8;
				b1 = (id & 0x000000FF);

				intensity = ColorFilter.convertToGrayIntensity(r1, g1, b1, .3f, .55f, .15f);
				float tmp = (intensity - mHistogram.getMinBWIntensity()) * mMultiplier;
				tmp *= 1.35f;
				tmp -= 45f;
				tmp /= 255f;
				tmp = Math.min(tmp, 1f);
				tmp = Math.max(tmp, 0f);
				final int colInt = colorGradient.process(tmp);
				int colorNeo;
				float w = (255 - intensity) / 1.3f;
				float shift = (intensity - w) * .1f;

				float reductionMultiplier = 0.90f;

				colorNeo = (colInt & 0x00FF0000) >> 16;
				r1 = ((colorNeo * 0.65f + r1 * 0.35f) * reductionMultiplier + shift);
				colorNeo = (colInt & 0x0000FF00) >> 8;
				g1 = ((colorNeo * 0.65f + g1 * 0.35f) * reductionMultiplier + shift);
				colorNeo = (colInt & 0x000000FF);
				b1 = (shift + (colorNeo * 0.65f + b1 * 0.35f) * reductionMultiplier);

				r1 = Math.max(r1, 0);
				g1 = Math.max(g1, 0);
				b1 = Math.max(b1, 0);
				r1 = Math.min(r1, 255);
				g1 = Math.min(g1, 255);
				b1 = Math.min(b1, 255);

				int overlayStrengthFallout = 15;
				// The int returned by addHueRGB is stored as the pixel unchanged, without passing
				// through Color.rgb as the other cases do.
				int overlayHue = hsv.addHueRGB((int) r1, (int) g1, (int) b1, overlayStrengthFallout);

				mWorkingOutputPixels[i] = overlayHue;
			}

			break;

		case COLOR_NEO_BLUE:

			int col1blue = 0x040828;
			int col2blue = 0x16353F;
			int col3blue = 0x3B595B;
			int col4blue = 0x5194A5;
			int col5blue = 0xD4CA97;
			int col6blue = 0xFFFFF3;
			// Six-colour gradient with a 55% share, a weaker 0.08 shift and a 0.92 scale. No hue
			// overlay follows.
			colorGradient = new ColorGradient(col1blue, col2blue, col3blue, col4blue, col5blue, col6blue, .2f, .4f, .6f, .8f);

			for (int i = from; i < to; i++) {

				final int id = mWorkingOutputPixels[i];
				r1 = (id & 0x00FF0000) >> 16;
				g1 = (id & 0x0000FF00) >> 8;
				b1 = (id & 0x000000FF);

				intensity = ColorFilter.convertToGrayIntensity(r1, g1, b1, .3f, .55f, .15f);
				float tmp = (intensity - mHistogram.getMinBWIntensity()) * mMultiplier;
				tmp *= 1.35f;
				tmp -= 45f;
				tmp /= 255f;
				tmp = Math.min(tmp, 1f);
				tmp = Math.max(tmp, 0f);
				final int colInt = colorGradient.process(tmp);
				int colorNeo;
				float w = (255 - intensity) / 1.3f;
				float shift = (intensity - w) * .08f;

				float reductionMultiplier = 0.92f;

				colorNeo = (colInt & 0x00FF0000) >> 16;
				r1 = ((colorNeo * 0.55f + r1 * 0.45f) * reductionMultiplier + shift);
				colorNeo = (colInt & 0x0000FF00) >> 8;
				g1 = ((colorNeo * 0.55f + g1 * 0.45f) * reductionMultiplier + shift);
				colorNeo = (colInt & 0x000000FF);
				b1 = (shift + (colorNeo * 0.55f + b1 * 0.45f) * reductionMultiplier);

				r1 = Math.max(r1, 0);
				g1 = Math.max(g1, 0);
				b1 = Math.max(b1, 0);
				r1 = Math.min(r1, 255);
				g1 = Math.min(g1, 255);
				b1 = Math.min(b1, 255);

				mWorkingOutputPixels[i] = Color.rgb((int) r1, (int) g1, (int) b1);
			}

			break;

		case COLOR_NEO_VIOLET:

			for (int i = from; i < to; i++) {

				final int id = mWorkingOutputPixels[i];
				r1 = (id & 0x00FF0000) >> 16;
				g1 = (id & 0x0000FF00) >> 8;
				b1 = (id & 0x000000FF);

				intensity = ColorFilter.convertToGrayIntensity(r1, g1, b1, .3f, .55f, .15f);
				float tmp = (intensity - mHistogram.getMinBWIntensity()) * mMultiplier;
				tmp *= 1.35f;
				tmp -= 45f;
				tmp /= 255f;
				tmp = Math.min(tmp, 1f);
				tmp = Math.max(tmp, 0f);
				// No gradient object is used here; the tint is interpolated linearly from (25, 0,
				// 81) at position 0 to (255, 230, 183) at position 1, so 0.5 gives (140, 115,
				// 132).
				float inverse = 1 - tmp;
				float colorNeoRed = tmp * 255 + 25 * inverse;
				float colorNeoGreen = 230 * tmp + inverse * 0;
				float colorNeoBlue = tmp * 183 + inverse * 81;
				float w = (255 - intensity) / 1.3f;
				float shift = (intensity - w) * .15f;

				float reductionMultiplier = 0.85f;
				int hueSpread = 270;
				int hueSpreadMid = 290;

				r1 = (int) ((colorNeoRed * 0.65f + r1 * 0.35f) * reductionMultiplier + shift);
				g1 = (int) ((colorNeoGreen * 0.65f + g1 * 0.35f) * reductionMultiplier + shift);
				b1 = (int) (shift + (colorNeoBlue * 0.65f + b1 * 0.35f) * reductionMultiplier);

				// Blended in at 10% after the 65/35 mix, which is scaled by 0.85 and shifted with
				// the stronger 0.15 factor.
				int overlayHue = hsv.reduceHueRGB((int) r1, (int) g1, (int) b1, hueSpread, hueSpreadMid);
				int overlayRed = (overlayHue & 0x00FF0000) >> 16;
				int overlayGreen = (overlayHue & 0x0000FF00) >> 8;
				int overlayBlue = (overlayHue & 0x000000FF);

				r1 = (int) (overlayRed * 0.1f + r1 * 0.9f);
				g1 = (int) (overlayGreen * 0.1f + g1 * 0.9f);
				b1 = (int) (overlayBlue * 0.1f + b1 * 0.9f);

				r1 = Math.max(r1, 0);
				g1 = Math.max(g1, 0);
				b1 = Math.max(b1, 0);
				r1 = Math.min(r1, 255);
				g1 = Math.min(g1, 255);
				b1 = Math.min(b1, 255);

				mWorkingOutputPixels[i] = Color.rgb((int) r1, (int) g1, (int) b1);
			}

			break;

		default:

			for (int i = from; i < to; i++) {

				final int id = mWorkingOutputPixels[i];
				r1 = (id & 0x00FF0000) >> 16;
				g1 = (id & 0x0000FF00) >> 8;
				b1 = (id & 0x000000FF);

				intensity = ColorFilter.convertToGrayIntensity(r1, g1, b1, .3f, .55f, .15f);
				float tmp = (intensity - mHistogram.getMinBWIntensity()) * mMultiplier;
				tmp *= 1.35f;
				tmp -= 45f;
				tmp /= 255f;
				tmp = Math.min(tmp, 1f);
				tmp = Math.max(tmp, 0f);
				float inverse = 1 - tmp;
				// The fallback tint runs from (163, 6, 6) at position 0 to (240, 227, 80) at
				// position 1 and is mixed in at 45%.
				float colorNeoRed = 240 * tmp + 163 * inverse;
				float colorNeoGreen = 227 * tmp + inverse * 6;
				float colorNeoBlue = tmp * 80 + inverse * 6;
				float w = (255 - intensity) / 1.3f;
				float shift = (intensity - w) * .1f;

				r1 = (colorNeoRed * .45f + r1 * .55f) * .90f + shift;
				g1 = (colorNeoGreen * .45f + g1 * .55f) * .90f + shift;
				b1 = shift + (colorNeoBlue * .45f + b1 * .55f) * .90f;

				// Reshapes red along a sine curve in degrees. Red 100 gives sin(123.2°) ≈ 0.837
				// and becomes 74. Red 200 gives sin(246.4°) ≈ −0.916 and rises to 238. Values of
				// 225 and above go straight to 255.
				if (r1 < 225) {
					if (r1 < 147)
						r1 = (int) (r1 * (1 + Math.sin(Math.toRadians(1.232f * r1)) / -3.3f));
					else
						r1 = (int) (r1 * (1 + Math.sin(Math.toRadians(1.232f * r1)) / -4.8f));
				} else
					r1 = 255;
				// Final per-channel grade: red ×1.10 − 8 (74 becomes 73), green ×1.21 and blue
				// ×0.65 + 45, then everything is clamped to 0..255.
				r1 = (int) (r1 * 1.10) - 8;
				g1 = (int) (g1 * 1.21);
				b1 = (int) (b1 * .65) + 45;

				r1 = Math.max(r1, 0);
				g1 = Math.max(g1, 0);
				b1 = Math.max(b1, 0);
				r1 = Math.min(r1, 255);
				g1 = Math.min(g1, 255);
				b1 = Math.min(b1, 255);

				mWorkingOutputPixels[i] = Color.rgb((int) r1, (int) g1, (int) b1);
			}

			break;

		}

	}

}

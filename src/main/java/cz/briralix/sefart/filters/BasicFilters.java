/*
 * Darkens an ARGB pixel array toward black outside a central disc and writes the result to a
 * separate output array. fadeout runs every row on the caller's thread. fadeoutThread gives
 * fadeoutCore three row bands, each on its own thread, then waits on three shared volatile flags.
 * Random noise roughens both the disc edge and the fade.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

import cz.briralix.sefart.datatypes.EnumIntensity3;
import cz.briralix.sefart.image.EnumOrientation;
import cz.briralix.sefart.image.Image;

import java.util.Random;

public class BasicFilters {
	public static void fadeout(final int[] inPixels, final int[] outPixels, final int width, final int height, EnumIntensity3 intensity) {
		fadeoutCore(inPixels, outPixels, width, height, 0, height, intensity);
	}

	/**
	 * Each band thread sets its flag when done. Overlapping fadeoutThread calls would share these
	 * same three flags.
	 */
	public static volatile boolean mThreadDone_1 = false;
	public static volatile boolean mThreadDone_2 = false;
	public static volatile boolean mThreadDone_3 = false;
	
	// splits the image into three horizontal bands, each one is processed in its own thread, and waits for all of them
	public static void fadeoutThread(final int[] inPixels, final int[] outPixels, final int width, final int height, final EnumIntensity3 intensity) {
		// These must be cleared before the threads start, or flags left true by an earlier call
		// would end the wait at once.
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;
		
		Thread lT = new Thread(new Runnable() {
			public void run() {
				fadeoutCore(inPixels, outPixels, width, height, 0, height / 3, intensity);
				mThreadDone_1 = true;
			}
		});
		lT.start();
		lT = new Thread(new Runnable() {
			public void run() {
				// With integer division and height 601, the bands are rows 0-199, 200-399 and
				// 400-600, so the last band takes the remainder. The bands don't overlap, so each
				// thread writes only its own rows.
				fadeoutCore(inPixels, outPixels, width, height, height / 3, height / 3 * 2, intensity);
				mThreadDone_2 = true;
			}
		});
		lT.start();
		lT = new Thread(new Runnable() {
			public void run() {
				fadeoutCore(inPixels, outPixels, width, height, height / 3 * 2, height, intensity);
				mThreadDone_3 = true;
			}
		});
		lT.start();
        
        // Reading the volatile flags also makes each band's earlier pixel writes visible once the
        // loop ends.
        while(! mThreadDone_1 || ! mThreadDone_2 || ! mThreadDone_3) {
        	;
        }
	}
	
	public static void fadeoutCore(final int[] inPixels, final int[] outPixels, final int width, final int height, 
			int startHeight, int finishHeight, EnumIntensity3 intensity) {
		// A new generator on each call, so each band thread has its own.
		Random lRandom = new Random();
		
		// main idea:
		// the center area is kept, everything outside gradually fades to black
		
		int lMinSize;
		int lCenterX, lCenterY;
		int lCenterDistance;
		float lStartX, lStartY;
		int lMaxDistanceFromCenter;
		int lX, lY, lPixelOffset;
		float lPercentage;
		int lRed, lGreen, lBlue, lPixel;
		
		lCenterX = width / 2;
		lCenterY = height / 2;
		// Landscape takes the clear radius from half the width; any other orientation takes it
		// from half the height.
		if (Image.getInstance().getOrientation() == EnumOrientation.LANDSCAPE) {
			lMinSize = lCenterX;
		} else {
			lMinSize = lCenterY;
		}
		// Example, 800x600 landscape at a middle level: lMinSize is 400, the clear radius is 100
		// and the fade limit is sqrt(400*400+300*300)*1.5 = 750.
		switch (intensity) {
		case LOW:
			lCenterDistance = (int) (lMinSize * 0.4f); 
			lMaxDistanceFromCenter = (int) ((float) Math.sqrt(lCenterX * lCenterX + lCenterY * lCenterY) * 1.75f);
			break;
		default:
			lCenterDistance = (int) (lMinSize * 0.25f);
			lMaxDistanceFromCenter = (int) ((float) Math.sqrt(lCenterX * lCenterX + lCenterY * lCenterY) * 1.5f);
			break;
		case HIGH:
			lCenterDistance = (int) (lMinSize * 0.15f);
			lMaxDistanceFromCenter = (int) ((float) Math.sqrt(lCenterX * lCenterX + lCenterY * lCenterY) * 1.25f);
			break;
		}

		float lDistanceFromCenter;

		for (lY = startHeight; lY < finishHeight; lY++) {
			for (lX = 0; lX < width; lX++) {
				lStartX = Math.abs(lX - lCenterX);
				lStartY = Math.abs(lY - lCenterY);
				lDistanceFromCenter = (float) Math.sqrt(lStartX * lStartX + lStartY * lStartY);

				lPixelOffset = lY * width + lX;
				lPixel = inPixels[lPixelOffset];
				if (lDistanceFromCenter <= lCenterDistance) {
					// center part, no fade (except fade in random pixels near its border)
					if (lDistanceFromCenter > lCenterDistance * 0.95) {
						// reduce little bit around the center area border
						if (lRandom.nextInt(10) == 1) {
							// In the outer 5% of the clear disc, about one pixel in ten is dimmed
							// to 95%.
							lRed = (lPixel & 0x00FF0000) >> 16;
							lGreen = (lPixel & 0x0000FF00) >> 8;
							lBlue = (lPixel & 0x000000FF);
							// The multiply is done in double and truncated, so 200 becomes 190.
							lRed *= 0.95;
							lGreen *= 0.95;
							lBlue *= 0.95;
							// Color.rgb forces alpha to 255; pixels copied unchanged keep their
							// input alpha.
							outPixels[lPixelOffset] = Color.rgb(lRed, lGreen, lBlue);
						} else {
							outPixels[lPixelOffset] = lPixel;
						}
						
					} else {
						outPixels[lPixelOffset] = lPixel;
					}
				} else if (lDistanceFromCenter >= lMaxDistanceFromCenter) {
					outPixels[lPixelOffset] = 0xFF000000;
				} else {
					// point is somewhere between the center and the border, fade it according to the % distance from center
					lPercentage = (lDistanceFromCenter - lCenterDistance) / (lMaxDistanceFromCenter - lCenterDistance);
					// Continuing the example, a pixel 425 from the center gives (425-100)/650 =
					// 0.5. Noise and the 0.8 scale then give 0.32 to 0.4.
					lPercentage -= lRandom.nextFloat() / 10.0f;
					switch (intensity) {
					case LOW:			// high = the fade out is closer to center, low = to outside
						lPercentage *= 0.75f;
						break;
					default:
						lPercentage *= 0.8f;
						break;
					case HIGH:
						lPercentage *= 0.85f;
						break;
					}
					lPercentage = Math.min(Math.max(lPercentage, 0.0f), 1.0f);
					// After clamping, the value is flipped into a brightness factor, here 0.6 to
					// 0.68.
					lPercentage = 1 - lPercentage;
					
					// now get the color
					lRed = (lPixel & 0x00FF0000) >> 16;
					lGreen = (lPixel & 0x0000FF00) >> 8;
					lBlue = (lPixel & 0x000000FF);
					
					lRed *= lPercentage;
					lGreen *= lPercentage;
					lBlue *= lPercentage;
					
					lRed = Math.min(lRed, 255);
					lGreen = Math.min(lGreen, 255);
					lBlue = Math.min(lBlue, 255);
					
					outPixels[lPixelOffset] = Color.rgb(Math.max(lRed, 0), Math.max(lGreen, 0), Math.max(lBlue, 0));
				}
			}
		}
	}
}

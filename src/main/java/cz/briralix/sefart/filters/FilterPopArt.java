/*
 * Draws a halftone-style pop-art picture: the constructor picks a random row angle and a dot
 * radius scaled from the shorter image side, splits five fixed palettes into channel arrays and
 * wraps the output bitmap in a canvas. process() clears that canvas to black and walks diagonal
 * rows of dots across it. For each dot, getIntensity averages a sparse grid of input pixels; the
 * average brightness, stretched by the shared histogram's range, sets the radius. getColorPalette
 * then maps the average color through getColorDistance to the nearest palette entry, which becomes
 * the fill color. If setup failed, process() draws nothing.
 */
package cz.briralix.sefart.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cz.briralix.sefart.image.Histogram;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

public class FilterPopArt implements FilterProcessInterface {
		/**
		 * Each palette holds five opaque 0xAARRGGBB colors, and its size field bounds every loop
		 * over it.
		 */
		private final int pop_art_a_size = 5;
		private final int[] pop_art_a = new int[] {
			0xff55c1c9, 0xfff87903, 0xfffeed01, 0xfffa5856, 0xffebc177
		} ;
			
		private final int pop_art_b_size = 5;
		private final int[] pop_art_b = new int[] {
			0xff07dada, 0xfffcc650, 0xffae51bb, 0xffff005a, 0xfff9abcc
		} ;
	
		private final int pop_art_c_size = 5;
		private final int[] pop_art_c = new int[] {
			0xffe78554, 0xffffdb78, 0xff329090, 0xffa8b5e1, 0xffbaffde
		} ;
		
		private final int pop_art_d_size = 5;
		private final int[] pop_art_d = new int[] {
			0xff309288, 0xff6bdcc2, 0xfffff9bd, 0xffffb0b3, 0xfff18d8f
		} ;
		
		private final int pop_art_e_size = 5;
		private final int[] pop_art_e = new int[] {
				0xffadbe00, 0xffffef5b, 0xffffefd6, 0xffff7e71, 0xffba0032
		} ;
			
		/**
		 * Per-channel copies of the palettes, filled in the constructor so distance checks need no
		 * unpacking per dot.
		 */
		private int[] pop_art_a_red;
		private int[] pop_art_a_green;
		private int[] pop_art_a_blue;
		
		private int[] pop_art_b_red;
		private int[] pop_art_b_green;
		private int[] pop_art_b_blue;
		
		private int[] pop_art_c_red;
		private int[] pop_art_c_green;
		private int[] pop_art_c_blue;
		
		private int[] pop_art_d_red;
		private int[] pop_art_d_green;
		private int[] pop_art_d_blue;
		
		private int[] pop_art_e_red;
		private int[] pop_art_e_green;
		private int[] pop_art_e_blue;
	
	private int[] mWorkingInputPixels;
	Canvas mOutputCanvas;
	private int mHeight;
	private int mWidth;
	private int[] mTemporaryPixels;
	private int mPixelsCount;
	
	/**
	 * Cleared when the bitmap is immutable or an allocation throws OutOfMemoryError; process()
	 * checks it before touching the canvas.
	 */
	private boolean mInitialized = true;
	private float mAngle;
	private int mMaxRadius;
	private int mDeltaX;
	private int mDeltaY;
	private EnumFilters mFilter;
	Bitmap mWorkingOutputBitmap;
	
	public FilterPopArt(int [] workingInputPixels, Bitmap outputBitmap, int width, int height, EnumFilters filter) {  
		mWidth = width;
		mHeight = height;
		mWorkingInputPixels = workingInputPixels;
		mWorkingOutputBitmap = outputBitmap;
		mPixelsCount = mWidth * mHeight;
		mFilter = filter;
		
		Random r = new Random();
		// The row angle is 4 to 68 degrees.
		mAngle = (float)Math.toRadians(r.nextInt(65)+4);	
		
		// The divisor grows for small images and shrinks for very large ones. For example, a
		// shorter side of 1000 gives x=300 and multi=-12, so the divisor is 140..164 and the
		// radius is 7 or 6. A shorter side of 2000 gives multi=-2 and a radius of 11..13. A
		// shorter side of 100 yields 0, which process() later raises to 1.
		int minSize = 1300;
		int min = mWidth<mHeight?mWidth:mHeight;
		
		int x = minSize-min;
		int multi = 0;
		if (x > 0) {
			multi = (x/25)*-1;
		}
		else if (min>1800) {
			multi = x /300;
		}
		mMaxRadius = min / (152 + r.nextInt(25) + multi);
		
		// A Canvas can only draw into a mutable bitmap.
		if (mWorkingOutputBitmap.isMutable() == true) {
			try {
				mOutputCanvas = new Canvas(mWorkingOutputBitmap);
			}
			catch (OutOfMemoryError ex) {
				// Unable to allocate memory
				mInitialized = false;
				mOutputCanvas = null;
			}
		}
		else {
			// Target bitmap is not mutable
			mInitialized = false;
		}
		
		int c;
		
		pop_art_a_red = new int[pop_art_a_size];
		pop_art_a_green = new int[pop_art_a_size];
		pop_art_a_blue = new int[pop_art_a_size];
		
		for (int i=0; i<pop_art_a_size; i++) {
			c = pop_art_a[i];
			// Masks and shifts pull the red, green and blue bytes out of each 0xAARRGGBB color;
			// alpha is dropped.
			pop_art_a_red[i] = (c & 0xff0000) >> 16;
			pop_art_a_green[i] = (c & 0x00ff00) >> 8;
			pop_art_a_blue[i] = (c & 0x0000ff);
		}
		
		pop_art_b_red = new int[pop_art_b_size];
		pop_art_b_green = new int[pop_art_b_size];
		pop_art_b_blue = new int[pop_art_b_size];
		
		for (int i=0; i<pop_art_b_size; i++) {
			c = pop_art_b[i];
			pop_art_b_red[i] = (c & 0xff0000) >> 16;
			pop_art_b_green[i] = (c & 0x00ff00) >> 8;
			pop_art_b_blue[i] = (c & 0x0000ff);
		}
		
		pop_art_c_red = new int[pop_art_c_size];
		pop_art_c_green = new int[pop_art_c_size];
		pop_art_c_blue = new int[pop_art_c_size];
		
		for (int i=0; i<pop_art_c_size; i++) {
			c = pop_art_c[i];
			pop_art_c_red[i] = (c & 0xff0000) >> 16;
			pop_art_c_green[i] = (c & 0x00ff00) >> 8;
			pop_art_c_blue[i] = (c & 0x0000ff);
		}
		
		pop_art_d_red = new int[pop_art_d_size];
		pop_art_d_green = new int[pop_art_d_size];
		pop_art_d_blue = new int[pop_art_d_size];
		
		for (int i=0; i<pop_art_d_size; i++) {
			c = pop_art_d[i];
			pop_art_d_red[i] = (c & 0xff0000) >> 16;
			pop_art_d_green[i] = (c & 0x00ff00) >> 8;
			pop_art_d_blue[i] = (c & 0x0000ff);
		}
		
		pop_art_e_red = new int[pop_art_e_size];
		pop_art_e_green = new int[pop_art_e_size];
		pop_art_e_blue = new int[pop_art_e_size];
		
		for (int i=0; i<pop_art_e_size; i++) {
			c = pop_art_e[i];
			pop_art_e_red[i] = (c & 0xff0000) >> 16;
			pop_art_e_green[i] = (c & 0x00ff00) >> 8;
			pop_art_e_blue[i] = (c & 0x0000ff);
		}
		
		
		try {
			mTemporaryPixels = new int[mPixelsCount];
		}
		catch (OutOfMemoryError ex) {
			// Unable to allocate memory
			mInitialized = false;
			mTemporaryPixels = null;
		}
	}

	@Override
	public void process() { 
		if (mInitialized == true) {
			Histogram histogram;
			int min;
			int max;
			
			float coef;
			int d;
			
			// The histogram belongs to the shared Image instance and is built from the input
			// pixels only when it is not already valid.
			histogram = Image.getInstance().getHistogram();
			if (histogram.isValidRGB() == false)
				histogram.createRGB(mWorkingInputPixels, mPixelsCount);
			
			max = histogram.getMaxBWIntensity();
			min = histogram.getMinBWIntensity();
			// coef stretches brightness to 0..255; min 50 and max 200 give 255/150=1.7, and a flat
			// image keeps 1.
			if ((max-min)==0)
				coef = 1.0f;
			else
				coef = 255.0f / (float)(max-min);
			
			Paint white = new Paint(); 
			
			int x,y;
			PixelOperation pixels = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);
			
			// The dot spacing and the sampling window are both 1.35 radii; with radius 7 this
			// gives 9, and at 30 degrees the step is (8,4).
			int intensityRange = (int)(mMaxRadius*1.35f);
			
			mDeltaX = (int)(mMaxRadius*1.35f * Math.cos(mAngle));
			mDeltaY = (int)(mMaxRadius*1.35f * Math.sin(mAngle));
			
			int range;
			range = intensityRange;
			if (range < 1)
				range = 1;
			
			// The steps must be at least 1, or the row loops would never advance.
			if (mDeltaX < 1)
				mDeltaX = 1;
			if (mDeltaY < 1)
				mDeltaY = 1;
			
			// The black background shows through between the dots.
			mOutputCanvas.drawColor(0xff000000);
			
			int[] intensity;
			
			int mode = 1;
			
			if (mFilter == EnumFilters.POP_ART_02)
				mode = 2;
			
			x = (int)(mWidth + Math.cos(mAngle + Math.PI) * mWidth);
			y = (int)(0 + Math.sin(mAngle + Math.PI) * mWidth);
			
			x = mWidth;
			y = 0;
			
			// Guards the width/radius division below.
			if (mMaxRadius == 0)
				mMaxRadius = 1;
			// Backs the first row start off the top left along the angle. For example, width 1000,
			// radius 7 and step (8,4) give k=142 and a start at (-136,-568).
			x = x + ((mWidth / mMaxRadius) * mDeltaX * -1);
			y = y + ((mWidth / mMaxRadius) * mDeltaY * -1);
			
			// Each pass draws one row of dots along the angle, then moves the row start across it
			while (y<mHeight+mMaxRadius) {
				int dotX = x;
				int dotY = y;
				while (dotX<mWidth+mMaxRadius*2) {
					// Dots more than one radius outside the image are skipped, so edge dots can
					// still overlap the border.
					if (dotX+mMaxRadius>=0 && dotX<mWidth+mMaxRadius && dotY+mMaxRadius>=0 && dotY<mHeight+mMaxRadius) {
						intensity = getIntensity(pixels, dotX, dotY, range, mode);
						
						// Brightness 125 with min 50 and coef 1.7 gives 127; with radius 7 this
						// becomes 7*127/255=3.
						d = (int)((intensity[0]-histogram.getMinBWIntensity()) * coef);
						
						d = mMaxRadius * d / 255;
						
						
						// Even the darkest sample still draws a dot of radius 1.
						if (d < 1)
							d = 1;
						
						
						white.setColor(Color.rgb(intensity[1], intensity[2], intensity[3])); 
						mOutputCanvas.drawCircle(dotX, dotY, d, white);	
					}
					
					dotX += mDeltaX;
					dotY += mDeltaY;
				}
				
				// The next row starts one step perpendicular to the row direction: x moves back by
				// deltaY and y moves on by deltaX.
				int space = mDeltaY;
				x -= space;
				space = mDeltaX;
				y += space;
				
				// Here space equals mDeltaX; once the start drifts more than two steps left, it is
				// moved one step along the row direction.
				if (x<space*-2) {
					x += mDeltaX;
					y += mDeltaY;
				}
			}
			
		}
	}
	
	/**
	 * Returns {brightness, red, green, blue}: brightness is the sampled average, and the color
	 * channels are those of the palette entry nearest the average color.
	 */
	private int[] getIntensity(PixelOperation pixels, int x, int y, int range, int mode) {
		int result[] = new int[4];
		int x2, y2;
		int a = 0, r = 0, g = 0, b = 0;
		int c;
		int red, green, blue;
		int count = 0;
		
		// Samples every second pixel from -halfRange up to but not including halfRange; range 9
		// gives offsets -4,-2,0,2, which is 16 samples.
		int halfRange = range / 2;
		
		int step = 2;
		
		for (y2=0-halfRange; y2<halfRange; y2+=step) {
			for (x2=0-halfRange; x2<halfRange; x2+=step) {
				c = pixels.getSafePixel(x+x2, y+y2);
				
				red = (c & 0xff0000) >> 16;
				green = (c & 0x00ff00) >> 8; 
				blue = (c & 0x0000ff);
				
				r += red;
				g += green;
				b += blue;
				
				// The brightness is a weighted sum of the channels (0.3, 0.55 and 0.15), truncated
				// per sample.
				a += (int)(0.3 * (double)red + 0.55 * (double)green + 0.15 * (double)blue);
				count++;
			}
		}
		
		// A range below 2 gives halfRange 0 and no samples, so the center pixel alone is used.
		if (count == 0) {
			c = pixels.getSafePixel(x, y);
			
			red = (c & 0xff0000) >> 16;
			green = (c & 0x00ff00) >> 8; 
			blue = (c & 0x0000ff);
			
			a += (int)(0.3 * (double)red + 0.55 * (double)green + 0.15 * (double)blue);
			result[0] = a;
			result[1] = red; 
			result[2] = green; 
			result[3] = blue;
		}
		else {
			result[0] = a / count;
			result[1] = r / count;
			result[2] = g / count;
			result[3] = b / count;
		}
		
		int clr = getColorPalette(result[1], result[2], result[3], mode);
		
		result[1] = (clr & 0xff0000) >> 16;
		result[2] = (clr & 0x00ff00) >> 8; 
		result[3] = (clr & 0x0000ff);
		
		return result;
	}

	
	/**
	 * Picks the nearest color in the palette chosen by mode (1 to 5 select palettes a to e) and
	 * returns it as 0xAARRGGBB.
	 */
	private int getColorPalette(int r, int g, int b, int mode) {
		int index = 0;
		
		if (mode == 1) {
			int dist;
			int minDist = Integer.MAX_VALUE;
			int minIndex = 0;
			for (int i=0; i<pop_art_a_size; i++) {
				dist = getColorDistance(pop_art_a_red[i], pop_art_a_green[i], pop_art_a_blue[i], r, g, b, true);
				if (dist < minDist) {
					minIndex = i;
					minDist = dist;
				}
				// A distance below 5 is close enough, so the search stops early at that entry.
				if (minDist < 5)
					break;
			}
			
			index = minIndex;
		}
		else if(mode == 2) {
			int dist;
			int minDist = Integer.MAX_VALUE;
			int minIndex = 0;
			for (int i=0; i<pop_art_b_size; i++) {
				dist = getColorDistance(pop_art_b_red[i], pop_art_b_green[i], pop_art_b_blue[i], r, g, b, true);
				if (dist < minDist) {
					minIndex = i;
					minDist = dist;
				}
				if (minDist < 5)
					break;
			}
			
			index = minIndex;
		}
		else if(mode == 3) {
			int dist;
			int minDist = Integer.MAX_VALUE;
			int minIndex = 0;
			for (int i=0; i<pop_art_c_size; i++) {
				dist = getColorDistance(pop_art_c_red[i], pop_art_c_green[i], pop_art_c_blue[i], r, g, b, true);
				if (dist < minDist) {
					minIndex = i;
					minDist = dist;
				}
				if (minDist < 5)
					break;
			}
			
			index = minIndex;
		}
		else if(mode == 4) {
			int dist;
			int minDist = Integer.MAX_VALUE;
			int minIndex = 0;
			for (int i=0; i<pop_art_d_size; i++) {
				dist = getColorDistance(pop_art_d_red[i], pop_art_d_green[i], pop_art_d_blue[i], r, g, b, true);
				if (dist < minDist) {
					minIndex = i;
					minDist = dist;
				}
				if (minDist < 5)
					break;
			}
			
			index = minIndex;
		}
		else if(mode == 5) {
			int dist;
			int minDist = Integer.MAX_VALUE;
			int minIndex = 0;
			for (int i=0; i<pop_art_e_size; i++) {
				dist = getColorDistance(pop_art_e_red[i], pop_art_e_green[i], pop_art_e_blue[i], r, g, b, true);
				if (dist < minDist) {
					minIndex = i;
					minDist = dist;
				}
				if (minDist < 5)
					break;
			}
			
			index = minIndex;
		}
		
		
		if (mode == 1)
			return pop_art_a[index];
		else if (mode == 2)
			return pop_art_b[index];
		else if (mode == 3)
			return pop_art_c[index];
		else if (mode == 4)
			return pop_art_d[index];
		else if (mode == 5)
			return pop_art_e[index];
		
		// Any mode outside 1 to 5 yields 0, which is transparent black.
		return 0;
	}
	
	/**
	 * Weighted squared RGB distance: the dominant channel of the second color costs 1 per squared
	 * unit and the other two cost 3, so hue shifts outweigh brightness shifts. Ties go to red,
	 * then green.
	 */
	private int getColorDistance(int r1, int g1, int b1, int r2, int g2, int b2, boolean weightedChannel) {
		long d;
		int mR = 1, mG = 1, mB = 1;
		int m_r, m_g, m_b;
				
		m_r = r1 - r2;
		m_g = g1 - g2;
		m_b = b1 - b2;
		
		if (weightedChannel == true) {
			int max = Math.max(r2, Math.max(g2,b2));
			if (r2 == max) {
				mR = 1;
				mG = 3;
				mB = 3;
			}
			else if (g2 == max) {
				mR = 3;
				mG = 1;
				mB = 3;
			}
			else {
				mR = 3;
				mG = 3;
				mB = 1;
			}
		}
		
		// For example, a sample of (200,100,50) is red-dominant, so a palette color of
		// (190,120,40) scores 100+3*400+3*100=1600.
		d = mR * (m_r * m_r) + mG * (m_g * m_g) + mB * (m_b * m_b);
		if (d > Integer.MAX_VALUE)
			d =  Integer.MAX_VALUE;
		
		return (int)d;	
	}
}

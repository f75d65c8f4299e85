/*
 * Redraws an image as a newspaper halftone: dark ink circles on a lightly tinted paper color,
 * drawn through a Canvas onto the output bitmap. If the bitmap is immutable or the Canvas can't be
 * allocated, the constructor clears mInitialized and process does nothing. process uses the shared
 * image histogram, building it from the input if it is invalid. It sizes the circles from the
 * shorter side and steps a grid over the image. For each cell, getIntensity averages the input
 * brightness underneath to choose the circle's diameter. Random values vary the paper tint, the
 * ink gray and some circle sizes.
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

public class FilterNewspapers implements FilterProcessInterface{
	
	private int[] mWorkingInputPixels;
	Bitmap mWorkingOutputBitmap;
	Canvas mOutputCanvas;
	private int mPixelsCount;
	
	private int mWidth;
	private int mHeight;

	private Random mRnd;
	private boolean mInitialized;
	
	private int mShorterSide;
	
	
	public FilterNewspapers(int[] pInputPixels, Bitmap pOutputBitmap, int pWidth, int pHeight){
		
		mInitialized = true;
		mWidth = pWidth;
		mHeight = pHeight;
		mWorkingInputPixels = pInputPixels;
		mWorkingOutputBitmap = pOutputBitmap;
		mPixelsCount = mWidth * mHeight;
		mRnd = new Random();
		
		// A Canvas can draw only into a mutable bitmap.
		if (mWorkingOutputBitmap.isMutable()){
			try{
				mOutputCanvas = new Canvas(mWorkingOutputBitmap);
			}
			catch (OutOfMemoryError e) {
				mInitialized = false;
				mOutputCanvas = null;
			}
		}
		else{
			mInitialized = false;
		}	

	}

	@Override
	public void process() {
		
		if (mInitialized){
			
			Histogram histogram;
			histogram = Image.getInstance().getHistogram();
			
			if (!histogram.isValidRGB()){
				histogram.createRGB(mWorkingInputPixels, mPixelsCount);
			}

			int multiplier;
			int circleSize;
			
			int maximum = 155;
			float spaceFactor = 1.12f;
			
			float range = 1f;
			// Stretches the min..max brightness span to 0..255: min 20 and max 220 give 1.275. A
			// flat histogram keeps 1.
			if ((histogram.getMaxBWIntensity() - histogram.getMinBWIntensity()) != 0) range = 255f / (histogram.getMaxBWIntensity() - histogram.getMinBWIntensity());		
			
			Paint paint = new Paint();
			PixelOperation pixelOp = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);

			int factor;
			
			
			if (mWidth < mHeight) {
				mShorterSide = mWidth;
				factor = 0;
			}
			else {
				mShorterSide = mHeight;
				factor = 0;
			}
			// bigger circles for small images, smaller for very large ones
			if (mShorterSide < 1300){
				factor = -((1300 - mShorterSide) / 15);
			}
			else{
				if (mShorterSide > 1800){
					factor = ((1300 - mShorterSide) / 150);
				}				
			}		
			
			int colorFloor = 225 + mRnd.nextInt(15);
			int colorChange = 4 + mRnd.nextInt(4);
			
			// A 1000 px side gives 155 - 27 = 128 and a nominal size of 7. A 2100 px side gives
			// 155 - 6 = 149 and a size of 14.
			multiplier = (int)(1.35f * factor) + maximum;
			circleSize = mShorterSide / multiplier;
			
			// Grid pitch is the circle size plus 12%, at least 1 so the loops advance. A size of
			// 14 gives 15.
			int grow = (int)(circleSize * spaceFactor);
			if (grow < 1) grow = 1; 
			
			// Blue gets the 225-239 base, red gets it plus colorChange (4-7), and green gets half
			// that step.
			mOutputCanvas.drawColor(Color.rgb(colorFloor + colorChange, colorFloor + (colorChange / 2), colorFloor));
			
			int pixelIntensity, trueCircleSize, inkColorIntensity;
			
			paint.setColor(Color.WHITE);
			
			// The loops run one pitch past the width and height, so the last cells sit on or
			// beyond the border.
			for (int y = 0; y < mHeight + grow; y += grow){
				for (int x = 0; x < mWidth + grow; x += grow){
					
					pixelIntensity = getIntensity(pixelOp, x, y, grow);					
					// Brightness is boosted by 1.4, lowered by 28 and clamped, then inverted so
					// darker cells get bigger circles. It is offset by the histogram minimum,
					// stretched and scaled so that 142 equals the nominal size. Intensity 50 gives
					// 213; with min 0, range 1 and size 7 that is 213*7/142 = 10.
					trueCircleSize = (int)((255 - Math.max(Math.min((int)(pixelIntensity * 1.4) - 28, 255), 0) - histogram.getMinBWIntensity()) * range) * circleSize / 142;
					
					if (trueCircleSize < 0) trueCircleSize = 0;
					// On images whose shorter side is above 256, about one nonzero circle in six
					// grows by one.
					if (trueCircleSize > 0 && mShorterSide > 256){
						if (mRnd.nextInt(6) == 0) trueCircleSize += 1;
					}
					
					inkColorIntensity = 10 + mRnd.nextInt(10);
					
					// Odd sizes below the nominal size get a gray ring one pixel wider under the
					// ink disc. Every other size gets the ink disc alone, with radius half the
					// size rounded down.
					if (trueCircleSize % 2 == 1){
						if (trueCircleSize < circleSize){									
							paint.setColor(Color.rgb(154, 154, 154));
							mOutputCanvas.drawCircle(x, y, trueCircleSize / 2 + 1, paint);	
							
							paint.setColor(Color.rgb(inkColorIntensity, inkColorIntensity, inkColorIntensity));
							mOutputCanvas.drawCircle(x, y,trueCircleSize / 2, paint);	
						}
						else{	
							paint.setColor(Color.rgb(inkColorIntensity, inkColorIntensity, inkColorIntensity));
							mOutputCanvas.drawCircle(x, y, trueCircleSize / 2, paint);	
						}
					}
					else{	
						paint.setColor(Color.rgb(inkColorIntensity, inkColorIntensity, inkColorIntensity));
						mOutputCanvas.drawCircle(x, y, trueCircleSize / 2, paint);	
					}
				}
			}
								
		}	
	}
	
	/**
	 * Averages weighted gray (0.30/0.55/0.15) over every second pixel, in both axes, of a pSize
	 * square centred on (i, j). pSize 7 samples offsets -3, -1 and 1, giving 9 pixels. Below 2
	 * there are no samples and the centre pixel is used alone. The result is clamped to 0..255.
	 */
	private int getIntensity(PixelOperation pPixelOp, int i, int j, int pSize){
		
		int tmpBasicPixel, n = 0, size;
		int tmpIntensity = 0;
		
		int low;
		size = pSize / 2;
	
		low = - size;
		for (int y = low; y < size ; y+=2){
			for (int x = low; x < size; x+=2){
				tmpBasicPixel = pPixelOp.getSafePixel(i + x, j + y);
				tmpIntensity += (int)(((tmpBasicPixel & 0xff0000) >> 16) * 0.30 + ((tmpBasicPixel & 0xff00) >> 8) * 0.55 + (tmpBasicPixel & 0xff) * 0.15);
				n++;
			}
		}		
		if (n == 0){
			tmpBasicPixel = pPixelOp.getSafePixel(i, j);
			tmpIntensity += (int)(((tmpBasicPixel & 0xff0000) >> 16) * 0.30 + ((tmpBasicPixel & 0xff00) >> 8) * 0.55 + (tmpBasicPixel & 0xff) * 0.15);
		}
		else{
			tmpIntensity = tmpIntensity / n;
		}		
		tmpIntensity = Math.max(Math.min(tmpIntensity, 255), 0);
		return tmpIntensity;		
	}
	
	
	public void processThread(){
		
	}
	


}

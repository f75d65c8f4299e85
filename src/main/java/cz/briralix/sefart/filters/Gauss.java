/*
 * Blurs a packed-pixel image with a Gaussian-like integer kernel and writes the result into a
 * separate output array. The constructor builds the kernel and its weight sum and wraps the input
 * in a PixelOperation for neighbour reads. It marks itself usable only when the arrays, size and
 * kernel pass its checks, and both process methods return false otherwise. The simple flag swaps
 * the full kernel for a sparse 3x3 one, and colour mode blurs each channel separately.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

import cz.briralix.sefart.utilities.PixelOperation;

public class Gauss {

	private int[] mWorkingInputPixels = null;
	private int[] mWorkingOutputPixels = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mRadius = 1;
    private int mStrength = 1;
	private boolean mColor = true; // true - Color, false - BW
	private int[][] mGaussMatrix = null;
	private int mDivider = 1;
	private PixelOperation mPixelOp;

	private boolean mInitialized = false;


	/**
	 * radius must be at least 1, because generateMatrix allocates 2*radius-1 cells per side and a
	 * radius of 0 throws NegativeArraySizeException. In full mode, radius 1 gives a 1x1 kernel
	 * that copies pixels unchanged.
	 */
	public Gauss(int[] workingInputPixels, int[] workingOutputPixels, int width, int height, int radius, int strength, boolean colorMode) {

		mWorkingInputPixels = workingInputPixels;
		mWorkingOutputPixels = workingOutputPixels;
		mWidth = width;
		mHeight = height;
        mRadius = radius;
		mStrength = strength;
		mColor = colorMode;

		generateMatrix(mRadius);
		mPixelOp = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);

		if(mWorkingInputPixels != null
				&& mWorkingOutputPixels != null
				&& mWidth > 0
				&& mHeight > 0
				&& mDivider > 0
				&& mGaussMatrix != null
				&& mPixelOp != null) {

			mInitialized = true;
		}
	}

    /**
     * Row-range variant for threaded use: it fills rows [first, last) across the full width, so
     * workers given disjoint row ranges write disjoint parts of the output.
     */
    public boolean process(int first, int last, boolean simple) {

        if(mInitialized) {

        	int index = 0;
        	for(int y=first; y<last; y++) {
			for(int x=0; x<mWidth; x++) {

				if(mColor) {
						index = (y * mWidth) + x;
						mWorkingOutputPixels[index] = Color.rgb(
								gaussPixelColor(x, y, simple, mRadius, mStrength, 0x00FF0000, 16),
								gaussPixelColor(x, y, simple, mRadius, mStrength, 0x0000FF00, 8),
								gaussPixelColor(x, y, simple, mRadius, mStrength, 0x000000FF, 0));
				} else {
					mWorkingOutputPixels[x + mWidth * y] = gaussPixelBW(x, y, mRadius, mStrength);
				}
			}
        }

            return true;
        } else {
            return false;
        }
    }

	public boolean process(boolean simple) {

		if(mInitialized) {

			int index = 0;
			for(int y=0; y<mHeight; y++) {
				for(int x=0; x<mWidth; x++) {

					if(mColor) {
						index = (y * mWidth) + x;
						mWorkingOutputPixels[index] = Color.rgb(
								gaussPixelColor(x, y, simple, mRadius, mStrength, 0x00FF0000, 16),
								gaussPixelColor(x, y, simple, mRadius, mStrength, 0x0000FF00, 8),
								gaussPixelColor(x, y, simple, mRadius, mStrength, 0x000000FF, 0));
					} else {
						mWorkingOutputPixels[x + mWidth * y] = gaussPixelBW(x, y, mRadius, mStrength);
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns one channel of the blurred pixel at (i_start, j_start). Each neighbour is masked and
	 * shifted down to 0..255, multiplied by its weight and summed, and the sum is divided by the
	 * weight total.
	 */
	private int gaussPixelColor(int i_start, int j_start, boolean simple, int r, int strength, int formatMask, int shift) {

		int pixelValue = 0;
		int gaussPixel = 0;
		int divider = mDivider;
		
		if(simple) {
			// Simple mode uses a 3x3 kernel whose taps are r pixels apart, weighted 4 at the
			// centre and 1 elsewhere, so its divider is 12. It is kept local, so threads running
			// at once and the full kernel's mDivider are left alone.
			divider = 0;
			for (int i = -1; i <= 1; i++) {   // looping through excess pixels
				  for (int j = -1; j <= 1; j++) {

					  int tempPixel = 0;
					  if(i == 0 && j == 0) {
						  tempPixel = 4;
					  } else {
						  tempPixel = 1;
					  }
					  gaussPixel = (mPixelOp.getSafePixel((i_start + r*i), j_start + r*j) & formatMask) >> shift;
					  pixelValue += gaussPixel*tempPixel; // for getting final value for a pixel
					  divider = divider + tempPixel;
				  }
			}
			if(divider < 1) divider = 1;
		}
		else {
			// The full kernel spans offsets -(r-1) to r-1; adding r-1 maps them to matrix indices
			// 0 to 2r-2.
			int position = -(r-1);
			for (int i = position; i <= (r-1); i++) {   // looping through excess pixels
				  for (int j = position; j <= (r-1); j++) {

					  gaussPixel = (mPixelOp.getSafePixel((i_start + i), j_start + j) & formatMask) >> shift;
					  pixelValue += gaussPixel*mGaussMatrix[r+i-1][r+j-1]; // for getting final value for a pixel
				  }
			}
		}
		
		return pixelValue/divider;
	}

	/**
	 * Weighs whole packed pixel values rather than single channels, and skips zero weights, which
	 * the truncated corners of larger kernels produce.
	 */
	private int gaussPixelBW(int i_start, int j_start, int r, int strength) {

		int gaussPixel = 0;
		int pixelValue = 0;

		int position = -(r-1);
		for (int i = position; i <= (r-1); i++) {   // looping through excess pixels
			for (int j = position; j <= (r-1); j++) {

				if(mGaussMatrix[r+i-1][r+j-1] > 0) {
					gaussPixel = mPixelOp.getSafePixel((i_start + i), j_start + j);
					pixelValue += gaussPixel*mGaussMatrix[r+i-1][r+j-1]; // for getting final value for a pixel
				}
			}
		}

		return pixelValue/mDivider;
	}

	private void generateMatrix(int r){

		mGaussMatrix = new int[r*2-1][r*2-1];

		float coef = r;
		mDivider = 0;

		// base is the reciprocal of the weight at distance r-1 from the centre, so weights scale
		// to about 1 there and grow toward the centre. For r = 3, base is about 3.79: the centre
		// gets 3, direct neighbours 2 and diagonal neighbours 1, while truncation to int zeroes
		// the far corners.
		float base = (float) Math.exp(-((-(r-1))*(-(r-1)))/coef);
		base = 1 / base;

		for (int i = -(r-1); i <= (r-1); i++) {   // looping through excess pixels
			  for (int j = -(r-1); j <= (r-1); j++) {

				  mGaussMatrix[r+i-1][r+j-1] = (int) (base * (float) Math.exp(-((i * i+ j * j)/coef)));
				  mDivider = mDivider + mGaussMatrix[r+i-1][r+j-1];
			  }
		}
		
		// Keeps the divisions in gaussPixelColor and gaussPixelBW from dividing by zero.
		if(mDivider < 1) mDivider = 1;
	}
	
}

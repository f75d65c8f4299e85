/*
 * Canny edge detection over ARGB pixel arrays. A constructor turns the input into a 0–255
 * intensity per pixel, chosen by the detection mask. It can equalize that intensity, then blurs
 * and differentiates it with Gaussian kernels. Non-maximal suppression then leaves scaled gradient
 * strengths in magnitude. Each later call to process runs hysteresis against the two thresholds,
 * writing edge marks into mWorkingDataPixels, and paints those marks into either the output array
 * or a Bitmap through a Canvas. The heavy stages run on short-lived threads that share the arrays,
 * each writing its own band, while the calling thread spins on volatile flags between stages.
 */
package cz.briralix.sefart.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Arrays;

public class EdgeDetection_Canny {

	/**
	 * Array-output constructor. All gradient work happens here, so process only needs magnitude
	 * afterwards. pixelsData is reused only when its length equals width*height; otherwise a fresh
	 * array is allocated. If any float array cannot be allocated, mInitialized stays false and
	 * process does nothing.
	 */
	public EdgeDetection_Canny(int[] pixelsIn, int[] pixelsOut, int[] pixelsData, int[] pixelsBG, int width, int height, int processingMask) {

		mWorkingInputPixels = pixelsIn;
		mWorkingOutputPixels = pixelsOut;
		if (pixelsData != null) {
			mWorkingDataPixels = pixelsData;
		} else {
			mWorkingDataPixels = null;
		}
		
		if (pixelsBG != null) {
			mOriginalBackgroundPixels = pixelsBG;
		} else {
			mOriginalBackgroundPixels = null;
		}

		mWidth = width;
		mHeight = height;
		mPixelsCount = width*height;
		mCanvas = false;
		
		mMainMask = processingMask;

		// Only the low twelve bits choose detection channels. A mask of 0 or 0x1000 has none of
		// them, so the whole mask is replaced by RGB luma.
		if ((mMainMask & M_DETECTION_TYPE_MASK) == 0) {
			mMainMask = M_DETECTION_TYPE_COLOR_RGB;
		}
		
		mTransparency = 0xFF;

		mLowThreshold = 2.5f;
		mHighThreshold = 7.5f;
		mGaussianKernelRadius = 2.0f;
		mGaussianKernelWidth = 16;
		mContrastNormalized = false;

		// The order matters: readLuminance must fill the data array before normalizeContrast and
		// the gradient stage read it.
		if (initArrays() == false) {
			mInitialized = false;
		} else {
			
			readLuminance();

			if (mContrastNormalized) {
				normalizeContrast();
			}

			computeGradientsThread(mGaussianKernelRadius, mGaussianKernelWidth);

			mInitialized = true;
		}
	}

	/**
	 * Bitmap-output constructor. width and height must fit inside bitmapOut, because setPixels and
	 * getPixel later address it with them. If the bitmap is immutable, or the Canvas cannot be
	 * allocated, the constructor returns early with mInitialized false, and process leaves the
	 * bitmap untouched. Contrast normalization is on here, unlike in the array constructor.
	 */
	public EdgeDetection_Canny(int[] pixelsIn, Bitmap bitmapOut, int[] pixelsData, int[] pixelsBG, int width, int height, int processingMask) {

		
		mWorkingInputPixels = pixelsIn;
		mWorkingOutputBitmap = bitmapOut;
		if (pixelsData != null) {
			mWorkingDataPixels = pixelsData;
		} else {
			mWorkingDataPixels = null;
		}
		
		if (pixelsBG != null) {
			mOriginalBackgroundPixels = pixelsBG;
		} else {
			mOriginalBackgroundPixels = null;
		}

		// A Canvas can only be built on a mutable Bitmap.
		if (mWorkingOutputBitmap.isMutable()) {
			try {
				mWorkingOutputCanvas = new Canvas(mWorkingOutputBitmap);
			} catch (OutOfMemoryError e) {
				// Not enough memory to create the canvas.
				return;
			}

			mWidth = width;
			mHeight = height;
			mPixelsCount = width*height;
			mCanvas = true;

			mMainMask = processingMask;
			
			if ((mMainMask & M_DETECTION_TYPE_MASK) == 0) {
				// Unlike the array constructor, this ORs in the RGB bits and keeps any other bits
				// of processingMask.
				mMainMask = mMainMask | M_DETECTION_TYPE_COLOR_RGB;
			}
			
			mTransparency = 0xFF;

			mLowThreshold = 2.5f;
			mHighThreshold = 7.5f;
			mGaussianKernelRadius = 2.0f;
			mGaussianKernelWidth = 16;
			mContrastNormalized = true;

			if (initArrays() == false) {
				mInitialized = false;
			} else {
				readLuminance();

				if (mContrastNormalized) {
					normalizeContrast();
				}

				computeGradientsThread(mGaussianKernelRadius, mGaussianKernelWidth);

				mInitialized = true;
			}
		}
	}

	/**
	 * Read by process and scaled by MAGNITUDE_SCALE, so the default 2.5 becomes 250. Neighbours at
	 * or above it continue an edge that has already started.
	 */
	public void setLowThreshold(float threshold) {
		if (threshold < 0) {
			throw new IllegalArgumentException();
		}
		mLowThreshold = threshold;
	}

	/**
	 * A pixel's scaled magnitude must reach this value times 100 (default 750) for an edge chain
	 * to start there.
	 */
	public void setHighThreshold(float threshold) {
		if (threshold < 0) {
			throw new IllegalArgumentException();
		}
		mHighThreshold = threshold;
	}

	/**
	 * Upper bound on kernel taps. Building the kernel may stop earlier, once the Gaussian falls to
	 * GAUSSIAN_CUT_OFF.
	 */
	public void setGaussianKernelWidth(int width) {
		if (width < 2) {
			throw new IllegalArgumentException();
		}
		mGaussianKernelWidth = width;
	}

	public void setGaussianKernelRadius(float radius) {
		if (radius < 0.1f) {
			throw new IllegalArgumentException();
		}
		mGaussianKernelRadius = radius;
	}

	
	/**
	 * Can be called again with new settings or masks, because it reads only magnitude, which the
	 * constructor computed. Each call copies the drawing settings, recomputes the edge marks and
	 * repaints the whole output.
	 */
	public void process(EdgeSettings settings, int filterMask) {
		if (mInitialized == true) {
			
			mEdgeColor = settings.mEdgeColor;
			mEdgeRadius = settings.mEdgeRadius;
			mBackgroundColor = settings.mBackgroundColor;
			mTransparency = settings.mTransparency;
			mIntensityDelta = settings.mIntensityDelta;
			
			mProcessingMask = filterMask;
			
			// Thresholds use the same ×100 scale as magnitude. With the defaults, low =
			// round(2.5*100) = 250 and high = 750.
			performHysteresis(Math.round(mLowThreshold * MAGNITUDE_SCALE), Math.round(mHighThreshold * MAGNITUDE_SCALE));

			if (mCanvas) {
				thresholdEdgesCanvas();
			} else {
				thresholdEdgesArray();
			}
		}
	}

	/**
	 * magnitude is allocated outside the try. An OutOfMemoryError there propagates instead of
	 * returning false.
	 */
	private boolean initArrays() {

		if (mWorkingDataPixels == null || (mPixelsCount != mWorkingDataPixels.length)) {
			mWorkingDataPixels = new int[mPixelsCount];
		}

		magnitude = new int[mPixelsCount];

		try {

			xConv = new float[mPixelsCount];
			yConv = new float[mPixelsCount];
			xGradient = new float[mPixelsCount];
			yGradient = new float[mPixelsCount];
			
		} catch (java.lang.OutOfMemoryError e) {
			
			return false;
		}

		return true;
	}

	/**
	 * Runs the same three stages as computeGradientsThread, all on the calling thread: kernel
	 * build, x/y blur, then x/y gradients followed by suppression.
	 */
	private void computeGradients(float kernelRadius, int kernelWidth) {
		
		long t = System.currentTimeMillis();
		
		// generate the gaussian convolution masks
		mKernel = new float[kernelWidth];
		mDiffKernel = new float[kernelWidth];
		mKernelWidth = 0;

		// With radius 2, g1 = exp(-i²/8) falls to about 0.0022 at i = 7, which is at or below the
		// 0.005 cut-off, so 7 taps are kept. The loop never stops before i = 2.
		for (int i = 0; i < kernelWidth; i++) {
			float g1 = gaussian(i, kernelRadius);
			if (g1 <= GAUSSIAN_CUT_OFF && i >= 2) {
				break;
			}

			float g2 = gaussian(i - 0.5f, kernelRadius);
			float g3 = gaussian(i + 0.5f, kernelRadius);
			// Each tap averages the Gaussian at i-0.5, i and i+0.5, then divides by 2πσ². For σ =
			// 2, mKernel[0] ≈ 0.9795/25.13 ≈ 0.039.
			float g = (g1 + g2 + g3) / 3f / (2f * (float) Math.PI * kernelRadius * kernelRadius);
			mKernel[i] = g;

			// For i ≥ 1, g3 < g2, so every derivative tap used below is negative. mDiffKernel[0]
			// is 0 and never read.
			float dg = (g3 - g2);
			mDiffKernel[i] = dg;

			mKernelWidth++;
		}
		
		int widthMax = mKernelWidth;
		int w = mWidth;
		int h = mHeight;
		float pixel;
		PixelOperation pOp = new PixelOperation(mWorkingDataPixels, w, h);

		// perform convolution in x and y directions
		for (int x = 0; x < mWidth; x++) {
			for (int y = 0; y < mHeight; y++) {
				int idx = x + y * mWidth;
				float sumX = pOp.getSafePixel(x, y) * mKernel[0];
				float sumY = sumX;
				int xOffset = 1;
				for (int i = 1; i < widthMax; i++) {
					
					pixel = pOp.getSafePixel(x, y-xOffset) + pOp.getSafePixel(x, (y+xOffset)) ;
					sumY += mKernel[i] * pixel;
					
					pixel = pOp.getSafePixel(x-i, y) + pOp.getSafePixel(x+i, y) ;
					sumX += mKernel[i] * pixel;
					
					xOffset++;
				}
				
				yConv[idx] = sumY;
				xConv[idx] = sumX;
			}
		}

		for (int x = 0; x < mWidth; ++x) {
			for (int y = 0; y < mHeight; ++y) {
				
				float  sum = 0.0f;
				int idx = x + y * mWidth;
				// Example: at x = 1, i = 3, x-i < 0 gives a = 1, so the term uses yConv[idx-1] -
				// yConv[idx+1], the row's first pixel and the right neighbour at distance 1, not
				// 3.
				for (int i = 1; i < mKernelWidth; i++) {
					int a,b;
					if ((x - i ) < 0)
						a = x;
					else
						a = i;
					
					if ((x + a) >= mWidth)
						b = 0;
					else
						b = a;							
						
					sum += mDiffKernel[i]
							* (yConv[idx - b] - yConv[idx + b]);					 
										
				}
				xGradient[idx] = sum;
	      }
	    }

		for (int x = 0; x < mWidth; x++) {
			for (int y = 0; y < mHeight; y++) {
				
				float  sum = 0.0f;
				int idx = x + y * mWidth;
				
				int xOffset = mWidth;
				// Example with width 10: at idx = 13 (x = 3, y = 1), i = 2 gives xOffset = 20 >
				// 13, so a = 10 and the term uses xConv[3] - xConv[23].
				for (int i = 1; i < mKernelWidth; i++) {				
					int a,b;
					if ((idx - xOffset) < 0)
						a = idx - x;
					else
						a = xOffset;
					
					if ((idx + a) >= mPixelsCount)
						b = 0;
					else
						b = a;							
						
					sum += mDiffKernel[i]
							* (xConv[idx - b] - xConv[idx + b]);
					xOffset += mWidth;
				}
				yGradient[idx] = sum;
			}
			
	    }

		// perform non-maximal suppression			
		for (int x = 1, maxX = mWidth-1, maxY = mWidth*(mHeight-1); x < maxX; x++) {
			for (int idx = x+mWidth*1; idx < maxY; idx+=mWidth) {

				// nW and nE are the pixels one row above and below, nN and nS the pixels left and
				// right, and the four diagonal names follow from them.
				int nW = idx - mWidth;
				int nE = idx + mWidth;
				int nN = idx - 1;
				int nS = idx + 1;
				int nNW = nW - 1;
				int nNE = nW + 1;
				int nSW = nE - 1;
				int nSE = nE + 1;

				float xG = xGradient[idx];
				float yG = yGradient[idx];
				float _mag = hypot(xG, yG);
				

				float mag1 = hypot(xGradient[nW], yGradient[nW]);
				float mag2 = hypot(xGradient[nE], yGradient[nE]);
				float mag3 = hypot(xGradient[nN], yGradient[nN]);
				float mag4 = hypot(xGradient[nS], yGradient[nS]);
				float mag5 = hypot(xGradient[nNE], yGradient[nNE]);
				float mag6 = hypot(xGradient[nSE], yGradient[nSE]);
				float mag7 = hypot(xGradient[nSW], yGradient[nSW]);
				float mag8 = hypot(xGradient[nNW], yGradient[nNW]);
				float tmp;
				int magTmp;
				// The sign of xG*yG picks which diagonal pair is interpolated; the larger
				// component picks the axis neighbour. A pixel survives only if its weighted
				// magnitude is ≥ one interpolated neighbour and > the other; otherwise it gets 0.
				if (xG * yG <= 0) {
					if (Math.abs(xG) >= Math.abs(yG)) {
						if (((tmp = Math.abs(xG * _mag)) >= Math.abs(yG * mag5 - (xG + yG) * mag4))
								&& (tmp > Math.abs(yG * mag7 - (xG + yG) * mag3))) {
							// Kept strengths are scaled to int: _mag 8.0 gives 800, which would
							// start an edge with the default high of 750. _mag ≥ 1000 is capped at
							// 100000.
							magTmp = _mag >= MAGNITUDE_LIMIT ? MAGNITUDE_MAX : (int) (MAGNITUDE_SCALE * _mag);
						} else {
							magTmp = 0;
						}						
					} else {
						if (((tmp = Math.abs(yG * _mag)) >= Math.abs(xG * mag5 - (yG + xG) * mag1))
								&& (tmp > Math.abs(xG * mag7 - (yG + xG) * mag2))) {
							magTmp = _mag >= MAGNITUDE_LIMIT ? MAGNITUDE_MAX : (int) (MAGNITUDE_SCALE * _mag);
						} else {
							magTmp = 0;
						}
					}
				} else {
					if (Math.abs(xG) >= Math.abs(yG)) {
						if (((tmp = Math.abs(xG * _mag)) >= Math.abs(yG * mag6 + (xG - yG) * mag4))
								&& (tmp > Math.abs(yG * mag8 + (xG - yG) * mag3))) {
							magTmp = _mag >= MAGNITUDE_LIMIT ? MAGNITUDE_MAX : (int) (MAGNITUDE_SCALE * _mag);
						} else {
							magTmp = 0;
						}
					} else {
						if (((tmp = Math.abs(yG * _mag)) >= Math.abs(xG * mag6 + (yG - xG) * mag2))
								&& (tmp > Math.abs(xG * mag8 + (yG - xG) * mag1))) {
							magTmp = _mag >= MAGNITUDE_LIMIT ? MAGNITUDE_MAX : (int) (MAGNITUDE_SCALE * _mag);
						} else {
							magTmp = 0;
						}
					}
				}
				magnitude[idx] = magTmp;
			}
		}

		Log.e("Canny", "[computeGradients] " + String.valueOf(System.currentTimeMillis()-t));
		

	}
	
	/**
	 * Completion flags for the worker threads. volatile makes each worker's array writes visible
	 * to the spinning thread once it reads true.
	 */
	public volatile boolean mThreadDone_1, mThreadDone_2, mThreadDone_3;
	public float[] mKernel;
	public int mKernelWidth;
	public float[] mDiffKernel;
	
	/**
	 * Used by both constructors. Three stages run in parallel bands, each joined before the next
	 * starts: convolution by rows, then the two gradients, then suppression by columns.
	 */
	private void computeGradientsThread(float kernelRadius, int kernelWidth) {
		
		long t = System.currentTimeMillis();
		
		// generate the gaussian convolution masks
		mKernel = new float[kernelWidth];
		mDiffKernel = new float[kernelWidth];
		mKernelWidth = 0;
		float g1, g2, g3, g, dg;

		for (int i = 0; i < kernelWidth; i++) {
			g1 = gaussian(i, kernelRadius);
			if (g1 <= GAUSSIAN_CUT_OFF && i >= 2) {
				break;
			}

			g2 = gaussian(i - 0.5f, kernelRadius);
			g3 = gaussian(i + 0.5f, kernelRadius);
			g = (g1 + g2 + g3) / 3f / (2f * (float) Math.PI * kernelRadius * kernelRadius);
			mKernel[i] = g;

			dg = (g3 - g2);
			mDiffKernel[i] = dg;

			mKernelWidth++;
		}
		
		// Copied into a final local so the anonymous Runnables can capture it.
		final int widthMax = mKernelWidth;
		// perform convolution in x and y directions
		
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;
		// Row bands [0,h/3), [h/3,2h/3) and [2h/3,h) cover every row exactly once, so the three
		// writers never share an index.
		new Thread(new Runnable() {
	          public void run() {
	        	  threadConvolution(mKernel, widthMax, 0, mHeight/3);
	        	  mThreadDone_1 = true;
	          }
	    }).start();		
		new Thread(new Runnable() {
	          public void run() {
	        	  threadConvolution(mKernel, widthMax, mHeight/3, (mHeight/3)*2);
	        	  mThreadDone_2 = true;
	          }
	    }).start();
		new Thread(new Runnable() {
	          public void run() {
	        	  threadConvolution(mKernel, widthMax, (mHeight/3)*2, mHeight);
	        	  mThreadDone_3 = true;
	          }
	    }).start();
		
		while (mThreadDone_1 == false || mThreadDone_2 == false || mThreadDone_3 == false);
		// Only two flags are reset, because only two threads run next. Flag 3 stays true but is
		// not checked in the following wait.
		mThreadDone_1 = false;
		mThreadDone_2 = false;		

		// The two gradients are independent: one reads yConv and writes xGradient, the other reads
		// xConv and writes yGradient.
		new Thread(new Runnable() {
	          public void run() {
	        	  threadXGradient();
	        	  mThreadDone_1 = true;
	          }
	    }).start();		
		new Thread(new Runnable() {
	          public void run() {	        	  
	        	  threadYGradient();
	        	  mThreadDone_2 = true;	        	  
	          }
	    }).start();
		
		while (mThreadDone_1 == false || mThreadDone_2 == false);
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;

		// Column bands [1,w/3), [w/3,2w/3) and [2w/3,w-1); for w = 9 they are [1,3), [3,6) and
		// [6,8). Neighbour reads cross band edges, which is why both gradients must be complete
		// first.
		new Thread(new Runnable() {
	          public void run() {
	        	  threadFinalProcess(1,mWidth/3);
	        	  mThreadDone_1 = true;
	          }
	    }).start();		
		new Thread(new Runnable() {
	          public void run() {
	        	  threadFinalProcess(mWidth/3,(mWidth/3)*2);
	        	  mThreadDone_2 = true;
	          }
	    }).start();
		
		new Thread(new Runnable() {
	          public void run() {
	        	  threadFinalProcess((mWidth/3)*2,mWidth-1);
	        	  mThreadDone_3 = true;
	          }
	    }).start();
		
		while (mThreadDone_1 == false || mThreadDone_2 == false || mThreadDone_3 == false);
        	        
		Log.e("Canny", "[computeGradientsThread] " + String.valueOf(System.currentTimeMillis()-t));

	}
	
	/**
	 * The mKernel parameter shadows the field of the same name. Each call writes only rows
	 * yStartIn to yEndIn-1 of xConv and yConv, using its own PixelOperation.
	 */
	private void threadConvolution(float[] mKernel, int widthMax,int yStartIn, int yEndIn) {
		final int w = mWidth;		
		PixelOperation pOp = new PixelOperation(mWorkingDataPixels, w, mHeight);
		float pixel;
		for (int x = 0; x < mWidth; x++) {
			for (int y = yStartIn; y < yEndIn; y++) {
				int idx = x + y * mWidth;
				float sumX = pOp.getSafePixel(x, y) * mKernel[0];
				float sumY = sumX;
				int xOffset = 1;
				for (int i = 1; i < widthMax; i++) {
					
					pixel = pOp.getSafePixel(x, y-xOffset) + pOp.getSafePixel(x, (y+xOffset)) ;
					sumY += mKernel[i] * pixel;
					
					pixel = pOp.getSafePixel(x-i, y) + pOp.getSafePixel(x+i, y) ;
					sumX += mKernel[i] * pixel;
					
					xOffset++;
				}
				
				yConv[idx] = sumY;
				xConv[idx] = sumX;
			}
		}
	}
	
	/**
	 * Fills xGradient for the whole image from yConv. Because the derivative taps are negative,
	 * the result is positive where intensity rises to the right.
	 */
	private void threadXGradient() {
		for (int x = 0; x < mWidth; x++) {
			for (int y = 0; y < mHeight; y++) {
				
				float  sum = 0.0f;
				int idx = x + y * mWidth;
				// Central difference of the vertically smoothed values along the row, left minus
				// right. Offsets are clamped to the row: near its left end the left sample becomes
				// the row's first pixel, and past its right end the term is zero.
				for (int i = 1; i < mKernelWidth; i++) {
					int a,b;
					if ((x - i ) < 0)
						a = x;
					else
						a = i;
					
					if ((x + a) >= mWidth)
						b = 0;
					else
						b = a;							
						
					sum += mDiffKernel[i]
							* (yConv[idx - b] - yConv[idx + b]);					 
										
				}
				xGradient[idx] = sum;
	      }
	    }
	}
	
	/**
	 * Fills yGradient for the whole image from xConv, positive where intensity rises downward.
	 * Near the top, the upper sample becomes the column's top-row pixel; past the last pixel
	 * index, the term is zero.
	 */
	private void threadYGradient() {

		for (int x = 0; x < mWidth; x++) {
			for (int y = 0; y < mHeight; y++) {
				
				float  sum = 0.0f;
				int idx = x + y * mWidth;
				
				int xOffset = mWidth;
				for (int i = 1; i < mKernelWidth; i++) {				
					int a,b;
					if ((idx - xOffset) < 0)
						a = idx - x;
					else
						a = xOffset;
					
					if ((idx + a) >= mPixelsCount)
						b = 0;
					else
						b = a;							
						
					sum += mDiffKernel[i]
							* (xConv[idx - b] - xConv[idx + b]);
					xOffset += mWidth;
				}
				yGradient[idx] = sum;
			}
			
	    }
	}
	
	/**
	 * Suppression for columns xStart to maxX-1 and rows 1 to height-2. It writes only its own
	 * columns of magnitude.
	 */
	private void threadFinalProcess(int xStart, int maxX) {		
		// perform non-maximal suppression			
		
		for (int x = xStart, maxY = mWidth*(mHeight-1); x < maxX; x++) {
			for (int idx = x+mWidth*1; idx < maxY; idx+=mWidth) {

				int nW = idx - mWidth;
				int nE = idx + mWidth;
				int nN = idx - 1;
				int nS = idx + 1;
				int nNW = nW - 1;
				int nNE = nW + 1;
				int nSW = nE - 1;
				int nSE = nE + 1;

				float xG = xGradient[idx];
				float yG = yGradient[idx];
				float _mag = hypot(xG, yG);
				

				float mag1 = hypot(xGradient[nW], yGradient[nW]);
				float mag2 = hypot(xGradient[nE], yGradient[nE]);
				float mag3 = hypot(xGradient[nN], yGradient[nN]);
				float mag4 = hypot(xGradient[nS], yGradient[nS]);
				float mag5 = hypot(xGradient[nNE], yGradient[nNE]);
				float mag6 = hypot(xGradient[nSE], yGradient[nSE]);
				float mag7 = hypot(xGradient[nSW], yGradient[nSW]);
				float mag8 = hypot(xGradient[nNW], yGradient[nNW]);
				float tmp;
				int magTmp;
				if (xG * yG <= 0) {
					if (Math.abs(xG) >= Math.abs(yG)) {
						if (((tmp = Math.abs(xG * _mag)) >= Math.abs(yG * mag5 - (xG + yG) * mag4))
								&& (tmp > Math.abs(yG * mag7 - (xG + yG) * mag3))) {
							magTmp = _mag >= MAGNITUDE_LIMIT ? MAGNITUDE_MAX : (int) (MAGNITUDE_SCALE * _mag);
						} else {
							magTmp = 0;
						}						
					} else {
						if (((tmp = Math.abs(yG * _mag)) >= Math.abs(xG * mag5 - (yG + xG) * mag1))
								&& (tmp > Math.abs(xG * mag7 - (yG + xG) * mag2))) {
							magTmp = _mag >= MAGNITUDE_LIMIT ? MAGNITUDE_MAX : (int) (MAGNITUDE_SCALE * _mag);
						} else {
							magTmp = 0;
						}
					}
				} else {
					if (Math.abs(xG) >= Math.abs(yG)) {
						if (((tmp = Math.abs(xG * _mag)) >= Math.abs(yG * mag6 + (xG - yG) * mag4))
								&& (tmp > Math.abs(yG * mag8 + (xG - yG) * mag3))) {
							magTmp = _mag >= MAGNITUDE_LIMIT ? MAGNITUDE_MAX : (int) (MAGNITUDE_SCALE * _mag);
						} else {
							magTmp = 0;
						}
					} else {
						if (((tmp = Math.abs(yG * _mag)) >= Math.abs(xG * mag6 + (yG - xG) * mag2))
								&& (tmp > Math.abs(xG * mag8 + (yG - xG) * mag1))) {
							magTmp = _mag >= MAGNITUDE_LIMIT ? MAGNITUDE_MAX : (int) (MAGNITUDE_SCALE * _mag);
						} else {
							magTmp = 0;
						}
					}
				}
				magnitude[idx] = magTmp;
			}
		}
	}

	private float hypot(float x, float y) {
		return (float) Math.hypot(x, y);
	}

	/**
	 * Unnormalized Gaussian, equal to 1 at x = 0; normalization happens while the kernel is built.
	 */
	private float gaussian(float x, float sigma) {
		return (float) Math.exp(-(x * x) / (2f * sigma * sigma));
	}

	/**
	 * Overwrites mWorkingDataPixels, so the intensity values are gone after the first call.
	 * Row-major scan: every unmarked pixel at or above high starts a chain.
	 */
	private void performHysteresis(int low, int high) {
						
		long t = System.currentTimeMillis();

		// The zero fill marks every pixel as not yet an edge before this run.
		Arrays.fill(mWorkingDataPixels, 0);

		int offset = 0;
		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				// The mark check skips pixels already claimed by an earlier chain, so each pixel
				// starts at most one chain.
				if ((mWorkingDataPixels[offset] == 0) && (magnitude[offset] >= high)) {
					follow(x, y, offset, low);
				}
				offset++;
			}
		}
		Log.e("Canny", "[performHysteresis] " + String.valueOf(System.currentTimeMillis()-t));

	}

	/**
	 * Marks one pixel and follows one chain through its 8 neighbours, clamped at the image border.
	 */
	private void follow(int x1, int y1, int i1, int threshold) {
		int x0 = x1 == 0 ? x1 : x1 - 1;
		int x2 = x1 == mWidth - 1 ? x1 : x1 + 1;
		int y0 = y1 == 0 ? y1 : y1 - 1;
		int y2 = y1 == mHeight - 1 ? y1 : y1 + 1;

		// The pixel is marked before its neighbours are scanned, so the recursion does not come
		// back to it. The mark is its magnitude, which is > 0 whenever threshold > 0.
		mWorkingDataPixels[i1] = magnitude[i1];
		for (int x = x0; x <= x2; x++) {
			for (int y = y0; y <= y2; y++) {
				int i2 = x + y * mWidth;
				if (((y != y1) || (x != x1)) && (mWorkingDataPixels[i2] == 0) && (magnitude[i2] >= threshold)) {
					try {
						// After the first qualifying neighbour is followed, the method returns, so
						// a chain goes down a single path. A StackOverflowError ends the chain and
						// keeps the marks made so far.
						follow(x, y, i2, threshold);
						return;
					} catch (StackOverflowError e) {
						return;
					}
				}
			}
		}

	}
	
	private int luminance(float r, float g, float b) {
		// Weighted luma with 0.299, 0.587 and 0.114. White (255,255,255) gives 255.
		return Math.round(0.299f * r + 0.587f * g + 0.114f * b);
	}

	/**
	 * Produces one 0–255 intensity per pixel. Each enabled channel adds its value, and a sum of
	 * several channels is rescaled afterwards.
	 */
	private void readLuminance() {
		
		long t = System.currentTimeMillis();
		
		int elementCounter = 0;

		// This zeroing is required because the channels below accumulate with +=.
		for (int pixelCount = 0; pixelCount < mPixelsCount; pixelCount++) {
			mWorkingDataPixels[pixelCount] = 0;
		}
		
		if ((mMainMask & M_DETECTION_TYPE_COLOR_RGB) == M_DETECTION_TYPE_COLOR_RGB) {
		
			elementCounter++;
						
			for (int pixelCount = 0; pixelCount < mPixelsCount; pixelCount++) {
				int pixel = mWorkingInputPixels[pixelCount];
				// Input is treated as packed ARGB; the alpha byte is ignored.
				int r = (pixel & 0xff0000) >> 16;
				int g = (pixel & 0xff00) >> 8;
				int b = pixel & 0xff;
				
				mWorkingDataPixels[pixelCount] += luminance(r,g,b);
			}			
		}
		
		if ((mMainMask & M_DETECTION_TYPE_COLOR_VALUE) == M_DETECTION_TYPE_COLOR_VALUE) {
			
			elementCounter++;
			
			ColorSpaceHSV colorHSV = new ColorSpaceHSV();
			int colorValue;
			
			for (int pixelCount = 0; pixelCount < mPixelsCount; pixelCount++) {
				colorHSV.setRGB(mWorkingInputPixels[pixelCount]);
				colorValue = colorHSV.getValue();
				
				mWorkingDataPixels[pixelCount] += colorValue;
			}						
		}
		
		if ((mMainMask & M_DETECTION_TYPE_COLOR_HUE) == M_DETECTION_TYPE_COLOR_HUE) {
			
			elementCounter++;
			
			ColorSpaceHSV colorHSV = new ColorSpaceHSV();			
			float colorV;
			int colorValue;
			
			for (int pixelCount = 0; pixelCount < mPixelsCount; pixelCount++) {
				colorHSV.setRGB(mWorkingInputPixels[pixelCount]);
				
				// Angular value
				colorV = colorHSV.getHue();
				
								
				// Hue 0 gives -128, then 128, then 256, clamped to 255. Hue 180 gives 127-128 =
				// -1, then 1, then 2.
				colorValue = (int)(colorV * 0.708333f) - 128;
				if (colorValue < 0) {
					colorValue = colorValue * (-1);
				}
				
				colorValue = Math.max(Math.min(colorValue*2, 255), 0) ;
				
				mWorkingDataPixels[pixelCount] += colorValue;				
			}						
		}
		
		if ((mMainMask & M_DETECTION_TYPE_COLOR_SATURATION) == M_DETECTION_TYPE_COLOR_SATURATION) {
			
			elementCounter++;
			
			ColorSpaceHSV colorHSV = new ColorSpaceHSV();			
			float colorV;
			int colorValue;
			
			for (int pixelCount = 0; pixelCount < mPixelsCount; pixelCount++) {
				colorHSV.setRGB(mWorkingInputPixels[pixelCount]);
				
				colorV = colorHSV.getSaturation();				
								
				// Saturation is scaled by 255 and truncated.
				colorValue = (int)(colorV * 255);								
								
				mWorkingDataPixels[pixelCount] += colorValue;				
			}						
		}
		
		// Must be the last one, because it overrides all the others
		if ((mMainMask & M_DETECTION_TYPE_BW) == M_DETECTION_TYPE_BW) {
			
			elementCounter = 1;
			
			for (int pixelCount = 0; pixelCount < mPixelsCount; pixelCount++) {
				int pixel = mWorkingInputPixels[pixelCount];
				// Only the lowest byte (blue) is kept.
				mWorkingDataPixels[pixelCount] = ( pixel & 0xff);				
			}	
		}
		
		if (elementCounter > 1) {
			int colorValue;
			for (int pixelCount = 0; pixelCount < mPixelsCount; pixelCount++) {
				// Divides by count/1.35: two channels summing to 300 give 300/1.481 ≈ 202. A
				// single channel is left unscaled.
				colorValue = (int)(mWorkingDataPixels[pixelCount] / (((float)elementCounter)/1.35f));
				colorValue = Math.max(Math.min(colorValue, 255), 0) ;
				mWorkingDataPixels[pixelCount] = colorValue;
			}
		}
		Log.e("Canny", "[readLuminance] " + String.valueOf(System.currentTimeMillis()-t));

	}

	/**
	 * Every data value must lie in 0–255, because it indexes histogram and remap directly.
	 */
	private void normalizeContrast() {

		long t = System.currentTimeMillis();

		int[] histogram = new int[256];
		for (int i = 0; i < mPixelsCount; i++) {
			histogram[mWorkingDataPixels[i]]++;
		}
		int[] remap = new int[256];
		int sum = 0;
		int j = 0;
		// remap[k] becomes the gray level whose cumulative count first reaches k/255 of the
		// pixels. For 4 pixels {0,0,100,200}, remap[1..127] = 0, remap[128..191] = 100 and
		// remap[192..255] = 200, so 100 maps to 0 and 200 stays 200.
		for (int i = 0; i < histogram.length; i++) {
			sum += histogram[i];
			int target = sum * 255 / mPixelsCount;
			for (int k = j + 1; k <= target; k++) {
				remap[k] = i;
			}
			j = target;
		}

		for (int i = 0; i < mPixelsCount; i++) {
			mWorkingDataPixels[i] = remap[mWorkingDataPixels[i]];
		}

		Log.e("Canny", "[normalizeContrast] " + String.valueOf(System.currentTimeMillis()-t));

	}

	/**
	 * Paints edges into mWorkingOutputPixels. It first lays down a background, then colours each
	 * marked pixel and thickens it by mEdgeRadius.
	 */
	private void thresholdEdgesArray() {		
						
		long t = System.currentTimeMillis();
		
		PixelOperation pOp = new PixelOperation(mWorkingOutputPixels, mWidth, mHeight);
		
		float alphaF = mTransparency/255f;
		boolean processAlpha;
		
		if (mTransparency < 0xFF) {
			processAlpha = true;
		} else {
			processAlpha = false;
		}

		
		
		int color;
		
		ColorSpaceHSV colorHSV = new ColorSpaceHSV();
		int idx = 0;
		
		// Default background
		if ((mProcessingMask & P_BACKGROUND_ONLY_EDGES) != P_BACKGROUND_ONLY_EDGES) {			
			// Both background masks share their low nibble, so the full constant must be present.
			// With P_BACKGROUND_ONLY_EDGES, the output array keeps its previous contents.
			if ((mProcessingMask & P_BACKGROUND_ORIGINAL) == P_BACKGROUND_ORIGINAL) {
				for (int pixelCount = 0; pixelCount < mPixelsCount; pixelCount++) {
					if (mOriginalBackgroundPixels != null) {
						mWorkingOutputPixels[pixelCount] = mOriginalBackgroundPixels[pixelCount];
					} else {
						mWorkingOutputPixels[pixelCount] = mWorkingInputPixels[pixelCount];
					}
				}
			} else {				
				for (int pixelCount = 0; pixelCount < mPixelsCount; pixelCount++) {
					mWorkingOutputPixels[pixelCount] = mBackgroundColor;
				}
			}
		}
		
		for (int y = 0; y < mHeight; y++) {

			for (int x = 0; x < mWidth; x++) {
				
				idx = x + y * mWidth;

				// Only pixels marked by hysteresis (value > 0) are painted.
				if (mWorkingDataPixels[idx] <= 0) {
					continue;
				}							

				// The colour is read from the output. Because the scan goes row by row, this pixel
				// may already carry paint from the thickening of an earlier pixel.
				color = pOp.getSafePixel(x, y);
				
				// Invert takes precedence over intensity delta; if neither mode is set, the plain
				// edge colour is used.
				if ((mProcessingMask & P_EDGE_MODE_INVERT) == P_EDGE_MODE_INVERT) {
										
					Log.e("FilterPopArt", "[process] INV: " );
					color = ColorFilter.inverseColor(color, false);
				} else if ((mProcessingMask & P_EDGE_MODE_INTENSITY_DELTA) == P_EDGE_MODE_INTENSITY_DELTA) {
					Log.e("FilterPopArt", "[process] DLT: " );
					color = colorHSV.addValueRGB(color, mIntensityDelta);					
				} else {
					color = mEdgeColor;
				}
				
				if (processAlpha)
					pOp.setSafePixelAlpha(x, y, color, alphaF);
				else
					pOp.setSafePixel(x, y, color);
				// Thicken the edge according to its radius
				if (mEdgeRadius < 1.45f) {
					continue;
				}
							
				// Radius ladder: ≥1.45 adds right and below, ≥1.95 adds left and above, ≥2.45 adds
				// the four diagonals, ≥2.95 the distance-2 cross, ≥4.95 further spokes. A radius
				// of 2.0 gives a five-pixel plus.
				if (processAlpha) {
					pOp.setSafePixelAlpha(x+1, y, color, alphaF);
					pOp.setSafePixelAlpha(x, y+1, color, alphaF);
				} else {
					pOp.setSafePixel(x+1, y, color);
					pOp.setSafePixel(x, y+1, color);
				}
				
				if (mEdgeRadius < 1.95f) {
					continue;
				}
				
				if (processAlpha) {
					pOp.setSafePixelAlpha(x-1, y, color, alphaF);
					pOp.setSafePixelAlpha(x, y-1, color, alphaF);
				} else {
					pOp.setSafePixel(x-1, y, color);
					pOp.setSafePixel(x, y-1, color);
				}
				
				if (mEdgeRadius < 2.45f) {
					continue;
				}
				// From this ring outward, pixels are written without the alpha path, even when
				// transparency is below 0xFF.
				pOp.setSafePixel(x-1, y-1, color);
				pOp.setSafePixel(x+1, y-1, color);
				pOp.setSafePixel(x-1, y+1, color);
				pOp.setSafePixel(x+1, y+1, color);
																				

				if (mEdgeRadius < 2.95f) {
					continue;
				}												
												
				pOp.setSafePixel(x-2, y, color);
				pOp.setSafePixel(x+2, y, color);
				pOp.setSafePixel(x, y-2, color);
				pOp.setSafePixel(x, y+2, color);
				
				if (mEdgeRadius < 4.95f) {
					continue;
				}
				
				pOp.setSafePixel(x-3, y, color);
				pOp.setSafePixel(x+3, y, color);
				pOp.setSafePixel(x, y-3, color);
				pOp.setSafePixel(x, y+3, color);
				
				pOp.setSafePixel(x-4, y, color);
				pOp.setSafePixel(x+4, y, color);
				pOp.setSafePixel(x, y-4, color);
				pOp.setSafePixel(x, y+4, color);								
				
				pOp.setSafePixel(x-2, y-2, color);
				pOp.setSafePixel(x+2, y-2, color);
				pOp.setSafePixel(x-2, y+2, color);
				pOp.setSafePixel(x+2, y+2, color);
				
				pOp.setSafePixel(x-3, y-3, color);
				pOp.setSafePixel(x+3, y-3, color);
				pOp.setSafePixel(x-3, y+3, color);
				pOp.setSafePixel(x+3, y+3, color);
				
			}
		}
		Log.e("Canny", "[thresholdEdges] " + String.valueOf(System.currentTimeMillis()-t));

	}
	
	/**
	 * Paints edges onto the Bitmap through mWorkingOutputCanvas, drawing a filled circle of
	 * mEdgeRadius for each marked pixel.
	 */
	private void thresholdEdgesCanvas() {		
						
		long t = System.currentTimeMillis();
		
		Paint paint = new Paint();
		
		int color;
		
		ColorSpaceHSV colorHSV = new ColorSpaceHSV();
		
		// Default background		
		if ((mProcessingMask & P_BACKGROUND_ONLY_EDGES) != P_BACKGROUND_ONLY_EDGES) {			
			if ((mProcessingMask & P_BACKGROUND_ORIGINAL) == P_BACKGROUND_ORIGINAL) {
				if (mOriginalBackgroundPixels != null) {
					mWorkingOutputBitmap.setPixels(mOriginalBackgroundPixels, 0, mWidth, 0, 0, mWidth, mHeight);		
				} else {
					mWorkingOutputBitmap.setPixels(mWorkingInputPixels, 0, mWidth, 0, 0, mWidth, mHeight);		
				}
			} else {				
				mWorkingOutputCanvas.drawColor(mBackgroundColor);			
			}
		}
		
		int idx = 0;
		for (int y = 0; y < mHeight; y++) {

			for (int x = 0; x < mWidth; x++) {
				
				idx = x + y * mWidth;

				if (mWorkingDataPixels[idx] <= 0) {
					continue;
				}							

				// getPixel sees circles already drawn for earlier pixels, so invert and delta act
				// on that paint where strokes overlap.
				color = mWorkingOutputBitmap.getPixel(x, y);
				
				if ((mProcessingMask & P_EDGE_MODE_INVERT) == P_EDGE_MODE_INVERT) {
					color = ColorFilter.inverseColor(color, false);
				} else if ((mProcessingMask & P_EDGE_MODE_INTENSITY_DELTA) == P_EDGE_MODE_INTENSITY_DELTA) {
					color = colorHSV.addValueRGB(color, mIntensityDelta);					
				} else {
					color = mEdgeColor;
				}				
				
				paint.setColor(color);
				
				// A transparency of 0 draws opaque, not invisible.
				if (mTransparency > 0) {															
					paint.setAlpha(mTransparency);											
				} else {
					paint.setAlpha(0xFF);
				}
				
				mWorkingOutputCanvas.drawCircle(x, y, mEdgeRadius, paint);
			}
		}
		
		Log.e("Canny", "[thresholdEdges] " + String.valueOf(System.currentTimeMillis()-t));

	}

	private int[] mOriginalBackgroundPixels;
	/**
	 * Holds the intensity image until the first hysteresis run, then the edge marks (0 = no edge).
	 */
	private int[] mWorkingDataPixels;

	private boolean mContrastNormalized;

	private int[] mWorkingInputPixels;
	private int[] mWorkingOutputPixels;

	/**
	 * Chooses the Canvas drawing path in process; set only by the Bitmap constructor.
	 */
	private boolean mCanvas;
	private Bitmap mWorkingOutputBitmap;
	private Canvas mWorkingOutputCanvas;

	private int mWidth;
	private int mHeight;
	private int mPixelsCount;

	/**
	 * Horizontal-only (xConv) and vertical-only (yConv) blurs, each width*height long, indexed x +
	 * y*width.
	 */
	private float xConv[];
	private float yConv[];

	private float xGradient[];
	private float yGradient[];

	private float mLowThreshold;
	private float mHighThreshold;
	private float mGaussianKernelRadius;
	private int mGaussianKernelWidth;
	private boolean mInitialized;
	/**
	 * Scaled suppressed gradient strength per pixel. It is 0 on the border and for suppressed
	 * pixels, and at most MAGNITUDE_MAX.
	 */
	private int[] magnitude;
	
	private int mEdgeColor;
	private float mEdgeRadius;
	
	private int mIntensityDelta;
	
	private int mBackgroundColor;
	private int mTransparency; // <0-255>
	
	/**
	 * Each channel constant sets its own bit plus the shared low nibble 0xf; callers combine them
	 * with OR.
	 */
	private static final int M_DETECTION_TYPE_MASK 			= 0xfff;
	public static final int M_DETECTION_TYPE_COLOR_RGB 		= 0x002f;
	public static final int M_DETECTION_TYPE_COLOR_VALUE 	= 0x008f;
	public static final int M_DETECTION_TYPE_COLOR_HUE 		= 0x004f;
	public static final int M_DETECTION_TYPE_COLOR_SATURATION= 0x010f;
	public static final int M_DETECTION_TYPE_BW 			= 0x001f;
	
	private int mMainMask;
	
	private static final int P_EDGE_MODE_MASK 			= 0xfff;
	public static final int P_EDGE_MODE_INVERT 			= 0x001f;
	public static final int P_EDGE_MODE_INTENSITY_DELTA = 0x002f;
	
	private static final int P_BACKGROUND_MODE_MASK 		= 0xf00f;
	public static final int P_BACKGROUND_ORIGINAL 		= 0x200f;
	public static final int P_BACKGROUND_ONLY_EDGES 	= 0x100f;
	
	
	private int mProcessingMask;	
	
	/**
	 * Both thresholds and magnitudes are multiplied by this so they can be compared as ints.
	 * MAGNITUDE_MAX equals MAGNITUDE_LIMIT times the scale.
	 */
	private static final float MAGNITUDE_SCALE = 100F;
	private static final float MAGNITUDE_LIMIT = 1000F;
	private static final int MAGNITUDE_MAX = 100000;

	private static final float GAUSSIAN_CUT_OFF = 0.005f;

	
}

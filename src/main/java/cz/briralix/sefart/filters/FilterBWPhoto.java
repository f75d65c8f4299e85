/*
 * Turns a colour image into a grainy black-and-white photo in three phases. Each phase is split by
 * bands of rows across three threads, and the calling thread spins until all three report done.
 * Phase one fills a private noise buffer with random grey 2x2 blocks. Phase two smooths that noise
 * into the output array as plain grey levels. Phase three converts the input to contrast-boosted
 * luminance, mixes in the noise and writes opaque grey colours over the same output array. Each
 * phase needs the previous one finished, because smoothing reads neighbouring and mirrored rows
 * that belong to other bands.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

public class FilterBWPhoto implements FilterProcessInterface {
	
    /**
     * Cleared only when the noise buffer cannot be allocated; process then does nothing and leaves
     * the output array as it was.
     */
    private boolean mInitialized = true;
    private int [] mWorkingInputPixels; // bude obsahovat vstupni obrazcek
    private int [] mWorkingOutputPixels; // bude obsahovat zpracovany obrazek
    private int [] mTemporaryPixels = null; // pouzivano pri vypoctech, obsahuje podkladovy sum
    private int mPixelsCount;
    private int mWidth;
    private int mHeight;
    
    /**
     * Completion flags for the three worker threads. They are volatile, so each worker's pixel
     * writes, made before it sets its flag, are visible to the spinning caller.
     */
    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;
    
    public FilterBWPhoto(int[] inputParent, int[] outputParent, int aWidth, int aHeight) {
    	mWidth = aWidth;
    	mHeight = aHeight;
    	mWorkingInputPixels = inputParent;
    	mWorkingOutputPixels = outputParent;
        mPixelsCount = mWidth * mHeight;
        
        try {
        	mTemporaryPixels = new int[mPixelsCount];
		} catch (OutOfMemoryError e) {
			mInitialized = false;
			mTemporaryPixels = null;
		}

	}
    
	@Override
	public void process() {
		if(mInitialized) {
	        // The flags must be reset before every phase, or the wait loop would pass at once on
	        // values left from the previous phase.
	        mThreadDone_1 = false;
	        mThreadDone_2 = false;
	        mThreadDone_3 = false;
	        

			//////////////////////////////////
			// 1. priprava podkladniho sumu
			new Thread(new Runnable() {
				public void run() {
					// The first two bands end two rows past the next band's start, so 2x2 blocks
					// reach across band boundaries; the overlapping rows are simply written by
					// both threads.
					photoNoise(0, mHeight / 3 + 2);
					mThreadDone_1 = true;
				}
			}).start();
			new Thread(new Runnable() {
				public void run() {
					photoNoise( mHeight / 3, mHeight / 3 * 2 + 2);
					mThreadDone_2 = true;
				}
			}).start();
			new Thread(new Runnable() {
				public void run() {
					photoNoise( mHeight / 3 * 2, mHeight);
					mThreadDone_3 = true;
				}
			}).start();
	        // Busy-wait on the calling thread, so process returns only after phase three is
	        // finished.
	        while (! mThreadDone_1 || ! mThreadDone_2 || ! mThreadDone_3) {}
			

			//////////////////////////////////
			// 2. rozostreni priprraveneho sumu
	        mThreadDone_1 = false;
	        mThreadDone_2 = false;
	        mThreadDone_3 = false;
			new Thread(new Runnable() {
				public void run() {
					photoGauss(0, mHeight / 3);
					mThreadDone_1 = true;
				}
			}).start();
			new Thread(new Runnable() {
				public void run() {
					photoGauss(mHeight / 3, mHeight / 3 * 2 );
					mThreadDone_2 = true;
				}
			}).start();
			new Thread(new Runnable() {
				public void run() {
					photoGauss( mHeight / 3 * 2, mHeight);
					mThreadDone_3 = true;
				}
			}).start();
	        while (! mThreadDone_1 || ! mThreadDone_2 || ! mThreadDone_3) {}
			

			// 3. kontrast a kombinace se sumem
	        mThreadDone_1 = false;
	        mThreadDone_2 = false;
	        mThreadDone_3 = false;
			new Thread(new Runnable() {
				public void run() {
					photoContrastNoise(0, mHeight / 3);
					mThreadDone_1 = true;
				}
			}).start();
			new Thread(new Runnable() {
				public void run() {
					photoContrastNoise(mHeight / 3, mHeight / 3 * 2 );
					mThreadDone_2 = true;
				}
			}).start();
			new Thread(new Runnable() {
				public void run() {
					photoContrastNoise( mHeight / 3 * 2, mHeight);
					mThreadDone_3 = true;
				}
			}).start();
	        while (! mThreadDone_1 || ! mThreadDone_2 || ! mThreadDone_3) {}
			
		}
	}
	


    private void photoNoise(int start, int end) {
    	// Priprava sumu po blocich 2x2 pixelu
        Random rand = new Random();
        int randomNumber = 0;
        int A;
    	
        for(int y = start; y < end - 1; y+= 2) {
            for(int x = 0; x < mWidth - 1; x+= 2) {
            	// randomNumber is 0..99, so randomNumber / 20 picks case 0 for 0..19, case 1 for
            	// 20..39 and the default for 40..99. For example, 50 gives A = 127 and the block
            	// 129, 122, 132, 124.
            	randomNumber = rand.nextInt(100);
                switch( randomNumber / 20) {
                case 0:
                    // 20%
                    A = 5 + randomNumber / 2; // 5 az 14
                    break;
                case 1:
                    // 20%
                    A = 200 + randomNumber / 2; // 210 az 219
                    break;
                default:
                    // 60%
                    A = 77 + randomNumber;  // 117 az 176
                    break;
                }
                // Offsets of -5..+5 around A give each block a slight texture, and every stored
                // value stays within 0..224.
                mTemporaryPixels[y*mWidth+x] = A + 2;
                mTemporaryPixels[y*mWidth+x+1] = A - 5;
                mTemporaryPixels[(y+1)*mWidth+x] = A + 5;
                mTemporaryPixels[(y+1)*mWidth+x+1] = A - 3;
            }
        }

    }
    
    
    private void photoGauss(int start, int end) {

        // Reads only the noise buffer and writes raw grey levels, not packed colours, into the
        // output array for phase three to pick up.
        PixelOperation mPixelOperation = new PixelOperation(mTemporaryPixels, mWidth, mHeight);
        for(int y = start; y < end; y ++) {
            for(int x = 0; x < mWidth; x ++) {
            	// A 3x3 kernel weighted 4/2/1 (total 16) makes up 60 percent, and the pixel
            	// mirrored through the image centre adds 40 percent. For example, a neighbourhood
            	// of 100 with a mirrored 150 gives (100*60 + 150*40)/100 = 120. The divisions are
            	// integer, so the kernel average is truncated before scaling.
            	mWorkingOutputPixels[y*mWidth+x] = 	(	
						( 	mPixelOperation.getSafePixel(x, y ) * 4 +
							mPixelOperation.getSafePixel(x-1, y) * 2 +
							mPixelOperation.getSafePixel(x+1, y) * 2 +
							mPixelOperation.getSafePixel(x, y-1) * 2 +
							mPixelOperation.getSafePixel(x, y+1) * 2 +
							mPixelOperation.getSafePixel(x-1, y-1) * 1 +
							mPixelOperation.getSafePixel(x+1, y-1) * 1 +
							mPixelOperation.getSafePixel(x-1, y+1) * 1 +
							mPixelOperation.getSafePixel(x+1, y+1) * 1 
							)/16 * 60 
						+ 
						mPixelOperation.getSafePixel(mWidth - x - 1, mHeight-y- 1) * 40
						)/100 ;
            }
        }
    }
    
    
    
    private void photoContrastNoise(int start, int end) {

        for(int y = start; y < end; y ++) {
            for(int x = 0; x < mWidth; x ++) {
				float R = (mWorkingInputPixels[y*mWidth+x] & 0x00FF0000) >> 16;
				float G = (mWorkingInputPixels[y*mWidth+x] & 0xFF00) >> 8;
				float B = (mWorkingInputPixels[y*mWidth+x] & 0xFF);
				
				// The luminance weights sum to 1, then the value is stretched: luminance 100
				// becomes 80, 53 becomes 0, and 203 or more reaches 255 after the clamp below.
				int A = (int) (R * 0.22 + G * 0.69 + B * 0.09);
				A = (int) (A * 1.7) - 90;
				
				// Noise is mixed in only where image and noise differ by more than 23. For
				// example, A = 80 against noise 120 becomes 80*0.71 + 120*0.29 = 91. The noise
				// level is read here before this same index is overwritten below.
				if( Math.abs(A - mWorkingOutputPixels[y*mWidth+x]) > 23) {
					A = (int) (A * 0.71 + mWorkingOutputPixels[y*mWidth+x] * 0.29);
				}
				
				A = Math.min(A, 255 );
				A = Math.max(A, 0 );
				
				// The grey result replaces the noise level at the same index. Each thread touches
				// only its own rows, so no other band still needs that value.
				mWorkingOutputPixels[y*mWidth+x] = Color.rgb(A, A, A);

            }
        }

    }
    

}

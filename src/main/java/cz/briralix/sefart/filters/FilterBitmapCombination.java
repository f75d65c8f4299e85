/*
 * Overlays a tiled canvas texture on an image, using each input pixel's brightness, optionally
 * jittered at random, to decide how much texture shows through. The constructor scales the
 * supplied texture to a square tile sized from the shared Image's shorter side and copies its
 * pixels. process or processThread then store the blend limits in fields that combineBitmap reads
 * for every pixel, either on the calling thread or across three row bands. Static helpers also
 * blend two images with a fixed intensity or with per-pixel masks.
 */
package cz.briralix.sefart.filters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cz.briralix.sefart.image.Image;

import java.util.Random;

// kombinace vstupniho obrazku s texturou platna
public class FilterBitmapCombination {
	
	private BitmapFactory.Options mOptions;
    /**
     * Cleared when the texture is null or its pixel buffer cannot be allocated; both process
     * methods then do nothing.
     */
    private boolean mInitialized = true;
    private int [] mWorkingInputPixels; // bude obsahovat vstupni obrazcek
    private int [] mWorkingOutputPixels; // bude obsahovat zpracovany obrazek
    private int [] mWorkingMasterPixels; // obsahuje vstupni maskovaci pixely
    private int mPixelsCount;
    private int mWidth;
    private int mHeight;
    /**
     * Blend limits read by combineBitmap for every pixel. They must be set before any band runs,
     * and both entry methods set them first.
     */
    private float mMin;
    private float mMax;
    private int mDivider;
    private int mAddSub;
    
    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;
    
    // textura platna, bitmapa a vstupni bundy pixelu
    private Bitmap mCanvasTexture;
    /**
     * Edge length in pixels of the square texture tile.
     */
    private int mCanvasSide;
    private int [] mCanvasInputPixels;
    
    public FilterBitmapCombination(int[] inputParent, int[] outputParent, int[] mask, Bitmap texture, int width, int height, float aRescaleToCanvasDensityRatio) {
    	mWidth = width;
    	mHeight = height;
    	mWorkingInputPixels = inputParent;
    	mWorkingOutputPixels = outputParent;
    	mWorkingMasterPixels = mask;
        mPixelsCount = mWidth * mHeight;
        mOptions = new BitmapFactory.Options();
    	mOptions.inScaled = false;
    	// Shorter side divided by the density ratio, rounded down to a multiple of 40, with a
    	// floor of 8. For example, 1000 / 1.5 = 666 gives 640.
    	mCanvasSide = (int) (Image.getInstance().getShorterSide() / aRescaleToCanvasDensityRatio )/40 * 40;
    	if(mCanvasSide < 8 ) mCanvasSide = 8;
    	
        try {
            mCanvasInputPixels = new int[mCanvasSide*mCanvasSide];

			// Okamzite nahrat tapetu
			mCanvasTexture = texture;
	        if(mCanvasTexture == null) { mInitialized = false; }
	        
	        if(mCanvasTexture != null) {
	        	// After a successful scale the caller's texture is recycled, so it must not be
	        	// used again once this constructor returns.
	        	Bitmap tmpBitmap = Bitmap.createScaledBitmap(mCanvasTexture, mCanvasSide, mCanvasSide, true);
	        	tmpBitmap.getPixels(mCanvasInputPixels, 0, mCanvasSide, 0, 0, mCanvasSide, mCanvasSide);
	        	mCanvasTexture.recycle();
	        }
		} catch (OutOfMemoryError e) {
			// Nastavit priznak
			mInitialized = false;
			mCanvasInputPixels = null;
		}

	}
    
	
	/**
	 * Draws aBmp1 into output, then aBmp2 on top with alpha aIntensity * 255 capped at 255; for
	 * example, 0.4 gives alpha 102.
	 */
	public static void blend2Bitmaps(Bitmap aBmp1, Bitmap aBmp2, Bitmap output, float aIntensity) {
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(aBmp1, 0, 0, null); 
		Paint paint = new Paint();
		paint.setAlpha(Math.min((int)(aIntensity * 255), 255));
		canvas.drawBitmap(aBmp2, 0, 0, paint);
	}

	/**
	 * Linear mix per channel: aIntensity 0 yields aBmp1 and 1 yields aBmp2, while 0.25 mixes red
	 * 200 with 100 into 175. Input alpha is dropped and every result is opaque. All three arrays
	 * need at least aPixelCount entries.
	 */
	public static void blend2Bitmaps(int[] aBmp1, int[] aBmp2, int[] aOut, int aPixelCount, float aIntensity ) {
		int R1;
		int G1;
		int B1;
		int R2;
		int G2;
		int B2;
		for(int index = 0; index < aPixelCount; index ++ ) {
			R1 = (aBmp1[index] & 0x00ff0000) >> 16;
			G1 = (aBmp1[index] & 0x0000ff00) >> 8;
			B1 = (aBmp1[index] & 0x000000ff);

			R2 = (aBmp2[index] & 0x00ff0000) >> 16;
			G2 = (aBmp2[index] & 0x0000ff00) >> 8;
			B2 = (aBmp2[index] & 0x000000ff);

			aOut[index] = Color.rgb( (int)( R1 * ( 1-aIntensity ) + R2 * ( aIntensity ) ), (int)( G1 * ( 1-aIntensity ) + G2 * ( aIntensity ) ), (int)( B1 * ( 1-aIntensity ) + B2 * ( aIntensity ) ));
		}
	} 

	
	public static void blend2BitmapsWithMask(int[] aBmp1, int[] aBmp2, int[] aOut, int aPixelCount, int[] aMask, float aIntensity ) {
		int R1;
		int G1;
		int B1;
		int R2;
		int G2;
		int B2;
		for(int index = 0; index < aPixelCount; index ++ ) {
			R1 = (aBmp1[index] & 0x00ff0000) >> 16;
			G1 = (aBmp1[index] & 0x0000ff00) >> 8;
			B1 = (aBmp1[index] & 0x000000ff);

			R2 = (aBmp2[index] & 0x00ff0000) >> 16;
			G2 = (aBmp2[index] & 0x0000ff00) >> 8;
			B2 = (aBmp2[index] & 0x000000ff);

			// pruhlednost z masky
			float alpha = (aMask[index] & 0x00ff) / 255.0f * aIntensity;
			
			aOut[index] = Color.rgb( 	(int)( R1 * ( 1-alpha ) + R2 * ( alpha ) ), 
										(int)( G1 * ( 1-alpha ) + G2 * ( alpha ) ), 
										(int)( B1 * ( 1-alpha ) + B2 * ( alpha ) )	);
		}
	} 

	
	public static void blend2BitmapsWithMask(int[] aBmp1, int[] aBmp2, int[] aOut, int aPixelCount, int[] aMaskOriginal, int[] aMaskLarge, float aIntensity ) {
		int R1;
		int G1;
		int B1;
		int R2;
		int G2;
		int B2;
		for(int index = 0; index < aPixelCount; index ++ ) {
			R1 = (aBmp1[index] & 0x00ff0000) >> 16;
			G1 = (aBmp1[index] & 0x0000ff00) >> 8;
			B1 = (aBmp1[index] & 0x000000ff);

			R2 = (aBmp2[index] & 0x00ff0000) >> 16;
			G2 = (aBmp2[index] & 0x0000ff00) >> 8;
			B2 = (aBmp2[index] & 0x000000ff);

			// puvodni a velka bitmapa
			float alphaOriginal = (aMaskOriginal[index] & 0x00ff) / 255.0f * aIntensity;
			float alphaLarge = (aMaskLarge[index] & 0x00ff) / 255.0f * aIntensity;
			
			// At each pixel the stronger of the two masks wins.
			float alpha = Math.max(alphaOriginal, alphaLarge);
			
			aOut[index] = Color.rgb( 	(int)( R1 * ( 1-alpha ) + R2 * ( alpha ) ), 
										(int)( G1 * ( 1-alpha ) + G2 * ( alpha ) ), 
										(int)( B1 * ( 1-alpha ) + B2 * ( alpha ) )	);
		}
	} 
	
	
	
	/**
	 * Processes the whole image on the calling thread.
	 */
	public void process(float aMin, float aMax, int aDivider, int aAddSub) {
		if(mInitialized) {
			this.mMin = aMin;
			this.mMax = aMax;
			this.mDivider = aDivider;
			this.mAddSub = aAddSub;
			combineBitmap(0, mHeight);
		}
		
		
	}
	
	/**
	 * Gives the same result as process but splits the work into three row bands on worker threads,
	 * and the caller spins until all three flags are set. The flags are reset first, so a previous
	 * run's values cannot end the wait early.
	 */
	public void processThread(float aMin, float aMax, int aDivider, int aAddSub) {
		if(mInitialized) {
			this.mMin = aMin;
			this.mMax = aMax;
			this.mDivider = aDivider;
			this.mAddSub = aAddSub;
	        
	        mThreadDone_1 = false;
	        mThreadDone_2 = false;
	        mThreadDone_3 = false;
			
			// zpracovani ve trech vlaknech po tretinach vysky
			new Thread(new Runnable() {
				public void run() {
					combineBitmap(0, mHeight / 3 );
					mThreadDone_1 = true;
				} }).start();
			new Thread(new Runnable() {
				public void run() {
					combineBitmap( mHeight / 3, mHeight / 3 * 2); 
					mThreadDone_2 = true;
				}			}).start();
			new Thread(new Runnable() {
				public void run() {
					combineBitmap( mHeight / 3 * 2, mHeight);
					mThreadDone_3 = true;
				}			}).start();
			while (!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3) {}
		}
		
		
	}
	

    private void combineBitmap(int start, int end) {
    	int red, green, blue, R, G, B;
    	float A;
    	Random rand = new Random();
    	// Each call creates its own Random and colour converter, so each band thread has separate
    	// instances.
    	ColorSpaceHSV colorSpace = new ColorSpaceHSV();
    	if(mInitialized){
    		for(int y = start; y < end; y ++) {
    			for(int x = 0; x < mWidth; x ++) {
    				red = (mWorkingInputPixels[y*mWidth+x] & 0x00FF0000) >> 16;
    				green = (mWorkingInputPixels[y*mWidth+x] & 0xFF00) >> 8;
    				blue = (mWorkingInputPixels[y*mWidth+x] & 0xFF);


    				// hodnota pixelu z plana
    				R = (mCanvasInputPixels[ x % mCanvasSide + ( y % mCanvasSide)*mCanvasSide ] & 0x00FF0000) >> 16;
    				G = (mCanvasInputPixels[ x % mCanvasSide + ( y % mCanvasSide)*mCanvasSide ] & 0xFF00) >> 8;
    				B = (mCanvasInputPixels[ x % mCanvasSide + ( y % mCanvasSide)*mCanvasSide ] & 0xFF);

					colorSpace.setRGB(((mWorkingInputPixels[y*mWidth+x] & 0x00FF0000) >> 16), 
							(mWorkingInputPixels[y*mWidth+x] & 0xFF00) >> 8, 
							(mWorkingInputPixels[y*mWidth+x] & 0xFF));

    				// The HSV value of the input pixel drives how much texture shows through.
    				A = colorSpace.getValue();

    				// nahodne pricteni nebo odecteni
					if( mAddSub < 0) {
						// A negative mAddSub subtracts a random 0..-mAddSub-1, floored at 0. A
						// positive one adds 0..mAddSub-1, capped at 255. Zero leaves A unchanged.
						A = Math.max(A - rand.nextInt(-mAddSub), 0.0f);
					} else if( mAddSub > 0) {
						A = Math.min(A + rand.nextInt(mAddSub), 255.0f);
					}

    				// nastaveni dle zadanych mezi
    				A = Math.min(Math.max(A / mDivider, mMin), mMax);

    				// kombinace vstupniho obrazku s platnem
    				red = (int) (red * (1-A) + (R) * A);
    				green = (int) (green * (1-A) + (G) * A);  
    				blue = (int) (blue * (1-A) + (B) * A);

    				// A is the texture weight after dividing by mDivider and clamping to
    				// mMin..mMax. For example, value 200 with divider 255 and limits 0.1..0.5
    				// gives 0.5, so red 100 over texture red 200 becomes 150. These clamps matter
    				// when the limits let A leave 0..1: A = 2 with red 0 and texture 200 gives
    				// 400, cut to 255.
    				red = Math.min(red, 255 );
    				red = Math.max(red, 0 );

    				green = Math.min(green, 255 );
    				green = Math.max(green, 0 );

    				blue = Math.min(blue, 255 );
    				blue = Math.max(blue, 0 );
    				
    				// Written as opaque RGB; the input pixel's alpha is not kept.
    				mWorkingOutputPixels[y*mWidth+x] = Color.rgb(red, green, blue);

    			}
    		}
    	}
    }
    


}

package cz.briralix.sefart.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cz.briralix.sefart.R;
import cz.briralix.sefart.datatypes.EnumIntensity5;
import cz.briralix.sefart.image.Image;

import java.util.Random;

public class FilterPaper {
	
	private boolean mInitialized				= true;
	
	private int mHeight, mWidth, mPixelsCount;
	private int[] mWorkingInputPixels, mWorkingOutputPixels;

	private Context mContex;
	private BitmapFactory.Options mOptions;
	
	private Bitmap mCanvasTexture;
	private int[] mCanvasInputPixels1, mCanvasInputPixels2, mCanvasInputPixels3, mCanvasInputPixels4, mCanvasInputPixels5;
	private int mCanvasSide;
	
	public volatile boolean mThreadDone_1, mThreadDone_2, mThreadDone_3;
	
	/**
	 * input and output are kept by reference and must each hold at least width*height pixels.
	 */
	public FilterPaper(int[] input, int[] output, Context con, int width, int height){
		mWidth = width;
		mHeight = height;
		
		mWorkingInputPixels = input;
		mWorkingOutputPixels = output;
		
		mPixelsCount = mWidth * mHeight;
		
		mContex = con;		

		mOptions = new BitmapFactory.Options(); 
		mOptions.inScaled = false; // Prevents OOM exception because of bitmap scaling caused by density

		// Prepare memory for the paper textures...
		mCanvasSide = (int)(Image.getInstance().getShorterSide() / 3.6f)/40*40;
		if (mCanvasSide < 40) mCanvasSide = 40;
		try {
			// The side is the shorter image side divided by 3.6, rounded down to a multiple of 40:
			// 1080 gives 300, then 280. Shorter sides under 144 give 0, raised to 40.
			mCanvasInputPixels1 = new int[mCanvasSide*mCanvasSide];
			mCanvasInputPixels2 = new int[mCanvasSide*mCanvasSide];
			mCanvasInputPixels3 = new int[mCanvasSide*mCanvasSide];
			mCanvasInputPixels4 = new int[mCanvasSide*mCanvasSide];
			mCanvasInputPixels5 = new int[mCanvasSide*mCanvasSide];

			// Load the textures
			mCanvasTexture = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.paper_a_400, mOptions);
			Bitmap.createScaledBitmap(mCanvasTexture, mCanvasSide, mCanvasSide, true)
					.getPixels(mCanvasInputPixels1, 0, mCanvasSide, 0, 0, mCanvasSide, mCanvasSide);
			if(mCanvasTexture == null)
				mInitialized = false;
			if(mCanvasTexture != null)
				mCanvasTexture.recycle();
			
			mCanvasTexture = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.paper_b_400, mOptions);
			Bitmap.createScaledBitmap(mCanvasTexture, mCanvasSide, mCanvasSide, true)
					.getPixels(mCanvasInputPixels2, 0, mCanvasSide, 0, 0, mCanvasSide, mCanvasSide);
			if(mCanvasTexture == null)
				mInitialized = false;
			if(mCanvasTexture != null)
				mCanvasTexture.recycle();
			
			mCanvasTexture = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.paper_c_400, mOptions);
			Bitmap.createScaledBitmap(mCanvasTexture, mCanvasSide, mCanvasSide, true)
					.getPixels(mCanvasInputPixels3, 0, mCanvasSide, 0, 0, mCanvasSide, mCanvasSide);
			if(mCanvasTexture == null)
				mInitialized = false;
			if(mCanvasTexture != null)
				mCanvasTexture.recycle();
			
			mCanvasTexture = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.paper_d_400, mOptions);
			Bitmap.createScaledBitmap(mCanvasTexture, mCanvasSide, mCanvasSide, true)
					.getPixels(mCanvasInputPixels4, 0, mCanvasSide, 0, 0, mCanvasSide, mCanvasSide);
			if(mCanvasTexture == null)
				mInitialized = false;
			if(mCanvasTexture != null)
				mCanvasTexture.recycle();
			
			mCanvasTexture = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.paper_e_400, mOptions);
			Bitmap.createScaledBitmap(mCanvasTexture, mCanvasSide, mCanvasSide, true)
					.getPixels(mCanvasInputPixels5, 0, mCanvasSide, 0, 0, mCanvasSide, mCanvasSide);
			if(mCanvasTexture == null)
				mInitialized = false;
			if(mCanvasTexture != null)
				mCanvasTexture.recycle();
		} catch (OutOfMemoryError e){
			// Dropping the arrays lets them be collected. The false flag keeps process() from
			// reading them.
			mInitialized = false;
			mCanvasInputPixels1 = null;
			mCanvasInputPixels2 = null;
			mCanvasInputPixels3 = null;
			mCanvasInputPixels4 = null;
			mCanvasInputPixels5 = null;
		}
	}
	
	
	/**
	 * Filter the image with paper texture filter
	 * @param intensity : Intensity of the effect
	 */
	public void process(final EnumIntensity5 intensity){
		// Without textures the output array is left untouched. The flags are cleared before any
		// thread starts, so a true left from the previous call cannot end the wait early.
		if(mInitialized){
			// Prepare for multi-thread work
			mThreadDone_1 = false;
			mThreadDone_2 = false;
			mThreadDone_3 = false;	
			
			// Create the worker threads
			Thread workThread_1 = new Thread(new Runnable() {
				@Override
				public void run() { 
					canvas(intensity, 0, mHeight/3); // Upper third of the image
					// The volatile write after canvas() makes this thread's output writes visible
					// to the caller once it sees the flag.
					mThreadDone_1 = true;
				}
			});
			Thread workThread_2 = new Thread(new Runnable() {
				@Override
				public void run() { 
					// The row bounds chain exactly, so rows left over by /3 go to the last thread:
					// height 100 gives 0–33, 33–66 and 66–100.
					canvas(intensity, mHeight/3, mHeight/3*2); // Midle third of the image
					mThreadDone_2 = true;
				}
			});
			Thread workThread_3 = new Thread(new Runnable() {
				@Override
				public void run() { 
					canvas(intensity, mHeight/3*2, mHeight); // Lower third of the image
					mThreadDone_3 = true;
				}
			});
			
			// Run the threads
			workThread_1.start();
			workThread_2.start();
			workThread_3.start();
		
			// Wait for all threads to finish the work
			while(!(mThreadDone_1 && mThreadDone_2 && mThreadDone_3)){}
		}
	}
	
	/**
	 * Apply the paper texture to a range of rows
	 * @param intensity : Intensity of the effect
	 * @param lowY : Starting row of the image
	 * @param highY : Ending row of the image
	 * <p>Splitting the image makes it possible to easily do multi-thread processing of the image</p>
	 */
	private void canvas(EnumIntensity5 intensity, int lowY, int highY){
		Random r = new Random();
		int mPixel, force, rgbR, rgbG, rgbB, brightness, ra, rg;
		float diffIntense = 0.0f;
		
		
		if(mInitialized)
			for (int y = lowY; y < highY; y++)
				for (int x = 0; x < mWidth; x++) { 
					mPixel = mWorkingInputPixels[x + y * mWidth]; 
					rgbR = (mPixel & 0xFF0000) >> 16; 
					rgbG = (mPixel & 0xFF00) >> 8; 
					rgbB = mPixel & 0xFF;
					
					// Halving x and y spreads each texture pixel over 2×2 image pixels, and the
					// modulo tiles the texture: with side 280, x = 600 reads column 20.
					ra = (x/2) % mCanvasSide;
					rg = (y/2) % mCanvasSide;
					
					switch (intensity) {
					case LEVEL_2: 
						// Only the blue byte of the texture is read. Texture values below the
						// offset darken the pixel, and values above it lighten it.
						brightness = (mCanvasInputPixels2[ra+rg * mCanvasSide] & 0xFF) - 160;
						diffIntense = brightness/4.8f;
						break;
					case LEVEL_3: 
						brightness = (mCanvasInputPixels3[ra+rg * mCanvasSide] & 0xFF) - 180;
						diffIntense = brightness/4.7f;
						break;
					case LEVEL_4: 
						brightness = (mCanvasInputPixels4[ra+rg * mCanvasSide] & 0xFF) - 180;
						diffIntense = brightness/4.6f;
						break;
					case LEVEL_5: 
						brightness = (mCanvasInputPixels5[ra+rg * mCanvasSide] & 0xFF) - 180;
						diffIntense = brightness/5.0f;
						break;
					// Any level other than 2–5 uses the first texture.
					default: 
						brightness = (mCanvasInputPixels1[ra+rg * mCanvasSide] & 0xFF) - 170;
						diffIntense = brightness/4.7f;
						break;
					}
					
					// For example, texture byte 255 at the default level gives (255-170)/4.7 ≈
					// 18.1, cast to 18, minus noise 0–7, so force is 11–18.
					force = (int) diffIntense - r.nextInt(8);
					
					rgbR = Math.min(rgbR + force, 255); 
					rgbG = Math.min(rgbG + force, 255); 
					rgbB = Math.min(rgbB + force, 255);
					
					rgbR = Math.max(rgbR, 0); 
					rgbG = Math.max(rgbG, 0); 
					rgbB = Math.max(rgbB, 0);
					// Color.rgb sets alpha to 255, so input alpha is not carried over.
					mWorkingOutputPixels[x + y * mWidth] = Color.rgb(rgbR, rgbG, rgbB); 
				} 

	}
}

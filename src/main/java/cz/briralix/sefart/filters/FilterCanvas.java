/*
 * Overlays a canvas-weave texture on an image by shifting each pixel's red, green and blue by an
 * amount read from a tiled, scaled texture, minus a small random grain. The constructor decodes
 * the texture resource, resizes it to a square whose side follows the image's shorter side, and
 * keeps its pixels. process splits the rows into three bands, runs canvas on each in its own
 * thread, and then waits on the three volatile done flags. The caller supplies the input and
 * output arrays, which are indexed as y*width+x.
 */
package cz.briralix.sefart.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cz.briralix.sefart.R;
import cz.briralix.sefart.datatypes.EnumIntensity3;
import cz.briralix.sefart.image.EnumPreviewSize;
import cz.briralix.sefart.image.Image;

import java.util.Random;

public class FilterCanvas {
	
	/**
	 * Cleared when the texture fails to decode or the scaled copy runs out of memory; process then
	 * leaves the output array untouched.
	 */
	private boolean mInitialized=true;
	/**
	 * Each flag is set by one worker thread and polled by process; volatile makes the worker's
	 * write visible to the polling thread.
	 */
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;
	
	private int mWidth, mHeight;
	private int[] mWorkingInputPixels, mWorkingOutputPixels, mCanvasInputPixels;
	private Bitmap mCanvasTexture;
	private int mPixelsCount;
	private int mCanvasSide;
	private EnumPreviewSize mPreviewSize;
 	  
    public FilterCanvas(int[] workingInputPixels, int[] workingOutputPixels, Context context, int width, int height)
    {
    	mWidth=width;
    	mHeight=height;
    	mWorkingInputPixels=workingInputPixels;
    	mWorkingOutputPixels=workingOutputPixels;
    	mPixelsCount=mWidth*mHeight;
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// Turning off inScaled keeps the resource at its stored pixel size instead of
    	// density-scaling it before the resize.
    	options.inScaled = false;
    	mCanvasTexture=BitmapFactory.decodeResource(context.getResources(), R.drawable.canvas_400, options);
    	if (mCanvasTexture==null) mInitialized=false;
    	
    	mCanvasSide=(int)(Image.getInstance().getShorterSide()/2.6f);
    	// The side is rounded down to a multiple of 40; a shorter side of 1000 gives 384, then
    	// 360. Shorter sides under 104 give 0, raised to 40.
    	mCanvasSide=(mCanvasSide/40)*40;
    	if (mCanvasSide < 40) mCanvasSide = 40;
    	
    	if (mInitialized) {
	    	try {
	    		// Only the scaled copy's pixels are kept; canvas samples this array, not the
	    		// bitmap.
	    		mCanvasInputPixels=new int[mCanvasSide*mCanvasSide];
		    	Bitmap temp=Bitmap.createScaledBitmap(mCanvasTexture, mCanvasSide, mCanvasSide, true);
		    	temp.getPixels(mCanvasInputPixels, 0, mCanvasSide, 0, 0, mCanvasSide, mCanvasSide);
	    	} catch (OutOfMemoryError e) {
	    		mInitialized=false;
	    		mCanvasInputPixels=null;
	    	}
    	}
    }
    
    public void process(final EnumIntensity3 intensity){
    	if (mInitialized) {
	    	mThreadDone_1=false;
	    	mThreadDone_2=false;
	    	mThreadDone_3=false;
	    	
			// For height 100 the bands are rows 0–32, 33–65 and 66–99; the last band takes the
			// rows left over by integer division.
			new Thread(new Runnable() {
				@Override
				public void run() {
					canvas(intensity, 0, mHeight/3);
					mThreadDone_1=true;
				}
			}).start();	
			new Thread(new Runnable() {
				@Override
				public void run() {
					canvas(intensity, mHeight/3, mHeight/3*2);
					mThreadDone_2=true;
				}
			}).start();	
			new Thread(new Runnable() {
				@Override
				public void run() {
					canvas(intensity, mHeight/3*2, mHeight);
					mThreadDone_3=true;
				}
			}).start();
			
			// Blocks until all three bands are written, so the output is complete when process
			// returns.
			while(!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3) {
				;
			}
    	}
    }
	
    private void canvas(EnumIntensity3 intensity, int startY, int endY) {
    	Random rand=new Random();
    	if (mCanvasTexture!=null){
			for (int y=startY; y<endY;y++) {
				for (int x=0; x<mWidth;x++) {
					int pixel=mWorkingInputPixels[y*mWidth+x];
					int red = (pixel & 0xff0000) >> 16;
					int green = (pixel & 0xff00) >> 8;
					int blue = pixel & 0xff;
					
					int texturePosX, texturePosY;
					switch(intensity){
						case LOW:{
							// The divisors enlarge the texture: LOW maps each 4×4 block of pixels
							// to one texel, HIGH each 2×2 block, and any other intensity each 3×3
							// block.
							texturePosX=x/4;
							texturePosY=y/4;
						}
						break;
						case HIGH:{
							texturePosX=x/2;
							texturePosY=y/2;
						}
						break;
						default:{
							texturePosX=x/3;
							texturePosY=y/3;
						}
						break;
					}
					
					// Modulo tiles the texture across the image; with side 360, pixel x 1500 at
					// LOW gives 375, then 15.
					texturePosX=texturePosX%mCanvasSide;
					texturePosY=texturePosY%mCanvasSide;
					// The texel's blue byte is centred on 148 and scaled down: 192 gives 5 and 104
					// gives -5, and the full 0–255 range gives -16 to 12 after truncation toward
					// zero.
					int offset=(int)(((mCanvasInputPixels[texturePosY*mCanvasSide+texturePosX] & 0xff) - 148)/8.8f);

					// Subtracts a random 0–4 per pixel, so the total offset lies between -20 and
					// 12.
					offset-=rand.nextInt(5);
					
					// Clamping to 0–255 is needed because the offset can push a channel out of
					// range in either direction.
					red=Math.min(red+offset, 255);
					green=Math.min(green+offset, 255);
					blue=Math.min(blue+offset, 255);
					
					red=Math.max(red, 0);
					green=Math.max(green, 0);
					blue=Math.max(blue, 0);

					mWorkingOutputPixels[y*mWidth+x]=Color.rgb(red, green, blue);
				}
			}
    	}
	}// canvas
}

/*
 * Gives an ARGB pixel buffer one of two sepia-based vintage looks, then a vignette that fades
 * toward a border colour outside a central circle. process cuts the rows into three bands, runs
 * vintage on each band in its own thread and spins until three volatile flags are set.
 * processFilterInThreads lets an outside scheduler run the same band work. Within a band, vintage
 * first writes the toned colour to the output array, then reads it back and rewrites it with the
 * vignette, so both passes must cover the same rows. Threads share both arrays, but each writes
 * only its own band.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;
import android.util.Log;

import cz.briralix.sefart.image.EnumOrientation;
import cz.briralix.sefart.image.Image;

import java.util.Random;

public class FilterVintage implements FilterProcessInterface, FilterThreadProcessSimpleInterface {

	/**
	 * Input and output are row-major buffers, width*height long. Both are held by reference, so
	 * the caller sees the result in the array it passed.
	 */
	private int[] mWorkingInputPixels;
	private int[] mWorkingOutputPixels;
	private int mWidth;
	private int mHeight;
	private EnumFilters mFilter;	
	
	/**
	 * Each flag is set by one worker in process after its band is written; volatile makes that
	 * write visible to the polling thread.
	 */
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;
	
	public FilterVintage(int[] pixels_in, int[] pixels_out, int width, int height, EnumFilters filter){
		mWidth = width;
		mHeight = height;
		mWorkingInputPixels = pixels_in;
		mWorkingOutputPixels = pixels_out;
		mFilter = filter;
	}
	
	@Override
	public void process() {
		
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;
		
		// Bands use integer thirds, so the last band takes the remainder: with height 100 they are
		// rows 0-33, 33-66 and 66-100.
		Thread t1 = new Thread(new Runnable() {
		    public void run(){
		    	vintage(0,mHeight/3);
		    	mThreadDone_1 = true;
		    }
		});
		t1.start();
		
		Thread t2 = new Thread(new Runnable() {
		    public void run(){
		    	vintage(mHeight/3,(mHeight/3)*2);
		    	mThreadDone_2 = true;
		    }
		});
		t2.start();
		
		Thread t3 = new Thread(new Runnable() {
		    public void run(){
		    	vintage((mHeight/3)*2,mHeight);
		    	mThreadDone_3 = true;
		    }
		});
		// The spin loop that follows returns only once all three flags are true, so the output is
		// complete when process returns.
		t3.start();
		
		//wait until all three worker threads are done
		while( !mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3 ){
    		
    	}
		
	}

	@Override
	public void processFilterInThreads(int startRow, int endRow) {
		// Rows form a half-open range [startRow, endRow). The vignette centre still comes from the
		// full image size, so separately run bands line up.
		vintage(startRow, endRow);
	}


	@Override
	public void processFilterInThreadsPreProcess() {
		
	}
	

	@Override
	public void processFilterInThreadsPostProcess() {
		
	}
	
    /**
     * Both passes share cx, cy, cr and bgcolor. For a filter other than VINTAGE_01 or VINTAGE_05
     * the colour pass is skipped, and the vignette runs on whatever the output already holds, with
     * cr 100, a black border and a fade range of 200.
     */
    private void vintage(int startRow, int endRow) {
    	
        Log.i("FilterVintage", "[vintage]");
        
        // Each call creates its own Random, so threads never share one generator.
        Random rnd = new Random();
        
        ColorSpaceHSV csHSV = new ColorSpaceHSV();
        
        int cx = mWidth/2;
        int cy = mHeight/2;
        int cr = 100;
        float mr;
        float mg;
        float mb;
        float m;
        int bgcolor = 0x000000;
        float ld;
        int intensityLdRange = 200;
        
        //half of the image size along its longer side
        int baseRadius;
        // The radius follows the orientation of the shared Image instance, not this buffer's own
        // width and height.
        if(Image.getInstance().getOrientation() == EnumOrientation.LANDSCAPE){
        	baseRadius = cx;
        }
        else{
        	baseRadius = cy;
        }
        
    	if(mFilter == EnumFilters.VINTAGE_01){
    		
    		mr = 53.25f;
            mg = 49.0f;
            mb = 4.0f;
            m = 0.75f;
            ld = 0.55f;
            
            // For an 800-wide landscape image cx is 400, so cr = 0.52*400 = 208 pixels.
            cr = (int)( 0.52f * ( (float)(baseRadius) ) );
            
            bgcolor = 0x3B3F49;
            // The fade ends at 1.5 times the half-diagonal: for 800x600 that is sqrt(400 squared +
            // 300 squared)*1.5 = 750.
            intensityLdRange = (int) ((float) Math.sqrt(cx * cx + cy * cy) * 1.5f);
            
    		for(int y=startRow;y<endRow;y++){
                for(int x=0;x<mWidth;x++){
                    
                	int color = mWorkingInputPixels[ (y*mWidth) + x ];
                	// The alpha byte is dropped here; only the three colour channels are used.
                	float srcr = (color & 0xff0000) >> 16;
                	float srcg = (color & 0xff00) >> 8;
                	float srcb = color & 0xff;
                	
                	//desaturation - method C
                	float gray = ColorFilter.convertToGrayIntensity(srcr, srcg, srcb, 0.3f, 0.55f, 0.15f);
                	float cc = 0.16f;
                	// gray2 lifts light pixels and pushes dark ones down: gray 255 gives +40.8 and
                	// gray 0 gives about -31.4. With the 0.84 scale, a white channel stays at
                	// 255*0.84+40.8 = 255.
                	float gray2 = ((gray - ((255.0f-gray)/1.3f)) * cc);
                	srcr = srcr * 0.84f + gray2;
                	srcg = srcg * 0.84f + gray2;
                	srcb = srcb * 0.84f + gray2;
                	
                	//reduce to sepia
                	int r = (int) ((srcr * .433) + (srcg *.749) + (srcb * .169));
                    int g = (int) ((srcr * .329) + (srcg *.726) + (srcb * .148));
                    int b = (int) ((srcr * .252) + (srcg *.514) + (srcb * .171));
                    
                    //blend sepia with the multiplied colour
                    r = (int)( r * 0.3f + ((int)(srcr * m + mr)) * 0.7f );
                    g = (int)( g * 0.3f + ((int)(srcg * m + mg)) * 0.7f );
                    b = (int)( b * 0.3f + ((int)(srcb * m + mb)) * 0.7f );
                    
                    //saturation multiple
                    int rgb = csHSV.multiplySaturationRGB(r, g, b, ld);
                    
                    mWorkingOutputPixels[ (y*mWidth) + x ] = rgb;
                }
            }
    	}
    	else if(mFilter == EnumFilters.VINTAGE_05){
    		
    		// This branch runs the same pipeline as VINTAGE_01 with other offsets, weaker
    		// desaturation (cc 0.13, scale 0.87), ld 0.65 and an inner radius of 0.55 of
    		// baseRadius.
    		mr = 60.2f;
            mg = 41.71f;
            mb = 52.89f;
            m = 0.57f;
            ld = 0.65f;
            
            cr = (int)( 0.55f * ( (float)(baseRadius) ) );
            
            bgcolor = 0x553235;
            intensityLdRange = (int) ((float) Math.sqrt(cx * cx + cy * cy) * 1.5f);
            
    		for(int y=startRow;y<endRow;y++){
                for(int x=0;x<mWidth;x++){
                    
                	int color = mWorkingInputPixels[ (y*mWidth) + x ];
                	float srcr = (color & 0xff0000) >> 16;
                	float srcg = (color & 0xff00) >> 8;
                	float srcb = color & 0xff;
                	
                	//desaturation method C
                	float gray = ColorFilter.convertToGrayIntensity(srcr, srcg, srcb, 0.3f, 0.55f, 0.15f);
                	float cc = 0.13f;
                	float gray2 = ((gray - ((255.0f-gray)/1.3f)) * cc);
                	srcr = srcr * 0.87f + gray2;
                	srcg = srcg * 0.87f + gray2;
                	srcb = srcb * 0.87f + gray2;
                	
                	//reduce to sepia
                	int r = (int) ((srcr * .433) + (srcg *.749) + (srcb * .169));
                    int g = (int) ((srcr * .329) + (srcg *.726) + (srcb * .148));
                    int b = (int) ((srcr * .252) + (srcg *.514) + (srcb * .171));
                    
                    //blend sepia with the multiplied colour
                    r = (int)( r * 0.3f + ((int)(srcr * m + mr)) * 0.7f );
                    g = (int)( g * 0.3f + ((int)(srcg * m + mg)) * 0.7f );
                    b = (int)( b * 0.3f + ((int)(srcb * m + mb)) * 0.7f );
                    
                    //saturation multiple
                    int rgb = csHSV.multiplySaturationRGB(r, g, b, ld);
                    
                    mWorkingOutputPixels[ (y*mWidth) + x ] = rgb;
                }
            }
    	}
    	
        float crf = (float)(cr);
        
        // The border colour is split into channels once, for the per-pixel blends below.
        int bgr = (bgcolor & 0xff0000) >> 16;
        int bgg = (bgcolor & 0xff00) >> 8;
        int bgb = bgcolor & 0xff;
        
        for(int y=startRow;y<endRow;y++){
            for(int x=0;x<mWidth;x++){
                
            	float distX = Math.abs((float)(x - cx));
                float distY = Math.abs((float)(y - cy));
            
                // Distance is measured from the whole image's centre, so each band gets the same
                // vignette that a single-threaded pass would give.
                float distance = (float) Math.sqrt(distX * distX + distY * distY);
                
                int color = mWorkingOutputPixels[ (y*mWidth) + x ];
                
                int r = (color & 0xff0000) >> 16;
                int g = (color & 0xff00) >> 8;
                int b = color & 0xff;
                
                if(distance <= crf){
                    // Between 0.75*cr and cr, nextInt(7) returns 1 with a chance of 1 in 7. Only
                    // those pixels move 5% toward the border colour, which gives a speckled edge.
                    // Pixels inside 0.75*cr stay unchanged.
                    if(distance > crf * 0.75){
                        
                        if( 0 + rnd.nextInt(7) != 1 ){
                            mWorkingOutputPixels[(y*mWidth) + x] = color;
                            continue;
                        }
                        
                        //tint a random pixel slightly towards the border colour
                        float coeff2 = 0.95f;
                        float coeff3 = 0.05f;
                        
                        r = (int) ((r * coeff2) + ((float)bgr * coeff3));
                        g = (int) ((g * coeff2) + ((float)bgg * coeff3));
                        b = (int) ((b * coeff2) + ((float)bgb * coeff3));
                        
                        mWorkingOutputPixels[(y*mWidth) + x] = Color.rgb(r, g, b);
                        continue;
                    }
                    
                    mWorkingOutputPixels[(y*mWidth) + x] = color;
                    continue;
                }
                else if(distance >= intensityLdRange){
                    mWorkingOutputPixels[(y*mWidth) + x] = bgcolor;
                    continue;
                }
                
                float coeff;
                // The fade is linear from cr to the end of the range: with cr 208 and range 750, a
                // pixel at distance 479 gets (479-208)/542 = 0.5.
                coeff = (distance - crf) / (intensityLdRange - cr);
            
                // Subtracting up to 0.1 at random adds grain. The clamp then keeps the weight in
                // [0,1], so pixels just past cr can stay unblended.
                coeff -= (rnd.nextFloat() / 10.0f);
                coeff = (coeff>1.0f) ? 1.0f : (coeff<0.0f) ? 0.0f : coeff;
                float coeff2 = 1.0f - coeff;
                float coeff3 = coeff;

                r = (int) ((r * coeff2) + ((float)bgr * coeff3));
                g = (int) ((g * coeff2) + ((float)bgg * coeff3));
                b = (int) ((b * coeff2) + ((float)bgb * coeff3));
                
                // The clamp keeps each channel within the 0-255 range that Color.rgb expects.
                r = (r>255)?255:(r<0)?0:r;
                g = (g>255)?255:(g<0)?0:g;
                b = (b>255)?255:(b<0)?0:b;
                
                mWorkingOutputPixels[(y*mWidth) + x] = Color.rgb(r, g, b);
            }
        }
    }

}

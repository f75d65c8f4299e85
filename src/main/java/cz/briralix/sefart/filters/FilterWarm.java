/*
 * Warms the colour of each pixel in a flat ARGB buffer, using positions as pixel indices rather
 * than rows. process splits the pixel count into three index ranges on three threads and spins
 * until three volatile flags are set. processFilterInThreads runs the same work on a range the
 * caller gives.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

public class FilterWarm implements FilterProcessInterface, FilterThreadProcessSimpleInterface{

	private int[] mWorkingInputPixels = null;
	private int[] mWorkingOutputPixels = null;
	/**
	 * Number of pixels to process; both arrays must be at least this long.
	 */
	private int mPixelsCount;
	
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;
	
	public FilterWarm(int[] input, int[] output, int pixelsCount){
		this.mPixelsCount = pixelsCount;
		this.mWorkingInputPixels = input;
		this.mWorkingOutputPixels = output;
	}
	
	@Override
	public void process() {
		
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;
		
		Thread t1 = new Thread(new Runnable() {
		    public void run(){
		    	warm(0,mPixelsCount/3);
		    	mThreadDone_1 = true;
		    }
		});
		t1.start();
		
		Thread t2 = new Thread(new Runnable() {
		    public void run(){
		    	warm(mPixelsCount/3,(mPixelsCount/3)*2);
		    	mThreadDone_2 = true;
		    }
		});
		t2.start();
		
		Thread t3 = new Thread(new Runnable() {
		    public void run(){
		    	warm((mPixelsCount/3)*2,mPixelsCount);
		    	mThreadDone_3 = true;
		    }
		});
		t3.start();
		
		//wait until all three worker threads are done
		while( !mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3 ){
    		
    	}
		
	}

	@Override
	public void processFilterInThreads(int startRow, int endRow) {
		
		warm(startRow, endRow);
		
	}

	@Override
	public void processFilterInThreadsPreProcess() {
		
	}
	
	@Override
	public void processFilterInThreadsPostProcess() {
		
	}
	
	/**
	 * Despite the parameter names, startRow and endRow are flat pixel indices forming a half-open
	 * range.
	 */
	private void warm(int startRow, int endRow){
		
		double r = 0.0;
		double g = 0.0;
		double b = 0.0;
		
		for(int i=startRow;i<endRow;i++){
			
			int c = mWorkingInputPixels[i];
			b = c & 0xff;
            g = (c & 0xff00) >> 8;
            r = (c & 0xff0000) >> 16;
            
            //filter - Warm
            double r2 = r;
            double g2 = g;
            double b2 = b;
            
            // Every weight and offset is positive, so channels can only overflow upward, and that
            // is why only an upper clamp follows.
            r = (int)((b2 * 0.40 + g2 * 0.55 + r2 * 1.15) * 0.95 + 38.25);
            g = (int)((b2 * 0.25 + g2 * 0.30 + r2 * 0.65) * 0.85 + 27.00);
            b = (int)((b2 * 0.15 + g2 * 0.15 + r2 * 0.40) * 0.85 + 18.00);
            
            // Worked example: white (255,255,255) becomes (546,287,169) above, then (397,254,189)
            // here, which clamps to (255,254,189). Black ends at (20,14,9).
            r = r * 0.55 + r2 * 0.38;
            g = g * 0.55 + g2 * 0.38;
            b = b * 0.55 + b2 * 0.38;
                
            r = (int)r>255?255:(int)r; 
            g = (int)g>255?255:(int)g; 
            b = (int)b>255?255:(int)b; 
            
            // Color.rgb sets alpha to 255, so the input alpha is not carried over.
            mWorkingOutputPixels[i] = Color.rgb((int)r, (int)g, (int)b);
			
		}
		
	}

}

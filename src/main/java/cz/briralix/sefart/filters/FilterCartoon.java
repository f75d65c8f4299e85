/*
 * Gives an image a cartoon look in three stages that share mTemporaryPixels and
 * mWorkingOutputPixels. cartoonReduceColors quantises the input to 6 levels into the temporary
 * buffer, and for still images it also blurs them. cartoonMatrix replaces each inner pixel with
 * the average of nearby samples that are close to it in color. Finally, dark pixels are darkened
 * further and five edge passes are run. process runs every stage with its own three threads; a
 * caller using the thread interface must call pre-process, then the bands, then post-process.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

import cz.briralix.sefart.utilities.PixelOperation;

public class FilterCartoon implements FilterProcessInterface, FilterThreadProcessSimpleInterface {

	/**
	 * False when the temporary buffer can't be allocated; every entry point then does nothing.
	 */
	private boolean mInitialized=true;
	/**
	 * Holds the reduced image, blurred for stills, that cartoonMatrix reads; it must be filled
	 * before any band runs.
	 */
	private int[] mTemporaryPixels=null;
	private int mWidth, mHeight; 
	private int mPixelsCount;
	private boolean mVideo;
	private EdgeDetection_Canny mEdge, mEdge2, mEdge3;
	private EdgeSettings mEdgeSettings, mEdgeSettings2, mEdgeSettings3;
	public volatile boolean mThreadDone_1;
	public volatile boolean mThreadDone_2;
	public volatile boolean mThreadDone_3;
	private int[] mWorkingInputPixels, mWorkingOutputPixels;
	
	public FilterCartoon(int[] workingInputPixels, int[] workingOutputPixels, int width, int height, boolean isVideo){
		mWidth=width;
    	mHeight=height;
    	mWorkingInputPixels=workingInputPixels;
    	mWorkingOutputPixels=workingOutputPixels;
    	mPixelsCount=mWidth*mHeight;
    	mVideo=isVideo;
    	
    	try {
    		mTemporaryPixels=new int[mPixelsCount];
    	} catch (OutOfMemoryError e) {
    		mInitialized=false;
    		mTemporaryPixels=null;
    	}
    	
	}
	
	@Override
	public void process() {
		if (mInitialized) {
			// Must finish before the threads start, because each band reads temporary pixels up to
			// 12 rows outside its own range.
			cartoonReduceColors();
	
	    	mThreadDone_1=false;
	    	mThreadDone_2=false;
	    	mThreadDone_3=false;
	    	
			// For height 100 the bands cover rows 0–32, 33–65 and 66–99, and cartoonMatrix itself
			// skips the outermost rows.
			new Thread(new Runnable() {
				@Override
				public void run() {
					cartoonMatrix(0, mHeight/3);
					mThreadDone_1=true;
				}
			}).start();	

			new Thread(new Runnable() {
				@Override
				public void run() {
					cartoonMatrix(mHeight/3, mHeight/3*2);
					mThreadDone_2=true;
				}
			}).start();	

			new Thread(new Runnable() {
				@Override
				public void run() {
					cartoonMatrix(mHeight/3*2, mHeight);
					mThreadDone_3=true;
				}
			}).start();
			
			// The darkening and edge passes read output pixels from every band, so they wait until
			// all three flags are set.
			while(!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3) {
    			;
    		}
			ColorSpaceHSV hsv=new ColorSpaceHSV();
			for (int i=0; i<mPixelsCount; ++i){
              hsv.setRGB(mWorkingOutputPixels[i]);
              int val=hsv.getValue();
              if (val<=64) {
	              // For value 40 the drop is (64-40)/3 = 8, giving 32; value 64 is unchanged.
	              val-=(64-val)/3;
	              hsv.setValue(val);
	              mWorkingOutputPixels[i]=hsv.getRGBfromHSV();
              }// dark pixels (value up to 64) are darkened by a third of their distance below 64
            }
			
		// The same output array is passed as both the input and the output of the edge detector,
		// with detection on value and saturation.
		EdgeDetection_Canny ed=new EdgeDetection_Canny(mWorkingOutputPixels, mWorkingOutputPixels, null, null, mWidth, mHeight, EdgeDetection_Canny.M_DETECTION_TYPE_COLOR_VALUE | EdgeDetection_Canny.M_DETECTION_TYPE_COLOR_SATURATION);
		// Each later pass uses higher low and high thresholds, a darker edge color and a radius at
		// least as large as the one before.
		EdgeSettings es=new EdgeSettings(0xff0c0c0c);
        
        ed.setLowThreshold(0.14f);
        ed.setHighThreshold(0.9f);
        
		es.mEdgeRadius=1f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
		
		es=new EdgeSettings(0xff0a0a0a);
        
        ed.setLowThreshold(0.19f);
        ed.setHighThreshold(1.3f);
        
		es.mEdgeRadius=1.5f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
		
		es=new EdgeSettings(0xff080808);
        
        ed.setLowThreshold(0.26f);
        ed.setHighThreshold(1.9f);
        
		es.mEdgeRadius=2f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
		
		es=new EdgeSettings(0xff020202);
        
        ed.setLowThreshold(0.36f);
        ed.setHighThreshold(3.1f);
        
		es.mEdgeRadius=2f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
		
		es=new EdgeSettings(0xff000000);
        
        ed.setLowThreshold(0.5f);
        ed.setHighThreshold(5.4f);
        
		// The final radius is 3 here, while the post-process path uses 2.5.
		es.mEdgeRadius=3f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
				
		}//if
	}

	@Override
	public void processFilterInThreadsPreProcess() {
		if (mInitialized) {
			cartoonReduceColors();
		}//if
	}
	
	@Override
	public void processFilterInThreads(int startY, int endY){
		if (mInitialized) {
			cartoonMatrix(startY, endY);
		}//if
	}
	
	@Override
	public void processFilterInThreadsPostProcess(){
		if (mInitialized) {
			ColorSpaceHSV hsv=new ColorSpaceHSV();
			for (int i=0; i<mPixelsCount; ++i){
              hsv.setRGB(mWorkingOutputPixels[i]);
              int val=hsv.getValue();
              if (val<=64) {
	              val-=(64-val)/3;
	              hsv.setValue(val);
	              mWorkingOutputPixels[i]=hsv.getRGBfromHSV();
              }// dark pixels (value up to 64) are darkened by a third of their distance below 64
            }
			
		EdgeDetection_Canny ed=new EdgeDetection_Canny(mWorkingOutputPixels, mWorkingOutputPixels, null, null, mWidth, mHeight, EdgeDetection_Canny.M_DETECTION_TYPE_COLOR_VALUE | EdgeDetection_Canny.M_DETECTION_TYPE_COLOR_SATURATION);
		EdgeSettings es=new EdgeSettings(0xff0c0c0c);
        
        ed.setLowThreshold(0.14f);
        ed.setHighThreshold(0.9f);
        
		es.mEdgeRadius=1f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
		
		es=new EdgeSettings(0xff0a0a0a);
        
        ed.setLowThreshold(0.19f);
        ed.setHighThreshold(1.3f);
        
		es.mEdgeRadius=1.5f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
		
		es=new EdgeSettings(0xff080808);
        
        ed.setLowThreshold(0.26f);
        ed.setHighThreshold(1.9f);
        
		es.mEdgeRadius=2f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
		
		es=new EdgeSettings(0xff020202);
        
        ed.setLowThreshold(0.36f);
        ed.setHighThreshold(3.1f);
        
		es.mEdgeRadius=2f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
		
		es=new EdgeSettings(0xff000000);
        
        ed.setLowThreshold(0.5f);
        ed.setHighThreshold(5.4f);
        
		es.mEdgeRadius=2.5f;
		ed.process(es, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
				
		}//if
		
	}

	private void cartoonReduceColors() {
		ColorFilter cB = new ColorFilter();
		// Video frames are reduced straight into the temporary buffer; stills are reduced into the
		// output first and then blurred from there into the temporary buffer.
		if (mVideo) cB.colorLevelsReduction(mWorkingInputPixels, mTemporaryPixels, mPixelsCount, 6);
		else {
			cB.colorLevelsReduction(mWorkingInputPixels, mWorkingOutputPixels, mPixelsCount, 6);
			new FilterBlur(mWorkingOutputPixels, mTemporaryPixels, mWidth, mHeight).processThread(1, 2);
		}
	}
	
	private void cartoonMatrix(int startY, int endY){
		PixelOperation pixelOperation=new PixelOperation(mTemporaryPixels, mWidth, mHeight);
		int limit=1; // border skipped at the image edges
		// Rows 0 and mHeight-1 and columns 0 and mWidth-1 are never written here, so they keep
		// what the output held before; for stills that is the reduced-color image.
		if (startY == 0) startY=limit;
		if (endY == mHeight) endY=endY-limit;
		for (int y=startY; y<endY; y++) {
			for (int x=limit; x<mWidth-limit; x++) {
				int currentPixel = pixelOperation.getSafePixel(x, y);
				int limitInRGB = 20;// a sample is added only if none of its components differ by this value or more
				
				int tempRed = (currentPixel & 0xff0000) >> 16;
				int tempGreen = (currentPixel & 0xff00) >> 8;
				int tempBlue = currentPixel & 0xff;
				
				int rr = tempRed;
				int gg = tempGreen;
				int bb = tempBlue;
				int matrixCounter = 1;
				 //look at the pixel values in the matrix
				for (int matrixY = -12; matrixY <= 12; matrixY=matrixY+8) { //4 samples per axis, step 8
					for (int matrixX = -12; matrixX <= 12; matrixX=matrixX+8) { //4 samples per axis, step 8
						
						// Offsets -12, -4, 4 and 12 on each axis give 16 samples, none at the
						// centre pixel itself.
						int matrixPixel = pixelOperation.getSafePixel(x + matrixX, y + matrixY);
						int matrixRed = (matrixPixel & 0xff0000) >> 16;
						int matrixGreen = (matrixPixel & 0xff00) >> 8;
						int matrixBlue = matrixPixel & 0xff;
						
						if(Math.abs(tempRed - matrixRed) < limitInRGB){
							if(Math.abs(tempGreen - matrixGreen) < limitInRGB){
								if(Math.abs(tempBlue - matrixBlue) < limitInRGB){
									rr = rr + matrixRed;
									gg = gg + matrixGreen;
									bb = bb + matrixBlue;
									matrixCounter++;
								}
							}
						}
					}//for
				}//for
				// matrixCounter starts at 1 for the centre pixel, so the divisor ranges from 1 to
				// 17; a centre red of 100 with matching samples of 110, 104 and 102 gives 416/4 =
				// 104.
				int newR = rr / matrixCounter;
				int newG = gg / matrixCounter;
				int newB = bb / matrixCounter;
				
				newR=Math.min(newR, 255);
				newG=Math.min(newG, 255);
				newB=Math.min(newB, 255);
				
				newR=Math.max(newR, 0);
				newG=Math.max(newG, 0);
				newB=Math.max(newB, 0);	
				
				// Only rows startY to endY-1 of the output are written, which keeps parallel bands
				// from overlapping.
				mWorkingOutputPixels[y*mWidth+x]=Color.rgb(newR, newG, newB);
			}//for
		}//for
	}//cartoonMatrix
	
}

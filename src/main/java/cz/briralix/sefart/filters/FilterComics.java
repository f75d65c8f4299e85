/*
 * Turns an RGB pixel array into a comic-book look through several passes that all rewrite the
 * shared output array. process() builds the final 16x16 pattern masks, then runs an intensity
 * reduction and a similar-colour averaging pass, each split over three threads and joined by
 * busy-waiting on volatile flags; still images also get a blur between the two. It then calls a
 * grey-intensity pass, overlays a pattern on every 16x16 block chosen by the block's average
 * colour and brightness, and ends with Canny edge detection drawing black edges. mTemporaryPixels,
 * allocated once in the constructor, is scratch space handed to the blur, averaging, grey and edge
 * steps.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;
import android.util.Log;

import cz.briralix.sefart.utilities.PixelOperation;

public class FilterComics implements FilterProcessInterface {

	/**
	 * Source pixels, read by the reduction pass and handed to edge detection; both arrays are
	 * stored by reference and must hold width*height entries.
	 */
	private int[] mWorkingInputPixels;
	/**
	 * Destination that every pass reads back and rewrites in place, so pass order decides the
	 * final image.
	 */
	private int[] mWorkingOutputPixels;
	private int mWidth;
	private int mHeight;
	/**
	 * Starts true and turns false when an allocation fails in the constructor or createRasterMap;
	 * process() returns at once when it is false, leaving the output untouched.
	 */
	private boolean mInitialized = true;
	private int[] mTemporaryPixels = null;
	private int mPixelsCount;
	/**
	 * Video mode skips the blur, makes comicsMatrix read the output array directly and uses a
	 * narrower edge radius.
	 */
	private boolean mVideo;
	
	
	public FilterComics (int[] workingInputPixels, int[] workingOutputPixels, int width, int height, boolean isVideo) {
		mWidth = width;
		mHeight = height;
		mWorkingInputPixels = workingInputPixels;
		mWorkingOutputPixels = workingOutputPixels;
		// Used both to size the scratch buffer and to split the per-pixel pass into thirds.
		mPixelsCount = mWidth * mHeight;
		mVideo = isVideo;
		
		// The OutOfMemoryError is caught so construction still completes; the failure only shows
		// as process() doing nothing.
		try {
			mTemporaryPixels = new int[mPixelsCount];
		} catch (OutOfMemoryError e) {
			mInitialized = false;
			mTemporaryPixels = null;
		}
	}

	
	/**
	 * Pass order matters: reduction, optional blur, averaging, grey, pattern overlay, then edges,
	 * each reading what the previous step left.
	 */
	@Override
	public void process() {
		
        // Abort if there was error during creating
        if (mInitialized == false)
        	return;
               
        // Builds only the _Final masks, which setIntensityRasterMap reads, so this must run before
        // rasterizeColorRaster.
        createRasterMap(false);
        
        // The flags are reset before the threads start so the wait loop cannot exit on values left
        // from an earlier batch.
        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;
		
		// The flat index range is cut into thirds; with 10 pixels the threads get [0,3), [3,6) and
		// [6,10), the last one taking the remainder.
		new Thread(new Runnable() {
			public void run() {
				comicsReduceIntensity(0, (mPixelsCount / 3));
				mThreadDone_1 = true;
			}
		}).start();
			
		new Thread(new Runnable() {
			public void run() {
				comicsReduceIntensity((mPixelsCount / 3), ((mPixelsCount / 3) * 2));
				mThreadDone_2 = true;
			}
		}).start();
				
		new Thread(new Runnable() {
			public void run() {
				comicsReduceIntensity(((mPixelsCount / 3) * 2), mPixelsCount);
				mThreadDone_3 = true;
			}
		}).start();
		
		// Spins without sleeping until all three flags are set; volatile is what makes the worker
		// threads' writes visible here.
		while ((mThreadDone_1 != true) || (mThreadDone_2 != true) || (mThreadDone_3 != true)){
			// Wait for all threads to finish
		}
		
		// Still images only: the reduced output and the scratch array go to FilterBlur, and
		// comicsMatrix later reads the scratch array in this mode.
		if (mVideo == false) {
			FilterBlur BlurC = new FilterBlur(mWorkingOutputPixels, mTemporaryPixels, mWidth, mHeight);
			BlurC.processThread(1, 2);
		}
	
		// Second reset, for the row-split averaging batch.
		mThreadDone_1 = false;
		mThreadDone_2 = false;
		mThreadDone_3 = false;
		
		// Rows are split into thirds; with height 100 the ranges are 0-33, 33-66 and 66-100, and
		// comicsMatrix then moves the first start to 1 and the last end to 99.
		new Thread(new Runnable() {
			public void run() {
				comicsMatrix(0, (mHeight / 3));
				mThreadDone_1 = true;
			}
		}).start();
			
		new Thread(new Runnable() {
			public void run() {
				comicsMatrix((mHeight / 3), ((mHeight / 3) * 2));
				mThreadDone_2 = true;
			}
		}).start();
				
		new Thread(new Runnable() {
			public void run() {
				comicsMatrix(((mHeight / 3) * 2), mHeight);
				mThreadDone_3 = true;
			}
		}).start();
		
		while ((mThreadDone_1 != true) || (mThreadDone_2 != true) || (mThreadDone_3 != true)){
			// Wait for all threads to finish
		}
		
		comicsGrey();
		rasterizeColorRaster();

		// Edge detection gets the original input as well as the processed output and scratch
		// arrays.
		EdgeDetection_Canny edges = new EdgeDetection_Canny(mWorkingInputPixels, mWorkingOutputPixels, null, mTemporaryPixels, mWidth, mHeight, EdgeDetection_Canny.M_DETECTION_TYPE_COLOR_RGB);
		// Edge colour is opaque black.
		EdgeSettings edgeSettings = new EdgeSettings(0xFF000000);
		
		// Set custom Canny settings
		edges.setLowThreshold(1.0f);
		edges.setHighThreshold(6.0f);
		// Video uses radius 1.5, still images 2.0.
		if (mVideo == true)
			edgeSettings.mEdgeRadius = 1.5F;
		else
			edgeSettings.mEdgeRadius = 2.0F;

		// Run edge detection
		edges.process(edgeSettings, EdgeDetection_Canny.P_BACKGROUND_ONLY_EDGES);
		
	}
	

	/**
	 * Works on the half-open flat range [pos, pos_max); each thread builds its own ColorSpaceHSV
	 * and writes a disjoint slice, so the three threads never touch the same element.
	 */
	private void comicsReduceIntensity(int pos, int pos_max) {
		ColorSpaceHSV colorSpace = new ColorSpaceHSV();
		int spot = 0;
		
		for ( spot = pos; spot < pos_max; spot++) {
			mWorkingOutputPixels[spot] = colorSpace.normalizeValueRGB(mWorkingInputPixels[spot], 52);
		}
	}
	
	
	
	/**
	 * Replaces each interior pixel of rows [row_i, row_max) with the mean of itself and those
	 * sparse neighbours whose colour is close to it, flattening areas of similar colour.
	 */
	private void comicsMatrix( int row_i, int row_max) {
		
		PixelOperation	mPixOperationX;
		
		// Video reads the output array that is also being written; still images read the scratch
		// array passed to the blur.
		if (mVideo == true)
			mPixOperationX = new PixelOperation(mWorkingOutputPixels, mWidth, mHeight);
		else
			mPixOperationX = new PixelOperation(mTemporaryPixels, mWidth, mHeight);

		// The first and last image rows, and (below) the first and last columns, are never written
		// here and keep the reduction pass's values.
		if (row_i == 0) row_i = 1;
		if (row_max == mHeight) row_max = mHeight - 1;

		for (int row = row_i; row < row_max; row++){
			for (int col = 1; col < mWidth - 1; col++){
				int color_check = mPixOperationX.getSafePixel(col, row);
		    	
		    	int colorR_check = (color_check & 0x00FF0000) >> 16;
		    	int colorG_check = (color_check & 0x0000FF00) >> 8;
		    	int colorB_check = (color_check & 0x000000FF);
		    	
		    	int colorR = colorR_check;
		    	int colorG = colorG_check;
		    	int colorB = colorB_check;
		    	
		    	// Starts at 1 because the centre colour is already in the sums.
		    	int add = 1;
		    	
		    	// Offsets run -12, -4, 4, 12 in each axis, giving 16 samples on a 4x4 grid; offset
		    	// 0 is never sampled, so the centre counts once, and samples near the border fall
		    	// outside the image and go through getSafePixel.
		    	for (int y_seek = -MAXAREA_SIZE; y_seek <= MAXAREA_SIZE; y_seek+= 8)
					for (int x_seek = -MAXAREA_SIZE; x_seek <= MAXAREA_SIZE; x_seek+= 8){
		    		
		    		int color = mPixOperationX.getSafePixel(col + x_seek, row + y_seek);
		    		
		    		int colorR_tmp = (color & 0x00FF0000) >> 16;
		    		int colorG_tmp = (color & 0x0000FF00) >> 8;
		    		int colorB_tmp = (color & 0x000000FF);
		    		
		    		// Check if similar color
		    		int D_range = 15;
					
		    		if (Math.abs(colorR_check - colorR_tmp) < D_range && Math.abs(colorG_check - colorG_tmp) < D_range && Math.abs(colorB_check - colorB_tmp) < D_range){
		    			colorR += colorR_tmp;
		    			colorG += colorG_tmp;
		    			colorB += colorB_tmp;
		    			
		    			add++;
		    		}
				}

		    	// Example: centre (100,100,100) with one matching sample (110,105,100) gives sums
		    	// 210,205,200 and add 2, so the pixel becomes (105,102,100).
		    	int colorR_ispot = (colorR / add);
		    	int colorG_ispot = (colorG / add);
		    	int colorB_ispot = (colorB / add);
		    	
		    	// Means of 0..255 values stay in range, so these clamps only guard the Color.rgb
		    	// call.
		    	colorR_ispot = Math.min(colorR_ispot, 255);
		    	colorG_ispot = Math.min(colorG_ispot, 255);
		    	colorB_ispot = Math.min(colorB_ispot, 255);
		    	colorR_ispot = Math.max(colorR_ispot, 0);
		    	colorG_ispot = Math.max(colorG_ispot, 0);
		    	colorB_ispot = Math.max(colorB_ispot, 0);

		    	mWorkingOutputPixels[row * mWidth + col] = Color.rgb(colorR_ispot, colorG_ispot, colorB_ispot);
				
			}
		}
	
	}
	
	
	/**
	 * Visits the top-left corner of every 16x16 block; blocks at the right or bottom edge run past
	 * the image and are clipped inside the called methods.
	 */
	private void rasterizeColorRaster() {
		Log.e("COMICS","rasterizeColorRaster ");
		
		for (int edge_y=0;edge_y<mHeight;edge_y+=16)
			for (int edge_x=0;edge_x<mWidth;edge_x+=16){
				setIntensityRasterMap(edge_x,edge_y);
			}
	}

	
	/**
	 * Passes the output and scratch arrays with three channel weights that sum to 1.0.
	 */
	private void comicsGrey()
    {
		ColorFilter.convertToGrayIntensity(mWorkingOutputPixels,mTemporaryPixels,mPixelsCount,0.25f,0.55f,0.20f);
    }
	
	/**
	 * Preview masks (6 steps of 12x12) are only built by createRasterMap(true); process() asks for
	 * the final set only.
	 */
	private int[][][] mRasterMaskCross_Preview;
	private int[][][] mRasterMaskLineHLight_Preview;
	private int[][][] mRasterMaskLineHDark_Preview;
	private int[][][] mRasterMaskDiag1_Preview;
	private int[][][] mRasterMaskDiag2_Preview;
	private int[][][] mRasterMaskLineVDark_Preview;
	private int[][][] mRasterMaskRect_Preview;
	private int[][][] mRasterMaskCircle_Preview;
    
    
	/**
	 * Final masks indexed [step][a][b], each cell 0xFFFFFFFF (white) or 0xFF000000 (black); step 0
	 * has the most black and the last step is all white.
	 */
	private int[][][] mRasterMaskCross_Final;
	private int[][][] mRasterMaskLineHLight_Final;
	private int[][][] mRasterMaskLineHDark_Final;
	private int[][][] mRasterMaskDiag1_Final;
	private int[][][] mRasterMaskDiag2_Final;
	private int[][][] mRasterMaskLineVDark_Final;
	private int[][][] mRasterMaskRect_Final;
	private int[][][] mRasterMaskCircle_Final;
    
    private final int RASTER_MASK_SIZE_PREV = 12;
    private final int RASTER_MASK_STEPS_PREV = 6;
    private final int RASTER_MASK_SIZE_FIN = 16;
    private final int RASTER_MASK_STEPS_FIN = 8;

    /**
     * Reach of the averaging window in comicsMatrix, in pixels from the centre.
     */
    private final static int MAXAREA_SIZE = 12;
    
    
    /**
     * Completion flags polled by process(); volatile so the spinning thread sees each worker's
     * write.
     */
    public volatile boolean mThreadDone_1 = false;
    public volatile boolean mThreadDone_2 = false;
    public volatile boolean mThreadDone_3 = false;

    
 
	/**
	 * Allocates one family of eight mask sets, preview or final, and fills each step with a shape
	 * whose black area grows with the step number l.
	 */
	private boolean createRasterMap(boolean preview) {
		// Allocate memory for mask and clean memory
		
		// Allocate memory for preview or final map
		if (preview){
			// On allocation failure every mask of both sizes is cleared, mInitialized goes false
			// and the method returns false without drawing any shape.
			try {
				mRasterMaskCross_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
				mRasterMaskLineHLight_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
				mRasterMaskLineHDark_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
				mRasterMaskDiag1_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
				mRasterMaskDiag2_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
				mRasterMaskLineVDark_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
				mRasterMaskRect_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
				mRasterMaskCircle_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
			} catch (OutOfMemoryError e) {
				mInitialized = false;
				mRasterMaskCross_Preview = null;
				mRasterMaskLineHLight_Preview = null;
				mRasterMaskLineHDark_Preview = null;
				mRasterMaskDiag1_Preview = null;
				mRasterMaskDiag2_Preview = null;
				mRasterMaskLineVDark_Preview = null;
				mRasterMaskRect_Preview = null;
				mRasterMaskCircle_Preview = null;
				
				mRasterMaskCross_Final = null;
				mRasterMaskLineHLight_Final = null;
				mRasterMaskLineHDark_Final = null;
				mRasterMaskDiag1_Final = null;
				mRasterMaskDiag2_Final = null;
				mRasterMaskLineVDark_Final = null;
				mRasterMaskRect_Final = null;
				mRasterMaskCircle_Final = null;
				
				return false;
			}
			
		} else {
			try {
				mRasterMaskCross_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
				mRasterMaskLineHLight_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
				mRasterMaskLineHDark_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
				mRasterMaskDiag1_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
				mRasterMaskDiag2_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
				mRasterMaskLineVDark_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
				mRasterMaskRect_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
				mRasterMaskCircle_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
			} catch (OutOfMemoryError e) {
				mInitialized = false;
				mRasterMaskCross_Preview = null;
				mRasterMaskLineHLight_Preview = null;
				mRasterMaskLineHDark_Preview = null;
				mRasterMaskDiag1_Preview = null;
				mRasterMaskDiag2_Preview = null;
				mRasterMaskLineVDark_Preview = null;
				mRasterMaskRect_Preview = null;
				mRasterMaskCircle_Preview = null;
				
				mRasterMaskCross_Final = null;
				mRasterMaskLineHLight_Final = null;
				mRasterMaskLineHDark_Final = null;
				mRasterMaskDiag1_Final = null;
				mRasterMaskDiag2_Final = null;
				mRasterMaskLineVDark_Final = null;
				mRasterMaskRect_Final = null;
				mRasterMaskCircle_Final = null;
				
				return false;
			}
			
		}
		
		// Create raster masks
		if (preview) {
			// Create raster masks (for preview)
			for (int l=0; l<RASTER_MASK_STEPS_PREV; l++){
				// Half-widths of the drawn bands: l=7 gives 3 and 3, l=4 gives 2 and 1, l=1 gives
				// 0 and 0, so a band spans lhalf+ltwdhalf+1 = l cells.
				int lhalf = l / 2;
				int ltwdhalf = (l-1) / 2;
				
				// Init maps
				for (int row = 0; row < RASTER_MASK_SIZE_PREV; row++){   		 
			    	for (int col = 0; col < RASTER_MASK_SIZE_PREV; col++) {
			    		// Step l is stored at index STEPS-1-l, reversing the order so that low
			    		// indices, picked for dark blocks, hold the densest shapes.
			    		mRasterMaskCross_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskLineHLight_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskLineHDark_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskDiag1_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskDiag2_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskLineVDark_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskRect_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskCircle_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFFFFFFFF;
			    	}
				}
				
				// Create masks
				if (l > 0){
				    for (int row = 0; row < RASTER_MASK_SIZE_PREV; row++){   		 
				    	for (int col = 0; col < RASTER_MASK_SIZE_PREV; col++) {
				    		
				    		// Diagonal plus
				    		if ((row >= col && row <= col + lhalf) ||
				    			(col >= row && col <= row + ltwdhalf)){
				    				// Cross: a cell in the band around the main diagonal turns
				    				// black; otherwise the same band test runs against the
				    				// mirrored column (size-1-col), adding the anti-diagonal to
				    				// form an X.
				    				mRasterMaskCross_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    		}
				    		else
				    			if ((row >= ((RASTER_MASK_SIZE_PREV-1)-col) && row <= ((RASTER_MASK_SIZE_PREV-1)-col) + lhalf) ||
				    				(((RASTER_MASK_SIZE_PREV-1)-col) >= row && ((RASTER_MASK_SIZE_PREV-1)-col) <= row + ltwdhalf))
				    				mRasterMaskCross_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
	
				    		// Vertical Left
				    		if ((row >= col && row <= col + lhalf) ||
				    			(col >= row) && (col <= row + ltwdhalf))
				    			mRasterMaskDiag1_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    		else {
				    			// Left Bottom
				    			if (row < lhalf) {
				    				// Corner triangle with small row and large col; row 0 is
				    				// always filled, and other cells only while (row+1)*(size-col)
				    				// < lhalf squared, e.g. final l=7: row 1, col 15 gives 2*1 < 9
				    				// and is filled, row 2, col 13 gives 3*3 = 9 and is not.
				    				if (((RASTER_MASK_SIZE_PREV-1) - col) < lhalf) {     // Left Bottom
					    				if ((row == 0) || ((row+1)*(((RASTER_MASK_SIZE_PREV-1) - col + 1)) < (lhalf * lhalf)))
					    					mRasterMaskDiag1_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
					    			}  
				    			}
				    			// Left Top
				    			if(col < ltwdhalf) {
				    				// The mirrored triangle with small col and large row, sized by
				    				// ltwdhalf instead of lhalf.
				    				if (((RASTER_MASK_SIZE_PREV-1) - row) < ltwdhalf) {   //Left Top
				    					if ((col == 0) || ((col+1)*(((RASTER_MASK_SIZE_PREV-1) - row + 1)) < (ltwdhalf * ltwdhalf)))
				    						mRasterMaskDiag1_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    				} 
				    			}
				    		}
				    		
				    		// Vertical Right
				    		int iMask = ((RASTER_MASK_SIZE_PREV-1)-col);
				    		// Diag2 is the anti-diagonal band, plus a corner triangle at small row
				    		// and col and another at large row and col, tested as in Diag1.
				    		if ((row >= iMask && row <= iMask + lhalf) ||
				    			(iMask >= row && iMask <= row + ltwdhalf))
				    			mRasterMaskDiag2_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    		else if (row < lhalf && col < lhalf &&
				    				((row == 0) || ((row+1)*(col+1) < (lhalf * lhalf))))
				    			mRasterMaskDiag2_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    		else if (iMask < ltwdhalf) {
				    			// Distance of the row from the last mask row.
				    			int iMaskRow = RASTER_MASK_SIZE_PREV-1 - row;
				    			if (iMaskRow < ltwdhalf) {	//Right Bottom
				    				if ((col == RASTER_MASK_SIZE_PREV-1) || ((iMask+1)*(iMaskRow + 1) < (ltwdhalf * ltwdhalf )))
				    					mRasterMaskDiag2_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    			}
				    		}
				    		
				    		//Line Light Horizontal 
				    		iMask = 6 - ltwdhalf;
				    		// The light line is the band of mask columns from 6-ltwdhalf to
				    		// 6+lhalf across all rows (width l, e.g. l=5 gives columns 4..8); the
				    		// dark variant widens it by one on each side, and the vertical variant
				    		// applies the same wider test to rows. Because setRasterRectangle
				    		// indexes masks by [x][y], a band of mask columns ends up as a band of
				    		// image rows.
				    		if ((col >= iMask) && (col <= 6 + lhalf))
				    			mRasterMaskLineHLight_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    		
				    		//Line Dark Horizontal 
				    		if ((col >= iMask - 1) && (col <= 6 + lhalf + 1))
				    			mRasterMaskLineHDark_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    		
				    		//Line Dark Vertical 
				    		if ((row >= iMask - 1) && (row <= 6 + lhalf + 1))
				    			mRasterMaskLineVDark_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    		
				    		//Rectangle	    		 
				    		if ((row >= (6 - lhalf)) && (row <= (6 + lhalf))) {
				    			// Rectangle spans rows 6-lhalf..6+lhalf and columns
				    			// 6-ltwdhalf..6+ltwdhalf; l=4 gives rows 4..8 and columns 5..7.
				    			if ((col >= iMask) && (col <= (6 + ltwdhalf)))
				    				mRasterMaskRect_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    		}
				    		
				    		//Circle
				    		float fRadius = 
				    				(float)Math.sqrt(Math.abs(row - 6) * Math.abs(row - 6) + Math.abs(col - 6) * Math.abs(col - 6));
				    		// Disc around (6,6) using the truncated distance; l=1 draws nothing,
				    		// and l=5 fills cells with distance below 4.
				    		if ((int)fRadius < (l-1))
				    			mRasterMaskCircle_Preview[RASTER_MASK_STEPS_PREV - 1 - l][row][col] = 0xFF000000;
				    	}
				    }
				}
			}
		} else {
			
	    	// Same shapes as the preview branch on a 16x16 grid with 8 steps, centred on 8 instead
	    	// of 6.
	    	for (int l=0; l<RASTER_MASK_STEPS_FIN; l++){
				int lhalf = l / 2;
				int ltwdhalf = (l-1) / 2;
				
				// Init maps
				for (int row = 0; row < RASTER_MASK_SIZE_FIN; row++){   		 
			    	for (int col = 0; col < RASTER_MASK_SIZE_FIN; col++) {
			    		mRasterMaskCross_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskLineHLight_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskLineHDark_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskDiag1_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskDiag2_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskLineVDark_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskRect_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFFFFFFFF;
			    		mRasterMaskCircle_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFFFFFFFF;
			    	}
				}
				
				// Create masks
				if (l > 0){
				    for (int row = 0; row < RASTER_MASK_SIZE_FIN; row++){   		 
				    	for (int col = 0; col < RASTER_MASK_SIZE_FIN; col++) {
				    		
				    		// Diagonal plus
				    		if ((row >= col && row <= col + lhalf) ||
				    			(col >= row && col <= row + ltwdhalf)){
				    				mRasterMaskCross_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    		}
				    		else
				    			if ((row >= ((RASTER_MASK_SIZE_FIN-1)-col) && row <= ((RASTER_MASK_SIZE_FIN-1)-col) + lhalf) ||
				    				(((RASTER_MASK_SIZE_FIN-1)-col) >= row && ((RASTER_MASK_SIZE_FIN-1)-col) <= row + ltwdhalf))
				    				mRasterMaskCross_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
	
				    		// Vertical Left
				    		if ((row >= col && row <= col + lhalf) ||
				    			(col >= row) && (col <= row + ltwdhalf))
				    			mRasterMaskDiag1_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    		else {
				    			// Left Bottom
				    			if (row < lhalf) {
				    				if (((RASTER_MASK_SIZE_FIN-1) - col) < lhalf) {     // Left Bottom
					    				if ((row == 0) || ((row+1)*(((RASTER_MASK_SIZE_FIN-1) - col + 1)) < (lhalf * lhalf)))
					    					mRasterMaskDiag1_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
					    			}  
				    			}
				    			// Left Top
				    			if(col < ltwdhalf) {
				    				if (((RASTER_MASK_SIZE_FIN-1) - row) < ltwdhalf) {   //Left Top
				    					if ((col == 0) || ((col+1)*(((RASTER_MASK_SIZE_FIN-1) - row + 1)) < (ltwdhalf * ltwdhalf)))
				    						mRasterMaskDiag1_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    				} 
				    			}
				    		}
				    		
				    		// Vertical Right
				    		int iMask = ((RASTER_MASK_SIZE_FIN-1)-col);
				    		if ((row >= iMask && row <= iMask + lhalf) ||
				    			(iMask >= row && iMask <= row + ltwdhalf))
				    			mRasterMaskDiag2_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    		else if (row < lhalf && col < lhalf &&
				    				((row == 0) || ((row+1)*(col+1) < (lhalf * lhalf))))
				    			mRasterMaskDiag2_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    		else if (iMask < ltwdhalf) {
				    			int iMaskRow = RASTER_MASK_SIZE_FIN-1 - row;
				    			if (iMaskRow < ltwdhalf) {	//Right Bottom
				    				if ((col == RASTER_MASK_SIZE_FIN-1) || ((iMask+1)*(iMaskRow + 1) < (ltwdhalf * ltwdhalf )))
				    					mRasterMaskDiag2_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    			}
				    		}
				    		
				    		//Line Light Horizontal 
				    		iMask = 8 - ltwdhalf;
				    		// With l=7 the light band covers columns 5..11 and the dark band
				    		// 4..12.
				    		if ((col >= iMask) && (col <= 8 + lhalf))
				    			mRasterMaskLineHLight_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    		
				    		//Line Dark Horizontal 
				    		if ((col >= iMask - 1) && (col <= 8 + lhalf + 1))
				    			mRasterMaskLineHDark_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    		
				    		//Line Dark Vertical 
				    		if ((row >= iMask - 1) && (row <= 8 + lhalf + 1))
				    			mRasterMaskLineVDark_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    		
				    		//Rectangle	    		 
				    		if ((row >= (8 - lhalf)) && (row <= (8 + lhalf))) {
				    			if ((col >= iMask) && (col <= (8 + ltwdhalf)))
				    				mRasterMaskRect_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    		}
				    		
				    		//Circle
				    		float fRadius = 
				    				(float)Math.sqrt(Math.abs(row - 8) * Math.abs(row - 8) + Math.abs(col - 8) * Math.abs(col - 8));
				    		// The largest disc (l=7, distance below 6 around 8) fits inside the
				    		// 16-cell grid.
				    		if ((int)fRadius < (l-1))
				    			mRasterMaskCircle_Final[RASTER_MASK_STEPS_FIN - 1 - l][row][col] = 0xFF000000;
				    	}
				    }
				}
			}
		}

        return true;
	}

    /**
     * Picks a mask family for the 16x16 block at (mini_x, mini_y) from its mean colour and a step
     * from its mean brightness, then stamps it via setRasterRectangle.
     */
    private void setIntensityRasterMap(int  mini_x, int  mini_y) {
    	int red_ispot = 0;
    	int green_ispot = 0;
    	int blue_ispot = 0;
    	int color = 0;
    
	    int intensity = 0;
	    
	    int[][][] RasterMaskX = null;
	    
	    int block = 0;
	    
	    // Count average intensity inside box
	    for (int row = mini_y; row < mini_y+RASTER_MASK_SIZE_FIN; row++)
	    	for (int col = mini_x; col < mini_x+RASTER_MASK_SIZE_FIN; col++)
	    	{
				// Only in-image pixels are counted; callers pass corners inside the image, so
				// block is at least 1 and the divisions below are safe from zero.
				if (col >= 0 && col < mWidth && row >= 0 && row < mHeight)
		    	{
					color = mWorkingOutputPixels[row*mWidth+col];
					
			    	int red = (color & 0x00FF0000) >> 16;
			    	int green = (color & 0x0000FF00) >> 8;
			    	int blue = (color & 0x000000FF);
			    	
			    	red_ispot +=red;	
			    	green_ispot += green;	
			    	blue_ispot += blue;
			    	
					// Per-pixel brightness with weights 0.3, 0.5 and 0.2, truncated before
					// summing.
					intensity += (int) (red * 0.3f + green * 0.5f + blue * 0.2f);
					block ++;
		    	}
	    	}
	    
	    // Normalize range to be in [0 , 255]
		intensity = Math.min(intensity / block, 255);
		intensity = Math.max(intensity, 0);
		
    	// Mean colour of the clipped block, used only to choose the mask family.
    	red_ispot = (red_ispot / block);
    	green_ispot = (green_ispot / block);
    	blue_ispot = (blue_ispot / block);
    	
    	
    	ColorSpaceHSV spaceHSV = new ColorSpaceHSV();
    		// Checks run in order and the first match wins; the bounds passed cover 0 to 359 in
    		// consecutive ranges, and with no match the block is left unchanged.
    		if (spaceHSV.isInHueRGB(red_ispot, green_ispot, blue_ispot, 161, 190)){
    			RasterMaskX = mRasterMaskRect_Final;
    		}
	    	else if (spaceHSV.isInHueRGB(red_ispot, green_ispot, blue_ispot, 191, 250)) {
	    		RasterMaskX = mRasterMaskCross_Final;
	    	}
	    	else if (spaceHSV.isInHueRGB(red_ispot, green_ispot, blue_ispot, 251, 285)) {
	    		RasterMaskX = mRasterMaskLineVDark_Final;
	    	}
	    	else if (spaceHSV.isInHueRGB(red_ispot, green_ispot, blue_ispot, 286, 340)) {
	    		RasterMaskX = mRasterMaskLineHLight_Final;
	    	}
	    	else if (spaceHSV.isInHueRGB(red_ispot, green_ispot, blue_ispot, 341, 359)) {
	    		RasterMaskX = mRasterMaskDiag1_Final;				// Red
	    		Log.i("ColorSpaceHSV","red " + red_ispot + " " + green_ispot + " " + blue_ispot);
	    	}
	    	else if (spaceHSV.isInHueRGB(red_ispot, green_ispot, blue_ispot, 0, 70)) {
	    		RasterMaskX = mRasterMaskCircle_Final;
	    	}
	    	else if (spaceHSV.isInHueRGB(red_ispot, green_ispot, blue_ispot, 71, 160)){
	    		RasterMaskX = mRasterMaskDiag2_Final;				// Green
	    		Log.i("ColorSpaceHSV","green " + red_ispot + " " + green_ispot + " " + blue_ispot);
	    	}
	    	else{
	    		Log.i("ColorSpaceHSV","null " + red_ispot + " " + green_ispot + " " + blue_ispot);
	    	}
	    	
	    	// Step is intensity/32: 20 gives step 0 (densest), 100 gives 3, and 255 gives 7, the
	    	// all-white step that only brightens the block.
	    	if (RasterMaskX != null) {
	    		setRasterRectangle(RasterMaskX, RASTER_MASK_SIZE_FIN, RASTER_MASK_STEPS_FIN, mini_x, mini_y, intensity/ (256/RASTER_MASK_STEPS_FIN));
	    	} 
    }	
    

    /**
     * Stamps one mask step over a size x size block at (spotX, spotY), clipped to the image.
     */
    private void setRasterRectangle ( int[][][] rasterMask, int size, int steps, int spotX, int spotY, int intensity) {	
    	int colorR_tmp;
    	int colorG_tmp;
    	int colorB_tmp;
		int colorR_ispot;
		int colorG_ispot;
		int colorB_ispot;
    	int color = 0;

	    // Clamps the step to the mask's range. This matters if intensity can reach size*steps.
	    if (intensity >= steps) intensity = steps - 1;

	    for (int row = spotY; row < spotY+size; row++){
	    	for (int col = spotX; col < spotX+size; col++){
	    		if (col >= 0 && col < mWidth && row >= 0 && row < mHeight){
					color = mWorkingOutputPixels[row*mWidth+col];
					
			    	int colorR = (color & 0x00FF0000) >> 16;
			    	int colorG = (color & 0x0000FF00) >> 8;
			    	int colorB = (color & 0x000000FF);
			    	
			    	// Masks are read as [step][x][y]. A black cell (low byte 0) adds nothing, so
			    	// the pixel keeps its channels and is rewritten with opaque alpha by
			    	// Color.rgb; a white cell takes the else branch.
			    	if ((rasterMask[intensity][col - spotX][row - spotY] & 0x000000FF) == 0) {
				    	colorR_tmp = 0;
				    	colorG_tmp = 0;
				    	colorB_tmp = 0;
				    	
				    	colorR_ispot = colorR + colorR_tmp;
				    	colorG_ispot = colorG + colorG_tmp;
				    	colorB_ispot = colorB + colorB_tmp;
				    	
				    	colorR_ispot = Math.max(colorR_ispot, 0);
				    	colorG_ispot = Math.max(colorG_ispot, 0);
				    	colorB_ispot = Math.max(colorB_ispot, 0);
				    	
				    	mWorkingOutputPixels[row*mWidth+col] = Color.rgb(colorR_ispot , colorG_ispot , colorB_ispot);
			    	}
			    	else{ 
				    	// Non-pattern pixels are lightened by 15 per channel, so the pattern shows
				    	// as pixels 15 darker than their neighbours.
				    	colorR_tmp = 15;
				    	colorG_tmp = 15;
				    	colorB_tmp = 15;
				    	
				    	colorR_ispot = colorR + colorR_tmp;
				    	colorG_ispot =	 colorG + colorG_tmp;
				    	colorB_ispot =	 colorB + colorB_tmp;
				    	
				    	// Caps at 255: a channel of 250 becomes 255, while 100 becomes 115.
				    	colorR_ispot = Math.min(colorR_ispot, 255);
				    	colorG_ispot = Math.min(colorG_ispot, 255);
				    	colorB_ispot = Math.min(colorB_ispot, 255);
				    	
					   	mWorkingOutputPixels[row*mWidth+col] = Color.rgb(colorR_ispot , colorG_ispot , colorB_ispot);
			    	}
	    		}
          	}
	    }
    
    }
    
}

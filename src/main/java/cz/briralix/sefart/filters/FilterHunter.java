package cz.briralix.sefart.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cz.briralix.sefart.datatypes.EnumStrokeLength;
import cz.briralix.sefart.datatypes.EnumStrokeModification;
import cz.briralix.sefart.image.Image;

/*
 * Hunter filter.
 * 
 * Used to apply the filter.
 */

public class FilterHunter implements FilterProcessInterface{
	
	/*
	 * Variables
	 */
	
	/* Output canvas */
	private Canvas mOutputCanvas;
	/* Input pixels */
	private int mWorkingInputPixels[];
	/* Output pixels */
	private int mWorkingOutputPixels[];
	/* Pixels count */
	private int mPixelsCount;
	/* Height of the image */
	private int mHeight;
	/* Width of the image */
	private int mWidth;
	/* Temporary pixels */
	private int mTemporaryPixels[];
	/* Output bitmap */
	private Bitmap mWorkingOutputBitmap; 
	/* Video mode */
	private boolean mVideo;
	/* True if there is enough memory to apply the filter*/
	private boolean mInitialized;
	
	/* 
	 * Constructor
	 * Input (in) pixels,Output (out) pixels, image width & height
	 */
	public FilterHunter(int in[],int out[], int width, int height, boolean Video) {
		// Stays true only if both allocations below succeed; when it is false, process() writes
		// nothing to the output pixels.
		super();
		mInitialized = true;
		// Set the width & height 
		mWidth = width;
		mHeight = height;
		// Set input & output pixels
		mWorkingInputPixels = in;
		mWorkingOutputPixels = out;
		// Calculate the pixels count
		mPixelsCount = mWidth*mHeight;
		// Video mode
		mVideo = Video;
		// Try to allocate resources... 
		try{
			// Output bitmap
			mWorkingOutputBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			// Temporary pixels
			mTemporaryPixels = new int[mPixelsCount];

		}catch(OutOfMemoryError e){
			// Not enough memory!!
			mInitialized = false;
			mTemporaryPixels = null;
			mWorkingOutputBitmap = null;
		}
	} 
	
	/* 
	 * Process filter
	 * @see cz.briralix.sefart.filters.FilterProcessInterface#process()
	 */
	@Override
	public void process() {
		// Is allocation successful 
		if(mInitialized)
		{
			// The pencil pass draws into the private output bitmap, not into the output array, so
			// its result is copied out on the next line before any blending.
			new FilterPencil(mWorkingInputPixels,mWorkingOutputBitmap,mWidth,mHeight,EnumStrokeModification.PEN_COLOR_ROUND,null, mVideo).process(2,EnumStrokeLength.SHORT,4,EnumStrokeModification.PEN_COLOR_ROUND,0,0x463E00);
			
			mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0,mWidth, 0,0, mWidth,mHeight);
			
			FilterBitmapCombination.blend2Bitmaps(mWorkingInputPixels,mTemporaryPixels, mWorkingOutputPixels, mPixelsCount, 0.55f);

			ColorSpaceHSV hsv = new ColorSpaceHSV();
			
			// mTemporaryPixels is reused as scratch by every stage, and each stage fills it
			// completely before it is blended back into the output.
			for(int i=0;i<mPixelsCount;i++)
			{
				mTemporaryPixels[i] = hsv.addHueRGB(mWorkingOutputPixels[i],35);
			}
			
			FilterBitmapCombination.blend2Bitmaps(mWorkingOutputPixels,mTemporaryPixels, mWorkingOutputPixels, mPixelsCount, 0.5f);
			
			new FilterColorNeo(mWorkingOutputPixels, mTemporaryPixels, mWidth,mHeight, EnumFilters.COLOR_NEO_RED ).process();
			
			FilterBitmapCombination.blend2Bitmaps(mWorkingOutputPixels,mTemporaryPixels, mWorkingOutputPixels, mPixelsCount, 0.42f);
			
			// The histogram is shared through Image.getInstance(). It is built from the input
			// pixels only when it is not already valid, so the scale below follows the source
			// image rather than the intermediate result.
			if(!(Image.getInstance().getHistogram().isValidRGB()))
				Image.getInstance().getHistogram().createRGB(mWorkingInputPixels, mPixelsCount);
			
			// Stretches the gray value so the histogram's largest intensity maps to 255. For
			// example, a maximum of 200 gives mul = 1.275.
			double mul = 255f / Image.getInstance().getHistogram().getMaxBWIntensity();
			
			for(int i=0;i<mPixelsCount;i++)
			{
				// The three weights sum to 1.0, so gray stays within the 0..255 range of a
				// channel.
				float gray = (float) ColorFilter.convertToGrayIntensity(mWorkingOutputPixels[i], 0.22f, 0.69f, 0.09f);
				double intensity = gray * mul;
				// Darkens the value: 255 stays 255, 128 becomes about 30, and anything below about
				// 111 turns negative and is clamped to 0 below.
				intensity = intensity - (255.0 - intensity)/1.3; 
				int i_int = Math.min((int)intensity,255);
				i_int = Math.max(i_int, 0);
 
				mTemporaryPixels[i] = Color.rgb(i_int,i_int,i_int);
			}
			
			FilterBitmapCombination.blend2Bitmaps(mWorkingOutputPixels,mTemporaryPixels, mWorkingOutputPixels, mPixelsCount, 0.13f);
		}
	}
}

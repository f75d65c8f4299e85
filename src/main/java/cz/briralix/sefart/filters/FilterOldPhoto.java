/*
 * Gives an image an aged-photo look. The constructor allocates a temporary buffer and an output
 * bitmap, decodes one of four paper textures chosen by the texture variant, and scales it to the
 * image size. Video keeps the scaled bitmap and copies its pixels again on each process call;
 * stills copy them into the buffer once. An allocation failure or a texture that doesn't decode
 * clears mInitialized, and process then does nothing. process maps each pixel's stretched gray
 * onto a gradient between two colors chosen by the color variant, and mixes in a quarter of the
 * texture. It then draws pencil edges into the bitmap and blends them over the result.
 */
package cz.briralix.sefart.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cz.briralix.sefart.R;
import cz.briralix.sefart.datatypes.EnumStrokeLength;
import cz.briralix.sefart.datatypes.EnumStrokeModification;
import cz.briralix.sefart.image.Histogram;
import cz.briralix.sefart.image.Image;


public class FilterOldPhoto implements FilterProcessInterface{

	private int[] mWorkingInputPixels;
	private int[] mWorkingOutputPixels;
	private int mPixelsCount;
	
	private int mWidth;
	private int mHeight;
	
	private Context mContex;
	
	private Bitmap mWorkingOutputBitmap;
	private Bitmap mCanvasTexture;
	private Bitmap mCanvasScaleTexture;
	private BitmapFactory.Options mOptions;	
	private int mTextureVariant;
	private int mColorVariant;
	private boolean mVideo;
	
	private int[] mTemporaryPixels;
	

	public volatile boolean mThreadDone_1, mThreadDone_2, mThreadDone_3;
	
	private boolean mInitialized;
	
	public FilterOldPhoto(int[] pInputPixels, int[] pOutputPixels, int pWidth, int pHeight,
											int pColorVariant, int pTextureVariant, Context pContex, boolean pVideo){
		
		mInitialized = true;
		mWidth = pWidth;
		mHeight = pHeight;
		mWorkingInputPixels = pInputPixels;
		mWorkingOutputPixels = pOutputPixels;
		mPixelsCount = mWidth * mHeight;
		mContex = pContex;
		mVideo = pVideo;
		
		mColorVariant = pColorVariant;
		mTextureVariant = pTextureVariant;
		
		mOptions = new BitmapFactory.Options();
		// Stops BitmapFactory from rescaling the drawable for screen density, so the texture keeps
		// its pixel size before it is scaled to the image.
		mOptions.inScaled = false;
		
		try{
			// Both are full image size. If either allocation fails, both are dropped and no
			// texture is loaded.
			mTemporaryPixels = new int[mPixelsCount];
			mWorkingOutputBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);			
		}
		catch (OutOfMemoryError e) {
			mInitialized = false;
			mTemporaryPixels = null;
			mWorkingOutputBitmap = null;
		}	
		if (mInitialized){				
			
			try{	
				// Variants 1-3 pick textures b, c and d. Any other value picks a.
				switch (mTextureVariant){
					case 1:
						mCanvasTexture = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.old_photo_b_400, mOptions);
						break;
					case 2:
						mCanvasTexture = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.old_photo_c_400, mOptions);
						break;
					case 3:
						mCanvasTexture = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.old_photo_d_400, mOptions);
						break;
					default:
						mCanvasTexture = BitmapFactory.decodeResource(mContex.getResources(), R.drawable.old_photo_a_400, mOptions);
						break;
				}
				if (mVideo){
					mCanvasScaleTexture = Bitmap.createScaledBitmap(mCanvasTexture, mWidth, mHeight, true);
				}
				else {
					// For stills, the scaled copy is read straight into the buffer and not kept.
					Bitmap.createScaledBitmap(mCanvasTexture, mWidth, mHeight, true).getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);				
				}	
				if (mCanvasTexture == null) mInitialized = false;
				// At the texture's own size the scaled bitmap is the texture itself, which video keeps.
				if (mCanvasTexture != null && mCanvasTexture != mCanvasScaleTexture) mCanvasTexture.recycle();
				
			}
			catch (OutOfMemoryError e) {
				mInitialized = false;
			}				
		}	
				
	}

	@Override
	public void process() {	
		
		if (mInitialized){
		
			Histogram histogram = Image.getInstance().getHistogram();			
			if (!histogram.isValidRGB()){
				histogram.createRGB(mWorkingInputPixels, mPixelsCount);
			}
			
			ColorGradient oldCanvasColor;
			
			float multiplier = 1; // histogram stretch
			// Stretches the min..max gray span to 0..255. A flat histogram keeps 1.
			if ((histogram.getMaxBWIntensity() - histogram.getMinBWIntensity()) != 0) multiplier = 255.0f / (histogram.getMaxBWIntensity() - histogram.getMinBWIntensity());
			
			// Video reloads the texture here because the end of each call overwrites
			// mTemporaryPixels with the edge image.
			if (mVideo){
				mCanvasScaleTexture.getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);
			}
			
	
			// Variants 1-5 each have their own shadow and light pair. Any other value uses the
			// gray/beige default.
			switch (mColorVariant){
			case 1:
				oldCanvasColor = new ColorGradient(
					0x2e1407, 	// dark brown for shadows			
					0xffdd95);	// light yellow for lights
				break;
			case 2:
				oldCanvasColor = new ColorGradient(
					0x35241c, 	// dark brown for shadows	
					0xefe2cf);		// cream for lights
				break;
			case 3:
				oldCanvasColor = new ColorGradient(
					0x4a3b38, 	// grayish brown for shadows	
					0xf1e5d7);		// cream for lights	
				break;
			case 4:
				oldCanvasColor = new ColorGradient(
					0x3f2c1b, 	// brown
					0xf5e8df);		// almost white					
				break;
			case 5:
				oldCanvasColor = new ColorGradient(
					0x3f2d1b, 	// brown
					0xf4f5df);		// almost white			
				break;
			default: 
				oldCanvasColor = new ColorGradient(
					0x35312e, 	// dark gray for shadows			
					0xeadcc1);	// beige for lights
				break;
			}
			
			int pixel, tmpIntensity;
			float intensity, corr;
			
			for (int i = 0; i < mPixelsCount; i++){
				pixel = mWorkingInputPixels[i];				

				// Gray is measured from the histogram minimum, stretched, boosted by 1.35 and
				// lowered by 45, so deep shadows clip. With min 0 and multiplier 1, gray 100 gives
				// 90 and then intensity 0.35, while gray 33 or less gives 0.
				corr = (float)(
						ColorFilter.convertToGrayIntensity(
						((pixel & 0xff0000) >> 16), ((pixel & 0xff00) >> 8), (pixel & 0xff), 0.30f, 0.55f, 0.15f)
								- histogram.getMinBWIntensity()) * multiplier * 1.35f - 45f;

				intensity = Math.max(Math.min((corr / 255), 1), 0);
				// The 0..1 intensity is turned into an RGB value by the gradient built from the
				// variant's two colors.
				tmpIntensity = oldCanvasColor.process(intensity);	
				
						
				// leave some intensity in texture (most is color)	
				int R, G, B;
				R = Math.max((tmpIntensity & 0xff0000) >> 16, 0);
				G = Math.max((tmpIntensity & 0xff00) >> 8, 0);
				B = Math.max(tmpIntensity & 0xff, 0);

				// The result is 75% gradient color and 25% texture. A red of 200 over texture 100
				// gives 175.
				R = (int)(R * 0.75f + ((mTemporaryPixels[i] & 0xff0000) >> 16) * 0.25f);
				G = (int)(G * 0.75f + ((mTemporaryPixels[i] & 0xff00) >> 8) * 0.25f);
				B = (int)(B * 0.75f + (mTemporaryPixels[i] & 0xff) * 0.25f);	
				
				R = Math.max(R, 0);
				G = Math.max(G, 0);
				B = Math.max(B, 0);		
				
				R = Math.min(R, 255);
				G = Math.min(G, 255);
				B = Math.min(B, 255);
			
				mWorkingOutputPixels[i] = Color.rgb(R, G, B);		
			}				
			
			//edges overlay	
			
			new FilterPencil(mWorkingOutputPixels, mWorkingOutputBitmap, mWidth, mHeight, EnumStrokeModification.PEN_COLOR_ROUND, null, mVideo).
			process(3, EnumStrokeLength.LONG, 2, EnumStrokeModification.PEN_COLOR_ROUND, 0, 0);
			
			// The edge overlay is read back from the output bitmap, replacing the texture copy in
			// the buffer.
			mWorkingOutputBitmap.getPixels(mTemporaryPixels, 0, mWidth, 0, 0, mWidth, mHeight);		
			
			if (mVideo){
				// Edges are blended over the output in place, with weight 0.30 for video and 0.22
				// for stills.
				FilterBitmapCombination.blend2Bitmaps(mWorkingOutputPixels, mTemporaryPixels, mWorkingOutputPixels, mPixelsCount, 0.30f);				
			}
			else {
				FilterBitmapCombination.blend2Bitmaps(mWorkingOutputPixels, mTemporaryPixels, mWorkingOutputPixels, mPixelsCount, 0.22f);
			}	
		}
		
	}


}

package cz.briralix.sefart.filters;

import android.graphics.Color;

/**
 * Pixels are ARGB ints. Every colour result is built with Color.rgb, so it is opaque and input
 * alpha is lost.
 */
public class ColorFilter {
	
	
	/**
	 * reduce the color levels in the image - each channel value is rounded down to a multiple of levels, e.g. with 16 the values 0-15 become 0, 
	 * the values 16-31 become 16 and so on
	 * @param pixels
	 * @param outPixels
	 * @param width
	 * @param height
	 * @param levels
	 */
	public void colorLevelsReduction(int[] pixels, int[] outPixels, final int width, final int height, int levels) {
		// Treats the image as one flat run of width*height pixels.
		colorLevelsReduction(pixels, outPixels, width * height, levels);
	}
	
	/**
	 * reduce the color levels in the image - each channel value is rounded down to a multiple of levels, e.g. with 16 the values 0-15 become 0, 
	 * the values 16-31 become 16 and so on
	 * @param pixels
	 * @param outPixels
	 * @param count
	 * @param levels
	 */
	public void colorLevelsReduction(int[] pixels, int[] outPixels, final int count, int levels) {
		// levels must be non-zero; 0 throws ArithmeticException on the integer division.
		int lRed, lGreen, lBlue, lPixel;
		
		for(int lOutPixel = 0; lOutPixel < count; lOutPixel++) {
			lPixel = pixels[lOutPixel];
			
            lRed = (lPixel & 0x00FF0000) >> 16;
            lGreen = (lPixel & 0x0000FF00) >> 8;
            lBlue = (lPixel & 0x000000FF);

            // Dividing then multiplying floors to a multiple: 200 with levels 16 gives 12*16 =
            // 192.
            lRed /= levels; lRed *= levels;
            lGreen /= levels; lGreen *= levels;
            lBlue /= levels; lBlue *= levels;
            
            // make sure, the colours are in valid range - this should not happen as if the input range is OK, the output range has to be OK
            lRed = Math.min(lRed, 255);
            lGreen = Math.min(lGreen, 255);
            lBlue = Math.min(lBlue, 255);
            lRed = Math.max(lRed, 0);
    		lGreen = Math.max(lGreen, 0);
    		lBlue = Math.max(lBlue, 0);
	
			outPixels[lOutPixel] = Color.rgb(lRed, lGreen, lBlue);
		}
	}

	// reduce the color levels of the leading channel (red, else blue, else green) and keep the ratio of the other channels to it
	public void colorLevelsReductionRed(int[] pixels, int[] outPixels, final int count, int levels) {
		// Example with levels 16: rgb(100,50,200) gives red 96, green 50/100*96 = 48, blue 96*2 =
		// 192. A red below levels floors to 0, and green and blue go to 0 with it.
		int lRed, lGreen, lBlue, lPixel;
		
		for(int lOutPixel = 0; lOutPixel < count; lOutPixel++) {
			lPixel = pixels[lOutPixel];
			
            lRed = (lPixel & 0x00FF0000) >> 16;
            lGreen = (lPixel & 0x0000FF00) >> 8;
            lBlue = (lPixel & 0x000000FF);

            // get ratio between the green and red and also between green / blue and maintain this ratio
    		if(lRed > 0) {
    			// ratio between (lGreen / lRed) and (lBlue / lRed)
    			float lOriginalRed = lRed;
    			lRed /= levels; lRed *= levels;
    			lGreen = (int) (lGreen / lOriginalRed * lRed);
    			// The rescaled channel never exceeds its original value, because the reduced red
    			// is at most the original red.
    			lBlue = (int) (lRed * (lBlue / lOriginalRed));
    		} else if(lBlue > 0) {
    			// ratio between (lGreen / lBlue)
    			float lRatio = (float) lGreen / lBlue;
    			lBlue /= levels; lBlue *= levels;
    			lGreen = (int) (lBlue * lRatio);
    		} else {
    			// Red and blue are both 0, so only green is reduced.
    			lGreen /= levels; lGreen *= levels;
    		}

            // make sure, the colours are in valid range - this should not happen as if the input range is OK, the output range has to be OK
            lRed = Math.min(lRed, 255);
            lGreen = Math.min(lGreen, 255);
            lBlue = Math.min(lBlue, 255);
            lRed = Math.max(lRed, 0);
    		lGreen = Math.max(lGreen, 0);
    		lBlue = Math.max(lBlue, 0);
	
			outPixels[lOutPixel] = Color.rgb(lRed, lGreen, lBlue);
		}
	}

	public static void convertToGrayIntensity(int[] inPixels, int[] outPixels, final int width, final int height, 
			float pRed, float pGreen, float pBlue) {
		convertToGrayIntensity(inPixels, outPixels, width * height, 
				pRed, pGreen, pBlue);
	}

	/**
	 * outPixels receives bare intensities 0-255, not colour ints, so their alpha and red bytes are
	 * 0.
	 */
	public static void convertToGrayIntensity(int[] inPixels, int[] outPixels, final int size, 
			float pRed, float pGreen, float pBlue) {
		int lRed, lGreen, lBlue, lPixel, lIntensity;
		float lRedCompute, lGreenCompute, lBlueCompute;
		
		for(int lOutPixel = 0; lOutPixel < size; lOutPixel++) {
			lPixel = inPixels[lOutPixel];
			
            lRed = (lPixel & 0x00FF0000) >> 16;
            lGreen = (lPixel & 0x0000FF00) >> 8;
            lBlue = (lPixel & 0x000000FF);
            
            // so for red only effect, we have to multiply red by value 1 and green and blue by zero
            // for gray scale use values (0.299f, 0.587f, 0.114f)
			lRedCompute = pRed * (float) lRed; 
			lGreenCompute = pGreen * (float) lGreen;
			lBlueCompute = pBlue * (float) lBlue;

			// sum these and this will create weight brightness
			lIntensity = (int) (lRedCompute + lGreenCompute + lBlueCompute);
            lIntensity = Math.min(lIntensity, 255);
            lIntensity = Math.max(lIntensity, 0);
            
            outPixels[lOutPixel] = lIntensity;
		}
	}

	public static int convertToGrayIntensity(int pPixel, float pRed, float pGreen, float pBlue) {
		int lRed, lGreen, lBlue, lIntensity;
		float lRedCompute, lGreenCompute, lBlueCompute;
		
            lRed = (pPixel & 0x00FF0000) >> 16;
            lGreen = (pPixel & 0x0000FF00) >> 8;
            lBlue = (pPixel & 0x000000FF);
            
            // so for red only effect, we have to multiply red by value 1 and green and blue by zero
            // for gray scale use values (0.299f, 0.587f, 0.114f)
			lRedCompute = pRed * (float) lRed; 
			lGreenCompute = pGreen * (float) lGreen;
			lBlueCompute = pBlue * (float) lBlue;


			// sum these and this will create weight brightness
			lIntensity = (int) (lRedCompute + lGreenCompute + lBlueCompute);
            lIntensity = Math.min(lIntensity, 255);
            lIntensity = Math.max(lIntensity, 0);
            
            return lIntensity;
	}

	/**
	 * Takes channel values already split out, as floats.
	 */
	public static int convertToGrayIntensity(float pRed, float pGreen, float pBlue, float pWeightRed, float pWeightGreen, float pWeightBlue) {
		int lIntensity;
		float lRedCompute, lGreenCompute, lBlueCompute;
		
            
            // so for red only effect, we have to multiply red by value 1 and green and blue by zero
            // for gray scale use values (0.299f, 0.587f, 0.114f)
			lRedCompute = pWeightRed * pRed; 
			lGreenCompute = pWeightGreen * pGreen;
			lBlueCompute = pWeightBlue * pBlue;


			// sum these and this will create weight brightness
			lIntensity = (int) (lRedCompute + lGreenCompute + lBlueCompute);
            lIntensity = Math.min(lIntensity, 255);
            lIntensity = Math.max(lIntensity, 0);
            
            return lIntensity;
	}

	/**
	 * Like convertToGrayIntensity, but writes opaque gray colours.
	 */
	public static void convertToGrayColor(int[] inPixels, int[] outPixels, final int size, 
			float pRed, float pGreen, float pBlue) {
		int lRed, lGreen, lBlue, lPixel, lIntensity;
		float lRedCompute, lGreenCompute, lBlueCompute;
		
		for(int lOutPixel = 0; lOutPixel < size; lOutPixel++) {
			lPixel = inPixels[lOutPixel];
			
            lRed = (lPixel & 0x00FF0000) >> 16;
            lGreen = (lPixel & 0x0000FF00) >> 8;
            lBlue = (lPixel & 0x000000FF);
            
            // so for red only effect, we have to multiply red by value 1 and green and blue by zero
            // for gray scale use values (0.299f, 0.587f, 0.114f)
			lRedCompute = pRed * (float) lRed; 
			lGreenCompute = pGreen * (float) lGreen;
			lBlueCompute = pBlue * (float) lBlue;

			// sum these and this will create weight brightness
			lIntensity = (int) (lRedCompute + lGreenCompute + lBlueCompute);
            lIntensity = Math.min(lIntensity, 255);
            lIntensity = Math.max(lIntensity, 0);
            
            outPixels[lOutPixel] = Color.rgb(lIntensity, lIntensity, lIntensity);
		}
	}

	public static int convertToGrayColor(int pPixel, float pRed, float pGreen, float pBlue) {
		int lRed, lGreen, lBlue, lIntensity;
		float lRedCompute, lGreenCompute, lBlueCompute;
		
            lRed = (pPixel & 0x00FF0000) >> 16;
            lGreen = (pPixel & 0x0000FF00) >> 8;
            lBlue = (pPixel & 0x000000FF);
            
            // so for red only effect, we have to multiply red by value 1 and green and blue by zero
            // for gray scale use values (0.299f, 0.587f, 0.114f)
			lRedCompute = pRed * (float) lRed; 
			lGreenCompute = pGreen * (float) lGreen;
			lBlueCompute = pBlue * (float) lBlue;

			// sum these and this will create weight brightness
			lIntensity = (int) (lRedCompute + lGreenCompute + lBlueCompute);
            lIntensity = Math.min(lIntensity, 255);
            lIntensity = Math.max(lIntensity, 0);
            
            return Color.rgb(lIntensity, lIntensity, lIntensity);
	}

	// rgb color a + ((rgb color b - rgb color a) * ratio)
	public static int mix2Colors(int pColorA, int pColorB, float pRatioColorB) {
		int lRed, lGreen, lBlue;
		float lRatioColorA = 1.0f - pRatioColorB;

		lRed = (int) (((pColorA & 0x00FF0000) >> 16) * lRatioColorA + ((pColorB & 0x00FF0000) >> 16) * pRatioColorB); 
		lGreen = (int) (((pColorA & 0x0000FF00) >> 8) * lRatioColorA + ((pColorB & 0x0000FF00) >> 8) * pRatioColorB);
		lBlue = (int) (((pColorA & 0x000000FF)) * lRatioColorA + (pColorB & 0x000000FF) * pRatioColorB);

		return Color.rgb(lRed, lGreen, lBlue);
	}

	// inverse of the color, with pConvertToBW the inverse has very high contrast
	public static int inverseColor(int pPixel, boolean pConvertToBW) {
		int lRed, lGreen, lBlue;

		lRed = (pPixel & 0x00FF0000) >> 16;
		lGreen = (pPixel & 0x0000FF00) >> 8;
		lBlue = (pPixel & 0x000000FF);

		if (pConvertToBW) {
			// Inverts and stretches each channel. Red 205 or above becomes 0 and red 63 or below
			// becomes 255; green clips at 165 and 37, blue at 146 and 24.
			lRed = (int) ((255 - lRed) * 1.8f) - 90; 
			lGreen = (int) ((255 - lGreen) * 2.0f) - 180;
			lBlue = (int) ((255 - lBlue) * 2.1f) - 230;
		} else {
			lRed = 255 - lRed; 
			lGreen = 255 - lGreen;
			lBlue = 255 - lBlue;
		}

		// Only the BW branch can leave 0-255; the plain inverse stays in range.
		lRed = Math.min(lRed, 255);
		lGreen = Math.min(lGreen, 255);
		lBlue = Math.min(lBlue, 255);
		lRed = Math.max(lRed, 0);
		lGreen = Math.max(lGreen, 0);
		lBlue = Math.max(lBlue, 0);

		return Color.rgb(lRed, lGreen, lBlue);
	}
}

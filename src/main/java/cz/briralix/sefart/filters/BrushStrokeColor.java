package cz.briralix.sefart.filters;

/**
 * Mutable parameter holder. Both constructors give the same neutral defaults for fields not passed
 * in: full opacity, intensity range 0-255, no forced colour, no shifts.
 */
public class BrushStrokeColor {
	// draw stroke color parameters
	public int mColorFilter;
	public int mForcedColor;					// if the draw starts from mean intensity and the color is not forced, how much we can adjust, if mean intensity is 200 and the colour is rgb(100,100,100), the result could be rgb(255,255,255) - if the colour is forced, we will use this colour
	public int mTransparency;					// 0 - 255, opacity 100%
	public int mColorTolerance;					// how much the point colour can be different from source colour, if 10, and colour 200 (g), 210 and 190 (s) are valid, the 40 is invalid 
	public int mStrokeColorIntensityDelta;		// how much we can shift colour to get stroke colour (if mean colour it dark, the stroke colour will be darker - 0 means no change
	public int mStrokeColorIntensityRandom;		// random intensity for stroke colour, 0 - no random
	
	// colour filtering options
	public int mColorShift;						// how much shift the colour
	public float mColorSaturationMultiplier;	// mean colour saturation multiplier
	public float mColorFilterMultiplier;		// intensity filter multiplier
	
	// use intensity of stroke source bitmap to limit values of stroke points
	public int mMinIntensity;
	public int mMaxIntensity;

	// use forced colour instead the source bitmap colour
	public boolean mForceColor;

	public int mIntensityDelta;					// modify colour (make it darker/lighter)
	public float mSaturationDelta;				// modify colour (make it more/less saturated)
	public int mHueDelta;						// modify colour hue (shift)
	
	public int mStrokeEdgeColorIntensityDelta;	// modifies the color on the edge (left and right) by this value
	
	public BrushStrokeColor() {
		mTransparency = 255;
		mColorTolerance = 0;
		mStrokeColorIntensityDelta = 0;
		mStrokeColorIntensityRandom = 0;
		
		mColorShift = 0;
		mColorSaturationMultiplier = 0.0f;
		mColorFilterMultiplier = 0.0f;
		
		mMinIntensity = 0;
		mMaxIntensity = 255;
		
		mForceColor = false;
		mIntensityDelta = 0;
		mSaturationDelta = 0.0f;
		mHueDelta = 0;
		
		mStrokeEdgeColorIntensityDelta = 0;
	}

	/**
	 * Arguments are stored as given, with no range checks.
	 */
	public BrushStrokeColor(int transparency, int colorTolerance, int strokeColorIntensityDelta, int strokeColorIntensityRandom) {
		mTransparency = transparency;
		mColorTolerance = colorTolerance;
		mStrokeColorIntensityDelta = strokeColorIntensityDelta;
		mStrokeColorIntensityRandom = strokeColorIntensityRandom;
		
		mColorShift = 0;
		mColorSaturationMultiplier = 0.0f;
		mColorFilterMultiplier = 0.0f;
		
		mMinIntensity = 0;
		mMaxIntensity = 255;
		
		mForceColor = false;
		mIntensityDelta = 0;
		mSaturationDelta = 0.0f;
		mHueDelta = 0;
		
		mStrokeEdgeColorIntensityDelta = 0;
	}
}

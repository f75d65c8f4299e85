package cz.briralix.sefart.filters;

/**
 * -1 marks the unused form: one radius or a min/max pair.
 */
public class BrushStrokeRadius {
	// stroke radius or radius min and max radius
	public int mRadius;
	public int mRadiusMin;
	public int mRadiusMax;
	
	public BrushStrokeRadius(int radius) {
		mRadius = radius;
		mRadiusMin = -1;
		mRadiusMax = -1;
	}

	public BrushStrokeRadius(int radiusMin, int radiusMax) {
		mRadius = -1;
		mRadiusMin = radiusMin;
		mRadiusMax = radiusMax;
	}
}

package cz.briralix.sefart.filters;

public class BrushSubStroke {
	public int mCount;
	public int mIntensity;
	public int mRadiusDivider;
	public boolean mExtraLength;
	public boolean mFullLength;
	public int mTransparency;				// sub stroke transparency - some sub strokes are more colourfull than others

	/**
	 * Bit flags for the constructor's flags argument; they can be combined with |.
	 */
	public static final int EXTRA_LENGTH					= 0x00000002;
	public static final int FULL_LENGTH						= 0x00000001;
	
	public BrushSubStroke(int count, int intensity, int radiusDivider, int flags) {
		mCount = count;				// number of sub stroke points (per defined radius (distance) - e.g. if radius is 2, for each point on original stroke main stroke, the sub strokes (points) will lay inside of the circle with this radius from the origin point)
		// Count is capped at 3 and intensity at 128, from above only. Zero or negative values stay
		// as given.
		if (mCount > 3) {
			mCount = 3;
		}
		mIntensity = intensity;
		if (mIntensity > 128) {
			mIntensity = 128;
		}
		mRadiusDivider = radiusDivider;
		// The FULL_LENGTH check below always reassigns mFullLength, so it follows only that bit.
		// Flags 2 gives extra true and full false; flags 3 sets both.
		if ((flags & EXTRA_LENGTH) == EXTRA_LENGTH) {
			mExtraLength = true;
			mFullLength = true;
		} else {
			mExtraLength = false;
		}
		if ((flags & FULL_LENGTH) == FULL_LENGTH) {
			mFullLength = true;
		} else {
			mFullLength = false;
		}
		mTransparency = 255;
	}

	/**
	 * Same as above, but transparency is clamped to 0-255. The other constructor always uses 255.
	 */
	public BrushSubStroke(int count, int intensity, int radiusDivider, int flags, int transparency) {
		mCount = count;				// number of sub stroke points (per defined radius (distance) - e.g. if radius is 2, for each point on original stroke main stroke, the sub strokes (points) will lay inside of the circle with this radius from the origin point)
		if (mCount > 3) {
			mCount = 3;
		}
		mIntensity = intensity;
		if (mIntensity > 128) {
			mIntensity = 128;
		}
		mRadiusDivider = radiusDivider;
		if ((flags & EXTRA_LENGTH) == EXTRA_LENGTH) {
			mExtraLength = true;
			mFullLength = true;
		} else {
			mExtraLength = false;
		}
		if ((flags & FULL_LENGTH) == FULL_LENGTH) {
			mFullLength = true;
		} else {
			mFullLength = false;
		}
		mTransparency = transparency;
		if (mTransparency < 0) {
			mTransparency = 0;
		} else if (mTransparency > 255) {
			mTransparency = 255;
		}
	}
}

package cz.briralix.sefart.filters;

public class BrushStrokeRegion {
	public int mLeft;				// brush start position left
	public int mTop;				// brush start position top
	public int mRight;				// brush start position right
	public int mBottom;				// brush start position bottom
	
	public int mRandomDelta;		// the brush start position (region) could be moved in +/- range for destination specified
	
	{
		mRandomDelta = 0;
	}
}

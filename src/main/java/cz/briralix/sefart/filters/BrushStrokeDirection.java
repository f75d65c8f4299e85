package cz.briralix.sefart.filters;

/**
 * Both constructors use a detection range of 0-65. The start limits are -1, meaning any start
 * value.
 */
public class BrushStrokeDirection {
	public int mFirstDetectionDelta;		// +/- delta when drawing start position is searched - 1-255
	public int mDetectionSteps;				// number of small steps in direction to search direction - 0-number
	public int mDetectionDelta;				// +/- delta in small loop
	public int mDetectionMin;				// min colour value for direction to be recognized 0-255
	public int mDetectionMax;				// max colour value for direction to be recognized 0-255
	public int mDetectionStartMin;			// min colour value where direction could start, -1 means not important 0-255
	public int mDetectionStartMax;			// max colour value where direction could start, -1 means not important 0-255
	
	
	public BrushStrokeDirection() {
		mFirstDetectionDelta = 1;
		mDetectionSteps = 0;
		mDetectionDelta = 1;
		mDetectionMin = 0;
		mDetectionMax = 65;
		mDetectionStartMin = -1;
		mDetectionStartMax = -1;

	}

	/**
	 * Arguments are stored unchecked; the ranges in the field comments are not enforced.
	 */
	public BrushStrokeDirection(int firstDetectionDelta, int detectionSteps, int detectionDelta) {
		mFirstDetectionDelta = firstDetectionDelta;
		mDetectionSteps = detectionSteps;
		mDetectionDelta = detectionDelta;
		mDetectionMin = 0;
		mDetectionMax = 65;
		mDetectionStartMin = -1;
		mDetectionStartMax = -1;

	}
}

package cz.briralix.sefart.filters;

/**
 * Fields are package-private, so only this package can change them after construction.
 */
public class BrushStrokeSteps {
	int mStrokeStep;					// stroke step size, this is the initial step
	int mStrokeMaxSteps;				// max steps when stroke is being drawn
	int mNextStrokeStep;				// new step size for each stroke
	float mNextStrokeStepRandomDivider;		// sub division of step for each new stroke
	int mOccurencePercentage;			// percent occurence during one image draw - from 1 to 100, higher number, greater chance
	int mStrokeMinSteps;				// min steps for one stroke, if the number of steps is less than mStrokeMinSteps, add more steps
	boolean mRound;						// round corner shape for the brush
	boolean mLinear;					// draws the brush steps to be linear on the end
	boolean mRandomSelection;			// randomly decides if some point could be drawn, mRandomSelectionCount, how much random selection
	int mRandomSelectionCount;
	boolean mRandomStep;				// random step angle
	int mOnePointMultiplyStart;			// 0 - disabled, 50 - 50% of the stroke length (beginning)
	
	/**
	 * One step of size 1, round, random angle, always occurring.
	 */
	public BrushStrokeSteps() {
		mStrokeStep = 1;
		mStrokeMaxSteps = 1;
		mNextStrokeStep = 1;
		mNextStrokeStepRandomDivider = 3;
		mOccurencePercentage = 100;
		mStrokeMinSteps = 1;
		mRound = true;
		mLinear = false;
		mRandomSelection = false;
		mRandomSelectionCount = 100;
		mRandomStep = true;
		mOnePointMultiplyStart = 0;
	}

	/**
	 * Only the step sizes and the divider come from arguments. The rest match the no-argument
	 * defaults: round, non-linear, random step angle, 100% occurrence, minimum one step.
	 */
	public BrushStrokeSteps(int strokeStep, int strokeMaxSteps, int nextStrokeStep, float nextStrokeStepRandomDivider) {
		mStrokeStep = strokeStep;							// how long is the stroke
		mStrokeMaxSteps = strokeMaxSteps;
		mNextStrokeStep = nextStrokeStep;					// the next stroke - higher number = less strokes (points) till the next stroke fits to the same stroke
		mNextStrokeStepRandomDivider = nextStrokeStepRandomDivider;			// random for the next stroke
		mOccurencePercentage = 100;
		mStrokeMinSteps = 1;
		mRound = true;
		mLinear = false;
		mRandomSelection = false;
		mRandomSelectionCount = 100;
		mRandomStep = true;
		mOnePointMultiplyStart = 0;
	}
}

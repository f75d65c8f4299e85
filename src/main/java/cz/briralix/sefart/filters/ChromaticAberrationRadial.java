package cz.briralix.sefart.filters;

/**
 * Fields start at 0. The angles are not checked for order.
 */
public class ChromaticAberrationRadial {
	public float strength;			// can be negative - the the aberration will be reverse
	public int angle1;				// first background direction separator
	public int angle2;				// second background direction separator
	public int angle3;				// third background direction separator - angle1 to angle2 is one background, angle2 to angle3 is second background, and angle3 - angle1 is the third background
}

package cz.briralix.sefart.filters;

/**
 * Each channel array stays null until assigned; their lengths are not tied together.
 */
public class ChromaticAberrationLinear {
	public int[] stripDefinitionR;
	public int[] stripDefinitionG;
	public int[] stripDefinitionB;
	// for each channel (r, g, b), we have an int array with values for the different strip offset
}

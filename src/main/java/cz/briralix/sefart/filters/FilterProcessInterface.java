/*
 * Declares the single process() step that filters implement.
 */
package cz.briralix.sefart.filters;

public interface FilterProcessInterface {
	public abstract void process();
	
}

/*
 * Common contract for a tier's free and full flags and its filter, undo and video limits.
 */
package cz.briralix.sefart.version;

public interface Restrictions {
    public boolean isFree();

    public boolean isFull();

    public int getFiltersCount();

    public int getUndoCount();

    public int getVideoSeconds();
}

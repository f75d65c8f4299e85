/*
 * Restriction set marked full, allowing five filters and 2099999999 undo steps, with video seconds
 * returned as 0.
 */
package cz.briralix.sefart.version;

public class FullVersion implements Restrictions {
    @Override
    public boolean isFree() {
        return false;
    }

    @Override
    public boolean isFull() {
        return true;
    }

    @Override
    public int getFiltersCount() {
        return 5;
    }

    @Override
    public int getUndoCount() {
        return 2099999999;
    }

    @Override
    public int getVideoSeconds() {
        return 0;
    }
}

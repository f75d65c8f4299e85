/*
 * Restriction set marked free, with limits of two filters, two undo steps and 15 video seconds.
 */
package cz.briralix.sefart.version;

public class FreeVersion implements Restrictions {
    @Override
    public boolean isFree() {
        return true;
    }

    @Override
    public boolean isFull() {
        return false;
    }

    @Override
    public int getFiltersCount() {
        return 2;
    }

    @Override
    public int getUndoCount() {
        return 2;
    }

    @Override
    public int getVideoSeconds() {
        return 15;
    }
}

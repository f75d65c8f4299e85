/*
 * Restriction set that reports neither free nor full and allows one filter, one undo and one video
 * second. Version starts with this set until setRestrictions replaces it.
 */
package cz.briralix.sefart.version;

public class DummyVersion implements Restrictions {
    @Override
    public boolean isFree() {
        return false;
    }

    @Override
    public boolean isFull() {
        return false;
    }

    @Override
    public int getFiltersCount() {
        return 1;
    }

    @Override
    public int getUndoCount() {
        return 1;
    }

    @Override
    public int getVideoSeconds() {
        return 1;
    }
}

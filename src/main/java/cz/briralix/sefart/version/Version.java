/*
 * Single shared instance that forwards every Restrictions call to whichever implementation was set
 * most recently. It starts with DummyVersion, so queries made before setRestrictions return that
 * set's values.
 */
package cz.briralix.sefart.version;

public class Version implements Restrictions {
    private Restrictions mRestrictions;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Version mInstance = new Version();

    public static Version getInstance() {
        return mInstance;
    }

    private Version() {
        mRestrictions = new DummyVersion();
    }

    /**
     * Swaps the delegate for all later calls, and passing null makes every later query throw
     * NullPointerException.
     */
    public void setRestrictions(Restrictions restrictions) {
        mRestrictions = restrictions;
    }

    @Override
    public boolean isFree() {
        return mRestrictions.isFree();
    }

    @Override
    public boolean isFull() {
        return mRestrictions.isFull();
    }

    @Override
    public int getFiltersCount() {
        return mRestrictions.getFiltersCount();
    }

    @Override
    public int getUndoCount() {
        return mRestrictions.getUndoCount();
    }

    @Override
    public int getVideoSeconds() {
        return mRestrictions.getVideoSeconds();
    }
}

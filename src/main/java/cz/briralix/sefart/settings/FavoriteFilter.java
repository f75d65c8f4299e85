/*
 * Pairs an integer filter and an ID with a running usage count, and orders instances by that count
 * with the highest first.
 */
package cz.briralix.sefart.settings;

public class FavoriteFilter implements Comparable<FavoriteFilter> {
    private int mID;
    private int mFilter;
    private int mCount;

    /**
     * The ID starts at -1 until setID is called, while the filter and count start at 0.
     */
    public FavoriteFilter() {
        mID = -1;
    }

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        this.mID = id;
    }

    public int getFilter() {
        return mFilter;
    }

    public void setFilter(int filter) {
        this.mFilter = filter;
    }

    public void addCount() {
        mCount++;
    }

    public void addCount(int add) {
        mCount += add;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    @Override
    public int compareTo(FavoriteFilter other) {
        // Subtracting this count from the other's gives a descending order, so counts 5 and 2 sort
        // with the 5 first.
        return other.getCount() - getCount();
    }
}

/*
 * Keeps entries in insertion order and maps each caller-given ID to its list position, so an entry
 * can be fetched by position or by ID.
 */
package cz.briralix.sefart.datatypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadDataList {

    // variables
    private List<LoadDataType> mDataList = new ArrayList<>();
    private Map<Integer, Integer> mDataMap = new HashMap<>();


    public void add(final int entryID, final LoadDataType entry) {
        if(this.mDataList != null) {
            this.mDataList.add(entry);
            // Adding an existing ID again repoints it to the newer entry, while the older one
            // stays in the list.
            this.mDataMap.put(entryID, this.mDataList.size() - 1);
        }
    }

    public LoadDataType getByIdx(final int index) {
        if(this.mDataList != null)
           return this.mDataList.get(index);

        return null;
    }

    public LoadDataType getByID(final int entryID) {
        if(this.mDataList != null) {
            // For an ID never added the map yields null, and unboxing it into int throws
            // NullPointerException.
            int index = this.mDataMap.get(entryID);
            return this.mDataList.get(index);
        }

        return null;
    }

}

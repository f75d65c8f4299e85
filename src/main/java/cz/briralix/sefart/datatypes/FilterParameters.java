/*
 * Mutable pair of the filter to apply and a preview flag, both set by the constructor and each
 * changeable later through its setter. Neither value is checked, so the filter may be null.
 */
package cz.briralix.sefart.datatypes;

import cz.briralix.sefart.filters.EnumFilters;

public class FilterParameters {

    // variables
    private boolean mPreview;
    private EnumFilters mFilter;

    public FilterParameters(final EnumFilters filter, final boolean preview) {
        this.mFilter = filter;
        this.mPreview = preview;
    }

    public EnumFilters getFilter() {
        return this.mFilter;
    }

    public void setFilter(final EnumFilters filter) {
        this.mFilter = filter;
    }

    public boolean isPreview() {
        return this.mPreview;
    }

    public void setPreview(final boolean preview) {
        this.mPreview = preview;
    }
}

/*
 * Lists the photo filters and, after them, actions from FAV_ADD on, all sharing one ordinal space.
 */
package cz.briralix.sefart.filters;

/**
 * Every filter and editing action. Ordinals are stored in the database and passed in intents,
 * so constants keep their order and new ones go at the end.
 */
public enum EnumFilters {
    NONE,
    BLUE_METAL,
    DAWN,
    FLARE,
    RAIN,
    SILHOUETTE,
    CARTOON,
    COMICS,
    CHARCOAL,
    HUNTER,
    IMPRESSIONISM_VAN_GOGH,
    IMPRESSIONISM_SIGNAC,
    PAINTING,
    PENCIL,
    PENCIL_BW,
    POP_ART_01,
    POP_ART_02,
    WATERCOLOR,
    COLOR_NEO_YELLOW,
    COLOR_NEO_RED,
    COLOR_NEO_GREEN,
    COLOR_NEO_BLUE,
    COLOR_NEO_VIOLET,
    BW_COLOR_RED,
    DUO_CHROME_RED_YELLOW,
    SEPIA,
    VINTAGE_01,
    VINTAGE_05,
    BW_PHOTO,
    CHROMATIC_ABERRATION,
    OLD_PHOTO,
    PHOTO_LOWKEY,
    PHOTO_HIGHKEY,
    X_PROCESS,
    ASCII,
    INTERLACE,
    POINTILLISM,
    COLORIZE_BW,
    MONOCHROME,
    LIGHT_LEAK,
    CRT_TV,
    NEWSPAPERS,
    X_RAY,
    MORPH,
    FAV_ADD,
    SCALE,
    TRIM,
    ADD_SELECT_LAYER,
    EDIT_SELECT_LAYER;

    /**
     * The constant with the given ordinal; an ordinal no constant has gives NONE.
     */
    public static EnumFilters getEnum(int ordinal) {
        // values() returns a new array on each call.
        EnumFilters[] filters = values();
        // Out-of-range ordinals, e.g. -1 or a stored value beyond the last constant, fall back to
        // NONE instead of throwing.
        if (ordinal < 0 || ordinal >= filters.length) {
            return NONE;
        }
        return filters[ordinal];
    }
}

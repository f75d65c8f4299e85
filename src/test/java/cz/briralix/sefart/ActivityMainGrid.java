package cz.briralix.sefart;

import cz.briralix.sefart.filters.EnumFilters;

import java.util.Arrays;
import java.util.List;

/** The filters of ActivityMain's grid, as its generateSupportedList gives them. */
final class ActivityMainGrid {

    private ActivityMainGrid() {
    }

    static List<EnumFilters> supportedFilters() {
        return Arrays.asList(EnumFilters.COLOR_NEO_YELLOW, EnumFilters.DAWN, EnumFilters.VINTAGE_05, EnumFilters.CHARCOAL,
                EnumFilters.WATERCOLOR, EnumFilters.IMPRESSIONISM_VAN_GOGH, EnumFilters.POP_ART_01, EnumFilters.X_PROCESS,
                EnumFilters.COMICS, EnumFilters.COLOR_NEO_BLUE, EnumFilters.PENCIL, EnumFilters.BW_PHOTO,
                EnumFilters.DUO_CHROME_RED_YELLOW, EnumFilters.FLARE, EnumFilters.COLOR_NEO_RED, EnumFilters.BLUE_METAL,
                EnumFilters.IMPRESSIONISM_SIGNAC, EnumFilters.RAIN, EnumFilters.PHOTO_LOWKEY, EnumFilters.HUNTER,
                EnumFilters.VINTAGE_01, EnumFilters.PENCIL_BW, EnumFilters.BW_COLOR_RED, EnumFilters.OLD_PHOTO,
                EnumFilters.POP_ART_02, EnumFilters.CARTOON, EnumFilters.CHROMATIC_ABERRATION, EnumFilters.COLOR_NEO_VIOLET,
                EnumFilters.NEWSPAPERS, EnumFilters.SEPIA, EnumFilters.COLOR_NEO_GREEN, EnumFilters.SILHOUETTE, EnumFilters.MORPH);
    }
}

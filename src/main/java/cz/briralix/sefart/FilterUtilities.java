/*
 * Static lookup tables that turn an EnumFilters value into what the app needs for it. They give a
 * thumbnail and label for list rows, which ArrayAdapterFilter.getView gets through setFilterImage
 * and setFilterText. They also say whether a filter is blendable or full-version, give the video
 * bit rate and frame rate for a pair of filters, and give a default intensity ratio. The methods
 * keep no state; only the image choice also reads Version.isFree and Settings.isVideoProcessing,
 * at each call. Every method switches on its filter argument, so a null filter throws
 * NullPointerException, except filter2 of the two video methods.
 */
package cz.briralix.sefart;

import android.widget.ImageView;
import android.widget.TextView;

import cz.briralix.sefart.datatypes.EnumBitRate;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.settings.Settings;
import cz.briralix.sefart.version.Version;

public class FilterUtilities {

    /**
     * Ten filters switch to a lock drawable when Version reports the free build. The check runs on
     * every call, so a recycled list row is rebound with the current state.
     */
    public static void setFilterImage(EnumFilters filter, ImageView itemImageView) {
        // Each case sets one drawable and breaks, so exactly one setImageResource call runs per
        // invocation.
        switch (filter) {
            case COMICS:
                itemImageView.setImageResource(R.drawable.filter_comics_256);
                break;
            case CARTOON:
                itemImageView.setImageResource(R.drawable.filter_cartoon_256);
                break;
            case CHARCOAL:
                itemImageView.setImageResource(R.drawable.filter_charcoal_256);
                break;
            case WATERCOLOR:
                // The lock variant is used while the free build is active. The same pattern
                // repeats below for exactly the filters that isFullVersionFilter returns true for.
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_watercolor_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_watercolor_256);
                }
                break;
            case FLARE:
                itemImageView.setImageResource(R.drawable.filter_flare_256);
                break;
            case SEPIA:
                itemImageView.setImageResource(R.drawable.filter_sepia_256);
                break;
            case DUO_CHROME_RED_YELLOW:
                itemImageView.setImageResource(R.drawable.filter_duo_256);
                break;
            case BW_COLOR_RED:
                itemImageView.setImageResource(R.drawable.filter_bw_color_red_256);
                break;
            case ASCII:
                itemImageView.setImageResource(R.drawable.filter_ascii_256);
                break;
            // VINTAGE_01 and VINTAGE_05 have separate thumbnails, but only VINTAGE_01 gets the
            // reduced default in filterDefaultIntensityRatio.
            case VINTAGE_01:
                itemImageView.setImageResource(R.drawable.filter_vintage_1_256);
                break;
            case VINTAGE_05:
                itemImageView.setImageResource(R.drawable.filter_vintage_5_256);
                break;
            case X_PROCESS:
                itemImageView.setImageResource(R.drawable.filter_x_process_256);
                break;
            case PHOTO_LOWKEY:
                itemImageView.setImageResource(R.drawable.filter_low_key_256);
                break;
            case PHOTO_HIGHKEY:
                itemImageView.setImageResource(R.drawable.filter_high_key_256);
                break;
            case BW_PHOTO:
                itemImageView.setImageResource(R.drawable.filter_bw_photo_256);
                break;
            case CHROMATIC_ABERRATION:
                itemImageView.setImageResource(R.drawable.filter_chromatic_256);
                break;
            case OLD_PHOTO:
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_old_photo_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_old_photo_256);
                }
                break;
            case POP_ART_01:
                itemImageView.setImageResource(R.drawable.filter_popart_01_256);
                break;
            case POP_ART_02:
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_popart_02_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_popart_02_256);
                }
                break;
            case IMPRESSIONISM_VAN_GOGH:
                itemImageView.setImageResource(R.drawable.filter_impressionism_256);
                break;
            case IMPRESSIONISM_SIGNAC:
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_signac_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_signac_256);
                }
                break;
            case PENCIL:
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_pencil_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_pencil_256);
                }
                break;
            case PENCIL_BW:
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_pencil_bw_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_pencil_bw_256);
                }
                break;

            // Of the five COLOR_NEO filters, only RED and BLUE have lock variants; YELLOW, GREEN
            // and VIOLET always show the normal drawable.
            case COLOR_NEO_YELLOW:
                itemImageView.setImageResource(R.drawable.filter_neo_yellow_256);
                break;
            case COLOR_NEO_RED:
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_mars_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_mars_256);
                }
                break;
            case COLOR_NEO_GREEN:
                itemImageView.setImageResource(R.drawable.filter_tundra_256);
                break;
            case COLOR_NEO_BLUE:
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_arctic_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_arctic_256);
                }
                break;
            case COLOR_NEO_VIOLET:
                itemImageView.setImageResource(R.drawable.filter_violet_256);
                break;
            case DAWN:
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_dawn_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_dawn_256);
                }
                break;
            case HUNTER:
                if (Version.getInstance().isFree()) {
                    itemImageView.setImageResource(R.drawable.filter_hunt_256_lock);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_hunt_256);
                }
                break;
            case BLUE_METAL:
                itemImageView.setImageResource(R.drawable.filter_scars_256);
                break;
            case SILHOUETTE:
                itemImageView.setImageResource(R.drawable.filter_siluet_256);
                break;
            case RAIN:
                itemImageView.setImageResource(R.drawable.filter_rain_256);
                break;
            case PAINTING:
                itemImageView.setImageResource(R.drawable.filter_painting_256);
                break;
            case X_RAY:
                itemImageView.setImageResource(R.drawable.filter_x_ray_256);
                break;
            // INTERLACE has no thumbnail of its own and uses the same placeholder as the default
            // branch.
            case INTERLACE:
                itemImageView.setImageResource(R.drawable.filter_none_256);
                break;
            case NEWSPAPERS:
                itemImageView.setImageResource(R.drawable.filter_newspaper_256);
                break;
            // MORPH is the only case that depends on Settings rather than Version: while video
            // processing is on, it shows a disabled icon.
            case MORPH:
                if (Settings.getInstance().isVideoProcessing()) {
                    itemImageView.setImageResource(R.drawable.filter_morph_256_disabled);
                } else {
                    itemImageView.setImageResource(R.drawable.filter_morph_256);
                }
                break;
            // FAV_ADD gets an add icon here and an empty label in setFilterText.
            case FAV_ADD:
                itemImageView.setImageResource(R.drawable.filter_helper_add_256);
                break;
            // Reached by values with no case here, such as LIGHT_LEAK, CRT_TV, POINTILLISM,
            // COLORIZE_BW, MONOCHROME and NONE; all of them get the placeholder.
            default:
                itemImageView.setImageResource(R.drawable.filter_none_256);
                break;
        }
    }

    /**
     * Most cases set a string resource, which follows the app locale; a few set fixed literal text
     * instead.
     */
    public static void setFilterText(EnumFilters filter, TextView itemTextView) {
        switch (filter) {
            case ASCII:
                itemTextView.setText(R.string.filter_ascii);
                break;
            case BLUE_METAL:
                itemTextView.setText(R.string.filter_blue_metal);
                break;
            case CARTOON:
                itemTextView.setText(R.string.filter_cartoon);
                break;
            case CHARCOAL:
                itemTextView.setText(R.string.filter_charcoal);
                break;
            case COMICS:
                itemTextView.setText(R.string.filter_comics);
                break;
            case DAWN:
                itemTextView.setText(R.string.filter_dawn);
                break;
            case DUO_CHROME_RED_YELLOW:
                itemTextView.setText(R.string.filter_duo_chromatic);
                break;
            // An empty label, not a skipped call, so a recycled row never keeps the text of the
            // filter it showed before.
            case FAV_ADD:
                itemTextView.setText("");
                break;
            case FLARE:
                itemTextView.setText(R.string.filter_flare);
                break;
            case HUNTER:
                itemTextView.setText(R.string.filter_hunt);
                break;
            // Van Gogh, Signac, CRT TV and the two Pop Art labels are literals, so they read the
            // same in every language.
            case IMPRESSIONISM_VAN_GOGH:
                itemTextView.setText("Van Gogh");
                break;
            case IMPRESSIONISM_SIGNAC:
                itemTextView.setText("Signac");
                break;
            case LIGHT_LEAK:
                itemTextView.setText(R.string.filter_light_leak);
                break;
            case CRT_TV:
                itemTextView.setText("CRT TV");
                break;
            case BW_COLOR_RED:
                itemTextView.setText(R.string.filter_bw_color_red);
                break;
            case BW_PHOTO:
                itemTextView.setText(R.string.filter_bw_film);
                break;
            case CHROMATIC_ABERRATION:
                itemTextView.setText(R.string.filter_chromatic_aberration);
                break;
            case COLORIZE_BW:
                itemTextView.setText(R.string.filter_colorize);
                break;
            case COLOR_NEO_RED:
                itemTextView.setText(R.string.filter_neo_mars);
                break;
            case COLOR_NEO_BLUE:
                itemTextView.setText(R.string.filter_neo_arctic);
                break;
            case COLOR_NEO_GREEN:
                itemTextView.setText(R.string.filter_neo_tundra);
                break;
            case COLOR_NEO_YELLOW:
                itemTextView.setText(R.string.filter_neo);
                break;
            case COLOR_NEO_VIOLET:
                itemTextView.setText(R.string.filter_neo_violet);
                break;
            case MONOCHROME:
                itemTextView.setText(R.string.filter_monochrome);
                break;
            case OLD_PHOTO:
                itemTextView.setText(R.string.filter_old_photo);
                break;
            case PAINTING:
                itemTextView.setText(R.string.filter_painting);
                break;
            case PENCIL:
                itemTextView.setText(R.string.filter_pencil_color);
                break;
            case PENCIL_BW:
                itemTextView.setText(R.string.filter_pencil_bw);
                break;
            case PHOTO_HIGHKEY:
                itemTextView.setText(R.string.filter_high_key);
                break;
            case PHOTO_LOWKEY:
                itemTextView.setText(R.string.filter_low_key);
                break;
            case POINTILLISM:
                itemTextView.setText(R.string.filter_pointillism);
                break;
            case POP_ART_01:
                itemTextView.setText("Pop Art 1");
                break;
            case POP_ART_02:
                itemTextView.setText("Pop Art 2");
                break;
            case RAIN:
                itemTextView.setText(R.string.filter_rain);
                break;
            case SEPIA:
                itemTextView.setText(R.string.filter_sepia);
                break;
            case SILHOUETTE:
                itemTextView.setText(R.string.filter_silhouette);
                break;
            case VINTAGE_01:
                itemTextView.setText(R.string.filter_vintage);
                break;
            case VINTAGE_05:
                itemTextView.setText(R.string.filter_vintage_pink);
                break;
            case WATERCOLOR:
                itemTextView.setText(R.string.filter_watercolor);
                break;
            case X_PROCESS:
                itemTextView.setText(R.string.filter_x_process);
                break;
            case X_RAY:
                itemTextView.setText(R.string.filter_x_ray);
                break;
            case INTERLACE:
                itemTextView.setText(R.string.filter_interlace);
                break;
            case NEWSPAPERS:
                itemTextView.setText(R.string.filter_newspaper);
                break;
            case MORPH:
                itemTextView.setText(R.string.filter_morph);
                break;
            // NONE and any value without a case get an empty label.
            default:
                itemTextView.setText("");
                break;
        }

    }

    /**
     * Returns true only for the values listed. Of the filters given a thumbnail or label above,
     * X_RAY, NEWSPAPERS, MORPH and FAV_ADD are the ones that fall through to false, as does NONE.
     */
    public static boolean isBlendableFilter(EnumFilters filter) {
        switch (filter) {
            case BLUE_METAL:
            case DAWN:
            case FLARE:
            case RAIN:
            case SILHOUETTE:
            case CARTOON:
            case COMICS:
            case CHARCOAL:
            case HUNTER:
            case IMPRESSIONISM_VAN_GOGH:
            case IMPRESSIONISM_SIGNAC:
            case PAINTING:
            case PENCIL:
            case PENCIL_BW:
            case POP_ART_01:
            case POP_ART_02:
            case WATERCOLOR:
            case COLOR_NEO_YELLOW:
            case COLOR_NEO_RED:
            case COLOR_NEO_GREEN:
            case COLOR_NEO_BLUE:
            case COLOR_NEO_VIOLET:
            case BW_COLOR_RED:
            case DUO_CHROME_RED_YELLOW:
            case SEPIA:
            case VINTAGE_01:
            case VINTAGE_05:
            case BW_PHOTO:
            case CHROMATIC_ABERRATION:
            case OLD_PHOTO:
            case PHOTO_LOWKEY:
            case PHOTO_HIGHKEY:
            case X_PROCESS:
            case ASCII:
            case INTERLACE:
            case POINTILLISM:
            case COLORIZE_BW:
            case MONOCHROME:
            case LIGHT_LEAK:
            case CRT_TV:
                return true;
            default:
                return false;
        }
    }


    /**
     * Returns HIGH if either filter is in the list, checking filter1 first, and LOW otherwise. For
     * example, filter1 SEPIA with filter2 COMICS gives HIGH, while SEPIA with NONE gives LOW.
     * filter1 must not be null; a null filter2 is allowed.
     */
    public static EnumBitRate getVideoBitRate(EnumFilters filter1, EnumFilters filter2) {
        // This set is not the same as the frame rate set: POP_ART_02 and BW_COLOR_RED appear only
        // here, and RAIN and ASCII appear only in getVideoFrameRate.
        switch (filter1) {
            case DAWN:
            case FLARE:
            case COMICS:
            case HUNTER:
            case POP_ART_01:
            case POP_ART_02:
            case BW_COLOR_RED:
            case PHOTO_HIGHKEY:
            case X_PROCESS:
            case INTERLACE:
            case POINTILLISM:
                return EnumBitRate.HIGH;
        }
        // The null test stops the switch from throwing when there is no second filter; NONE is not
        // a listed case, so it would fall through to LOW anyway.
        if (filter2 != null && filter2 != EnumFilters.NONE) {
            switch (filter2) {
                case DAWN:
                case FLARE:
                case COMICS:
                case HUNTER:
                case POP_ART_01:
                case POP_ART_02:
                case BW_COLOR_RED:
                case PHOTO_HIGHKEY:
                case X_PROCESS:
                case INTERLACE:
                case POINTILLISM:
                    return EnumBitRate.HIGH;
            }
        }
        // Reached when neither filter is listed, including when filter2 is null or NONE.
        return EnumBitRate.LOW;


    }

    /**
     * Returns 12 when either filter is in the list and 15 otherwise. For example, filter1 RAIN
     * gives 12 whatever filter2 is, while SEPIA with BW_PHOTO gives 15. The null rules match
     * getVideoBitRate.
     */
    public static int getVideoFrameRate(EnumFilters filter1, EnumFilters filter2) {
        switch (filter1) {
            case DAWN:
            case FLARE:
            case RAIN:
            case COMICS:
            case HUNTER:
            case POP_ART_01:
            case PHOTO_HIGHKEY:
            case X_PROCESS:
            case ASCII:
            case INTERLACE:
            case POINTILLISM:
                return 12;
        }

        if (filter2 != null && filter2 != EnumFilters.NONE) {
            switch (filter2) {
                case DAWN:
                case FLARE:
                case RAIN:
                case COMICS:
                case HUNTER:
                case POP_ART_01:
                case PHOTO_HIGHKEY:
                case X_PROCESS:
                case ASCII:
                case INTERLACE:
                case POINTILLISM:
                    return 12;
            }
        }

        // The rate for pairs that match no case above, such as a lone SEPIA.
        return 15;
    }

    /**
     * True for exactly the ten filters that setFilterImage replaces with a lock drawable in the
     * free build, so the two lists must change together.
     */
    public static boolean isFullVersionFilter(EnumFilters filter) {
        switch (filter) {
            case COLOR_NEO_BLUE:
            case COLOR_NEO_RED:
            case DAWN:
            case HUNTER:
            case IMPRESSIONISM_SIGNAC:
            case OLD_PHOTO:
            case PENCIL:
            case PENCIL_BW:
            case POP_ART_02:
            case WATERCOLOR:
                return true;
        }
        // Every other value, including NONE and FAV_ADD, returns false.
        return false;
    }

    /**
     * Depends only on the filter, not on Version or Settings.
     */
    public static float filterDefaultIntensityRatio(EnumFilters filter) {
        switch (filter) {
          case COLOR_NEO_YELLOW:
          case COLOR_NEO_RED:
          case COLOR_NEO_GREEN:
          case COLOR_NEO_BLUE:
          case COLOR_NEO_VIOLET:
          case VINTAGE_01:
            // The five COLOR_NEO filters and VINTAGE_01 get 0.8; VINTAGE_05, SEPIA and every other
            // value, including NONE, get 1.0.
            return 0.8f;
            default:
                return 1.0f;
        }
    }

}

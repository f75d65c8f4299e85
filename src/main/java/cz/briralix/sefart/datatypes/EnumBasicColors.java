/*
 * Eight named basic hues, ordered from cyan round to green.
 */
package cz.briralix.sefart.datatypes;

public enum EnumBasicColors {
    CYAN,
    BLUE,
    VIOLET,
    MAGENTA,
    RED,
    ORANGE,
    YELLOW,
    GREEN
}

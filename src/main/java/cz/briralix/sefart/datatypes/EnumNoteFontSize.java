/*
 * Four note font sizes, ordered from SMALL up to LARGE.
 */
package cz.briralix.sefart.datatypes;

public enum EnumNoteFontSize {
    SMALL,
    NORMAL,
    BIG,
    LARGE

}

/*
 * Three stroke lengths, ordered from SHORT through MEDIUM to LONG.
 */
package cz.briralix.sefart.datatypes;

public enum EnumStrokeLength {
    SHORT,
    MEDIUM,
    LONG
}

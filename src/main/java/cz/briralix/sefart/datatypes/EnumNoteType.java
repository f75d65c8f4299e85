package cz.briralix.sefart.datatypes;

/**
 * Four note shapes: two rectangle and two ellipse variants.
 */
public enum EnumNoteType {
    RECTANGLE_1,
    RECTANGLE_2,
    ELLIPSE_1,
    ELLIPSE_2;
}

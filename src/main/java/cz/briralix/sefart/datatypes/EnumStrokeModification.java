/*
 * Nine stroke styles, NONE first, then named and pen variants.
 */
package cz.briralix.sefart.datatypes;

public enum EnumStrokeModification {
    NONE,
    VAN_GOGH,
    SIGNAC,
    MONET,
    SKETCH,
    LINE,
    PEN_BW_ROUND,
    PEN_COLOR_STRAIGHT,
    PEN_COLOR_ROUND
}

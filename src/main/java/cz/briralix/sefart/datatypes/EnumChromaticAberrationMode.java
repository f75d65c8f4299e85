/*
 * Three chromatic aberration modes: radial, vertical or horizontal.
 */
package cz.briralix.sefart.datatypes;

public enum EnumChromaticAberrationMode {
    RADIAL,
    VERTICAL,
    HORIZONTAL

}

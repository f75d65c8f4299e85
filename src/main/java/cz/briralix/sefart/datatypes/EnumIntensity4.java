/*
 * Four-step intensity scale, LEVEL_1 through LEVEL_4 in declared order.
 */
package cz.briralix.sefart.datatypes;

public enum EnumIntensity4 {
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4;
}

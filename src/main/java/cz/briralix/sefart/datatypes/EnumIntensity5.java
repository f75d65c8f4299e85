/*
 * Five-step intensity scale, LEVEL_1 through LEVEL_5 in declared order.
 */
package cz.briralix.sefart.datatypes;

public enum EnumIntensity5 {
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4,
    LEVEL_5;
}

/*
 * Two-step intensity scale, with LOW before HIGH in order.
 */
package cz.briralix.sefart.datatypes;

public enum EnumIntensity2 {
    LOW,
    HIGH;
}

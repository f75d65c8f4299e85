/*
 * Three-step intensity scale from LOW through MEDIUM to HIGH.
 */
package cz.briralix.sefart.datatypes;

public enum EnumIntensity3 {
    LOW,
    MEDIUM,
    HIGH
}

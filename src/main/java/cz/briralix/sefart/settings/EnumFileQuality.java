/*
 * Declares three quality levels as enum constants, ordered HIGH, MEDIUM, LOW.
 */
package cz.briralix.sefart.settings;

public enum EnumFileQuality {
    HIGH, MEDIUM, LOW
}

/*
 * Three bit-rate levels, ordered from LOW to HIGH.
 */
package cz.briralix.sefart.datatypes;

public enum EnumBitRate {
        LOW,
        MEDIUM,
        HIGH

}

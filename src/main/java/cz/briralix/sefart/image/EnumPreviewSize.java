/*
 * Lists the two preview sizes, full and half.
 */
package cz.briralix.sefart.image;

public enum EnumPreviewSize {
    FULL,
    HALF
}

/*
 * Declares two image format constants as an enum, JPG and PNG.
 */
package cz.briralix.sefart.settings;

public enum EnumFileFormat {
    JPG, PNG
}

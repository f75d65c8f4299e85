/*
 * Kinds of listing entries; LoadDataType treats DIR and DIR_PIC as directories.
 */
package cz.briralix.sefart.datatypes;

public enum  EnumFileType {
    DIR,
    DIR_PIC,
    DIR_PARENT,
    DIR_FAV,
    FILE
}

/*
 * Declares language choices as enum constants, with PHONE first and the named languages after it.
 */
package cz.briralix.sefart.settings;

public enum EnumLanguage {
    PHONE, ENGLISH, GERMAN, CZECH, SLOVAK, POLISH, SPAIN, PORTUGUESE, ITALIAN
}

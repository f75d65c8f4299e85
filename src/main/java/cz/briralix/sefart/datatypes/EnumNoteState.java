/*
 * States of a note, from READY through DONE to selection states.
 */
package cz.briralix.sefart.datatypes;

public enum  EnumNoteState {
    READY,
    SECOND,
    DIRECTION,
    DONE,
    SELECTED,
    DESELECT;
}

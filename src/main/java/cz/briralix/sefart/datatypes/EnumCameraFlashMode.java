/*
 * Six camera flash modes, with NONE listed apart from OFF.
 */
package cz.briralix.sefart.datatypes;

public enum EnumCameraFlashMode {
    NONE,
    AUTO,
    ON,
    OFF,
    REDEYE,
    TORCH;
}

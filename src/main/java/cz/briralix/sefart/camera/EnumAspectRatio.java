/*
 * Chooses whether pictures keep the full frame or a centred square.
 */
package cz.briralix.sefart.camera;

/**
 * Aspect ratio of captured pictures, stored by ordinal: keep the order.
 */
public enum EnumAspectRatio {
    ORIGINAL,
    AR_1_1
}

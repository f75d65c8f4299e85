/*
 * Result codes for operations; NONE means success, and PixelContainer.initialize returns MEMORY_01
 * when allocation fails.
 */
package cz.briralix.sefart.datatypes;

public enum EnumRetError {
    NONE,
    NOT_INITIALIZED,
    NOT_INITIALIZED_VIDEO_PROCESSING,
    MEMORY_01,
    IMAGE_SIZE,
    VIDEO_GENERAL,
    VIDEO_CANT_OPEN,
    VIDEO_NO_VIDEO_TRACK,
    VIDEO_RESOLUTION,
    VIDEO_FRAME_RATE,
    VIDEO_ENCODER,
    VIDEO_DECODER,
    VIDEO_MUXER
}

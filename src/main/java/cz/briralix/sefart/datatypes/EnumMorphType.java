/*
 * Four morph kinds: up, down, or a twist either way.
 */
package cz.briralix.sefart.datatypes;

public enum EnumMorphType {
    UP,
    DOWN,
    TWIST_LEFT,
    TWIST_RIGHT
}

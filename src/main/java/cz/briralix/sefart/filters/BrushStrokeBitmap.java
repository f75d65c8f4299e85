/*
 * Declares an empty public class with no fields or methods.
 */
package cz.briralix.sefart.filters;

public class BrushStrokeBitmap {
}

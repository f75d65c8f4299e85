/*
 * Mutable holder in which only the edge colour must be given; the other fields default to
 * one-pixel, fully opaque edges with no value change.
 */
package cz.briralix.sefart.filters;

/**
 * How EdgeDetection_Canny.process draws the edges it finds. The fields are set directly.
 */
public class EdgeSettings {

    /** Colour of the edge pixels. */
    public int mEdgeColor;
    /** Edge thickness in pixels; 1 draws single pixels. */
    public float mEdgeRadius = 1.0f;
    /** Fill of the output when the processing mask asks for a plain background. */
    public int mBackgroundColor = 0xFFFFFFFF;
    /** Opacity of the edges, 0..255. */
    public int mTransparency = 0xFF;
    /** Value change of the edge pixels in the intensity delta mode. */
    public int mIntensityDelta = 0;

    public EdgeSettings(int edgeColor) {
        mEdgeColor = edgeColor;
    }
}

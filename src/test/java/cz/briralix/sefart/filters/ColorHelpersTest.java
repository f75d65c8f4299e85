/*
 * Checks the colour helpers that the filters use: HSV conversion and hue ranges, gradients, Sobel
 * and Canny edges, Gauss blur and region intensity. Each test uses small hand-made inputs whose
 * expected results can be worked out by hand. ColorSpaceHSV keeps the last colour set in its
 * state, and later calls that take no colour read from it. Value is on a 0 to 255 scale and
 * saturation on 0 to 1.
 */
package cz.briralix.sefart.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import cz.briralix.sefart.datatypes.RGB;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorHelpersTest {

    @Test
    public void hsvConvertsBothWays() {
        ColorSpaceHSV hsv = new ColorSpaceHSV();
        hsv.setRGB(Color.rgb(255, 0, 0));
        assertEquals(0, hsv.getHue());
        hsv.setRGB(0x0000FF);
        // 0x0000FF has no alpha byte and still yields hue 240, so alpha plays no part in the hue.
        assertEquals(240, hsv.getHue());
        assertEquals(1.0f, hsv.getSaturation(), 0.001f);
        assertEquals(255, hsv.getValue());
        hsv.setRGB(Color.rgb(255, 0, 128));
        // The exact hue of (255, 0, 128) is 360 - 60 x 128 / 255 = 329.9, and 330 is expected.
        assertEquals(330, hsv.getHue());

        for (int color : new int[]{Color.rgb(12, 200, 99), Color.rgb(250, 250, 3), Color.rgb(90, 90, 90), Color.rgb(1, 2, 240)}) {
            hsv.setRGB(color);
            // The round trip is exact for these colours, including the grey (90, 90, 90), whose
            // saturation is zero.
            assertEquals(color, hsv.getRGBfromHSV());
        }

        // the colour wheel: white at full saturation takes the stored hue
        hsv.setRGB(0xffffffff);
        hsv.setSaturation(1.0f);
        hsv.setHue(120);
        // After white (value 255), saturation 1 and hue 120 give pure green.
        assertEquals(Color.rgb(0, 255, 0), hsv.getRGBfromHSV());
        // Green's 120 plus 480 is 600, which wraps to 240, blue.
        assertEquals(Color.rgb(0, 0, 255), hsv.addHueRGB(Color.rgb(0, 255, 0), 480));
        // 250 + 20 = 270 per channel is clamped to 255.
        assertEquals(Color.rgb(255, 255, 255), hsv.addValueRGB(250, 250, 250, 20));
    }

    @Test
    public void hueRangesWrapThroughZero() {
        ColorSpaceHSV hsv = new ColorSpaceHSV();
        // The hue of (255, 0, 20) is about 355.3, inside 341 to 359. Red's hue 0 lies inside the
        // wrapped range 340 to 20; green's 120 does not.
        assertTrue(hsv.isInHueRGB(255, 0, 20, 341, 359));
        assertTrue(hsv.isInHueRGB(255, 0, 0, 340, 20));
        assertFalse(hsv.isInHueRGB(0, 255, 0, 340, 20));
        // hard range 345..15 keeps the colour, 330..345 and 15..30 fade it
        assertEquals(1.0f, hsv.isInHueRGB(255, 0, 0, 330, 345, 15, 30), 0.001f);
        hsv.setRGB(Color.HSVToColor(new float[]{22.5f, 1, 1}));
        // This overload takes no colour and uses the hue just set, 22.5. That is halfway through
        // the fade band from 15 to 30, giving 0.5.
        assertEquals(0.5f, hsv.isInHueRGB(330, 345, 15, 30), 0.05f);
        assertEquals(0.0f, hsv.isInHueRGB(0, 255, 0, 330, 345, 15, 30), 0.001f);
    }

    @Test
    public void gradientGivesItsColoursAtTheEndsAndStops() {
        // Stops at 0.2 and 0.6 place four colours at 0, 0.2, 0.6 and 1.
        ColorGradient gradient = new ColorGradient(0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0.2f, 0.6f);
        assertEquals(0xFF000000, gradient.process(0f));
        assertEquals(0xFFFF0000, gradient.process(0.2f));
        assertEquals(0xFF00FF00, gradient.process(0.6f));
        assertEquals(0xFF0000FF, gradient.process(1f));
        // 0.4 lies halfway between the red stop at 0.2 and the green stop at 0.6, so red and green
        // are each about 128.
        int between = gradient.process(0.4f);
        assertEquals(128, Color.red(between), 1);
        assertEquals(128, Color.green(between), 1);
        assertEquals(0, Color.blue(between));
        // Positions past 1 give the last colour.
        assertEquals(0xFF0000FF, gradient.process(1.5f));

        // The two-colour form at 0.5 gives 127.5, which is expected as 128.
        RGB mid = new ColorGradient(0x000000, 0xFFFFFF).processToRGB(0.5f);
        assertEquals(128, mid.getRed());
        assertEquals(128, mid.getBlue());
    }

    @Test
    public void sobelFindsTheEdgesOfASquare() {
        int width = 12;
        int[] grey = new int[width * width];
        int[] colour = new int[width * width];
        // The square covers columns and rows 4 to 7 of the 12x12 picture, with everything else 0.
        for (int y = 4; y < 8; y++) {
            for (int x = 4; x < 8; x++) {
                grey[y * width + x] = 200;
                colour[y * width + x] = Color.rgb(200, 200, 0);
            }
        }
        EdgeDetection_Sobel greyEdges = new EdgeDetection_Sobel(grey, null, width, width);
        EdgeDetection_Sobel colourEdges = new EdgeDetection_Sobel(colour, null, width, width);
        // (4,6) lies on the square's left border. (1,1) is in the empty corner and (6,6) in the
        // square's flat inside, where nothing changes around the point.
        assertTrue(greyEdges.findThreshold(4, 6, 8, 4.0f, 1));
        assertFalse(greyEdges.findThreshold(1, 1, 8, 4.0f, 1));
        assertFalse(greyEdges.findThreshold(6, 6, 8, 4.0f, 1));
        // (7,5) on the right border passes with last argument 2 but not 3; (2,9), away from the
        // square, does not pass.
        assertTrue(colourEdges.findThresholdColor(7, 5, 28, 4, 2));
        assertFalse(colourEdges.findThresholdColor(7, 5, 28, 4, 3));
        assertFalse(colourEdges.findThresholdColor(2, 9, 28, 4, 2));
    }

    @Test
    public void cannyDrawsOnTheOriginalAndFindsOnlyTheRealEdge() {
        // black, with a white stripe down the right side
        int width = 48;
        int[] in = new int[width * width];
        for (int i = 0; i < in.length; i++) {
            // The last two columns of every row are white.
            in[i] = (i % width) >= width - 2 ? Color.WHITE : Color.BLACK;
        }
        int[] out = new int[in.length];
        new EdgeDetection_Canny(in, out, null, null, width, width, 0)
                .process(new EdgeSettings(Color.RED), EdgeDetection_Canny.P_BACKGROUND_ORIGINAL);

        // the original shows away from the edge
        assertEquals(Color.BLACK, out[20 * width + 8]);
        // the one edge runs along the stripe; the left side, next to the row above's stripe, has none
        boolean found = false;
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < width; x++) {
                if (out[y * width + x] == Color.RED) {
                    // A red pixel is allowed only from column 43 on, near the stripe.
                    assertTrue(x + "," + y, x >= width - 5);
                    // found also requires that some edge pixel lies on row 24, half the height.
                    found |= y == width / 2;
                }
            }
        }
        assertTrue(found);
    }

    @Test
    public void gaussKeepsTheBrightnessInTheSimpleAndTheFullKernel() {
        int[] grey = new int[20 * 20];
        Arrays.fill(grey, Color.rgb(90, 90, 90));
        int[] out = new int[grey.length];
        // Every pixel is the same grey, so any kernel whose weights sum to one must return 90.
        // out[210] is row 10, column 10, the centre, away from the borders.
        Gauss gauss = new Gauss(grey, out, 20, 20, 4, 1, true);
        gauss.process(true);
        assertEquals(Color.rgb(90, 90, 90), out[210]);
        gauss.process(false);
        assertEquals(Color.rgb(90, 90, 90), out[210]);
    }

    @Test
    public void intensityAveragesTheRegionItIsGiven() {
        // a grey block 10 wide and 2 high in the corner of a white picture
        int[] pixels = new int[12 * 4];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 10; x++) {
                pixels[y * 12 + x] = Color.rgb(90, 90, 90);
            }
        }
        // The result is 90 only if the region covers just the grey block and none of the white
        // pixels in columns 10 and 11 or rows 2 and 3.
        assertEquals(90, new PixelOperation(pixels, 12, 4).getSafeIntensityColor(0, 0, 10, 2));
    }
}

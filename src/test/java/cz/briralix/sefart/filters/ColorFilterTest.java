/*
 * Checks two ColorFilter helpers against values worked out by hand.
 */
package cz.briralix.sefart.filters;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorFilterTest {

    @Test
    public void colorLevelsReductionFloorsEachChannelToItsLevel() {
        int[] out = new int[2];
        // The expected values match flooring each channel to a multiple of 16: 200 gives 192, 15
        // gives 0, 31 gives 16 and 255 gives 240.
        new ColorFilter().colorLevelsReduction(new int[]{Color.rgb(200, 15, 16), Color.rgb(255, 31, 32)}, out, 2, 16);
        assertEquals(Color.rgb(192, 0, 16), out[0]);
        assertEquals(Color.rgb(240, 16, 32), out[1]);
    }

    @Test
    public void grayIntensityWeighsTheChannelsAndStaysInRange() {
        // 255 x 0.3 = 76.5 is expected as 76, and 255 x 0.59 = 150.45 as 150, so the result is
        // cut, not rounded.
        assertEquals(76, ColorFilter.convertToGrayIntensity(Color.rgb(255, 0, 0), 0.3f, 0.59f, 0.11f));
        assertEquals(150, ColorFilter.convertToGrayIntensity(Color.rgb(0, 255, 0), 0.3f, 0.59f, 0.11f));
        // weights above one are clamped to white
        assertEquals(255, ColorFilter.convertToGrayIntensity(Color.WHITE, 1f, 1f, 1f));
    }
}

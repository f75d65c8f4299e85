package cz.briralix.sefart.filters;

import android.graphics.Color;

import cz.briralix.sefart.datatypes.RGB;
import cz.briralix.sefart.image.Histogram;
import cz.briralix.sefart.settings.Settings;
import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

/**
 * This class changes the colours palette into grayscale tinted by a hue-shifted color gradient.
 */
public class FilterSilhouette implements FilterProcessInterface,
        FilterThreadProcessSimpleInterface {

    private int mAngle1 = 0;
    private int mAngle2 = 0;
    private int mAngle3 = 0;
    private int mAngleDelta = 0;
    private int mAngle1Min = 0;
    private int mAngle1Max = 0;
    private int mAngleSteps = 0;
    private int mAngleInc = 0;

    /**
     * Per-channel sampling offsets in pixels, set by setDeltas. They stay 0 until it is called, so
     * all channels then read the same pixel.
     */
    private int mDeltaRx = 0;
    private int mDeltaRy = 0;
    private int mDeltaGx = 0;
    private int mDeltaGy = 0;
    private int mDeltaBx = 0;
    private int mDeltaBy = 0;

    private float mStrength;
    private int mWidth;
    private int mHeight;
    private Histogram mHistogram;
    private float mMultiplier;
    private int[] mLookUpTable;
    private ColorGradient mColorGradient;
    private int[] mWorkingInputPixels;
    private int[] mWorkingOutputPixels;
    private int mFactor;

    private Random mRnd;
    private boolean mCommonProcess;
    private boolean mVideo;
    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;

    /**
     * Constructor
     *
     * @param workingInputPixels  array of input pixels
     * @param workingOutputPixels array for output pixels
     * @param width               image width
     * @param height              image height
     */
    public FilterSilhouette(int[] workingInputPixels, int[] workingOutputPixels,
                            int width, int height) {
        mWidth = width;
        mHeight = height;
        mWorkingInputPixels = workingInputPixels;
        mWorkingOutputPixels = workingOutputPixels;
        // Geometric mean side length. Example: 1920x1080 gives 1440.
        mFactor = (int) Math.sqrt(mWidth * mHeight);
        mCommonProcess = true;
        mVideo = false;

        mRnd = new Random();
        generateLookUpTable();
        ColorSpaceHSV hsv = new ColorSpaceHSV();

        // Four fixed stop colours are rotated by the chosen hue less a 28-degree margin.
        int startHue = Settings.getInstance().getSilhouetteHue();
        int colorMargin = 28;

        hsv.setRGB(0x421616);
        hsv.addHueRGB(startHue - colorMargin);
        int color_1 = hsv.getRGBfromHSV();

        hsv.setRGB(0xA30606);
        hsv.addHueRGB(startHue - colorMargin);
        int color_2 = hsv.getRGBfromHSV();

        hsv.setRGB(0xF0E350);
        hsv.addHueRGB(startHue - colorMargin);
        int color_3 = hsv.getRGBfromHSV();

        hsv.setRGB(0xFEE7B0);
        hsv.addHueRGB(startHue - colorMargin);
        int color_4 = hsv.getRGBfromHSV();

        mHistogram = new Histogram();
        mColorGradient = new ColorGradient(color_1, color_2, color_3, color_4,
                0.15f, 0.82f);
    }

    /**
     * Define offset of color channels
     */
    public void setDeltas() {
        // The base angle is 0..359 and each delta is 105..134. Both deltas flip sign together, so
        // green and blue turn the same way. Example: 10, 120 and 110 give channel angles 10, 130
        // and 240.
        int angle_1 = mRnd.nextInt(360);
        int delta_1 = 120 + mRnd.nextInt(30) - 15;
        int delta_2 = 120 + mRnd.nextInt(30) - 15;

        if (mRnd.nextBoolean() == true) {
            delta_1 = delta_1 * -1;
            delta_2 = delta_2 * -1;
        }

        // Example: a factor of 1440 gives 18 plus 0..15, so 18..33 pixels, and never less than 2.
        int strength = mFactor / 80 + mRnd.nextInt(16);

        if (strength < 2) {
            strength = 2;
        }

        mStrength = strength;
        float angleRed = angle_1;
        float angleGreen = angle_1 + delta_1;
        float angleBlue = angle_1 + delta_1 + delta_2;

        mAngle1 = (int) angleRed;
        mAngle2 = (int) angleGreen;
        mAngle3 = (int) angleBlue;

        // Offsets are truncated toward zero, so each component is at most strength in size.
        mDeltaRx = (int) (strength * Math.cos(Math.toRadians(angleRed)));
        mDeltaRy = (int) (strength * Math.sin(Math.toRadians(angleRed)));
        mDeltaGx = (int) (strength * Math.cos(Math.toRadians(angleGreen)));
        mDeltaGy = (int) (strength * Math.sin(Math.toRadians(angleGreen)));
        mDeltaBx = (int) (strength * Math.cos(Math.toRadians(angleBlue)));
        mDeltaBy = (int) (strength * Math.sin(Math.toRadians(angleBlue)));
    }

    /**
     * Store choromatic aberration master data into stored object
     *
     * @param radial object that wrap all filter data
     */
    public void setRadialData(ChromaticAberrationRadial radial) {
        // A null radial is ignored.
        if (radial != null) {
            radial.angle1 = mAngle1;
            radial.angle2 = mAngle2;
            radial.angle3 = mAngle3;
            radial.strength = mStrength;
        }
    }

    /**
     * Main process method
     */
    public void process() {
        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;

        //Generate histogram for grayscale channels
        mHistogram.createRGB(mWorkingInputPixels, (mWidth * mHeight));

        // Stretches the grayscale range to 0..255. A flat image uses 1 so nothing is divided by
        // zero. Example: min 20 and max 220 give 1.275.
        if ((mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity()) == 0) {
            mMultiplier = 1.0f;
        } else {
            mMultiplier = 255.0f / (mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity());
        }

        //Start process in threads. Each does 1/3 of picture. Supports all resolutions
        Thread thread_1 = new Thread(new Runnable() {

            public void run() {
                // Split by rows; the last third takes the remainder rows.
                silhouette(0, mHeight / 3);
                mThreadDone_1 = true;
            }
        });

        Thread thread_2 = new Thread(new Runnable() {

            public void run() {
                silhouette(mHeight / 3, (mHeight / 3) * 2);
                mThreadDone_2 = true;
            }
        });

        Thread thread_3 = new Thread(new Runnable() {

            public void run() {
                silhouette((mHeight / 3) * 2, mHeight);
                mThreadDone_3 = true;
            }
        });

        thread_1.start();
        thread_2.start();
        thread_3.start();

        //Wait to end thread processes
        boolean waitUntilThreadsIsDone = true;

        while (waitUntilThreadsIsDone) {
            if ((mThreadDone_1 == true) && (mThreadDone_2 == true) && (mThreadDone_3 == true)) {
                waitUntilThreadsIsDone = false;
            }
        }
    }

    /**
     * Call before doing process in threads. Must be implemented.
     */
    public void processFilterInThreadsPreProcess() {
        // Must run before processFilterInThreads, because silhouette reads mMultiplier and the
        // histogram minimum.
        mHistogram.createRGB(mWorkingInputPixels, (mWidth * mHeight));

        if ((mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity()) == 0) {
            mMultiplier = 1.0f;
        } else {
            mMultiplier = 255.0f / (mHistogram.getMaxBWIntensity() - mHistogram.getMinBWIntensity());
        }
    }

    /**
     * Call after doing process in threads. Must be implemented.
     */
    public void processFilterInThreadsPostProcess() {
    }

    /**
     * Supports processes in threads. Must be implemented.
     *
     * @param from uses by sub-thread as start pixel
     * @param to   uses by sub-thread as end pixel
     */
    public void processFilterInThreads(int from, int to) {
        // silhouette treats from and to as row indices, so callers must pass rows in 0..height.
        silhouette(from, to);
    }

    /**
     * Process of filter in thread.
     *
     * @param from uses by sub-thread as start pixel
     * @param to   uses by sub-thread as end pixel
     */
    private void silhouette(int from, int to) {
        // Channel offsets can point up to strength pixels outside the image, so reads go through
        // getSafePixel rather than the array.
        PixelOperation pixelOperation = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);
        float hshift = 0.35f;

        for (int y = from; y < to; y++) {
            for (int x = 0; x < mWidth; x++) {
                int red = (pixelOperation.getSafePixel(x + mDeltaRx, y + mDeltaRy) & 0x00FF0000) >> 16;
                int green = (pixelOperation.getSafePixel(x + mDeltaGx, y + mDeltaGy) & 0x0000FF00) >> 8;
                int blue = pixelOperation.getSafePixel(x + mDeltaBx, y + mDeltaBy) & 0x000000FF;

                //Convert to grayscale
                int intensityBW = (int) (ColorFilter.convertToGrayIntensity(red, green, blue, 0.22f,
                        0.69f, 0.09f) * mMultiplier);

                //Remove excess
                intensityBW = Math.min(intensityBW, 255);

                // Both clamps keep the index inside the 256-entry table.
                intensityBW = Math.max(intensityBW, 0);

                //Apply filter look-up table
                red = (int) (red * hshift + mLookUpTable[intensityBW] * 0.65f);
                // Weights 0.35 and 0.65 sum to 1, so results stay within 0..255.
                green = (int) (green * hshift + mLookUpTable[intensityBW] * 0.65f);
                blue = (int) (blue * hshift + mLookUpTable[intensityBW] * 0.65f);

                float redAlt = red;
                float greenAlt = green;
                float blueAlt = blue;

                //Grayscale intensity of the altered color
                float intensityBW_Altered = (float) ColorFilter.convertToGrayIntensity(redAlt, greenAlt,
                        blueAlt, 0.30f, 0.55f, 0.15f);

                //Re-scale grayscale values by histogram range
                intensityBW_Altered = (intensityBW_Altered - mHistogram.getMinBWIntensity()) * mMultiplier;

                //Intensity correction by multiplier value
                intensityBW_Altered *= 1.35f;

                //Intensity correction
                intensityBW_Altered = (intensityBW_Altered - 45.0f) / 255.0f;

                //Remove excess
                intensityBW_Altered = Math.min(intensityBW_Altered, 1.0f);
                // Gives 0..1 for the gradient. Example: altered gray 100, min 20 and multiplier
                // 1.275 give 137.7 after the 1.35 boost, then (137.7 - 45) / 255, about 0.36.
                intensityBW_Altered = Math.max(intensityBW_Altered, 0.0f);

                //Get color from color gradient by given intensity bw value
                RGB rgb = mColorGradient.processToRGB(intensityBW_Altered);

                //Add color to original grayscale bitmap
                red = (int) (redAlt * 0.6f + rgb.getRed() * 0.4f);
                green = (int) (greenAlt * 0.6f + rgb.getGreen() * 0.4f);
                blue = (int) (blueAlt * 0.6f + rgb.getBlue() * 0.4f);

                //Remove excess
                red = Math.min(red, 255);
                green = Math.min(green, 255);
                blue = Math.min(blue, 255);
                red = Math.max(red, 0);
                green = Math.max(green, 0);
                blue = Math.max(blue, 0);

                //Write color into output pixels
                mWorkingOutputPixels[(x + y * mWidth)] = Color.rgb(red, green, blue);
            }
        }
    }

    /**
     * Generate look-up table for color correction
     */
    private void generateLookUpTable() {
        mLookUpTable = new int[256];

        for (int i = 0; i < 256; i++) {
            // Darkens values: every i up to 113 maps to 0. Example: 200 gives 156, and 255 stays
            // 255.
            int shifted = (int) (i - ((255.0f - i) / 1.25f));
            int value = Math.min(shifted, 255);
            value = Math.max(value, 0);
            mLookUpTable[i] = value;
        }
    }

}

/*
 * Turns a packed RGB pixel array into a sepia-toned output with random grain. The constructor
 * derives a warm-bias coefficient from sampled input and allocates a per-pixel noise buffer.
 * process() runs two passes, each split across three threads: first sepiaNoise fills the noise
 * buffer, then sepia tones every pixel and shifts noisy ones through HSV. The threaded-interface
 * path runs only sepia, so the noise buffer keeps whatever process() last left there.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;
import android.util.Log;

import java.util.Random;

/**
 * Filter that applies sepia look.
 */
public class FilterSepia implements FilterProcessInterface,
        FilterThreadProcessSimpleInterface {

    /**
     * Read as packed ints through channel masks; bits above the low 24 are ignored.
     */
    private int[] mWorkingInputPixels;
    private int[] mWorkingOutputPixels;
    private int mPixelsCount;

    /**
     * m3 ranges 0 to 0.03 (see checkRedGreenCoefficient); m1 is half of it and is the value
     * blended into each channel by sepia.
     */
    private float mRedGreenCoefficient_m1 = 0.0f;
    private float mRedGreenCoefficient_m2 = 0.0f;
    private float mRedGreenCoefficient_m3 = 0.0f;
    /**
     * One signed offset per pixel, where zero means no grain; null when allocation failed, in
     * which case grain is skipped entirely.
     */
    private int[] mTemporaryPixels = null;
    /**
     * Grain clusters placed by each sepiaNoise call, for example 30,000 per third for 1,200,000
     * pixels.
     */
    private int mRandomCount = 0;

    /**
     * Set by the worker threads and spun on by process(); volatile so the waiting loop sees the
     * writes.
     */
    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;

    /**
     * Constructor
     *
     * @param workingInputPixels    array of input pixels
     * @param workingOutputPixels   array for output pixels
     * @param pixelsCount           number of pixels
     */
    public FilterSepia(int[] workingInputPixels, int[] workingOutputPixels, int pixelsCount) {
        mPixelsCount = pixelsCount;
        mWorkingInputPixels = workingInputPixels;
        mWorkingOutputPixels = workingOutputPixels;
        // Must follow the field assignments above because the coefficient scan reads the input
        // array and count.
        mRedGreenCoefficient_m3 = checkRedGreenCoefficient();
        mRedGreenCoefficient_m2 = (mRedGreenCoefficient_m3 / 4.0f) * 3.0f;
        mRedGreenCoefficient_m1 = (mRedGreenCoefficient_m3 / 4.0f) * 2.0f;
        mRandomCount = mPixelsCount/40;

        try{
            // An OutOfMemoryError here is caught below, so the filter still works without grain.
            mTemporaryPixels = new int[mPixelsCount];
        }catch (OutOfMemoryError error){
            mTemporaryPixels = null;
        }
    }

    /**
     * Main process method
     */
    public void process() {

        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;

        //Start process in threads. Each does 1/3 of picture. Supports all resolutions
        Thread thread_1 = new Thread(new Runnable() {

            public void run() {
                // Thirds use integer division and the last thread takes the remainder: for 10
                // pixels the ranges are 0-3, 3-6 and 6-10.
                sepiaNoise(0, mPixelsCount / 3);
                mThreadDone_1 = true;
            }
        });

        Thread thread_2 = new Thread(new Runnable() {

            public void run() {
                sepiaNoise(mPixelsCount / 3, (mPixelsCount / 3) * 2);
                mThreadDone_2 = true;
            }
        });

        Thread thread_3 = new Thread(new Runnable() {

            public void run() {
                sepiaNoise(((mPixelsCount / 3) * 2), mPixelsCount);
                mThreadDone_3 = true;
            }
        });

        thread_1.start();
        thread_2.start();
        thread_3.start();

        //Wait to end thread processes
        boolean waitUntilThreadsIsDone = true;

        // Busy-waits with no sleep until all three flags are true.
        while (waitUntilThreadsIsDone) {
            if ((mThreadDone_1 == true) && (mThreadDone_2 == true) && (mThreadDone_3 == true)) {
                waitUntilThreadsIsDone = false;
            }
        }

        // The sepia pass starts only after every noise write is finished, because sepia reads the
        // noise buffer.
        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;

        //Start process in threads. Each does 1/3 of picture. Supports all resolutions
        thread_1 = new Thread(new Runnable() {

            public void run() {
                sepia(0, mPixelsCount / 3);
                mThreadDone_1 = true;
            }
        });

        thread_2 = new Thread(new Runnable() {

            public void run() {
                sepia(mPixelsCount / 3, (mPixelsCount / 3) * 2);
                mThreadDone_2 = true;
            }
        });

        thread_3 = new Thread(new Runnable() {

            public void run() {
                sepia(((mPixelsCount / 3) * 2), mPixelsCount);
                mThreadDone_3 = true;
            }
        });

        thread_1.start();
        thread_2.start();
        thread_3.start();

        //Wait to end thread processes
        waitUntilThreadsIsDone = true;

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
        // Recomputed because the input pixels may have changed since construction.
        mRedGreenCoefficient_m3 = checkRedGreenCoefficient();
        mRedGreenCoefficient_m2 = (mRedGreenCoefficient_m3 / 4.0f) * 3.0f;
        mRedGreenCoefficient_m1 = (mRedGreenCoefficient_m3 / 4.0f) * 2.0f;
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
     * @param to uses by sub-thread as end pixel
     */
    public void processFilterInThreads(int from, int to) {
        // No grain is generated on this path.
        sepia(from, to);
    }

    /**
     * Create dust and noise
     *
     * @param from start index in array
     * @param to end index in array
     */
    private void sepiaNoise(int from, int to){
        if(mTemporaryPixels == null) return;

        // Clears only this thread's range so grain from an earlier run does not pile up.
        for(int i = from; i < to; i++){
            mTemporaryPixels[i] = 0;
        }

        Random rnd = new Random();
        // Keeps the farthest tap (x + 140) inside the range: x is at most to - 151, so that tap
        // lands at to - 11 or lower; ranges of 150 pixels or fewer get no grain.
        int borderX = to - from - 150;

        if(borderX > 0){
            for(int i = 0; i < mRandomCount; i++){
                int x = rnd.nextInt(borderX) + from;
                // grayValue falls in -35..34; with 10 the four taps get 18, -2, 16 and 3. A tap
                // that comes out 0 counts as no grain, and later clusters overwrite earlier ones.
                int grayValue = rnd.nextInt(70) - 35;
                mTemporaryPixels[x] = grayValue + 8;
                mTemporaryPixels[x + 25] = grayValue - 12;
                mTemporaryPixels[x + 70] = grayValue + 6;
                mTemporaryPixels[x + 140] = grayValue - 7;
            }
        }
    }

    /**
     * Process of filter in thread.
     *
     * @param from uses by sub-thread as start pixel
     * @param to uses by sub-thread as end pixel
     */
    private void sepia(int from, int to) {
        // Created per call so concurrent threads never share one converter.
        ColorSpaceHSV hsv = new ColorSpaceHSV();

        Log.e("sepia", "[sepia] " + String.valueOf(from) + "-" + String.valueOf(to));
        Log.e("sepia", "[bufer] " + String.valueOf(mWorkingInputPixels));

        for (int i = from; i < to; i++) {
            int red = (mWorkingInputPixels[i] & 0x00FF0000) >> 16;
            int green = (mWorkingInputPixels[i] & 0x0000FF00) >> 8;
            int blue = mWorkingInputPixels[i] & 0x000000FF;

            // A 1.08 gain with an offset of -11: 200 becomes 205, while 0 becomes -11 and is then
            // clamped to 0.
            red = (int) (red * 1.08) - 11;
            green = (int) (green * 1.08) - 11;
            blue = (int) (blue * 1.08) - 11;

            red = (int) Math.min(red, 255.0f);
            green = (int) Math.min(green, 255.0f);
            blue = (int) Math.min(blue, 255.0f);

            red = (int) Math.max(red, 0.0f);
            green = (int) Math.max(green, 0.0f);
            blue = (int) Math.max(blue, 0.0f);

            //Compute color transformation
            float colorBW = (int) (0.22 * red + 0.69 * green + 0.09 * blue);

            // The classic sepia matrix; for white input r reaches about 345 before blending.
            int r = (int) (0.393 * red + 0.769 * green + 0.189 * blue);
            int g = (int) (0.349 * red + 0.686 * green + 0.168 * blue);
            int b = (int) (0.272 * red + 0.534 * green + 0.131 * blue);

            // Mixes sepia, original and gray. With m1 = 0 the weights sum to 0.95 (0.75 + 0.03 +
            // 0.17). Every term is non-negative, so only the upper clamp is needed.
            red = (int) (r * (0.75 - mRedGreenCoefficient_m1) + red * (mRedGreenCoefficient_m1 + 0.03) + colorBW * 0.17f);
            green = (int) (g * (0.75 - mRedGreenCoefficient_m1) + green * (mRedGreenCoefficient_m1 + 0.03) + colorBW * 0.17f);
            blue = (int) (b * (0.76 - mRedGreenCoefficient_m1) + blue * (mRedGreenCoefficient_m1 + 0.02) + colorBW * 0.17f);

            //Remove excess
            red = Math.min(red, 255);
            green = Math.min(green, 255);
            blue = Math.min(blue, 255);

            // Grain shifts the pixel's HSV value by the stored offset instead of adding to RGB
            // directly.
            if(mTemporaryPixels != null){
                if (mTemporaryPixels[i] != 0) {
                    hsv.setRGB(red, green, blue);
                    hsv.addValueRGB(mTemporaryPixels[i]);

                    mWorkingOutputPixels[i] = hsv.getRGBfromHSV();
                } else {
                    mWorkingOutputPixels[i] = Color.rgb(red, green, blue);
                }
            } else {
                mWorkingOutputPixels[i] = Color.rgb(red, green, blue);
            }
        }
    }

    /**
     * Compute color bias in RGB
     *
     * @return value of color bias
     */
    private float checkRedGreenCoefficient() {
        long redSum = 0;
        long greenSum = 0;
        long blueSum = 0;

        // Samples every third pixel.
        for (int i = 0; i < mPixelsCount; i = i + 3) {
            redSum = redSum + ((mWorkingInputPixels[i] & 0x00FF0000) >> 16);
            greenSum = greenSum + ((mWorkingInputPixels[i] & 0x0000FF00) >> 8);
            blueSum = blueSum + (mWorkingInputPixels[i] & 0x000000FF);
        }

        // Requires mPixelsCount of at least 3, or this long division throws ArithmeticException.
        redSum = redSum / (mPixelsCount / 3);
        greenSum = greenSum / (mPixelsCount / 3);
        blueSum = blueSum / (mPixelsCount / 3);

        // Compares the red and green average against blue. With averages 150, 120 and 90: 270 /
        // 1.5 = 180, plus 1 gives 181, divided by 91 ≈ 1.99; after clamping to 0..3 and dividing
        // by 100 the result is 0.0199.
        float result = (float) ((int) (1.0 * (redSum + greenSum) / 1.5) + 1) / (blueSum + 1);
        result = Math.min(Math.max(result, 0), 3);

        return result / 100.0f;
    }

}

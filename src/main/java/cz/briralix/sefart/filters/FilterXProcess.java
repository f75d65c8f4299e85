/*
 * Applies a cross-process colour effect to a packed ARGB pixel array and writes the results into a
 * separate output array. process splits the pixel range into three slices, runs crossProcess on
 * each slice in its own thread, and spins until all three volatile done flags are set.
 * processFilterInThreads instead lets an outside caller hand over one slice at a time, and the
 * pre- and post-process hooks around it do nothing.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

public class FilterXProcess implements FilterProcessInterface, FilterThreadProcessSimpleInterface {

    private int[] mWorkingInputPixels;
    private int[] mWorkingOutputPixels;
    private int mPixelsCount;
    
    /**
     * Each flag is set by one worker once its slice is written; volatile makes that write visible
     * to the waiting loop in process.
     */
    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;

    public FilterXProcess(int[] workingInputPixels, int[] workingOutputPixels, int pixelsCount) {
        mPixelsCount = pixelsCount;
        mWorkingInputPixels = workingInputPixels;
        mWorkingOutputPixels = workingOutputPixels;
    }

    @Override
    public void process() {
        // The flags are cleared first so that a second call waits for its own workers rather than
        // returning on the previous run's flags.
        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For 10 pixels the slices are [0,3), [3,6) and [6,10); integer division leaves
                // any remainder to the third slice.
                crossProcess(0, mPixelsCount / 3);
                mThreadDone_1 = true;
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                crossProcess(mPixelsCount / 3, (mPixelsCount / 3) * 2);
                mThreadDone_2 = true;
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                crossProcess((mPixelsCount / 3) * 2, mPixelsCount);
                mThreadDone_3 = true;
            }
        }).start();
        // wait until all three parts are done
        while(!mThreadDone_1 || !mThreadDone_2  || !mThreadDone_3){}
    }

    @Override
    public void processFilterInThreads(int first, int last) {
        crossProcess(first, last);
    }

    @Override
    public void processFilterInThreadsPreProcess() {
    }

    @Override
    public void processFilterInThreadsPostProcess() {
    }

    /**
     * Handles pixels in [start, end), reading only mWorkingInputPixels and writing only the same
     * indices of mWorkingOutputPixels, so slices never overlap and need no locking. Input alpha is
     * dropped, because Color.rgb returns an opaque pixel.
     */
    private void crossProcess(int start, int end) {

        int r, g, b;
        float r1, g1, b1;
        int r2, g2, b2;
        float mono;
        float detail = 0.07f;
        float dimm = 0.93f;
        double light = 1.21;
        double blue = 0.65;
        float sinus = 1.232f;

        for (int i = start; i < end; i++) {
            r = (mWorkingInputPixels[i] & 0x00FF0000) >> 16;
            g = (mWorkingInputPixels[i] & 0x0000FF00) >> 8;
            b = mWorkingInputPixels[i] & 0x000000FF;
            
            // mono
            mono = ColorFilter.convertToGrayIntensity(r, g, b, 0.3f, 0.55f, 0.15f);
            // subtle control
            mono = mono - ((255f - mono) / 1.3f );
            // + details
            mono = mono * detail;
            r1 = dimm * (float) r + mono;
            g1 = dimm * (float) g + mono;
            b1 = dimm * (float) b + mono;

            // S curve
            if (r1 < 225f) {
                if (r1 < 147f) {
                    r2 = (int) (r1 * (1 + (Math.sin(Math.toRadians(sinus * r1)) / -3.3f)));
                } else {
                    r2 = (int) (r1 * (1 + (Math.sin(Math.toRadians(sinus * r1)) / -4.8f)));
                }
            } else {
                r2 = 255;
            }
            // A red value at or above 225 becomes 255, then 255 * 1.1 - 8 = 272, which the limits
            // below clamp to 255.
            r2 = (int) (r2 * 1.1) - 8;

            // cross-process
            g2 = (int) (g1 * light);
            // Blue is scaled by 0.65 and lifted by 45, so b1 = 100 gives 65 + 45 = 110.
            b2 = (int) (b1 * blue) + 45;
            
            // limits
            r2 = Math.max(Math.min(r2, 255), 0);
            g2 = Math.max(Math.min(g2, 255), 0);
            b2 = Math.max(Math.min(b2, 255), 0);
            mWorkingOutputPixels[i] = (Color.rgb(r2, g2, b2));
        }
    }

}

/*
 * Renders a pointillist version of an image. The constructor makes a gray copy of the input pixels
 * and wraps the mutable output bitmap in a canvas. process() writes that gray copy as the
 * background, then paints circles over it in up to three passes, from the largest brush to the
 * smallest, each sized by setBrushes() from the shorter image side. Each pass splits the rows into
 * three bands, paints each band on its own thread through pointillism(), and spins until all three
 * volatile done flags are set. Every call passes false for fullColor, so the circles are drawn in
 * gray sampled from nearby original pixels.
 */
package cz.briralix.sefart.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cz.briralix.sefart.utilities.PixelOperation;

import java.util.Random;

public class FilterPointillism implements FilterProcessInterface {
    /**
     * Starts true and is cleared when the bitmap is immutable or the canvas cannot be allocated;
     * process() then does nothing.
     */
    private boolean mInitialized = true;
    private int mWidth;
    private int mHeight;
    /**
     * Source colours, read at the same time by the three band threads in pointillism() and never
     * written by this class.
     */
    private int[] mWorkingInputPixels;
    /**
     * Gray copy made once in the constructor and laid down by process() under the circles.
     */
    private int[] mWorkingBWPixels;
    /**
     * Shorter of width and height; setBrushes() divides it by 140 to scale every brush.
     */
    private int mShorterSide;
    private int mPixelsCount;
    Canvas mOutputCanvas;
    Bitmap mOutputBitmap;

    private int mBrush1Size;
    private int mBrush1Step;
    private int mBrush1StepRandom;
    private int mBrush2Size;
    private int mBrush2Step;
    private int mBrush2StepRandom;
    private int mBrush3Size;
    private int mBrush3Step;
    private int mBrush3StepRandom;

    // CONSTRUCTOR with data preparation
    public FilterPointillism(int[] inpPixels, Bitmap outBitmap, int inWidth, int inHeight) {
        mWidth = inWidth;
        mHeight = inHeight;
        mWorkingInputPixels = inpPixels;
        mPixelsCount = mWidth * mHeight;
        if (mWidth < mHeight) {
            mShorterSide = mWidth;
        } else {
            mShorterSide = mHeight;
        }
        // Converting image to B&W, used as the background of the output bitmap
        mWorkingBWPixels = new int[mPixelsCount];
        // Uses the same weights as the gray conversion in pointillism(), so the background and the
        // strokes share one gray scale.
        ColorFilter.convertToGrayColor(mWorkingInputPixels, mWorkingBWPixels, mPixelsCount, 0.25f, 0.60f, 0.15f);
        mOutputBitmap = outBitmap;
        // A Canvas can draw only into a mutable bitmap, hence this check.
        if (mOutputBitmap.isMutable()) {
            try {
                mOutputCanvas = new Canvas(mOutputBitmap);
            } catch (OutOfMemoryError e) {
                mInitialized = false;
                mOutputCanvas = null;
            }
        } else {
            mInitialized = false;
        }
    }

    // PROCESS method
    @Override
    public void process() {
        if (mInitialized) {
            // Brush fields must be set before any thread reads them.
            setBrushes();
            // Covers the whole bitmap first, so gaps between circles show the gray image.
            mOutputBitmap.setPixels(mWorkingBWPixels, 0, mWidth, 0, 0, mWidth, mHeight);

            // Running Three threads for getPixel-Canvas-Pixel-Loop
            mThreadDone_1 = false;
            mThreadDone_2 = false;
            mThreadDone_3 = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Bands use integer division: with height 100 they cover rows 0 to 33, 33 to
                    // 66 and 66 to 100, and the third band takes the remainder.
                    pointillism(0, mHeight / 3, mBrush1Size, mBrush1Step, mBrush1StepRandom, false);
                    mThreadDone_1 = true;
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pointillism(mHeight / 3, (mHeight / 3) * 2, mBrush1Size, mBrush1Step, mBrush1StepRandom, false);
                    mThreadDone_2 = true;
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pointillism((mHeight / 3) * 2, mHeight, mBrush1Size, mBrush1Step, mBrush1StepRandom, false);
                    mThreadDone_3 = true;
                }
            }).start();
            // Busy-waits on the calling thread; the flags are volatile, so the workers' writes
            // become visible here, and process() returns only after the last pass ends.
            while ((!mThreadDone_1) || (!mThreadDone_2) || (!mThreadDone_3)) {
                // wait for three threads
            }

            // Running Three threads for getPixel-Canvas-Pixel-Loop - Brush 2
            if (mBrush2Size < mBrush1Size) {
                mThreadDone_1 = false;
                mThreadDone_2 = false;
                mThreadDone_3 = false;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pointillism(0, mHeight / 3, mBrush2Size, mBrush2Step, mBrush2StepRandom, false);
                        mThreadDone_1 = true;
                    }
                }).start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pointillism(mHeight / 3, (mHeight / 3) * 2, mBrush2Size, mBrush2Step, mBrush2StepRandom, false);
                        mThreadDone_2 = true;
                    }
                }).start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pointillism((mHeight / 3) * 2, mHeight, mBrush2Size, mBrush2Step, mBrush2StepRandom, false);
                        mThreadDone_3 = true;
                    }
                }).start();
                while ((!mThreadDone_1) || (!mThreadDone_2) || (!mThreadDone_3)) {
                    // wait for three threads
                }

                // Running Three threads for getPixel-Canvas-Pixel-Loop - Brush 3
                if (mBrush3Size < mBrush2Size) {
                    mThreadDone_1 = false;
                    mThreadDone_2 = false;
                    mThreadDone_3 = false;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pointillism(0, mHeight / 3, mBrush3Size, mBrush3Step, mBrush3StepRandom, false);
                            mThreadDone_1 = true;
                        }
                    }).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pointillism(mHeight / 3, (mHeight / 3) * 2, mBrush3Size, mBrush3Step, mBrush3StepRandom, false);
                            mThreadDone_2 = true;
                        }
                    }).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pointillism((mHeight / 3) * 2, mHeight, mBrush3Size, mBrush3Step, mBrush3StepRandom, false);
                            mThreadDone_3 = true;
                        }
                    }).start();
                    while ((!mThreadDone_1) || (!mThreadDone_2) || (!mThreadDone_3)) {
                        // wait for three threads
                    }
                }
            }
        }
    }

    // threadDone variables
    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;

    // Method for processing; fullColor keeps the sampled colors, otherwise they are converted to gray
    private void pointillism(int startY, int stopY, int brushSize, int brushStep, int brushStepRand, boolean fullColor) {
        int halfBrushRandStep;
        Random colorRand;
        // Only the brush-3 branch below uses the converter.
        ColorSpaceHSV converter = new ColorSpaceHSV();
        int limit;
        halfBrushRandStep = brushStepRand / 2;
        // limit of the random reduction of the brush radius
        limit = brushSize / 3;
        if (limit < 1) limit = 1;
        colorRand = new Random();

        // paint is prepared to write circles to canvas
        Paint ipaint;
        // Each thread gets its own Paint, so setting colour and alpha does not race between bands.
        ipaint = new Paint();

        // PixelOperation instance for safe pixel reading
        PixelOperation pixelOperation;
        // Jittered and neighbourhood coordinates can land outside the image, so every read goes
        // through getSafePixel.
        pixelOperation = new PixelOperation(mWorkingInputPixels, mWidth, mHeight);

        // Negative values in for cycles are not possible, so 1 is set to positions 0
        if (startY == 0)
            startY = 1;
        // Together with x running from 1 to width minus 2 below, this keeps grid points one pixel
        // from every edge.
        if (stopY == mHeight)
            stopY = mHeight - 1;

        for (int y = startY; y < stopY; y = y + brushStep) {
            for (int x = 1; x < mWidth - 1; x = x + brushStep) {
                // first we need to determine to get Color on spot +/- random
                int colorNewX = x + (colorRand.nextInt(brushStepRand) - halfBrushRandStep);
                int colorNewY = y + (colorRand.nextInt(brushStepRand) - halfBrushRandStep);
                int colorPixel = pixelOperation.getSafePixel(colorNewX, colorNewY);
                int blueOriginal = colorPixel & 255;
                int greenOriginal = colorPixel >> 8 & 255;
                int redOriginal = colorPixel >> 16 & 255;
                // averaging the similar colors in the neighbourhood of the sampled spot
                int pSampling = 8;
                int nSampling = 25;
                double similarityThres = 15;
                double value;
                int blueTemp, redTemp, greenTemp, count = 1, x1, y1, d;
                int red = redOriginal, green = greenOriginal, blue = blueOriginal;

                // i and j take -12, -4, 4 and 12, so 16 points on a 4x4 grid are tested; the
                // centre is not among them because it already counts once through count = 1.
                for (int i = -nSampling / 2; i <= nSampling / 2; i += pSampling)
                    for (int j = -nSampling / 2; j <= nSampling / 2; j += pSampling) {
                        x1 = colorNewX + i;
                        y1 = colorNewY + j;
                        colorPixel = pixelOperation.getSafePixel(x1, y1);
                        blueTemp = colorPixel & 255;
                        greenTemp = colorPixel >> 8 & 255;
                        redTemp = colorPixel >> 16 & 255;
                        d = Math.abs(redOriginal - redTemp);
                        value = d;
                        // A neighbour joins the average only when red, green and blue each differ
                        // by less than 15 from the sample, so colours across an edge are not mixed
                        // in.
                        if (value < similarityThres) {
                            d = Math.abs(greenOriginal - greenTemp);
                            value = d;
                            if (value < similarityThres) {
                                d = Math.abs(blueOriginal - blueTemp);
                                value = d;
                                if (value < similarityThres) {
                                    red += redTemp;
                                    green += greenTemp;
                                    blue += blueTemp;
                                    count++;
                                }
                            }
                        }
                    }
                // count is at least 1, so the division is always defined; a red sample of 100 with
                // two matches of 110 and 104 gives 314 / 3 = 104.
                red = red / count;
                green = green / count;
                blue = blue / count;
                if (fullColor) {
                    red = Math.max(Math.min(red, 255), 0);
                    green = Math.max(Math.min(green, 255), 0);
                    blue = Math.max(Math.min(blue, 255), 0);
                } else {
                    // Collapses the averaged colour to one gray level with the constructor's
                    // weights and copies it into all three channels.
                    red = Math.max(Math.min((int) (0.25 * red + 0.60 * green + 0.15 * blue), 255), 0);
                    green = red;
                    blue = green;
                }
                // Passes are told apart only by size; when sizes coincide, as with brushSize 1,
                // the first pass also takes this branch. The random brightness offset handed to
                // addValueRGB is -28..28 in gray mode and -13..13 in full colour.
                if (brushSize == mBrush3Size) {
                    if (fullColor) {
                        ipaint.setColor(converter.addValueRGB(red, green, blue, colorRand.nextInt(27) - 13));
                    } else {
                        ipaint.setColor(converter.addValueRGB(red, green, blue, colorRand.nextInt(57) - 28));
                    }
                } else {
                    ipaint.setColor(Color.rgb(red, green, blue));
                }
                // Color.rgb gives an opaque colour, so first-pass dots are solid, while smaller
                // brushes get alpha 224 or 208 and let earlier strokes show through. The brush-3
                // check comes last, so it wins when sizes match.
                if (brushSize == mBrush2Size) {
                    ipaint.setAlpha(224);
                }
                if (brushSize == mBrush3Size) {
                    ipaint.setAlpha(208);
                }
                // we can now paint the circles to canvas - preview bitmap
                // the radius is randomly reduced in order to make individual brushstrokes more visible
                // The three bands share one canvas, which draws for one thread at a time.
                int radius = brushSize - colorRand.nextInt(limit);
                synchronized (mOutputCanvas) {
                    mOutputCanvas.drawCircle(colorNewX, colorNewY, radius, ipaint);
                }
            }
        }
    }

    /**
     * Scales the three brushes from the shorter side; each step sets the grid spacing and each
     * random value sets the jitter range used by pointillism().
     */
    private void setBrushes() {
        int maxBrush;
        float brushSize;

        maxBrush = 140;
        // A shorter side of 1400 gives 10: brush 1 gets size 10, step 23 and jitter 15; brush 2
        // gets 8, 16 and 12; brush 3 gets 6, 13 and 10.
        brushSize = (float) mShorterSide / (float) maxBrush;
        // Clamping to 1 keeps small images drawable and keeps every step and jitter range at 1 or
        // more, which the loops and nextInt calls need.
        if (brushSize < 1)
            brushSize = 1;

        // Brush 1 (strongest brush)
        mBrush1Size = Math.round(brushSize);
        // Math.round rounds halves up, so brushSize 5 gives step round(11.5) = 12 and jitter
        // round(7.5) = 8.
        mBrush1Step = Math.round(brushSize * 2.3f);
        mBrush1StepRandom = Math.round(brushSize * 1.5f);

        // Brush 2 (middle brush)
        mBrush2Size = Math.round(brushSize * 0.8f);
        mBrush2Step = Math.round(brushSize * 1.6f);
        mBrush2StepRandom = Math.round(brushSize * 1.2f);

        // Brush 3 (small brush)
        mBrush3Size = Math.round(brushSize * 0.6f);
        mBrush3Step = Math.round(brushSize * 1.3f);
        mBrush3StepRandom = Math.round(brushSize * 1.0f);
    }
}

/*
 * Turns an image into a black-and-white raster. Colours are reduced and blurred, then smoothed by
 * a sparse four-point average. Next the image is covered tile by tile with hatch masks chosen from
 * each tile's brightness and dominant channel, and black Sobel edges from a greyscale copy are
 * drawn over the result. The constructor allocates a scratch buffer and builds one mask set,
 * either preview or final. process or processThread then runs the steps in a fixed order, writing
 * into the caller's output array. The scratch buffer is shared: it holds the reduced colours until
 * the blur reads them, then the greyscale image that the edge step reads.
 */
package cz.briralix.sefart.filters;

import android.graphics.Color;

import cz.briralix.sefart.datatypes.EnumIntensity2;
import cz.briralix.sefart.utilities.PixelOperation;

/**
 * Every step after the blur both reads and writes the output array, so its contents are
 * intermediate until process or processThread returns.
 */
public class FilterRasterize {

    //region Private Members
    private int[] mWorkingInputPixels;
    /**
     * Receives the blurred image, which is then smoothed in place, tiled with masks and overdrawn
     * with edges.
     */
    private int[] mWorkingOutputPixels;
    private int mWidth;
    private int mHeight;
    /**
     * Width times height; sizes the scratch buffer and is passed to the colour-level and greyscale
     * conversions.
     */
    private int mPixelsCount;
    /**
     * Scratch buffer of one int per pixel, used first for the reduced colours and later for the
     * greyscale copy.
     */
    private int[] mTemporaryPixels = null;
    /**
     * Preview masks, indexed [level][row][column] at creation and sized RASTER_MASK_STEPS_PREV by
     * RASTER_MASK_SIZE_PREV squared; built only when the constructor's preview flag is true.
     */
    private int[][][] mRasterMaskCross_Preview;
    private int[][][] mRasterMaskLineHLight_Preview;
    private int[][][] mRasterMaskLineHDark_Preview;
    private int[][][] mRasterMaskDiag1_Preview;
    private int[][][] mRasterMaskDiag2_Preview;
    private int[][][] mRasterMaskLineVDark_Preview;
    /**
     * Final masks, built only when the constructor's preview flag is false, so the other set stays
     * null.
     */
    private int[][][] mRasterMaskCross_Final;
    private int[][][] mRasterMaskLineHLight_Final;
    private int[][][] mRasterMaskLineHDark_Final;
    private int[][][] mRasterMaskDiag1_Final;
    private int[][][] mRasterMaskDiag2_Final;
    private int[][][] mRasterMaskLineVDark_Final;

    /**
     * Side length of a preview mask, which is also the tile step used when rastering a preview.
     */
    private final int RASTER_MASK_SIZE_PREV = 7;
    /**
     * Number of brightness levels in each preview mask set; level STEPS-1 is all white.
     */
    private final int RASTER_MASK_STEPS_PREV = 5;
    private final int RASTER_MASK_SIZE_FIN = 14;
    private final int RASTER_MASK_STEPS_FIN = 10;

    /**
     * Cleared when the scratch buffer or the masks cannot be allocated; both entry points then
     * return at once and leave the output untouched.
     */
    private boolean mInitialized = true;
    /**
     * Completion flags for the three worker threads. volatile makes each worker's write, and the
     * pixel writes before it, visible to the spinning caller.
     */
    public volatile boolean mThreadDone_1;
    public volatile boolean mThreadDone_2;
    public volatile boolean mThreadDone_3;
    //endregion

    //region c'tor
    public FilterRasterize(int[] inputPixels, int[] outputPixels, int imageWidth, int imageHeight, boolean preview)
    {
        mWidth = imageWidth;
        mHeight = imageHeight;
        mWorkingInputPixels = inputPixels;
        mWorkingOutputPixels = outputPixels;
        mPixelsCount = mWidth * mHeight;
        // An OutOfMemoryError here is caught rather than propagated, so a failed allocation only
        // marks the instance unusable.
        try {
            mTemporaryPixels = new int[mPixelsCount];
        } catch (OutOfMemoryError e) {
            mInitialized = false;
            mTemporaryPixels = null;
        }
        if(mInitialized)
        {
            // Builds only the preview or only the final masks, so later calls must pass the same
            // preview flag; the other mask fields are null.
            if(!createRasterMap(preview))
            {
                mInitialized = false;
            }
        }
    }
    //endregion

    //region Public Methods
    public void process(EnumIntensity2 intensity, boolean preview) {
        // No exception is raised when initialisation failed; the output array keeps whatever it
        // held.
        if(!mInitialized)
            return;
        // The order matters: steps 4 and 5 read the output of step 3, and step 6 reads the
        // greyscale copy that step 4 leaves in the scratch buffer.
        rasterizeReduceColors();    // Steps 1 and 2 bundled together
        rasterizeMatrix(preview, 0, mHeight);   // Step 3
        rasterizeGreyRaster(intensity, preview);    // Steps 4 and 5 bundled together
        // Runs last so the black edge pixels are drawn on top of the raster tiles.
        rasterizeEdges(preview, 0, mHeight);    // Step 6
    }
    //endregion

    //region Public Thread Version Method
    public void processThread(final EnumIntensity2 intensity, final boolean preview, int threads) {
        if(!mInitialized)
            return;
        rasterizeReduceColors();    // Steps 1 and 2 bundled together
        // Each flag is set true by its worker, and the loop below spins until all three are true.
        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;
        // Step 3 - paralleled
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                // Rows are split into thirds by integer division; for a height of 100 the bands
                // are [0,33), [33,66) and [66,100). The outer bounds are then narrowed to 1 and 99
                // inside rasterizeMatrix.
                rasterizeMatrix(preview, 0, mHeight/3);
                mThreadDone_1 = true;
            }
        });
        t1.start();
        Thread t2 = new Thread(new Runnable() {
            @Override
            public void run() {
                rasterizeMatrix(preview, mHeight/3, mHeight/3*2);
                mThreadDone_2 = true;
            }
        });
        t2.start();
        Thread t3 = new Thread(new Runnable() {
            @Override
            public void run() {
                rasterizeMatrix(preview, mHeight/3*2, mHeight);
                mThreadDone_3 = true;
            }
        });
        t3.start();
        while (!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3);
        // Runs on the calling thread because the tiles cross band borders, and it must start only
        // after step 3 has finished every row.
        rasterizeGreyRaster(intensity, preview);    // Steps 4 and 5 bundled together

        // The flags are still true from step 3 and must be reset, or the second wait would return
        // at once.
        mThreadDone_1 = false;
        mThreadDone_2 = false;
        mThreadDone_3 = false;
        // Step 6 - paralleled
        Thread t4 = new Thread(new Runnable() {
            @Override
            public void run() {
                rasterizeEdges(preview, 0, mHeight/3);
                mThreadDone_1 = true;
            }
        });
        t4.start();
        Thread t5 = new Thread(new Runnable() {
            @Override
            public void run() {
                rasterizeEdges(preview, mHeight/3, mHeight/3*2);
                mThreadDone_2 = true;
            }
        });
        t5.start();
        Thread t6 = new Thread(new Runnable() {
            @Override
            public void run() {
                rasterizeEdges(preview, mHeight/3*2, mHeight);
                mThreadDone_3 = true;
            }
        });
        t6.start();
        while (!mThreadDone_1 || !mThreadDone_2 || !mThreadDone_3);
    }
    //endregion

    //region Process Steps
    private void rasterizeReduceColors() {
// Step 1: decrease the intensity depth
// Step 2: blur
        ColorFilter colorLevelsFilter = new ColorFilter();
        // Writes the level-reduced copy, with 4 as the level argument, into the scratch buffer and
        // leaves the input array unchanged.
        colorLevelsFilter.colorLevelsReduction(mWorkingInputPixels, mTemporaryPixels, mPixelsCount, 4);

        // Reads the scratch buffer and writes the output array. After this the scratch contents
        // are no longer needed, and step 4 overwrites them.
        FilterBlur blurFilter = new FilterBlur(mTemporaryPixels, mWorkingOutputPixels, mWidth, mHeight);
        blurFilter.processThread(1, 2);
    }

    /**
     * Smooths the rows from FROM_Y up to TO_Y of the output array in place. Each pixel is averaged
     * with those of four diagonal neighbours whose every channel is within the colour threshold.
     */
    private void rasterizeMatrix(boolean preview, int FROM_Y, int TO_Y) {
// Step 3: decrease the resolution (sample estimation)
        final int BOUND_SIZE;
        final int KERNEL_SIZE;
        if(preview)
        {
            // The kernel step is twice the bound, so each offset loop visits only -BOUND and
            // +BOUND: four corner samples at (±3,±3) for preview and (±4,±4) for final, not a full
            // window.
            BOUND_SIZE = 3;
            KERNEL_SIZE = 6;
        }
        else
        {
            BOUND_SIZE = 4;
            KERNEL_SIZE = 8;
        }
        // A neighbour counts only when each of R, G and B differs from the centre by less than
        // this.
        final int COLOR_THRESHOLD = 20;
        PixelOperation pixelOp = new PixelOperation(mWorkingOutputPixels, mWidth, mHeight);

        // Only the outermost band edges are pulled in, so the image border rows stay as the blur
        // left them. Inner band borders are processed normally.
        if(FROM_Y == 0)
            FROM_Y = 1;
        if(TO_Y == mHeight)
            TO_Y = mHeight - 1;

        for(int y=FROM_Y; y<TO_Y; y++)
        {
            // The first and last columns are likewise left unsmoothed.
            for(int x=1; x<mWidth-1; x++)
            {
                int colorPixel = pixelOp.getSafePixel(x, y);
                int R_pix = (colorPixel & 0x00FF0000) >> 16;
                int G_pix = (colorPixel & 0x0000FF00) >> 8;
                int B_pix = (colorPixel & 0x000000FF);

                int R = R_pix;
                int G = G_pix;
                int B = B_pix;
                // The centre pixel always counts once, so pixCount is at least 1 and the division
                // below is defined.
                int pixCount = 1;

                for(int py=-BOUND_SIZE; py<=BOUND_SIZE; py+=KERNEL_SIZE)
                {
                    for(int px=-BOUND_SIZE; px<=BOUND_SIZE; px+=KERNEL_SIZE)
                    {
                        int colorPixel_next = pixelOp.getSafePixel(x+px, y+py);
                        int R_pix_next = (colorPixel_next & 0x00FF0000) >> 16;
                        int G_pix_next = (colorPixel_next & 0x0000FF00) >> 8;
                        int B_pix_next = (colorPixel_next & 0x000000FF);

                        // Example: centre R=100 with neighbours R=110 and R=130 and equal G and B.
                        // The first gives 110 and is added; the second differs by 30 and is
                        // skipped.
                        if(Math.abs(R_pix-R_pix_next) < COLOR_THRESHOLD
                                && Math.abs(G_pix-G_pix_next) < COLOR_THRESHOLD
                                && Math.abs(B_pix-B_pix_next) < COLOR_THRESHOLD)
                        {
                            R += R_pix_next;
                            G += G_pix_next;
                            B += B_pix_next;
                            pixCount++;
                        }
                    }
                }
                // Continuing the example: (100+110)/2 gives R=105 with pixCount 2.
                R = R / pixCount;
                G = G / pixCount;
                B = B / pixCount;
                R = Math.min(R, 255);
                G = Math.min(G, 255);
                B = Math.min(B, 255);
                R = Math.max(R, 0);
                G = Math.max(G, 0);
                B = Math.max(B, 0);
                // Written back into the array being read, so samples in rows already done
                // (y-BOUND) are smoothed values, not blurred ones.
                mWorkingOutputPixels[y*mWidth+x] = Color.rgb(R, G, B);
            }
        }
    }

    /**
     * Saves a weighted greyscale copy, with weights 0.25, 0.55 and 0.2, into the scratch buffer
     * for the edge step. It then replaces the output with mask tiles.
     */
    private void rasterizeGreyRaster(EnumIntensity2 intensity, boolean preview) {
// Step 4: transform to the grayscale
// Step 5: visualise b&w raster map
        ColorFilter.convertToGrayIntensity(mWorkingOutputPixels, mTemporaryPixels, mPixelsCount, 0.25f, 0.55f, 0.2f);
        // The tile step equals the mask size, so tiles do not overlap. Tiles in the last row and
        // column may extend past the image and are clipped by the callee's bounds checks.
        int STEP_SIZE;
        if(preview)
        {
            STEP_SIZE = RASTER_MASK_SIZE_PREV;
        }
        else
        {
            STEP_SIZE = RASTER_MASK_SIZE_FIN;
        }

        for(int y=0; y<mHeight; y+=STEP_SIZE)
        {
            for(int x=0; x<mWidth; x+=STEP_SIZE)
            {
                setIntensityRasterMap(intensity, x, y, preview);
            }
        }
    }

    /**
     * Paints opaque black over every interior pixel in the given rows where the Sobel test on the
     * greyscale copy passes.
     */
    private void rasterizeEdges(boolean preview, int FROM_Y, int TO_Y) {
// Step 6: find edges
        final int THRESHOLD;
        if(preview)
        {
            // The preview and final values differ: 16 for preview here and 8 for final below.
            THRESHOLD = 16;
        }
        else
        {
            THRESHOLD = 8;
        }
        // Reads the scratch buffer, which holds the greyscale image from before the mask tiles
        // were drawn, so edges follow the smoothed picture and not the hatch pattern.
        EdgeDetection_Sobel sobelFilter = new EdgeDetection_Sobel(mTemporaryPixels, null, mWidth, mHeight);
        if(FROM_Y == 0)
            FROM_Y = 1;
        if(TO_Y == mHeight)
            TO_Y = mHeight - 1;
        for(int y=FROM_Y; y<TO_Y; y++)
        {
            for(int x=1; x<mWidth-1; x++)
            {
                // The arguments 4.0f and 1 are passed unchanged to the detector. Pixels for which
                // it returns false keep their raster value.
                if(sobelFilter.findThreshold(x, y, THRESHOLD, 4.0f, 1))
                {
                    mWorkingOutputPixels[y*mWidth+x] = 0xFF000000;
                }
            }
        }
    }
    //endregion

    //region Mask Creation
    private boolean createRasterMap(boolean preview)
    {
        // Builds the six mask kinds for one resolution. For level loop index i, each mask is
        // stored at index STEPS-1-i, so darker tiles, with low indices, get thicker bands.
        int ANGLE_STEPS;
        try {
            if(preview)
            {
                mRasterMaskCross_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
                mRasterMaskLineHLight_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
                mRasterMaskLineHDark_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
                mRasterMaskDiag1_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
                mRasterMaskDiag2_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
                mRasterMaskLineVDark_Preview = new int[RASTER_MASK_STEPS_PREV][RASTER_MASK_SIZE_PREV][RASTER_MASK_SIZE_PREV];
                ANGLE_STEPS = RASTER_MASK_STEPS_PREV;
            }
            else
            {
                mRasterMaskCross_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
                mRasterMaskLineHLight_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
                mRasterMaskLineHDark_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
                mRasterMaskDiag1_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
                mRasterMaskDiag2_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
                mRasterMaskLineVDark_Final = new int[RASTER_MASK_STEPS_FIN][RASTER_MASK_SIZE_FIN][RASTER_MASK_SIZE_FIN];
                ANGLE_STEPS = RASTER_MASK_STEPS_FIN;
            }
        } catch (OutOfMemoryError e) {
            // Every mask field is nulled, including any allocated before the failure, and false
            // tells the constructor to mark the instance unusable.
            mInitialized = false;
            mRasterMaskCross_Preview = null;
            mRasterMaskLineHLight_Preview = null;
            mRasterMaskLineHDark_Preview = null;
            mRasterMaskDiag1_Preview = null;
            mRasterMaskDiag2_Preview = null;
            mRasterMaskLineVDark_Preview = null;
            mRasterMaskCross_Final = null;
            mRasterMaskLineHLight_Final = null;
            mRasterMaskLineHDark_Final = null;
            mRasterMaskDiag1_Final = null;
            mRasterMaskDiag2_Final = null;
            mRasterMaskLineVDark_Final = null;
            return false;
        }
        // i=0 leaves the mask all white, so full brightness prints no ink. Each larger i widens
        // the black shapes.
        for(int i=0; i<ANGLE_STEPS; i++)
        {
            int SIZE;
            int T;
            int T_1;
            if(preview)
            {
                SIZE = RASTER_MASK_SIZE_PREV;
                // T grows on even i and T_1 on odd i, widening the bands one side at a time: i=1
                // gives T=0 and T_1=0, i=2 gives 1 and 0, i=3 gives 1 and 1, and i=4 gives 2 and
                // 1.
                T = i/2;
                T_1 = (i-1)/2;
            }
            else
            {
                SIZE = RASTER_MASK_SIZE_FIN;
                T = i/2;
                T_1 = (i-1)/2;
            }
            for(int x=0; x<SIZE; x++)
            {
                for(int y=0; y<SIZE; y++)
                {
                    if(preview)
                    {
                        // Every cell starts white; the shape tests below only ever set black.
                        mRasterMaskCross_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskLineHLight_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskLineHDark_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskDiag1_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskDiag2_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskLineVDark_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFFFFFFFF;
                    }
                    else
                    {
                        mRasterMaskCross_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskLineHLight_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskLineHDark_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskDiag1_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskDiag2_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFFFFFFFF;
                        mRasterMaskLineVDark_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFFFFFFFF;
                    }

                    if(i > 0)
                    {
// Cross mask
                        if(preview)
                        {
                            // Black where the cell lies within the band around the main diagonal
                            // or around the anti-diagonal, where 6 is SIZE-1. At i=1 both bands
                            // are one cell wide, giving a thin X.
                            if((y >= x && y <= x+T) || (x >= y && x <= y+T_1) ||
                                    (y >= (6-x) && y <= (6-x)+T) || ((6-x) >= y && (6-x) <= y+T_1))
                            {
                                mRasterMaskCross_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFF000000;
                            }
                        }
                        else
                        {
                            // Same cross for the 14-cell final mask, using 13 as SIZE-1.
                            if((y >= x && y <= x+T) || (x >= y && x <= y+T_1) ||
                                    (y >= (13-x) && y <= (13-x)+T) || ((13-x) >= y && (13-x) <= y+T_1))
                            {
                                mRasterMaskCross_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFF000000;
                            }
                        }
// Diag1 mask: the diagonal band plus the two filled corners
                        boolean intersection = false;
                        if(preview)
                        {
                            // The main-diagonal band, T cells to one side and T_1 to the other.
                            if((y >= x && y <= x+T) || (x >= y && x <= y+T_1))
                            {
                                intersection = true;
                            }
                            else
                            {
                                // Top-right corner fill: when y < T and SIZE-1-x < T, the cell is
                                // black if it is in row 0 or the product of its distances from the
                                // top and right edges, plus one each, is below T*T.
                                if(y < T && (6-x) < T)
                                {
                                    if(y == 0 || (y+1)*(6-x+1) < T*T)
                                    {
                                        intersection = true;
                                    }
                                }
                                // Bottom-left corner fill, the same test with T_1 and the
                                // distances from the left and bottom edges.
                                if(!intersection && x < T_1 && (6-y) < T_1)
                                {
                                    if(x == 0 || (x+1)*(6-y+1) < T_1*T_1)
                                    {
                                        intersection = true;
                                    }
                                }
                            }
                        }
                        else
                        {
                            if((y >= x && y <= x+T) || (x >= y && x <= y+T_1))
                            {
                                intersection = true;
                            }
                            else
                            {
                                if(y < T && (13-x) < T)
                                {
                                    if(y == 0 || (y+1)*(13-x+1) < T*T)
                                    {
                                        intersection = true;
                                    }
                                }
                                if(!intersection && x < T_1 && (13-y) < T_1)
                                {
                                    if(x == 0 || (x+1)*(13-y+1) < T_1*T_1)
                                    {
                                        intersection = true;
                                    }
                                }
                            }
                        }
                        if(intersection)
                        {
                            if(preview)
                            {
                                mRasterMaskDiag1_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFF000000;
                            }
                            else
                            {
                                mRasterMaskDiag1_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFF000000;
                            }
                        }
// Diag2 mask: the anti-diagonal band plus the two filled corners
                        intersection = false;
                        if(preview)
                        {
                            // The anti-diagonal band, plus a top-left corner fill with the same
                            // product test as the Diag1 corners.
                            if((y >= (6-x) && y <= (6-x)+T) || ((6-x) >= y && (6-x) <= y+T_1)
                                    || (y < T && x < T && (y == 0 || (y+1)*(x+1) < T*T)))
                            {
                                intersection = true;
                            }
                            else if((6-x) < T_1 && (6-y) < T_1)
                            {
                                // Bottom-right corner fill. The last column (x=6) is always black
                                // once inside the corner window; other cells use the product test.
                                if(x != 6)
                                {
                                    if((6-x+1)*(6-y+1) < T_1*T_1)
                                    {
                                        intersection = true;
                                    }
                                }
                                else
                                {
                                    intersection = true;
                                }
                            }
                        }
                        else
                        {
                            if((y >= (13-x) && y <= (13-x)+T) || ((13-x) >= y && (13-x) <= y+T_1)
                                    || (y < T && x < T && (y == 0 || (y+1)*(x+1) < T*T)))
                            {
                                intersection = true;
                            }
                            else if((13-x) < T_1 && (13-y) < T_1)
                            {
                                if(x != 13)
                                {
                                    if((13-x+1)*(13-y+1) < T_1*T_1)
                                    {
                                        intersection = true;
                                    }
                                }
                                else
                                {
                                    intersection = true;
                                }
                            }
                        }
                        if(intersection)
                        {
                            if(preview)
                            {
                                mRasterMaskDiag2_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFF000000;
                            }
                            else
                            {
                                mRasterMaskDiag2_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFF000000;
                            }
                        }
// LineH_light mask
                        if(preview)
                        {
                            // Black where the second mask index lies between 3-T_1 and 3+T. When
                            // drawn, that index runs down the image rows, so this gives a
                            // horizontal stripe.
                            if(x >= 3-T_1 && x <= 3+T)
                            {
                                mRasterMaskLineHLight_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFF000000;
                            }
                        }
                        else
                        {
                            if(x >= 7-T_1 && x <= 7+T)
                            {
                                mRasterMaskLineHLight_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFF000000;
                            }
                        }
// LineH_dark mask
                        if(preview)
                        {
                            // The same stripe one cell wider on each side; at i=1 it spans 2..4
                            // where the light stripe covers only 3.
                            if(x >= 3-T_1-1 && x <= 3+T+1)
                            {
                                mRasterMaskLineHDark_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFF000000;
                            }
                        }
                        else
                        {
                            if(x >= 7-T_1-1 && x <= 7+T+1)
                            {
                                mRasterMaskLineHDark_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFF000000;
                            }
                        }
// LineV_dark mask
                        if(preview)
                        {
                            // The test is on the first mask index, which is the column offset when
                            // drawn, so this stripe is vertical.
                            if(y >= 3-T_1-1 && y <= 3+T+1)
                            {
                                mRasterMaskLineVDark_Preview[RASTER_MASK_STEPS_PREV - 1 - i][y][x] = 0xFF000000;
                            }
                        }
                        else
                        {
                            if(y >= 7-T_1-1 && y <= 7+T+1)
                            {
                                mRasterMaskLineVDark_Final[RASTER_MASK_STEPS_FIN - 1 - i][y][x] = 0xFF000000;
                            }
                        }
                    }
                }
            }
        }
        // Reached only after every mask cell at every level has been written.
        return true;
    }

    /**
     * Picks one mask level for the tile at (xStart, yStart) from the tile's average brightness and
     * its dominant colour channel, then stamps it over the tile.
     */
    private void setIntensityRasterMap(EnumIntensity2 intensity, int xStart, int yStart, boolean preview) {
        int[][][] MaskLightA;
        int[][][] MaskLightB;
        int[][][] MaskLightC;
        int[][][] MaskDarkA;
        int[][][] MaskDarkB;
        int[][][] MaskDarkC;
        // HIGH uses the dark stripes and the cross, and any other intensity uses the two diagonals
        // and the light stripe. Each trio holds preview and final masks, chosen below by the
        // preview flag.
        switch (intensity) {
            case HIGH:
                MaskLightA = mRasterMaskLineHDark_Preview;
                MaskLightB = mRasterMaskLineVDark_Preview;
                MaskLightC = mRasterMaskCross_Preview;
                MaskDarkA = mRasterMaskLineHDark_Final;
                MaskDarkB = mRasterMaskLineVDark_Final;
                MaskDarkC = mRasterMaskCross_Final;
                break;
            default:
                MaskLightA = mRasterMaskDiag1_Preview;
                MaskLightB = mRasterMaskDiag2_Preview;
                MaskLightC = mRasterMaskLineHLight_Preview;
                MaskDarkA = mRasterMaskDiag1_Final;
                MaskDarkB = mRasterMaskDiag2_Final;
                MaskDarkC = mRasterMaskLineHLight_Final;
                break;
        }
        int SIZE;
        int ANGLE_STEPS;
        if(preview)
        {
            SIZE = RASTER_MASK_SIZE_PREV;
            ANGLE_STEPS = RASTER_MASK_STEPS_PREV;
        }
        else
        {
            SIZE = RASTER_MASK_SIZE_FIN;
            ANGLE_STEPS = RASTER_MASK_STEPS_FIN;
        }

        // Sums over the in-image pixels of the tile. The tile origin is always inside the image,
        // so count is at least 1.
        int red=0, green=0, blue=0, intensityAccum=0, count=0;
        for(int y=yStart; y<yStart+SIZE; y++)
        {
            for(int x=xStart; x<xStart+SIZE; x++)
            {
                if(x >= 0 && x < mWidth && y >= 0 && y < mHeight)
                {
                    int pixColor = mWorkingOutputPixels[y*mWidth+x];
                    int R = (pixColor & 0x00FF0000) >> 16;
                    int G = (pixColor & 0x0000FF00) >> 8;
                    int B = pixColor & 0x000000FF;

                    red += R;
                    green += G;
                    blue += B;
                    // Per-pixel brightness 0.3R+0.5G+0.2B, truncated; for example R=G=B=200 gives
                    // 200.
                    intensityAccum += (int) (0.3f*R + 0.5f*G + 0.2f*B);
                    count++;
                }
            }
        }
        int intColor;
        // The channel with the largest sum picks the mask; ties go to red, then to green, and blue
        // only when it is strictly largest.
        int intColorMax = Math.max(red, green);
        intColorMax = Math.max(intColorMax, blue);
        int intensityValue = Math.max(Math.min(intensityAccum/count, 255), 0);
        if(preview)
        {
            if(intColorMax == red)
            {
                // The brightness is divided by 256/ANGLE_STEPS, which is 51 for preview and 25 for
                // final. Brightness 255 gives 5 or 10, which setRasterRectangle clamps to the top,
                // all-white level.
                intColor = intensityValue/(256/ANGLE_STEPS);
                // Preview always uses the preview masks, which exist only if the constructor built
                // the preview set.
                setRasterRectangle(MaskLightA, RASTER_MASK_SIZE_PREV, RASTER_MASK_STEPS_PREV, xStart, yStart, intColor, preview);
            }
            else if(intColorMax == green)
            {
                intColor = intensityValue/(256/ANGLE_STEPS);
                setRasterRectangle(MaskLightB, RASTER_MASK_SIZE_PREV, RASTER_MASK_STEPS_PREV, xStart, yStart, intColor, preview);
            }
            else
            {
                intColor = intensityValue/(256/ANGLE_STEPS);
                setRasterRectangle(MaskLightC, RASTER_MASK_SIZE_PREV, RASTER_MASK_STEPS_PREV, xStart, yStart, intColor, preview);
            }
        }
        else
        {
            if(intColorMax == red)
            {
                intColor = intensityValue/(256/ANGLE_STEPS);
                // Final rendering uses the 14-cell masks with 10 levels.
                setRasterRectangle(MaskDarkA, RASTER_MASK_SIZE_FIN, RASTER_MASK_STEPS_FIN, xStart, yStart, intColor, preview);
            }
            else if(intColorMax == green)
            {
                intColor = intensityValue/(256/ANGLE_STEPS);
                setRasterRectangle(MaskDarkB, RASTER_MASK_SIZE_FIN, RASTER_MASK_STEPS_FIN, xStart, yStart, intColor, preview);
            }
            else
            {
                intColor = intensityValue/(256/ANGLE_STEPS);
                setRasterRectangle(MaskDarkC, RASTER_MASK_SIZE_FIN, RASTER_MASK_STEPS_FIN, xStart, yStart, intColor, preview);
            }
        }
    }

    /**
     * Copies one mask level into the output, clipped to the image. Both branches do the same work
     * with the size and level count passed in.
     */
    private void setRasterRectangle(int[][][] intMask, int SIZE, int ANGLE_STEPS, int xStart, int yStart, int intEstim, boolean preview)
    {
        if(preview)
        {
            // Clamps the level to the top index; brightness near 255 would otherwise index past
            // the last mask.
            if(intEstim >= ANGLE_STEPS)
            {
                intEstim = ANGLE_STEPS-1;
            }
            for(int y=yStart; y<yStart+SIZE; y++)
            {
                for(int x=xStart; x<xStart+SIZE; x++)
                {
                    if(x >= 0 && x < mWidth && y >= 0 && y < mHeight)
                    {
                        // The mask's first spatial index is taken from the column offset and the
                        // second from the row offset. This is why the stripe tests on the creation
                        // loop's x come out horizontal.
                        mWorkingOutputPixels[y*mWidth+x] = intMask[intEstim][x-xStart][y-yStart];
                    }
                }
            }
        }
        else
        {
            if(intEstim >= ANGLE_STEPS)
            {
                intEstim = ANGLE_STEPS-1;
            }
            for(int y=yStart; y<yStart+SIZE; y++)
            {
                for(int x=xStart; x<xStart+SIZE; x++)
                {
                    if(x >= 0 && x < mWidth && y >= 0 && y < mHeight)
                    {
                        mWorkingOutputPixels[y*mWidth+x] = intMask[intEstim][x-xStart][y-yStart];
                    }
                }
            }
        }
    }
    //endregion
}

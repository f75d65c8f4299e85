package cz.briralix.sefart.filters;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps support for image processing in threads. Each thread processes an
 * equal section of the image.
 */
public class FilterThreadProcess {
    /**
     * One completion flag per worker, indexed by thread ID. Atomic flags make each worker's pixel
     * writes visible to the thread that sees its flag set.
     */
    public volatile AtomicBoolean[] mThreadDone; //thread ends state

    /**
    * Generate K equal section of image and do process in threads (Each section
    * belongs to one thread).
    * 
    * @param threadCout - thread count
    * @param filter - filter to use
    * @param pixelsCount - number of pixels
    * @return If true process ended without problems
    */
    public boolean processInThreadsSimple(int threadCout,
            FilterThreadProcessSimpleInterface filter, int pixelsCount) {
        int from = 0;
        int to = 0;
        int i;

        mThreadDone = new AtomicBoolean[threadCout];

        // Runs on the calling thread before any worker starts.
        filter.processFilterInThreadsPreProcess();

        //Set all end flag to true
        for (i = 0; i < threadCout; i++)
            mThreadDone[i] = new AtomicBoolean(true);

        from = 0;
        for (i = 0; i < threadCout; i++) {
            //Compute start and end pixel for each thread (section)
            if (i < (threadCout - 1)) {
                // Each section holds pixelsCount / threadCout pixels, and the last takes the
                // remainder. Example: 1000 pixels with 3 threads gives 333, 333 and 334.
                to = from + (pixelsCount / threadCout);
            } else {
                to = pixelsCount;
            }

            // Cleared just before the start, so the wait loop treats this section as pending.
            mThreadDone[i].set(false);
            //Run process in separate thread
            processInThreadsSimpleRun(filter, i, from, to);
            from = to;
        }

        //Wait to end thread processes
        boolean endAllThreads = false;

        while (endAllThreads == false) {
            boolean allThreadEnd = true;

            for (i = 0; i < threadCout; i++) {
                if (mThreadDone[i].get() == false) {
                    allThreadEnd = false;
                    break;
                }
            }

            endAllThreads = allThreadEnd;

            if (endAllThreads == false) {
                try {
                    // Polls every 250 ms. An interrupt is only printed, and waiting goes on.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs only after every worker flag is set.
        filter.processFilterInThreadsPostProcess();

        return true;
    }

    /**
     * Execute simple process in thread
     * 
     * @param filter - process to execute
     * @param threadID - unique thread ID
     * @param from - start pixel to process
     * @param to - end pixel for process
     */
    private void processInThreadsSimpleRun(
            final FilterThreadProcessSimpleInterface filter, final int threadID,
            final int from, final int to) {
        new Thread(new Runnable() {
            public void run() {
                filter.processFilterInThreads(from, to);
                mThreadDone[threadID].set(true);
            }
        }).start();
    }
}

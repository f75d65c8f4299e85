package cz.briralix.sefart.filters;

/**
 * Interface for filters that  can used thread process. 
 * Main thread doing preparation, post process job and waiting for end of threads.
 */
public interface FilterThreadProcessSimpleInterface {
    /**
     * from is inclusive and to exclusive. Calls run at once on disjoint ranges, so each call
     * writes only inside its own range.
     */
    public void processFilterInThreads(int from, int to); //<-- Process in threads

    /**
     * Runs on the calling thread before any worker starts.
     */
    public void processFilterInThreadsPreProcess(); //<-- Do preparation before processing

    public void processFilterInThreadsPostProcess(); //<-- Do processing after process. (Main thread wait until this method end)
}

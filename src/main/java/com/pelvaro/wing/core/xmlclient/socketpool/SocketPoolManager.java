package com.pelvaro.wing.core.xmlclient.socketpool;

import com.pelvaro.wi.util.Trace;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SocketPoolManager Class
 *
 * Runs in its own thread and manages a single SocketPool
 * object.  Expansion criteria is currently a fixed ratio of
 * sockets issued to the number of sockets in the pool, the
 * manager thread maintains averages of these values between
 * checks so that expansion or shrinkage is effectively
 * smoothed over a number of checks rather than just responding
 * to the one instance.
 */
class SocketPoolManager implements Runnable {

    /**
     * Expansion ratio which we aim to maintain
     * in the pool.
     */
    private final static double requiredRatio = 0.7;

    /**
     * The maximum range we can deviate from the
     * expansion ratio before we adjust the pool
     * size.
     */
    private final static double acceptableRange = 0.05;

    /**
     * The number of passes of the pool records
     * to make before adjusting the pool size.
     */
    private final static int actionCount = 10;

    /**
     * The number of milliseconds to wait between
     * passes on the pool records.
     */
    private final static long waitTime = 5000;

    /**
     * Thread running body
     */
    private Thread scythe = null;

    /**
     * Flag to stay alive or die
     */
    private boolean shutdown = false;

    /**
     * Indicates that the manager has not been disposed.
     */
    private boolean alive = true;

    /**
     * Tracking table for the individual socket numbers
     */
    private Hashtable records = new Hashtable();

    /**
     * Socket pool being watched over
     */
    private SocketPool socketPool;

    /**
     * Whether socket pool tracing is enabled.
     */
    private static final boolean SOCKET_POOL_TRACING_ENABLED =
        Trace.enabled("SocketPool");

    public SocketPoolManager(SocketPool socketPool) {
        trace("ctor: " + toString());

        this.socketPool = socketPool;
        // The thread is a daemon, so it never keeps the JVM running. It starts before the pool's
        // manager field is assigned, but records is empty until the pool reports a key.
        scythe = new Thread(this, "SocketPool Manager");
        scythe.setDaemon(true);
        scythe.start();
    }

    /**
     * Checks the ratio of the number of sockets issued
     * to the number of sockets in the pool for each socket
     * key and expands or shrinks the pool to achieve a
     * previously defined ratio.  Checks happen repetitively
     * but averages of the data are used to adjust the pool
     * size rather than reacting to individual ratios.
     */
    public void run() {

        trace("starting thread: " + toString());

        try {
            while (!shutdown) {
                //Get all known key types
                for (Enumeration e = records.keys(); e.hasMoreElements(); ) {
                    SocketKey key = (SocketKey)e.nextElement();

                    SocketPoolRecord record = (SocketPoolRecord)records.get(key);
                    if(record == null){
                        continue;
                    }

                    // passCount rises even on passes where total is 0. Those passes add nothing to
                    // the sums but still count in the divisor, which lowers both averages.
                    record.passCount++;

                    trace("Checking record for " + key);
                    trace("Sockets in pool: " + record.pooled);
                    trace("Sockets in use: " + record.out);

                    // Topping up to the minimum happens first. grow updates record.pooled through
                    // recordPooled, so total below already includes the new sockets.
                    if (record.pooled < socketPool.minimumPool) {
                        //Insufficient sockets for a given key, we need to grow
                        trace("Pool dropped below minimum, growing by " +
	                      (socketPool.minimumPool - record.pooled));
                        socketPool.grow(key, socketPool.minimumPool -
                          record.pooled);
                    }

                    double total = record.pooled + record.out;

                    if (total > 0) {
                        //At this point we have some sockets or at least know about some,
                        //so calculate and record our data.  We cannot have a 0 division
                        //because of the above if
                        trace("Storing averages " + record.out/total + "=" + record.out +
                          ":" + total);
                        record.accum_ratio += record.out / total;
                        record.accum_out += record.out;
                    }

                    // Actions run once every 10 passes, about 50 seconds at a 5000 ms wait.
                    if ((record.passCount % actionCount) == 0) {
                        //Time to process the averages and either shrink or grow the pool
                        trace("Action count reached");
                        trace("Average out: " +
			      (double)record.accum_out / record.passCount);

                        double obsRatio = record.accum_ratio / record.passCount;

                        // This is the pool size at which the average out count would be 70% of the
                        // total. Example: average out 7 gives 7 / 0.7 = 10; with total 4, change =
                        // 6.
                        double avgIdeal =
                          ((double)record.accum_out / record.passCount) /
                          requiredRatio;

                        int change = 0;

                        if (avgIdeal > total) {
                            // The cast truncates toward zero, so a gap of 6.9 becomes 6, and a gap
                            // under 1 gives 0, which makes grow or shrink do nothing.
                            change = (int) (avgIdeal - total);
                        } else {
                            change = (int) (total - avgIdeal);
                        }

                        trace("Ratio is " + obsRatio + " required is " + requiredRatio +
	                      " change is " + change);

                        // The band is 0.65 to 0.75. Above 0.75 the pool grows. Below 0.65 it
                        // shrinks, but only while pooled is above the minimum. Inside the band
                        // nothing changes.
                        if ((obsRatio - acceptableRange) > requiredRatio) {
                            //We are exceeding the band up so need to expand the pool
                            socketPool.grow(key, change);
                        } else {

                            //Shrink only when below the band and above the minimum
                            if ((obsRatio + acceptableRange) < requiredRatio &&
                                                            record.pooled > socketPool.minimumPool) {

                                int amountToShrink = change;
                                // Clamped so the shrink stops at the minimum. Example: pooled 5,
                                // minimum 2, change 4 gives a shrink of 3.
                                if (change > (record.pooled - socketPool.minimumPool)) {
                                    //Ensure that we don't drop below the minimum
                                    amountToShrink = record.pooled - socketPool.minimumPool;
                                }
                                socketPool.shrink(key, amountToShrink);
                            }
                        }

                        // The sums and pass count restart, so each 10-pass window is averaged on
                        // its own.
                        record.accum_out = 0;
                        record.accum_ratio = 0;
                        record.passCount = 0;
                    }
                }

                try {
                    //Sleep between checks
                    Thread.sleep(waitTime);
                } catch (InterruptedException ie) {
                    // An interrupt only cuts the wait short. The loop stops only when shutdown is
                    // set.
                    trace("run: Swallowing InterruptedException=", ie);
                }
            }
        } finally {
            //Finished
            shutdown = true;

            //Remove all the known pooled sockets
            for (Enumeration e = records.keys(); e.hasMoreElements(); ) {

                SocketKey key = (SocketKey)e.nextElement();

                SocketPoolRecord record = (SocketPoolRecord)records.get(key);
                if(record == null){
                    continue;
                }

                //Shrink to zero, does not bother respecting the minimum pool size
                //since there will be no pool left to respect it
                socketPool.shrink(key, record.pooled);

            }

            trace("ended thread: " + toString());
        }
    }

    /**
     * Call when a socket of a given socket key leaves the pool
     * (is issued out into the user domain).
     *
     * @param key SocketKey specifying socket key
     * @param count int Number of sockets that have been removed
     */
    void recordOut(SocketKey key, int count) {

        alive();

        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        SocketPoolRecord record = (SocketPoolRecord)records.get(key);

        if (record == null) {
            record = new SocketPoolRecord();
            records.put(key, record);
        }

        // count may be negative. returnSocket and destroySocket pass -1.
        record.out += count;

	trace("recordOut: " + count + " sockets added to in use list for " + key);
    }

    /**
     * Call when a socket of a given socket key enters the pool
     * (is returned to the pool or created by the pool).
     *
     * @param key SocketKey specifying socket key
     * @param count int Number of sockets that have been added
     */
    void recordPooled(SocketKey key, int count) {

        alive();

        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        SocketPoolRecord record = (SocketPoolRecord)records.get(key);

        if (record == null) {
            record = new SocketPoolRecord();
            records.put(key, record);
        }

        record.pooled += count;

	trace("recordPooled: " + count + " sockets added to pooled list for " + key);
    }

    private void trace(String message) {
        Trace.traceIf(SOCKET_POOL_TRACING_ENABLED, SocketPoolManager.class, message);
    }

    private void trace(String message, Object throwable) {
        Trace.traceIf(SOCKET_POOL_TRACING_ENABLED, SocketPoolManager.class, message, throwable);
    }

    /**
     * Dispose resources of the SocketPoolManager. This should
     * be called manually as soon as the SocketPoolManager is
     * no longer being used to allow the SocketPoolManager to
     * terminate as soon as possible.
     */
    public void dispose() {
        trace("dispose: " + toString());
        if(isAlive()){
            // The thread may be in its 5000 ms wait, so join can block for up to that long plus
            // one pass.
            this.shutdown = true;
            try{
                //Wait for the manager thread to finish
                scythe.join();
            } catch(InterruptedException ie){
            }
            // alive is cleared only after the join, so recordPooled calls from the thread's final
            // shrink still pass alive().
            alive = false;
        }
    }

    private boolean isAlive() {
        return alive;
    }

    /**
     * Verifies this object is still considered alive, i.e., has not
     * yet been disposed
     *
     * @throws java.lang.IllegalStateException If the object has been disposed
     */
    private void alive(){
        if(!isAlive()){
            throw new IllegalStateException("SocketPoolManager used after disposal");
        }
    }

    /**
     * Required to ensure that the SocketPoolManager thread is cleaned up when
     * the SocketPool is no longer in use.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public String toString() {
        return "SocketPoolManager(" + hashCode() + ")";
    }
}

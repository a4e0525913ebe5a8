package com.miritix.donwilliams;

/**
 * A track info lookup that is running. Once cancelled it reports nothing.
 */
interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}

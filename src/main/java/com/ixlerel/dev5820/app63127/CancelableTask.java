package com.ixlerel.dev5820.app63127;

/**
 * A piece of work that another thread can ask to stop.
 */
public interface CancelableTask {
    /**
     * Called from another thread; the worker learns of it through isCancelled().
     */
    void cancel();

    boolean isCancelled();
}

package com.ixlerel.dev5820.app63127;

/**
 * A CancelableTask that is only a flag: set from one thread, read by the worker it stops.
 */
public class CancelSignal implements CancelableTask {
    /**
     * Volatile, so the worker sees a cancel made on another thread without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

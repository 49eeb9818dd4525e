package com.ixlerel.dev5820.app63127;

/**
 * Receives the outcome of a track-info LoadTask. Results and errors come from the task's worker
 * thread, onCancel from the main thread; a cancelled task reports nothing else.
 */
public interface LoadTaskListener {
    /**
     * No onComplete follows a cancel, because the task's results are suppressed once it is
     * cancelled.
     */
    void onCancel();

    /** Called after onStreamInfo / onFileInfo (true) or onError (false). */
    void onComplete(boolean success);

    void onStreamInfo(AudioItem item, ShoutcastInfo info);

    void onFileInfo(AudioItem item, String artist, String album, String year, String description);

    void onError(AudioItem item, String errorMessage);
}

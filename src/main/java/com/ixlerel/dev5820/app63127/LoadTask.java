package com.ixlerel.dev5820.app63127;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: does its work in doInBackground and reports to its listener
 * from there, unless it has been cancelled; cancelling reports onCancel.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, Void> {
    protected final LoadTaskListener listener;

    protected LoadTask(LoadTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the main thread once doInBackground returns after cancel().
        listener.onCancel();
    }

    /** Reports a failed lookup, unless the task has been cancelled. */
    protected void fail(AudioItem item, String message) {
        // Called from doInBackground, so the listener hears of the failure on the worker thread.
        if (!isCancelled()) {
            listener.onError(item, message);
            listener.onComplete(false);
        }
    }

    /**
     * Reports the tags of the retriever's source for the item; the item keeps its title when the
     * source has no title tag. The year is the year tag, or the year of the date tag.
     */
    protected void reportTags(MediaMetadataRetriever retriever, AudioItem item) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title != null && title.length() > 0) {
            item.title = title;
        }
        // Artist, album and year become null when their tag is missing, overwriting what the item
        // held.
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        // A date tag that starts with four digits gives those digits as the year. Any other date
        // leaves the year null.
        if (item.year == null && date != null && date.matches("\\d{4}.*")) {
            item.year = date.substring(0, 4);
        }
        if (!isCancelled()) {
            // The description is passed as the item holds it, since no tag sets it.
            listener.onFileInfo(item, item.artist, item.album, item.year, item.description);
            listener.onComplete(true);
        }
    }
}

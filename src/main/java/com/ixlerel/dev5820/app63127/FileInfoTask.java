package com.ixlerel.dev5820.app63127;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of an audio file path and reports them; an untagged file is titled by its name.
 */
public class FileInfoTask extends LoadTask<String> {

    public FileInfoTask(LoadTaskListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... paths) {
        // The file name is the fallback title; reportTags replaces it only with a non-empty title
        // tag.
        AudioItem item = new AudioItem(paths[0], new File(paths[0]).getName(), null,
                TrackType.FILE);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            reportTags(retriever, item);
        } catch (RuntimeException e) {
            // A path the retriever cannot read is reported through fail() rather than thrown.
            fail(item, e.toString());
        } finally {
            try {
                // Released on every path, failure included.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

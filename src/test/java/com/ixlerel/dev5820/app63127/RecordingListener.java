/*
 * Test double for LoadTaskListener. Each callback appends a fixed name to events, such as
 * "complete true", so a test can compare the order of calls. Result callbacks keep their arguments
 * in fields.
 */
package com.ixlerel.dev5820.app63127;

import java.util.ArrayList;
import java.util.List;

/** Records the calls a LoadTask makes, in order, and the values of the last result. */
class RecordingListener implements LoadTaskListener {
    final List<String> events = new ArrayList<>();
    AudioItem item;
    ShoutcastInfo info;
    String artist;
    String album;
    String year;

    @Override
    public void onCancel() {
        events.add("cancel");
    }

    @Override
    public void onComplete(boolean success) {
        events.add("complete " + success);
    }

    @Override
    public void onStreamInfo(AudioItem item, ShoutcastInfo info) {
        events.add("streamInfo");
        this.item = item;
        this.info = info;
    }

    @Override
    public void onFileInfo(AudioItem item, String artist, String album, String year,
                           String description) {
        events.add("fileInfo");
        this.item = item;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    @Override
    public void onError(AudioItem item, String errorMessage) {
        events.add("error");
        // Only item is overwritten here; artist, album, year and info keep the values of an
        // earlier callback.
        this.item = item;
    }
}

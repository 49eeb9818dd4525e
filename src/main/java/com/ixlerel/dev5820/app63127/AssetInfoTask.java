package com.ixlerel.dev5820.app63127;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given by its open descriptor (closed when done), and reports
 * them. The descriptor carries no name, so an asset without a title tag is reported untitled.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {

    public AssetInfoTask(LoadTaskListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        // Uri and title stay empty because the descriptor carries no name.
        AudioItem item = new AudioItem("", "", null, TrackType.ASSET);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Any runtime failure of the retriever, such as unreadable data, is reported through fail
        // with this blank item.
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            reportTags(retriever, item);
        } catch (RuntimeException e) {
            fail(item, e.toString());
        } finally {
            // Release and close each have their own try, so a failure in one still lets the other
            // run.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

package com.mivorio.dev459376.app648814;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that an audio file opens; its info is the item's own title and description, so the
 * result is ListenerStats.empty().
 */
public class LocalTrackInfoTask extends LoaderTask<String> {
    public LocalTrackInfoTask(LoaderTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return ListenerStats.empty();
        } catch (RuntimeException e) {
            fail(e.getMessage(), -1);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Opens one bundled audio file with MediaMetadataRetriever in the background to check that it can
 * be read. Success gives ListenerStats.empty(); a RuntimeException goes to fail with code -1 and
 * gives a null result.
 */
package com.mivorio.dev459376.app648814;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that a bundled audio file opens; its info is the item's own title and description, so
 * the result is ListenerStats.empty().
 */
public class AssetLoaderTask extends LoaderTask<AssetFileDescriptor> {
    public AssetLoaderTask(LoaderTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, so the caller must pass at least one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return ListenerStats.empty();
        } catch (RuntimeException e) {
            fail(e.getMessage(), -1);
            return null;
        } finally {
            // Runs after success and failure alike; an IOException here is only printed, so it
            // never changes the returned value.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

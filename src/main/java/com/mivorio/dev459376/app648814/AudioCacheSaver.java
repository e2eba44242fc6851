/*
 * Handles one save per intent on the IntentService worker thread and replaces the whole file with
 * the cache's current JSON. The reply repeats FILENAME so the sender can match it to its request.
 */
package com.mivorio.dev459376.app648814;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE extra (an AudioCacheMap) as JSON to the app-private file FILENAME and
 * answers with AudioCacheSaver.broadcast.SAVED or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.mivorio.dev459376.app648814.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev459376.app648814.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev459376.app648814.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev459376.app648814.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // ERROR is the default and becomes SAVED only after the write returns, so any failure to
        // open, serialize or write reports ERROR.
        String action = BROADCAST_ERROR;
        // MODE_PRIVATE truncates an existing file, so the file holds exactly the last map saved.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
            action = BROADCAST_SAVED;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // No cache is sent back; receivers learn only whether the save of this filename worked.
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}

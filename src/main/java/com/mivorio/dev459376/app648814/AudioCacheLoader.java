/*
 * Runs on the IntentService worker thread, one intent at a time: reads the whole file into memory,
 * parses it with AudioCacheMap.fromJson and broadcasts the outcome. The reply repeats FILENAME so
 * a receiver can tell which load it answers.
 */
package com.mivorio.dev459376.app648814;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app-private file FILENAME written by AudioCacheSaver and answers with
 * AudioCacheLoader.broadcast.LOADED carrying the AudioCacheMap (an empty one when the file does
 * not exist yet), or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.mivorio.dev459376.app648814.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev459376.app648814.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev459376.app648814.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev459376.app648814.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can be handed a null intent; then there is no filename, and
        // nothing is sent.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until read returns -1; the bytes are decoded as UTF-8 because
        // AudioCacheSaver writes UTF-8.
        try (FileInputStream in = openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            cache = AudioCacheMap.fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        if (cache != null) {
            result.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(result);
    }
}

/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type extras and opens one input stream. It hands the stream to insertSound, which writes the
 * bytes through MediaStore and returns the uri that then becomes the default sound. Any
 * IOException or RuntimeException ends in the error broadcast, including the one thrown when the
 * item extra is missing. A temporary download is deleted on every path.
 */
package com.mivorio.dev459376.app648814;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an episode as ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type). The audio comes from the assets (AUDIO_FOLDER + "/" + uri), a device file, the audio
 * cache or else a download; it is added to MediaStore.Audio as that kind of sound and made the
 * default. Broadcasts RINGTONE_SET, or ERROR with the message.
 */
public class SetRingtoneService extends IntentService {
    private static final String AUDIO_ITEM =
            "com.mivorio.dev459376.app648814.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER =
            "com.mivorio.dev459376.app648814.SetRingtoneService.AUDIO_FOLDER";
    /**
     * This key also carries the type in both the success and the error broadcast.
     */
    private static final String RINGTONE_TYPE =
            "com.mivorio.dev459376.app648814.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra the request is handled as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // This stays null unless a temporary file is created, so the finally block deletes only
        // that file.
        File download = null;
        try {
            // The last path segment names the stored sound, so a uri ending in /feed/show.mp3
            // gives show.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IOException(getString(R.string.unable_to_determine_filename));
            }
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else if (item.isLocalFile()) {
                in = new FileInputStream(item.uri);
            } else {
                // A cached copy is used only if it is a regular file with data. Otherwise the
                // audio is downloaded into a temp file in the app cache directory, and that file
                // is read instead.
                File source = new File(new AudioCacheMap().createItemPath(item.uri));
                if (!source.isFile() || source.length() == 0) {
                    download = File.createTempFile("ringtone", null, getCacheDir());
                    HttpDownloader.download(
                            HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000),
                            download, null);
                    source = download;
                }
                in = new FileInputStream(source);
            }
            Uri soundUri;
            // The stream is closed whether insertSound returns or throws.
            try {
                soundUri = insertSound(in, name, item.title, type);
            } finally {
                in.close();
            }
            // The default changes only after insertSound has returned a uri. Any failure before
            // this point leaves the current default as it was.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            Intent done = new Intent("com.mivorio.dev459376.app648814.SetRingtoneService.RINGTONE_SET");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(RINGTONE_TYPE, type);
            sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent("com.mivorio.dev459376.app648814.SetRingtoneService.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(RINGTONE_TYPE, type);
            error.putExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        } finally {
            if (download != null) {
                download.delete();
            }
        }
    }

    /**
     * Copies the audio into shared storage as a sound of the given type and returns its
     * MediaStore uri.
     */
    private Uri insertSound(InputStream in, String name, String title, int type)
            throws IOException {
        // A notification goes to Notifications and an alarm to Alarms. Any other type value, not
        // only TYPE_RINGTONE, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The MIME type comes from the file name's extension. For example show.mp3 gives
        // audio/mpeg, and an unknown extension falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An empty or null episode title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Each of the three known types sets exactly one of these flags. Any other type value
        // leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        OutputStream out;
        // From Android Q the row is inserted first, marked pending so other apps don't see it yet,
        // and the bytes are written through the resolver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            out = resolver.openOutputStream(soundUri);
            if (out == null) {
                throw new IOException("Cannot write " + soundUri);
            }
        } else {
            // Before Q the file is written directly into the public directory. Its row is inserted
            // only after the copy, with DATA pointing at the file.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            target.getParentFile().mkdirs();
            out = new FileOutputStream(target);
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // A null uri marks the pre-Q path for the step after the copy.
            soundUri = null;
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The copy runs in 8 KiB chunks until read returns -1 at end of stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when the copy throws.
            out.close();
        }
        // On Q and later, clearing IS_PENDING publishes the finished row.
        if (soundUri != null) {
            ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(soundUri, published, null, null);
        } else {
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                throw new IOException("MediaStore refused " + name);
            }
        }
        return soundUri;
    }
}
